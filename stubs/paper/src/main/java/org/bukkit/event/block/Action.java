// Stand-in for the Paper server: how a player interacted.
package org.bukkit.event.block;

/**
 * Paper also has left clicks, clicks in air and PHYSICAL.
 */
public enum Action { RIGHT_CLICK_BLOCK }
