// Stand-in for the Paper server: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    protected final Block block;
    protected final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }

    public Material getType() { return type; }

    public boolean update(boolean force, boolean applyPhysics) {
        // Unlike Paper, an unchanged type writes nothing back to the block.
        if (block.getType() == type) return true;
        if (force) block.setType(type, applyPhysics);
        return force;
    }
}
