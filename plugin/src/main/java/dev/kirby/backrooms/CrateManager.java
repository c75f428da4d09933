package dev.kirby.backrooms;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fills copper-chest crates with loot the first time their chunk loads in a backrooms world. Each
 * crate is tagged once it is filled, so reloading a chunk never refills or rerolls it.
 */
public final class CrateManager implements Listener {
    /**
     * Indexed by tier, commonest first. Neither generator places these blocks for anything else,
     * so the block alone tells a crate and its tier. Waxed, so they never weather into another
     * block.
     */
    private static final List<Material> TIERS = List.of(
            Material.WAXED_COPPER_CHEST, Material.WAXED_WEATHERED_COPPER_CHEST, Material.WAXED_OXIDIZED_COPPER_CHEST);
    private static final List<Material> SUPPLIES = List.of(Material.BREAD, Material.APPLE, Material.COOKED_BEEF, Material.STRING);
    private final BackroomsPlugin plugin;
    private final NamespacedKey chunkKey;
    private final NamespacedKey crateKey;

    public CrateManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        // Stored in chunk and crate data; renaming them makes filled crates look unfilled.
        chunkKey = new NamespacedKey(plugin, "supply_crates_initialized");
        crateKey = new NamespacedKey(plugin, "supply_crate");
    }

    // Tiers 0, 1 and 2 come out 15, 4 and 1 times in 20.
    public static Material materialForTierRoll(long roll) {
        // floorMod keeps negative rolls in 0..19. A value of 0 gives tier 2, 1 to 4 give tier 1,
        // and 5 to 19 give tier 0. For example, a roll of -3 becomes 17, which is tier 0.
        int value = (int) Math.floorMod(roll, 20L);
        return TIERS.get(value == 0 ? 2 : value <= 4 ? 1 : 0);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!plugin.isBackroomsWorld(event.getWorld())) return;
        Chunk chunk = event.getChunk();
        // Read now, because the task runs after the event has finished.
        boolean generated = event.isNewChunk();
        // One tick later, as the camps do: the blocks may not be editable inside the event, and
        // the chunk may unload before the task runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!chunk.isLoaded()) return;
            if (generated) initializeGenerated(chunk);
            else initialize(chunk);
        });
    }

    /**
     * A newly generated chunk skips the chunk-flag check. Crates that are already tagged are still
     * skipped one by one in fillCrate.
     */
    public void initializeGenerated(Chunk chunk) {
        fillCrates(chunk);
    }

    public void initialize(Chunk chunk) {
        if (chunk.getPersistentDataContainer().has(chunkKey)) return;
        fillCrates(chunk);
    }

    private void fillCrates(Chunk chunk) {
        World world = chunk.getWorld();
        if (plugin.isLevelZero(world)) {
            for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) fillLayer(chunk, BackroomsGenerator.interiorY(level));
        } else if (plugin.isPoolrooms(world)) {
            fillLayer(chunk, PoolroomsGenerator.INTERIOR_Y);
        } else {
            // Other worlds return before the flag is set, so their chunks stay unmarked.
            return;
        }
        chunk.getPersistentDataContainer().set(chunkKey, PersistentDataType.BYTE, (byte) 1);
    }

    private void fillLayer(Chunk chunk, int y) {
        // Converts chunk coordinates to block coordinates: chunk -2 starts at block -32. Each
        // layer scans all 256 columns.
        int baseX = chunk.getX() << 4, baseZ = chunk.getZ() << 4;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            fillCrate(chunk.getWorld().getBlockAt(baseX + x, y, baseZ + z));
        }
    }

    private void fillCrate(Block block) {
        // indexOf gives -1 for any block that is not one of the crate chests.
        int tier = TIERS.indexOf(block.getType());
        if (tier < 0 || !(block.getState() instanceof Container crate)
                || crate.getPersistentDataContainer().has(crateKey)) return;
        // Marked and written before filling: update() writes the snapshot's (empty) contents, so
        // the loot goes into a fresh state's live inventory afterwards.
        crate.getPersistentDataContainer().set(crateKey, PersistentDataType.BYTE, (byte) 1);
        // force writes the state even if the block changed in the meantime, and false skips
        // physics updates.
        crate.update(true, false);
        // If the block is no longer a container, it gets no loot but stays tagged.
        if (!(block.getState() instanceof Container live)) return;
        for (ItemStack item : loot(tier, random(block))) live.getInventory().addItem(item);
    }

    /**
     * The random draws must stay in this order, because every crate's loot depends on the
     * sequence. Tier 0 gives 1 to 2 almond water, one supply stack and a 1 in 3 chance of a
     * flashlight. Tier 2 gives 3 to 4 almond water, three supply stacks, a flashlight and a gas
     * mask.
     */
    private List<ItemStack> loot(int tier, Random random) {
        List<ItemStack> items = new ArrayList<>();
        items.add(BackroomsItems.almondWater(plugin, 1 + tier + random.nextInt(2)));
        for (int i = 0; i <= tier; i++) {
            items.add(new ItemStack(SUPPLIES.get(random.nextInt(SUPPLIES.size())), 1 + random.nextInt(3)));
        }
        items.add(BackroomsItems.soggyCarpetScrap(1 + random.nextInt(3)));
        if (tier > 0 || random.nextInt(3) == 0) items.add(BackroomsItems.flashlight(1));
        if (tier == 2) items.add(BackroomsItems.gasMask(plugin));
        return items;
    }

    // The same crate in the same world always gets the same loot, as camps pick their journal.
    private Random random(Block block) {
        // The long constants make each product a long multiplication, so large coordinates cannot
        // overflow int.
        long mixed = block.getWorld().getSeed()
                ^ (block.getX() * 341873128712L)
                ^ (block.getY() * 42317861L)
                ^ (block.getZ() * 132897987541L);
        return new Random(mixed);
    }
}
