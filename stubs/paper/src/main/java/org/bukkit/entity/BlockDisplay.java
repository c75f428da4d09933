// Stand-in for the Paper server: a display showing a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block;

    public BlockDisplay() {
        super(EntityType.BLOCK_DISPLAY);
    }

    public BlockData getBlock() { return block.clone(); }

    public void setBlock(BlockData block) { this.block = block.clone(); }
}
