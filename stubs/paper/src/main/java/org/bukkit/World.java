// Stand-in for the Paper server: a world with its own folder, its chunks and entities.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * The UID, seed and spawn sit in level.yml and each chunk in chunks/X.Z.yml inside the world's
 * folder. Chunks within two of the spawn's chunk and of each player's stay loaded; others unload,
 * saved, once they have been loaded for 100 ticks. Entities of an unloaded chunk wait in memory
 * (the persistent ones) until it loads again.
 */
public class World implements WorldInfo {
    public static final int KEEP_RADIUS = 2;
    private static final int UNLOAD_AFTER = 100;
    private final String name;
    private final File folder;
    private final ChunkGenerator generator;
    private final UUID uid;
    private final long seed;
    private int spawnX, spawnY = 64, spawnZ;
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final Map<Long, List<Entity>> waiting = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    /** Difficulty, time, weather and game rules: recorded, with no effect in the stand-in. */
    private final Map<Object, Object> settings = new HashMap<>();

    public World(String name, File folder, ChunkGenerator generator, long newSeed) {
        this.name = name;
        this.folder = folder;
        this.generator = generator;
        File level = new File(folder, "level.yml");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(level);
        uid = level.exists() ? UUID.fromString(stored.getString("uid")) : UUID.randomUUID();
        seed = level.exists() ? stored.getLong("seed") : newSeed;
        spawnX = stored.getInt("spawn.x", 0);
        spawnY = stored.getInt("spawn.y", 64);
        spawnZ = stored.getInt("spawn.z", 0);
        writeLevel();
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public long getSeed() { return seed; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }
    public File getWorldFolder() { return folder; }
    public ChunkGenerator getGenerator() { return generator; }

    public void setDifficulty(Difficulty difficulty) { settings.put("difficulty", difficulty); }
    public void setTime(long time) { settings.put("time", time); }
    public void setStorm(boolean storm) { settings.put("storm", storm); }
    public void setThundering(boolean thundering) { settings.put("thundering", thundering); }
    public void setGameRule(GameRules rule, boolean value) { settings.put(rule, value); }

    /** The spawn block's corner, as in Paper. */
    public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        return true;
    }

    private static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    public Chunk[] getLoadedChunks() { return chunks.values().toArray(Chunk[]::new); }

    /** Loads the chunk, from its file or newly generated, firing the load events. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk != null) return chunk;
        chunk = new Chunk(this, x, z);
        File file = chunkFile(x, z);
        boolean fresh = !file.exists();
        if (!fresh) {
            chunk.read(file);
        } else if (generator != null) {
            generator.generateNoise(this, new Random(seed ^ key(x, z) * 341873128712L), x, z,
                    new ChunkGenerator.ChunkData(chunk));
        }
        chunk.markLoaded(true, Bukkit.getServer().getCurrentTick());
        chunks.put(key(x, z), chunk);
        List<Entity> back = waiting.getOrDefault(key(x, z), List.of());
        waiting.remove(key(x, z));
        back.forEach(this::addEntity);
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, fresh));
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(chunk, back));
        return chunk;
    }

    private File chunkFile(int x, int z) {
        return new File(folder, "chunks/" + x + "." + z + ".yml");
    }

    public void unloadChunk(Chunk chunk, boolean save) {
        List<Entity> inside = List.of(chunk.getEntities());
        // Only EntitiesUnloadEvent fires. Paper also fires ChunkUnloadEvent when a chunk unloads.
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(chunk, inside));
        List<Entity> persistent = new ArrayList<>();
        for (Entity entity : inside) {
            removeEntity(entity);
            if (entity.isPersistent() && !entity.isDead()) persistent.add(entity);
        }
        if (!persistent.isEmpty()) waiting.put(key(chunk.getX(), chunk.getZ()), persistent);
        if (save) writeChunk(chunk);
        chunks.remove(key(chunk.getX(), chunk.getZ()));
        chunk.markLoaded(false, Bukkit.getServer().getCurrentTick());
    }

    private void writeChunk(Chunk chunk) {
        try {
            chunk.write(chunkFile(chunk.getX(), chunk.getZ()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Entity entity(UUID id) { return entities.get(id); }

    public void addEntity(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        entity.setInWorld(true);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
        entity.setInWorld(false);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        for (EntityType candidate : EntityType.values()) {
            if (candidate.getEntityClass() != type) continue;
            T entity = type.cast(create(candidate));
            entity.moveTo(location);
            if (setup != null) setup.accept(entity);
            enter(entity, SpawnReason.CUSTOM);
            return entity;
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    public Entity spawnEntity(Location location, EntityType type, SpawnReason reason) {
        Entity entity = create(type);
        entity.moveTo(location);
        enter(entity, reason);
        return entity;
    }

    private static Entity create(EntityType type) {
        try {
            return type.getEntityClass() == Mob.class ? new Mob(type) : type.getEntityClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type, exception);
        }
    }

    /** A living entity comes in only if no listener cancels its spawn event. */
    private void enter(Entity entity, SpawnReason reason) {
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        addEntity(entity);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location with no motion, unlike Paper, which shifts
        // a naturally dropped item by a small random offset and gives it a random velocity.
        return spawn(location, Item.class, drop -> drop.setItemStack(item));
    }

    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        BoundingBox box = new BoundingBox(center.getX() - dx, center.getY() - dy, center.getZ() - dz,
                center.getX() + dx, center.getY() + dy, center.getZ() + dz);
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity.getBoundingBox().overlaps(box)) nearby.add(entity);
        return nearby;
    }

    /** Heard by the players within 16 blocks, or 16 times the volume when louder. */
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        double range = 16 * Math.max(1.0, volume);
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range) {
                player.playSound(location, sound, category, volume, pitch);
            }
        }
    }

    /** The stand-in draws no particles. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    public void loadAround(Location center) {
        int cx = center.getBlockX() >> 4, cz = center.getBlockZ() >> 4;
        for (int x = cx - KEEP_RADIUS; x <= cx + KEEP_RADIUS; x++) {
            for (int z = cz - KEEP_RADIUS; z <= cz + KEEP_RADIUS; z++) getChunkAt(x, z);
        }
    }

    /** One tick: entities act, the spawn and players keep their chunks loaded, others unload. */
    public void tick(int now) {
        for (Entity entity : getEntities()) if (entity.isValid()) entity.tick();
        Set<Long> kept = new HashSet<>();
        List<Location> centres = new ArrayList<>(List.of(getSpawnLocation()));
        getPlayers().forEach(player -> centres.add(player.getLocation()));
        for (Location centre : centres) {
            loadAround(centre);
            int cx = centre.getBlockX() >> 4, cz = centre.getBlockZ() >> 4;
            for (int x = cx - KEEP_RADIUS; x <= cx + KEEP_RADIUS; x++) {
                for (int z = cz - KEEP_RADIUS; z <= cz + KEEP_RADIUS; z++) kept.add(key(x, z));
            }
        }
        for (Chunk chunk : getLoadedChunks()) {
            if (!kept.contains(key(chunk.getX(), chunk.getZ())) && now - chunk.loadedAt() >= UNLOAD_AFTER) {
                unloadChunk(chunk, true);
            }
        }
    }

    public boolean save() {
        writeLevel();
        chunks.values().forEach(this::writeChunk);
        return true;
    }

    private void writeLevel() {
        YamlConfiguration level = new YamlConfiguration();
        level.set("name", name);
        level.set("uid", uid.toString());
        level.set("seed", seed);
        level.set("spawn.x", spawnX);
        level.set("spawn.y", spawnY);
        level.set("spawn.z", spawnZ);
        try {
            level.save(new File(folder, "level.yml"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Unloads every chunk, saving them if asked, and lets the waiting entities go. */
    public void unloadAll(boolean save) {
        for (Chunk chunk : getLoadedChunks()) unloadChunk(chunk, save);
        waiting.clear();
        if (save) writeLevel();
    }

    /**
     * Only NORMAL exists here. Paper's Environment also has NETHER, THE_END and CUSTOM.
     */
    public enum Environment { NORMAL }
}
