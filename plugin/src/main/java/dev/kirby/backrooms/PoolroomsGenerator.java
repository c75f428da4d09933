/*
 * Builds every chunk of a flat, layered pool-room world. Every choice depends only on the seed,
 * the crate setting and block or cell coordinates, and the supplied Random is never read, so any
 * chunk can be built alone and still match its neighbours. Blocks sit on a grid of 16-block cells,
 * one cell per chunk, and cells are grouped into 4x4 macro regions. generateNoise gives each
 * column bedrock, a basin, a floor and a ceiling. Columns on a cell's west and north edge lines
 * become walls, with openings chosen by edgeBetween; other columns become dry tile or water
 * through isDryFloor and poolDepthAt. decorateRoom then overwrites part of the chunk with at most
 * one feature, so a feature's tiles replace water laid by the first pass.
 */
package dev.kirby.backrooms;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public final class PoolroomsGenerator extends ChunkGenerator {
    /**
     * Vertical layout from bottom to top: bedrock at 45, basin at 46, and a lower floor at 47 that
     * floods in deeper pools. The walking floor is at 48, the open interior runs from 49 through
     * 58, and the ceiling is at 59; walls and pillars fill 49 to 58.
     */
    public static final int FOUNDATION_Y = 45;
    public static final int BASIN_Y = 46;
    public static final int LOWER_FLOOR_Y = 47;
    public static final int FLOOR_Y = 48;
    public static final int INTERIOR_Y = 49;
    public static final int CEILING_Y = 59;

    /**
     * Equal to the chunk width, and chunk origins are multiples of 16, so each chunk is exactly
     * one cell. Its wall lines are local x 0 and local z 0; the walls on its east and south sides
     * belong to the neighbouring chunks.
     */
    private static final int ROOM = 16;   // 每个房间最大 16x16
    /**
     * Macro regions set wall trim (wallAt), merged halls (inMergedHall) and edge openness
     * (isConnected); their first cell row and column form corridors that are always joined.
     */
    private static final int MACRO = 4;   // 每 4x4 房间组成一个连通区域

    /**
     * Mixed into every hash call, so one seed always yields the same layout.
     */
    private final long seed;
    /**
     * Divisor used by decorateRoom to pick crate rooms.
     */
    private final int crateFrequency;

    public PoolroomsGenerator(BackroomsPlugin plugin, long seed) {
        this.seed = seed;
        // The floor of 3 also keeps the divisor away from zero, which Math.floorMod would reject
        // with an ArithmeticException.
        this.crateFrequency = Math.max(3, plugin.getConfig().getInt("crates.rooms-per-crate", 11));
    }

    /**
     * Fills all 256 columns from world coordinates, then calls decorateRoom once for the chunk.
     * Decoration has to come last because it overwrites floor, lower floor and interior blocks
     * placed here.
     */
    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX,
                              int chunkZ, @NotNull ChunkData data) {
        // Chunk origin in world blocks; the shift equals multiplying by 16, also for negative
        // chunks (chunk -1 starts at -16).
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;

        for (int x = 0; x < 16; x++) {
            int wx = startX + x;

            for (int z = 0; z < 16; z++) {
                int wz = startZ + z;

                // 基岩底、底砖
                data.setBlock(x, FOUNDATION_Y, z, Material.BEDROCK);
                // Every column gets a basin block first; depth-3 pools replace it with water
                // further down.
                data.setBlock(x, BASIN_Y, z, basinAt(wx, wz));

                // 顶部天花板
                data.setBlock(x, CEILING_Y, z, ceilingAt(wx, wz));

                // Wall-line columns always get a solid lower floor and floor; placeBoundary then
                // decides at each height from 49 to 58 whether to place wall or leave an opening.
                if (isBoundary(wx, wz)) {
                    // 边界用厚墙：下方实心，上方允许有门洞
                    data.setBlock(x, LOWER_FLOOR_Y, z, Material.SMOOTH_QUARTZ);
                    data.setBlock(x, FLOOR_Y, z, floorAt(wx, wz));

                    // Each height is tested on its own because arches and doorways only open up to
                    // a set y.
                    for (int y = INTERIOR_Y; y < CEILING_Y; y++) {
                        placeBoundary(data, x, y, z, wx, wz);
                    }
                    // Skips the room-floor step below, which could otherwise turn the wall
                    // column's floor into water.
                    continue;
                }

                // 房间内部
                if (isDryFloor(wx, wz)) {
                    // 干燥房间
                    data.setBlock(x, LOWER_FLOOR_Y, z, Material.SMOOTH_QUARTZ);
                    data.setBlock(x, FLOOR_Y, z, floorAt(wx, wz));
                } else {
                    // 仅池水房间
                    int depth = poolDepthAt(wx, wz);

                    // Depth 3 floods the basin layer too, replacing the block placed before the
                    // boundary test.
                    if (depth == 3) {
                        data.setBlock(x, BASIN_Y, z, Material.WATER);
                    }

                    // Depth 1 keeps a solid basin block at 47 under one layer of water at 48,
                    // while depth 2 or 3 floods 47 too. Example: depth 2 gives water at 47 and 48
                    // over the basin block at 46.
                    data.setBlock(x, LOWER_FLOOR_Y, z, depth >= 2 ? Material.WATER : basinAt(wx, wz));
                    data.setBlock(x, FLOOR_Y, z, Material.WATER);
                }
            }
        }

        decorateRoom(data, startX, startZ);
    }

    /**
     * floorMod keeps negative coordinates aligned: x = -16 gives 0 and is a wall line, while x =
     * -1 gives 15.
     */
    private boolean isBoundary(int x, int z) {
        return Math.floorMod(x, ROOM) == 0 || Math.floorMod(z, ROOM) == 0;
    }

    /**
     * Places wallAt where the block stays closed and places nothing where an opening falls; the
     * caller passes both chunk-local and world coordinates.
     */
    private void placeBoundary(ChunkData data, int localX, int y, int localZ, int x, int z) {
        boolean xWall = Math.floorMod(x, ROOM) == 0;
        boolean zWall = Math.floorMod(z, ROOM) == 0;

        // Where two wall lines cross, the pillar is always solid, so corners never open.
        if (xWall && zWall) {
            data.setBlock(localX, y, localZ, wallAt(x, y, z));
            return;
        }

        boolean opening;

        if (xWall) {
            // A wall at x = 16k separates cell k-1 from cell k. Example: x = 32 gives floorDiv 2,
            // so it joins cells 1 and 2 within cell row floorDiv(z, 16).
            int leftCellX = Math.floorDiv(x, ROOM) - 1;
            int rightCellX = leftCellX + 1;
            int cellZ = Math.floorDiv(z, ROOM);
            Edge edge = edgeBetween(leftCellX, cellZ, rightCellX, cellZ, AxisKind.X);
            // Openings along the wall's length (local z): OPEN clears 49 to 58. GRAND_ARCH clears
            // local 2 to 14 up to y 57, keeping a lintel at 58 and solid blocks at 1 and 15.
            // WIDE_DOORWAY clears local 5 to 11 up to y 54, a gap 7 wide and 6 high.
            opening = edge.connected() && switch (edge.style()) {
                case OPEN -> true;
                case GRAND_ARCH -> Math.floorMod(z, ROOM) >= 2 && Math.floorMod(z, ROOM) <= 14 && y <= 57;
                case WIDE_DOORWAY -> Math.floorMod(z, ROOM) >= 5 && Math.floorMod(z, ROOM) <= 11 && y <= 54;
            };
        } else {
            // Same split for a wall at z = 16k, between the cell row to the north (k-1) and the
            // one to the south (k).
            int cellX = Math.floorDiv(x, ROOM);
            int topCellZ = Math.floorDiv(z, ROOM) - 1;
            int bottomCellZ = topCellZ + 1;
            Edge edge = edgeBetween(cellX, topCellZ, cellX, bottomCellZ, AxisKind.Z);
            opening = edge.connected() && switch (edge.style()) {
                case OPEN -> true;
                case GRAND_ARCH -> Math.floorMod(x, ROOM) >= 2 && Math.floorMod(x, ROOM) <= 14 && y <= 57;
                case WIDE_DOORWAY -> Math.floorMod(x, ROOM) >= 5 && Math.floorMod(x, ROOM) <= 11 && y <= 54;
            };
        }

        if (!opening) {
            data.setBlock(localX, y, localZ, wallAt(x, y, z));
        }
    }

    /**
     * Merged-hall neighbours are always OPEN. Other connected edges take edgeHash salt 611 mod 10:
     * 0 to 4 give OPEN, 5 to 8 GRAND_ARCH and 9 WIDE_DOORWAY, so a residue of 7 gives an arch. An
     * unconnected edge still carries WIDE_DOORWAY, but placeBoundary ignores style when connected
     * is false.
     */
    private Edge edgeBetween(int aCellX, int aCellZ, int bCellX, int bCellZ, AxisKind axis) {
        boolean merged = insideSameMergedHall(aCellX, aCellZ, bCellX, bCellZ);

        boolean connected = merged || isConnected(aCellX, aCellZ, bCellX, bCellZ, axis);

        long h = edgeHash(aCellX, aCellZ, bCellX, bCellZ, 611L);

        if (!connected) {
            return new Edge(false, EdgeStyle.WIDE_DOORWAY);
        }

        if (merged || Math.floorMod(h, 10) < 5) {
            return new Edge(true, EdgeStyle.OPEN);
        }

        EdgeStyle style = Math.floorMod(h, 10) < 9 ? EdgeStyle.GRAND_ARCH : EdgeStyle.WIDE_DOORWAY;
        return new Edge(true, style);
    }

    /**
     * Axis X means the two cells differ in x. Rules in order: X edges in cell rows with z a
     * multiple of 4, and Z edges in cell columns with x a multiple of 4, are always joined, giving
     * an unbroken grid of corridors every four cells. Next comes the tree edge from isParentEdge.
     * Last, an extra edge is joined when edgeHash salt 617 mod 100 falls below the region's
     * openness.
     */
    private boolean isConnected(int aCellX, int aCellZ, int bCellX, int bCellZ, AxisKind axis) {
        if (axis == AxisKind.X && Math.floorMod(aCellZ, MACRO) == 0) {
            return true;
        }

        if (axis == AxisKind.Z && Math.floorMod(aCellX, MACRO) == 0) {
            return true;
        }

        // Tested both ways because the tree edge may belong to either cell.
        if (isParentEdge(aCellX, aCellZ, bCellX, bCellZ) || isParentEdge(bCellX, bCellZ, aCellX, aCellZ)) {
            return true;
        }

        // Openness comes from the macro region holding the lower cell coordinates, so an edge that
        // straddles two regions still gets a single value.
        int macroX = Math.floorDiv(Math.min(aCellX, bCellX), MACRO);
        int macroZ = Math.floorDiv(Math.min(aCellZ, bCellZ), MACRO);

        // Openness runs from 48 to 72. Example: a region residue of 10 gives 58, so edge residues
        // 0 to 57 connect.
        int openness = 48 + Math.floorMod((int) hash(macroX, macroZ, 613L), 25);
        return Math.floorMod(edgeHash(aCellX, aCellZ, bCellX, bCellZ, 617L), 100) < openness;
    }

    /**
     * Gives each cell off the corridor grid one tree edge, to the west or the north, chosen by the
     * low bit of hash salt 619. Each step lowers local x or z by one, so following parents always
     * ends on local x 0 or local z 0, lines that isConnected keeps open. Every cell is therefore
     * reachable. Example: local (2,3) with a west parent links to (1,3), which leads on to the
     * grid.
     */
    private boolean isParentEdge(int cellX, int cellZ, int otherX, int otherZ) {
        int localX = Math.floorMod(cellX, MACRO);
        int localZ = Math.floorMod(cellZ, MACRO);

        // Grid-line cells need no parent because their corridor edges already join them.
        if (localX == 0 || localZ == 0) {
            return false;
        }

        boolean parentToWest = (hash(cellX, cellZ, 619L) & 1L) == 0L;

        return parentToWest
            ? otherX == cellX - 1 && otherZ == cellZ
            : otherX == cellX && otherZ == cellZ - 1;
    }

    /**
     * True only for side-by-side cells in one macro region that both lie inside that region's hall
     * shape. edgeBetween then opens such walls fully, leaving no walls inside the hall.
     */
    private boolean insideSameMergedHall(int aCellX, int aCellZ, int bCellX, int bCellZ) {
        if (Math.abs(aCellX - bCellX) + Math.abs(aCellZ - bCellZ) != 1) {
            return false;
        }

        int macroX = Math.floorDiv(aCellX, MACRO);
        int macroZ = Math.floorDiv(aCellZ, MACRO);

        if (macroX != Math.floorDiv(bCellX, MACRO) || macroZ != Math.floorDiv(bCellZ, MACRO)) {
            return false;
        }

        return inMergedHall(aCellX, aCellZ, macroX, macroZ)
            && inMergedHall(bCellX, bCellZ, macroX, macroZ);
    }

    /**
     * Hash salt 631 mod 6 per region picks one hall shape in local cell coordinates 1 to 3. Local
     * 0 is never included, so halls stay off the corridor grid. Example: type 3 is a T made of row
     * z 1 across x 1 to 3, plus x 2 running down z 2 to 3.
     */
    private boolean inMergedHall(int cellX, int cellZ, int macroX, int macroZ) {
        int localX = cellX - macroX * MACRO;
        int localZ = cellZ - macroZ * MACRO;
        int type = Math.floorMod((int) hash(macroX, macroZ, 631L), 6);

        return switch (type) {
            case 0 -> localX >= 1 && localX <= 3 && localZ >= 1 && localZ <= 2;         // 横向大池厅
            case 1 -> localX >= 1 && localX <= 2 && localZ >= 1 && localZ <= 3;         // 纵向大池厅
            case 2 -> localX >= 1 && localX <= 3 && localZ >= 1 && localZ <= 3;         // 3x3 宴会厅
            case 3 -> (localZ == 1 && localX >= 1 && localX <= 3)
                || (localX == 2 && localZ >= 2 && localZ <= 3);                         // T 形
            case 4 -> (localX == 1 && localZ >= 1 && localZ <= 3)
                || (localZ == 3 && localX >= 2 && localX <= 3);                         // L 形
            default -> (localX == 1 || localX == 2) && (localZ == 1 || localZ == 2);    // 2x2 大厅
        };
    }

    /**
     * Returns true for dry tile and false for pool water, using one of 20 layouts picked per cell.
     * Each case tests a shape in local coordinates 1 to 15, since local 0 is wall. Example, case
     * 10: local (8,12) has squared distance 16, below 25, so it is water, while (8,13) reaches 25
     * and is dry.
     */
    private boolean isDryFloor(int x, int z) {
        int cellX = Math.floorDiv(x, ROOM);
        int cellZ = Math.floorDiv(z, ROOM);
        int localX = Math.floorMod(x, ROOM);
        int localZ = Math.floorMod(z, ROOM);

        // 出生房是干燥房间
        if (cellX == 0 && cellZ == 0) {
            return true;
        }

        // Hash salt 641 depends only on the cell, so every column in a cell uses the same layout.
        int style = Math.floorMod((int) hash(cellX, cellZ, 641L), 20);

        return switch (style) {
            case 0 -> localX <= 3 || localX >= 13 || localZ <= 3 || localZ >= 13;              // 中心大水池
            case 1 -> localX >= 7 && localX <= 9 || localZ >= 7 && localZ <= 9;                // 十字地板
            case 2 -> localX <= 4 || localX >= 12 || localZ >= 7 && localZ <= 9;               // 双水池
            case 3 -> localZ <= 4 || localZ >= 12 || localX >= 7 && localX <= 9;               // 双水池
            case 4 -> Math.abs(localX - 8) <= 3 && Math.abs(localZ - 8) <= 3;                  // 中央干燥平台
            case 5 -> localX <= 2 || localX >= 14 || localZ <= 2 || localZ >= 14
                || localX >= 7 && localX <= 9 || localZ >= 7 && localZ <= 9;                    // 四块水池
            case 6 -> localX < 6 || localX > 10 || localZ < 6 || localZ > 10;                   // 干燥回廊

            // 半满注水房间
            case 7 -> localX < 3 || localX > 12 || localZ < 6 || localZ > 9;                    // 窄水槽
            case 8 -> !(localX >= 3 && localX <= 6 && localZ >= 4 && localZ <= 11
                || localX >= 9 && localX <= 12 && localZ >= 4 && localZ <= 11);                 // 双长池
            case 9 -> !(localX >= 2 && localX <= 6 && localZ >= 2 && localZ <= 6
                || localX >= 10 && localX <= 13 && localZ >= 9 && localZ <= 13);                // 两个角落池
            case 10 -> {
                int dx = localX - 8;
                int dz = localZ - 8;
                yield dx * dx + dz * dz >= 25;                                                  // 中央圆池
            }
            case 11 -> !(localX >= 3 && localX <= 11 && localZ >= 3 && localZ <= 6
                || localX >= 8 && localX <= 11 && localZ >= 7 && localZ <= 12);                 // L 形池道
            // Dry border plus two diagonal walkways where |x-z| <= 1 or |x+z-15| <= 1. Example:
            // (5,10) gives 0 on the second test and is dry; (5,8) gives 3 and 2, so it is water.
            case 12 -> localX <= 2 || localX >= 14 || localZ <= 2 || localZ >= 14
                || Math.abs(localX - localZ) <= 1
                || Math.abs(localX + localZ - 15) <= 1;                                         // 双阔道下池
            case 13 -> !(localX >= 3 && localX <= 12 && localZ >= 3 && localZ <= 5
                || localX >= 5 && localX <= 10 && localZ >= 6 && localZ <= 8
                || localX >= 7 && localX <= 9 && localZ >= 9 && localZ <= 12);                  // 不规则蓄水池
            // Water ring for squared distances 16 to 38 from (8,8): (8,12) at 16 is water, (8,8)
            // at 0 is dry.
            case 14 -> {
                int dx = localX - 8;
                int dz = localZ - 8;
                int d = dx * dx + dz * dz;
                yield d < 16 || d > 38;                                                         // 环形游泳池
            }
            // Dry at x below 2 or above 13; between those, z bands 3-4, 7-8 and 11-12 are water,
            // forming three lanes.
            case 15 -> localX < 2 || localX > 13
                || !(localZ >= 3 && localZ <= 4
                || localZ >= 7 && localZ <= 8
                || localZ >= 11 && localZ <= 12);                                               // 三阔道游泳池
            // Water lies inside the disc around (7,8) with squared radius 36 but outside the disc
            // around (10,8) with squared radius 14. Example: (3,8) has outer 16 and inner 49, so
            // it is water; (10,8) has inner 0 and stays dry.
            case 16 -> {
                int outer = (localX - 7) * (localX - 7) + (localZ - 8) * (localZ - 8);
                int inner = (localX - 10) * (localX - 10) + (localZ - 8) * (localZ - 8);
                yield outer > 36 || inner < 14;                                                 // 月牙池
            }
            case 17 -> !((localX >= 3 && localX <= 6 && localZ >= 3 && localZ <= 6)
                || (localX >= 9 && localX <= 12 && localZ >= 3 && localZ <= 6)
                || (localX >= 3 && localX <= 6 && localZ >= 9 && localZ <= 12)
                || (localX >= 9 && localX <= 12 && localZ >= 9 && localZ <= 12));               // 四角蓄水井
            case 18 -> localX <= 3 || localX >= 13 || localZ <= 3 || localZ >= 13
                || localX >= 7 && localX <= 9 || localZ >= 7 && localZ <= 9;                    // 干燥四边回廊
            default -> !((localX >= 2 && localX <= 13 && localZ >= 3 && localZ <= 5)
                || (localX >= 4 && localX <= 11 && localZ >= 6 && localZ <= 8)
                || (localX >= 6 && localX <= 9 && localZ >= 9 && localZ <= 11)
                || (localX >= 7 && localX <= 8 && localZ >= 12 && localZ <= 13));               // 不规则游泳池
        };
    }

    /**
     * Depth per cell from hash salt 645 mod 10: residues 0 to 2 give 1, 9 gives 3 and 3 to 8 give
     * 2, so all water columns in a cell share one depth.
     */
    private int poolDepthAt(int x, int z) {
        int cx = Math.floorDiv(x, ROOM);
        int cz = Math.floorDiv(z, ROOM);

        int r = Math.floorMod((int) hash(cx, cz, 645L), 10);

        if (r < 3) return 1;
        if (r == 9) return 3;

        return 2;
    }

    /**
     * Per-column speckle: prismarine where hash salt 643 is a multiple of 11; floorMod keeps
     * negative hashes working.
     */
    private Material basinAt(int x, int z) {
        return Math.floorMod(hash(x, z, 643L), 11) == 0
            ? Material.PRISMARINE_BRICKS
            : Material.SMOOTH_QUARTZ;
    }

    /**
     * The 23 test runs first, so a hash divisible by both 23 and 31 yields concrete.
     */
    private Material floorAt(int x, int z) {
        long h = hash(x, z, 647L);

        if (Math.floorMod(h, 23) == 0) {
            return Material.LIGHT_BLUE_CONCRETE;
        }

        if (Math.floorMod(h, 31) == 0) {
            return Material.PRISMARINE_BRICKS;
        }

        return Material.QUARTZ_BRICKS;
    }

    /**
     * Hash salt 653 per cell picks a lantern layout: patterns 0 to 2 place four lanterns and the
     * default places two. Every other ceiling block is smooth quartz, speckled with light blue
     * concrete where hash salt 659 is a multiple of 97.
     */
    private Material ceilingAt(int x, int z) {
        int localX = Math.floorMod(x, ROOM);
        int localZ = Math.floorMod(z, ROOM);
        int cellX = Math.floorDiv(x, ROOM);
        int cellZ = Math.floorDiv(z, ROOM);
        int pattern = Math.floorMod((int) hash(cellX, cellZ, 653L), 4);
        boolean light = switch (pattern) {
            case 0 -> (localX == 4 || localX == 11) && (localZ == 4 || localZ == 11);
            case 1 -> (localX == 7 || localX == 8) && (localZ == 3 || localZ == 12);
            case 2 -> (localZ == 7 || localZ == 8) && (localX == 3 || localX == 12);
            default -> (localX == 5 || localX == 10) && localZ == 8;
        };

        if (light) {
            return Material.SEA_LANTERN;
        }

        return Math.floorMod(hash(x, z, 659L), 97) == 0
            ? Material.LIGHT_BLUE_CONCRETE
            : Material.SMOOTH_QUARTZ;
    }

    /**
     * Region style comes from the macro region of the wall column's cell (hash salt 661 mod 4);
     * the bottom and top courses override it.
     */
    private Material wallAt(int x, int y, int z) {
        int cx = Math.floorDiv(x, ROOM);
        int cz = Math.floorDiv(z, ROOM);

        int regionType = Math.floorMod((int) hash(Math.floorDiv(cx, MACRO), Math.floorDiv(cz, MACRO), 661L), 4);

        // y 49 and 58 give every wall a quartz brick trim.
        if (y == INTERIOR_Y || y == CEILING_Y - 1) {
            return Material.QUARTZ_BRICKS;
        }

        // Style 1 stripes every third course; between 50 and 57 that is y 51, 54 and 57.
        if (regionType == 1 && Math.floorMod(y, 3) == 0) {
            return Material.LIGHT_BLUE_CONCRETE;
        }

        // Style 2 hashes without y, so a chosen column is prismarine from 50 to 57.
        if (regionType == 2 && Math.floorMod(hash(x, z, 673L), 5) == 0) {
            return Material.PRISMARINE_BRICKS;
        }

        // Style 3 runs one copper band at y 53; style 0 stays plain.
        if (regionType == 3 && y == 53) {
            return Material.CUT_COPPER;
        }

        return Material.SMOOTH_QUARTZ;
    }

    /**
     * Adds at most one feature to the chunk's cell, chosen by hash salt 677. All coordinates are
     * chunk-local, so features stay inside the chunk; most of them first tile a dry patch over
     * whatever water lies below.
     */
    private void decorateRoom(ChunkData data, int startX, int startZ) {
        // startX is a multiple of 16, so cx equals the chunk x.
        int cx = Math.floorDiv(startX, ROOM);
        int cz = Math.floorDiv(startZ, ROOM);
        long h = hash(cx, cz, 677L);
        int x = 8;
        int z = 8;

        // 出生房固定中央瓷砖岛
        if (cx == 0 && cz == 0) {
            // The origin cell always gets a 3x3 island at 7 to 9 and nothing else; this check
            // comes before the crate test, so that cell never holds a crate.
            tiledIsland(data, 7, 7, 3);
            return;
        }

        // 板条箱房
        if (Math.floorMod(h, crateFrequency) == 0) {
            // A cell whose hash is a multiple of crateFrequency becomes a crate room with a 2x2
            // island at 7 to 8. With the default 11, residue 0 gives a crate and any other residue
            // falls through to the variants.
            tiledIsland(data, 7, 7, 2);
            // The unsigned shift gives CrateManager a non-negative roll taken from the higher bits
            // of the same hash.
            data.setBlock(x, INTERIOR_Y, z, CrateManager.materialForTierRoll(h >>> 13));
            return;
        }

        // 其他变种
        switch (Math.floorMod(h, 38)) {
            case 0 -> fourColumns(data);
            case 1 -> poolsideSeats(data);
            case 2 -> tiledIsland(data, 6, 6, 4);
            case 3 -> centerFountain(data);
            case 4 -> changingBenches(data);
            case 5 -> planterIsland(data);
            case 6 -> longColonnade(data);
            case 7 -> lifeguardStation(data);
            case 8 -> showerBank(data);
            case 9 -> lockerWall(data);
            case 10 -> hotTub(data);
            case 11 -> divingPlatform(data);
            case 12 -> loungeIsland(data);
            case 13 -> towelStation(data);
            case 14 -> drainChamber(data);
            case 15 -> mosaicMedallion(data);
            case 16 -> waterfallWall(data);
            case 17 -> kiddiePool(data);
            case 18 -> twinPlanters(data);
            case 19 -> serviceCounter(data);
            case 20 -> maintenancePipes(data);
            case 21 -> submergedSteps(data);
            case 22 -> narrowBridge(data);
            case 23 -> pedestalFeature(data);
            case 24 -> cabana(data);
            case 25 -> brokenTileSection(data);
            case 26 -> poolMaze(data);
            case 27 -> steppingStoneCrossing(data);
            case 28 -> spaCluster(data);
            case 29 -> lanePool(data);
            case 30 -> floodedGazebo(data);
            case 31 -> cascadingBasins(data);
            case 32 -> observationIsland(data);
            case 33 -> hangingLightCourt(data);
            case 34 -> shallowBeach(data);
            // Residues 35 to 37 leave the room without a feature.
            default -> {
            }
        }
    }

    /**
     * Square of side size with its corner at (x0, z0); example size 3 at 7 covers 7 to 9.
     */
    private void tiledIsland(ChunkData data, int x0, int z0, int size) {
        tiledRectangle(data, x0, z0, x0 + size - 1, z0 + size - 1);
    }

    /**
     * Inclusive bounds. Rewrites the lower floor and the floor, turning pool water at 47 and 48
     * back into ground; a depth-3 water basin at 46 stays beneath.
     */
    private void tiledRectangle(ChunkData data, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                data.setBlock(x, LOWER_FLOOR_Y, z, Material.SMOOTH_QUARTZ);
                data.setBlock(x, FLOOR_Y, z, Material.QUARTZ_BRICKS);
            }
        }
    }

    /**
     * Pillars near each corner, at 4 and 11 on both axes.
     */
    private void fourColumns(ChunkData data) {
        column(data, 4, 4);
        column(data, 11, 4);
        column(data, 4, 11);
        column(data, 11, 11);
    }

    /**
     * Two rows of three columns, at x 5 and 11 and at z 3, 8 and 13.
     */
    private void longColonnade(ChunkData data) {
        for (int z : new int[]{3, 8, 13}) {
            column(data, 5, z);
            column(data, 11, z);
        }
    }

    /**
     * One pillar from 49 to 58 on a single tile, capped with quartz bricks at both ends like the
     * wall trim, reaching the ceiling at 59.
     */
    private void column(ChunkData data, int x, int z) {
        tiledIsland(data, x, z, 1);

        for (int y = INTERIOR_Y; y < CEILING_Y; y++) {
            Material material;

            if (y == INTERIOR_Y || y == CEILING_Y - 1) {
                material = Material.QUARTZ_BRICKS;
            } else {
                material = Material.QUARTZ_PILLAR;
            }

            data.setBlock(x, y, z, material);
        }
    }

    /**
     * 3x3 island at x 3 to 5, z 6 to 8, with three east-facing stairs across its middle row.
     */
    private void poolsideSeats(ChunkData data) {
        tiledIsland(data, 3, 6, 3);

        setStair(data, 3, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.EAST);
        setStair(data, 4, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.EAST);
        setStair(data, 5, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.EAST);
    }

    /**
     * 5x5 island from 6 to 10. Water sits on top of the floor at y 49 inside a one-block dry
     * margin, and a sea lantern replaces the middle water block.
     */
    private void centerFountain(ChunkData data) {
        tiledIsland(data, 6, 6, 5);

        // 中央水池，四周留白地
        for (int x = 7; x <= 9; x++) {
            for (int z = 7; z <= 9; z++) {
                data.setBlock(x, INTERIOR_Y, z, Material.WATER);
            }
        }

        data.setBlock(8, INTERIOR_Y, 8, Material.SEA_LANTERN);
    }

    /**
     * 8x8 island from 4 to 11 with bench rows over x 5 to 10: the row at z 6 faces north and the
     * row at z 9 faces south.
     */
    private void changingBenches(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int x = 5; x <= 10; x++) {
            setStair(data, x, INTERIOR_Y, 6, Material.SMOOTH_QUARTZ_STAIRS, BlockFace.NORTH);
            setStair(data, x, INTERIOR_Y, 9, Material.SMOOTH_QUARTZ_STAIRS, BlockFace.SOUTH);
        }
    }

    /**
     * Moss in the centre of a 5x5 island with a flowering azalea on top.
     */
    private void planterIsland(ChunkData data) {
        tiledIsland(data, 6, 6, 5);
        data.setBlock(8, INTERIOR_Y, 8, Material.MOSS_BLOCK);
        data.setBlock(8, INTERIOR_Y + 1, 8, Material.FLOWERING_AZALEA);
    }

    /**
     * Two-high scaffolding at (7,7), topped by a south-facing stair at 51 and red wool at 52, with
     * a barrel at (8,8).
     */
    private void lifeguardStation(ChunkData data) {
        tiledIsland(data, 5, 5, 6);
        data.setBlock(7, INTERIOR_Y, 7, Material.SCAFFOLDING);
        data.setBlock(7, INTERIOR_Y + 1, 7, Material.SCAFFOLDING);
        setStair(data, 7, INTERIOR_Y + 2, 7, Material.QUARTZ_STAIRS, BlockFace.SOUTH);
        data.setBlock(7, INTERIOR_Y + 3, 7, Material.RED_WOOL);
        data.setBlock(8, INTERIOR_Y, 8, Material.BARREL);
    }

    /**
     * At x 4, 7 and 10 along z 4: a two-block quartz post under a dispenser at 51, and one water
     * block on the tile in front at z 5.
     */
    private void showerBank(ChunkData data) {
        tiledRectangle(data, 3, 3, 12, 6);

        for (int x : new int[]{4, 7, 10}) {
            data.setBlock(x, INTERIOR_Y, 4, Material.SMOOTH_QUARTZ);
            data.setBlock(x, INTERIOR_Y + 1, 4, Material.SMOOTH_QUARTZ);
            data.setBlock(x, INTERIOR_Y + 2, 4, Material.DISPENSER);
            data.setBlock(x, INTERIOR_Y, 5, Material.WATER);
        }
    }

    /**
     * At x 4, 6, 8 and 10, an iron block, light blue concrete and an iron trapdoor are stacked at
     * z 5; two north-facing benches sit at z 7.
     */
    private void lockerWall(ChunkData data) {
        tiledRectangle(data, 3, 4, 12, 7);

        for (int x = 4; x <= 11; x += 2) {
            data.setBlock(x, INTERIOR_Y, 5, Material.IRON_BLOCK);
            data.setBlock(x, INTERIOR_Y + 1, 5, Material.LIGHT_BLUE_CONCRETE);
            data.setBlock(x, INTERIOR_Y + 2, 5, Material.IRON_TRAPDOOR);
        }

        setStair(data, 6, INTERIOR_Y, 7, Material.SMOOTH_QUARTZ_STAIRS, BlockFace.NORTH);
        setStair(data, 9, INTERIOR_Y, 7, Material.SMOOTH_QUARTZ_STAIRS, BlockFace.NORTH);
    }

    /**
     * 7x7 island from 5 to 11 holding a 5x5 tub at 6 to 10. The rim is prismarine at floor level,
     * and the inner 3x3 is water at 48 over smooth quartz, lit by a sea lantern at (8, 47, 8).
     */
    private void hotTub(ChunkData data) {
        tiledIsland(data, 5, 5, 7);

        for (int x = 6; x <= 10; x++) {
            for (int z = 6; z <= 10; z++) {
                boolean rim = x == 6 || x == 10 || z == 6 || z == 10;

                data.setBlock(x, FLOOR_Y, z, rim ? Material.PRISMARINE_BRICKS : Material.WATER);

                // Only the inner 3x3 gets a new lower block; the rim keeps the island's smooth
                // quartz.
                if (!rim) {
                    data.setBlock(
                        x,
                        LOWER_FLOOR_Y,
                        z,
                        x == 8 && z == 8 ? Material.SEA_LANTERN : Material.SMOOTH_QUARTZ
                    );
                }
            }
        }
    }

    /**
     * Pillar at (7,5) from 49 to 53, with a board at y 53 running east over x 8 to 10 and ending
     * in a slab. A scaffolding ladder at (7,6) climbs to 52, just under the board.
     */
    private void divingPlatform(ChunkData data) {
        tiledRectangle(data, 5, 4, 10, 7);

        for (int y = INTERIOR_Y; y <= INTERIOR_Y + 4; y++) {
            data.setBlock(7, y, 5, Material.QUARTZ_PILLAR);
        }

        data.setBlock(8, INTERIOR_Y + 4, 5, Material.SMOOTH_QUARTZ);
        data.setBlock(9, INTERIOR_Y + 4, 5, Material.SMOOTH_QUARTZ);
        data.setBlock(10, INTERIOR_Y + 4, 5, Material.SMOOTH_QUARTZ_SLAB);

        for (int y = INTERIOR_Y; y <= INTERIOR_Y + 3; y++) {
            data.setBlock(7, y, 6, Material.SCAFFOLDING);
        }
    }

    /**
     * At x 4, 7 and 10: a south-facing stair with carpet on top at z 6, and a fence-and-slab table
     * at z 9.
     */
    private void loungeIsland(ChunkData data) {
        tiledRectangle(data, 3, 4, 12, 11);

        for (int x : new int[]{4, 7, 10}) {
            setStair(data, x, INTERIOR_Y, 6, Material.QUARTZ_STAIRS, BlockFace.SOUTH);
            data.setBlock(x, INTERIOR_Y + 1, 6, Material.LIGHT_BLUE_CARPET);

            data.setBlock(x, INTERIOR_Y, 9, Material.DARK_OAK_FENCE);
            data.setBlock(x, INTERIOR_Y + 1, 9, Material.QUARTZ_SLAB);
        }
    }

    /**
     * Chiseled quartz shelf at z 6 for x 6 to 9, with white wool on even x and light blue on odd
     * x; barrels stand at z 9.
     */
    private void towelStation(ChunkData data) {
        tiledIsland(data, 5, 5, 6);

        for (int x = 6; x <= 9; x++) {
            data.setBlock(x, INTERIOR_Y, 6, Material.CHISELED_QUARTZ_BLOCK);
            data.setBlock(x, INTERIOR_Y + 1, 6, (x & 1) == 0 ? Material.WHITE_WOOL : Material.LIGHT_BLUE_WOOL);
        }

        data.setBlock(7, INTERIOR_Y, 9, Material.BARREL);
        data.setBlock(9, INTERIOR_Y, 9, Material.BARREL);
    }

    /**
     * Grates go on floor squares in 5 to 10 where x + z is a multiple of 3, for example (5,7). The
     * centre (8,8), with sum 16, is not one and gets an iron trapdoor.
     */
    private void drainChamber(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                if ((x + z) % 3 == 0) {
                    data.setBlock(x, FLOOR_Y, z, Material.COPPER_GRATE);
                }
            }
        }

        data.setBlock(8, FLOOR_Y, 8, Material.IRON_TRAPDOOR);
    }

    /**
     * Floor of the square 5 to 10: Manhattan distance up to 2 from (8,8) gets glazed terracotta,
     * the rest prismarine. Example: (6,8) at 2 is terracotta and (5,8) at 3 is prismarine. The
     * centre then becomes a sea lantern.
     */
    private void mosaicMedallion(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                int distance = Math.abs(x - 8) + Math.abs(z - 8);

                Material material = distance <= 2
                    ? Material.LIGHT_BLUE_GLAZED_TERRACOTTA
                    : Material.PRISMARINE_BRICKS;

                data.setBlock(x, FLOOR_Y, z, material);
            }
        }

        data.setBlock(8, FLOOR_Y, 8, Material.SEA_LANTERN);
    }

    /**
     * Quartz wall at z 4 over x 4 to 11, from 49 to 54. Water is placed at y 53 against its south
     * face at z 5, and two sea lanterns are set into the wall at y 51.
     */
    private void waterfallWall(ChunkData data) {
        tiledRectangle(data, 3, 3, 12, 5);

        for (int x = 4; x <= 11; x++) {
            for (int y = INTERIOR_Y; y <= INTERIOR_Y + 5; y++) {
                data.setBlock(x, y, 4, Material.SMOOTH_QUARTZ);
            }

            data.setBlock(x, INTERIOR_Y + 4, 5, Material.WATER);
        }

        data.setBlock(7, INTERIOR_Y + 2, 4, Material.SEA_LANTERN);
        data.setBlock(8, INTERIOR_Y + 2, 4, Material.SEA_LANTERN);
    }

    /**
     * 10x10 island from 3 to 12 around a one-deep 6x6 pool at 5 to 10 with a light blue concrete
     * bottom; glazed tiles at (6,6) and (9,9) replace water in it.
     */
    private void kiddiePool(ChunkData data) {
        tiledIsland(data, 3, 3, 10);

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                data.setBlock(x, FLOOR_Y, z, Material.WATER);
                data.setBlock(x, LOWER_FLOOR_Y, z, Material.LIGHT_BLUE_CONCRETE);
            }
        }

        data.setBlock(6, FLOOR_Y, 6, Material.YELLOW_GLAZED_TERRACOTTA);
        data.setBlock(9, FLOOR_Y, 9, Material.RED_GLAZED_TERRACOTTA);
    }

    /**
     * At x 5 and 10, moss blocks at z 7 and z 9 carry an azalea and a flowering azalea.
     */
    private void twinPlanters(ChunkData data) {
        tiledRectangle(data, 4, 5, 11, 10);

        for (int x : new int[]{5, 10}) {
            data.setBlock(x, INTERIOR_Y, 7, Material.MOSS_BLOCK);
            data.setBlock(x, INTERIOR_Y + 1, 7, Material.AZALEA);

            data.setBlock(x, INTERIOR_Y, 9, Material.MOSS_BLOCK);
            data.setBlock(x, INTERIOR_Y + 1, 9, Material.FLOWERING_AZALEA);
        }
    }

    /**
     * Quartz counter topped with slabs along z 6 for x 4 to 11, with a sea lantern resting on it
     * at (8, 51, 6) and barrels behind it at z 8.
     */
    private void serviceCounter(ChunkData data) {
        tiledRectangle(data, 3, 4, 12, 9);

        for (int x = 4; x <= 11; x++) {
            data.setBlock(x, INTERIOR_Y, 6, Material.SMOOTH_QUARTZ);
            data.setBlock(x, INTERIOR_Y + 1, 6, Material.QUARTZ_SLAB);
        }

        data.setBlock(5, INTERIOR_Y, 8, Material.BARREL);
        data.setBlock(10, INTERIOR_Y, 8, Material.BARREL);
        data.setBlock(8, INTERIOR_Y + 2, 6, Material.SEA_LANTERN);
    }

    /**
     * Copper run along z 5 with five-high copper uprights at x 4 and 11, plus a blast furnace and
     * a grate at z 7.
     */
    private void maintenancePipes(ChunkData data) {
        tiledRectangle(data, 3, 4, 12, 8);

        for (int x = 4; x <= 11; x++) {
            data.setBlock(x, INTERIOR_Y, 5, Material.CUT_COPPER);
        }

        for (int y = INTERIOR_Y; y <= INTERIOR_Y + 4; y++) {
            data.setBlock(4, y, 5, Material.CUT_COPPER);
            data.setBlock(11, y, 5, Material.CUT_COPPER);
        }

        data.setBlock(6, INTERIOR_Y, 7, Material.BLAST_FURNACE);
        data.setBlock(9, INTERIOR_Y, 7, Material.COPPER_GRATE);
    }

    /**
     * 3x4 landing at x 3 to 5, z 6 to 9, then east-facing prismarine stairs at floor level from x
     * 5 to 10. The stairs alternate between z 7 and z 8 (x 5 at 7, x 6 at 8), each on a prismarine
     * block at 47; squares between them keep the first pass's floor.
     */
    private void submergedSteps(ChunkData data) {
        tiledRectangle(data, 3, 6, 5, 9);

        for (int x = 5; x <= 10; x++) {
            int z = 7 + ((x - 5) & 1);

            data.setBlock(x, LOWER_FLOOR_Y, z, Material.PRISMARINE_BRICKS);
            setStair(
                data,
                x,
                FLOOR_Y,
                z,
                Material.PRISMARINE_STAIRS,
                BlockFace.EAST
            );
        }
    }

    /**
     * Strip x 1 to 14, z 7 to 9; bars along z 7 and z 9 from x 2 to 13 leave a one-wide walkway at
     * z 8 that is open at both ends.
     */
    private void narrowBridge(ChunkData data) {
        // 细长桥面，两侧设铁栏杆
        tiledRectangle(data, 1, 7, 14, 9);

        for (int x = 2; x <= 13; x++) {
            data.setBlock(x, INTERIOR_Y, 7, Material.IRON_BARS);
            data.setBlock(x, INTERIOR_Y, 9, Material.IRON_BARS);
        }
    }

    /**
     * Two pedestals on the diagonal at (7,7) and (8,8), each made of chiseled quartz, a sea
     * lantern and a prismarine wall piece.
     */
    private void pedestalFeature(ChunkData data) {
        tiledIsland(data, 5, 5, 6);

        data.setBlock(7, INTERIOR_Y, 7, Material.CHISELED_QUARTZ_BLOCK);
        data.setBlock(7, INTERIOR_Y + 1, 7, Material.SEA_LANTERN);
        data.setBlock(7, INTERIOR_Y + 2, 7, Material.PRISMARINE_WALL);

        data.setBlock(8, INTERIOR_Y, 8, Material.CHISELED_QUARTZ_BLOCK);
        data.setBlock(8, INTERIOR_Y + 1, 8, Material.SEA_LANTERN);
        data.setBlock(8, INTERIOR_Y + 2, 8, Material.PRISMARINE_WALL);
    }

    /**
     * Corner pillars on the square 5 to 10 rise from 49 to 53 and hold a 6x6 wool canopy at 54,
     * white where x + z is even and light blue where it is odd. Two south-facing stairs sit under
     * it at z 7.
     */
    private void cabana(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int[] corner : new int[][]{
            {5, 5}, {10, 5}, {5, 10}, {10, 10}
        }) {
            for (int y = INTERIOR_Y; y <= INTERIOR_Y + 4; y++) {
                data.setBlock(corner[0], y, corner[1], Material.QUARTZ_PILLAR);
            }
        }

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                data.setBlock(
                    x,
                    INTERIOR_Y + 5,
                    z,
                    (x + z) % 2 == 0 ? Material.WHITE_WOOL : Material.LIGHT_BLUE_WOOL
                );
            }
        }

        setStair(data, 7, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.SOUTH);
        setStair(data, 8, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.SOUTH);
    }

    /**
     * Floor from (31x + 17z) mod 7: 0 gives water, 1 or 2 cracked stone bricks, 3 prismarine, and
     * anything else quartz bricks. Example (5,5): 155 + 85 = 240, which mod 7 is 2, so cracked. A
     * trapdoor lies at (8, 49, 8).
     */
    private void brokenTileSection(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                int r = Math.floorMod(x * 31 + z * 17, 7);

                Material material = switch (r) {
                    case 0 -> Material.WATER;
                    case 1, 2 -> Material.CRACKED_STONE_BRICKS;
                    case 3 -> Material.PRISMARINE_BRICKS;
                    default -> Material.QUARTZ_BRICKS;
                };

                data.setBlock(x, FLOOR_Y, z, material);
            }
        }

        data.setBlock(8, INTERIOR_Y, 8, Material.IRON_TRAPDOOR);
    }

    /**
     * Low walls at y 49 along z 4, 7 and 10 for x 3 to 12, with gaps where x + z is a multiple of
     * 5 (at z 4, x 6 and 11). Then water channels are cut into the floor at x 3, 6, 9 and 12 for z
     * 3 to 12, keeping a tile where x + z is a multiple of 4 (at x 3, z 5 and 9).
     */
    private void poolMaze(ChunkData data) {
        tiledRectangle(data, 2, 2, 13, 13);

        for (int z : new int[]{4, 7, 10}) {
            for (int x = 3; x <= 12; x++) {
                if ((x + z) % 5 != 0) {
                    data.setBlock(x, INTERIOR_Y, z, Material.SMOOTH_QUARTZ);
                }
            }
        }

        for (int x = 3; x <= 12; x += 3) {
            for (int z = 3; z <= 12; z++) {
                if ((x + z) % 4 != 0) {
                    data.setBlock(x, FLOOR_Y, z, Material.WATER);
                }
            }
        }
    }

    /**
     * Six single tiles on the diagonal at 2, 4, 6, 8, 10 and 12. (i & 2) == 0 holds for 4, 8 and
     * 12, which become prismarine, while 2, 6 and 10 stay quartz bricks. No water is added, so the
     * base floor shows between them.
     */
    private void steppingStoneCrossing(ChunkData data) {
        // 对角石阵
        for (int i = 2; i <= 13; i += 2) {
            tiledIsland(data, i, i, 1);
            data.setBlock(
                i,
                FLOOR_Y,
                i,
                (i & 2) == 0 ? Material.PRISMARINE_BRICKS : Material.QUARTZ_BRICKS
            );
        }
    }

    /**
     * Four 3x3 spas centred at 5 and 10 on each axis: prismarine around one water block at 48, lit
     * by a sea lantern at 47.
     */
    private void spaCluster(ChunkData data) {
        tiledRectangle(data, 3, 3, 12, 12);

        for (int[] center : new int[][]{
            {5, 5}, {10, 5}, {5, 10}, {10, 10}
        }) {
            for (int x = center[0] - 1; x <= center[0] + 1; x++) {
                for (int z = center[1] - 1; z <= center[1] + 1; z++) {
                    boolean pool = x == center[0] && z == center[1];

                    data.setBlock(
                        x,
                        FLOOR_Y,
                        z,
                        pool ? Material.WATER : Material.PRISMARINE_BRICKS
                    );

                    if (pool) {
                        data.setBlock(x, LOWER_FLOOR_Y, z, Material.SEA_LANTERN);
                    }
                }
            }
        }
    }

    /**
     * Water from z 4 to 11 over x 3 to 12, split by concrete dividers at z 6 and 9 into three
     * two-wide lanes. Lane bottoms at 47 are prismarine at x 4, 8 and 12 and smooth quartz
     * elsewhere.
     */
    private void lanePool(ChunkData data) {
        tiledRectangle(data, 2, 2, 13, 13);

        for (int z = 4; z <= 11; z++) {
            for (int x = 3; x <= 12; x++) {
                boolean divider = z == 6 || z == 9;

                data.setBlock(
                    x,
                    FLOOR_Y,
                    z,
                    divider ? Material.LIGHT_BLUE_CONCRETE : Material.WATER
                );

                if (!divider) {
                    data.setBlock(
                        x,
                        LOWER_FLOOR_Y,
                        z,
                        x % 4 == 0 ? Material.PRISMARINE_BRICKS : Material.SMOOTH_QUARTZ
                    );
                }
            }
        }
    }

    /**
     * The whole square 5 to 10 becomes one-deep water. Quartz pillars then rise from 49 to 53
     * above its corners, under a quartz brick frame at 54 around the square's edge with an open
     * middle.
     */
    private void floodedGazebo(ChunkData data) {
        tiledIsland(data, 4, 4, 8);

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                data.setBlock(x, FLOOR_Y, z, Material.WATER);
            }
        }

        for (int[] corner : new int[][]{
            {5, 5}, {10, 5}, {5, 10}, {10, 10}
        }) {
            for (int y = INTERIOR_Y; y <= INTERIOR_Y + 4; y++) {
                data.setBlock(corner[0], y, corner[1], Material.QUARTZ_PILLAR);
            }
        }

        for (int x = 5; x <= 10; x++) {
            for (int z = 5; z <= 10; z++) {
                if (x == 5 || x == 10 || z == 5 || z == 10) {
                    data.setBlock(x, INTERIOR_Y + 5, z, Material.QUARTZ_BRICKS);
                }
            }
        }
    }

    /**
     * Prismarine on the outline of 4 to 11 and water on the outline of 6 to 9 step inward; the
     * centre 7 to 8 stays tile and gains sea lanterns at (7,7) and (8,8).
     */
    private void cascadingBasins(ChunkData data) {
        tiledRectangle(data, 3, 3, 12, 12);

        for (int ring = 0; ring < 3; ring++) {
            // The bounds shrink by 2 per ring: ring 0 spans 4 to 11 and ring 1 spans 6 to 9.
            int min = 4 + ring * 2;
            int max = 11 - ring * 2;

            for (int x = min; x <= max; x++) {
                for (int z = min; z <= max; z++) {
                    if (x == min || x == max || z == min || z == max) {
                        data.setBlock(
                            x,
                            FLOOR_Y,
                            z,
                            ring == 1 ? Material.WATER : Material.PRISMARINE_BRICKS
                        );
                    }
                }
            }
        }

        data.setBlock(7, FLOOR_Y, 7, Material.SEA_LANTERN);
        data.setBlock(8, FLOOR_Y, 8, Material.SEA_LANTERN);
    }

    /**
     * Bar rails along z 5 and z 10 over x 5 to 10. Inside, an east-facing stair at (6,7) and a
     * west-facing one at (9,8) flank a fence-and-slab table at (7,8).
     */
    private void observationIsland(ChunkData data) {
        tiledRectangle(data, 4, 4, 11, 11);

        for (int x = 5; x <= 10; x++) {
            data.setBlock(x, INTERIOR_Y, 5, Material.IRON_BARS);
            data.setBlock(x, INTERIOR_Y, 10, Material.IRON_BARS);
        }

        setStair(data, 6, INTERIOR_Y, 7, Material.QUARTZ_STAIRS, BlockFace.EAST);
        setStair(data, 9, INTERIOR_Y, 8, Material.QUARTZ_STAIRS, BlockFace.WEST);
        data.setBlock(7, INTERIOR_Y, 8, Material.DARK_OAK_FENCE);
        data.setBlock(7, INTERIOR_Y + 1, 8, Material.QUARTZ_SLAB);
    }

    /**
     * At four points, chains fill y 56 to 58 below the ceiling and a sea lantern hangs at 55, just
     * under the lowest link.
     */
    private void hangingLightCourt(ChunkData data) {
        tiledIsland(data, 5, 5, 6);

        for (int[] point : new int[][]{
            {6, 6}, {9, 6}, {6, 9}, {9, 9}
        }) {
            for (int y = CEILING_Y - 3; y < CEILING_Y; y++) {
                data.setBlock(point[0], y, point[1], Material.IRON_CHAIN);
            }

            data.setBlock(point[0], INTERIOR_Y + 6, point[1], Material.SEA_LANTERN);
        }
    }

    /**
     * Water wedge that widens with z: each row floods x 3 up to 3 + (z - 3), capped at 12.
     * Example: z 4 floods 3 to 4, z 8 floods 3 to 8 and z 11 floods 3 to 11. Bottoms are light
     * blue concrete where x + z is a multiple of 4; two west-facing stairs at x 11 face the water.
     */
    private void shallowBeach(ChunkData data) {
        tiledRectangle(data, 2, 3, 13, 12);

        for (int z = 4; z <= 11; z++) {
            int width = Math.max(1, z - 3);

            for (int x = 3; x <= Math.min(12, 3 + width); x++) {
                data.setBlock(x, FLOOR_Y, z, Material.WATER);
                data.setBlock(
                    x,
                    LOWER_FLOOR_Y,
                    z,
                    (x + z) % 4 == 0 ? Material.LIGHT_BLUE_CONCRETE : Material.SMOOTH_QUARTZ
                );
            }
        }

        setStair(data, 11, INTERIOR_Y, 5, Material.QUARTZ_STAIRS, BlockFace.WEST);
        setStair(data, 11, INTERIOR_Y, 9, Material.QUARTZ_STAIRS, BlockFace.WEST);
    }

    /**
     * Stairs get the facing and the bottom half; other directional blocks get only the facing;
     * anything else is placed as its plain material.
     */
    private void setStair(
        ChunkData data,
        int x,
        int y,
        int z,
        Material material,
        BlockFace facing
    ) {
        BlockData blockData = material.createBlockData();

        if (blockData instanceof Stairs stairs) {
            stairs.setFacing(facing);
            stairs.setHalf(Bisected.Half.BOTTOM);
            data.setBlock(x, y, z, stairs);
        } else if (blockData instanceof Directional directional) {
            directional.setFacing(facing);
            data.setBlock(x, y, z, directional);
        } else {
            data.setBlock(x, y, z, material);
        }
    }

    /**
     * Orders the cells by min and max, so swapping a and b gives the same value. Example: cells
     * (2,5) and (3,5) hash with x = 2 * 7349 + 3 = 14701 and z = 5 * 9151 + 5 = 45760.
     */
    private long edgeHash(int aCellX, int aCellZ, int bCellX, int bCellZ, long salt) {
        int minX = Math.min(aCellX, bCellX);
        int minZ = Math.min(aCellZ, bCellZ);
        int maxX = Math.max(aCellX, bCellX);
        int maxZ = Math.max(aCellZ, bCellZ);

        return hash(minX * 7349L + maxX, minZ * 9151L + maxZ, salt);
    }

    /**
     * Combines the seed, both coordinates and a salt, then mixes them with the shift-and-multiply
     * steps of the SplitMix64 finalizer so neighbouring inputs give unrelated outputs. Each
     * caller's salt keeps its choice separate from the others. Results can be negative, which is
     * why callers use floorMod.
     */
    private long hash(long x, long z, long salt) {
        long v = seed
            ^ x * 0x9E3779B97F4A7C15L
            ^ z * 0xC2B2AE3D27D4EB4FL
            ^ salt;

        v ^= v >>> 30;
        v *= 0xBF58476D1CE4E5B9L;
        v ^= v >>> 27;
        v *= 0x94D049BB133111EBL;

        return v ^ (v >>> 31);
    }

    /**
     * Each returns false so the server adds none of its own terrain, surface, caves, decorations,
     * mobs or structures; chunks hold only what the methods above place.
     */
    @Override public boolean shouldGenerateNoise() { return false; }
    @Override public boolean shouldGenerateSurface() { return false; }
    @Override public boolean shouldGenerateCaves() { return false; }
    @Override public boolean shouldGenerateDecorations() { return false; }
    @Override public boolean shouldGenerateMobs() { return false; }
    @Override public boolean shouldGenerateStructures() { return false; }

    /**
     * Which coordinate differs across an edge: X for a wall at x = 16k, Z for one at z = 16k.
     */
    private enum AxisKind { X, Z }

    private enum EdgeStyle { OPEN, GRAND_ARCH, WIDE_DOORWAY }

    /**
     * connected decides whether placeBoundary opens anything; style shapes the opening only when
     * it does.
     */
    private record Edge(boolean connected, EdgeStyle style) {
    }
}
