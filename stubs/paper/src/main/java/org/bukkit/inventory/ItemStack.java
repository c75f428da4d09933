// Stand-in for the Paper server: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy: changes reach the stack only through setItemMeta. Air has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        ItemMeta copy = ItemMeta.forType(type);
        if (meta != null) copy.copyFrom(meta);
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ItemMeta.forType(type);
        if (meta != null) meta.copyFrom(itemMeta);
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A view of the meta's persistent data; writing to it changes nothing. */
    public PersistentDataContainer getPersistentDataContainer() {
        PersistentDataContainer view = new PersistentDataContainer();
        if (meta != null) view.copyFrom(meta.getPersistentDataContainer());
        return view;
    }

    /** Nothing in the stand-in enchants items. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return 0;
    }

    /** Wears the item by the amount; at its durability it breaks and the stack shrinks by one. */
    public ItemStack damage(int amount, LivingEntity entity) {
        int max = type.getMaxDurability();
        if (max <= 0) return this;
        ItemMeta copy = getItemMeta();
        int damage = copy.getDamage() + amount;
        if (damage >= max) {
            this.amount--;
            damage = 0;
        }
        copy.setDamage(damage);
        setItemMeta(copy);
        return this;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack);
    }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return type.getKey().getKey() + " x" + amount; }
}
