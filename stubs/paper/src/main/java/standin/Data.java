// Stand-in for the Paper server: block data as a material with a sorted map of its states.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Stairs;

public class Data implements BlockData {
    private final Material material;
    private TreeMap<String, String> states = new TreeMap<>();
    /** getAsString, kept until a state changes: chunks look their palette up by it. */
    private String text;

    Data(Material material) {
        this.material = material;
    }

    /** The kind picks which block-data interfaces the material's data has, as in Paper. */
    public static Data create(Material material, String kind, String defaults) {
        Data data = switch (kind) {
            case "dir" -> new Dir(material);
            case "door" -> new DoorData(material);
            case "stairs" -> new StairsData(material);
            case "bed" -> new BedData(material);
            case "campfire" -> new CampfireData(material);
            case "axis" -> new Axial(material);
            default -> new Data(material);
        };
        data.apply(defaults);
        return data;
    }

    /** Reads the form getAsString writes, "minecraft:name[key=value,…]". */
    public static BlockData parse(String text) {
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        Material material = Material.valueOf(name.substring(name.indexOf(':') + 1).toUpperCase(Locale.ROOT));
        return material.createBlockData(bracket < 0 ? "" : text.substring(bracket));
    }

    /**
     * The pairs are stored without checking that the material has such a state or that each value
     * is allowed, unlike Paper, whose block-data parsing rejects a state the block does not have.
     */
    public void apply(String text) {
        String body = text.trim().replace("[", "").replace("]", "");
        for (String pair : body.split(",")) {
            if (pair.isBlank()) continue;
            String[] parts = pair.split("=", 2);
            states.put(parts[0].trim(), parts[1].trim());
        }
        this.text = null;
    }

    String state(String key) {
        return states.get(key);
    }

    void set(String key, Object value) {
        states.put(key, value.toString().toLowerCase(Locale.ROOT));
        text = null;
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        if (text == null) {
            text = material.getKey() + (states.isEmpty() ? "" : states.entrySet().stream()
                    .map(Map.Entry::toString).collect(Collectors.joining(",", "[", "]")));
        }
        return text;
    }

    @Override
    public Data clone() {
        try {
            Data copy = (Data) super.clone();
            copy.states = new TreeMap<>(states);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static class Dir extends Data implements Directional {
        Dir(Material material) { super(material); }

        @Override
        public void setFacing(BlockFace facing) { set("facing", facing); }
    }

    static final class DoorData extends Dir implements Door {
        DoorData(Material material) { super(material); }

        @Override
        public void setHalf(Half half) { set("half", half == Half.TOP ? "upper" : "lower"); }

        @Override
        public void setHinge(Hinge hinge) { set("hinge", hinge); }

        @Override
        public void setOpen(boolean open) { set("open", open); }
    }

    static final class StairsData extends Dir implements Stairs {
        StairsData(Material material) { super(material); }

        @Override
        public void setHalf(Half half) { set("half", half); }
    }

    static final class BedData extends Dir implements Bed {
        BedData(Material material) { super(material); }

        @Override
        public void setPart(Part part) { set("part", part); }
    }

    static final class CampfireData extends Dir implements Campfire {
        CampfireData(Material material) { super(material); }

        @Override
        public boolean isLit() { return Boolean.parseBoolean(state("lit")); }

        @Override
        public void setLit(boolean lit) { set("lit", lit); }

        @Override
        public void setSignalFire(boolean signalFire) { set("signal_fire", signalFire); }
    }

    static final class Axial extends Data implements Orientable {
        Axial(Material material) { super(material); }

        @Override
        public void setAxis(Axis axis) { set("axis", axis); }
    }
}
