/*
 * On each chunk load in a level-zero world, the chunk is processed one tick later: stale or
 * covered-room text entities are removed, structure-block markers under each floor become smooth
 * stone, and each floor may get one wall message. A hash of world seed, chunk and floor decides
 * whether a floor gets writing, and the same value seeds every random choice in placeOne and
 * spawnWriting, so results repeat for the same seed, chunk, floor and blocks. Keys in persistent
 * data tag the spawned TextDisplay, which lets later loads skip floors that already have writing
 * and lets nearestWriting find it.
 */
package dev.kirby.backrooms;

import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class WallWritingManager implements Listener {
    private static final String[] MESSAGES = {
            "I'M STILL ME",
            "Get Me OUt Of HeRE",
            "RUN.",
            "Yellow. Yellow. Yel",
            "HeLP!",
            "NO!!!",
            "IT HEARD YOU",
            "THE LIGHTS LIE",
            "DON'T FOLLOW IT",
            "WE WERE HERE",
            "THE STAIRS MOVE",
            "COUNT THE DOORS",
            "NO WAY BACK",
            "IT LOOKS LIKE ME",
            "DO NOT SLEEP",
            "THE WALLS SHIFT",
            "WHERE IS THE SUN?",
            "THIS ISN'T FLOOR 0",
            "I CAN HEAR WATER",
            "SOMETHING FOLLOWED US",
            "DON'T ANSWER",
            "THE EXIT MOVED"
    };
    /**
     * A floor gets writing when its hash value mod 24 is 0, about one floor in 24 per chunk.
     */
    private static final int CHANCE_PER_FLOOR = 24;
    private final BackroomsPlugin plugin;
    private final NamespacedKey initializedKey;
    private final NamespacedKey writingKey;
    /**
     * Writing entities without this key are removed in initialize; spawnWriting sets it on every
     * new display.
     */
    private final NamespacedKey renderVersionKey;
    /**
     * Any entity carrying this key is removed whenever its chunk is initialized.
     */
    private final NamespacedKey coveredRoomWritingKey;

    public WallWritingManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        this.initializedKey = new NamespacedKey(plugin, "wall_writing_initialized_v2");
        this.writingKey = new NamespacedKey(plugin, "wall_writing");
        this.renderVersionKey = new NamespacedKey(plugin, "wall_writing_render_v5");
        this.coveredRoomWritingKey = new NamespacedKey(plugin, "covered_writing_room");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!plugin.isLevelZero(event.getWorld())) {
            return;
        }
        Chunk chunk = event.getChunk();
        // The work is deferred to the next tick, and the chunk may unload before then, so it is
        // checked again.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (chunk.isLoaded()) {
                initialize(chunk);
            }
        });
    }

    public void initialize(Chunk chunk) {
        if (!plugin.isLevelZero(chunk.getWorld())) return;
        // Cleanup runs before placement, so removed writing can be placed again on the same call
        // if its floor's hash qualifies.
        for (Entity entity : chunk.getEntities()) {
            if (entity.getPersistentDataContainer().has(coveredRoomWritingKey)) {
                entity.remove();
            } else if (entity.getPersistentDataContainer().has(writingKey)
                    && !entity.getPersistentDataContainer().has(renderVersionKey)) {
                entity.remove();
            }
        }
        removeCoveredRoomMarkers(chunk);
        World world = chunk.getWorld();
        for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
            long value = hash(world.getSeed(), chunk.getX(), chunk.getZ(), level);
            // initialize runs on every load, so the existing-writing check keeps the same floor
            // from getting a second display.
            if (Math.floorMod(value, CHANCE_PER_FLOOR) == 0 && !hasWritingAtLevel(chunk, level)) {
                placeOne(chunk, level, value);
            }
        }
        // Marks the chunk as processed.
        chunk.getPersistentDataContainer().set(initializedKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Scans every loaded chunk of the origin's world and keeps the closest tagged TextDisplay by
     * squared distance. Squared distance orders the same as true distance. Returns a copy of its
     * location, or null outside level zero or when none is loaded.
     */
    public Location nearestWriting(Location origin) {
        if (!plugin.isLevelZero(origin.getWorld())) return null;
        Location nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Chunk chunk : origin.getWorld().getLoadedChunks()) {
            for (Entity entity : chunk.getEntities()) {
                if (!(entity instanceof TextDisplay) || !entity.getPersistentDataContainer().has(writingKey)) {
                    continue;
                }
                double distance = entity.getLocation().distanceSquared(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = entity.getLocation().clone();
                }
            }
        }
        return nearest;
    }

    private boolean hasWritingAtLevel(Chunk chunk, int level) {
        // Writing counts for this floor if it lies within three blocks, vertically, of the floor's
        // interior Y.
        int expectedY = BackroomsGenerator.interiorY(level);
        for (Entity entity : chunk.getEntities()) {
            if (entity.getPersistentDataContainer().has(writingKey)
                    && Math.abs(entity.getLocation().getY() - expectedY) < 3.0) {
                return true;
            }
        }
        return false;
    }

    private void placeOne(Chunk chunk, int level, long value) {
        // Seeded with the hash value, so tile and face choices repeat for the same chunk and
        // floor.
        Random random = new Random(value);
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;
        int floorY = BackroomsGenerator.carpetY(level);
        int wallY = BackroomsGenerator.interiorY(level) + 1;
        for (int attempt = 0; attempt < 48; attempt++) {
            // Picks x and z in 1..14 inside the chunk, so the wall blocks checked at up to one
            // block away on each axis stay within this chunk.
            int x = baseX + 1 + random.nextInt(14);
            int z = baseZ + 1 + random.nextInt(14);
            // The tile needs a solid floor and two passable blocks above it to stand in.
            if (!chunk.getWorld().getBlockAt(x, floorY, z).getType().isSolid()
                    || !chunk.getWorld().getBlockAt(x, floorY + 1, z).isPassable()
                    || !chunk.getWorld().getBlockAt(x, floorY + 2, z).isPassable()) {
                continue;
            }
            Face[] faces = Face.values();
            // Starts at a random face and wraps around, so all four faces are tried once per tile.
            // For example, first = 2 tries NORTH, SOUTH, WEST, EAST.
            int first = random.nextInt(faces.length);
            for (int index = 0; index < faces.length; index++) {
                Face face = faces[(first + index) % faces.length];
                if (!hasWallCanvas(chunk.getWorld(), x, wallY, z, face)) {
                    continue;
                }
                spawnWriting(chunk.getWorld(), x, wallY, z, face,
                        MESSAGES[Math.floorMod((int) (value >>> 13), MESSAGES.length)], value);
                return;
            }
        }
    }

    /**
     * Requires a wall three blocks wide and two tall next to the tile. For EAST at (x, z), it
     * checks x + 1 with z - 1, z and z + 1 at heights y and y + 1.
     */
    private boolean hasWallCanvas(World world, int x, int y, int z, Face face) {
        for (int along = -1; along <= 1; along++) {
            int wallX = x + face.dx + (face.dz != 0 ? along : 0);
            int wallZ = z + face.dz + (face.dx != 0 ? along : 0);
            if (!isLevelZeroWall(world.getBlockAt(wallX, y, wallZ))
                    || !isLevelZeroWall(world.getBlockAt(wallX, y + 1, wallZ))) {
                return false;
            }
        }
        return true;
    }

    private boolean isLevelZeroWall(Block block) {
        Material material = block.getType();
        return material == Material.BAMBOO_PLANKS || material == Material.BAMBOO_MOSAIC;
    }

    private void removeCoveredRoomMarkers(Chunk chunk) {
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;
        for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
            int markerY = BackroomsGenerator.subfloorY(level);
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    Block marker = chunk.getWorld().getBlockAt(baseX + localX, markerY, baseZ + localZ);
                    if (marker.getType() == Material.STRUCTURE_BLOCK) {
                        // Passing false skips physics updates to neighbouring blocks during the
                        // swap.
                        marker.setType(Material.SMOOTH_STONE, false);
                    }
                }
            }
        }
    }

    private void spawnWriting(World world, int x, int y, int z, Face face, String message, long variationSeed) {
        // Same seed as placeOne, so the jitter for a given floor is repeatable.
        Random variation = new Random(variationSeed);
        double sideways = variation.nextDouble() * 0.28 - 0.14;
        // Puts the display 0.015 from the tile edge that touches the wall and centres it on the
        // other axis. For WEST the wall is at x - 1, so the text sits at x + 0.015.
        double offsetX = face.dx < 0 ? 0.015 : face.dx > 0 ? 0.985 : 0.5;
        double offsetZ = face.dz < 0 ? 0.015 : face.dz > 0 ? 0.985 : 0.5;
        // The sideways shift of -0.14 to 0.14 applies only along the wall, never toward it.
        double finalX = x + offsetX + (face.dz != 0 ? sideways : 0.0);
        // Height varies by up to 0.14 either side of 0.15 below the wall Y.
        double finalY = y - 0.15 + variation.nextDouble() * 0.28 - 0.14;
        double finalZ = z + offsetZ + (face.dx != 0 ? sideways : 0.0);
        // Tilt of -7 to 7 degrees about the Z axis makes the text look hand-written.
        float tilt = (float) Math.toRadians(variation.nextDouble() * 14.0 - 7.0);
        float scaleX = 1.15F + variation.nextFloat() * 0.35F;
        float scaleY = 1.55F + variation.nextFloat() * 0.35F;
        world.spawn(new Location(world, finalX, finalY, finalZ), TextDisplay.class, display -> {
            display.text(Component.text(message, NamedTextColor.BLACK).decorate(TextDecoration.BOLD));
            display.setBillboard(Display.Billboard.FIXED);
            // The face's yaw keeps the fixed-billboard text parallel to its wall.
            display.setRotation(face.yaw, 0.0F);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setLineWidth(400);
            display.setDefaultBackground(false);
            // A zero-alpha colour and no default background leave only the black letters on the
            // wall.
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setShadowed(false);
            display.setSeeThrough(false);
            display.setViewRange(0.8F);
            display.setTransformation(new Transformation(
                    new Vector3f(),
                    new AxisAngle4f(tilt, 0.0F, 0.0F, 1.0F),
                    new Vector3f(scaleX, scaleY, 1.0F),
                    new AxisAngle4f()
            ));
            display.setPersistent(true);
            display.setInvulnerable(true);
            // Both tags are set, so initialize keeps this display on later loads and
            // hasWritingAtLevel counts it.
            display.getPersistentDataContainer().set(writingKey, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(renderVersionKey, PersistentDataType.BYTE, (byte) 1);
        });
    }

    // Deterministic 64-bit mix of world seed, chunk coordinates and level.
    private long hash(long seed, long chunkX, long chunkZ, long level) {
        // Multiplication binds tighter than XOR, so each coordinate is scaled by its own constant
        // before the values are combined with the seed and a fixed constant. The
        // shift-and-multiply rounds that follow spread the input bits across all 64 bits.
        long value = seed ^ chunkX * -7046029254386353131L
                ^ chunkZ * -4417276706812531889L
                ^ level * 1609587929392839161L
                ^ 0x57524954494E47L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * dx and dz step from the standing tile to the wall block, and yaw turns the display to match
     * that wall.
     */
    private enum Face {
        WEST(-1, 0, -90.0F),
        EAST(1, 0, 90.0F),
        NORTH(0, -1, 0.0F),
        SOUTH(0, 1, 180.0F);

        private final int dx;
        private final int dz;
        private final float yaw;

        Face(int dx, int dz, float yaw) {
            this.dx = dx;
            this.dz = dz;
            this.yaw = yaw;
        }
    }
}
