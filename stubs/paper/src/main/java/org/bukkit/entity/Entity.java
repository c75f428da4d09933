// Stand-in for the Paper server: an entity with a place in a world, persistent data and recorded settings.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Unlike Paper, this class's empty tick applies no velocity or gravity, so an entity stays where
 * teleport or moveTo put it unless a subclass moves it.
 */
public class Entity {
    private final EntityType type;
    protected UUID id = UUID.randomUUID();
    protected World world;
    protected double x, y, z;
    protected float yaw, pitch;
    private Vector velocity = new Vector();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    /** Settings with no effect in the stand-in (silent, glowing, gravity…), kept as they were set. */
    protected final Map<String, Object> settings = new HashMap<>();
    private Component customName;
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean removed;
    private boolean inWorld;

    protected Entity(EntityType type) {
        this.type = type;
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    public double getX() { return x; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public double getWidth() { return type.width(); }
    public double getHeight() { return type.height(); }

    public String getName() {
        return customName == null ? type.displayName() : PlainTextComponentSerializer.plainText().serialize(customName);
    }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }

    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public boolean teleport(Location to) {
        if (isDead()) return false;
        moveTo(to);
        return true;
    }

    /** Puts the entity at the place, across worlds too, with no event. */
    public void moveTo(Location to) {
        if (inWorld && to.getWorld() != world) {
            world.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        world = to.getWorld();
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        yaw = to.getYaw();
        pitch = to.getPitch();
    }

    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public void setSilent(boolean silent) { settings.put("silent", silent); }
    public void setGlowing(boolean glowing) { settings.put("glowing", glowing); }
    public void setGravity(boolean gravity) { settings.put("gravity", gravity); }
    public void setCustomNameVisible(boolean visible) { settings.put("custom_name_visible", visible); }
    public void setFireTicks(int ticks) { settings.put("fire_ticks", ticks); }
    public void setFallDistance(float distance) { settings.put("fall_distance", distance); }

    /** No entity of the stand-in rides another. */
    public List<Entity> getPassengers() { return List.of(); }

    public boolean leaveVehicle() { return false; }

    public void remove() {
        removed = true;
        if (inWorld) world.removeEntity(this);
    }

    public boolean isDead() { return removed; }

    /** Alive and in a loaded chunk. */
    public boolean isValid() { return inWorld && !isDead(); }

    /** Called by the world as the entity enters or leaves its loaded part. */
    public void setInWorld(boolean inWorld) { this.inWorld = inWorld; }

    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        double half = getWidth() / 2;
        BoundingBox box = new BoundingBox(x - half - dx, y - dy, z - half - dz,
                x + half + dx, y + getHeight() + dy, z + half + dz);
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : world.getEntities()) {
            if (other != this && other.getBoundingBox().overlaps(box)) nearby.add(other);
        }
        return nearby;
    }

    /** One server tick of the entity's own behaviour. */
    public void tick() {
    }
}
