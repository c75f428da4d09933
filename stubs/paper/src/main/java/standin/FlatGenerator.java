// Stand-in for the Paper server: the main world's ground, flat, with its top at y 63.
package standin;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

final class FlatGenerator extends ChunkGenerator {
    @Override
    public void generateNoise(WorldInfo world, Random random, int chunkX, int chunkZ, ChunkData data) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 60; y < 63; y++) data.setBlock(x, y, z, Material.BEDROCK);
                data.setBlock(x, 63, z, Material.GRASS_BLOCK);
            }
        }
    }
}
