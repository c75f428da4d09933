/*
 * Builds the plugin's custom item stacks and recognises two of them later. Each factory creates a
 * vanilla material, sets a coloured display name and optional lore through ItemMeta, and writes
 * the meta back with setItemMeta. Almond water and the gas mask also get a byte marker in the
 * item's persistent data, which isAlmondWater and isGasMask look for. The flashlight and carpet
 * scrap carry no marker, so nothing here can tell them apart from vanilla items given the same
 * name.
 */
package dev.kirby.backrooms;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BackroomsItems {

    /**
     * The fixed id, together with the texture value and signature below, forms the profile that
     * gives the gas mask head its skin; the strings are passed through unchanged.
     */
    private static final UUID GAS_MASK_PROFILE_ID = UUID.fromString("0e01c4c2-e2ad-4ae7-b26c-61b8a3f7e606");
    private static final String GAS_MASK_TEXTURE = "ewogICJ0aW1lc3RhbXAiIDogMTc4NzkzMTE4MjQ5MSwKICAicHJvZmlsZUlkIiA6ICIwZTAxYzRjMmUyYWQ0YWU3YjI2YzYxYjhhM2Y3ZTYwNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJLaXJieTUwMzgiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGUwNTRlNzg3ZmRlMWQ0ZTFlYTExODFmNWY0MTcwOWM1NmRhNjhhOWQ5MmEwNjY5MWUzOGFlNGFhZmExYjY3OCIKICAgIH0KICB9Cn0=";
    private static final String GAS_MASK_SIGNATURE = "YTHbUGfrvXZVCzJhR8KxAgwH6O5jYZsrAZVQ7IRgRvhXhydNpwcf0C0rg2TThyZkBiyJliZHkg+zsrRj2i30T/oeQnZpqxqRkqRimgZ9uyeHYniiHPPVdWLkGobDYAR0I95hexTHclDNpCwbx5rKJ++yIgIMZfRKIyJ59WSiiQvidx4wXdclUvw94DXg8gjVz0NRo2dNUKBCQ5uWfctLDTkzqcDQMk3cLGWfIzKhthdOuTdc5vHwnLgVAmUUxLWHkuNps58NNbjF3jmVj3cNQAfkoxH80AO5U/VaDCWMUsQLEqyPzokOWXHPDOrGO15FCHiVMGJCNLY2s5bYpMBHlYt4GE0wS/vaOetCkkNqHhLeNDxgDwJna0aHbpVkkZ215KUSnKetYl1/+tpPABjEFptQxChe7NsLzH3zZjFQWxv6FjFO0TBk7XzHF2gQlabNYPGPKr5ExwmaG96ZFzjzQdQ8EalNnzJncZdXsUvFrSYCaTqWOZFTNuX5QRa9eCtslchof+Xyl42ZAlp/mo4yLuB2yGfJdLWACLDSbsSOly3OmkOFAnLs2Uew9D16XMSn4vYjdpWGFrN/7zLRGLdKwYPC77q5kqiWKSsWtNutY7ASYPGYHsFS+6SJA5HyrFYzCr9EzUlqLoD3EBLln/fn9vMwqd2fyQwSaHYdeAWttOQ=";

    private BackroomsItems() {}

    /**
     * amount sets the stack size. The marker key is built from the plugin, so its namespace comes
     * from the plugin instance passed in.
     */
    public static ItemStack almondWater(BackroomsPlugin plugin, int amount) {
        ItemStack item = new ItemStack(Material.HONEY_BOTTLE, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Almond Water", NamedTextColor.AQUA));
        meta.lore(List.of(Component.text("The label is damp, but the seal is intact.", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "almond_water"), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isAlmondWater(ItemStack item) {
        // Cheap type and meta checks come first, so a null item, another material or a bottle
        // without meta is rejected before the data container is read.
        if (item == null || item.getType() != Material.HONEY_BOTTLE || !item.hasItemMeta()) {
            return false;
        }

        // Marker keys are compared as key and namespace strings, so only a marker whose namespace
        // is exactly backroomslevelzero matches. The name fallback compares whole components, so a
        // name with the same words but another colour or added styling does not match.
        boolean marked = item.getPersistentDataContainer().getKeys().stream()
                .anyMatch(key -> key.getKey().equals("almond_water") && key.getNamespace().equals("backroomslevelzero"));
        // Unmarked bottles still count when they carry the Almond Water name
        return marked || Component.text("Almond Water", NamedTextColor.AQUA).equals(item.getItemMeta().displayName());
    }

    public static ItemStack flashlight(int amount) {
        ItemStack item = new ItemStack(Material.TORCH, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Flickering Flashlight", NamedTextColor.YELLOW));
        meta.lore(List.of(Component.text("It works better when you do not look directly at it.", NamedTextColor.DARK_GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack soggyCarpetScrap(int amount) {
        ItemStack item = new ItemStack(Material.YELLOW_CARPET, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Soggy Carpet Scrap", NamedTextColor.GOLD));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack gasMask(BackroomsPlugin plugin) {
        // A single head; the SkullMeta cast below relies on the meta of a PLAYER_HEAD stack.
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.displayName(Component.text("Gas Mask", NamedTextColor.DARK_GREEN));
        meta.lore(List.of(
                Component.text("The filter still draws air.", NamedTextColor.GRAY),
                Component.text("Blocks 50% of poison damage", NamedTextColor.GREEN)));

        // The textures property set on this profile supplies the skin that the head renders once
        // the profile is attached to the meta.
        PlayerProfile profile = Bukkit.createProfileExact(GAS_MASK_PROFILE_ID, "MaskWearer");
        profile.setProperty(new ProfileProperty("textures", GAS_MASK_TEXTURE, GAS_MASK_SIGNATURE));
        meta.setPlayerProfile(profile);
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gas_mask"), PersistentDataType.BYTE, (byte) 1);
        // Adds 2 armor points while the item is worn in the head slot group and none elsewhere;
        // the modifier has its own key, separate from the gas_mask marker.
        meta.addAttributeModifier(Attribute.ARMOR, new AttributeModifier(new NamespacedKey(plugin, "gas_mask_armor"),
                2.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.HEAD));

        item.setItemMeta(meta);
        return item;
    }

    public static boolean isGasMask(ItemStack item) {
        if (item == null || item.getType() != Material.PLAYER_HEAD || !item.hasItemMeta()) {
            return false;
        }
        // Unlike isAlmondWater there is no name fallback, so only an item carrying the gas_mask
        // marker under the backroomslevelzero namespace counts.
        return item.getPersistentDataContainer().getKeys().stream()
                .anyMatch(key -> key.getKey().equals("gas_mask") && key.getNamespace().equals("backroomslevelzero"));
    }
}
