// Stand-in for the Paper server: the equipment slots an item modifier applies in.
package org.bukkit.inventory;

/**
 * Only HEAD exists here; Paper also has the hand, armour and ANY groups.
 */
public enum EquipmentSlotGroup { HEAD }
