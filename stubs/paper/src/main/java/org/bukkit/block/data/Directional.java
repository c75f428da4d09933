// Stand-in for the Paper server: block data with a facing.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    void setFacing(BlockFace facing);
}
