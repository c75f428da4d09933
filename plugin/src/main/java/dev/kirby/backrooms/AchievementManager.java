/*
 * Tracks one-time Backrooms achievements for each player by storing a byte flag in the player's
 * persistent data container, with one NamespacedKey per achievement. The public trigger methods
 * and the drink listener all go through award. award relies on markEarned, so a repeated trigger
 * does nothing; on the first trigger it sends a chat line, a title and a sound. A death in a
 * Backrooms world takes its own path: the flag and chat line are set at death, the title waits in
 * respawnToasts, and it is shown one tick after the respawn event. showProgress reads the same
 * flags to list every achievement as earned or not.
 */
package dev.kirby.backrooms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataType;

public final class AchievementManager implements Listener {
    private final BackroomsPlugin plugin;
    /**
     * Built once in the constructor with one key for each enum constant, so a lookup for any
     * achievement finds a key; for example, HUNTER maps to achievement_hunter under this plugin's
     * namespace.
     */
    private final Map<Achievement, NamespacedKey> keys = new HashMap<>();
    /**
     * Holds players who earned an achievement while dead and are still waiting for its title. An
     * entry stays until that player's next respawn, even if the player disconnects in between.
     */
    private final Map<UUID, Achievement> respawnToasts = new HashMap<>();

    public AchievementManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        for (Achievement achievement : Achievement.values()) {
            keys.put(achievement, new NamespacedKey(plugin, "achievement_" + achievement.key));
        }
    }

    public void firstEntry(Player player) {
        award(player, Achievement.NOCLIPPED);
    }

    public void enteredPoolrooms(Player player) {
        award(player, Achievement.NEW_FLOOR);
    }

    public void survivedOutage(Player player) {
        award(player, Achievement.FROM_THE_DARK);
    }

    public void killedEntity(Player player) {
        award(player, Achievement.HUNTER);
    }

    public void showProgress(Player player) {
        player.sendMessage(Component.text("Backrooms Achievements", NamedTextColor.GOLD));
        for (Achievement achievement : Achievement.values()) {
            // Only the presence of the flag is checked, not the stored byte, which matches how
            // markEarned writes it.
            boolean earned = player.getPersistentDataContainer().has(keys.get(achievement));
            player.sendMessage(Component.text(earned ? "[x] " : "[ ] ",
                            earned ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY)
                    .append(Component.text(achievement.title,
                            earned ? NamedTextColor.YELLOW : NamedTextColor.GRAY)));
        }
    }

    /**
     * Cancelled consumes are skipped, so a drink that does not go through earns nothing.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrink(PlayerItemConsumeEvent event) {
        if (BackroomsItems.isAlmondWater(event.getItem())) {
            award(event.getPlayer(), Achievement.ALMONDS);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The world check runs first, so deaths elsewhere never set the flag. markEarned then
        // returns false on any later Backrooms death, which limits the message and the deferred
        // title to the first one.
        if (plugin.isBackroomsWorld(player.getWorld())
                && markEarned(player, Achievement.YELLOW_MEANT_STOP)) {
            player.sendMessage(achievementMessage(Achievement.YELLOW_MEANT_STOP));
            // The title is shown after respawn, since a dead player cannot see it
            respawnToasts.put(player.getUniqueId(), Achievement.YELLOW_MEANT_STOP);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // remove both reads and clears the pending entry, so each parked title is shown at most
        // once.
        Achievement achievement = respawnToasts.remove(event.getPlayer().getUniqueId());
        if (achievement != null) {
            // Runs on the next server tick, so the title is sent after the respawn has finished
            // rather than during the event.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> showToast(event.getPlayer(), achievement));
        }
    }

    /**
     * Shared path for every trigger except death: no message or title is sent unless this call is
     * the one that sets the flag.
     */
    private void award(Player player, Achievement achievement) {
        if (!markEarned(player, achievement)) {
            return;
        }

        player.sendMessage(achievementMessage(achievement));
        showToast(player, achievement);
    }

    /**
     * Returns true only when the flag was absent and has now been written, so two calls for the
     * same player and achievement give true and then false.
     */
    private boolean markEarned(Player player, Achievement achievement) {
        NamespacedKey key = keys.get(achievement);
        if (player.getPersistentDataContainer().has(key)) {
            return false;
        }

        player.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        return true;
    }

    private Component achievementMessage(Achievement achievement) {
        return Component.text("Achievement Get! ", NamedTextColor.GOLD)
                .append(Component.text("[" + achievement.title + "]",
                        NamedTextColor.YELLOW))
                .append(Component.text(" — " + achievement.description,
                        NamedTextColor.GRAY));
    }

    private void showToast(Player player, Achievement achievement) {
        // The deferred respawn task can run after the player has left, so an offline player gets
        // nothing.
        if (!player.isOnline()) {
            return;
        }

        player.showTitle(Title.title(
                Component.text(achievement.title, NamedTextColor.YELLOW),
                Component.text(achievement.description, NamedTextColor.GRAY)));
        player.playSound(player.getLocation(), "minecraft:ui.toast.challenge_complete",
                SoundCategory.MASTER, 0.8f, 1.0f);
    }

    /**
     * Declaration order sets the order in which showProgress lists achievements. The key is used
     * only to build the storage key, while the title and description are only shown to players.
     */
    private enum Achievement {
        NOCLIPPED("noclipped", "Noclipped", "Enter Level 0 for the first time"),
        ALMONDS("almonds", "Almonds?", "Drink your first Almond Water"),
        FROM_THE_DARK("from_the_dark", "From the Dark",
                "Survive a Level 0 power outage"),
        NEW_FLOOR("new_floor", "A New Floor", "Enter the Poolrooms"),
        HUNTER("hunter", "Yer a Hunter", "Kill a Backrooms entity"),
        YELLOW_MEANT_STOP("yellow_meant_stop", "Yellow Meant Stop, Dummy",
                "Die somewhere in the Backrooms");

        private final String key;
        private final String title;
        private final String description;

        Achievement(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
        }
    }
}
