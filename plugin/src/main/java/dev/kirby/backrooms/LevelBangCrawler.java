/*
 * A lane-running creature built from block displays that chases one player along a corridor. The
 * constructor reads its speed from the plugin config, spawns an Interaction entity as the anchor,
 * and calls pose() to build the body. pose() spawns each named BlockDisplay the first time it sees
 * the name; later calls only change that display's transformation. Each tick() call moves the
 * anchor, re-poses the body every second tick, and plays sounds and checks for damage every
 * twentieth tick. Every spawned entity is tagged with the runner's UUID under the key, and
 * remove() discards all of them.
 */
package dev.kirby.backrooms;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class LevelBangCrawler {
    /**
     * Speed in blocks per second, used when the config value is missing or not finite.
     */
    static final double DEFAULT_SPEED = 7.127;

    private final World world;
    private final UUID runner;
    /**
     * Block X of the lane centre; x starts at center + .5 and strafing keeps it between center -
     * .35 and center + 1.35.
     */
    private final int center;
    private final int length;
    private final NamespacedKey key;
    private final Interaction anchor;
    /**
     * Parts are keyed by name, and pose() reuses the same display for the same name, so every part
     * name must be unique within one pose.
     */
    private final Map<String, BlockDisplay> parts = new LinkedHashMap<>();
    /**
     * Distance moved per tick(); with the default speed it is 7.127 / 20 ≈ .356.
     */
    private final double step;
    private double x;
    private double z;
    /**
     * Vertical offset of the whole body above FEET, eased toward obstacleHeight().
     */
    private double lift;
    private int age;
    /**
     * +1 moves along +Z with yaw 0; -1 moves along -Z with yaw 180, which also mirrors every
     * part's model offsets.
     */
    private int direction = 1;
    private boolean removed;

    LevelBangCrawler(BackroomsPlugin plugin, World world, UUID runner, int center, double z,
                     int length, NamespacedKey key) {
        this.world = world;
        this.runner = runner;
        this.center = center;
        this.z = z;
        this.x = center + .5;
        this.length = length;
        this.key = key;
        double configured = plugin.getConfig().getDouble("level-bang.crawler-speed-blocks-per-second", DEFAULT_SPEED);
        // Finite values are clamped to 1..20 blocks per second before dividing by 20, so step
        // ranges from .05 to 1; NaN or infinity falls back to the default.
        this.step = (Double.isFinite(configured) ? Math.clamp(configured, 1, 20) : DEFAULT_SPEED) / 20;
        this.anchor = world.spawn(location(), Interaction.class, entity -> {
            mark(entity);
            entity.setInteractionWidth(6.8f);
            entity.setInteractionHeight(2.8f);
            entity.setResponsive(false);
            entity.setInvulnerable(true);
        });
        // Posing here, at age 0, spawns every part before the first tick.
        pose();
    }

    private Location location() {
        return new Location(world, x, LevelBangGenerator.FEET + lift, z, direction == 1 ? 0 : 180, 0);
    }

    private void mark(Entity entity) {
        // The runner's UUID is stored as a string so other code can recognise this creature's
        // entities by the key.
        entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, runner.toString());
        entity.setPersistent(false);
        entity.setGravity(false);
        entity.setSilent(true);
    }

    boolean valid() {
        // False after remove(), and also once the anchor entity itself is gone.
        return !removed && anchor.isValid();
    }

    void tick(Player target) {
        if (!valid()) return;
        age++;
        // A 6-block dead zone stops the creature from turning around while the target stays near
        // its middle.
        if (target.getZ() < z - 6) direction = -1;
        else if (target.getZ() > z + 6) direction = 1;
        double desiredX = Math.clamp(target.getX(), center - .35, center + 1.35);
        // With the default step (.356), half of it is .178, so the cap of .07 applies.
        double maxStrafe = Math.min(.07, step * .5);
        double strafe = Math.clamp(desiredX - x, -maxStrafe, maxStrafe);
        x += strafe;
        // The forward part is sqrt(step² − strafe²), so the total move per tick stays equal to
        // step; for example, step .356 with strafe .07 gives ≈ .349 forward. z stays 3 blocks
        // inside the lane ends.
        z = Math.clamp(z + direction * Math.sqrt(step * step - strafe * strafe), 3, length - 3);

        if (age % 2 == 0) {
            double desiredLift = obstacleHeight();
            // Lift changes by at most .16 every second tick, so rising from 0 to the 2-block cap
            // takes 13 updates, or 26 ticks.
            lift += Math.clamp(desiredLift - lift, -.16, .16);
            pose();
        }
        // The anchor moves every tick, while the displays follow only inside pose(), every second
        // tick; their 2-tick teleport duration smooths the gap.
        anchor.teleport(location());

        if (age % 20 == 0) {
            target.playSound(location(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 1.1f, .55f);
            target.playSound(location(), Sound.ENTITY_SPIDER_STEP, SoundCategory.HOSTILE, 1.3f, .55f);
        }
        // The box spans 7 blocks across, 5.8 blocks behind and 2.8 blocks ahead of the facing
        // direction, covering the body from tail to jaw, and its height grows with lift.
        BoundingBox hit = new BoundingBox(
            x - 3.5,
            LevelBangGenerator.FEET,
            z - (direction == 1 ? 5.8 : 2.8),
            x + 3.5,
            LevelBangGenerator.FEET + lift + 2.9,
            z + (direction == 1 ? 2.8 : 5.8)
        );
        // Damage lands only on the same 20-tick beat as the sounds, and only if the target is the
        // runner, in the same world, and overlapping the box; the anchor is the damage source.
        if (age % 20 == 0 && target.getUniqueId().equals(runner) && target.getWorld().equals(world)
            && hit.overlaps(target.getBoundingBox())) target.damage(6, anchor);
    }

    private double obstacleHeight() {
        // Highest solid block in the two layers above the floor around the body, capped at two blocks.
        double maxHeight = 0;
        // The scan covers 5.2 blocks across and runs from 5.8 blocks behind to 12 blocks ahead, so
        // the body starts rising before it reaches an obstacle. For example, at x = 16.5 it reads
        // columns 13 to 19.
        for (int px = (int) Math.floor(x - 2.6); px <= (int) Math.floor(x + 2.6); px++) {
            for (int pz = (int) Math.floor(z - (direction == 1 ? 5.8 : 12)); pz <= (int) Math.floor(z + (direction == 1 ? 12 : 5.8)); pz++) {
                // Shifting by 4 turns a block coordinate into a chunk coordinate, also for
                // negative values; columns in unloaded chunks are skipped rather than loaded.
                if (!world.isChunkLoaded(px >> 4, pz >> 4)) continue;
                for (int py = LevelBangGenerator.FEET; py < LevelBangGenerator.FEET + 2; py++) {
                    Block block = world.getBlockAt(px, py, pz);
                    // The block's collision top is used, so a bottom slab on the floor counts as
                    // .5 and a full block one layer up counts as 2.
                    if (!block.isPassable()) maxHeight = Math.max(maxHeight, block.getBoundingBox().getMaxY() - LevelBangGenerator.FEET);
                }
            }
        }
        return Math.min(2, maxHeight);
    }

    /**
     * Parts are laid out in model space with +Z as forward, relative to the anchor location.
     * Because pose() runs on even ages, the gait term age * .3 advances .6 per call.
     */
    private void pose() {
        float phase = (float) Math.sin(age * .3);
        float snarl = (float) Math.sin(age * .15) * .035f;
        float breath = (float) Math.sin(age * .6) * .06f;

        box("torso", HIDE, -1.25f, 1.0625f + breath, -3.625f, 2.5f, 1.0625f, 3.25f);
        box("chest", MUSCLE, -1.375f, 1.1875f + breath, -1.5f, 2.75f, .875f, 1.125f);
        box("hump", HIDE, -.9375f, 2.0625f + breath, -3.125f, 1.875f, .375f, 1.875f);
        box("abdomen", HIDE, -.8125f, .8125f + breath, -5.375f, 1.625f, .875f, 2f);
        box("tail", Material.GRAY_CONCRETE, -.5f, .75f + breath, -5.75f, 1f, .5f, .8125f);
        box("belly", Material.BLACK_TERRACOTTA, -.8125f, .9375f + breath, -3.3125f, 1.625f, .3125f, 2.625f);
        for (int i = 0; i < 6; i++) {
            box("spine" + i, BONE, -.125f, 2.1875f + breath, -3.8125f + i * .5625f, .25f, .3125f, .3125f);
            for (int side : new int[]{-1, 1}) {
                box("rib" + side + ":" + i, BONE, side < 0 ? -1.3125f : 1.1875f, 1.3125f + breath, -3.375f + i * .5f, .125f, .625f, .125f);
            }
        }
        box("neck", MUSCLE, -.625f, 1.375f + breath, -.5f, 1.25f, .75f, 1.375f);
        // The jaw opening swings between .125 and .3125 blocks.
        float jaw = .125f + (.5f + .5f * (float) Math.sin(age * .12)) * .1875f;
        // The body bob comes first, then a nod by snarl about the hinge point (0, 1.5, .75); every
        // head part is built on this matrix, so they all move together.
        Matrix4f linked = new Matrix4f()
            .translation(0, breath, 0)
            .translate(0, 1.5f, .75f)
            .rotateX(snarl)
            .translate(0, -1.5f, -.75f);
        headBox("skull", linked, MUSCLE, -.9375f, 1.4375f, .625f, 1.875f, 1.1875f, 1.5f);
        headBox("crown", linked, HIDE, -.75f, 2.5625f, .8125f, 1.5f, .1875f, 1.0625f);
        headBox("brow", linked, HIDE, -1f, 2.1875f, 2f, 2f, .25f, .3125f);
        headBox("mouth", linked, Material.BLACK_CONCRETE, -.75f, 1.0625f - jaw, 2.125f, 1.5f, .6875f + jaw, .25f);
        headBox("throat", linked, Material.BLACK_TERRACOTTA, -.5f, 1.1875f - jaw, 2.390625f, 1f, .375f, .0625f);
        headBox("jaw", linked, MUSCLE, -.875f, .9375f - jaw, 1f, 1.75f, .25f, 1.5f);
        for (int side : new int[]{-1, 1}) {
            float eye = side < 0 ? -.8125f : .25f;
            headBox("cheek" + side, linked, HIDE, side < 0 ? -1f : .8125f, 1.4375f, 1.8125f, .1875f, .6875f, .5f);
            headBox("hinge" + side, linked, MUSCLE, side < 0 ? -.9375f : .75f, 1f - jaw, 1f, .1875f, .6875f + jaw, .5625f);
            headBox("socket" + side, linked, Material.BLACK_CONCRETE, eye, 1.875f, 2.125f, .5625f, .3125f, .125f);
            headBox("eye" + side, linked, Material.RED_CONCRETE, eye + .1875f, 1.9375f, 2.265625f, .1875f, .125f, .0625f);
            // Full block and sky light keeps the eyes glowing in the dark corridor.
            parts.get("eye" + side).setBrightness(new Display.Brightness(15, 15));

            float swingX = phase * side;
            Vector3f shoulder = v(side * 1.18f, 1.65f + breath, -.3f);
            Vector3f elbow = v(side * 2.85f, .8f + Math.max(0, swingX) * .38f, .3f + swingX * .68f);
            Vector3f paw = v(side * 3.1f, .18f + Math.max(0, swingX) * .5f, 1.4f + swingX * .88f);
            // The paw is sampled at its world position; multiplying both axes by direction matches
            // the 180° yaw. Subtracting lift lets the paw rest on the block beneath it however
            // high the body is lifted.
            paw.y += supportHeight(x + direction * paw.x, z + direction * paw.z) - (float) lift;
            limb("arm_upper" + side, shoulder, elbow, .52f);
            limb("arm_lower" + side, elbow, paw, .4f);
            joint("shoulder" + side, shoulder, .625f);
            joint("elbow" + side, elbow, .5f);
            box("hand" + side, Material.GRAY_TERRACOTTA, paw.x - .32f, paw.y - .12f, paw.z - .25f, .64f, .25f, .65f);
            for (int claw = 0; claw < 3; claw++) {
                box("claw" + side + ":" + claw, Material.POLISHED_BLACKSTONE,
                    paw.x - .27f + claw * .21f, paw.y - .12f, paw.z + .38f, .12f, .14f, .64f);
            }

            float legSwing = phase * side;
            Vector3f hip = v(side * .85f, 1.1f + breath, -4.5f);
            // The legs use -legSwing, so each hind leg swings opposite to the front leg on the
            // same side.
            Vector3f knee = v(side * 2.18f, .52f + Math.max(0, -legSwing) * .25f, -4f - legSwing * .48f);
            Vector3f foot = v(side * 2.6f, .17f + Math.max(0, -legSwing) * .3f, -5.15f - legSwing * .62f);
            foot.y += supportHeight(x + direction * foot.x, z + direction * foot.z) - (float) lift;
            limb("leg_upper" + side, hip, knee, .6f);
            limb("leg_lower" + side, knee, foot, .43f);
            joint("hip" + side, hip, .6875f);
            joint("knee" + side, knee, .5f);
            box("foot" + side, Material.GRAY_TERRACOTTA, foot.x - .31f, foot.y - .12f, foot.z - .25f, .62f, .24f, 1f);
        }

        for (int tooth = 0; tooth < 7; tooth++) {
            float tx = -.6875f + tooth * .21875f;
            headBox("tooth_top" + tooth, linked, BONE, tx, 1.4375f - (tooth % 2) * .0625f, 2.390625f, .125f, .3125f + (tooth % 2) * .0625f, .125f);
            headBox("tooth_bottom" + tooth, linked, BONE, tx, 1.125f - jaw, 2.453125f, .125f, .1875f, .125f);
        }

        // Every part shares the anchor location and yaw; only its transformation matrix sets its
        // offset.
        for (BlockDisplay part : parts.values()) if (part.isValid()) part.teleport(location());
    }

    private float supportHeight(double sampleX, double sampleZ) {
        float support = 0;
        // Returns 0 when the column's chunk is not loaded.
        if (!world.isChunkLoaded((int) Math.floor(sampleX) >> 4, (int) Math.floor(sampleZ) >> 4)) return support;
        for (int y = LevelBangGenerator.FEET; y < LevelBangGenerator.FEET + 2; y++) {
            Block block = world.getBlockAt((int) Math.floor(sampleX), y, (int) Math.floor(sampleZ));
            if (!block.isPassable()) support = Math.max(support, (float) (block.getBoundingBox().getMaxY() - LevelBangGenerator.FEET));
        }
        return support;
    }

    private static final Material HIDE = Material.GRAY_TERRACOTTA;
    private static final Material MUSCLE = Material.LIGHT_GRAY_TERRACOTTA;
    private static final Material BONE = Material.BONE_BLOCK;

    private static Vector3f v(float x, float y, float z) { return new Vector3f(x, y, z); }

    private void headBox(String name, Matrix4f head, Material material, float x, float y, float z,
                          float width, float height, float depth) {
        // The head matrix is copied so that translate and scale do not change the shared matrix
        // used by the other head parts.
        transform(name, material, new Matrix4f(head).translate(x, y, z).scale(width, height, depth));
    }

    private void joint(String name, Vector3f position, float size) {
        box(name, HIDE, position.x - size / 2, position.y - size / 2, position.z - size / 2, size, size, size);
    }

    private void limb(String name, Vector3f from, Vector3f to, float thickness) {
        Vector3f delta = new Vector3f(to).sub(from);
        float length = delta.length();
        // A unit cube is rotated so that its +Y axis points from 'from' to 'to', then stretched to
        // the limb's length.
        Quaternionf rotation = new Quaternionf().rotationTo(v(0, 1, 0), delta.normalize());
        // The thickness is rounded to sixteenths, for example .52 × 16 = 8.32 → 8 → .5, and the
        // translate that follows centres the cross-section on the axis.
        float scaledThickness = Math.round(thickness * 16) / 16f;
        transform(name, MUSCLE, new Matrix4f()
            .translation(from)
            .rotate(rotation)
            .translate(-scaledThickness / 2, 0, -scaledThickness / 2)
            .scale(scaledThickness, length, scaledThickness));
    }

    private void box(String name, Material material, float x, float y, float z,
                     float width, float height, float depth) {
        transform(name, material, new Matrix4f().translation(x, y, z).scale(width, height, depth));
    }
    private void transform(String name, Material material, Matrix4f transform) {
        // A display is spawned only the first time its name appears, so its material is fixed then
        // and later calls cannot change it. Both durations are 2 ticks to match the pose cadence.
        BlockDisplay part = parts.computeIfAbsent(name, ignored -> world.spawn(location(), BlockDisplay.class, spawned -> {
            mark(spawned);
            spawned.setBlock(material.createBlockData());
            spawned.setInvulnerable(true);
            spawned.setViewRange(2.5f);
            spawned.setDisplayWidth(18);
            spawned.setDisplayHeight(8);
            spawned.setTeleportDuration(2);
            spawned.setInterpolationDuration(2);
            spawned.setShadowRadius(0);
            spawned.setShadowStrength(0);
        }));
        if (part.isValid()) {
            // A delay of 0 starts the new transformation's interpolation right away.
            part.setInterpolationDelay(0);
            part.setTransformationMatrix(transform);
        }
    }

    void remove() {
        // The flag is set first, so valid() is false and tick() stops posing, which would
        // otherwise spawn the parts again.
        removed = true;
        anchor.remove();
        parts.values().forEach(BlockDisplay::remove);
        parts.clear();
    }
}
