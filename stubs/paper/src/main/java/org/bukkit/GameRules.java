// Stand-in for the Paper server: the game rules the plug-in sets, all of them on or off.
package org.bukkit;

public enum GameRules {
    ADVANCE_TIME, ADVANCE_WEATHER, MOB_GRIEFING, SPAWN_MOBS, SPAWN_PATROLS, SPAWN_PHANTOMS, SPAWN_WANDERING_TRADERS
}
