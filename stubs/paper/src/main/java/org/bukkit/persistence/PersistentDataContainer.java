// Stand-in for the Paper server: namespaced values kept on an entity, item, chunk or block.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored as an entry here, so has(key) turns true, while Bukkit throws
        // IllegalArgumentException on null.
        values.put(key, type.getComplexType().cast(value));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    /** The values as key text to type-lettered text, as the stand-in's files keep them. */
    public Map<String, String> toPlain() {
        Map<String, String> plain = new LinkedHashMap<>();
        values.forEach((key, value) -> plain.put(key.toString(), PersistentDataType.encode(value)));
        return plain;
    }

    public void readPlain(Map<?, ?> plain) {
        values.clear();
        if (plain != null) plain.forEach((key, value) ->
                values.put(NamespacedKey.fromString(key.toString()), PersistentDataType.decode(value.toString())));
    }

    public void copyFrom(PersistentDataContainer other) {
        values.clear();
        values.putAll(other.values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }
}
