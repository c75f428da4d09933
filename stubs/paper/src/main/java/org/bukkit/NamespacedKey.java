// Stand-in for the Paper server: a namespaced key, "namespace:key".
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Any text is accepted, unlike Paper, which throws IllegalArgumentException when the namespace
     * or key has characters outside its allowed set.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** A plug-in's keys use its name in lower case as the namespace. */
    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
