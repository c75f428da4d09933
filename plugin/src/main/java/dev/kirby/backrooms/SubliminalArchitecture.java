package dev.kirby.backrooms;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Stairs;

/**
 * The rare wall anomalies of Level 0: six small shapes, each in four of the level's own
 * materials, built against a wall that is known to be solid, so none of them leads anywhere.
 */
final class SubliminalArchitecture {

    /** Takes world coordinates; the generator keeps only the part inside its chunk. */
    @FunctionalInterface
    interface BlockSink {
        /**
         * Positions are world coordinates and may fall outside the chunk being generated.
         */
        void set(int x, int y, int z, BlockData block);
    }

    /** Palette p pairs SOLID[p] with the stairs of the same look, STAIRS[p]. */
    private static final Material[] SOLID = {
            Material.BIRCH_PLANKS, Material.DARK_OAK_PLANKS, Material.SMOOTH_STONE, Material.SMOOTH_QUARTZ};
    private static final Material[] STAIRS = {
            Material.BIRCH_STAIRS, Material.DARK_OAK_STAIRS, Material.STONE_BRICK_STAIRS, Material.SMOOTH_QUARTZ_STAIRS};

    private SubliminalArchitecture() {}

    /**
     * kind % 6 picks the shape and kind / 6 the palette. (wx, wz) is the room's edge block at the
     * middle of the wall and (inwardX, inwardZ) points into the room. Shapes are laid out in d,
     * blocks into the room from that edge (-1 is the wall itself), and u, along the wall; they stay
     * within d -1..2, u -1..1 and y..y+2, except the corner stairs, which end at the room's corner.
     * The caller only picks rooms at least 5 wide, so all of that is room or the checked wall.
     */
    static void build(int kind, int wx, int wz, int inwardX, int inwardZ, int y,
                      int minX, int maxX, int minZ, int maxZ, BlockSink sink) {
        Wall wall = new Wall(wx, wz, inwardX, inwardZ, y, sink);
        // kind must lie in 0..23, since kind / 6 indexes the four palettes and 24 or more throws.
        Material solid = SOLID[kind / 6];
        Material steps = STAIRS[kind / 6];
        // Doors face into the room. Inward is expected to be a single step on one axis.
        BlockFace in = face(inwardX, inwardZ);
        switch (kind % 6) {
            // A closed door against the wall: opened, it shows wall.
            case 0 -> {
                // The lower half sits at y and the upper at y+1, with a solid block closing the
                // space above at y+2.
                wall.put(0, 0, 0, door(in, Bisected.Half.BOTTOM));
                wall.put(0, 0, 1, door(in, Bisected.Half.TOP));
                wall.put(0, 0, 2, solid.createBlockData());
            }
            // A window on a sill, looking onto the wall an arm's length behind it.
            case 1 -> {
                for (int u = 0; u <= 1; u++) {
                    wall.put(0, u, 0, solid.createBlockData());
                    wall.put(0, u, 1, Material.BLACK_STAINED_GLASS_PANE.createBlockData());
                }
            }
            // Stairs that climb straight at the wall and end in the ceiling.
            case 2 -> {
                for (int d = 0; d <= 2; d++) {
                    // Treads face the wall, so they rise towards it. d = 0 puts a tread at y+2
                    // over two solid blocks, d = 1 at y+1 over one, and d = 2 at y on the floor.
                    wall.put(d, 0, 2 - d, stair(steps, face(-inwardX, -inwardZ)));
                    for (int dy = 0; dy < 2 - d; dy++) wall.put(d, 0, dy, solid.createBlockData());
                }
            }
            // A doorway bricked up flush with the wall, in the wrong material.
            case 3 -> {
                // d = -1 is the wall itself, which is already solid, so this only changes its
                // material.
                wall.put(-1, 0, 0, solid.createBlockData());
                wall.put(-1, 0, 1, solid.createBlockData());
            }
            // A door hung one block too high over a step that reaches nothing.
            case 4 -> {
                wall.put(0, 0, 0, solid.createBlockData());
                wall.put(0, 0, 1, door(in, Bisected.Half.BOTTOM));
                wall.put(0, 0, 2, door(in, Bisected.Half.TOP));
            }
            // Stairs that climb along the wall into the ceiling at the room's corner.
            default -> {
                // The along-wall direction is inward turned a quarter, the same one Wall uses for
                // positive u.
                int alongX = inwardZ;
                int alongZ = -inwardX;
                // corner counts blocks from the edge point to the room's last block that way. For
                // a room spanning x 10..14 with wx = 12 it is 2, so the treads land at u 0, 1 and
                // 2, and the top one, at y+2, sits at x = 14.
                int corner = alongX > 0 ? maxX - wx : alongX < 0 ? wx - minX
                        : alongZ > 0 ? maxZ - wz : wz - minZ;
                for (int step = 0; step <= 2; step++) {
                    int u = corner - 2 + step;
                    wall.put(0, u, step, stair(steps, face(alongX, alongZ)));
                    for (int dy = 0; dy < step; dy++) wall.put(0, u, dy, solid.createBlockData());
                }
            }
        }
    }

    private static BlockFace face(int dx, int dz) {
        // X is checked before Z, and (0, 0) gives NORTH.
        return dx > 0 ? BlockFace.EAST : dx < 0 ? BlockFace.WEST : dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private static BlockData door(BlockFace facing, Bisected.Half half) {
        // Doors are bamboo whatever the palette.
        Door door = (Door) Material.BAMBOO_DOOR.createBlockData();
        door.setFacing(facing);
        door.setHalf(half);
        return door;
    }

    /** Stairs rise towards the side they face. */
    private static BlockData stair(Material material, BlockFace facing) {
        Stairs stairs = (Stairs) material.createBlockData();
        stairs.setFacing(facing);
        stairs.setHalf(Bisected.Half.BOTTOM);
        return stairs;
    }

    /** The edge point and inward direction; u runs along the wall the way the generator samples it. */
    private record Wall(int wx, int wz, int inwardX, int inwardZ, int y, BlockSink sink) {
        void put(int d, int u, int dy, BlockData block) {
            // u runs along (inwardZ, -inwardX). With inward east (1, 0), d = 2 lands at x + 2 and
            // u = 1 at z - 1.
            sink.set(wx + d * inwardX + u * inwardZ, y + dy, wz + d * inwardZ - u * inwardX, block);
        }
    }
}
