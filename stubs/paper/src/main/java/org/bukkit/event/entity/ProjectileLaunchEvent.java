// Stand-in for the Paper server: a projectile is launched (no mob of the stand-in shoots).
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Paper derives it from EntitySpawnEvent, so it is an EntityEvent.
 */
public class ProjectileLaunchEvent extends Event implements Cancellable {
    private final Projectile projectile;

    public ProjectileLaunchEvent(Projectile projectile) {
        this.projectile = projectile;
    }

    public Projectile getEntity() { return projectile; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
