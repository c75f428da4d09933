/*
 * Creates or reuses two custom-generated worlds, Level 0 and the Poolrooms. It freezes their time
 * and weather, turns off natural spawning, and builds a set of managers that it registers as event
 * listeners. It then dispatches the /backrooms and /backroomsplaysound commands and their tab
 * completion. Both worlds exist before any manager is constructed, and a task deferred past enable
 * hands the already-loaded chunks to the managers. Regeneration evacuates a world, unloads it and
 * moves its folder to a backup. It then stores a fresh seed and rebuilds the world, rolling the
 * seed and folder back if any step throws. The entity manager is stopped around the swap and
 * restarted only once both worlds are loaded again.
 */
package dev.kirby.backrooms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Central holder of both worlds and every manager; other classes reach them through the accessors
 * and the package-private helpers below.
 */
public final class BackroomsPlugin extends JavaPlugin {
    /**
     * Both world fields are reassigned whenever a create method runs, including after a
     * regeneration or a failed-regeneration restore.
     */
    private World levelZero;
    private World poolrooms;
    /**
     * Rebuilt from the configured seed on every createLevelZero call, even when an already-loaded
     * world is reused and the creator never runs; handleLocate queries it for MEG base sites.
     */
    private BackroomsGenerator levelZeroGenerator;
    private PortalManager portalManager;
    private EntityManager entityManager;
    private CrateManager crateManager;
    private WallWritingManager wallWritingManager;
    private FloorNoclipManager floorNoclipManager;
    private ResourcePackManager resourcePackManager;
    private AchievementManager achievementManager;
    private CampManager campManager;
    private MEGBaseManager megBaseManager;
    private LevelBangManager levelBangManager;
    /**
     * True only when the world was not already loaded and had to be created during this enable;
     * the deferred task uses it to choose initializeGenerated over initialize for chunks already
     * in memory.
     */
    private boolean levelZeroWasCreated;
    private boolean poolroomsWasCreated;

    @Override
    public void onEnable() {
        // Must come before the create methods, which read world names and seeds from this config.
        saveDefaultConfig();
        // Worlds are created before any manager so the managers and the deferred task find
        // levelZero and poolrooms already set.
        createLevelZero();
        createPoolrooms();

        // PortalManager is built before FloorNoclipManager, which takes it as a constructor
        // argument.
        portalManager = new PortalManager(this);
        entityManager = new EntityManager(this);
        achievementManager = new AchievementManager(this);
        Bukkit.getPluginManager().registerEvents(portalManager, this);
        Bukkit.getPluginManager().registerEvents(entityManager, this);
        Bukkit.getPluginManager().registerEvents(achievementManager, this);
        levelBangManager = new LevelBangManager(this);
        Bukkit.getPluginManager().registerEvents(levelBangManager, this);
        // Started only after registration so its listeners are active when it begins.
        levelBangManager.start();
        floorNoclipManager = new FloorNoclipManager(this, portalManager);
        Bukkit.getPluginManager().registerEvents(floorNoclipManager, this);
        crateManager = new CrateManager(this);
        Bukkit.getPluginManager().registerEvents(crateManager, this);
        Bukkit.getPluginManager().registerEvents(new GasMaskManager(), this);
        wallWritingManager = new WallWritingManager(this);
        Bukkit.getPluginManager().registerEvents(wallWritingManager, this);
        campManager = new CampManager(this);
        Bukkit.getPluginManager().registerEvents(campManager, this);
        megBaseManager = new MEGBaseManager(this);
        Bukkit.getPluginManager().registerEvents(megBaseManager, this);
        resourcePackManager = new ResourcePackManager(this);
        Bukkit.getPluginManager().registerEvents(resourcePackManager, this);
        resourcePackManager.start();
        // The entity manager starts last, after every other listener is registered; its settings
        // are then logged below.
        entityManager.start();
        getLogger().info("Prepared " + entityManager.creativeEggs().size() + " custom creative spawn eggs.");
        getLogger().info("Automatic entity spawn chance per check: " + entityManager.automaticSpawnChance());
        getLogger().info("Automatic encounter range: " + entityManager.automaticMinimumSpawnDistance()
                + "-" + entityManager.automaticMaximumSpawnDistance() + " blocks; engagement at "
                + entityManager.engagementDistance() + " blocks.");

        // Deferred to a scheduled task so that it runs after enable returns. Chunks already loaded
        // at that point are passed explicitly to each manager's initializer.
        Bukkit.getScheduler().runTask(this, () -> {
            portalManager.ensureReturnPortals();
            for (Chunk chunk : levelZero.getLoadedChunks()) {
                // A world created in this run gets initializeGenerated for its loaded chunks,
                // while a reused world gets initialize.
                if (levelZeroWasCreated) crateManager.initializeGenerated(chunk);
                else crateManager.initialize(chunk);
            }
            for (Chunk chunk : poolrooms.getLoadedChunks()) {
                if (poolroomsWasCreated) crateManager.initializeGenerated(chunk);
                else crateManager.initialize(chunk);
            }
            // Wall writing, camps and MEG bases are set up only in Level 0, never in the
            // Poolrooms.
            for (Chunk chunk : levelZero.getLoadedChunks()) wallWritingManager.initialize(chunk);
            for (Chunk chunk : levelZero.getLoadedChunks()) campManager.initialize(chunk);
            for (Chunk chunk : levelZero.getLoadedChunks()) megBaseManager.initialize(chunk);
        });

        getLogger().info("Level 0 is humming at " + levelZero.getName()
                + "; the Poolrooms echo at " + poolrooms.getName() + ".");
    }

    @Override
    public void onDisable() {
        // Each manager may still be null if onEnable threw before creating it, for example when a
        // world could not be created.
        if (entityManager != null) entityManager.stop();
        if (levelBangManager != null) levelBangManager.stop();
        if (resourcePackManager != null) resourcePackManager.close();
    }

    private void createLevelZero() {
        // Both values come from config with built-in defaults, and regeneration overwrites
        // world-seed so the next creation uses the new layout.
        String worldName = getConfig().getString("world-name", "backrooms_level_0");
        long seed = getConfig().getLong("world-seed", 68402240791831L);
        levelZeroGenerator = new BackroomsGenerator(this, seed);

        // A world that is already loaded is reused as is, and the generator built above is not
        // attached to it.
        World existing = Bukkit.getWorld(worldName);
        levelZeroWasCreated = existing == null;
        if (existing != null) {
            levelZero = existing;
        } else {
            WorldCreator creator = new WorldCreator(worldName)
                    .seed(seed)
                    .environment(World.Environment.NORMAL)
                    .generator(levelZeroGenerator);
            // requireNonNull throws with this message when creation fails, which aborts onEnable
            // before any manager exists.
            levelZero = Objects.requireNonNull(creator.createWorld(), "Paper could not create Level 0");
        }

        // These settings are reapplied on every call, whether the world was reused or newly
        // created.
        levelZero.setDifficulty(Difficulty.HARD);
        levelZero.setTime(18_000L);
        levelZero.setStorm(false);
        levelZero.setThundering(false);
        // Same block as safeSpawn, which adds 0.5 to x and z to stand in the block's center.
        levelZero.setSpawnLocation(3, 60, 4);

        // Freeze time and weather; natural mob spawning is disabled so entities come only from this plugin.
        levelZero.setGameRule(GameRules.ADVANCE_TIME, false);
        levelZero.setGameRule(GameRules.ADVANCE_WEATHER, false);
        levelZero.setGameRule(GameRules.SPAWN_MOBS, false);
        levelZero.setGameRule(GameRules.SPAWN_PATROLS, false);
        levelZero.setGameRule(GameRules.SPAWN_WANDERING_TRADERS, false);
        levelZero.setGameRule(GameRules.SPAWN_PHANTOMS, false);
    }

    private void createPoolrooms() {
        // Poolrooms settings live under a nested poolrooms section with their own defaults.
        String worldName = getConfig().getString("poolrooms.world-name", "backrooms_poolrooms");
        long seed = getConfig().getLong("poolrooms.world-seed", 91244713387021L);
        World existing = Bukkit.getWorld(worldName);
        poolroomsWasCreated = existing == null;
        if (existing != null) {
            poolrooms = existing;
        } else {
            WorldCreator creator = new WorldCreator(worldName)
                    .seed(seed)
                    .environment(World.Environment.NORMAL)
                    .generator(new PoolroomsGenerator(this, seed));
            poolrooms = Objects.requireNonNull(creator.createWorld(), "Paper could not create the Poolrooms");
        }

        poolrooms.setDifficulty(Difficulty.HARD);
        poolrooms.setTime(6_000L);
        poolrooms.setStorm(false);
        poolrooms.setThundering(false);
        // Same block as safePoolroomsSpawn.
        poolrooms.setSpawnLocation(8, 49, 8);
        poolrooms.setGameRule(GameRules.ADVANCE_TIME, false);
        poolrooms.setGameRule(GameRules.ADVANCE_WEATHER, false);
        poolrooms.setGameRule(GameRules.SPAWN_MOBS, false);
        poolrooms.setGameRule(GameRules.SPAWN_PATROLS, false);
        poolrooms.setGameRule(GameRules.SPAWN_WANDERING_TRADERS, false);
        poolrooms.setGameRule(GameRules.SPAWN_PHANTOMS, false);
    }

    public World levelZero() { return levelZero; }
    public World poolrooms() { return poolrooms; }

    public boolean isLevelZero(World world) {
        // Worlds are compared by UID, so a reloaded world instance for the same world still
        // matches; a null world is false.
        return world != null && world.getUID().equals(levelZero.getUID());
    }

    public boolean isPoolrooms(World world) {
        return world != null && world.getUID().equals(poolrooms.getUID());
    }

    public boolean isBackroomsWorld(World world) {
        return isLevelZero(world) || isPoolrooms(world);
    }

    /**
     * Treats a missing manager as "no pack loaded", so it returns true in that case, while
     * hasLoadedServerPack below returns false.
     */
    boolean shouldUseVanillaSoundFallback(Player player) {
        return resourcePackManager == null || !resourcePackManager.hasLoadedServerPack(player);
    }

    boolean hasLoadedServerPack(Player player) {
        return resourcePackManager != null && resourcePackManager.hasLoadedServerPack(player);
    }

    /**
     * Null-guarded because these helpers can be called before the manager exists or after a failed
     * enable.
     */
    void refreshEntityVisuals(Player player) {
        if (entityManager != null) entityManager.refreshVisuals(player);
    }

    AchievementManager achievements() { return achievementManager; }
    LevelBangManager levelBang() { return levelBangManager; }

    void stopAmbience(Player player) {
        if (entityManager != null) entityManager.stopAmbience(player);
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's own usage text; all errors
     * are sent as messages.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // The sound preview command shares this handler but has its own argument layout.
        if (command.getName().equalsIgnoreCase("backroomsplaysound")) {
            return handleSoundPreview(sender, args);
        }
        // No arguments means "enter". Regenerate, outage, locate and spawn are handled before the
        // player check below, so the console can run them, and locate itself insists on a player.
        String sub = args.length == 0 ? "enter" : args[0].toLowerCase();
        if (sub.equals("regenerate")) return handleRegenerate(sender, args);
        if (sub.equals("outage")) {
            if (!sender.hasPermission("backrooms.admin")) {
                sender.sendMessage("You do not have permission to trigger a Level 0 outage.");
                return true;
            }
            // triggerOutage returns false while an outage is already running, so repeated calls do
            // not stack.
            if (entityManager.triggerOutage()) {
                sender.sendMessage("Level 0 power outage triggered for 2-3 seconds.");
            } else {
                sender.sendMessage("Level 0 is already experiencing a power outage.");
            }
            return true;
        }
        if (sub.equals("locate")) return handleLocate(sender, args);
        if (sub.equals("spawn")) {
            if (!sender.hasPermission("backrooms.admin")) {
                sender.sendMessage("You do not have permission to spawn Backrooms entities.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("Usage: /backrooms spawn <" + entityManager.entityIds() + ">");
                return true;
            }
            // From the console there is no location, so entities spawn at the Level 0 safe spawn.
            Location where = sender instanceof Player player ? player.getLocation() : safeSpawn();
            // A false result means the id was not recognized; the id is lowercased only for the
            // confirmation message.
            if (entityManager.spawnById(where, args[1])) {
                sender.sendMessage("Spawned Backrooms entity: " + args[1].toLowerCase(Locale.ROOT));
            } else {
                sender.sendMessage("Unknown entity. Available: " + entityManager.entityIds());
            }
            return true;
        }
        // Every remaining subcommand acts on the sender's own body or inventory, so it needs a
        // player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command must be used by a player.");
            return true;
        }
        switch (sub) {
            case "enter" -> portalManager.enter(player, player.getLocation());
            case "poolrooms" -> portalManager.enterPoolrooms(player, player.getLocation());
            case "visuals" -> {
                // With no mode given, "status" is passed, and setVisualMode returns false for any
                // mode it rejects.
                String mode = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";
                if (!entityManager.setVisualMode(player, mode)) {
                    player.sendMessage("Usage: /backrooms visuals [on|off|pack|fallback|auto|status]");
                }
            }
            case "leave" -> portalManager.leave(player);
            case "noclip" -> {
                if (!player.hasPermission("backrooms.admin")) {
                    player.sendMessage("You do not have permission to test floor noclipping.");
                    return true;
                }
                // trigger returns false when floor noclip cannot begin for this player.
                if (!floorNoclipManager.trigger(player)) {
                    player.sendMessage("Floor noclip could not begin here. Leave Level 0 and try again.");
                }
            }
            case "info" -> player.sendMessage("Level 0 and the Poolrooms are infinite. Loaded entities: Level 0 "
                    + levelZero.getEntities().size() + ", Poolrooms " + poolrooms.getEntities().size() + ".");
            case "achievements" -> achievementManager.showProgress(player);
            case "eggs" -> {
                // Non-admins must be in Creative mode, while admins receive eggs in any mode.
                if (player.getGameMode() != GameMode.CREATIVE && !player.hasPermission("backrooms.admin")) {
                    player.sendMessage("Switch to Creative mode to receive the custom spawn eggs.");
                    return true;
                }
                for (ItemStack egg : entityManager.creativeEggs()) {
                    // addItem returns the stacks that did not fit, and each one is dropped at the
                    // player's feet so no egg is lost.
                    for (ItemStack leftover : player.getInventory().addItem(egg).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
                player.sendMessage("Added all seven Backrooms spawn eggs to your inventory.");
            }
            case "levelbang" -> {
                if (!player.hasPermission("backrooms.admin")) {
                    player.sendMessage("You do not have permission to manage Level !.");
                    return true;
                }
                // With no action given, levelbang shows status, and test and recover report false
                // when they cannot act.
                String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";
                switch (action) {
                    case "status" -> levelBangManager.status(player);
                    case "test" -> {
                        if (!levelBangManager.test(player)) {
                            player.sendMessage("Level ! could not begin for you now; check /backrooms levelbang status.");
                        }
                    }
                    case "recover" -> {
                        if (!levelBangManager.recover(player)) {
                            player.sendMessage("There is no Level ! run to recover you from right now.");
                        }
                    }
                    default -> player.sendMessage("Usage: /backrooms levelbang [status|test|recover]");
                }
            }
            case "reload" -> {
                if (!player.hasPermission("backrooms.admin")) {
                    player.sendMessage("You do not have permission to reload this plugin.");
                    return true;
                }
                // Only the in-memory config is reloaded; generators were built with their seed
                // when the world was created, so those changes wait for a restart.
                reloadConfig();
                player.sendMessage("Backrooms configuration reloaded. Restart for generator or task-interval changes.");
            }
            default -> player.sendMessage("Usage: /backrooms [enter|poolrooms|visuals|spawn|locate|leave|info|achievements|eggs|reload|noclip|outage|regenerate|levelbang]");
        }
        return true;
    }

    /**
     * Always returns true; every rejection is reported to the sender as a message.
     */
    private boolean handleLocate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This locator must be used by a player.");
            return true;
        }
        if (!player.hasPermission("backrooms.admin")) {
            player.sendMessage("You do not have permission to locate hidden Backrooms features.");
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("Usage: /backrooms locate <writing|megbase> [floor]");
            return true;
        }
        String feature = args[1].toLowerCase(Locale.ROOT);
        // "writing" and "wallwriting" are aliases, and the search covers only loaded chunks.
        if (feature.equals("writing") || feature.equals("wallwriting")) {
            if (!isLevelZero(player.getWorld())) {
                player.sendMessage("Enter Level 0 first; wall writing exists only there.");
                return true;
            }
            // nearestWriting returns null when no writing is found near the player's location.
            Location found = wallWritingManager.nearestWriting(player.getLocation());
            if (found == null) {
                player.sendMessage("No wall writing is currently loaded. Explore more Level 0 chunks and try again.");
                return true;
            }
            // Converts the writing's block Y into a floor index for display.
            int floor = BackroomsGenerator.nearestLevel(found.getBlockY());
            player.sendMessage("Nearest loaded wall writing: " + found.getBlockX() + " "
                    + found.getBlockY() + " " + found.getBlockZ() + " (floor " + floor + ").");
            player.sendMessage("Teleport: /tp " + found.getBlockX() + " "
                    + found.getBlockY() + " " + found.getBlockZ());
            return true;
        }
        if (feature.equals("megbase") || feature.equals("meg") || feature.equals("base")) {
            // Defaults to the player's current floor inside Level 0 and to floor 0 elsewhere, and
            // an explicit third argument overrides either.
            int floor = isLevelZero(player.getWorld())
                    ? BackroomsGenerator.nearestLevel(player.getLocation().getBlockY()) : 0;
            if (args.length >= 3) {
                try {
                    floor = Integer.parseInt(args[2]);
                } catch (NumberFormatException exception) {
                    player.sendMessage("Floor must be a whole number from -5 through 13.");
                    return true;
                }
            }
            // Rejects parsed numbers outside the generator's floor range before any search runs.
            if (floor < BackroomsGenerator.MIN_LEVEL || floor > BackroomsGenerator.MAX_LEVEL) {
                player.sendMessage("Floor must be from -5 through 13.");
                return true;
            }
            // Outside Level 0, the search starts from the Level 0 safe spawn at block x 3, z 4
            // instead of the player's coordinates.
            Location origin = isLevelZero(player.getWorld()) ? player.getLocation() : safeSpawn();
            // The search runs on the generator rather than on loaded chunks, so it can report
            // sites that have never been generated; it returns null when none is found within the
            // limit.
            BackroomsGenerator.MegBaseSite site = levelZeroGenerator.findNearestMegBase(
                    origin.getBlockX(), origin.getBlockZ(), floor, 768);
            if (site == null) {
                player.sendMessage("No MEG base was found within 6,912 blocks on floor " + floor + ".");
                return true;
            }
            player.sendMessage("Nearest MEG base on floor " + site.floor() + ": "
                    + site.x() + " " + site.y() + " " + site.z() + ". Traveling there will generate its chunks.");
            // Uses /execute in with the world's key so the suggested teleport works from any
            // world.
            player.sendMessage("Teleport: /execute in " + levelZero.getKey() + " run tp @s "
                    + site.x() + " " + site.y() + " " + site.z());
            return true;
        }
        player.sendMessage("Unknown feature. Use /backrooms locate writing or /backrooms locate megbase [floor].");
        return true;
    }

    /**
     * Tries a Backrooms alias first and otherwise treats the argument as a raw sound ID.
     */
    private boolean handleSoundPreview(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command must be used by a player so the preview has a listener.");
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            player.sendMessage("Backrooms sound previews: " + String.join(", ", entityManager.previewSoundNames()));
            player.sendMessage("You can also enter a vanilla sound ID, such as minecraft:entity.enderman.stare.");
            return true;
        }

        String requested = args[0].toLowerCase(Locale.ROOT);
        // previewSound returns true only when the name is a known Backrooms preview, and then
        // plays it itself.
        if (entityManager.previewSound(player, requested)) {
            player.sendMessage("Playing Backrooms sound preview: " + requested);
            return true;
        }

        // Adds the default namespace when none is given: "entity.enderman.stare" becomes
        // "minecraft:entity.enderman.stare", while "custom:thing" is left unchanged.
        String soundKey = requested.contains(":") ? requested : "minecraft:" + requested;
        // The string overload is used so that resource-pack sounds with no built-in constant can
        // also be played.
        player.playSound(player.getLocation(), soundKey, SoundCategory.MASTER, 1.0F, 1.0F);
        player.sendMessage("Playing sound ID: " + soundKey
                + " (an invalid ID will be silent; use tab completion for Backrooms aliases).");
        return true;
    }

    /**
     * Suggestions are filtered by prefix on the last argument; returning null lets Bukkit fall
     * back to its default completion.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("backrooms") && args.length >= 1) {
            List<String> options;
            // Keep this list in step with the subcommands in onCommand and the usage message
            // there.
            if (args.length == 1) {
                options = List.of("enter", "poolrooms", "visuals", "spawn", "locate", "leave", "info", "achievements", "eggs", "reload", "noclip", "outage", "regenerate", "levelbang");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("visuals")) {
                options = List.of("on", "off", "pack", "fallback", "auto", "status");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("locate")) {
                options = List.of("writing", "megbase");
            } else if (args.length == 3 && args[0].equalsIgnoreCase("locate")
                    && args[1].equalsIgnoreCase("megbase")) {
                // Suggests every floor from MIN_LEVEL to MAX_LEVEL as text, so typing "-" narrows
                // the list to the negative floors.
                options = IntStream.rangeClosed(BackroomsGenerator.MIN_LEVEL, BackroomsGenerator.MAX_LEVEL)
                        .mapToObj(Integer::toString).toList();
            } else {
                return null;
            }
            // Example: typed "l" keeps locate, leave and levelbang, and typed "lo" keeps only
            // locate.
            String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
            return options.stream()
                    .filter(option -> option.startsWith(typed))
                    .toList();
        }
        if (command.getName().equalsIgnoreCase("backroomsplaysound") && args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> suggestions = new ArrayList<>();
            // "list" is offered alongside the preview aliases because handleSoundPreview treats it
            // as a request for the alias list.
            if ("list".startsWith(prefix)) suggestions.add("list");
            for (String sound : entityManager.previewSoundNames()) {
                if (sound.startsWith(prefix)) suggestions.add(sound);
            }
            return suggestions;
        }
        return null;
    }

    /**
     * Only "poolrooms" selects the Poolrooms; any other second argument, including "confirm",
     * targets Level 0. So "regenerate confirm" runs on Level 0 with its confirmation at index 1,
     * and "regenerate poolrooms confirm" has it at index 2.
     */
    private boolean handleRegenerate(CommandSender sender, String[] args) {
        String target = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "level0";
        boolean regeneratePoolrooms = target.equals("poolrooms");
        // Answered before the permission check, so anyone gets this reply.
        if (target.equals("level4") || target.equals("levelfour")) {
            sender.sendMessage("Level 4 has been removed from this plugin.");
            return true;
        }

        int confirmationIndex = regeneratePoolrooms ? 2 : 1;
        String levelName = regeneratePoolrooms ? "Poolrooms" : "Level 0";
        if (!sender.hasPermission("backrooms.admin")) {
            sender.sendMessage("You do not have permission to regenerate " + levelName + ".");
            return true;
        }
        // Without the exact confirm word at the expected index, nothing changes and the sender is
        // shown the confirming command.
        if (args.length <= confirmationIndex || !args[confirmationIndex].equalsIgnoreCase("confirm")) {
            sender.sendMessage("This creates completely fresh terrain for " + levelName + " and evacuates everyone inside it.");
            String command = regeneratePoolrooms
                    ? "/backrooms regenerate poolrooms confirm" : "/backrooms regenerate confirm";
            sender.sendMessage("The current world is retained as a timestamped backup. Run "
                    + command + " to continue.");
            return true;
        }

        World oldWorld = regeneratePoolrooms ? poolrooms : levelZero;
        // A pending Level ! run would return its player to this world, so it must stay in place.
        if (levelBangManager.protectsWorld(oldWorld)) {
            sender.sendMessage("Regeneration stopped: a Level ! run will return a player to " + levelName + ".");
            return true;
        }
        // The world's actual seed is kept so the config can be rolled back to it if regeneration
        // fails.
        long previousLayoutSeed = oldWorld.getSeed();
        String seedPath = regeneratePoolrooms ? "poolrooms.world-seed" : "world-seed";
        // Guaranteed to differ from the current seed, so the new layout cannot repeat the old one.
        long replacementLayoutSeed = freshLayoutSeed(previousLayoutSeed);
        // The evacuation target is the first loaded world that is neither Backrooms world, so
        // players are never moved into the other Backrooms level.
        World fallback = Bukkit.getWorlds().stream()
                .filter(world -> !pluginWorld(world))
                .findFirst()
                .orElse(null);
        if (fallback == null) {
            sender.sendMessage("Regeneration stopped: no safe fallback world is loaded.");
            return true;
        }

        // Offset to the block's center and slightly upward from the fallback world's spawn.
        Location evacuation = fallback.getSpawnLocation().add(0.5D, 0.1D, 0.5D);
        // Copied into an array so the loop walks a fixed set while teleports move players out; the
        // first failed teleport aborts, and players already moved stay in the fallback world.
        for (Player player : oldWorld.getPlayers().toArray(Player[]::new)) {
            if (!player.teleport(evacuation)) {
                sender.sendMessage("Regeneration stopped: could not evacuate " + player.getName() + ".");
                return true;
            }
            player.sendMessage(levelName + " is being regenerated. You were moved to safety.");
        }

        Path worldContainer;
        Path oldFolder;
        try {
            // toRealPath resolves links and fails if either path does not exist, and the
            // comparison below relies on both being fully resolved.
            worldContainer = Bukkit.getWorldContainer().toPath().toRealPath();
            oldFolder = oldWorld.getWorldFolder().toPath().toRealPath();
        } catch (IOException exception) {
            sender.sendMessage("Regeneration stopped: Paper's world paths could not be resolved safely.");
            return true;
        }
        // The folder must sit strictly inside the world container and carry the world's own name,
        // so the moves below touch only this world's directory.
        if (!oldFolder.startsWith(worldContainer) || oldFolder.equals(worldContainer)
                || !oldFolder.getFileName().toString().equals(oldWorld.getName())) {
            getLogger().warning("Refused " + levelName + " regeneration path beneath "
                    + worldContainer + ": " + oldFolder);
            sender.sendMessage("Regeneration stopped: the configured world path failed its safety check.");
            return true;
        }

        // Entity tasks stop before the unload, and if Paper refuses to unload the world they
        // restart and nothing else changes.
        oldWorld.save();
        entityManager.stop();
        if (!Bukkit.unloadWorld(oldWorld, true)) {
            entityManager.start();
            sender.sendMessage("Regeneration stopped: Paper could not unload " + levelName + ".");
            return true;
        }

        // The backup is named "<world>-backup-<yyyyMMdd-HHmmss>", and a random UUID is appended if
        // that name already exists, such as after two regenerations in the same second.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path backupFolder = oldFolder.getParent()
                .resolve(oldWorld.getName() + "-backup-" + timestamp)
                .normalize();
        if (Files.exists(backupFolder)) {
            backupFolder = oldFolder.getParent()
                    .resolve(oldWorld.getName() + "-backup-" + timestamp + "-" + UUID.randomUUID())
                    .normalize();
        }

        try {
            try {
                // An atomic move is tried first, with a plain move as the fallback when the
                // filesystem refuses it.
                Files.move(oldFolder, backupFolder, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(oldFolder, backupFolder);
            }
            // The new seed is saved before the world is recreated, because the create methods read
            // the seed from config.
            getConfig().set(seedPath, replacementLayoutSeed);
            saveConfig();
            // The recreated world has no folder, so its loaded chunks count as freshly generated;
            // the return portal is placed again as well.
            if (regeneratePoolrooms) {
                createPoolrooms();
                portalManager.ensurePoolroomsReturnPortal();
                for (Chunk chunk : poolrooms.getLoadedChunks()) crateManager.initializeGenerated(chunk);
            } else {
                createLevelZero();
                portalManager.ensureReturnPortal();
                for (Chunk chunk : levelZero.getLoadedChunks()) {
                    crateManager.initializeGenerated(chunk);
                    wallWritingManager.initialize(chunk);
                    campManager.initialize(chunk);
                    megBaseManager.initialize(chunk);
                }
            }
            sender.sendMessage(levelName + " regenerated successfully with the newest terrain generator.");
            sender.sendMessage("Layout reshuffled with new seed: " + replacementLayoutSeed);
            sender.sendMessage("Previous world backup: " + backupFolder.getFileName());
            getLogger().info("Regenerated " + levelName + "; previous world moved to " + backupFolder + ".");
        } catch (Exception exception) {
            // Rollback restores the old seed, unloads any half-built world without saving it, and
            // moves the backup back into place.
            getLogger().severe("Could not regenerate " + levelName + ": " + exception.getMessage());

            try {
                getConfig().set(seedPath, previousLayoutSeed);
                saveConfig();
                // A replacement world may already be loaded under the same name; it is unloaded
                // with save off so it writes nothing.
                World partialWorld = Bukkit.getWorld(oldWorld.getName());
                if (partialWorld != null && !Bukkit.unloadWorld(partialWorld, false)) {
                    throw new IOException("Paper could not unload the partial replacement world");
                }
                if (Files.exists(backupFolder)) {
                    // A folder the failed attempt left at the original path is renamed with a
                    // "-failed-" suffix so the backup can move back.
                    if (Files.exists(oldFolder)) {
                        Path failedFolder = oldFolder.getParent()
                                .resolve(oldWorld.getName() + "-failed-" + timestamp + "-" + UUID.randomUUID())
                                .normalize();
                        Files.move(oldFolder, failedFolder);
                    }
                    Files.move(backupFolder, oldFolder);
                }
                // Recreating from the restored folder reuses it as an existing world save. Crates
                // and the Level 0 features are not reinitialized on this path.
                if (regeneratePoolrooms) {
                    createPoolrooms();
                    portalManager.ensurePoolroomsReturnPortal();
                } else {
                    createLevelZero();
                    portalManager.ensureReturnPortal();
                }
                sender.sendMessage("The previous " + levelName + " world was restored successfully.");
            } catch (Exception recoveryException) {
                getLogger().severe("Could not restore " + levelName + " after regeneration failure: "
                        + recoveryException.getMessage());
                sender.sendMessage("Automatic recovery failed; the timestamped backup remains on disk.");
            }
            sender.sendMessage("Regeneration failed. Check the server console; the previous world backup was not intentionally deleted.");
        } finally {
            // Entity tasks resume only if both current world fields point to loaded worlds, which
            // covers success, a restored rollback and a failed recovery.
            if (Bukkit.getWorld(levelZero.getUID()) != null && Bukkit.getWorld(poolrooms.getUID()) != null) {
                entityManager.start();
            }
        }
        return true;
    }

    /**
     * Redraws until the value differs from the previous seed, which almost always takes a single
     * draw.
     */
    private long freshLayoutSeed(long previousSeed) {
        long seed;
        do {
            seed = ThreadLocalRandom.current().nextLong();
        } while (seed == previousSeed);
        return seed;
    }

    /**
     * Same test as isBackroomsWorld but without its null check, and it is only called on worlds
     * from Bukkit.getWorlds().
     */
    private boolean pluginWorld(World world) {
        return world.getUID().equals(levelZero.getUID()) || world.getUID().equals(poolrooms.getUID());
    }

    /**
     * Centered on block x 3, y 60, z 4, which matches Level 0's configured spawn, with yaw 180 and
     * level pitch.
     */
    public Location safeSpawn() {
        return new Location(levelZero, 3.5D, 60.0D, 4.5D, 180.0F, 0.0F);
    }

    /**
     * Centered on the Poolrooms spawn block x 8, y 49, z 8, with the same facing as safeSpawn.
     */
    public Location safePoolroomsSpawn() {
        return new Location(poolrooms, 8.5D, 49.0D, 8.5D, 180.0F, 0.0F);
    }
}
