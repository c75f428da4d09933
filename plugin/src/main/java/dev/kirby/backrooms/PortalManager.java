package dev.kirby.backrooms;

import java.util.UUID;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Takes players into Level 0 and the Poolrooms and back to where they came from, and turns the
 * portals lit in the Backrooms into passages between them instead of ways to the Nether.
 */
public final class PortalManager implements Listener {
    private final BackroomsPlugin plugin;
    /**
     * Holds "world UID;x;y;z;yaw;pitch" on the player, so the way home survives a restart. The
     * key name is stored in player data; renaming it strands players who are inside.
     */
    private final NamespacedKey returnKey;

    public PortalManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        returnKey = new NamespacedKey(plugin, "return_location");
    }

    public void enter(Player player, Location from) {
        if (plugin.isLevelZero(player.getWorld())) {
            player.sendMessage("You are already in Level 0.");
            return;
        }
        if (travel(player, from, plugin.safeSpawn())) plugin.achievements().firstEntry(player);
    }

    public void enterPoolrooms(Player player, Location from) {
        if (plugin.isPoolrooms(player.getWorld())) {
            player.sendMessage("You are already in the Poolrooms.");
            return;
        }
        if (travel(player, from, plugin.safePoolroomsSpawn())) plugin.achievements().enteredPoolrooms(player);
    }

    /**
     * A teleport refused by another guard (a Level ! run) leaves everything as it was. Only a
     * place outside the Backrooms is remembered, so moving between the two levels keeps the way
     * home.
     */
    private boolean travel(Player player, Location from, Location target) {
        // Teleport first, so a refused teleport does not overwrite the stored way home.
        if (!player.teleport(target)) return false;
        if (!plugin.isBackroomsWorld(from.getWorld())) {
            player.getPersistentDataContainer().set(returnKey, PersistentDataType.STRING,
                    from.getWorld().getUID() + ";" + from.getX() + ";" + from.getY() + ";" + from.getZ()
                            + ";" + from.getYaw() + ";" + from.getPitch());
        }
        return true;
    }

    public void leave(Player player) {
        if (!plugin.isBackroomsWorld(player.getWorld())) {
            player.sendMessage("You are not in the Backrooms.");
            return;
        }
        // The stored place is cleared only after a teleport that went through, so a refused one
        // keeps the way home.
        if (!player.teleport(returnPlace(player))) return;
        plugin.stopAmbience(player);
        player.getPersistentDataContainer().remove(returnKey);
    }

    /**
     * Falls back to the spawn of the first world that is not a Backrooms world when nothing is
     * remembered or the remembered world is not loaded.
     */
    private Location returnPlace(Player player) {
        String stored = player.getPersistentDataContainer().get(returnKey, PersistentDataType.STRING);
        if (stored != null) {
            String[] part = stored.split(";");
            World world = Bukkit.getWorld(UUID.fromString(part[0]));
            if (world != null) {
                return new Location(world, Double.parseDouble(part[1]), Double.parseDouble(part[2]),
                        Double.parseDouble(part[3]), Float.parseFloat(part[4]), Float.parseFloat(part[5]));
            }
        }
        // Throws NoSuchElementException if every loaded world is a Backrooms world.
        return Bukkit.getWorlds().stream()
                .filter(world -> !plugin.isBackroomsWorld(world))
                .findFirst()
                .orElseThrow()
                .getSpawnLocation();
    }

    /**
     * Every portal in a Backrooms world is cancelled. The frame is found by walking from the
     * touched portal block to the frame's low end along its plane and down to its bottom, which are
     * the coordinates matchesOverworldExit expects.
     */
    @EventHandler
    public void onPortal(PlayerPortalEvent event) {
        Location from = event.getFrom();
        World world = from.getWorld();
        if (!plugin.isBackroomsWorld(world)) return;
        // Cancelled before any check, so even a frame that matches nothing below never leads to
        // the Nether.
        event.setCancelled(true);
        Block block = from.getBlock();
        if (block.getType() != Material.NETHER_PORTAL) return;

        // A portal with no portal block east or west of the touched one is taken to run along Z.
        Axis axis = block.getRelative(BlockFace.EAST).getType() == Material.NETHER_PORTAL
                || block.getRelative(BlockFace.WEST).getType() == Material.NETHER_PORTAL ? Axis.X : Axis.Z;
        BlockFace back = axis == Axis.X ? BlockFace.WEST : BlockFace.NORTH;
        Block low = block;
        while (low.getType() == Material.NETHER_PORTAL) low = low.getRelative(back);
        Block bottom = block;
        while (bottom.getType() == Material.NETHER_PORTAL) bottom = bottom.getRelative(BlockFace.DOWN);
        int lowCoordinate = axis == Axis.X ? low.getX() : low.getZ();
        int fixed = axis == Axis.X ? block.getZ() : block.getX();

        Player player = event.getPlayer();
        // Only the return portal of the level the player stands in is checked, since each level's
        // frame sits beside its own spawn.
        Location spawn = plugin.isLevelZero(world) ? plugin.safeSpawn() : plugin.safePoolroomsSpawn();
        // Mirrors buildReturnPortal: for a spawn at (4, 60, 5) the corner is (6, 59, 4), so fixed
        // is 6, lowCoordinate 4 and bottom 59.
        if (axis == Axis.Z && fixed == spawn.getBlockX() + 2 && lowCoordinate == spawn.getBlockZ() - 1
                && bottom.getY() == spawn.getBlockY() - 1) {
            leave(player);
        } else if (bottom.getType() == Material.SEA_LANTERN) {
            enterPoolrooms(player, from);
        } else if (bottom.getType() == Material.MOSSY_STONE_BRICKS
                && world.getGenerator() instanceof BackroomsGenerator generator
                && generator.matchesOverworldExit(lowCoordinate, bottom.getY(), fixed, axis)) {
            leave(player);
        }
    }

    public void ensureReturnPortals() {
        ensureReturnPortal();
        ensurePoolroomsReturnPortal();
    }

    public void ensureReturnPortal() {
        buildReturnPortal(plugin.safeSpawn());
    }

    public void ensurePoolroomsReturnPortal() {
        buildReturnPortal(plugin.safePoolroomsSpawn());
    }

    /**
     * The frame has litPortal's shape (4 wide, 5 tall, standing on the floor) and stands across
     * the Z axis two blocks east of the spawn, from one block north of it. In the Level 0 spawn room
     * (x 1..7, z 2..8, carpet to ceiling 59..63) it is free on both ends, so no doorway is closed
     * off. Blocks already in place are left alone; the rest are set without physics, since a
     * portal block outside an obsidian frame would otherwise break at once.
     */
    private void buildReturnPortal(Location spawn) {
        // For a spawn at (4, 60, 5) this is (6, 59, 4): the floor layer, one block north.
        Block corner = spawn.getBlock().getRelative(2, -1, -1);
        BlockData surface = Material.NETHER_PORTAL.createBlockData();
        // Sets the surface's axis to Z, the plane the frame stands in.
        if (surface instanceof Orientable orientable) orientable.setAxis(Axis.Z);
        for (int along = 0; along < 4; along++) {
            for (int up = 0; up < 5; up++) {
                Block block = corner.getRelative(0, up, along);
                // The ring is the outer columns and rows; the inside is 2 wide and 3 tall, six
                // portal blocks.
                boolean frame = along == 0 || along == 3 || up == 0 || up == 4;
                if (frame && block.getType() != Material.MOSSY_STONE_BRICKS) {
                    block.setType(Material.MOSSY_STONE_BRICKS, false);
                } else if (!frame && block.getType() != Material.NETHER_PORTAL) {
                    block.setBlockData(surface, false);
                }
            }
        }
    }
}
