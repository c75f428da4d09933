/*
 * Tests abandoned survivor camps on one shared server, with one op player entered in Level 0 and
 * camps set to 20 rooms per camp. The first test finds a camp the generator made and checks its
 * chest. The second places unlit campfires itself in chunk (0, 1) and forces the chunk to be
 * scanned again by removing its persistent markers before unloading and reloading it. Each reload
 * runs one tick before any chest is read, because the load event waits for that tick.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CampManagerTest {
    private static StandIn server;
    private static World levelZero;

    @BeforeAll
    static void start() {
        server = StandIn.start(Map.of("camps.rooms-per-camp", 20));
        levelZero = server.plugin().levelZero();
        server.run("join Steve op", "/backrooms enter");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void aGeneratedCampsChestHoldsAJournalAndSuppliesAndItsChunkIsScannedOnce() {
        Block campfire = null;
        // Searches each level's interior height in every loaded chunk. Once a campfire is found,
        // every inner loop stops at its first check, so the first campfire found is kept.
        for (Chunk chunk : levelZero.getLoadedChunks()) {
            for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL && campfire == null; level++) {
                for (int x = 0; x < 16 && campfire == null; x++) {
                    for (int z = 0; z < 16 && campfire == null; z++) {
                        Block block = levelZero.getBlockAt((chunk.getX() << 4) + x, BackroomsGenerator.interiorY(level), (chunk.getZ() << 4) + z);
                        if (block.getType() == Material.CAMPFIRE) campfire = block;
                    }
                }
            }
        }
        assertNotNull(campfire);
        // The camp's chest stands one block east and two blocks north of its campfire, at the same
        // height.
        Block chest = campfire.getRelative(1, 0, -2);
        assertEquals(Material.REINFORCED_DEEPSLATE, chest.getRelative(0, -2, 0).getType());
        String where = chest.getX() + " " + chest.getY() + " " + chest.getZ();
        String opened = server.run("open " + where);
        // The expected order of the slots is fixed: the written book, which is the journal, is in
        // slot 13, the slot journals() reads.
        assertTrue(opened.startsWith("minecraft:chest[facing=north,type=single,waterlogged=false] \"Abandoned Survivor Camp\":\n"
                + "  0: clock x1 \"Stopped Clock\"\n  8: compass x1 \"Unreliable Compass\"\n  13: written_book x1\n"
                + "  18: bread x2\n  26: honey_bottle x1 \"Almond Water\"\n"), opened);

        // A scanned chunk is not scanned again: a broken chest stays broken.
        server.run("break " + where);
        // The scanned marker is left on the chunk, so the reload must not regenerate the chest
        // that was broken.
        reload(chest.getChunk());
        assertEquals("minecraft:air\n", server.run("block " + where));
    }

    @Test
    void theJournalFollowsThePlaceAndAConsumedPlaceIsNeverRefilled() {
        Chunk chunk = levelZero.getChunkAt(0, 1);
        int y = BackroomsGenerator.interiorY(2);
        Campfire unlit = (Campfire) Material.CAMPFIRE.createBlockData();
        unlit.setLit(false);
        // Unlit campfires at x 1, 5, 9, 13 and z 3, 8, 13 within the chunk, at level 2's interior,
        // make twelve camps.
        for (int x = 1; x < 16; x += 4) for (int z = 3; z < 16; z += 5) levelZero.getBlockAt(x, y, 16 + z).setBlockData(unlit);
        chunk = rescan(chunk, false);
        Map<String, Object> journals = journals(y);
        // The twelve journals carry exactly three different titles between them.
        assertEquals(3, new HashSet<>(journals.values()).size());

        // Broken chests come back empty while their places are recorded...
        for (int x = 2; x < 16; x += 4) for (int z = 1; z < 16; z += 5) levelZero.getBlockAt(x, y, 16 + z).setType(Material.AIR);
        // The scanned marker is cleared but the record of used places is kept, so the chests come
        // back without loot.
        chunk = rescan(chunk, false);
        journals(y).values().forEach(journal -> assertNull(journal));
        // ...and get the same journals once the record is gone.
        rescan(chunk, true);
        assertEquals(journals, journals(y));
    }

    /**
     * Unloads the chunk, marked as never scanned and, if asked, with no consumed places, loads it
     * again and runs the tick its load event waits for.
     */
    private static Chunk rescan(Chunk chunk, boolean forgetConsumed) {
        // Removing this key makes the chunk count as never scanned.
        chunk.getPersistentDataContainer().remove(new NamespacedKey(server.plugin(), "abandoned_camp_loot_v2"));
        if (forgetConsumed) chunk.getPersistentDataContainer().remove(new NamespacedKey(server.plugin(), "consumed_survivor_camp_chests"));
        return reload(chunk);
    }

    /** Unloads and loads the chunk again, then runs the tick its load event waits for. */
    private static Chunk reload(Chunk chunk) {
        // Unloading with the save flag keeps the chunk's persistent data for the next load.
        chunk.unload(true);
        // Asking for the chunk again loads it and fires its load event.
        Chunk loaded = levelZero.getChunkAt(chunk.getX(), chunk.getZ());
        server.run("tick");
        return loaded;
    }

    /** The journal titles in the chests beside the campfires, null for an empty chest. */
    private static Map<String, Object> journals(int y) {
        Map<String, Object> journals = new HashMap<>();
        for (int x = 2; x < 16; x += 4) {
            for (int z = 1; z < 16; z += 5) {
                Block chest = levelZero.getBlockAt(x, y, 16 + z);
                assertEquals(Material.CHEST, chest.getType());
                ItemStack journal = ((Container) chest.getState()).getInventory().getItem(13);
                // An empty slot 13 is stored as null, so a map of nulls means every chest came
                // back empty.
                journals.put(x + " " + z, journal == null ? null : journal.getItemMeta().toPlain().get("title"));
            }
        }
        return journals;
    }
}
