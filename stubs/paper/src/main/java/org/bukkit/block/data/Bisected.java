// Stand-in for the Paper server: block data with an upper and a lower half.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
