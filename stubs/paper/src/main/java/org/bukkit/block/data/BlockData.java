// Stand-in for the Paper server: a block's material and states.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** As "minecraft:name[key=value,…]". */
    String getAsString();

    BlockData clone();
}
