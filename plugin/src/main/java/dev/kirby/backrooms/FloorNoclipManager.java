package dev.kirby.backrooms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lets players sink through the floor of the ordinary worlds into Level 0, either by chance as
 * they walk or when an admin tests it.
 */
public final class FloorNoclipManager implements Listener {
    /**
     * The sink stops 1.5 blocks down, so the player's eyes stay in the air above the floor and
     * they never suffocate on the way.
     */
    private static final int FALL_TICKS = 30;
    /**
     * Spread evenly over FALL_TICKS, the sink is 0.05 blocks per tick, and FALL_TICKS of 30 is 1.5
     * seconds at 20 ticks per second.
     */
    private static final double SINK_DEPTH = 1.5D;

    private final BackroomsPlugin plugin;
    private final PortalManager portalManager;
    /** Each falling player's sink task, with the place they stood when it began. */
    private final Map<UUID, Fall> falls = new HashMap<>();

    public FloorNoclipManager(BackroomsPlugin plugin, PortalManager portalManager) {
        this.plugin = plugin;
        this.portalManager = portalManager;
    }

    /**
     * Starts a fall from where the player stands now. It returns false when the player is already
     * in Level 0 or already falling.
     */
    public boolean trigger(Player player) {
        return trigger(player, player.getLocation());
    }

    private boolean trigger(Player player, Location origin) {
        if (plugin.isLevelZero(player.getWorld()) || falls.containsKey(player.getUniqueId())) return false;
        // Blindness lasts 70 ticks, 40 past the sink, so it still covers the move into Level 0.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, FALL_TICKS + 40, 0));
        player.playSound(origin, "minecraft:block.sand.break", SoundCategory.PLAYERS, 1.0F, 0.5F);
        // A one-element array gives the lambda a counter it can change.
        int[] tick = {0};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Ticks 1 to 29 move the player down from a clone of origin, so origin itself never
            // shifts. Tick 15 is 0.75 blocks down and tick 29 is 1.45.
            if (++tick[0] < FALL_TICKS) {
                player.teleport(origin.clone().add(0.0D, -SINK_DEPTH * tick[0] / FALL_TICKS, 0.0D));
                return;
            }
            // The first run comes one tick after scheduling, so the entry put below already exists
            // here. It is removed before entering so the player no longer counts as falling.
            falls.remove(player.getUniqueId()).task().cancel();
            portalManager.enter(player, origin);
        }, 1L, 1L);
        falls.put(player.getUniqueId(), new Fall(task, origin));
        return true;
    }

    /**
     * Only a step onto a new block rolls the chance, and the fall starts on that block. Players
     * inside the Backrooms or in Level ! are skipped, as are players already falling.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) return;
        Player player = event.getPlayer();
        if (!plugin.getConfig().getBoolean("floor-noclip.enabled", true)
                || plugin.isBackroomsWorld(player.getWorld())
                || plugin.levelBang().isWorld(player.getWorld())
                || falls.containsKey(player.getUniqueId())) return;
        // The default of 0.0001 gives on average one fall per 10,000 block steps.
        if (ThreadLocalRandom.current().nextDouble() < plugin.getConfig().getDouble("floor-noclip.chance-per-block", 0.0001D)) {
            trigger(player, to.clone());
        }
    }

    @EventHandler
    public void onFall(EntityDamageEvent event) {
        // Fall damage is cancelled only while the player is in the falls map, that is during the
        // sink.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
                && falls.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * The fall is called off and the player put back where they stood, so they do not rejoin
     * half sunk into the floor.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Fall fall = falls.remove(player.getUniqueId());
        if (fall == null) return;
        // The task is cancelled first so it neither teleports nor enters an offline player.
        fall.task().cancel();
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.teleport(fall.origin());
    }

    private record Fall(BukkitTask task, Location origin) {}
}
