/*
 * Tests SubliminalArchitecture in two ways. Directly, it calls build for 24 kinds at each edge of
 * a small room and collects every block placed through the callback. End to end, it searches a
 * generated level zero for the planks that only anomalies use and reads one back through the
 * console. The direct test requires each block to lie in the room or in the wall layer behind the
 * chosen edge, within y 60 to 62, and requires the 24 kinds to give 24 different anomalies.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class SubliminalArchitectureTest {
    @Test
    void everyKindBuildsItsOwnAnomalyInTheRoomOrTheWallBehindIt() {
        // The smallest eligible room, x 0..4 and z 10..14, with the generator's four edge points.
        int[][] sides = {{0, 12, 1, 0}, {4, 12, -1, 0}, {2, 10, 0, 1}, {2, 14, 0, -1}};
        Set<String> anomalies = new HashSet<>();
        for (int kind = 0; kind < 24; kind++) {
            for (int[] side : sides) {
                Set<String> blocks = new TreeSet<>();
                SubliminalArchitecture.build(kind, side[0], side[1], side[2], side[3], 60, 0, 4, 10, 14,
                        (x, y, z, block) -> {
                            boolean room = x >= 0 && x <= 4 && z >= 10 && z <= 14;
                            // A wall block lies outside the room, but one step along dx, dz brings
                            // it inside; for the first row that means x -1 with z from 10 to 14.
                            boolean wall = !room && x + side[2] >= 0 && x + side[2] <= 4
                                    && z + side[3] >= 10 && z + side[3] <= 14;
                            assertTrue((room || wall) && y >= 60 && y <= 62, x + " " + y + " " + z);
                            // Positions are stored relative to the edge point, together with each
                            // block's full data string.
                            blocks.add((x - side[0]) + " " + y + " " + (z - side[1]) + " " + block.getAsString());
                        });
                assertFalse(blocks.isEmpty());
                // Only first-row sets are compared, so two kinds count as alike only if they place
                // the same blocks at the same offsets from that edge.
                if (side == sides[0]) anomalies.add(blocks.toString());
            }
        }
        assertEquals(24, anomalies.size());
    }

    @Test
    void generatedLevelZeroShowsAnAnomaly() {
        try (StandIn server = StandIn.start(Map.of("subliminal-architecture.eligible-rooms-per-anomaly", 16))) {
            World levelZero = server.plugin().levelZero();
            // Birch and dark oak planks stand between floor and ceiling only in anomalies.
            int[] found = null;
            // The outer loop stops after the first x column that holds a match, and found keeps
            // the last match seen within that column.
            for (int x = 0; x < 128 && found == null; x++) {
                for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
                    for (int y = BackroomsGenerator.interiorY(level); y < BackroomsGenerator.ceilingY(level); y++) {
                        for (int z = 0; z < 16; z++) {
                            Material type = levelZero.getBlockAt(x, y, z).getType();
                            if (type == Material.BIRCH_PLANKS || type == Material.DARK_OAK_PLANKS) found = new int[]{x, y, z};
                        }
                    }
                }
            }
            assertNotNull(found);
            String shown = server.run("join alex", "tp " + found[0] + " " + found[1] + " " + found[2]
                    + " backrooms_level_0", "block " + found[0] + " " + found[1] + " " + found[2]);
            assertTrue(shown.contains("birch_planks") || shown.contains("dark_oak_planks"), shown);
        }
    }
}
