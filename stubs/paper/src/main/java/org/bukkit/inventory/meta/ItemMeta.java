// Stand-in for the Paper server: an item's name, lore, model, modifiers and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Every property sits in one map of plain values and components, so meta compares, copies and
 * is written to the stand-in's files in one way.
 */
public class ItemMeta {
    protected final Map<String, Object> data = new LinkedHashMap<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();

    public static ItemMeta forType(Material type) {
        return switch (type) {
            case PLAYER_HEAD -> new SkullMeta();
            case WRITTEN_BOOK, WRITABLE_BOOK -> new BookMeta();
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> new LeatherArmorMeta();
            default -> new ItemMeta();
        };
    }

    public Component displayName() { return (Component) data.get("name"); }

    public void displayName(Component name) { put("name", name); }

    public void lore(List<? extends Component> lore) { put("lore", lore == null ? null : List.copyOf(lore)); }

    public void setItemModel(NamespacedKey model) { put("model", model == null ? null : model.toString()); }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        @SuppressWarnings("unchecked")
        List<Object> modifiers = new ArrayList<>((List<Object>) data.getOrDefault("modifiers", List.of()));
        // Appends even a modifier that is already applied, where Paper rejects it with an
        // IllegalArgumentException.
        modifiers.add(Map.of("attribute", attribute.name(), "key", modifier.key().toString(),
                "amount", modifier.amount(), "operation", modifier.operation().name(), "slot", modifier.slot().name()));
        put("modifiers", List.copyOf(modifiers));
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    /**
     * Here every meta carries damage, while Bukkit offers it only through its Damageable meta
     * interface, which this class does not implement.
     */
    public int getDamage() { return (Integer) data.getOrDefault("damage", 0); }

    public void setDamage(int damage) { put("damage", damage == 0 ? null : damage); }

    protected void put(String key, Object value) {
        if (value == null) data.remove(key);
        else data.put(key, value);
    }

    public boolean isEmpty() { return data.isEmpty() && persistentData.getKeys().isEmpty(); }

    public void copyFrom(ItemMeta other) {
        data.clear();
        data.putAll(other.data);
        persistentData.copyFrom(other.persistentData);
    }

    /** The properties as the stand-in's files keep them; components stay components. */
    public Map<String, Object> toPlain() {
        Map<String, Object> plain = new LinkedHashMap<>(data);
        if (!persistentData.getKeys().isEmpty()) plain.put("pdc", persistentData.toPlain());
        return plain;
    }

    public void readPlain(Map<?, ?> plain) {
        plain.forEach((key, value) -> {
            if (key.equals("pdc")) persistentData.readPlain((Map<?, ?>) value);
            else data.put(key.toString(), value);
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.data.equals(data) && meta.persistentData.equals(persistentData);
    }

    @Override
    public int hashCode() { return data.hashCode(); }
}
