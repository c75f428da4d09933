// Stand-in for the Paper server: the materials the plug-in names, with the properties it asks.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

import standin.Data;

/**
 * Each constant is described by a short spec: "item" (no block form), "open" (nothing to collide
 * with), "air", cN (container slots), sN (stack size), dN (durability), hX (height of its box), a
 * block-data kind (dir, door, stairs, bed, campfire, axis) and its default states in brackets.
 */
public enum Material {
    /**
     * Only the materials listed here exist, so valueOf with any other name from Paper's Material
     * throws IllegalArgumentException.
     */
    AIR("air open"), WATER("open [level=0]"), NETHER_PORTAL("open axis [axis=x]"),
    BEDROCK(""), GRASS_BLOCK("[snowy=false]"),
    APPLE("item"), BREAD("item"), COOKED_BEEF("item"), STRING("item"), PAPER("item"), CLOCK("item"), COMPASS("item"),
    HONEY_BOTTLE("item s16"), WRITABLE_BOOK("item s1"), WRITTEN_BOOK("item s16"),
    LEATHER_HELMET("item s1 d55"), LEATHER_CHESTPLATE("item s1 d80"), LEATHER_LEGGINGS("item s1 d75"),
    LEATHER_BOOTS("item s1 d65"),
    BOGGED_SPAWN_EGG("item"), ENDERMAN_SPAWN_EGG("item"), HUSK_SPAWN_EGG("item"), SPIDER_SPAWN_EGG("item"),
    WITCH_SPAWN_EGG("item"), WITHER_SKELETON_SPAWN_EGG("item"), ZOMBIE_SPAWN_EGG("item"),
    TORCH("open"), COBWEB("open"), RED_MUSHROOM("open"), BROWN_MUSHROOM("open"),
    SPRUCE_PRESSURE_PLATE("open [powered=false]"), DARK_OAK_PRESSURE_PLATE("open [powered=false]"),
    CHEST("dir c27 [facing=north,type=single,waterlogged=false]"),
    WAXED_COPPER_CHEST("dir c27 [facing=north,type=single,waterlogged=false]"),
    WAXED_WEATHERED_COPPER_CHEST("dir c27 [facing=north,type=single,waterlogged=false]"),
    WAXED_OXIDIZED_COPPER_CHEST("dir c27 [facing=north,type=single,waterlogged=false]"),
    BARREL("dir c27 [facing=north,open=false]"), DISPENSER("dir c9 [facing=north,triggered=false]"),
    BLAST_FURNACE("dir c3 [facing=north,lit=false]"), BREWING_STAND("c5"),
    YELLOW_SHULKER_BOX("dir c27 s1 [facing=up]"), ENDER_CHEST("dir [facing=north,waterlogged=false]"),
    LECTERN("dir [facing=north,has_book=false,powered=false]"), LOOM("dir [facing=north]"),
    BELL("dir [attachment=floor,facing=north,powered=false]"), CHISELED_BOOKSHELF("dir [facing=north]"),
    IRON_TRAPDOOR("dir [facing=north,half=bottom,open=false,powered=false,waterlogged=false]"),
    BAMBOO_DOOR("door [facing=north,half=lower,hinge=left,open=false,powered=false]"),
    IRON_DOOR("door [facing=north,half=lower,hinge=left,open=false,powered=false]"),
    BIRCH_STAIRS("stairs"), DARK_OAK_STAIRS("stairs"), OAK_STAIRS("stairs"), PRISMARINE_STAIRS("stairs"),
    QUARTZ_STAIRS("stairs"), SMOOTH_QUARTZ_STAIRS("stairs"), SPRUCE_STAIRS("stairs"), STONE_BRICK_STAIRS("stairs"),
    RED_BED("bed h0.5625 s1 [facing=north,occupied=false,part=foot]"),
    CAMPFIRE("campfire h0.4375 [facing=north,lit=true,signal_fire=false,waterlogged=false]"),
    OAK_LOG("axis [axis=y]"), STRIPPED_SPRUCE_LOG("axis [axis=y]"), QUARTZ_PILLAR("axis [axis=y]"),
    BONE_BLOCK("axis [axis=y]"), IRON_CHAIN("axis [axis=y,waterlogged=false]"),
    REDSTONE_LAMP("[lit=false]"), QUARTZ_SLAB("h0.5 [type=bottom,waterlogged=false]"),
    SMOOTH_QUARTZ_SLAB("h0.5 [type=bottom,waterlogged=false]"), STONE_SLAB("h0.5 [type=bottom,waterlogged=false]"),
    BROWN_CARPET("h0.0625"), LIGHT_BLUE_CARPET("h0.0625"), LIGHT_GRAY_CARPET("h0.0625"), RED_CARPET("h0.0625"),
    YELLOW_CARPET("h0.0625"), PLAYER_HEAD("h0.5 [powered=false,rotation=0]"),
    AZALEA(""), BAMBOO_MOSAIC(""), BAMBOO_PLANKS(""), BIRCH_PLANKS(""), BLACK_CONCRETE(""),
    BLACK_STAINED_GLASS_PANE(""), BLACK_TERRACOTTA(""), BLACK_WOOL(""), BLUE_CONCRETE(""), BOOKSHELF(""),
    BROWN_CONCRETE(""), BROWN_TERRACOTTA(""), BROWN_WOOL(""), CARTOGRAPHY_TABLE(""), CAULDRON(""),
    CHISELED_QUARTZ_BLOCK(""), COPPER_GRATE(""), CRACKED_STONE_BRICKS(""), CUT_COPPER(""), CYAN_CONCRETE(""),
    CYAN_TERRACOTTA(""), CYAN_WOOL(""), DARK_OAK_FENCE(""), DARK_OAK_PLANKS(""), DEEPSLATE("axis [axis=y]"),
    DEEPSLATE_TILES(""), DRIPSTONE_BLOCK(""), FLOWERING_AZALEA(""), GRAY_CONCRETE(""), GRAY_TERRACOTTA(""),
    GRAY_WOOL(""), GREEN_CONCRETE(""), IRON_BARS(""), IRON_BLOCK(""), JIGSAW(""), LIGHT_BLUE_CONCRETE(""),
    LIGHT_BLUE_GLAZED_TERRACOTTA("dir [facing=north]"), LIGHT_BLUE_WOOL(""), LIGHT_GRAY_CONCRETE(""),
    LIGHT_GRAY_TERRACOTTA(""), LIME_CONCRETE(""), LIME_WOOL(""), MAGENTA_CONCRETE(""), MOSSY_COBBLESTONE(""),
    MOSSY_STONE_BRICKS(""), MOSS_BLOCK(""), NETHER_WART_BLOCK(""), OAK_FENCE(""), OAK_LEAVES(""), OAK_PLANKS(""),
    OCHRE_FROGLIGHT("axis [axis=y]"), ORANGE_CONCRETE(""), ORANGE_WOOL(""), PINK_CONCRETE(""),
    POLISHED_ANDESITE(""), POLISHED_BLACKSTONE(""), POLISHED_BLACKSTONE_BRICKS(""), POLISHED_DIORITE(""),
    PRISMARINE_BRICKS(""), PRISMARINE_WALL(""), PURPLE_CONCRETE(""), QUARTZ_BRICKS(""), REDSTONE_BLOCK(""),
    RED_CONCRETE(""), RED_GLAZED_TERRACOTTA("dir [facing=north]"), RED_NETHER_BRICKS(""), RED_STAINED_GLASS(""),
    RED_WOOL(""), REINFORCED_DEEPSLATE(""), SCAFFOLDING(""), SEA_LANTERN(""), SMITHING_TABLE(""), SMOOTH_QUARTZ(""),
    SMOOTH_STONE(""), SPRUCE_FENCE(""), STRUCTURE_BLOCK(""), TERRACOTTA(""),
    WHITE_CONCRETE(""), WHITE_GLAZED_TERRACOTTA("dir [facing=north]"), WHITE_WOOL(""), YELLOW_CONCRETE(""),
    YELLOW_GLAZED_TERRACOTTA("dir [facing=north]"), YELLOW_TERRACOTTA(""), YELLOW_WOOL("");

    private final boolean block;
    private final boolean solid;
    private final boolean air;
    private final int containerSize;
    private final int maxStack;
    private final short durability;
    private final double height;
    private final String dataKind;
    private final String defaultStates;

    Material(String spec) {
        String states = spec.contains("[") ? spec.substring(spec.indexOf('[')) : "";
        String kind = "";
        boolean itemOnly = false, open = false, isAir = false;
        int slots = 0, stack = 64, uses = 0;
        double box = 1.0;
        for (String token : spec.replace(states, "").trim().split(" +")) {
            switch (token) {
                case "item" -> itemOnly = true;
                case "open" -> open = true;
                case "air" -> isAir = true;
                case "", "dir", "door", "stairs", "bed", "campfire", "axis" -> kind = token.isEmpty() ? kind : token;
                default -> {
                    String number = token.substring(1);
                    switch (token.charAt(0)) {
                        case 'c' -> slots = Integer.parseInt(number);
                        case 's' -> stack = Integer.parseInt(number);
                        case 'd' -> uses = Integer.parseInt(number);
                        default -> box = Double.parseDouble(number);
                    }
                }
            }
        }
        if (kind.equals("stairs")) states = "[facing=north,half=bottom,shape=straight,waterlogged=false]";
        block = !itemOnly;
        solid = block && !open;
        air = isAir;
        containerSize = slots;
        maxStack = stack;
        durability = (short) uses;
        height = box;
        dataKind = kind;
        defaultStates = states;
    }

    public boolean isSolid() { return solid; }
    /**
     * Only AIR counts as air here. Paper also counts CAVE_AIR and VOID_AIR, which this enum does
     * not list.
     */
    public boolean isAir() { return air; }
    public boolean isBlock() { return block; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return durability; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() {
        return Data.create(this, dataKind, defaultStates);
    }

    /** Takes states in the form "[lit=true]", laid over the defaults. */
    public BlockData createBlockData(String states) {
        Data data = Data.create(this, dataKind, defaultStates);
        data.apply(states);
        return data;
    }

    /** Slots of the container block state this block has; 0 when it has none. */
    public int containerSize() { return containerSize; }

    /** Top of the block's box above its base, for a solid block. */
    public double boxHeight() { return solid ? height : 0.0; }
}
