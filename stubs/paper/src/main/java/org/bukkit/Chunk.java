// Stand-in for the Paper server: a 16×16 column of blocks from y -64 to 319, with its container contents and persistent data.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

import standin.Data;
import standin.Tile;

/**
 * Blocks are kept as indices into a palette of block data, in sections of 16 layers; a section
 * that was never written is all air (index 0).
 */
public class Chunk {
    /**
     * Heights are fixed from -64 to 319 for every world, unlike Paper, where each world's
     * dimension sets its height range.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    private final World world;
    private final int x;
    private final int z;
    private final List<BlockData> palette = new ArrayList<>();
    private final Map<String, Short> paletteIndex = new HashMap<>();
    private final short[] materialIndex = new short[Material.values().length];
    private final short[][] sections = new short[(MAX_Y - MIN_Y) / 16][];
    private final Map<Integer, Tile> tiles = new HashMap<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private boolean loaded;
    private int loadedAt;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        Arrays.fill(materialIndex, (short) -1);
        indexOf(Material.AIR.createBlockData());
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean isLoaded() { return loaded; }
    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    /** Loads this column again when it was unloaded. */
    public boolean load() {
        return loaded || world.getChunkAt(x, z).isLoaded();
    }

    public boolean unload(boolean save) {
        if (!loaded) return false;
        world.unloadChunk(this, save);
        return true;
    }

    /** The loaded entities standing in this column, players left out. */
    public Entity[] getEntities() {
        // Unlike Paper's getEntities, which includes players, this leaves them out.
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Player) && (int) Math.floor(entity.getX()) >> 4 == x
                    && (int) Math.floor(entity.getZ()) >> 4 == z) inside.add(entity);
        }
        return inside.toArray(Entity[]::new);
    }

    public void markLoaded(boolean loaded, int tick) {
        this.loaded = loaded;
        loadedAt = tick;
    }

    public int loadedAt() { return loadedAt; }

    private short indexOf(BlockData data) {
        return paletteIndex.computeIfAbsent(data.getAsString(), key -> {
            palette.add(data.clone());
            return (short) (palette.size() - 1);
        });
    }

    private static int position(int lx, int y, int lz) {
        return (y - MIN_Y & 15) << 8 | lz << 4 | lx;
    }

    private void put(int lx, int y, int lz, short index) {
        short[] section = sections[y - MIN_Y >> 4];
        if (section == null) {
            if (index == 0) return;
            section = sections[y - MIN_Y >> 4] = new short[4096];
        }
        short old = section[position(lx, y, lz)];
        if (old != index && palette.get(old).getMaterial() != palette.get(index).getMaterial()) {
            tiles.remove(tileKey(lx, y, lz));
        }
        section[position(lx, y, lz)] = index;
    }

    public void setData(int lx, int y, int lz, BlockData data) {
        put(lx, y, lz, indexOf(data));
    }

    public void setType(int lx, int y, int lz, Material material) {
        short index = materialIndex[material.ordinal()];
        if (index < 0) index = materialIndex[material.ordinal()] = indexOf(material.createBlockData());
        put(lx, y, lz, index);
    }

    /** The palette's own block data: callers must not change it. */
    public BlockData getData(int lx, int y, int lz) {
        short[] section = sections[y - MIN_Y >> 4];
        return palette.get(section == null ? 0 : section[position(lx, y, lz)]);
    }

    private static int tileKey(int lx, int y, int lz) {
        return (y - MIN_Y) << 8 | lz << 4 | lx;
    }

    /** The contents of the container block at the place, made when first asked for. */
    public Tile tile(int lx, int y, int lz) {
        int size = getData(lx, y, lz).getMaterial().containerSize();
        return size == 0 ? null : tiles.computeIfAbsent(tileKey(lx, y, lz), key -> new Tile(size));
    }

    public void write(File file) throws IOException {
        YamlConfiguration out = new YamlConfiguration();
        out.set("palette", palette.stream().map(BlockData::getAsString).toList());
        Map<String, String> blocks = new LinkedHashMap<>();
        for (int index = 0; index < sections.length; index++) {
            if (sections[index] == null) continue;
            ByteBuffer bytes = ByteBuffer.allocate(8192);
            bytes.asShortBuffer().put(sections[index]);
            blocks.put(String.valueOf(index), Base64.getEncoder().encodeToString(bytes.array()));
        }
        out.set("sections", blocks);
        out.set("data", persistentData.toPlain());
        Map<String, Object> containers = new LinkedHashMap<>();
        tiles.forEach((key, tile) -> {
            Map<String, Object> plain = new LinkedHashMap<>();
            if (tile.name != null) plain.put("name", tile.name);
            plain.put("data", tile.data.toPlain());
            plain.put("items", Arrays.asList(tile.inventory.getContents()));
            containers.put(String.valueOf(key), plain);
        });
        out.set("containers", containers);
        Files.createDirectories(file.toPath().getParent());
        out.save(file);
    }

    public void read(File file) {
        YamlConfiguration in = YamlConfiguration.loadConfiguration(file);
        for (Object text : in.getList("palette", List.of())) indexOf(Data.parse(text.toString()));
        ((Map<?, ?>) in.get("sections", Map.of())).forEach((index, encoded) -> {
            short[] section = sections[Integer.parseInt(index.toString())] = new short[4096];
            ByteBuffer.wrap(Base64.getDecoder().decode(encoded.toString())).asShortBuffer().get(section);
        });
        persistentData.readPlain((Map<?, ?>) in.get("data"));
        ((Map<?, ?>) in.get("containers", Map.of())).forEach((key, value) -> {
            Map<?, ?> plain = (Map<?, ?>) value;
            int position = Integer.parseInt(key.toString());
            Tile tile = tile(position & 15, (position >> 8) + MIN_Y, position >> 4 & 15);
            tile.name = (Component) plain.get("name");
            tile.data.readPlain((Map<?, ?>) plain.get("data"));
            List<?> items = (List<?>) plain.get("items");
            for (int slot = 0; slot < items.size(); slot++) tile.inventory.setItem(slot, (ItemStack) items.get(slot));
        });
    }
}
