// Stand-in for the Paper server: the particles the plug-in shows (the stand-in draws none).
package org.bukkit;

public enum Particle { ASH, CRIMSON_SPORE, SMOKE, SOUL_FIRE_FLAME, SPORE_BLOSSOM_AIR, WAX_OFF }
