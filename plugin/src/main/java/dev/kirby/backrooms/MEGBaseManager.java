/*
 * Stocks the barrels of bases in Level 0 once per chunk. Each chunk load schedules initialize for
 * the next tick; initialize scans each level's subfloor layer for jigsaw markers, stocks the
 * barrel beside each marker, turns the marker into smooth stone and finally tags the chunk in its
 * persistent data. Later loads see the tag and return at once, so a barrel is never stocked twice
 * by this class.
 */
package dev.kirby.backrooms;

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

public final class MEGBaseManager implements Listener {
    private final BackroomsPlugin plugin;
    private final NamespacedKey initializedKey;

    public MEGBaseManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        // Stored in chunk data; renaming it makes every chunk look unscanned.
        initializedKey = new NamespacedKey(plugin, "meg_base_stocked");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!plugin.isLevelZero(event.getWorld())) return;
        Chunk chunk = event.getChunk();
        // One tick later, as the camps do; the chunk may unload before the task runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> { if (chunk.isLoaded()) initialize(chunk); });
    }

    public void initialize(Chunk chunk) {
        // The world is checked again because initialize is public and may be called without going
        // through onChunkLoad.
        if (!plugin.isLevelZero(chunk.getWorld()) || chunk.getPersistentDataContainer().has(initializedKey)) return;
        World world = chunk.getWorld();
        int baseX = chunk.getX() << 4, baseZ = chunk.getZ() << 4;
        for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
            // Only one y per level is scanned, the subfloor layer where markers sit: 16 by 16, or
            // 256 blocks per level.
            int markerY = BackroomsGenerator.subfloorY(level);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                Block marker = world.getBlockAt(baseX + x, markerY, baseZ + z);
                if (marker.getType() != Material.JIGSAW) continue;
                // The generator puts the base's barrel one block west of the bell above the marker.
                stock(world.getBlockAt(marker.getX() - 1, BackroomsGenerator.interiorY(level), marker.getZ()));
                // Without physics, as the wall-writing markers are cleared.
                marker.setType(Material.SMOOTH_STONE, false);
            }
        }
        // Tagged only after every level is scanned; if the task never runs because the chunk
        // unloaded, the next load scans it again.
        chunk.getPersistentDataContainer().set(initializedKey, PersistentDataType.BYTE, (byte) 1);
    }

    private void stock(Block barrel) {
        // A missing or replaced barrel is skipped quietly, yet its marker is still cleared and the
        // chunk tagged, so that base stays unstocked for good.
        if (barrel.getType() != Material.BARREL || !(barrel.getState() instanceof Container container)) return;
        container.getInventory().addItem(
                BackroomsItems.almondWater(plugin, 4),
                BackroomsItems.flashlight(1),
                BackroomsItems.gasMask(plugin),
                new ItemStack(Material.BREAD, 6),
                new ItemStack(Material.COOKED_BEEF, 4));
    }
}
