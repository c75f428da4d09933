// Stand-in for the Paper server: the enchantments the plug-in reads.
package org.bukkit.enchantments;

public enum Enchantment { SHARPNESS, SMITE, BANE_OF_ARTHROPODS }
