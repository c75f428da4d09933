// Stand-in for the Paper server: a mob's pathfinder, whose paths are straight lines.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

public class Pathfinder {
    private final Mob mob;
    private Location destination;
    private double speed;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    /** A straight line reaches any point in the mob's world. */
    public PathResult findPath(Location location) {
        // Unlike Paper, this ignores blocks and never returns null; only another world is
        // unreachable.
        return new PathResult(location.clone(), location.getWorld() == mob.getWorld());
    }

    public boolean moveTo(PathResult path, double speed) {
        if (!path.canReachFinalPoint()) return false;
        destination = path.finalPoint();
        this.speed = speed;
        return true;
    }

    public void stopPathfinding() {
        destination = null;
    }

    public Location destination() { return destination; }

    public double speed() { return speed; }

    public record PathResult(Location finalPoint, boolean canReachFinalPoint) {
    }
}
