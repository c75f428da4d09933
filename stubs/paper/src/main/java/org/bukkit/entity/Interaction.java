// Stand-in for the Paper server: an invisible box that takes clicks and attacks.
package org.bukkit.entity;

public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;

    public Interaction() {
        super(EntityType.INTERACTION);
    }

    public void setInteractionWidth(float width) { this.width = width; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { settings.put("responsive", responsive); }

    @Override
    public double getWidth() { return width; }

    @Override
    public double getHeight() { return height; }
}
