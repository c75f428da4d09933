// Stand-in for the Paper server: an enderman, which may carry a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class Enderman extends Mob {
    public Enderman() {
        super(EntityType.ENDERMAN);
    }

    public void setCarriedBlock(BlockData block) { settings.put("carried_block", block); }
}
