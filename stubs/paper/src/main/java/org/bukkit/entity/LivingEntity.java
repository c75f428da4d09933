// Stand-in for the Paper server: an entity with health, attributes, effects, damage and death.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Health, damage events, death with its drops and experience, and poison damage are simulated; the
 * other setters only record a value or do nothing.
 */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    protected double health;
    protected boolean dead;
    private int noDamageTicks;
    private Player killer;
    protected boolean ai = true;

    protected LivingEntity(EntityType type) {
        super(type);
        health = getAttribute(Attribute.MAX_HEALTH).getBaseValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, key -> new AttributeInstance(key.defaultBase()));
    }

    protected double maxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    public double getHealth() { return health; }

    /** As in Paper, health outside 0..max is refused; 0 kills. */
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        }
        this.health = health;
        if (health == 0 && !dead) die();
    }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    public Player getKiller() { return killer; }

    public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    protected double eyeHeight() { return getHeight() * 0.85; }

    /** No solid block on the straight line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != world) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        double distance = Math.sqrt(from.distanceSquared(to));
        // Points are sampled every 0.1 blocks between the eyes, the two ends left out, and any
        // block whose material is solid stops the line as a full cube, unlike Paper's ray trace
        // against collision shapes.
        int steps = (int) Math.ceil(distance / 0.1);
        for (int step = 1; step < steps; step++) {
            double part = (double) step / steps;
            int bx = (int) Math.floor(from.getX() + (to.getX() - from.getX()) * part);
            int by = (int) Math.floor(from.getY() + (to.getY() - from.getY()) * part);
            int bz = (int) Math.floor(from.getZ() + (to.getZ() - from.getZ()) * part);
            if (world.getBlockAt(bx, by, bz).getType().isSolid()) return false;
        }
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    public void setAI(boolean ai) { this.ai = ai; }
    public void setInvisible(boolean invisible) { settings.put("invisible", invisible); }
    public void setCollidable(boolean collidable) { settings.put("collidable", collidable); }
    public void setGliding(boolean gliding) { settings.put("gliding", gliding); }
    public void setBodyYaw(float bodyYaw) { settings.put("body_yaw", bodyYaw); }
    public void swingMainHand() { settings.put("last_swing", Bukkit.getServer().getCurrentTick()); }
    public void playHurtAnimation(float yaw) { settings.put("last_hurt_animation", Bukkit.getServer().getCurrentTick()); }

    public void damage(double amount) {
        hurt(amount, null, DamageCause.CUSTOM);
    }

    public void damage(double amount, Entity source) {
        hurt(amount, source, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK);
    }

    /** Damage through the damage events; ignored while the entity is dead, invulnerable or briefly immune. */
    public void hurt(double amount, Entity source, DamageCause cause) {
        // Hurt itself does not start the immunity that Paper gives after damage, and while
        // immunity lasts a stronger hit is ignored rather than dealing the difference.
        if (isDead() || !isValid() || isInvulnerable() || noDamageTicks > 0 || !takesDamage()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(source, this, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (source instanceof Player player) killer = player;
        health = Math.max(0, health - event.getFinalDamage());
        tookDamage(event);
        if (health == 0) die();
    }

    protected boolean takesDamage() { return true; }

    protected void tookDamage(EntityDamageEvent event) {
    }

    /** Fires the death event, drops what it leaves and removes the entity. */
    protected void die() {
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>(dropsOnDeath());
        // Experience is fixed at 5 for any Mob and 0 otherwise, where Paper's amount depends on
        // the entity.
        EntityDeathEvent event = new EntityDeathEvent(this, drops, this instanceof Mob ? 5 : 0);
        Bukkit.getPluginManager().callEvent(event);
        Location place = getLocation();
        for (ItemStack drop : drops) world.dropItemNaturally(place, drop);
        if (event.getDroppedExp() > 0) {
            world.spawn(place, ExperienceOrb.class, orb -> orb.setExperience(event.getDroppedExp()));
        }
        remove();
    }

    protected List<ItemStack> dropsOnDeath() { return List.of(); }

    /** Counts down immunity and effects; poison hurts every 25 ticks down to half a heart. */
    @Override
    public void tick() {
        if (noDamageTicks > 0) noDamageTicks--;
        for (PotionEffect effect : List.copyOf(effects.values())) {
            if (effect.getType() == PotionEffectType.POISON && health > 1
                    && effect.getDuration() % Math.max(1, 25 >> effect.amplifier()) == 0) {
                hurt(1, null, DamageCause.POISON);
            }
            if (effect.getDuration() <= 1) effects.remove(effect.getType());
            else effects.put(effect.getType(), new PotionEffect(effect.getType(), effect.getDuration() - 1, effect.amplifier()));
        }
    }
}
