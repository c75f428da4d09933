/*
 * Checks the Level 0 generator against blocks the server has already generated, using the static
 * height helpers to say where each level's layers must be. Layouts are compared by generating
 * single chunks into new Chunk objects, which never enter the world, and turning them into
 * block-data strings. The stairs, pits and grid pits are found at places that depend on the
 * world's default seed. The tests only read the shared world, so none of them changes what another
 * one sees.
 */
package dev.kirby.backrooms;

import static dev.kirby.backrooms.BackroomsGenerator.carpetY;
import static dev.kirby.backrooms.BackroomsGenerator.ceilingY;
import static dev.kirby.backrooms.BackroomsGenerator.interiorY;
import static dev.kirby.backrooms.BackroomsGenerator.nearestInteriorY;
import static dev.kirby.backrooms.BackroomsGenerator.nearestLevel;
import static dev.kirby.backrooms.BackroomsGenerator.subfloorY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackroomsGeneratorTest {
    private static StandIn server;
    private static World levelZero;

    @BeforeAll
    static void start() {
        server = StandIn.start();
        levelZero = server.plugin().levelZero();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void everyLevelHasItsLayersWhereTheHelpersSayWithNoGapBetweenLevels() {
        // Together with the ceiling height below, these fix the span of the whole stack: the
        // lowest subfloor is at 28 and the highest ceiling at 141.
        assertEquals(28, subfloorY(BackroomsGenerator.MIN_LEVEL));
        assertEquals(141, ceilingY(BackroomsGenerator.MAX_LEVEL));
        // The block just under the lowest subfloor and the one just over the highest ceiling are
        // both passable, so the levels are not wrapped in solid rock.
        assertTrue(levelZero.getBlockAt(3, 27, 20).isPassable() && levelZero.getBlockAt(3, 142, 20).isPassable());
        // Loaded chunk (0, 1) holds no stair, pit or landmark.
        for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
            // Each level's subfloor lies directly on the ceiling of the level below, for example a
            // ceiling at y c puts the next subfloor at c + 1.
            if (level > BackroomsGenerator.MIN_LEVEL) assertEquals(ceilingY(level - 1) + 1, subfloorY(level));
            int open = 0;
            // Chunk (0, 1) covers x 0 to 15 and z 16 to 31.
            for (int x = 0; x < 16; x++) {
                for (int z = 16; z < 32; z++) {
                    assertEquals(Material.SMOOTH_STONE, levelZero.getBlockAt(x, subfloorY(level), z).getType());
                    assertTrue(levelZero.getBlockAt(x, carpetY(level), z).getType().isSolid());
                    Material ceiling = levelZero.getBlockAt(x, ceilingY(level), z).getType();
                    assertTrue(ceiling == Material.SMOOTH_STONE || ceiling == Material.OCHRE_FROGLIGHT, ceiling.name());
                    // A column counts as open when both the interior block and the one above it
                    // are passable, which leaves room for a player.
                    if (levelZero.getBlockAt(x, interiorY(level), z).isPassable()
                            && levelZero.getBlockAt(x, interiorY(level) + 1, z).isPassable()) open++;
                }
            }
            assertTrue(open > 0, "level " + level);
        }
    }

    @Test
    void theSpawnRoomIsOpenWhateverTheSeedAndTheSeedDecidesTheRest() {
        BackroomsPlugin plugin = server.plugin();
        // The world's own seed is the first layout seed, so the loop below covers it and the seven
        // seeds after it.
        long seed = levelZero.getSeed();
        // Eight seeds, enough that some would give the room a crate, pillar or furniture.
        for (long layout = seed; layout < seed + 8; layout++) {
            // generate() gives the generator's output alone, so nothing placed later by the world
            // can hide a problem in the spawn room.
            Chunk spawn = generate(new BackroomsGenerator(plugin, layout), levelZero, 0, 0);
            // The 7x7 room x 1..7, z 2..8 around the safe spawn 3.5 60 4.5 is bare on every seed,
            // but for a door where a corridor leaves it.
            for (int x = 1; x <= 7; x++) {
                for (int z = 2; z <= 8; z++) {
                    // Y 59 is the floor under the spawn, and y 60 and 61 are the two blocks of
                    // headroom.
                    assertTrue(spawn.getData(x, 59, z).getMaterial().isSolid());
                    for (int y = 60; y <= 61; y++) {
                        Material inside = spawn.getData(x, y, z).getMaterial();
                        assertTrue(inside == Material.AIR || inside == Material.BAMBOO_DOOR, x + " " + y + " " + z + " " + inside);
                    }
                }
            }
        }
        // The same seed must give an identical chunk (2, 3), and the next seed a different one;
        // the string covers every block in the chunk.
        String layout = layout(generate(new BackroomsGenerator(plugin, seed), levelZero, 2, 3));
        assertEquals(layout, layout(generate(new BackroomsGenerator(plugin, seed), levelZero, 2, 3)));
        assertNotEquals(layout, layout(generate(new BackroomsGenerator(plugin, seed + 1), levelZero, 2, 3)));
    }

    @Test
    void nearestLevelRoundsToTheClosestInteriorWithinTheGeneratedLevels() {
        assertEquals(1, nearestLevel(66));
        // Ties go up: 63 already rounds to level 1 while 62 stays on level 0.
        assertEquals(1, nearestLevel(63));
        assertEquals(0, nearestLevel(62));
        assertEquals(-1, nearestLevel(51));
        // Heights outside the generated levels are clamped to the lowest or highest level.
        assertEquals(BackroomsGenerator.MIN_LEVEL, nearestLevel(-64));
        assertEquals(BackroomsGenerator.MAX_LEVEL, nearestLevel(319));
        // 66 is the interior of level 1, the level that 63 rounds to, and 0 is clamped up to the
        // lowest interior, 30.
        assertEquals(66, nearestInteriorY(63));
        assertEquals(30, nearestInteriorY(0));
    }

    @Test
    void stairsPitsAndGridPitsJoinTheLevels() {
        // A stair of the default seed in loaded chunk (1, 0): three treads east from a carpet, a
        // landing, three treads back west, then the next level's floor.
        int x = 16, z = 0, level = BackroomsGenerator.MIN_LEVEL;
        // Scans chunk (1, 0) one level at a time upwards: z changes fastest, then x from 16 to 31,
        // then the level, until a carpet block is an east-facing stair.
        while (!block(x, carpetY(level), z).startsWith("minecraft:stone_brick_stairs[facing=east")) {
            if (++z == 16) { z = 0; if (++x == 32) { x = 16; level++; } }
        }
        int floor = carpetY(level);
        // Tread i of the first flight is at x + i, one block higher each step. The return flight
        // starts two blocks south at x + 3, floor + 3 and climbs west to floor + 5.
        for (int i = 0; i < 3; i++) {
            assertTrue(block(x + i, floor + i, z).startsWith("minecraft:stone_brick_stairs[facing=east"));
            assertTrue(block(x + 3 - i, floor + 3 + i, z + 2).startsWith("minecraft:stone_brick_stairs[facing=west"));
        }
        // The landing block between the two flights is at x + 3, floor + 2, z + 1.
        assertEquals("minecraft:smooth_stone", block(x + 3, floor + 2, z + 1));
        // Above the top tread, at the start column, the next level has solid carpet with two open
        // blocks, so a player can step off there.
        assertTrue(levelZero.getBlockAt(x, carpetY(level + 1), z + 2).getType().isSolid());
        assertTrue(levelZero.getBlockAt(x, interiorY(level + 1), z + 2).isPassable()
                && levelZero.getBlockAt(x, interiorY(level + 1) + 1, z + 2).isPassable());

        // A pit of the default seed, centred near 35 -56: a lit floor on level 7, its shaft open
        // through three or four more levels to a ceiling.
        assertEquals(Material.OCHRE_FROGLIGHT, levelZero.getBlockAt(35, carpetY(7), -56).getType());
        int top = carpetY(7) + 1;
        while (levelZero.getBlockAt(35, top, -56).isPassable()) top++;
        // Integer division turns that height into a level index, and the next line checks that the
        // height is exactly that level's ceiling and not some other block.
        int topLevel = (top - BackroomsGenerator.CEILING_Y) / BackroomsGenerator.LEVEL_HEIGHT;
        assertEquals(ceilingY(topLevel), top);
        assertTrue(topLevel == 10 || topLevel == 11, "top level " + topLevel);

        // A grid pit's holes are one shaft through every level, under the top level's ceiling.
        BackroomsGenerator.MegBaseSite gridPit = ((BackroomsGenerator) levelZero.getGenerator()).findNearestLandmark(0, 0, 0, true);
        // Every height from the lowest subfloor up to, but not including, the top ceiling is open,
        // so the shaft passes through every level.
        for (int y = subfloorY(BackroomsGenerator.MIN_LEVEL); y < ceilingY(BackroomsGenerator.MAX_LEVEL); y++) {
            assertTrue(levelZero.getBlockAt(gridPit.x() + 2, y, gridPit.z() + 2).isPassable(), "y " + y);
        }
        assertEquals("minecraft:smooth_stone", block(gridPit.x() + 2, ceilingY(BackroomsGenerator.MAX_LEVEL), gridPit.z() + 2));
    }

    private static String block(int x, int y, int z) {
        // The full block-data string includes properties such as facing, which is why the stair
        // checks compare only a prefix.
        return levelZero.getBlockAt(x, y, z).getBlockData().getAsString();
    }

    /** The chunk as the generator alone writes it, outside the world. */
    static Chunk generate(ChunkGenerator generator, World world, int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(world, chunkX, chunkZ);
        // The Random passed in is fixed at 0, so only the seed given to the generator can change
        // the chunk.
        generator.generateNoise(world, new Random(0), chunkX, chunkZ, new ChunkGenerator.ChunkData(chunk));
        return chunk;
    }

    static String layout(Chunk chunk) {
        StringBuilder layout = new StringBuilder();
        // Y runs from MIN_Y up to, but not including, MAX_Y on the outside, then x, then z, so two
        // strings are equal only if every block matches in place.
        for (int y = Chunk.MIN_Y; y < Chunk.MAX_Y; y++) {
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) layout.append(chunk.getData(x, y, z).getAsString());
        }
        return layout.toString();
    }
}
