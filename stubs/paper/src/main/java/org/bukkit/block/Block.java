// Stand-in for the Paper server: one block of a world; reading or writing it loads its chunk.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/** The stand-in has no block physics, so the physics flags change nothing. */
public class Block {
    /**
     * Passability here is just the absence of a solid material, where Paper checks the block's
     * collision shape.
     */
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    private boolean inHeight() { return y >= Chunk.MIN_Y && y < Chunk.MAX_Y; }

    public Material getType() {
        return inHeight() ? getChunk().getData(x & 15, y, z & 15).getMaterial() : Material.AIR;
    }

    public BlockData getBlockData() {
        return inHeight() ? getChunk().getData(x & 15, y, z & 15).clone() : Material.AIR.createBlockData();
    }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) {
        if (inHeight()) getChunk().setType(x & 15, y, z & 15, type);
    }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (inHeight()) getChunk().setData(x & 15, y, z & 15, data);
    }

    /** A container's state holds a snapshot of its contents; other blocks give a plain state. */
    public BlockState getState() {
        if (getType().containerSize() > 0) return new Container(this, getChunk().tile(x & 15, y, z & 15));
        return new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public boolean isPassable() { return !getType().isSolid(); }

    /**
     * The box always spans the full block in x and z, unlike Paper, which uses the block's
     * collision shape.
     */
    public BoundingBox getBoundingBox() {
        return new BoundingBox(x, y, z, x + 1, y + getType().boxHeight(), z + 1);
    }
}
