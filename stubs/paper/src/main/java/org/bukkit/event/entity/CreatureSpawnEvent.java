// Stand-in for the Paper server: a living entity is about to enter its world.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Location getLocation() { return entity.getLocation(); }

    public SpawnReason getSpawnReason() { return reason; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only two reasons exist here; Paper's SpawnReason lists many more, such as NATURAL and
     * SPAWNER.
     */
    public enum SpawnReason { CUSTOM, SPAWNER_EGG }
}
