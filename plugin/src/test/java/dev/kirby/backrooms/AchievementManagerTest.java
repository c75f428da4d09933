/*
 * Checks achievement messages by scripting a running server with text commands and searching the
 * text each run returns. One server starts for the whole class with Level ! disabled and entity
 * spawning at zero chance; both tests share it under different player names.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AchievementManagerTest {
    private static final String DEATH = "Achievement Get! [Yellow Meant Stop, Dummy]";
    private static final String TITLE = "title: Yellow Meant Stop, Dummy";
    private static StandIn server;

    @BeforeAll
    static void start() {
        server = StandIn.start(Map.of("level-bang.enabled", false, "entities.spawn-chance-per-player", 0.0));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void onlyAlmondWaterEarnsAlmondsAndOnlyOnce() {
        server.run("join Cy");
        // Slot 0 holds almond water and slot 1 a honey bottle, so drinking from slot 1 first shows
        // that another drink earns nothing.
        Bukkit.getPlayer("Cy").getInventory().setItem(0, BackroomsItems.almondWater(server.plugin(), 2));
        Bukkit.getPlayer("Cy").getInventory().setItem(1, new ItemStack(Material.HONEY_BOTTLE));
        assertFalse(server.run("hold 1", "drink").contains("Achievement"));
        String first = server.run("hold 0", "drink");
        assertTrue(first.contains("Achievement Get! [Almonds?]") && first.contains("[Cy] title: Almonds? / Drink your first Almond Water"));
        assertFalse(server.run("drink").contains("Achievement"));
    }

    @Test
    void aBackroomsDeathEarnsItsTitleAfterTheRespawnOnlyOnce() {
        // A death outside the Backrooms earns neither message.
        assertFalse(server.run("join Dee", "hurt 30", "respawn", "tick").contains(DEATH));
        String death = server.run("/backrooms enter", "hurt 30");
        assertTrue(death.contains(DEATH) && !death.contains(TITLE));
        assertFalse(server.run("respawn").contains(TITLE));
        // The title only appears on the tick after the respawn, not at the death or the respawn
        // itself.
        assertTrue(server.run("tick").contains("[Dee] " + TITLE));
        // A second death inside earns neither the message nor the title again.
        String again = server.run("/backrooms enter", "hurt 30", "respawn", "tick");
        assertFalse(again.contains(DEATH) || again.contains(TITLE));
    }
}
