// Stand-in for the Paper server: a display showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack item;

    public ItemDisplay() {
        super(EntityType.ITEM_DISPLAY);
    }

    /**
     * With no item this gives null; Paper gives air.
     */
    public ItemStack getItemStack() { return item == null ? null : item.clone(); }

    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

    public void setItemDisplayTransform(ItemDisplayTransform transform) { settings.put("item_transform", transform); }

    public enum ItemDisplayTransform { FIXED }
}
