/*
 * Tests the Poolrooms generator: every loaded chunk keeps bedrock foundation, a floor of water or
 * solid blocks, and a solid ceiling. The spawn chunk stays dry and open for two seeds, and layout
 * is fixed by seed: the same seed gives the same chunk and the next seed a different one. Chunks
 * are built with BackroomsGeneratorTest's generate and compared through its layout text.
 */
package dev.kirby.backrooms;

import static dev.kirby.backrooms.BackroomsGeneratorTest.generate;
import static dev.kirby.backrooms.BackroomsGeneratorTest.layout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class PoolroomsGeneratorTest {
    @Test
    void layersHoldEveryRoomAndTheDrySpawnRoomOnEverySeed() {
        try (StandIn server = StandIn.start()) {
            String shown = server.run("join Steve op", "/backrooms poolrooms", "where", "block 8 48 8");
            // Steve lands at 8.5 49 8.5 on quartz bricks.
            assertTrue(shown.endsWith("Steve at 8.5 49.0 8.5 in backrooms_poolrooms\nminecraft:quartz_bricks\n"), shown);
            World poolrooms = server.plugin().poolrooms();
            for (Chunk chunk : poolrooms.getLoadedChunks()) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        assertEquals(Material.BEDROCK, chunk.getData(x, PoolroomsGenerator.FOUNDATION_Y, z).getMaterial());
                        Material floor = chunk.getData(x, PoolroomsGenerator.FLOOR_Y, z).getMaterial();
                        assertTrue(floor == Material.WATER || floor.isSolid(), floor.name());
                        assertTrue(chunk.getData(x, PoolroomsGenerator.CEILING_Y, z).getMaterial().isSolid());
                    }
                }
                // Where the walls along every sixteenth row and column meet, they are whole.
                for (int y = PoolroomsGenerator.INTERIOR_Y; y < PoolroomsGenerator.CEILING_Y; y++) {
                    assertTrue(chunk.getData(0, y, 0).getMaterial().isSolid());
                }
            }

            long seed = poolrooms.getSeed();
            for (long layout : new long[] {seed, seed + 1}) {
                Chunk spawn = generate(new PoolroomsGenerator(server.plugin(), layout), poolrooms, 0, 0);
                // Row and column 0 are skipped because they hold the walls; the rest of chunk 0, 0
                // has a solid floor and air above.
                for (int x = 1; x < 16; x++) {
                    for (int z = 1; z < 16; z++) {
                        assertTrue(spawn.getData(x, PoolroomsGenerator.FLOOR_Y, z).getMaterial().isSolid());
                        assertEquals(Material.AIR, spawn.getData(x, PoolroomsGenerator.INTERIOR_Y, z).getMaterial());
                    }
                }
            }
            String layout = layout(generate(new PoolroomsGenerator(server.plugin(), seed), poolrooms, 3, 2));
            assertEquals(layout, layout(generate(new PoolroomsGenerator(server.plugin(), seed), poolrooms, 3, 2)));
            // Comparing two builds of chunk 3, 2 shows the same seed repeats its layout while seed
            // + 1 changes it.
            assertNotEquals(layout, layout(generate(new PoolroomsGenerator(server.plugin(), seed + 1), poolrooms, 3, 2)));
        }
    }
}
