// Stand-in for the Paper server: the attributes the plug-in reads and sets, with a mob's base values.
package org.bukkit.attribute;

public enum Attribute {
    /**
     * One base value for every mob, where Paper's base values depend on the mob type.
     */
    MAX_HEALTH(20.0), MOVEMENT_SPEED(0.23), FOLLOW_RANGE(35.0), ATTACK_DAMAGE(3.0), SCALE(1.0), ARMOR(0.0);

    private final double base;

    Attribute(double base) {
        this.base = base;
    }

    /** The base value a new mob has. */
    public double defaultBase() { return base; }
}
