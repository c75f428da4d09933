// Stand-in for the Paper server: a projectile and who shot it (no mob of the stand-in shoots).
package org.bukkit.entity;

/**
 * Paper returns a ProjectileSource here, not an Entity.
 */
public interface Projectile {
    Entity getShooter();
}
