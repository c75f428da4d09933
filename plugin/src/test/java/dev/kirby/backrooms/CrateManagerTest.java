/*
 * Starts its own server in try-with-resources, so it is closed when the test ends. It scans every
 * loaded block in both worlds for the three waxed copper chest materials, takes each one's index
 * as its crate tier, and requires it to sit at its world's interior height with loot inside. A new
 * CrateManager then runs on one rare crate's chunk, and the item count must stay the same. Finally
 * a player takes an item through the server, and the count must drop.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CrateManagerTest {
    /**
     * The index in this list is the tier, from 0 to 2, with 2 the rare tier.
     */
    private static final List<Material> TIERS = List.of(Material.WAXED_COPPER_CHEST,
            Material.WAXED_WEATHERED_COPPER_CHEST, Material.WAXED_OXIDIZED_COPPER_CHEST);

    @Test
    void everyTierBlockIsAFilledCrateFilledOnlyOnce() {
        try (StandIn server = StandIn.start()) {
            server.run("join Steve op", "/backrooms enter");
            BackroomsPlugin plugin = server.plugin();
            Set<Integer> tiers = new HashSet<>();
            Block rare = null;
            // Every generated block of a tier's material, in both worlds, must be a crate on its layer.
            for (World world : List.of(plugin.levelZero(), plugin.poolrooms())) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    for (int y = Chunk.MIN_Y; y < Chunk.MAX_Y; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                        Block block = world.getBlockAt((chunk.getX() << 4) + x, y, (chunk.getZ() << 4) + z);
                        int tier = TIERS.indexOf(block.getType());
                        if (tier < 0) continue;
                        // In Level 0 a crate must sit at the interior height nearest its own y; in
                        // the poolrooms there is a single interior height.
                        assertEquals(plugin.isLevelZero(world) ? BackroomsGenerator.nearestInteriorY(y)
                                : PoolroomsGenerator.INTERIOR_Y, y);
                        ItemStack[] loot = ((Container) block.getState()).getInventory().getContents();
                        // Every crate holds almond water, whatever its tier.
                        assertTrue(Arrays.stream(loot).anyMatch(BackroomsItems::isAlmondWater));
                        // A gas mask is there when the tier is 2 and never otherwise.
                        assertEquals(tier == 2, Arrays.stream(loot).anyMatch(BackroomsItems::isGasMask));
                        tiers.add(tier);
                        // Keeps the last tier-2 crate found at y 60, which the open command below
                        // reaches in the player's world.
                        if (tier == 2 && y == 60) rare = block;
                    }
                }
            }
            assertEquals(Set.of(0, 1, 2), tiers);

            int items = count(rare);
            CrateManager crates = new CrateManager(plugin);
            // Running both setup calls again on an already filled chunk must not add items.
            crates.initialize(rare.getChunk());
            crates.initializeGenerated(rare.getChunk());
            assertEquals(items, count(rare));

            String where = rare.getX() + " 60 " + rare.getZ();
            String opened = server.run("open " + where);
            assertTrue(opened.contains("\"Gas Mask\""), opened);
            // Reads the slot number from the first item line of the listing, whatever that slot
            // holds.
            int slot = Integer.parseInt(opened.lines().skip(1).findFirst().orElseThrow().strip().split(":")[0]);
            assertTrue(server.run("take " + where + " " + slot).contains("Steve took "));
            assertTrue(count(rare) < items);
        }
    }

    static int count(Block container) {
        // Adds up the stack amounts over all non-empty slots, so taking a whole stack or part of
        // one both lower the count.
        return Arrays.stream(((Container) container.getState()).getInventory().getContents())
                .filter(Objects::nonNull).mapToInt(ItemStack::getAmount).sum();
    }
}
