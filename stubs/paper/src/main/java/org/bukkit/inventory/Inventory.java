// Stand-in for the Paper server: numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] slots;
    private final int storageSlots;

    public Inventory(int size) {
        this(size, size);
    }

    /** addItem fills only the first storageSlots slots (a player's armour and off hand are left out). */
    protected Inventory(int size, int storageSlots) {
        slots = new ItemStack[size];
        this.storageSlots = storageSlots;
    }

    /** The stack in the slot itself, or null when it is empty. */
    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        if (item != null && (item.getAmount() <= 0 || item.getType().isAir())) slots[slot] = item = null;
        return item;
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int slot = 0; slot < slots.length; slot++) contents[slot] = getItem(slot);
        return contents;
    }

    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < slots.length; slot++) setItem(slot, slot < contents.length ? contents[slot] : null);
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /**
     * Tops up similar stacks first, then takes empty slots. Whatever does not fit is returned,
     * keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // A null item throws NullPointerException here, where Bukkit rejects it with
            // IllegalArgumentException.
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSlots && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - present.getAmount());
                present.setAmount(present.getAmount() + moved);
                remaining -= moved;
            }
            for (int slot = 0; slot < storageSlots && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(remaining, max));
                slots[slot] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
