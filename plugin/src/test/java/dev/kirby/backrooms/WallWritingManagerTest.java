/*
 * Tests the wall writings that the plug-in puts in level zero as entities tagged with its
 * wall_writing key. One server serves the whole class: it starts once, with Steve joined as
 * operator and entered, and closes after the last test, so world changes made by one test remain
 * for the next. The first test moves Steve far away and checks that writings appear there only one
 * tick later, at most one per chunk and level, each just off a bamboo wall above a standable spot.
 * The second test reloads a chunk that holds a writing and checks that a marker block and tagged
 * displays spawned there are cleared and that no second writing is added.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WallWritingManagerTest {
    private static StandIn server;
    private static World levelZero;
    private static NamespacedKey writingKey;

    @BeforeAll
    static void start() {
        server = StandIn.start();
        levelZero = server.plugin().levelZero();
        writingKey = new NamespacedKey(server.plugin(), "wall_writing");
        server.run("join Steve op", "/backrooms enter");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void chunksLoadedByAPlayerGetWritingOnBareWallsOneTickLater() {
        // No world is given, so Steve stays in level zero; x and z 200.5 lie well beyond 100, the
        // line that separates new writings from earlier ones in these checks.
        server.run("tp 200.5 60 200.5");
        assertTrue(writings().stream().noneMatch(writing -> writing.getX() > 100));
        // Writings in the newly loaded chunks may exist only after this further tick.
        server.run("tick");
        List<Entity> far = writings().stream().filter(writing -> writing.getX() > 100).toList();
        assertFalse(far.isEmpty());
        Set<String> chunkLevels = new HashSet<>();
        for (Entity writing : far) {
            Location at = writing.getLocation();
            int level = BackroomsGenerator.nearestLevel(at.getBlockY());
            // A chunk coordinate is the block coordinate shifted right by 4, so x 200 is in chunk
            // 12; add returns false on a repeat, which allows at most one writing per chunk and
            // level.
            assertTrue(chunkLevels.add((at.getBlockX() >> 4) + " " + (at.getBlockZ() >> 4) + " " + level));
            // The text lies just off the wall: 3 blocks wide and 2 high of bamboo, facing a spot
            // with a floor and head room.
            int dx = side(at.getX()), dz = side(at.getZ()), wallY = BackroomsGenerator.interiorY(level) + 1;
            // Exactly one axis may sit at a block face, so the text is against one wall, not in a
            // corner or in the middle of a block.
            assertTrue(Math.abs(dx) + Math.abs(dz) == 1, at.toString());
            Block spot = levelZero.getBlockAt(at.getBlockX(), BackroomsGenerator.carpetY(level), at.getBlockZ());
            // The spot at carpet height must be solid, with two passable blocks above it as room
            // for a player to stand.
            assertTrue(spot.getType().isSolid() && spot.getRelative(0, 1, 0).isPassable() && spot.getRelative(0, 2, 0).isPassable());
            for (int along = -1; along <= 1; along++) {
                for (int y = wallY; y <= wallY + 1; y++) {
                    // The offset steps dx, dz into the wall and dz*along, dx*along sideways, so
                    // with dx 1 and dz 0 it checks x+1 at z-1, z and z+1 over two heights, a
                    // 3-by-2 patch.
                    Material wall = spot.getRelative(dx + dz * along, y - spot.getY(), dz + dx * along).getType();
                    assertTrue(wall == Material.BAMBOO_PLANKS || wall == Material.BAMBOO_MOSAIC, wall + " behind " + at);
                }
            }
        }
    }

    @Test
    void aReloadedChunkLosesItsMarkersAndStaleWritingsButGetsNoSecondWriting() {
        // Any current writing's chunk will do, and the entities it holds now are what it must hold
        // after the reload.
        Chunk chunk = writings().get(0).getLocation().getBlock().getChunk();
        Set<Entity> placed = Set.of(chunk.getEntities());
        // A marker block in a subfloor, a writing of an older look and one of a covered room.
        Block marker = levelZero.getBlockAt(chunk.getX() << 4, BackroomsGenerator.subfloorY(4), chunk.getZ() << 4);
        marker.setType(Material.STRUCTURE_BLOCK);
        // An offset of 4 in x and z keeps both displays inside the same chunk as the marker.
        Location inside = marker.getLocation().add(4, 8, 4);
        TextDisplay stale = levelZero.spawn(inside, TextDisplay.class, display -> display.setPersistent(true));
        stale.getPersistentDataContainer().set(writingKey, PersistentDataType.BYTE, (byte) 1);
        TextDisplay covered = levelZero.spawn(inside, TextDisplay.class, display -> display.setPersistent(true));
        covered.getPersistentDataContainer().set(new NamespacedKey(server.plugin(), "covered_writing_room"), PersistentDataType.BYTE, (byte) 1);

        // Unloading with save and then asking for the chunk again reloads it, and one tick passes
        // before the checks.
        chunk.unload(true);
        chunk = levelZero.getChunkAt(chunk.getX(), chunk.getZ());
        server.run("tick");
        // The marker must have become smooth stone, and the chunk's entities must equal those from
        // before the two spawns: both displays are gone and no writing was added.
        assertEquals(Material.SMOOTH_STONE, marker.getType());
        assertEquals(placed, Set.of(chunk.getEntities()));
    }

    private static List<Entity> writings() {
        return levelZero.getEntities().stream().filter(entity -> entity.getPersistentDataContainer().has(writingKey)).toList();
    }

    /** -1 or 1 when the coordinate sits at a block's low or high face, 0 in its middle. */
    private static int side(double coordinate) {
        double fraction = coordinate - Math.floor(coordinate);
        // Anything within 0.02 of a face counts as at that face: 200.99 gives 1, 200.5 gives 0,
        // and -3.99, whose floor is -4, has a fraction of 0.01 and gives -1.
        return fraction < 0.02 ? -1 : fraction > 0.98 ? 1 : 0;
    }
}
