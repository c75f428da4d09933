// Stand-in for the Paper server: an effect with its remaining ticks and level.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }
}
