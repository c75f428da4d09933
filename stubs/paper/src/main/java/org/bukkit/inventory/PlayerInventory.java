// Stand-in for the Paper server: a player's 36 storage slots, four armour slots (36 feet … 39 head) and the off hand (40).
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private static final int HEAD = 39;
    private int heldSlot;

    public PlayerInventory() {
        super(41, 36);
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** The held stack itself, or air when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public ItemStack getHelmet() { return getItem(HEAD); }

    public void setHelmet(ItemStack item) { setItem(HEAD, item); }
}
