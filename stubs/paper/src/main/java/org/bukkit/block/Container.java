// Stand-in for the Paper server: a container block's state; its inventory is the live one, its name and data a snapshot.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

import standin.Tile;

public class Container extends BlockState {
    private final Tile tile;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final ItemStack[] contents;
    private Component name;

    public Container(Block block, Tile tile) {
        super(block);
        this.tile = tile;
        persistentData.copyFrom(tile.data);
        contents = tile.inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) if (contents[slot] != null) contents[slot] = contents[slot].clone();
        name = tile.name;
    }

    public Inventory getInventory() { return tile.inventory; }

    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    public Component customName() { return name; }

    public void customName(Component name) { this.name = name; }

    /** Writes the snapshot back, its contents included, as Paper does. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        Tile live = block.getChunk().tile(block.getX() & 15, block.getY(), block.getZ() & 15);
        live.name = name;
        live.data.copyFrom(persistentData);
        live.inventory.setContents(contents);
        return true;
    }
}
