/*
 * Implements "Level !", a second-chance corridor that may replace a death in a Backrooms world
 * with a chase down a private lane toward an iron double door. Each player's inventory,
 * experience, game mode and death location are held in a Run and written to a per-player YAML
 * escrow file before anything else changes, so a crash or restart can resume or return the player.
 * A Run's stage string moves PREPARING, RUNNING, then RETURNING or FAILED, and ends at COMPLETE,
 * when its file stops being loaded. Event handlers start runs and lock the player down, and a
 * one-tick timer retries any stage that could not finish.
 */
package dev.kirby.backrooms;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Listener that owns the Level ! world, every pending run, and the tick loop that drives them;
 * start must be called after construction and stop on shutdown.
 */
public final class LevelBangManager implements Listener {
    private final BackroomsPlugin plugin;
    private final World world;
    /**
     * Hall length in blocks; the door row sits at z equal to this value, so it must not change for
     * a world that already has lanes.
     */
    private final int length;
    private final Path folder;
    private final NamespacedKey chaserKey, recoveryKey;
    /**
     * Pending runs keyed by player id; an entry stays here across quits and restarts until its
     * stage is saved as COMPLETE.
     */
    private final Map<UUID, Run> runs = new HashMap<>();
    /**
     * Players currently being moved by this class's own teleport, which onTeleport lets through.
     */
    private final Set<UUID> transferring = new HashSet<>();
    private BukkitTask task;

    public LevelBangManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        // Configured length clamped to 128..1024; for example 2000 becomes 1024 and 50 becomes
        // 128.
        int requestedLength = Math.max(128, Math.min(1024, plugin.getConfig().getInt("level-bang.hall-length", 320)));
        String worldName = plugin.getConfig().getString("level-bang.world-name", "backrooms_level_bang");
        Path layoutFile = plugin.getDataFolder().toPath().resolve("level-bang-layout.yml");
        YamlConfiguration layout = YamlConfiguration.loadConfiguration(layoutFile.toFile());
        // A layout file naming the same world wins over the config, because the world's lanes were
        // already generated with that length; the stored value is used as is, without the clamp.
        length = worldName.equals(layout.getString("world")) ? layout.getInt("length", requestedLength)
                : requestedLength;
        if (length != requestedLength)
            plugin.getLogger().warning("Keeping the existing Level ! hall length (" + length
                    + ") so its doors remain reachable. Use a new world-name to change the length.");
        // Escrow folder holding one id.yml per pending run.
        folder = plugin.getDataFolder().toPath().resolve("level-bang-inventories");
        chaserKey = new NamespacedKey(plugin, "level_bang_horde");
        recoveryKey = new NamespacedKey(plugin, "level_bang_recovery_until");
        // Creates the world, or loads the existing one, with the lane generator sized to the
        // chosen length.
        world = Objects.requireNonNull(
                new WorldCreator(worldName).generator(new LevelBangGenerator(length)).createWorld());
        // Time is fixed at night because time and weather never advance, and natural mob spawning
        // is off so only chasers appear.
        world.setDifficulty(Difficulty.HARD);
        world.setTime(18000);
        world.setSpawnLocation(0, LevelBangGenerator.FEET, 12);
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.MOB_GRIEFING, false);
        // The layout is saved before escrow files are read; any failure aborts construction, since
        // runs that cannot be read could not return anyone's items.
        try {
            Files.createDirectories(folder);
            layout.set("world", worldName);
            layout.set("length", length);
            layout.save(layoutFile.toFile());
            try (Stream<Path> files = Files.list(folder)) {
                // Only .yml files are read, so leftover .tmp files from an interrupted save are
                // skipped.
                for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".yml")).toList()) {
                    Run run = load(file);
                    // COMPLETE files are skipped, leaving only runs that still owe the player a
                    // return.
                    if (!run.stage.equals("COMPLETE"))
                        runs.put(run.id, run);
                }
            }

        } catch (Exception error) {
            throw new IllegalStateException("Cannot safely load Level ! inventory escrow", error);
        }
    }

    public boolean isWorld(World candidate) {
        return candidate != null && candidate.getUID().equals(world.getUID());
    }

    /* True while a pending run will still return a player to this world. */
    public boolean protectsWorld(World candidate) {
        // Candidate must not be null; any pending run whose death location lies in that world
        // counts, whatever its stage.
        return runs.values().stream().anyMatch(r -> r.death != null && candidate.equals(r.death.getWorld()));
    }

    public void start() {
        // Chasers are not carried across restarts, so tagged chaser entities left from a previous
        // session would have no owner and are removed.
        for (Entity entity : world.getEntities())
            if (entity.getPersistentDataContainer().has(chaserKey))
                entity.remove();
        // Runs tick every server tick, starting one tick from now.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // Players already online, for example after a plugin reload, are put back into their run
        // straight away.
        for (Run run : runs.values()) {
            Player player = Bukkit.getPlayer(run.id);
            if (player != null && !player.isDead())
                resume(player, run);
        }
    }

    /**
     * Runs are not removed; they stay on disk and are resumed by the next start or join.
     */
    public void stop() {
        if (task != null)
            task.cancel();
        for (Run run : runs.values()) {
            Player player = Bukkit.getPlayer(run.id);
            // Only players in the middle of a run in this world get their position and health
            // saved.
            if (player != null && run.prepared && isWorld(player.getWorld()))
                checkpoint(player, run);
            removeChaser(run);
        }
    }

    /**
     * HIGHEST priority with ignoreCancelled, so deaths that another handler has already cancelled
     * are never turned into runs.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Run existing = runs.get(player.getUniqueId());
        if (existing != null) {
            // A death during PREPARING, RETURNING or COMPLETE is cancelled at 1 health so the
            // escrow is not lost; a FAILED player is allowed to die.
            if (!existing.stage.equals("RUNNING")) {
                if (!existing.stage.equals("FAILED")) {
                    event.setCancelled(true);
                    event.setReviveHealth(1.0);
                }
                return;
            }
            // The failure is written before drops are changed; if the write fails the stage goes
            // back to RUNNING and the death is cancelled, so disk and memory stay in agreement.
            existing.stage = "FAILED";
            if (!save(existing)) {
                existing.stage = "RUNNING";
                event.setCancelled(true);
                event.setReviveHealth(1.0);
                return;
            }
            // The lane's own death drops nothing, because the player carries only what begin
            // cleared.
            removeChaser(existing);
            event.getDrops().clear();
            event.getItemsToKeep().clear();
            event.setKeepInventory(false);
            event.setDroppedExp(0);
            event.setKeepLevel(false);
            // When the first death did not keep inventory, the items and experience it would have
            // dropped are spilled at the original death location now; with keep set, endFailure
            // restores them instead.
            if (!existing.keep) {
                World deathWorld = existing.death.getWorld();
                for (ItemStack item : existing.drops)
                    if (item != null && !item.getType().isAir())
                        deathWorld.dropItemNaturally(existing.death, item.clone());
                if (existing.droppedExp > 0)
                    deathWorld.spawn(existing.death, ExperienceOrb.class,
                            orb -> orb.setExperience(existing.droppedExp));
            }
            player.sendMessage(Component.text("The doors disappear. Your second chance is over.", NamedTextColor.RED));
            return;
        }
        // Natural entry needs the feature on, a death outside Level ! and a death inside a
        // Backrooms world.
        if (!plugin.getConfig().getBoolean("level-bang.enabled", true) || isWorld(player.getWorld())
                || !plugin.isBackroomsWorld(player.getWorld()))
            return;
        // Chance clamped to 0..1; with 0.5, a roll of 0.7 is not below it and the player dies
        // normally, while 0.3 starts a run.
        double chance = Math.max(0, Math.min(1, plugin.getConfig().getDouble("level-bang.death-chance", .5)));
        if (ThreadLocalRandom.current().nextDouble() >= chance)
            return;
        // The snapshot is taken from the live inventory before the drops are cleared, and the
        // event's drops, keep flag and experience are kept for a later failure.
        Run run = snapshot(player);
        run.drops = cloneItems(event.getDrops().toArray(ItemStack[]::new));
        run.keep = event.getKeepInventory();
        run.droppedExp = event.getDroppedExp();
        // If the escrow write fails, the death goes ahead unchanged and no run exists.
        if (!save(run))
            return;
        runs.put(run.id, run);
        event.getDrops().clear();
        event.getItemsToKeep().clear();
        event.setDroppedExp(0);
        // Cancelling with the drops and experience zeroed keeps the inventory in memory until
        // begin clears it.
        event.setCancelled(true);
        // The player is revived at full health for this tick only. begin runs on the next tick,
        // after the death event has finished, unless tick's PREPARING branch has already run it.
        event.setReviveHealth(Math.max(1, player
                .getAttribute(Attribute.MAX_HEALTH).getValue()));
        // Deferred to the next tick; the stage check skips the call when tick has already begun
        // the run.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && !player.isDead() && run.stage.equals("PREPARING"))
                begin(player, run);
        });

    }

    /**
     * Builds a PREPARING run from the player's current state; the caller must save it and put it
     * in runs.
     */
    private Run snapshot(Player player) {
        Run run = new Run();
        run.id = player.getUniqueId();
        run.death = player.getLocation().clone();
        run.items = cloneItems(player.getInventory().getContents());
        run.mode = player.getGameMode();
        run.allowFlight = player.getAllowFlight();
        run.flying = player.isFlying();
        run.level = player.getLevel();
        run.exp = player.getExp();
        run.totalExp = player.getTotalExperience();
        // Picks the lowest lane slot not held by another pending run; with slots 0, 1 and 3 taken
        // the new run gets 2.
        Set<Integer> used = new HashSet<>();
        for (Run other : runs.values())
            used.add(other.slot);
        while (used.contains(run.slot))
            run.slot++;
        run.stage = "PREPARING";
        return run;
    }

    /* Forced entry without a death; the inventory is still escrowed and returned afterwards. */
    public boolean test(Player player) {
        // Refuses players who already have a run, are already in Level !, or are dead.
        if (runs.containsKey(player.getUniqueId()) || isWorld(player.getWorld()) || player.isDead())
            return false;
        Run run = snapshot(player);
        // Forced entry always keeps inventory, so a failure restores everything rather than
        // dropping it.
        run.keep = true;
        if (!save(run))
            return false;
        runs.put(run.id, run);
        begin(player, run);
        // False when the teleport was blocked; the run stays PREPARING and tick keeps retrying
        // begin.
        return run.stage.equals("RUNNING");
    }

    public void status(Player player) {
        Run run = runs.get(player.getUniqueId());
        player.sendMessage("Level !: "
                + (plugin.getConfig().getBoolean("level-bang.enabled", true) ? "enabled" : "disabled")
                + "; natural death chance "
                + (int) (100 * Math.max(0, Math.min(1, plugin.getConfig().getDouble("level-bang.death-chance", .5))))
                + "%; current run " + (run == null ? "none" : run.stage) + ".");
        player.sendMessage(
                "Natural entry requires a death in Level 0 or the Poolrooms. Operators can guarantee entry with /backrooms levelbang test.");
    }

    /**
     * Refuses FAILED runs, because their return goes through endFailure after the death.
     */
    public boolean recover(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null || run.stage.equals("FAILED") || player.isDead())
            return false;
        finish(player, run);
        // True only when finish reached COMPLETE and removed the run; a blocked teleport or failed
        // save leaves it pending.
        return !runs.containsKey(player.getUniqueId());
    }

    /**
     * Centre of the run's lane at feet height facing along the hall; saved progress is clamped to
     * 12..length-4, so with length 320 a progress of 400 becomes 316 and 5 becomes 12.
     */
    private Location startLocation(Run run) {
        return new Location(world, run.slot * LevelBangGenerator.LANE_WIDTH + .5, LevelBangGenerator.FEET, Math.max(12, Math.min(length - 4, run.progress)), 0, 0);
    }

    /**
     * Marks the player so onTeleport allows the move; the finally clears the mark even if teleport
     * throws.
     */
    private boolean teleport(Player player, Location target) {
        transferring.add(player.getUniqueId());
        try {
            return player.teleport(target);
        } finally {
            transferring.remove(player.getUniqueId());
        }
    }

    /**
     * Moves the player into the lane and resets them for the chase; it is also how a checkpointed
     * run is resumed.
     */
    private void begin(Player player, Run run) {
        // Deferred calls can hold a run that has since been replaced or removed; only the run
        // currently in the map may proceed.
        if (runs.get(run.id) != run)
            return;
        plugin.stopAmbience(player);
        player.leaveVehicle();
        player.setGliding(false);
        // A rejected teleport leaves the stage as it was and reports only once per run, because
        // tick calls begin again on every tick.
        if (!teleport(player, startLocation(run))) {
            if (!run.reportedBlockedTeleport) {
                run.reportedBlockedTeleport = true;
                player.sendMessage(
                        "Level ! entry was blocked by a server teleport rule. Your inventory is safe; check /backrooms levelbang status.");
                plugin.getLogger().warning("Level ! teleport rejected for " + player.getUniqueId()
                        + "; check other teleport restrictions.");
            }
            return;
        }
        player.setGameMode(GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.closeInventory();
        player.getInventory().clear();
        player.setLevel(0);
        player.setExp(0);
        player.setTotalExperience(0);
        for (PotionEffect effect : player.getActivePotionEffects())
            player.removePotionEffect(effect.getType());
        player.setFireTicks(0);
        player.setFallDistance(0);
        player.setVelocity(new Vector());
        player.setFoodLevel(20);
        player.setSaturation(5);
        // Health is taken from the checkpoint (20 for a new run), capped at the current maximum.
        player.setHealth(Math.min(run.runHealth, player.getAttribute(Attribute.MAX_HEALTH).getValue()));
        player.setNoDamageTicks(60);
        // The save result is not checked here, so a failed write leaves the file at its previous
        // stage.
        run.stage = "RUNNING";
        run.prepared = true;
        run.ticks = 0;
        save(run);
        player.showTitle(Title.title(Component.text("LEVEL !", NamedTextColor.RED),
                Component.text("RUN. Reach the double doors.", NamedTextColor.WHITE)));
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, SoundCategory.HOSTILE, .65f, 1.4f);
    }

    /**
     * Drives every run once per tick: retries stalled stages and, for running players in the
     * world, updates the HUD and the chaser.
     */
    private void tick() {
        // Iterates a copy because finish and endFailure remove entries from runs.
        for (Run run : new ArrayList<>(runs.values())) {
            Player player = Bukkit.getPlayer(run.id);
            if (player == null || !player.isOnline() || player.isDead())
                continue;
            // A failed run is settled once the player has died and left the Level ! world.
            if (run.stage.equals("FAILED") && !isWorld(player.getWorld())) {
                endFailure(player, run);
                continue;
            }
            // A return that stopped on an unloaded world, a blocked teleport or a failed save is
            // retried here.
            if (run.stage.equals("RETURNING")) {
                finish(player, run);
                continue;
            }
            if (run.stage.equals("PREPARING")) {
                begin(player, run);
                continue;
            }
            // Running players outside the world, for example during a blocked resume, are left
            // alone.
            if (!run.stage.equals("RUNNING") || !isWorld(player.getWorld()))
                continue;
            run.ticks++;
            player.setFoodLevel(20);
            // Distance left to the door row, floored at 0; at z = 300 in a 320 hall the bar shows
            // 20 m.
            double remaining = Math.max(0, length - player.getLocation().getZ());
            if (run.ticks % 10 == 0)
                player.sendActionBar(Component.text("RUN  •  " + (int) remaining + " m to the doors", NamedTextColor.RED));
            if (run.ticks % 20 == 0)
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, SoundCategory.HOSTILE, .8f,
                        .65f);
            // The chaser appears 60 ticks after begin reset the counter, and is recreated when it
            // has become invalid.
            if (run.ticks >= 60) {
                if (run.crawler == null || !run.crawler.valid()) {
                    removeChaser(run);
                    // Spawned in the player's lane 18 blocks behind, but no nearer the start than
                    // z = 8; a player at z = 12 gets a chaser at 8, one at z = 100 gets it at 82.
                    run.crawler = new LevelBangCrawler(plugin, world, run.id, run.slot * LevelBangGenerator.LANE_WIDTH,
                            Math.max(8, player.getLocation().getZ() - 18), length, chaserKey);
                    player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_ROAR, SoundCategory.HOSTILE, 1.1f,
                            .55f);
                }
                run.crawler.tick(player);
            }
        }
    }

    /**
     * Returns the player to where they fell with their escrowed state, then marks the run
     * COMPLETE; each step that can fail leaves it in RETURNING for tick to retry.
     */
    private void finish(Player player, Run run) {
        // RETURNING is saved before the player is touched, so a crash afterwards resumes the
        // return rather than the chase.
        if (!run.stage.equals("RETURNING")) {
            String stage = run.stage;
            run.stage = "RETURNING";
            if (!save(run)) {
                run.stage = stage;
                return;
            }
        }
        // A return world that is not loaded stops here with the escrow untouched.
        if (run.death.getWorld() == null || Bukkit.getWorld(run.death.getWorld().getUID()) == null) {
            player.sendMessage("Your return world is unavailable. Your inventory is safely stored; contact an operator.");
            return;
        }
        // Nothing is restored unless the player has actually left the lane.
        if (!teleport(player, run.death.clone()))
            return;
        // restore sets contents and experience rather than adding them, so a retry after a failed
        // COMPLETE save gives the same result.
        restore(player, run);
        heal(player);
        player.setNoDamageTicks(200);
        // Marks ten seconds of wall-clock time during which onRevivalDamage cancels all damage to
        // the player.
        player.getPersistentDataContainer().set(recoveryKey, PersistentDataType.LONG,
                System.currentTimeMillis() + 10_000L);
        player.saveData();
        run.stage = "COMPLETE";
        // If COMPLETE cannot be written the run stays RETURNING, so after a restart the file still
        // leads to a return.
        if (!save(run)) {
            run.stage = "RETURNING";
            return;
        }
        removeChaser(run);
        runs.remove(run.id);
        player.sendMessage(Component.text("You wrench the door open—and wake where you fell.", NamedTextColor.GREEN));
    }

    /**
     * Puts back the escrowed inventory and experience; the array is cloned so the escrow is not
     * shared with the live inventory.
     */
    private void restore(Player player, Run run) {
        restoreMode(player, run);
        player.getInventory().setContents(cloneItems(run.items));
        player.setLevel(run.level);
        player.setExp(run.exp);
        player.setTotalExperience(run.totalExp);
    }

    /**
     * Creative and spectator always get flight; flying is set only when flight is allowed.
     */
    private void restoreMode(Player player, Run run) {
        player.setGameMode(run.mode);
        player.setAllowFlight(
                run.allowFlight || run.mode == GameMode.CREATIVE || run.mode == GameMode.SPECTATOR);
        if (player.getAllowFlight())
            player.setFlying(run.flying);
    }

    /**
     * Clears every effect, fire and momentum and fills health to the current maximum.
     */
    private void heal(Player player) {
        for (PotionEffect effect : player.getActivePotionEffects())
            player.removePotionEffect(effect.getType());
        player.setFireTicks(0);
        player.setFallDistance(0);
        player.setVelocity(new Vector());
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        player.setSaturation(5);
    }

    /* Only the player's own iron door at the end of the hall, within reach, ends the run. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDoor(PlayerInteractEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        if (run == null || !run.stage.equals("RUNNING") || !isWorld(event.getPlayer().getWorld()))
            return;
        // Every interaction by a running player in the world is cancelled, so levers, chests and
        // doors do nothing except as checked below.
        event.setCancelled(true);
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null)
            return;
        Block block = event.getClickedBlock();
        // Lane centre x; the two door columns are center - 1 and center, so slot 0 uses x = -1 and
        // x = 0.
        int center = run.slot * LevelBangGenerator.LANE_WIDTH;
        // The block must be an iron door on the door row, in one of the two columns, at feet or
        // head height, and within 5 blocks (25 squared) of the player.
        if (block.getType() == Material.IRON_DOOR && block.getZ() == length
                && (block.getX() == center - 1 || block.getX() == center) && (block.getY() == LevelBangGenerator.FEET || block.getY() == LevelBangGenerator.FEET + 1)
                && event.getPlayer().getLocation().distanceSquared(block.getLocation().add(.5, .5, .5)) <= 25)
            finish(event.getPlayer(), run);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        // Any teleport not started through this class's teleport is cancelled while a run exists,
        // except once it has FAILED.
        if (run != null && !run.stage.equals("FAILED") && !transferring.contains(run.id))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        if (run == null || run.stage.equals("FAILED"))
            return;
        // The first word is compared in lower case, so "/MSG bob hi" still counts as /msg.
        String command = event.getMessage().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (Set.of("/msg", "/tell", "/w", "/r").contains(command))
            return;
        String full = event.getMessage().trim().toLowerCase(Locale.ROOT);
        // Admin commands must match exactly after trimming; "/backrooms levelbang recover now" is
        // blocked.
        if (event.getPlayer().hasPermission("backrooms.admin") && Set.of("/backrooms levelbang",
                "/backrooms levelbang status", "/backrooms levelbang recover").contains(full))
            return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("Reach the double doors first. Your inventory is held safely until this run ends.");
    }

    /* A chaser may only target its own player while that player is alive in Level !. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // Chasers carry their owner's id as a string under chaserKey.
        String owner = event.getEntity().getPersistentDataContainer().get(chaserKey, PersistentDataType.STRING);
        if (owner == null)
            return;
        Player player;
        // A malformed owner id cannot be matched to anyone, so the target is refused.
        try {
            player = Bukkit.getPlayer(UUID.fromString(owner));
        } catch (IllegalArgumentException ex) {
            event.setCancelled(true);
            return;
        }
        if (player == null || player.isDead() || !isWorld(player.getWorld()) || event.getTarget() != player)
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChaserDamage(EntityDamageByEntityEvent event) {
        String owner = event.getDamager().getPersistentDataContainer().get(chaserKey, PersistentDataType.STRING);
        // A tagged damager may hurt only the player whose id it carries; all other damage from it
        // is cancelled.
        if (owner != null && (!(event.getEntity() instanceof Player p) || !p.getUniqueId().toString().equals(owner)))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRevivalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        // Timestamps in the past are removed on the next damage, so the check stops once the grace
        // period is over.
        long until = player.getPersistentDataContainer().getOrDefault(recoveryKey, PersistentDataType.LONG, 0L);
        if (until > System.currentTimeMillis())
            event.setCancelled(true);
        else if (until != 0)
            player.getPersistentDataContainer().remove(recoveryKey);
    }

    /**
     * Chasers drop neither items nor experience.
     */
    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(chaserKey)) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * The whole Level ! world is unbreakable, whether or not anyone is running.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent e) {
        if (isWorld(e.getBlock().getWorld()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent e) {
        if (isWorld(e.getBlock().getWorld()))
            e.setCancelled(true);
    }

    /**
     * This and the next three handlers freeze the inventory of anyone with a pending run, in any
     * stage and any world.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        if (runs.containsKey(e.getPlayer().getUniqueId()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(EntityPickupItemEvent e) {
        if (runs.containsKey(e.getEntity().getUniqueId()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        if (runs.containsKey(e.getWhoClicked().getUniqueId()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (runs.containsKey(e.getWhoClicked().getUniqueId()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        if (run == null)
            return;
        // A respawn during PREPARING or RUNNING goes to the lane start and begin runs the next
        // tick; a FAILED run is settled once the respawn has completed.
        if (run.stage.equals("PREPARING") || run.stage.equals("RUNNING")) {
            event.setRespawnLocation(startLocation(run));
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (runs.get(run.id) == run && event.getPlayer().isOnline() && !event.getPlayer().isDead())
                    begin(event.getPlayer(), run);
            });
        } else if (run.stage.equals("FAILED"))
            Bukkit.getScheduler().runTask(plugin, () -> endFailure(event.getPlayer(), run));
    }

    /**
     * Settles a failed run: with keep the whole escrow comes back, otherwise only the game mode
     * and flight, since onDeath already dropped the items at the death location.
     */
    private void endFailure(Player player, Run run) {
        if (run.keep)
            restore(player, run);
        else
            restoreMode(player, run);
        player.saveData();
        run.stage = "COMPLETE";
        // If COMPLETE cannot be written the run goes back to FAILED and tick retries it.
        if (save(run))
            runs.remove(run.id);
        else
            run.stage = "FAILED";
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        if (run == null)
            return;
        // Position and health are saved only if the player quits from inside the lane.
        if (run.prepared && isWorld(event.getPlayer().getWorld()))
            checkpoint(event.getPlayer(), run);
        // The run itself stays in runs so onJoin can resume it.
        removeChaser(run);
    }

    /**
     * Records progress along the hall and current health (at least 1) for the next begin, only for
     * RUNNING runs.
     */
    private void checkpoint(Player player, Run run) {
        if (!run.stage.equals("RUNNING"))
            return;
        run.progress = player.getLocation().getZ();
        run.runHealth = Math.max(1, player.getHealth());
        save(run);
        // Cleared so stop and onQuit do not checkpoint again before begin runs.
        run.prepared = false;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Run run = runs.get(event.getPlayer().getUniqueId());
        // Deferred a tick so the player is fully in the world before being moved.
        if (run != null)
            Bukkit.getScheduler().runTask(plugin, () -> resume(event.getPlayer(), run));
    }

    /**
     * Sends a returning player to whichever step their saved stage calls for; PREPARING and
     * RUNNING both go to begin.
     */
    private void resume(Player player, Run run) {
        if (player.isDead() || !player.isOnline())
            return;
        if (run.stage.equals("FAILED"))
            endFailure(player, run);
        else if (run.stage.equals("RETURNING"))
            finish(player, run);
        else
            begin(player, run);
    }

    /**
     * Nulling the field lets tick spawn a fresh chaser.
     */
    private void removeChaser(Run run) {
        if (run.crawler != null) {
            run.crawler.remove();
            run.crawler = null;
        }
    }

    /**
     * Deep copy that keeps empty slots as null so positions in the array stay the same.
     */
    private static ItemStack[] cloneItems(ItemStack[] items) {
        return Arrays.stream(items).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    /**
     * Writes the whole run to a temporary file and then moves it over id.yml, so a crash leaves
     * either the old file or the new one; returns false on any I/O error.
     */
    private boolean save(Run run) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("id", run.id.toString());
        y.set("stage", run.stage);
        y.set("death", run.death);
        y.set("items", Arrays.asList(run.items));
        y.set("drops", Arrays.asList(run.drops));
        y.set("keep", run.keep);
        y.set("dropped-exp", run.droppedExp);
        y.set("level", run.level);
        y.set("exp", run.exp);
        y.set("total-exp", run.totalExp);
        y.set("slot", run.slot);
        y.set("progress", run.progress);
        y.set("run-health", run.runHealth);
        y.set("mode", run.mode.name());
        y.set("allow-flight", run.allowFlight);
        y.set("flying", run.flying);
        Path temporary = null;
        try {
            // The temp file is made in the same folder so the move stays on one file system; its
            // .tmp suffix keeps it out of the constructor's loader.
            temporary = Files.createTempFile(folder, run.id.toString(), ".tmp");
            y.save(temporary.toFile());
            Path destination = folder.resolve(run.id + ".yml");
            try {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Where an atomic move is not supported, a plain replacing move is used.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ex) {
            // A temp file that was not moved into place would otherwise stay in the folder.
            if (temporary != null)
                temporary.toFile().delete();
            plugin.getLogger().severe("Level ! escrow write failed for " + run.id + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Rebuilds a run from its escrow file; a missing id, stage or death location throws, which
     * makes the constructor fail.
     */
    private Run load(Path path) throws IOException {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(path.toFile());
        Run r = new Run();
        r.id = UUID.fromString(Objects.requireNonNull(y.getString("id")));
        r.stage = Objects.requireNonNull(y.getString("stage"));
        // COMPLETE runs return with only id and stage set, because the constructor discards them.
        if (r.stage.equals("COMPLETE"))
            return r;
        r.mode = GameMode.valueOf(y.getString("mode", "SURVIVAL"));
        r.allowFlight = y.getBoolean("allow-flight");
        r.flying = y.getBoolean("flying");
        r.death = Objects.requireNonNull(y.getLocation("death"));
        r.items = y.getList("items", List.of()).stream().map(o -> (ItemStack) o).toArray(ItemStack[]::new);
        r.drops = y.getList("drops", List.of()).stream().map(o -> (ItemStack) o).toArray(ItemStack[]::new);
        r.keep = y.getBoolean("keep");
        r.droppedExp = y.getInt("dropped-exp");
        r.level = y.getInt("level");
        r.exp = (float) y.getDouble("exp");
        r.totalExp = y.getInt("total-exp");
        r.slot = y.getInt("slot");
        // Defaults match a fresh run: progress 12 and 20 health.
        r.progress = y.getDouble("progress", 12);
        r.runHealth = y.getDouble("run-health", 20);
        return r;
    }

    /**
     * Mutable state of one player's pending run; crawler, prepared, ticks and
     * reportedBlockedTeleport are not saved and start fresh after a restart.
     */
    private static final class Run {
        UUID id;
        Location death;
        LevelBangCrawler crawler;
        ItemStack[] items = new ItemStack[0], drops = new ItemStack[0];
        /**
         * One of PREPARING, RUNNING, RETURNING, FAILED or COMPLETE.
         */
        String stage;
        /**
         * keep says whether a failure returns the escrowed items; prepared means begin has run
         * since the last checkpoint.
         */
        boolean keep, prepared, reportedBlockedTeleport;
        /**
         * slot is the lane index; ticks counts ticks since begin and sets when the chaser appears.
         */
        int slot, level, totalExp, droppedExp, ticks;
        GameMode mode = GameMode.SURVIVAL;
        boolean allowFlight, flying;
        float exp;
        /**
         * progress is the saved z along the hall; runHealth is the health begin applies.
         */
        double progress = 12, runHealth = 20;
    }
}
