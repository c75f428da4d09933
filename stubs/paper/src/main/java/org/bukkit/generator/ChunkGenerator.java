// Stand-in for the Paper server: a plug-in's generator; the stand-in calls generateNoise for each new chunk.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    /** The blocks of a chunk being generated, by chunk-local x and z; writes outside the height are dropped. */
    public static class ChunkData {
        private final Chunk chunk;

        public ChunkData(Chunk chunk) {
            this.chunk = chunk;
        }

        /**
         * Paper gives the world's own minimum height; here it is fixed.
         */
        public int getMinHeight() { return Chunk.MIN_Y; }

        public void setBlock(int x, int y, int z, Material material) {
            if (y >= Chunk.MIN_Y && y < Chunk.MAX_Y) chunk.setType(x, y, z, material);
        }

        public void setBlock(int x, int y, int z, BlockData data) {
            if (y >= Chunk.MIN_Y && y < Chunk.MAX_Y) chunk.setData(x, y, z, data);
        }

        public Material getType(int x, int y, int z) {
            return y >= Chunk.MIN_Y && y < Chunk.MAX_Y ? chunk.getData(x, y, z).getMaterial() : Material.AIR;
        }
    }
}
