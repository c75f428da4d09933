// Stand-in for the Paper server: a mob that picks a player to hunt, walks straight at its target or path, and strikes once a second.
package org.bukkit.entity;

import java.util.List;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Mob extends LivingEntity {
    private final EntityEquipment equipment = new EntityEquipment();
    private final Pathfinder pathfinder = new Pathfinder(this);
    private LivingEntity target;
    private int lastStrike = Integer.MIN_VALUE / 2;

    public Mob(EntityType type) {
        super(type);
    }

    public LivingEntity getTarget() { return target; }

    /** As in Paper, a target set by a plug-in fires no target event. */
    public void setTarget(LivingEntity target) { this.target = target; }

    public Pathfinder getPathfinder() { return pathfinder; }

    public EntityEquipment getEquipment() { return equipment; }

    public void setCanPickupItems(boolean pickUp) { settings.put("can_pickup_items", pickUp); }

    /** The stand-in has no loot tables: a mob leaves only the equipment its drop chances let fall. */
    public void setLootTable(Object lootTable) { settings.put("loot_table", lootTable); }

    @Override
    protected List<ItemStack> dropsOnDeath() { return equipment.rollDrops(); }

    @Override
    public void tick() {
        super.tick();
        if (!isValid() || !ai) return;
        int now = Bukkit.getServer().getCurrentTick();
        if (target != null && !(target.isValid() && target.getWorld() == world && huntable(target))) target = null;
        if (target == null && Math.floorMod(now + id.hashCode(), 20) == 0) findTarget();
        setVelocity(new Vector());
        if (target != null) {
            Location goal = target.getLocation();
            double reach = 4 * getWidth() * getWidth() + target.getWidth();
            if (getLocation().distanceSquared(goal) <= reach) {
                if (now - lastStrike >= 20) {
                    lastStrike = now;
                    swingMainHand();
                    target.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this);
                }
            } else {
                walkTowards(goal, 1.0, reach);
            }
        } else if (pathfinder.destination() != null) {
            if (walkTowards(pathfinder.destination(), pathfinder.speed(), 0.25)) pathfinder.stopPathfinding();
        }
    }

    private static boolean huntable(LivingEntity entity) {
        return !(entity instanceof Player player)
                || player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    /** The nearest player it can see within its follow range, if no listener objects. */
    private void findTarget() {
        double range = getAttribute(Attribute.FOLLOW_RANGE).getValue();
        Player nearest = null;
        for (Player player : world.getPlayers()) {
            double distance = player.getLocation().distanceSquared(getLocation());
            if (!player.isDead() && huntable(player) && distance < range * range && hasLineOfSight(player)
                    && (nearest == null || distance < nearest.getLocation().distanceSquared(getLocation()))) {
                nearest = player;
            }
        }
        if (nearest == null) return;
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, nearest);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) target = nearest;
    }

    /** One tick's step at the movement speed; true once within the given squared distance. */
    private boolean walkTowards(Location goal, double speedFactor, double closeEnough) {
        double dx = goal.getX() - x, dy = goal.getY() - y, dz = goal.getZ() - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance * distance <= closeEnough) return true;
        double step = Math.min(distance, getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speedFactor);
        Vector motion = new Vector(dx / distance * step, dy / distance * step, dz / distance * step);
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The step goes straight through blocks and air, climbing or falling freely; Paper's mobs
        // follow the terrain.
        moveTo(new Location(world, x + motion.getX(), y + motion.getY(), z + motion.getZ(), yaw, pitch));
        setVelocity(motion);
        return false;
    }
}
