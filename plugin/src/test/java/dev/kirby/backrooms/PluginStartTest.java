/*
 * Checks that the plugin enables with both worlds generated under their fixed names, with solid
 * layers and open air at their spawn columns.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class PluginStartTest {
    @Test
    void enablesWithBothWorldsGenerated() {
        try (StandIn server = StandIn.start()) {
            World levelZero = server.plugin().levelZero();
            World poolrooms = server.plugin().poolrooms();
            assertEquals("backrooms_level_0", levelZero.getName());
            // Level 0's subfloor under 3, 4 is smooth stone, with solid carpet above and room to
            // stand above that.
            assertEquals(Material.SMOOTH_STONE, levelZero.getBlockAt(3, BackroomsGenerator.SUBFLOOR_Y, 4).getType());
            assertTrue(levelZero.getBlockAt(3, BackroomsGenerator.CARPET_Y, 4).getType().isSolid());
            assertTrue(levelZero.getBlockAt(3, BackroomsGenerator.INTERIOR_Y, 4).isPassable());
            assertEquals("backrooms_poolrooms", poolrooms.getName());
            // Poolrooms foundation under 8, 8 is bedrock, with open interior above.
            assertEquals(Material.BEDROCK, poolrooms.getBlockAt(8, PoolroomsGenerator.FOUNDATION_Y, 8).getType());
            assertTrue(poolrooms.getBlockAt(8, PoolroomsGenerator.INTERIOR_Y, 8).isPassable());
        }
    }
}
