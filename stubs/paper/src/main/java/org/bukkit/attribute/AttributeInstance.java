// Stand-in for the Paper server: one attribute of a living entity.
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() { return base; }

    public void setBaseValue(double value) { base = value; }

    /** The stand-in applies no modifiers, so the value is the base value. */
    public double getValue() { return base; }
}
