// Stand-in for the Paper server: what a mob wears and holds, and the chance each piece drops on death.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class EntityEquipment {
    private static final int HEAD = 0, CHEST = 1, LEGS = 2, FEET = 3, HAND = 4, OFF_HAND = 5;
    private final ItemStack[] items = new ItemStack[6];
    /** Vanilla's chance for equipment a mob was given. */
    private final float[] dropChances = {0.085F, 0.085F, 0.085F, 0.085F, 0.085F, 0.085F};

    public void setHelmet(ItemStack item) { items[HEAD] = copy(item); }
    public void setChestplate(ItemStack item) { items[CHEST] = copy(item); }
    public void setLeggings(ItemStack item) { items[LEGS] = copy(item); }
    public void setBoots(ItemStack item) { items[FEET] = copy(item); }
    public void setItemInMainHand(ItemStack item) { items[HAND] = copy(item); }
    public void setItemInOffHand(ItemStack item) { items[OFF_HAND] = copy(item); }

    public void setHelmetDropChance(float chance) { dropChances[HEAD] = chance; }
    public void setChestplateDropChance(float chance) { dropChances[CHEST] = chance; }
    public void setLeggingsDropChance(float chance) { dropChances[LEGS] = chance; }
    public void setBootsDropChance(float chance) { dropChances[FEET] = chance; }
    public void setItemInMainHandDropChance(float chance) { dropChances[HAND] = chance; }
    public void setItemInOffHandDropChance(float chance) { dropChances[OFF_HAND] = chance; }

    /** The pieces that drop this time, each by its chance. */
    public List<ItemStack> rollDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            // Rolls only the stored chance: vanilla also adds a bonus for looting and, below a
            // chance of 1, damages a dropped piece at random, while these clones keep their wear
            // unchanged.
            if (items[slot] != null && ThreadLocalRandom.current().nextFloat() < dropChances[slot]) {
                drops.add(items[slot].clone());
            }
        }
        return drops;
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.getType().isAir() ? null : item.clone();
    }
}
