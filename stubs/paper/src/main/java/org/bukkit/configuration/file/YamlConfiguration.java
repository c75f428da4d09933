// Stand-in for the Paper server: a YAML configuration of dotted paths, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.Codec;

/**
 * Sections are nested maps. A getter with a fallback returns it when the path is unset here; a
 * getter without one falls back to the defaults, as in Paper.
 */
public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();
    private YamlConfiguration defaults;

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.exists()) return configuration;
        try {
            configuration.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            standin.StandInServer.print("Cannot load " + file + ": " + exception);
        }
        return configuration;
    }

    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        Object loaded = new Yaml().load(text);
        // A top level that is not a map gives an empty root here, while Paper refuses it with an
        // InvalidConfigurationException, which loadConfiguration logs.
        root = loaded instanceof Map<?, ?> map ? (Map<String, Object>) Codec.fromPlain(map) : new LinkedHashMap<>();
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments of the loaded text are lost, since loading keeps only plain values, whereas
        // Paper writes its parsed comments back.
        return new Yaml(options).dump(Codec.toPlain(root));
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void setDefaults(YamlConfiguration defaults) { this.defaults = defaults; }

    private static final Object MISSING = new Object();

    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(part)) return MISSING;
            node = map.get(part);
        }
        return node;
    }

    public Object get(String path) {
        Object value = find(path);
        if (value != MISSING) return value;
        return defaults == null ? null : defaults.get(path);
    }

    public Object get(String path, Object fallback) {
        Object value = find(path);
        return value == MISSING ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int index = 0; index < parts.length - 1; index++) {
            Object next = node.get(parts[index]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(parts[index], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public String getString(String path) { return getString(path, defaults == null ? null : defaults.getString(path)); }

    public String getString(String path, String fallback) {
        Object value = get(path, fallback);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) { return getInt(path, defaults == null ? 0 : defaults.getInt(path)); }

    public int getInt(String path, int fallback) {
        return get(path, fallback) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path) { return getLong(path, defaults == null ? 0 : defaults.getLong(path)); }

    public long getLong(String path, long fallback) {
        return get(path, fallback) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String path) { return getDouble(path, defaults == null ? 0 : defaults.getDouble(path)); }

    public double getDouble(String path, double fallback) {
        return get(path, fallback) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path) { return getBoolean(path, defaults != null && defaults.getBoolean(path)); }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, fallback) instanceof Boolean value ? value : fallback;
    }

    public List<?> getList(String path, List<?> fallback) {
        return get(path, fallback) instanceof List<?> list ? list : fallback;
    }

    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }
}
