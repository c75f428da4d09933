// Stand-in for the Paper server: the potion effects the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS, DARKNESS, MINING_FATIGUE, NAUSEA, POISON, WEAKNESS }
