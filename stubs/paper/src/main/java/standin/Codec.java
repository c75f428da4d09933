// Stand-in for the Paper server: the plain map form in which YAML files keep locations, item stacks and components.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A converted value is a map whose "==" entry names what it was. */
public final class Codec {
    private static final String KIND = "==";

    private Codec() {
    }

    public static Object toPlain(Object value) {
        if (value instanceof Location location) {
            Map<String, Object> plain = new LinkedHashMap<>();
            plain.put(KIND, "Location");
            plain.put("world", location.getWorld() == null ? null : location.getWorld().getName());
            plain.put("x", location.getX());
            plain.put("y", location.getY());
            plain.put("z", location.getZ());
            plain.put("yaw", (double) location.getYaw());
            plain.put("pitch", (double) location.getPitch());
            return plain;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> plain = new LinkedHashMap<>();
            plain.put(KIND, "ItemStack");
            plain.put("type", item.getType().name());
            plain.put("amount", item.getAmount());
            if (item.hasItemMeta()) plain.put("meta", toPlain(item.getItemMeta().toPlain()));
            return plain;
        }
        if (value instanceof TextComponent text) {
            Map<String, Object> plain = new LinkedHashMap<>();
            plain.put(KIND, "Text");
            plain.put("text", text.content());
            if (text.color() != null) plain.put("color", text.color().asHexString());
            text.style().decorations().forEach((decoration, state) -> {
                if (state != TextDecoration.State.NOT_SET) plain.put(decoration.name(), state == TextDecoration.State.TRUE);
            });
            if (!text.children().isEmpty()) plain.put("extra", toPlain(text.children()));
            return plain;
        }
        if (value instanceof Component component) {
            return toPlain(Component.text(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
                    .plainText().serialize(component)));
        }
        if (value instanceof List<?> list) {
            List<Object> plain = new ArrayList<>();
            for (Object element : list) plain.add(toPlain(element));
            return plain;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> plain = new LinkedHashMap<>();
            map.forEach((key, element) -> plain.put(key.toString(), toPlain(element)));
            return plain;
        }
        if (value instanceof Float number) return number.doubleValue();
        if (value instanceof Enum<?> constant) return constant.name();
        return value;
    }

    public static Object fromPlain(Object value) {
        if (value instanceof List<?> list) {
            List<Object> back = new ArrayList<>();
            for (Object element : list) back.add(fromPlain(element));
            return back;
        }
        if (!(value instanceof Map<?, ?> map)) return value;
        Object kind = map.get(KIND);
        if ("Location".equals(kind)) {
            Object world = map.get("world");
            // An unknown world name gives a location with no world here, whereas Bukkit's
            // Location.deserialize throws IllegalArgumentException for it.
            return new Location(world == null ? null : Bukkit.getWorld(world.toString()), number(map, "x"),
                    number(map, "y"), number(map, "z"), (float) number(map, "yaw"), (float) number(map, "pitch"));
        }
        if ("ItemStack".equals(kind)) {
            Material type = Material.valueOf(map.get("type").toString());
            // A missing amount fails here, while Bukkit's ItemStack.deserialize takes it as 1;
            // toPlain also always writes the amount, which Bukkit's serialize leaves out when it
            // is 1.
            ItemStack item = new ItemStack(type, ((Number) map.get("amount")).intValue());
            if (map.get("meta") instanceof Map<?, ?> meta) {
                ItemMeta itemMeta = item.getItemMeta();
                itemMeta.readPlain((Map<?, ?>) fromPlain(meta));
                item.setItemMeta(itemMeta);
            }
            return item;
        }
        if ("Text".equals(kind)) {
            Style.Builder style = Style.style();
            if (map.get("color") != null) {
                TextColor color = TextColor.fromHexString(map.get("color").toString());
                NamedTextColor named = NamedTextColor.namedColor(color.value());
                style.color(named != null ? named : color);
            }
            for (TextDecoration decoration : TextDecoration.values()) {
                if (map.get(decoration.name()) instanceof Boolean state) style.decoration(decoration, state);
            }
            List<Component> children = new ArrayList<>();
            if (map.get("extra") instanceof List<?> extra) for (Object child : extra) children.add((Component) fromPlain(child));
            return Component.text().content(map.get("text").toString()).style(style.build()).append(children).build();
        }
        Map<String, Object> back = new LinkedHashMap<>();
        map.forEach((key, element) -> back.put(key.toString(), fromPlain(element)));
        return back;
    }

    private static double number(Map<?, ?> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }
}
