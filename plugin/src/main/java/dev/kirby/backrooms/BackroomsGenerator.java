/*
 * Generates a layered maze world chunk by chunk. It builds nineteen stacked levels, six blocks
 * apart, each carved from a grid of nine-block nodes whose jittered rooms are joined by L-shaped
 * connectors. Every feature is chosen by a seeded hash of node coordinates, level and a
 * per-feature salt, so any chunk can recompute its neighbours' rooms, edges, pits and stairs with
 * no state shared between chunks and no required order of chunks. generateNoise lays floors,
 * ceilings and walls from openHeightAt, decorates rooms and doors, then overlays stairs, pits,
 * mega-pits and landmarks, each later pass overwriting earlier blocks. The public finders and
 * matchesOverworldExit reuse the same hash tests to locate features from block coordinates.
 */
package dev.kirby.backrooms;

import java.util.Random;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Stacked backrooms levels built from a jittered grid of room nodes joined by connectors,
 * with rare stairs, pits, landmarks, bases and portals.
 */
public final class BackroomsGenerator extends ChunkGenerator {

    /** Subfloor Y at level 0; the carpet sits one block above it. */
    public static final int FOUNDATION_Y = 58;
    /** Alias of {@link #FOUNDATION_Y}. */
    public static final int SUBFLOOR_Y = FOUNDATION_Y;
    /**
     * Per level, the carpet sits at CARPET_Y, the three open interior rows at INTERIOR_Y to
     * INTERIOR_Y + 2, and the ceiling at CEILING_Y. Each row for a given level is that constant
     * plus level times LEVEL_HEIGHT, so level 2's carpet is at 59 + 12 = 71.
     */
    public static final int CARPET_Y = 59;
    public static final int INTERIOR_Y = 60;
    public static final int CEILING_Y = 63;

    /**
     * Six rows per level (subfloor, carpet, three interior rows, ceiling), so a level's subfloor
     * sits directly on the ceiling of the level below: ceilingY(0) is 63 and subfloorY(1) is 64.
     */
    public static final int LEVEL_HEIGHT = 6;
    /**
     * Levels run from -5 to 13 inclusive, nineteen in all. Level -5 spans Y 28 to 33 and level 13
     * spans Y 136 to 141.
     */
    public static final int MIN_LEVEL = -5;
    public static final int MAX_LEVEL = 13;

    /**
     * Node pitch in blocks. Node n covers 9n to 9n + 8 on each axis, and its room centre is
     * jittered from 9n - 2 to 9n + 2.
     */
    private static final int GRID = 9;
    /**
     * Landmark macro cells are 6 by 6 nodes (54 blocks), and any landmark in a cell is centred on
     * the cell's node at offset 3.
     */
    private static final int LANDMARK_MACRO = 6;
    /**
     * Each 8 by 8 block of nodes selects one up-stair node per level; nearLandmark can veto it.
     */
    private static final int STAIR_MACRO = 8;
    /**
     * One room in 450 (salt 71) becomes a noclipped 7 by 7 themed room. roomAt and decorateRoom
     * apply the same test, so they agree on which rooms these are.
     */
    private static final int NOCLIPPED_CHANCE = 450;
    private static final int FURNITURE_CHANCE = 24;
    /**
     * One node in 350 hosts a grid pit. The roll ignores level, so the pit is one shaft through
     * several levels.
     */
    private static final int PIT_CHANCE = 350;
    /**
     * One node in 1,800 per level hosts a sea-lantern-framed portal room.
     */
    private static final int LIT_POOLROOMS_PORTAL_CHANCE = 1_800;

    /**
     * Mixed into every hash, so layouts differ between seeds but repeat exactly for one seed.
     */
    private final long seed;
    /**
     * Each frequency is a one-in-N divisor for floorMod. The constructor floors it, so a zero or
     * tiny config value cannot throw or put the feature in nearly every room.
     */
    private final int crateFrequency;
    private final int campFrequency;
    private final int megBaseFrequency;
    private final int megaPitFrequency;
    private final int architectureFrequency;

    /**
     * Reads tuning once from the plugin config. getInt falls back to the given default when a key
     * is absent, and Math.max raises low values to a floor; for example, crates.rooms-per-crate
     * set to 1 becomes 3.
     */
    public BackroomsGenerator(BackroomsPlugin plugin, long seed) {
        this.seed = seed;
        this.crateFrequency = Math.max(3, plugin.getConfig().getInt("crates.rooms-per-crate", 11));
        this.campFrequency = Math.max(20, plugin.getConfig().getInt("camps.rooms-per-camp", 160));
        this.megBaseFrequency = Math.max(500, plugin.getConfig().getInt("meg-bases.rooms-per-base", 12_000));
        this.megaPitFrequency = Math.max(1_000, plugin.getConfig().getInt("mega-pits.nodes-per-pit", 8_000));
        this.architectureFrequency = Math.max(16, plugin.getConfig().getInt("subliminal-architecture.eligible-rooms-per-anomaly", 64));
    }

    /**
     * Builds one 16 by 16 chunk across all levels in passes that must keep their order. First
     * comes the shell for each level, then room decor, doors and wall anomalies, then stairs,
     * pits, mega-pits and landmarks. Each later pass overwrites blocks from earlier ones. Open
     * interior cells are never set by the shell, so they stay air.
     */
    @Override
    public void generateNoise(@NotNull WorldInfo world, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData data) {
        // chunkX << 4 is the chunk's first world X; chunk -1 starts at -16.
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        // Covers every node overlapping the chunk plus one on each side, since a neighbour's
        // jittered room or connector can spill into this chunk. For example, startX 16 gives
        // floorDiv(16, 9) - 1 = 0 up to floorDiv(31, 9) + 1 = 4.
        int minNodeX = Math.floorDiv(startX, GRID) - 1;
        int maxNodeX = Math.floorDiv(startX + 15, GRID) + 1;
        int minNodeZ = Math.floorDiv(startZ, GRID) - 1;
        int maxNodeZ = Math.floorDiv(startZ + 15, GRID) + 1;
        // Mega-pit footprints are 30 blocks wide, so their search widens to three nodes each side.
        int megaMinNodeX = Math.floorDiv(startX, GRID) - 3;
        int megaMaxNodeX = Math.floorDiv(startX + 15, GRID) + 3;
        int megaMinNodeZ = Math.floorDiv(startZ, GRID) - 3;
        int megaMaxNodeZ = Math.floorDiv(startZ + 15, GRID) + 3;

        for (int level = MIN_LEVEL; level <= MAX_LEVEL; level++) {
            // Open height per column on this level: 0 is solid wall, 2 is a low ceiling and 3 is
            // full height. It is kept so the wall pass can read neighbours without recomputing
            // them.
            int[][] openness = new int[16][16];

            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    int worldX = startX + localX;
                    int worldZ = startZ + localZ;
                    int height = openHeightAt(worldX, worldZ, level);
                    openness[localX][localZ] = height;

                    // Every column gets a subfloor. Only open columns get carpet here, because
                    // wall columns get their own bottom block in the next pass.
                    data.setBlock(localX, subfloorY(level), localZ, Material.SMOOTH_STONE);
                    if (height > 0) {
                        data.setBlock(localX, carpetY(level), localZ, carpetBaseAt(worldX, worldZ, level));
                    }

                    // Ceiling lights go only over full-height columns. Low columns get theirs one
                    // row lower in the next pass.
                    data.setBlock(localX, ceilingY(level), localZ,
                            height == 3 && isLight(worldX, worldZ, level)
                                    ? Material.OCHRE_FROGLIGHT
                                    : Material.SMOOTH_STONE);
                }
            }

            // Needs the whole openness array filled first, because touchesOpenSpace reads
            // neighbouring columns.
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    int worldX = startX + localX;
                    int worldZ = startZ + localZ;
                    int height = openness[localX][localZ];
                    if (height == 0) {
                        // Wall columns bordering open space show birch planks at carpet height.
                        // Walls with no open neighbour are bamboo all the way up.
                        Material bottom = touchesOpenSpace(openness, localX, localZ, worldX, worldZ, level)
                                ? Material.BIRCH_PLANKS
                                : Material.BAMBOO_PLANKS;
                        data.setBlock(localX, carpetY(level), localZ, bottom);
                        // Wall columns fill all three interior rows up to the ceiling.
                        data.setBlock(localX, interiorY(level), localZ, Material.BAMBOO_PLANKS);
                        data.setBlock(localX, interiorY(level) + 1, localZ, Material.BAMBOO_PLANKS);
                        data.setBlock(localX, interiorY(level) + 2, localZ, Material.BAMBOO_PLANKS);
                    } else if (height == 2) {
                        // Height 2 fills the top interior row, which lowers the ceiling one block
                        // and leaves two rows of headroom above the carpet.
                        data.setBlock(localX, interiorY(level) + 2, localZ,
                                isLight(worldX, worldZ, level)
                                        ? Material.OCHRE_FROGLIGHT
                                        : Material.SMOOTH_STONE);
                    }
                }
            }

            // Decor and doors write through set, which drops blocks outside this chunk. Each node
            // in range therefore draws only the part of its room that falls here.
            for (int nodeX = minNodeX; nodeX <= maxNodeX; nodeX++) {
                for (int nodeZ = minNodeZ; nodeZ <= maxNodeZ; nodeZ++) {
                    decorateRoom(data, startX, startZ, nodeX, nodeZ, level);
                    // Each node owns the connectors to its east (X) and south (Z) neighbours, so
                    // every connector is handled by exactly one node.
                    placeEdgeDoor(data, startX, startZ, nodeX, nodeZ, level, AxisKind.X);
                    placeEdgeDoor(data, startX, startZ, nodeX, nodeZ, level, AxisKind.Z);
                }
            }

            // Rare wall anomalies in plain rooms; subliminalArchitecture rejects special nodes.
            for (int nodeX = minNodeX; nodeX <= maxNodeX; nodeX++) {
                for (int nodeZ = minNodeZ; nodeZ <= maxNodeZ; nodeZ++) {
                    // Fast pre-check with salt 1,901, which subliminalArchitecture tests again.
                    // Most nodes stop here.
                    if (Math.floorMod(hash(nodeX, nodeZ, level, 1_901L), architectureFrequency) != 0) {
                        continue;
                    }
                    // The boolean result is ignored. When it is false the room stays plain,
                    // because decorateRoom already left out ordinary decor for rooms passing the
                    // same size and hash test.
                    subliminalArchitecture(data, startX, startZ, roomAt(nodeX, nodeZ, level),
                            nodeX, nodeZ, level);
                }
            }
        }

        // Each stair runs from a level to the one above, so the top level starts none. Stairs are
        // built after every level's shell, so their cuts through the ceiling and upper floor are
        // not overwritten by the next level's shell.
        for (int level = MIN_LEVEL; level < MAX_LEVEL; level++) {
            for (int nodeX = minNodeX; nodeX <= maxNodeX; nodeX++) {
                for (int nodeZ = minNodeZ; nodeZ <= maxNodeZ; nodeZ++) {
                    // A stair is skipped when a mega-pit is within three nodes, or when a pool
                    // portal or pit occupies either level it connects, since those features take
                    // over the same room.
                    if (!isUpStairNode(nodeX, nodeZ, level) || nearMegaPit(nodeX, nodeZ)
                            || isPoolPortalNode(nodeX, nodeZ, level)
                            || isPoolPortalNode(nodeX, nodeZ, level + 1)
                            || pitAt(nodeX, nodeZ).contains(level)
                            || pitAt(nodeX, nodeZ).contains(level + 1)) {
                        continue;
                    }
                    buildStairs(data, startX, startZ, nodeX, nodeZ, level);
                }
            }
        }

        // Pits are carved after stairs so the shaft wins any overlap. A pit spans several levels,
        // so this runs once, outside the level loop.
        for (int nodeX = minNodeX; nodeX <= maxNodeX; nodeX++) {
            for (int nodeZ = minNodeZ; nodeZ <= maxNodeZ; nodeZ++) {
                Pit pit = pitAt(nodeX, nodeZ);
                if (pit.exists()) {
                    buildPit(data, startX, startZ, pit);
                }
            }
        }

        // Mega-pits are carved next, using the three-node margin, so they overwrite pits and
        // stairs.
        for (int nodeX = megaMinNodeX; nodeX <= megaMaxNodeX; nodeX++) {
            for (int nodeZ = megaMinNodeZ; nodeZ <= megaMaxNodeZ; nodeZ++) {
                MegaPit mega = megaPitAt(nodeX, nodeZ);
                if (mega.exists()) {
                    buildMegaPit(data, startX, startZ, mega);
                }
            }
        }

        // Landmarks are drawn last, over everything else. The scan covers macro cells from the one
        // holding startX - 16 to the one holding startX + 31, and skips a landmark whose centre
        // node is near a mega-pit.
        int macroSize = LANDMARK_MACRO * GRID;
        for (int mx = Math.floorDiv(startX - 16, macroSize); mx <= Math.floorDiv(startX + 31, macroSize); mx++) {
            for (int mz = Math.floorDiv(startZ - 16, macroSize); mz <= Math.floorDiv(startZ + 31, macroSize); mz++) {
                int type = landmarkType(mx, mz);
                if (type != 0 && !nearMegaPit(mx * LANDMARK_MACRO + 3, mz * LANDMARK_MACRO + 3)) {
                    buildLandmark(data, startX, startZ, mx, mz, type);
                }
            }
        }
    }

    /** 0 for none, 1 for a pillared hall, 2 for a grid pit; never near spawn. */
    private int landmarkType(int macroX, int macroZ) {
        // Block centre of the macro cell. Macro (1, 0) centres on node (9, 3), block (81, 27);
        // both values are under 90, so the spawn rule returns 0 for it.
        int cx = (macroX * LANDMARK_MACRO + 3) * GRID;
        int cz = (macroZ * LANDMARK_MACRO + 3) * GRID;
        if (Math.abs((long) cx) < 90 && Math.abs((long) cz) < 90) return 0;
        // Roll 0 (one in ten) gives a grid pit, 1 or 2 (two in ten) give a pillared hall, and 3 to
        // 9 give nothing.
        int roll = Math.floorMod(hash(macroX, macroZ, 0, 1_201L), 10);
        return roll == 0 ? 2 : roll <= 2 ? 1 : 0;
    }

    /**
     * True when the cell holding this node has a landmark and the node lies within two nodes of
     * the cell's centre node on both axes. That means offsets 1 to 5 inside the cell; offset 0
     * never counts. Callers use this to keep other features out of landmark areas.
     */
    private boolean nearLandmark(int nodeX, int nodeZ) {
        int mx = Math.floorDiv(nodeX, LANDMARK_MACRO);
        int mz = Math.floorDiv(nodeZ, LANDMARK_MACRO);
        return landmarkType(mx, mz) != 0
                && Math.abs(nodeX - (mx * LANDMARK_MACRO + 3)) <= 2
                && Math.abs(nodeZ - (mz * LANDMARK_MACRO + 3)) <= 2;
    }

    /**
     * Scans a 65 by 65 block of macro cells around the point for the requested type: grid pit when
     * gridPit is true, otherwise pillared hall. It skips landmarks whose centre node is near a
     * mega-pit and returns the one with the smallest squared horizontal distance, or null. The
     * result reuses MegBaseSite, with y set to interiorY(level).
     */
    public MegBaseSite findNearestLandmark(int x, int z, int level, boolean gridPit) {
        int originX = Math.floorDiv(x, LANDMARK_MACRO * GRID);
        int originZ = Math.floorDiv(z, LANDMARK_MACRO * GRID);
        MegBaseSite best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dx = -32; dx <= 32; dx++) {
            for (int dz = -32; dz <= 32; dz++) {
                int mx = originX + dx;
                int mz = originZ + dz;
                if (landmarkType(mx, mz) != (gridPit ? 2 : 1)) continue;
                int nx = mx * LANDMARK_MACRO + 3;
                int nz = mz * LANDMARK_MACRO + 3;
                if (nearMegaPit(nx, nz)) continue;
                int cx = nx * GRID;
                int cz = nz * GRID;
                // The first factor is cast to long before multiplying, so large offsets do not
                // overflow int.
                long distance = (long) (cx - x) * (cx - x) + (long) (cz - z) * (cz - z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new MegBaseSite(cx, interiorY(level), cz, level);
                }
            }
        }
        return best;
    }

    /**
     * Rebuilds the landmark's square on every level, clipped to this chunk. Type 1 is a pillared
     * hall; type 2 is a grid pit whose holes line up through all levels.
     */
    private void buildLandmark(ChunkData data, int startX, int startZ, int mx, int mz, int type) {
        int cx = (mx * LANDMARK_MACRO + 3) * GRID;
        int cz = (mz * LANDMARK_MACRO + 3) * GRID;
        for (int level = MIN_LEVEL; level <= MAX_LEVEL; level++) {
            // A per-level variant sizes the hall: halfX and halfZ range from 9 to 12 for type 1
            // and are always 11 for type 2.
            long variant = hash(mx, mz, level, 1_213L);
            int halfX = type == 2 ? 11 : 9 + Math.floorMod(variant, 4);
            int halfZ = type == 2 ? 11 : 9 + Math.floorMod(variant >>> 9, 4);
            int floor = carpetY(level);
            int ceiling = ceilingY(level);

            for (int x = Math.max(startX, cx - halfX); x <= Math.min(startX + 15, cx + halfX); x++) {
                for (int z = Math.max(startZ, cz - halfZ); z <= Math.min(startZ + 15, cz + halfZ); z++) {
                    int dx = x - cx;
                    int dz = z - cz;
                    // The rim is the outer two rings; with halfX 11 that is |dx| of 10 or 11.
                    boolean rim = Math.abs(dx) >= halfX - 1 || Math.abs(dz) >= halfZ - 1;
                    // Bridges are two-wide bands where dx or dz is 0 or 5 mod 6, such as -7, -6,
                    // -1, 0, 5 and 6. A grid pit is therefore a walkway grid over square holes.
                    boolean bridge = Math.floorMod(dx + 1, 6) < 2 || Math.floorMod(dz + 1, 6) < 2;
                    boolean hole = type == 2 && !rim && !bridge;

                    if (hole) {
                        // A hole clears from the ceiling of the level below (or the world bottom
                        // on the lowest level) up through this level. It also opens this level's
                        // ceiling, except on the top level. Because every level does this, the
                        // holes form shafts from bottom to top.
                        int low = level == MIN_LEVEL ? data.getMinHeight() : ceilingY(level - 1);
                        for (int y = low; y < ceiling; y++) set(data, startX, startZ, x, y, z, Material.AIR);
                        set(data, startX, startZ, x, ceiling, z,
                                level == MAX_LEVEL ? Material.SMOOTH_STONE : Material.AIR);
                        continue;
                    }

                    set(data, startX, startZ, x, subfloorY(level), z, Material.SMOOTH_STONE);
                    set(data, startX, startZ, x, floor, z,
                            type == 2 && !rim ? Material.GRAY_WOOL : carpetBaseAt(x, z, level));
                    for (int y = floor + 1; y < ceiling; y++) set(data, startX, startZ, x, y, z, Material.AIR);

                    // Lights sit every six blocks from the centre on both axes, at dx and dz of 0
                    // and ±6.
                    boolean light = Math.floorMod(dx, 6) == 0 && Math.floorMod(dz, 6) == 0;
                    set(data, startX, startZ, x, ceiling, z,
                            light ? Material.OCHRE_FROGLIGHT : Material.SMOOTH_STONE);

                    // Pillars are 2 by 2 columns repeating every 4 or 5 blocks, keeping the dx 0
                    // and dz 0 lines clear. With halfX 9 and spacing 4, pillars stand at dx -7,
                    // -6, -3, -2, 1, 2, 5 and 6.
                    int spacing = 4 + Math.floorMod(variant >>> 17, 2);
                    boolean pillar = type == 1 && !rim && dx != 0 && dz != 0
                            && Math.floorMod(dx + halfX - 2, spacing) < 2
                            && Math.floorMod(dz + halfZ - 2, spacing) < 2;
                    if (pillar) {
                        set(data, startX, startZ, x, floor, z, Material.BIRCH_PLANKS);
                        for (int y = floor + 1; y < ceiling; y++) {
                            set(data, startX, startZ, x, y, z, Material.BAMBOO_PLANKS);
                        }
                    }
                }
            }
        }
    }


    /**
     * Converts a level to world Y. All four row helpers rise by six per level; level -1 has
     * subfloor 52, carpet 53, interior 54 and ceiling 57.
     */
    public static int subfloorY(int level) {
        return FOUNDATION_Y + level * LEVEL_HEIGHT;
    }

    public static int carpetY(int level) {
        return CARPET_Y + level * LEVEL_HEIGHT;
    }

    public static int interiorY(int level) {
        return INTERIOR_Y + level * LEVEL_HEIGHT;
    }

    public static int ceilingY(int level) {
        return CEILING_Y + level * LEVEL_HEIGHT;
    }

    /**
     * Rounds the offset from level 0's interior row to whole levels, then clamps to the valid
     * range. Y 63 gives 3 / 6 = 0.5, which Math.round rounds up to level 1; any Y above the top
     * level clamps to 13.
     */
    public static int nearestLevel(int blockY) {
        int level = (int) Math.round((blockY - INTERIOR_Y) / (double) LEVEL_HEIGHT);
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /**
     * Snaps a block Y to the first interior row of its nearest level, so Y 63 becomes 66.
     */
    public static int nearestInteriorY(int blockY) {
        return interiorY(nearestLevel(blockY));
    }


    /**
     * Takes the largest open height any nearby feature gives this column on this level; 0 means
     * solid wall. Mega-pit and meg-base footprints force 3. Rooms, alcoves, the stairwell from the
     * level below and both connectors of each node within one node each add their own height.
     * Mega-pits are searched three nodes out and meg-bases two.
     */
    private int openHeightAt(int x, int z, int level) {
        int nodeX = Math.floorDiv(x, GRID);
        int nodeZ = Math.floorDiv(z, GRID);
        int height = 0;

        for (int gx = nodeX - 3; gx <= nodeX + 3; gx++) {
            for (int gz = nodeZ - 3; gz <= nodeZ + 3; gz++) {
                MegaPit mega = megaPitAt(gx, gz);
                // A mega-pit footprint ignores level, so it is open on every level.
                if (mega.exists() && mega.room().contains(x, z)) height = 3;
            }
        }

        for (int gx = nodeX - 2; gx <= nodeX + 2; gx++) {
            for (int gz = nodeZ - 2; gz <= nodeZ + 2; gz++) {
                if (isMegBaseNode(gx, gz, level)) {
                    Room base = megBaseRoom(gx, gz, level);
                    if (base.contains(x, z)) height = 3;
                }
            }
        }

        for (int gx = nodeX - 1; gx <= nodeX + 1; gx++) {
            for (int gz = nodeZ - 1; gz <= nodeZ + 1; gz++) {
                Room room = roomAt(gx, gz, level);
                if (room.exists() && room.contains(x, z)) {
                    height = Math.max(height, room.height());
                }
                int annexHeight = annexHeightAt(gx, gz, level, room, x, z);
                height = Math.max(height, annexHeight);

                // A stair arrives on the level above, so the lower level's stairwell footprint is
                // also opened here.
                if (level > MIN_LEVEL && isUpStairNode(gx, gz, level - 1)) {
                    Room lowerStairwell = stairRoomAt(gx, gz, level - 1);
                    if (lowerStairwell.contains(x, z)) height = Math.max(height, 3);
                }

                // Connectors are tested even when the node has no room, so corridors can cross
                // nodes without rooms.
                if (edgeExists(gx, gz, level, AxisKind.X)) {
                    EdgePath edge = edgePath(gx, gz, level, AxisKind.X);
                    if (edge.contains(x, z)) height = Math.max(height, edge.height());
                }
                if (edgeExists(gx, gz, level, AxisKind.Z)) {
                    EdgePath edge = edgePath(gx, gz, level, AxisKind.Z);
                    if (edge.contains(x, z)) height = Math.max(height, edge.height());
                }
            }
        }
        return height;
    }

    /**
     * Neighbours inside the chunk are read from the openness array. A border column instead
     * recomputes its outside neighbour with openHeightAt, so the wall trim matches across chunk
     * seams.
     */
    private boolean touchesOpenSpace(int[][] openness, int localX, int localZ, int worldX, int worldZ, int level) {
        if (localX > 0 && openness[localX - 1][localZ] > 0) return true;
        if (localX < 15 && openness[localX + 1][localZ] > 0) return true;
        if (localZ > 0 && openness[localX][localZ - 1] > 0) return true;
        if (localZ < 15 && openness[localX][localZ + 1] > 0) return true;
        return (localX == 0 && openHeightAt(worldX - 1, worldZ, level) > 0)
                || (localX == 15 && openHeightAt(worldX + 1, worldZ, level) > 0)
                || (localZ == 0 && openHeightAt(worldX, worldZ - 1, level) > 0)
                || (localZ == 15 && openHeightAt(worldX, worldZ + 1, level) > 0);
    }

    /**
     * Returns the room a node holds on a level, checking special cases in priority order. The
     * order is spawn, mega-pit, meg-base, pit, then exit, pool-portal and stair nodes (each a
     * fixed 7 by 7 full-height room). Only then is an ordinary room rolled. A missing room has
     * exists set to false.
     */
    private Room roomAt(int nodeX, int nodeZ, int level) {
        int centerX = centerX(nodeX, nodeZ, level);
        int centerZ = centerZ(nodeX, nodeZ, level);

        // The spawn node on level 0 always gets this room. Its centre is (4, 5), so it covers X 1
        // to 7 and Z 2 to 8.
        if (nodeX == 0 && nodeZ == 0 && level == 0) {
            return Room.of(centerX, centerZ, 7, 7, 3);
        }

        MegaPit mega = megaPitAt(nodeX, nodeZ);
        if (mega.exists()) {
            return mega.room();
        }

        if (isMegBaseNode(nodeX, nodeZ, level)) {
            return megBaseRoom(nodeX, nodeZ, level);
        }

        Pit pit = pitAt(nodeX, nodeZ);
        if (pit.contains(level)) return pit.room();

        if (isOverworldExitNode(nodeX, nodeZ, level)) return Room.of(centerX, centerZ, 7, 7, 3);
        if (isPoolPortalNode(nodeX, nodeZ, level)) return Room.of(centerX, centerZ, 7, 7, 3);
        if (isStairNode(nodeX, nodeZ, level)) return Room.of(centerX, centerZ, 7, 7, 3);

        // One salt-71 hash drives existence, size and height, each read from its own bit field.
        long value = hash(nodeX, nodeZ, level, 71L);
        // A noclipped roll (one in 450) skips the existence roll and forces 7 by 7.
        boolean noclipped = Math.floorMod(value, NOCLIPPED_CHANCE) == 0;
        // Otherwise a mod-100 roll of 72 to 99 means no room, so about 72 nodes in 100 get one.
        if (!noclipped && Math.floorMod(value >>> 9, 100) >= 72) return Room.empty();

        int sizeX = noclipped ? 7 : roomSize(value >>> 17);
        int sizeZ = noclipped ? 7 : roomSize(value >>> 25);
        // One room in ten is low (height 2).
        int height = Math.floorMod(value >>> 33, 10) == 0 ? 2 : 3;
        return Room.of(centerX, centerZ, sizeX, sizeZ, height);
    }

    /**
     * Maps a mod-100 roll to a side length: 2 for 6%, 3 for 18%, 4 and 5 for 24% each, 6 for 18%,
     * 7 for 8% and 8 for the last 2%.
     */
    private int roomSize(long value) {
        return switch (Math.floorMod(value, 100)) {
            case 0, 1, 2, 3, 4, 5 -> 2;
            case 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 -> 3;
            case 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
                 40, 41, 42, 43, 44, 45, 46, 47 -> 4;
            case 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63,
                 64, 65, 66, 67, 68, 69, 70, 71 -> 5;
            case 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89 -> 6;
            case 90, 91, 92, 93, 94, 95, 96, 97 -> 7;
            default -> 8;
        };
    }

    /**
     * Gives about 28% of rooms that are at least 3 by 3 a short alcove off one wall. Returns the
     * alcove's height at this column, or 0 when the column is outside it.
     */
    private int annexHeightAt(int nodeX, int nodeZ, int level, Room room, int x, int z) {
        if (!room.exists() || room.width() < 3 || room.depth() < 3) return 0;
        long value = hash(nodeX, nodeZ, level, 73L);
        if (Math.floorMod(value, 100) >= 28) return 0;

        // Side 0 is west, 1 east, 2 north and 3 south. The alcove reaches 2 to 4 blocks outward
        // from that wall.
        int side = Math.floorMod((int) (value >>> 8), 4);
        int length = 2 + Math.floorMod((int) (value >>> 16), 3);
        // Across its length the alcove spans centre - halfWidth to centre + 1, so it is 2 or 3
        // blocks wide; centreZ 10 with halfWidth 1 spans Z 9 to 11.
        int halfWidth = ((value >>> 24) & 1L) == 0L ? 0 : 1;
        int minX;
        int maxX;
        int minZ;
        int maxZ;

        if (side == 0 || side == 1) {
            minX = side == 0 ? room.minX() - length : room.maxX() + 1;
            maxX = side == 0 ? room.minX() - 1 : room.maxX() + length;
            minZ = room.centerZ() - halfWidth;
            maxZ = room.centerZ() + 1;
        } else {
            minZ = side == 2 ? room.minZ() - length : room.maxZ() + 1;
            maxZ = side == 2 ? room.minZ() - 1 : room.maxZ() + length;
            minX = room.centerX() - halfWidth;
            maxX = room.centerX() + 1;
        }
        if (x < minX || x > maxX || z < minZ || z > maxZ) return 0;
        // One alcove in five is low (height 2); the rest match the room's height.
        return Math.floorMod(value >>> 29, 5) == 0 ? 2 : room.height();
    }

    /**
     * Decides whether the connector from this node to its east (X) or south (Z) neighbour exists.
     * It is forced when that neighbour names this node as its parent, so every node has a
     * connector to its west or north neighbour. Otherwise it exists with a 34 in 100 chance.
     */
    private boolean edgeExists(int nodeX, int nodeZ, int level, AxisKind axis) {
        boolean required = axis == AxisKind.X
                ? parentDirection(nodeX + 1, nodeZ, level) == Parent.WEST
                : parentDirection(nodeX, nodeZ + 1, level) == Parent.NORTH;
        if (required) return true;
        return Math.floorMod(hash(nodeX, nodeZ, level, axis == AxisKind.X ? 83L : 89L), 100) < 34;
    }

    /**
     * One bit of a salt-79 hash picks the parent.
     */
    private Parent parentDirection(int nodeX, int nodeZ, int level) {
        return (hash(nodeX, nodeZ, level, 79L) & 1L) == 0L ? Parent.WEST : Parent.NORTH;
    }

    /**
     * Describes the L-shaped corridor between this node's centre and its east or south
     * neighbour's. Width is 1 (6%), 2 (66%) or 3 (28%), and width-1 corridors are only two high.
     * widthOffset is 0 for width 1 and -1 for widths 2 and 3. The band therefore covers the centre
     * line alone, the line and one block before it, or one block either side.
     */
    private EdgePath edgePath(int nodeX, int nodeZ, int level, AxisKind axis) {
        int ax = centerX(nodeX, nodeZ, level);
        int az = centerZ(nodeX, nodeZ, level);
        int bx = centerX(nodeX + (axis == AxisKind.X ? 1 : 0), nodeZ + (axis == AxisKind.Z ? 1 : 0), level);
        int bz = centerZ(nodeX + (axis == AxisKind.X ? 1 : 0), nodeZ + (axis == AxisKind.Z ? 1 : 0), level);
        long value = hash(nodeX, nodeZ, level, axis == AxisKind.X ? 97L : 101L);
        int roll = Math.floorMod(value, 100);
        int width = roll < 6 ? 1 : roll < 72 ? 2 : 3;
        int height = width == 1 ? 2 : 3;
        int widthOffset = width == 2 && (value & 0x100L) != 0L ? -1 : -(width / 2);
        // Picks which leg of the L comes first; EdgePath.contains reads it.
        boolean firstAxis = (value & 1L) == 0L;
        return new EdgePath(ax, az, bx, bz, width, height, widthOffset, firstAxis);
    }

    /**
     * Room centre X is 9n plus a hashed jitter of -2 to 2, so node 3 gives 25 to 29. The spawn
     * node on level 0 is pinned to X 4.
     */
    private int centerX(int nodeX, int nodeZ, int level) {
        if (nodeX == 0 && nodeZ == 0 && level == 0) return 4;
        return nodeX * GRID + Math.floorMod((int) hash(nodeX, nodeZ, level, 53L), 5) - 2;
    }

    /**
     * Same as centerX with its own salt; the spawn node on level 0 is pinned to Z 5.
     */
    private int centerZ(int nodeX, int nodeZ, int level) {
        if (nodeX == 0 && nodeZ == 0 && level == 0) return 5;
        return nodeZ * GRID + Math.floorMod((int) hash(nodeX, nodeZ, level, 59L), 5) - 2;
    }

    /**
     * Carpet colour is chosen per column on each level: brown or gray wool.
     */
    private Material carpetBaseAt(int x, int z, int level) {
        return isBrownFloor(x, z, level) ? Material.BROWN_WOOL : Material.GRAY_WOOL;
    }

    private boolean isBrownFloor(int x, int z, int level) {
        // Zones are 7 by 7 blocks per level. floorDiv keeps them aligned for negative coordinates,
        // so X -7 to -1 form zone -1.
        long zone = hash(Math.floorDiv(x, 7), Math.floorDiv(z, 7), level, 31L);
        boolean brown = (zone & 1L) == 0L;
        // About one column in 43 takes the other colour, breaking up the zones.
        if (Math.floorMod(hash(x, z, level, 37L), 43) == 0) brown = !brown;
        return brown;
    }

    /**
     * About one column in 19 has a ceiling light.
     */
    private boolean isLight(int x, int z, int level) {
        return Math.floorMod(hash(x, z, level, 43L), 19) == 0;
    }

    /**
     * Gives a node's room at most one special build, in priority order: meg-base, overworld exit
     * portal, pool portal, noclipped room, camp. Otherwise it adds any mix of crate, pillars,
     * furniture and mushrooms. The guard returns keep decor out of landmark areas, stairs, pits,
     * spawn, mega-pit surroundings and the rooms beside a meg-base.
     */
    private void decorateRoom(ChunkData data, int startX, int startZ, int nodeX, int nodeZ, int level) {
        if (nearLandmark(nodeX, nodeZ)) return;

        Room room = roomAt(nodeX, nodeZ, level);
        // Stair rooms stay bare unless they are also pool-portal rooms. The stair pass skips
        // pool-portal nodes, so such a room has no stairs in it.
        if (!room.exists() || (isStairNode(nodeX, nodeZ, level) && !isPoolPortalNode(nodeX, nodeZ, level))) {
            return;
        }
        if (pitAt(nodeX, nodeZ).contains(level)) return;
        if (nodeX == 0 && nodeZ == 0 && level == 0) return;

        // Room features stay out of the surroundings of mega-pits.
        if (nearMegaPit(nodeX, nodeZ)) return;

        if (isMegBaseNode(nodeX, nodeZ, level)) {
            megBase(data, startX, startZ, room, level);
            return;
        }
        // Rooms beside a meg-base stay empty.
        if (nearMegBase(nodeX, nodeZ, level)) return;

        if (isOverworldExitNode(nodeX, nodeZ, level)) {
            litPortal(data, startX, startZ, room, level,
                    hash(nodeX, nodeZ, level, 1_297L), Material.MOSSY_STONE_BRICKS);
            return;
        }

        if (isPoolPortalNode(nodeX, nodeZ, level)) {
            litPoolroomsPortal(data, startX, startZ, room, level,
                    hash(nodeX, nodeZ, level, 431L));
            return;
        }

        long value = hash(nodeX, nodeZ, level, 151L);
        // Same salt-71 test that roomAt uses, so this matches the 7 by 7 noclipped room it
        // produced.
        if (Math.floorMod(hash(nodeX, nodeZ, level, 71L), NOCLIPPED_CHANCE) == 0) {
            noclippedRoom(data, startX, startZ, room, level, value);
            return;
        }

        // Camps need a room at least 6 by 6.
        if (room.width() >= 6 && room.depth() >= 6
                && Math.floorMod(hash(nodeX, nodeZ, level, 701L), campFrequency) == 0) {
            abandonedCamp(data, startX, startZ, room, level, value);
            return;
        }

        // Rooms eligible for a wall anomaly get no ordinary decor. The later subliminal pass
        // decides whether to build one.
        if (room.width() >= 5 && room.depth() >= 5 && room.height() == 3
                && Math.floorMod(hash(nodeX, nodeZ, level, 1_901L), architectureFrequency) == 0) {
            return;
        }

        // The remaining rolls read separate bit fields of one hash, so a room can get several of
        // these features at once.
        if (Math.floorMod(value >>> 7, crateFrequency) == 0) {
            supplyCrate(data, startX, startZ, room, level, value);
        }
        // One room in ten of at least 5 by 5 gets a pillar one block in from its north-west
        // corner. If the room is at least 7 by 6 and the hash is even, a second pillar goes one
        // block in from the south-east corner.
        if (room.width() >= 5 && room.depth() >= 5 && Math.floorMod(value >>> 15, 10) == 0) {
            pillar(data, startX, startZ, room.minX() + 1, room.minZ() + 1, level);
            if (room.width() >= 7 && room.depth() >= 6 && (value & 1L) == 0L) {
                pillar(data, startX, startZ, room.maxX() - 1, room.maxZ() - 1, level);
            }
        }
        if (room.width() >= 4 && room.depth() >= 4
                && Math.floorMod(value >>> 23, FURNITURE_CHANCE) == 0) {
            furniture(data, startX, startZ, room, level, value);
        }
        // Mushrooms come last because they grow only on carpet that is still bare wool, so they
        // skip pillar bases.
        if (room.width() >= 3 && room.depth() >= 3 && Math.floorMod(value >>> 31, 9) == 0) {
            mushrooms(data, startX, startZ, room, level, value);
        }
    }


    /**
     * Places one wall anomaly in a plain full-height room of at least 5 by 5, returning true if it
     * built one. It rejects rooms used by other features and rooms with a stair or pit in this or
     * any adjacent node. It then tries the four walls from a hashed side and builds on the first
     * whose outside columns at the wall's midpoint are solid.
     */
    private boolean subliminalArchitecture(ChunkData data, int startX, int startZ, Room room,
                                           int nodeX, int nodeZ, int level) {
        if (room.width() < 5 || room.depth() < 5 || room.height() < 3
                || Math.floorMod(hash(nodeX, nodeZ, level, 1_901L), architectureFrequency) != 0) {
            return false;
        }
        // Repeats the special-room tests decorateRoom applies before reaching its ordinary decor.
        if (nodeX == 0 && nodeZ == 0 && level == 0
                || nearLandmark(nodeX, nodeZ)
                || nearMegaPit(nodeX, nodeZ)
                || nearMegBase(nodeX, nodeZ, level)
                || isStairNode(nodeX, nodeZ, level)
                || pitAt(nodeX, nodeZ).contains(level)
                || isPoolPortalNode(nodeX, nodeZ, level)
                || isOverworldExitNode(nodeX, nodeZ, level)
                || Math.floorMod(hash(nodeX, nodeZ, level, 71L), NOCLIPPED_CHANCE) == 0
                || (room.width() >= 6 && room.depth() >= 6
                && Math.floorMod(hash(nodeX, nodeZ, level, 701L), campFrequency) == 0)) {
            return false;
        }

        // Also stay clear of stairs and pits in adjacent nodes.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (isStairNode(nodeX + dx, nodeZ + dz, level)
                        || pitAt(nodeX + dx, nodeZ + dz).contains(level)) return false;
            }
        }

        int firstSide = Math.floorMod(hash(nodeX, nodeZ, level, 1_907L), 4);
        for (int attempt = 0; attempt < 4; attempt++) {
            int side = (firstSide + attempt) % 4;
            // The wall point is the room's edge cell at the middle of the chosen side, and inward
            // points back into the room; side 0 (west) has inward (1, 0).
            int wx = side == 0 ? room.minX() : side == 1 ? room.maxX() : room.centerX();
            int wz = side == 2 ? room.minZ() : side == 3 ? room.maxZ() : room.centerZ();
            int inwardX = side == 0 ? 1 : side == 1 ? -1 : 0;
            int inwardZ = side == 2 ? 1 : side == 3 ? -1 : 0;

            boolean solid = true;
            for (int u = -1; u <= 1; u++) {
                // Tests the column just outside the wall point and the two beside it along the
                // wall. For side 0 these are X = minX - 1 at Z centre - 1, centre and centre + 1.
                int bx = wx + u * inwardZ - inwardX;
                int bz = wz - u * inwardX - inwardZ;
                if (openHeightAt(bx, bz, level) != 0) {
                    solid = false;
                    break;
                }
            }
            if (!solid) continue;

            // Anomaly kind 0 to 23 comes from its own salt. The block writer goes through set, so
            // SubliminalArchitecture works in world coordinates while only this chunk's part is
            // written.
            int kind = Math.floorMod(hash(nodeX, nodeZ, level, 1_913L), 24);
            SubliminalArchitecture.build(
                    kind, wx, wz, inwardX, inwardZ, interiorY(level),
                    room.minX(), room.maxX(), room.minZ(), room.maxZ(),
                    (x, y, z, block) -> set(data, startX, startZ, x, y, z, block));
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ Meg-bases

    private boolean rawMegBaseCandidate(int nodeX, int nodeZ, int level) {
        // No meg-bases in the 5 by 5 nodes around spawn. Elsewhere one node in megBaseFrequency,
        // per level, is a candidate.
        if (Math.abs(nodeX) <= 2 && Math.abs(nodeZ) <= 2) return false;
        return Math.floorMod(hash(nodeX, nodeZ, level, 811L), megBaseFrequency) == 0;
    }

    /** A candidate node becomes a meg-base unless it is near a landmark or mega-pit, or a stair,
     *  pit or pool portal lies in it or an adjacent node. */
    private boolean isMegBaseNode(int nodeX, int nodeZ, int level) {
        // The landmark test runs first, and the 49-node mega-pit scan waits until after the hash
        // test, so most nodes return before the costly steps.
        if (nearLandmark(nodeX, nodeZ)) return false;
        if (!rawMegBaseCandidate(nodeX, nodeZ, level)) return false;
        if (nearMegaPit(nodeX, nodeZ)) return false;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = nodeX + dx;
                int z = nodeZ + dz;
                if (isStairNode(x, z, level)
                        || pitAt(x, z).contains(level)
                        || isPoolPortalNode(x, z, level)) return false;
            }
        }
        return true;
    }

    /**
     * Searches square rings of nodes outward from the block's node on the clamped level and
     * returns the first meg-base found. Returns null after maxNodeRadius rings, with at least one
     * ring searched. Rings grow by square distance in nodes, so the result is in the nearest ring
     * holding a base, but not always the closest in straight-line distance.
     */
    public MegBaseSite findNearestMegBase(int blockX, int blockZ, int level, int maxNodeRadius) {
        int clampedLevel = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        int originNodeX = Math.floorDiv(blockX, GRID);
        int originNodeZ = Math.floorDiv(blockZ, GRID);
        int limit = Math.max(1, maxNodeRadius);
        for (int radius = 0; radius <= limit; radius++) {
            // The north and south rows include the ring's corners and the west and east columns
            // below skip them, so each ring node is tested once. At radius 0 only the origin is
            // tested.
            for (int dx = -radius; dx <= radius; dx++) {
                MegBaseSite north = megSiteAt(originNodeX + dx, originNodeZ - radius, clampedLevel);
                if (north != null) return north;
                if (radius > 0) {
                    MegBaseSite south = megSiteAt(originNodeX + dx, originNodeZ + radius, clampedLevel);
                    if (south != null) return south;
                }
            }
            for (int dz = -radius + 1; dz <= radius - 1; dz++) {
                MegBaseSite west = megSiteAt(originNodeX - radius, originNodeZ + dz, clampedLevel);
                if (west != null) return west;
                if (radius > 0) {
                    MegBaseSite east = megSiteAt(originNodeX + radius, originNodeZ + dz, clampedLevel);
                    if (east != null) return east;
                }
            }
        }
        return null;
    }

    private MegBaseSite megSiteAt(int nodeX, int nodeZ, int level) {
        if (!isMegBaseNode(nodeX, nodeZ, level)) return null;
        Room room = megBaseRoom(nodeX, nodeZ, level);
        // Uses the room centre, which for the odd 11 by 11 base equals the jittered node centre.
        return new MegBaseSite(room.centerX(), interiorY(level), room.centerZ(), level);
    }

    /**
     * True if this node or any of its eight neighbours is a meg-base on this level.
     */
    private boolean nearMegBase(int nodeX, int nodeZ, int level) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (isMegBaseNode(nodeX + dx, nodeZ + dz, level)) return true;
            }
        }
        return false;
    }

    /**
     * 11 by 11, reaching five blocks from the node centre on every side.
     */
    private Room megBaseRoom(int nodeX, int nodeZ, int level) {
        return Room.of(centerX(nodeX, nodeZ, level), centerZ(nodeX, nodeZ, level), 11, 11, 3);
    }

    /**
     * Lays out the base around the room centre: four shelters three blocks out diagonally, beds by
     * the west and east walls, and storage either side of the central bell. A jigsaw block sits in
     * the subfloor under the centre, capped by smooth stone at carpet height.
     */
    private void megBase(ChunkData data, int startX, int startZ, Room room, int level) {
        int y = interiorY(level);
        int cx = room.centerX();
        int cz = room.centerZ();
        set(data, startX, startZ, cx, subfloorY(level), cz, Material.JIGSAW);
        set(data, startX, startZ, cx, carpetY(level), cz, Material.SMOOTH_STONE);
        set(data, startX, startZ, cx, y, cz, Material.BELL);

        // Northern shelters face south and southern ones face north, so each backs onto the nearer
        // wall. With centre Z c, the northern back row is c - 4, one block in from minZ at c - 5.
        megShelter(data, startX, startZ, cx - 3, cz - 3, y, BlockFace.SOUTH,
                Material.CARTOGRAPHY_TABLE, Material.YELLOW_WOOL);
        megShelter(data, startX, startZ, cx + 3, cz - 3, y, BlockFace.SOUTH,
                Material.SMITHING_TABLE, Material.ORANGE_WOOL);
        megShelter(data, startX, startZ, cx - 3, cz + 3, y, BlockFace.NORTH,
                Material.BREWING_STAND, Material.WHITE_WOOL);
        megShelter(data, startX, startZ, cx + 3, cz + 3, y, BlockFace.NORTH,
                Material.LOOM, Material.YELLOW_WOOL);

        // The fence line joins the two northern shelters' back rows, between their inner logs.
        for (int x = cx - 1; x <= cx + 1; x++) {
            // Skipping X = cx leaves a gap, so only cx - 1 and cx + 1 are set: even X gets a
            // spruce fence and odd X gets iron bars.
            if (x == cx) continue;
            set(data, startX, startZ, x, y, room.minZ() + 1,
                    (x & 1) == 0 ? Material.SPRUCE_FENCE : Material.IRON_BARS);
        }
        // Bed feet sit one block in from the west and east walls, with heads pointing toward the
        // centre.
        setBed(data, startX, startZ, room.minX() + 1, y, cz, BlockFace.EAST);
        setBed(data, startX, startZ, room.maxX() - 1, y, cz, BlockFace.WEST);
        set(data, startX, startZ, cx - 1, y, cz, Material.BARREL);
        set(data, startX, startZ, cx + 1, y, cz, Material.ENDER_CHEST);
        // Beside the southern shelters' outer logs, which stand one block in from the corners.
        set(data, startX, startZ, room.minX(), y, room.maxZ() - 1, Material.CAMPFIRE);
        set(data, startX, startZ, room.maxX(), y, room.maxZ() - 1, Material.LECTERN);
    }

    /**
     * Builds one lean-to: a three-wide canopy two rows up along row z, two-high log posts at x ± 1
     * on the back row opposite facing, and the workstation between the posts.
     */
    private void megShelter(ChunkData data, int startX, int startZ, int x, int z, int y,
                            BlockFace facing, Material workstation, Material canopy) {
        int backZ = z - facing.getModZ();
        for (int dx = -1; dx <= 1; dx++) {
            set(data, startX, startZ, x + dx, y + 2, z, canopy);
        }
        set(data, startX, startZ, x - 1, y, backZ, Material.STRIPPED_SPRUCE_LOG);
        set(data, startX, startZ, x - 1, y + 1, backZ, Material.STRIPPED_SPRUCE_LOG);
        set(data, startX, startZ, x + 1, y, backZ, Material.STRIPPED_SPRUCE_LOG);
        set(data, startX, startZ, x + 1, y + 1, backZ, Material.STRIPPED_SPRUCE_LOG);
        set(data, startX, startZ, x, y, backZ, workstation);
    }

    // ------------------------------------------------------------------ Rare detail systems

    private void supplyCrate(ChunkData data, int startX, int startZ, Room room, int level, long value) {
        // Places a chest against one wall, trying the four sides from a hashed start and using the
        // first where the block just outside is solid, so the chest is not set against an opening.
        // If all four sides are open, no crate is placed.
        int first = Math.floorMod((int) (value >>> 11), 4);
        for (int attempt = 0; attempt < 4; attempt++) {
            int side = Math.floorMod(first + attempt, 4);
            // The position along the wall avoids corners: width 6 gives minX + 1 to minX + 4.
            // Math.max keeps the divisor at least 1 for rooms 2 wide.
            int alongX = room.minX() + 1 + Math.floorMod((int) (value >>> 19), Math.max(1, room.width() - 2));
            int alongZ = room.minZ() + 1 + Math.floorMod((int) (value >>> 27), Math.max(1, room.depth() - 2));
            int x = switch (side) { case 0 -> room.minX(); case 1 -> room.maxX(); default -> alongX; };
            int z = switch (side) { case 2 -> room.minZ(); case 3 -> room.maxZ(); default -> alongZ; };
            int outsideX = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
            int outsideZ = z + (side == 2 ? -1 : side == 3 ? 1 : 0);
            if (openHeightAt(outsideX, outsideZ, level) > 0) continue;

            // The chest faces into the room, away from its wall.
            BlockFace face = switch (side) { case 0 -> BlockFace.EAST;
                case 1 -> BlockFace.WEST; case 2 -> BlockFace.SOUTH; default -> BlockFace.NORTH; };
            // CrateManager picks the chest material from the top bits of the hash. Facing is set
            // only when that block data supports it.
            BlockData chest = CrateManager.materialForTierRoll(value >>> 43).createBlockData();
            if (chest instanceof Directional directional) directional.setFacing(face);
            set(data, startX, startZ, x, interiorY(level), z, chest);
            return;
        }
    }

    /**
     * A full-height 1 by 1 pillar: birch at carpet height, as on walls, then bamboo mosaic up to
     * the ceiling.
     */
    private void pillar(ChunkData data, int startX, int startZ, int x, int z, int level) {
        set(data, startX, startZ, x, carpetY(level), z, Material.BIRCH_PLANKS);
        set(data, startX, startZ, x, interiorY(level), z, Material.BAMBOO_MOSAIC);
        set(data, startX, startZ, x, interiorY(level) + 1, z, Material.BAMBOO_MOSAIC);
        set(data, startX, startZ, x, interiorY(level) + 2, z, Material.BAMBOO_MOSAIC);
    }

    /**
     * Lays out a camp around the room centre: an unlit campfire, a bed to the south-west, a
     * reading nook to the east, rugs and a chest to the north, and a fence barricade one row in
     * from the south wall.
     */
    private void abandonedCamp(ChunkData data, int startX, int startZ, Room room, int level, long value) {
        int y = interiorY(level);
        int cx = room.centerX();
        int cz = room.centerZ();
        // Builds the block data so the fire can be set unlit and not a signal fire; the instanceof
        // test guards the cast.
        BlockData fireData = Material.CAMPFIRE.createBlockData();
        if (fireData instanceof Campfire campfire) {
            campfire.setLit(false);
            campfire.setSignalFire(false);
        }
        set(data, startX, startZ, cx, y, cz, fireData);
        setBed(data, startX, startZ, cx - 2, y, cz + 1, BlockFace.NORTH);
        set(data, startX, startZ, cx + 2, y, cz - 1, Material.LECTERN);
        set(data, startX, startZ, cx + 2, y, cz, Material.CHISELED_BOOKSHELF);
        set(data, startX, startZ, cx + 2, y + 1, cz, Material.BOOKSHELF);

        int barricadeZ = room.maxZ() - 1;
        // + binds before &, so fences alternate oak and spruce along X, with the starting phase
        // chosen by the hash.
        for (int x = cx - 2; x <= cx + 2; x++) {
            set(data, startX, startZ, x, y, barricadeZ,
                    (x + (int) value & 1) == 0 ? Material.OAK_FENCE : Material.SPRUCE_FENCE);
        }
        set(data, startX, startZ, cx - 1, y, cz - 2, Material.RED_CARPET);
        set(data, startX, startZ, cx, y, cz - 2, Material.BROWN_CARPET);
        set(data, startX, startZ, cx + 1, subfloorY(level), cz - 2, Material.REINFORCED_DEEPSLATE);
        set(data, startX, startZ, cx + 1, y, cz - 2, Material.CHEST);
        set(data, startX, startZ, room.minX() + 1, y + 2, room.minZ() + 1, Material.COBWEB);
        set(data, startX, startZ, room.maxX() - 1, y, room.minZ() + 1, Material.BARREL);
    }

    /**
     * A bed is two blocks: the foot at the given spot and the head one step along facing, both
     * with that facing. A foot at (10, 5) facing EAST puts the head at (11, 5).
     */
    private void setBed(ChunkData data, int startX, int startZ, int footX, int y, int footZ, BlockFace facing) {
        Bed foot = (Bed) Material.RED_BED.createBlockData();
        foot.setFacing(facing);
        foot.setPart(Bed.Part.FOOT);
        set(data, startX, startZ, footX, y, footZ, foot);
        Bed head = (Bed) Material.RED_BED.createBlockData();
        head.setFacing(facing);
        head.setPart(Bed.Part.HEAD);
        set(data, startX, startZ, footX + facing.getModX(), y, footZ + facing.getModZ(), head);
    }

    /**
     * Picks one of six layouts from value mod 6. The wall-based layouts share the spot chosen by
     * wallSpot.
     */
    private void furniture(ChunkData data, int startX, int startZ, Room room, int level, long value) {
        int y = interiorY(level);
        int cx = room.centerX();
        int cz = room.centerZ();
        WallSpot wall = wallSpot(room, level, value);

        switch (Math.floorMod(value, 6)) {
            case 0 -> diningSet(data, startX, startZ, room, y, cx, cz);
            case 1 -> sofa(data, startX, startZ, room, y, wall);
            case 2 -> shelving(data, startX, startZ, room, y, wall);
            case 3 -> officeDesk(data, startX, startZ, room, y, cx, cz);
            case 4 -> filingCabinets(data, startX, startZ, room, y, wall);
            default -> maintenanceCorner(data, startX, startZ, room, y, wall);
        }
    }

    /**
     * A fence post topped by a pressure plate makes a table. Stair chairs go two blocks north and
     * south when the room is at least 5 deep, otherwise one block east and west.
     */
    private void diningSet(ChunkData data, int startX, int startZ, Room room, int y, int cx, int cz) {
        set(data, startX, startZ, cx, y, cz, Material.DARK_OAK_FENCE);
        set(data, startX, startZ, cx, y + 1, cz, Material.DARK_OAK_PRESSURE_PLATE);
        if (room.depth() >= 5) {
            stair(data, startX, startZ, cx, y, cz - 2, Material.BIRCH_STAIRS, BlockFace.NORTH);
            stair(data, startX, startZ, cx, y, cz + 2, Material.BIRCH_STAIRS, BlockFace.SOUTH);
        } else {
            stair(data, startX, startZ, cx - 1, y, cz, Material.BIRCH_STAIRS, BlockFace.WEST);
            stair(data, startX, startZ, cx + 1, y, cz, Material.BIRCH_STAIRS, BlockFace.EAST);
        }
    }

    /**
     * Two stair seats side by side along the wall, both facing the wall spot's direction, each
     * topped with carpet.
     */
    private void sofa(ChunkData data, int startX, int startZ, Room room, int y, WallSpot wall) {
        int[] second = wall.neighbor(room);
        stair(data, startX, startZ, wall.x(), y, wall.z(), Material.DARK_OAK_STAIRS, wall.facing());
        stair(data, startX, startZ, second[0], y, second[1], Material.DARK_OAK_STAIRS, wall.facing());
        set(data, startX, startZ, wall.x(), y + 1, wall.z(), Material.BROWN_CARPET);
        set(data, startX, startZ, second[0], y + 1, second[1], Material.BROWN_CARPET);
    }

    /**
     * Two wall cells: bookshelves stacked on the first, a barrel under a bookshelf on the second.
     */
    private void shelving(ChunkData data, int startX, int startZ, Room room, int y, WallSpot wall) {
        int[] second = wall.neighbor(room);
        set(data, startX, startZ, wall.x(), y, wall.z(), Material.BOOKSHELF);
        set(data, startX, startZ, wall.x(), y + 1, wall.z(), Material.CHISELED_BOOKSHELF);
        set(data, startX, startZ, second[0], y, second[1], Material.BARREL);
        set(data, startX, startZ, second[0], y + 1, second[1], Material.BOOKSHELF);
    }

    /**
     * A two-block fence desk with a black pane and a pressure plate on top. A stair chair goes
     * south of it when the room is at least 4 deep.
     */
    private void officeDesk(ChunkData data, int startX, int startZ, Room room, int y, int cx, int cz) {
        set(data, startX, startZ, cx - 1, y, cz, Material.SPRUCE_FENCE);
        set(data, startX, startZ, cx, y, cz, Material.SPRUCE_FENCE);
        set(data, startX, startZ, cx - 1, y + 1, cz, Material.BLACK_STAINED_GLASS_PANE);
        set(data, startX, startZ, cx, y + 1, cz, Material.SPRUCE_PRESSURE_PLATE);
        if (room.depth() >= 4) stair(data, startX, startZ, cx, y, cz + 1, Material.SPRUCE_STAIRS, BlockFace.SOUTH);
    }

    /**
     * Two iron-block cabinets along the wall, each topped with light gray concrete.
     */
    private void filingCabinets(ChunkData data, int startX, int startZ, Room room, int y, WallSpot wall) {
        int[] second = wall.neighbor(room);
        set(data, startX, startZ, wall.x(), y, wall.z(), Material.IRON_BLOCK);
        set(data, startX, startZ, wall.x(), y + 1, wall.z(), Material.LIGHT_GRAY_CONCRETE);
        set(data, startX, startZ, second[0], y, second[1], Material.IRON_BLOCK);
        set(data, startX, startZ, second[0], y + 1, second[1], Material.LIGHT_GRAY_CONCRETE);
    }

    /**
     * A cauldron on the wall spot and a shulker box with an iron trapdoor on top beside it.
     */
    private void maintenanceCorner(ChunkData data, int startX, int startZ, Room room, int y, WallSpot wall) {
        int[] second = wall.neighbor(room);
        set(data, startX, startZ, wall.x(), y, wall.z(), Material.CAULDRON);
        set(data, startX, startZ, second[0], y, second[1], Material.YELLOW_SHULKER_BOX);
        set(data, startX, startZ, second[0], y + 1, second[1], Material.IRON_TRAPDOOR);
    }

    /**
     * Finds a wall midpoint whose outside neighbour is solid, trying sides from a hashed start;
     * facing points into the room. If all four midpoints face openings, it falls back to the cell
     * one block in from the north-west corner, treated as the north side.
     */
    private WallSpot wallSpot(Room room, int level, long value) {
        int first = Math.floorMod((int) (value >>> 37), 4);
        for (int attempt = 0; attempt < 4; attempt++) {
            int side = Math.floorMod(first + attempt, 4);
            int x = side == 0 ? room.minX() : side == 1 ? room.maxX() : room.centerX();
            int z = side == 2 ? room.minZ() : side == 3 ? room.maxZ() : room.centerZ();
            int outsideX = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
            int outsideZ = z + (side == 2 ? -1 : side == 3 ? 1 : 0);
            if (openHeightAt(outsideX, outsideZ, level) == 0) {
                BlockFace face = switch (side) { case 0 -> BlockFace.EAST;
                    case 1 -> BlockFace.WEST; case 2 -> BlockFace.SOUTH; default -> BlockFace.NORTH; };
                return new WallSpot(x, z, side, face);
            }
        }
        return new WallSpot(room.minX() + 1, room.minZ() + 1, 2, BlockFace.SOUTH);
    }

    /**
     * Places three to five moss-and-mushroom cells in a plus shape around a hashed anchor, rotated
     * by a hashed number of quarter turns; offset (1, 0) after one turn becomes (0, 1). Cells
     * outside the room, outside this chunk or not on bare wool are skipped.
     */
    private void mushrooms(ChunkData data, int startX, int startZ, Room room, int level, long value) {
        int count = 3 + Math.floorMod((int) (value >>> 5), 3);
        int spanX = Math.max(1, room.width() - 2);
        int spanZ = Math.max(1, room.depth() - 2);
        int anchorX = room.minX() + 1 + Math.floorMod((int) (value >>> 8), spanX);
        int anchorZ = room.minZ() + 1 + Math.floorMod((int) (value >>> 20), spanZ);
        int rotation = Math.floorMod((int) (value >>> 29), 4);
        int[][] offsets = {{0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}};

        for (int i = 0; i < count; i++) {
            int[] offset = offsets[i];
            int dx = offset[0];
            int dz = offset[1];
            for (int turn = 0; turn < rotation; turn++) {
                int oldDx = dx;
                dx = -dz;
                dz = oldDx;
            }
            int x = anchorX + dx;
            int z = anchorZ + dz;
            if (!room.contains(x, z) || !isBareFloor(data, startX, startZ, x, carpetY(level), z)) continue;
            set(data, startX, startZ, x, carpetY(level), z, Material.MOSS_BLOCK);
            set(data, startX, startZ, x, interiorY(level), z,
                    ((value + i) & 1L) == 0 ? Material.BROWN_MUSHROOM : Material.RED_MUSHROOM);
        }
    }

    /**
     * Reads this chunk's own block, so any position in another chunk counts as not bare.
     */
    private boolean isBareFloor(ChunkData data, int startX, int startZ, int worldX, int y, int worldZ) {
        int localX = worldX - startX;
        int localZ = worldZ - startZ;
        if (localX < 0 || localX >= 16 || localZ < 0 || localZ >= 16) return false;
        Material material = data.getType(localX, y, localZ);
        return material == Material.GRAY_WOOL || material == Material.BROWN_WOOL;
    }

    /**
     * Replaces the whole room's carpet with one of eight themed floors, then adds that theme's
     * props. The theme uses bits 10 and up of the decor hash.
     */
    private void noclippedRoom(ChunkData data, int startX, int startZ, Room room, int level, long value) {
        int theme = Math.floorMod(value >>> 10, 8);
        int y = interiorY(level);
        Material floor = switch (theme) {
            case 0 -> Material.RED_WOOL;
            case 1 -> Material.POLISHED_DIORITE;
            case 2 -> Material.QUARTZ_BRICKS;
            case 3 -> Material.MOSS_BLOCK;
            case 4 -> Material.WHITE_GLAZED_TERRACOTTA;
            case 5 -> Material.CYAN_WOOL;
            case 6 -> Material.DEEPSLATE_TILES;
            default -> Material.DARK_OAK_PLANKS;
        };
        for (int x = room.minX(); x <= room.maxX(); x++) {
            for (int z = room.minZ(); z <= room.maxZ(); z++) {
                set(data, startX, startZ, x, carpetY(level), z, floor);
            }
        }
        int cx = room.centerX();
        int cz = room.centerZ();
        switch (theme) {
            case 0 -> {
                set(data, startX, startZ, cx - 1, y, cz, Material.RED_WOOL);
                set(data, startX, startZ, cx, y, cz, Material.RED_WOOL);
                set(data, startX, startZ, cx - 1, y + 1, cz, Material.WHITE_WOOL);
                set(data, startX, startZ, room.maxX() - 1, y, room.minZ() + 1, Material.BARREL);
            }
            case 1 -> {
                set(data, startX, startZ, cx, y, cz, Material.IRON_BARS);
                set(data, startX, startZ, cx, y + 1, cz, Material.LIGHT_GRAY_CARPET);
                stair(data, startX, startZ, cx, y, cz + 1, Material.SMOOTH_QUARTZ_STAIRS, BlockFace.SOUTH);
            }
            // Theme 2 makes a 3 by 3 pool: sea lanterns in the carpet row with water above them.
            case 2 -> {
                for (int x = cx - 1; x <= cx + 1; x++) {
                    for (int z = cz - 1; z <= cz + 1; z++) {
                        set(data, startX, startZ, x, carpetY(level), z, Material.SEA_LANTERN);
                        set(data, startX, startZ, x, y, z, Material.WATER);
                    }
                }
            }
            case 3 -> {
                set(data, startX, startZ, cx, y, cz, Material.OAK_LOG);
                set(data, startX, startZ, cx, y + 1, cz, Material.OAK_LOG);
                set(data, startX, startZ, cx - 1, y + 2, cz, Material.OAK_LEAVES);
                set(data, startX, startZ, cx, y + 2, cz, Material.OAK_LEAVES);
                set(data, startX, startZ, cx + 1, y + 2, cz, Material.OAK_LEAVES);
            }
            case 4 -> {
                set(data, startX, startZ, room.minX() + 1, y, room.minZ() + 1, Material.CAULDRON);
                set(data, startX, startZ, room.minX() + 2, y, room.minZ() + 1, Material.CAULDRON);
                set(data, startX, startZ, room.maxX() - 1, y, cz - 1, Material.SMOOTH_QUARTZ);
                set(data, startX, startZ, room.maxX() - 1, y + 1, cz - 1, Material.SMOOTH_QUARTZ);
                set(data, startX, startZ, room.maxX() - 1, y, cz + 1, Material.SMOOTH_QUARTZ);
                set(data, startX, startZ, room.maxX() - 1, y + 1, cz + 1, Material.SMOOTH_QUARTZ);
                set(data, startX, startZ, room.maxX() - 2, y, cz, Material.IRON_TRAPDOOR);
            }
            case 5 -> {
                set(data, startX, startZ, cx - 1, y, cz, Material.RED_WOOL);
                set(data, startX, startZ, cx, y, cz, Material.YELLOW_WOOL);
                set(data, startX, startZ, cx + 1, y, cz, Material.LIME_WOOL);
                set(data, startX, startZ, room.minX() + 1, y, room.maxZ() - 1, Material.BOOKSHELF);
                stair(data, startX, startZ, room.maxX() - 1, y, room.maxZ() - 1,
                        Material.OAK_STAIRS, BlockFace.NORTH);
            }
            case 6 -> {
                set(data, startX, startZ, room.minX() + 1, y, room.minZ() + 1, Material.BLAST_FURNACE);
                set(data, startX, startZ, room.minX() + 2, y, room.minZ() + 1, Material.COPPER_GRATE);
                set(data, startX, startZ, room.minX() + 2, y + 1, room.minZ() + 1, Material.COPPER_GRATE);
                set(data, startX, startZ, cx, y + 1, cz, Material.IRON_CHAIN);
                set(data, startX, startZ, cx, y + 2, cz, Material.IRON_CHAIN);
                set(data, startX, startZ, room.maxX() - 1, y, room.maxZ() - 1, Material.REDSTONE_LAMP);
            }
            default -> {
                for (int x = room.minX() + 1; x <= room.minX() + 3; x++) {
                    set(data, startX, startZ, x, y, room.minZ() + 1, Material.BOOKSHELF);
                    set(data, startX, startZ, x, y + 1, room.minZ() + 1, Material.CHISELED_BOOKSHELF);
                }
                set(data, startX, startZ, room.maxX() - 1, y, room.maxZ() - 1, Material.BARREL);
                set(data, startX, startZ, room.maxX() - 2, y, room.maxZ() - 1, Material.BARREL);
                set(data, startX, startZ, room.maxX() - 1, y + 2, room.minZ() + 1, Material.COBWEB);
            }
        }
    }

    /**
     * One node in 1,800 per level, never inside a landmark's area.
     */
    private boolean isPoolPortalNode(int nodeX, int nodeZ, int level) {
        if (nearLandmark(nodeX, nodeZ)) return false;
        return Math.floorMod(hash(nodeX, nodeZ, level, 421L), LIT_POOLROOMS_PORTAL_CHANCE) == 0;
    }

    /**
     * Exit nodes are one in 6,000 per level, more than three nodes from spawn on at least one
     * axis, and clear of landmarks, mega-pits, pits, stairs and meg-bases.
     */
    private boolean isOverworldExitNode(int x, int z, int level) {
        if (Math.floorMod(hash(x, z, level, 1_291L), 6_000) != 0) return false;
        return (Math.abs(x) > 3 || Math.abs(z) > 3) && !nearLandmark(x, z) && !nearMegaPit(x, z)
                && !pitAt(x, z).contains(level) && !isStairNode(x, z, level) && !nearMegBase(x, z, level);
    }

    /**
     * Tells whether a portal given by low, bottom, fixed and axis matches a generated exit portal.
     * bottom must be a carpet row, where litPortal puts the frame's bottom. Along the axis, low +
     * 1 must equal an exit node's centre, matching litPortal's frame that starts at centre - 1;
     * fixed is the other coordinate. Only the 3 by 3 nodes around that point are checked.
     */
    public boolean matchesOverworldExit(int low, int bottom, int fixed, Axis axis) {
        // bottom + 1 lands in an interior row, so rounding finds the level whose carpet should
        // equal bottom; bottom 71 gives Y 72, level 2, whose carpet is 71.
        int level = nearestLevel(bottom + 1);
        if (carpetY(level) != bottom) return false;
        int x = axis == Axis.X ? low + 1 : fixed;
        int z = axis == Axis.Z ? low + 1 : fixed;
        int nx = Math.floorDiv(x, GRID);
        int nz = Math.floorDiv(z, GRID);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int gx = nx + dx;
                int gz = nz + dz;
                if (!isOverworldExitNode(gx, gz, level)) continue;
                // Same salt-1,297 bit that decorateRoom passes to litPortal, so this is the axis
                // the exit was built with.
                Axis expected = (hash(gx, gz, level, 1_297L) & 1L) == 0L ? Axis.X : Axis.Z;
                if (axis == expected && centerX(gx, gz, level) == x && centerZ(gx, gz, level) == z) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks square rings of nodes outward, up to radius 192, on level floor and returns the centre
     * of the first exit node met at interiorY, or null. Ring order decides the result, not
     * straight-line distance.
     */
    public MegBaseSite findNearestOverworldExit(int x, int z, int floor) {
        int nx = Math.floorDiv(x, GRID);
        int nz = Math.floorDiv(z, GRID);
        for (int radius = 0; radius <= 192; radius++) {
            for (int delta = -radius; delta <= radius; delta++) {
                // Ring corners appear twice per ring, and at radius 0 all four entries are the
                // origin.
                int[][] nodes = {
                        {nx + delta, nz - radius}, {nx + delta, nz + radius},
                        {nx - radius, nz + delta}, {nx + radius, nz + delta}
                };
                for (int[] node : nodes) {
                    if (isOverworldExitNode(node[0], node[1], floor)) {
                        return new MegBaseSite(centerX(node[0], node[1], floor),
                                interiorY(floor), centerZ(node[0], node[1], floor), floor);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pool portals use the exit portal's frame, in sea lantern.
     */
    private void litPoolroomsPortal(ChunkData data, int startX, int startZ, Room room,
                                    int level, long value) {
        litPortal(data, startX, startZ, room, level, value, Material.SEA_LANTERN);
    }

    /**
     * Builds a frame 4 wide and 5 tall in the plane of the chosen axis, with its bottom in the
     * carpet row and its top in the ceiling row, and fills it with a 2 by 3 nether portal on that
     * axis. Along X the frame spans centre - 1 to centre + 2, so the portal fills centre and
     * centre + 1.
     */
    private void litPortal(ChunkData data, int startX, int startZ, Room room, int level,
                           long value, Material frameMaterial) {
        int cx = room.centerX();
        int cz = room.centerZ();
        int y0 = carpetY(level);
        // The low hash bit picks the axis; matchesOverworldExit reads the same bit.
        Axis axis = (value & 1L) == 0L ? Axis.X : Axis.Z;

        BlockData surface = Material.NETHER_PORTAL.createBlockData();
        if (surface instanceof Orientable orientable) {
            orientable.setAxis(axis);
        }

        if (axis == Axis.X) {
            int minX = cx - 1;
            int maxX = cx + 2;
            for (int x = minX; x <= maxX; x++) {
                set(data, startX, startZ, x, y0, cz, frameMaterial);
                set(data, startX, startZ, x, y0 + 4, cz, frameMaterial);
            }
            for (int y = y0; y <= y0 + 4; y++) {
                set(data, startX, startZ, minX, y, cz, frameMaterial);
                set(data, startX, startZ, maxX, y, cz, frameMaterial);
            }
            for (int x = minX + 1; x < maxX; x++) {
                for (int y = y0 + 1; y < y0 + 4; y++) {
                    set(data, startX, startZ, x, y, cz, surface);
                }
            }
        } else {
            int minZ = cz - 1;
            int maxZ = cz + 2;
            for (int z = minZ; z <= maxZ; z++) {
                set(data, startX, startZ, cx, y0, z, frameMaterial);
                set(data, startX, startZ, cx, y0 + 4, z, frameMaterial);
            }
            for (int y = y0; y <= y0 + 4; y++) {
                set(data, startX, startZ, cx, y, minZ, frameMaterial);
                set(data, startX, startZ, cx, y, maxZ, frameMaterial);
            }
            for (int z = minZ + 1; z < maxZ; z++) {
                for (int y = y0 + 1; y < y0 + 4; y++) {
                    set(data, startX, startZ, cx, y, z, surface);
                }
            }
        }
    }

    /**
     * X links a node to its east neighbour and Z to its south neighbour.
     */
    private enum AxisKind { X, Z }
    /**
     * Which neighbour a node's guaranteed connector leads to.
     */
    private enum Parent { WEST, NORTH }

    /**
     * Puts a door across about one connector in nine, at the midpoint between the two centres on
     * the leg that runs along the connector's axis. Width 1 and 2 corridors get one or two doors;
     * width 3 gets a double door plus one wall column.
     */
    private void placeEdgeDoor(ChunkData data, int startX, int startZ, int nodeX, int nodeZ,
                               int level, AxisKind axis) {
        if (!edgeExists(nodeX, nodeZ, level, axis)) return;
        long value = hash(nodeX, nodeZ, level, axis == AxisKind.X ? 191L : 193L);
        // A door is placed only when value mod 9 is 0.
        if (Math.floorMod(value, 9) != 0) return;

        EdgePath edge = edgePath(nodeX, nodeZ, level, axis);
        int width = edge.width();
        int doorCount = Math.min(2, width);
        int y = interiorY(level);

        if (axis == AxisKind.X) {
            // The midpoint rounds down; centres 4 and 13 give 8.
            int x = (edge.ax() + edge.bx()) >> 1;
            // For X connectors the leg along X lies at az when firstAxis is true and at bz
            // otherwise, matching EdgePath.contains, so the midpoint always lands on it.
            int lineZ = edge.firstAxis() ? edge.az() : edge.bz();
            for (int i = 0; i < width; i++) {
                int z = lineZ + edge.widthOffset() + i;
                if (i < doorCount) setDoor(data, startX, startZ, x, y, z, BlockFace.EAST, i, doorCount);
                else doorwayWall(data, startX, startZ, x, y, z);
            }
        } else {
            int z = (edge.az() + edge.bz()) >> 1;
            // For Z connectors the leg along Z lies at bx when firstAxis is true and at ax
            // otherwise, again matching EdgePath.contains.
            int lineX = edge.firstAxis() ? edge.bx() : edge.ax();
            for (int i = 0; i < width; i++) {
                int x = lineX + edge.widthOffset() + i;
                if (i < doorCount) setDoor(data, startX, startZ, x, y, z, BlockFace.SOUTH, i, doorCount);
                else doorwayWall(data, startX, startZ, x, y, z);
            }
        }
    }

    /**
     * Fills a corridor cell beside a double door with a wall column that looks like the generated
     * walls.
     */
    private void doorwayWall(ChunkData data, int startX, int startZ, int x, int y, int z) {
        set(data, startX, startZ, x, y - 1, z, Material.BIRCH_PLANKS);
        set(data, startX, startZ, x, y, z, Material.BAMBOO_PLANKS);
        set(data, startX, startZ, x, y + 1, z, Material.BAMBOO_PLANKS);
        set(data, startX, startZ, x, y + 2, z, Material.BAMBOO_PLANKS);
    }

    /**
     * Places a closed bamboo door as bottom and top halves, then a plank lintel in the third
     * interior row, so the doorway is filled up to the ceiling.
     */
    private void setDoor(ChunkData data, int startX, int startZ, int x, int y, int z,
                         BlockFace facing, int index, int count) {
        for (int dy = 0; dy <= 1; dy++) {
            Door door = (Door) Material.BAMBOO_DOOR.createBlockData();
            door.setFacing(facing);
            door.setHalf(dy == 0 ? Bisected.Half.BOTTOM : Bisected.Half.TOP);
            // In a double door both hinges sit on the outer sides, so they open as a pair. Hinge
            // sides follow the facing: the first door (west or north) is hinged right when facing
            // south and left when facing east.
            door.setHinge(count == 2 && (index == 0) == (facing == BlockFace.SOUTH)
                    ? Door.Hinge.RIGHT : Door.Hinge.LEFT);
            door.setOpen(false);
            set(data, startX, startZ, x, y + dy, z, door);
        }
        set(data, startX, startZ, x, y + 2, z, Material.BAMBOO_PLANKS);
    }

    // ---------------------------------------------------------------- Irregular real stairs

    private boolean isStairNode(int nodeX, int nodeZ, int level) {
        // True for a stair's bottom room (a stair up from this level) and its top room (a stair up
        // from the level below). The level checks stop the lowest and highest levels from testing
        // levels outside the range.
        return (level < MAX_LEVEL && isUpStairNode(nodeX, nodeZ, level))
                || (level > MIN_LEVEL && isUpStairNode(nodeX, nodeZ, level - 1));
    }

    /**
     * Uses the lower level's jitter, where the stairs are built, even though roomAt on the upper
     * level centres its stair room on that level's own jitter.
     */
    private Room stairRoomAt(int nodeX, int nodeZ, int lowerLevel) {
        return Room.of(centerX(nodeX, nodeZ, lowerLevel), centerZ(nodeX, nodeZ, lowerLevel), 7, 7, 3);
    }

    /**
     * Each 8 by 8 block of nodes picks one node per level at offsets 1 to 6, never 0 or 7. Stair
     * nodes in neighbouring blocks are therefore at least three nodes apart; offset 6 in one block
     * and 1 in the next are 8 - 6 + 1 = 3 apart.
     */
    private boolean isUpStairNode(int nodeX, int nodeZ, int level) {
        if (nearLandmark(nodeX, nodeZ)) return false;
        int macroX = Math.floorDiv(nodeX, STAIR_MACRO);
        int macroZ = Math.floorDiv(nodeZ, STAIR_MACRO);
        int selectedX = 1 + Math.floorMod((int) hash(macroX, macroZ, level, 251L), 6);
        int selectedZ = 1 + Math.floorMod((int) hash(macroX, macroZ, level, 257L), 6);
        return Math.floorMod(nodeX, STAIR_MACRO) == selectedX
                && Math.floorMod(nodeZ, STAIR_MACRO) == selectedZ;
    }

    /**
     * Deterministic grid-pits spanning four or five levels.
     */
    private Pit pitAt(int nodeX, int nodeZ) {
        // Placement hashes with level 0, so one footprint serves all of a pit's levels.
        if (nearLandmark(nodeX, nodeZ)) return Pit.empty();
        long value = hash(nodeX, nodeZ, 0, 401L);
        if (Math.floorMod(value, PIT_CHANCE) != 0) return Pit.empty();

        // Pits span 4 or 5 levels with a base from -5 to 9, so the top level is at most 9 + 5 - 1
        // = 13, the highest level.
        int floors = 4 + Math.floorMod((int) (value >>> 11), 2);
        int possibleBases = 15;
        int baseLevel = MIN_LEVEL + Math.floorMod((int) (value >>> 17), possibleBases);
        // Pit centres use their own jitter salts, so a pit need not line up with the node's room
        // centre.
        int centerX = nodeX * GRID + Math.floorMod((int) hash(nodeX, nodeZ, 0, 403L), 5) - 2;
        int centerZ = nodeZ * GRID + Math.floorMod((int) hash(nodeX, nodeZ, 0, 409L), 5) - 2;
        // A 10 by 10 room around centre c spans c - 5 to c + 4.
        return new Pit(true, baseLevel, floors, Room.of(centerX, centerZ, 10, 10, 3));
    }

    /**
     * Mega-pits: a 30x30 footprint whose shaft runs through every level; none within eight
     * nodes of spawn.
     */
    private MegaPit megaPitAt(int nodeX, int nodeZ) {
        // No mega-pits in the 17 by 17 nodes around spawn.
        if (Math.abs(nodeX) <= 8 && Math.abs(nodeZ) <= 8) return MegaPit.empty();
        long value = hash(nodeX, nodeZ, 0, 881L);
        if (Math.floorMod(value, megaPitFrequency) != 0) return MegaPit.empty();
        int centerX = nodeX * GRID + Math.floorMod((int) hash(nodeX, nodeZ, 0, 883L), 5) - 2;
        int centerZ = nodeZ * GRID + Math.floorMod((int) hash(nodeX, nodeZ, 0, 887L), 5) - 2;
        // Level-independent like pits. A 30 by 30 room around centre c spans c - 15 to c + 14.
        return new MegaPit(true, Room.of(centerX, centerZ, 30, 30, 3));
    }

    /**
     * Scans the 7 by 7 nodes around this one, 49 hash calls, for any mega-pit.
     */
    private boolean nearMegaPit(int nodeX, int nodeZ) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (megaPitAt(nodeX + dx, nodeZ + dz).exists()) return true;
            }
        }
        return false;
    }

    /**
     * Cuts a 26 by 26 shaft, inset two blocks from the footprint, through every level from the
     * second-lowest up. It clears the ceiling below plus each level's subfloor and carpet, and
     * rings the shaft with iron bars at interior height; the top ceiling stays closed. The floor
     * of the lowest level gets deepslate tiles with a three-wide froglight cross through the
     * centre.
     */
    private void buildMegaPit(ChunkData data, int startX, int startZ, MegaPit mega) {
        Room room = mega.room();
        int shaftMinX = room.minX() + 2;
        int shaftMaxX = room.maxX() - 2;
        int shaftMinZ = room.minZ() + 2;
        int shaftMaxZ = room.maxZ() - 2;

        for (int level = MIN_LEVEL + 1; level <= MAX_LEVEL; level++) {
            for (int x = shaftMinX; x <= shaftMaxX; x++) {
                for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                    set(data, startX, startZ, x, ceilingY(level - 1), z, Material.AIR);
                    set(data, startX, startZ, x, subfloorY(level), z, Material.AIR);
                    set(data, startX, startZ, x, carpetY(level), z, Material.AIR);
                }
            }
            for (int x = shaftMinX; x <= shaftMaxX; x++) {
                set(data, startX, startZ, x, interiorY(level), shaftMinZ - 1, Material.IRON_BARS);
                set(data, startX, startZ, x, interiorY(level), shaftMaxZ + 1, Material.IRON_BARS);
            }
            for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                set(data, startX, startZ, shaftMinX - 1, interiorY(level), z, Material.IRON_BARS);
                set(data, startX, startZ, shaftMaxX + 1, interiorY(level), z, Material.IRON_BARS);
            }
        }

        int cx = room.centerX();
        int cz = room.centerZ();
        for (int x = shaftMinX; x <= shaftMaxX; x++) {
            for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                Material bottom = (Math.abs(x - cx) <= 1 || Math.abs(z - cz) <= 1)
                        ? Material.OCHRE_FROGLIGHT : Material.DEEPSLATE_TILES;
                set(data, startX, startZ, x, carpetY(MIN_LEVEL), z, bottom);
            }
        }
    }

    /**
     * Same shaft scheme as buildMegaPit, limited to the pit's levels: a 6 by 6 shaft from base + 1
     * to the top level, floored on the base level. For pit centre c the room centre is c - 1, so
     * the 2 by 2 froglights cover c - 1 and c, the middle two shaft columns of c - 3 to c + 2.
     */
    private void buildPit(ChunkData data, int startX, int startZ, Pit pit) {
        int cx = pit.room().centerX();
        int cz = pit.room().centerZ();
        int shaftMinX = pit.room().minX() + 2;
        int shaftMaxX = pit.room().maxX() - 2;
        int shaftMinZ = pit.room().minZ() + 2;
        int shaftMaxZ = pit.room().maxZ() - 2;
        // The top level is inclusive: base 2 with 4 floors gives levels 2 to 5.
        int topLevel = pit.baseLevel() + pit.floors() - 1;

        for (int level = pit.baseLevel() + 1; level <= topLevel; level++) {
            for (int x = shaftMinX; x <= shaftMaxX; x++) {
                for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                    set(data, startX, startZ, x, ceilingY(level - 1), z, Material.AIR);
                    set(data, startX, startZ, x, subfloorY(level), z, Material.AIR);
                    set(data, startX, startZ, x, carpetY(level), z, Material.AIR);
                }
            }
            for (int x = shaftMinX; x <= shaftMaxX; x++) {
                set(data, startX, startZ, x, interiorY(level), shaftMinZ - 1, Material.IRON_BARS);
                set(data, startX, startZ, x, interiorY(level), shaftMaxZ + 1, Material.IRON_BARS);
            }
            for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                set(data, startX, startZ, shaftMinX - 1, interiorY(level), z, Material.IRON_BARS);
                set(data, startX, startZ, shaftMaxX + 1, interiorY(level), z, Material.IRON_BARS);
            }
        }

        for (int x = shaftMinX; x <= shaftMaxX; x++) {
            for (int z = shaftMinZ; z <= shaftMaxZ; z++) {
                Material bottom = (x == cx || x == cx + 1) && (z == cz || z == cz + 1)
                        ? Material.OCHRE_FROGLIGHT : Material.DEEPSLATE_TILES;
                set(data, startX, startZ, x, carpetY(pit.baseLevel()), z, bottom);
            }
        }
    }

    /**
     * Builds a switchback from this level to the next inside the stair room. Three east-rising
     * steps start at centre - 2, a smooth stone platform sits at centre + 1, and three west-rising
     * steps return over the other two rows to the upper carpet at centre - 2. Treads climb from
     * carpet + 0 to + 5, and the upper carpet is six rows above the lower one.
     */
    private void buildStairs(ChunkData data, int startX, int startZ, int nodeX, int nodeZ, int level) {
        int cx = centerX(nodeX, nodeZ, level);
        int cz = centerZ(nodeX, nodeZ, level);
        int lowerFloor = carpetY(level);
        int upperFloor = carpetY(level + 1);

        // Clears standing room on the lower carpet before the first step and on the upper carpet
        // where the second flight arrives.
        for (int z = cz - 1; z <= cz; z++) clearStandingRoom(data, startX, startZ, cx - 3, lowerFloor, z);
        for (int z = cz + 1; z <= cz + 2; z++) {
            clearStandingRoom(data, startX, startZ, cx - 2, upperFloor, z);
            clearStandingRoom(data, startX, startZ, cx - 3, upperFloor, z);
        }

        // Step i sits at X centre - 2 + i and carpet + i, on rows Z centre - 1 and centre.
        for (int i = 0; i < 3; i++) {
            for (int z = cz - 1; z <= cz; z++) {
                int treadY = lowerFloor + i;
                clearHeadroom(data, startX, startZ, cx - 2 + i, treadY, z);
                stair(data, startX, startZ, cx - 2 + i, treadY, z,
                        Material.STONE_BRICK_STAIRS, BlockFace.EAST);
            }
        }

        // The platform at carpet + 2 spans all four rows, joining the top of the first flight to
        // the foot of the second.
        for (int z = cz - 1; z <= cz + 2; z++) {
            clearHeadroom(data, startX, startZ, cx + 1, lowerFloor + 2, z);
            set(data, startX, startZ, cx + 1, lowerFloor + 2, z, Material.SMOOTH_STONE);
        }

        for (int i = 0; i < 3; i++) {
            for (int z = cz + 1; z <= cz + 2; z++) {
                // Second flight: X centre + 1, centre and centre - 1 at carpet + 3, + 4 and + 5,
                // on rows centre + 1 and centre + 2. Its headroom clearing cuts through the
                // ceiling and the upper floor.
                int treadY = lowerFloor + 3 + i;
                clearHeadroom(data, startX, startZ, cx + 1 - i, treadY, z);
                stair(data, startX, startZ, cx + 1 - i, treadY, z,
                        Material.STONE_BRICK_STAIRS, BlockFace.WEST);
            }
        }

        set(data, startX, startZ, cx + 2, ceilingY(level), cz, Material.OCHRE_FROGLIGHT);
    }

    /**
     * Clears the three blocks above a tread.
     */
    private void clearHeadroom(ChunkData data, int startX, int startZ, int x, int y, int z) {
        set(data, startX, startZ, x, y + 1, z, Material.AIR);
        set(data, startX, startZ, x, y + 2, z, Material.AIR);
        set(data, startX, startZ, x, y + 3, z, Material.AIR);
    }

    /**
     * Clears the three blocks above a floor cell; same cells as clearHeadroom, keyed by floor Y.
     */
    private void clearStandingRoom(ChunkData data, int startX, int startZ, int x, int floorY, int z) {
        set(data, startX, startZ, x, floorY + 1, z, Material.AIR);
        set(data, startX, startZ, x, floorY + 2, z, Material.AIR);
        set(data, startX, startZ, x, floorY + 3, z, Material.AIR);
    }

    /**
     * Sets facing and the bottom half when the material is a stairs type; any other block data is
     * placed unchanged.
     */
    private void stair(ChunkData data, int startX, int startZ, int x, int y, int z,
                       Material material, BlockFace facing) {
        BlockData block = material.createBlockData();
        if (block instanceof Stairs stairs) {
            stairs.setFacing(facing);
            stairs.setHalf(Bisected.Half.BOTTOM);
        }
        set(data, startX, startZ, x, y, z, block);
    }

    /**
     * Writes a block given in world X and Z, dropping it when it falls outside this chunk. This
     * clipping lets a feature spanning several chunks be drawn whole from each chunk it overlaps.
     */
    private void set(ChunkData data, int startX, int startZ, int worldX, int y, int worldZ, Material material) {
        int localX = worldX - startX;
        int localZ = worldZ - startZ;
        if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
            data.setBlock(localX, y, localZ, material);
        }
    }

    /**
     * Same clipping for full block data.
     */
    private void set(ChunkData data, int startX, int startZ, int worldX, int y, int worldZ, BlockData block) {
        int localX = worldX - startX;
        int localZ = worldZ - startZ;
        if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
            data.setBlock(localX, y, localZ, block);
        }
    }

    /**
     * Deterministic 64-bit mix of the seed, coordinates, level and a salt. Inputs are scaled by
     * large constants and XORed together, then three xor-shift and multiply rounds spread each
     * input bit across the result. Each feature uses its own salt so its rolls are unrelated to
     * other features on the same cell; callers take floorMod of shifted bit fields.
     */
    private long hash(long x, long z, long level, long salt) {
        long value = seed
                ^ (x * 0x9E3779B97F4A7C15L)
                ^ (z * 0xC2B2AE3D27D4EB4FL)
                ^ (level * 1609587929392839161L)
                ^ salt;
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Each of these returns false so the server adds none of its own noise terrain, surface,
     * caves, decorations, mobs or structures.
     */
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    /**
     * Axis-aligned rectangle of columns with inclusive bounds, plus the room's open height.
     */
    private record Room(boolean exists, int minX, int maxX, int minZ, int maxZ, int height) {
        /**
         * maxX is below minX, so contains is always false and width is 0.
         */
        static Room empty() { return new Room(false, 0, -1, 0, -1, 0); }
        /**
         * Centres a width by depth rectangle. Even sizes extend one more block toward negative, so
         * centre 10 with width 4 gives X 8 to 11.
         */
        static Room of(int centerX, int centerZ, int width, int depth, int height) {
            int minX = centerX - width / 2;
            int minZ = centerZ - depth / 2;
            return new Room(true, minX, minX + width - 1, minZ, minZ + depth - 1, height);
        }
        boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
        int width() { return maxX - minX + 1; }
        int depth() { return maxZ - minZ + 1; }
        /**
         * Rounds down, so that even room's centreX is 9, not 10; odd sizes give back the original
         * centre. >> 1 also rounds down for negative sums.
         */
        int centerX() { return (minX + maxX) >> 1; }
        int centerZ() { return (minZ + maxZ) >> 1; }
    }

    private record MegaPit(boolean exists, Room room) {
        static MegaPit empty() { return new MegaPit(false, Room.empty()); }
    }

    /**
     * Block position and level of a found site; the landmark and exit finders return it too.
     */
    public record MegBaseSite(int x, int y, int z, int floor) {}

    private record WallSpot(int x, int z, int side, BlockFace facing) {
        /**
         * Next cell along the wall: along Z for west and east walls, along X for north and south.
         * It steps +1 unless already at the room's max edge, then -1.
         */
        int[] neighbor(Room room) {
            if (side == 0 || side == 1) {
                int nextZ = z < room.maxZ() ? z + 1 : z - 1;
                return new int[]{x, nextZ};
            }
            int nextX = x < room.maxX() ? x + 1 : x - 1;
            return new int[]{nextX, z};
        }
    }

    private record Pit(boolean exists, int baseLevel, int floors, Room room) {
        static Pit empty() { return new Pit(false, 0, 0, Room.empty()); }
        /**
         * Covers baseLevel up to baseLevel + floors - 1.
         */
        boolean contains(int level) { return exists && level >= baseLevel && level < baseLevel + floors; }
    }

    /**
     * Two-leg corridor between centres (ax, az) and (bx, bz). Its cross-section is width blocks,
     * starting widthOffset from each leg's centre line.
     */
    private record EdgePath(int ax, int az, int bx, int bz, int width, int height,
                            int widthOffset, boolean firstAxis) {
        boolean contains(int x, int z) {
            // With firstAxis the corridor runs along X at az from ax to bx, then along Z at bx;
            // otherwise along Z at ax first, then along X at bz. The legs meet at (bx, az) or (ax,
            // bz).
            if (firstAxis) {
                return horizontal(x, z, ax, bx, az) || vertical(x, z, az, bz, bx);
            }
            return vertical(x, z, az, bz, ax) || horizontal(x, z, ax, bx, bz);
        }
        private boolean horizontal(int x, int z, int x1, int x2, int lineZ) {
            // Length bounds are inclusive and work in either order. Across, the band covers width
            // cells from lineZ + widthOffset.
            return x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                    && z >= lineZ + widthOffset && z < lineZ + widthOffset + width;
        }
        private boolean vertical(int x, int z, int z1, int z2, int lineX) {
            return z >= Math.min(z1, z2) && z <= Math.max(z1, z2)
                    && x >= lineX + widthOffset && x < lineX + widthOffset + width;
        }
    }

}
