// Stand-in for the Paper server: leather armour's dye colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public class LeatherArmorMeta extends ItemMeta {
    public void setColor(Color color) { put("color", color == null ? null : color.asARGB()); }
}
