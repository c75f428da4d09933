/*
 * Fills each chunk column directly through ChunkData. A column gets blocks only if it lies within
 * 5 blocks of its lane's centre X and between z 0 and length + 6. Inside that area it places the
 * floor and ceiling, walls with lamps every 8 blocks, alternating obstacles and the exit door.
 */
package dev.kirby.backrooms;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/** Builds a five-block-tall corridor in every 32-block lane along X, closed by an iron exit door. */
public final class LevelBangGenerator extends ChunkGenerator {
    public static final int FLOOR = 63;
    public static final int FEET = 64;
    public static final int LANE_WIDTH = 32;
    private final int length;

    public LevelBangGenerator(int length) {
        this.length = length;
    }

    @Override
    public void generateNoise(@NotNull WorldInfo info, @NotNull Random random, int chunkX, int chunkZ,
                              @NotNull ChunkData data) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int px = (chunkX << 4) + x;
                int pz = (chunkZ << 4) + z;
                // Maps X into -16..15 around lane centres at multiples of 32; for example, px 33 →
                // floorMod(49, 32) = 17 → 1, and px 16 → 0 → -16.
                int lanePx = Math.floorMod(px + LANE_WIDTH / 2, LANE_WIDTH) - LANE_WIDTH / 2;
                int width = 4;
                // With a width of 4, the open interior is |lanePx| ≤ 4 and the side walls sit at
                // ±5.
                if (Math.abs(lanePx) > width + 1 || pz < 0 || pz > length + 6) continue;
                data.setBlock(x, FLOOR, z, Math.abs(lanePx) <= 1 ? Material.RED_CONCRETE : Material.POLISHED_ANDESITE);
                data.setBlock(x, FEET + 5, z, Material.SMOOTH_STONE);
                // The wall at z = length holds the door, and the wall at length + 6 closes the
                // short room behind it.
                boolean wall = Math.abs(lanePx) == width + 1 || pz == 0 || pz == length + 6 || pz == length;
                if (wall) for (int y = FEET; y < FEET + 5; y++) {
                    Material material = y == FEET ? Material.POLISHED_BLACKSTONE_BRICKS : Material.LIGHT_GRAY_CONCRETE;
                    if (Math.abs(lanePx) == width + 1 && pz % 8 == 0 && y >= FEET + 2) material = Material.REDSTONE_BLOCK;
                    data.setBlock(x, y, z, material);
                }
                if (Math.abs(lanePx) == width && pz % 8 == 0) {
                    data.setBlock(x, FEET + 2, z, Material.RED_STAINED_GLASS);
                    data.setBlock(x, FEET + 3, z, Material.REDSTONE_LAMP.createBlockData("[lit=true]"));
                }
                // From z 40 up to length - 16, each 20-block stretch begins with a 2-deep barrier
                // across half the corridor, switching sides between even and odd stretches, with
                // index % 3 choosing its blocks. For example, pz 60 gives index 1, so andesite
                // with iron bars on the lanePx ≥ 0 side. Slabs sit 10 blocks in, one block from
                // each wall.
                if (!wall && pz >= 40 && pz < length - 16) {
                    int index = (pz - 40) / 20;
                    if ((pz - 40) % 20 < 2 && ((index & 1) == 0 ? lanePx <= 0 : lanePx >= 0)) {
                        data.setBlock(x, FEET, z, index % 3 == 0 ? Material.BARREL : Material.POLISHED_ANDESITE);
                        data.setBlock(x, FEET + 1, z, index % 3 == 1 ? Material.IRON_BARS : Material.OAK_PLANKS);
                    }
                    if ((pz - 40) % 20 == 10 && Math.abs(lanePx) == width - 1) data.setBlock(x, FEET, z, Material.STONE_SLAB);
                }
                // Replaces the wall at lanePx -1 and 0 with a two-wide iron door, using opposite
                // hinges so the halves meet in the middle.
                if (pz == length && (lanePx == -1 || lanePx == 0)) {
                    for (int y = 0; y <= 1; y++) {
                        Door door = (Door) Material.IRON_DOOR.createBlockData();
                        door.setFacing(BlockFace.SOUTH);
                        door.setHalf(y == 0 ? Bisected.Half.BOTTOM : Bisected.Half.TOP);
                        door.setHinge(lanePx == -1 ? Door.Hinge.LEFT : Door.Hinge.RIGHT);
                        data.setBlock(x, FEET + y, z, door);
                    }
                    data.setBlock(x, FEET + 3, z, Material.LIME_CONCRETE);
                    data.setBlock(x, FEET + 4, z, Material.SEA_LANTERN);
                }
            }
        }
    }

    /**
     * Every vanilla stage is turned off, so only the blocks placed above exist.
     */
    @Override public boolean shouldGenerateNoise() { return false; }
    @Override public boolean shouldGenerateSurface() { return false; }
    @Override public boolean shouldGenerateCaves() { return false; }
    @Override public boolean shouldGenerateDecorations() { return false; }
    @Override public boolean shouldGenerateMobs() { return false; }
    @Override public boolean shouldGenerateStructures() { return false; }
}
