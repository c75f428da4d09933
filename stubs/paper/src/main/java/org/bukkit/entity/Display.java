// Stand-in for the Paper server: a display entity and its transformation.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/**
 * Keeps the transformation only as a matrix with no getter, where Paper also offers
 * getTransformation and getters for the settings below.
 */
public abstract class Display extends Entity {
    private final Matrix4f transformation = new Matrix4f();

    protected Display(EntityType type) {
        super(type);
    }

    /** Composed as Paper does: translation, left rotation, scale, right rotation. */
    public void setTransformation(Transformation value) {
        transformation.translation(value.getTranslation()).rotate(value.getLeftRotation())
                .scale(value.getScale()).rotate(value.getRightRotation());
    }

    public void setTransformationMatrix(Matrix4f matrix) { transformation.set(matrix); }

    public void setBillboard(Billboard billboard) { settings.put("billboard", billboard); }
    public void setViewRange(float range) { settings.put("view_range", range); }
    public void setDisplayWidth(float width) { settings.put("display_width", width); }
    public void setDisplayHeight(float height) { settings.put("display_height", height); }
    public void setShadowRadius(float radius) { settings.put("shadow_radius", radius); }
    public void setShadowStrength(float strength) { settings.put("shadow_strength", strength); }
    public void setInterpolationDelay(int ticks) { settings.put("interpolation_delay", ticks); }
    public void setInterpolationDuration(int ticks) { settings.put("interpolation_duration", ticks); }
    public void setTeleportDuration(int ticks) { settings.put("teleport_duration", ticks); }
    public void setBrightness(Brightness brightness) { settings.put("brightness", brightness); }

    public enum Billboard { FIXED }

    public record Brightness(int blockLight, int skyLight) {
    }
}
