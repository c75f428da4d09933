/*
 * Drives one shared server through text commands and ticks to check the plugin's Level 0 and
 * Poolrooms creatures: ring spawning up to a per-player cap, hunting through walls, searching a
 * last-seen spot, the display rig that follows each mob, avatar animations, pack-player hits, and
 * kill drops. The server starts once, with random spawning off and a fixed 6-block ring, so
 * creatures appear only through the spawn helper or where a test raises the chance and restores
 * it. After each test, clear quits every player and removes every Mob in both worlds, so each test
 * begins with nobody online.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityManagerTest {
    /**
     * Started once in start and closed once in stop; every test and helper reads it.
     */
    private static StandIn server;
    private static World levelZero;

    @BeforeAll
    static void start() {
        // Checks every 20 ticks (hunting decisions every 6); the spawn ring is round(6 × 1.75) = 11 to 12 blocks.
        server = StandIn.start(Map.of("entities.check-interval-ticks", 20, "entities.spawn-chance-per-player", 0.0,
                "entities.maximum-near-each-player", 1, "entities.minimum-distance", 6, "entities.maximum-distance", 6,
                "sounds.entity-ambient-chance", 0.0, "level-bang.enabled", false));
        levelZero = server.plugin().levelZero();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @AfterEach
    void clear() {
        // Players leave through the quit command, so spawn must rejoin Tom at the start of each
        // test.
        for (Player player : Bukkit.getServer().getOnlinePlayers()) server.run("quit " + player.getName());
        for (World world : List.of(levelZero, server.plugin().poolrooms())) {
            // Only Mob entities are removed here; rig parts and dropped items are left to the
            // plugin and the following tick.
            for (Entity entity : world.getEntities()) if (entity instanceof Mob) entity.remove();
        }
        server.run("tick");
    }

    /**
     * The entity_kind key in the persistent data container marks the plugin's creatures, so any
     * other Mob is skipped. The list keeps world.getEntities order, which spawn relies on to find
     * the newest creature last.
     */
    private static List<Mob> mobs(World world) {
        NamespacedKey kind = new NamespacedKey(server.plugin(), "entity_kind");
        return world.getEntities().stream().filter(entity -> entity instanceof Mob
                && entity.getPersistentDataContainer().has(kind)).map(Mob.class::cast).toList();
    }

    /**
     * A rig part is any entity whose entity_visual_owner string equals the mob's UUID. The search
     * covers only Level 0, so a Poolrooms mob would show an empty rig.
     */
    private static List<Entity> rig(Mob mob) {
        NamespacedKey owner = new NamespacedKey(server.plugin(), "entity_visual_owner");
        return levelZero.getEntities().stream().filter(entity -> mob.getUniqueId().toString()
                .equals(entity.getPersistentDataContainer().get(owner, PersistentDataType.STRING))).toList();
    }

    /**
     * Ticks at most the given count and stops early once done holds, then asserts it;
     * tickUntil(60, …) fails if the condition is still false after 60 ticks.
     */
    private static void tickUntil(int ticks, BooleanSupplier done) {
        for (int tick = 0; tick < ticks && !done.getAsBoolean(); tick++) server.run("tick");
        assertTrue(done.getAsBoolean());
    }

    /** Tom, an op in creative mode (no prey), spawns the kind there and comes back to Level 0's spawn. */
    private static Mob spawn(String kind, String place) {
        if (Bukkit.getPlayer("Tom") == null) server.run("join Tom op", "gamemode creative", "/backrooms enter");
        server.run("tp " + place, "/backrooms spawn " + kind, "tp 3.5 60 4.5");
        // Assumes the creature just spawned is the last of the plugin's creatures in entity order.
        return mobs(levelZero).getLast();
    }

    @Test
    void spawnsInTheRingAroundSurvivalPlayersUpToTheCap() {
        // 10 × 1/3 × 0.5 is clamped to a certain spawn at each check.
        server.plugin().getConfig().set("entities.spawn-chance-per-player", 10.0);
        // The finally block puts the chance back to 0 even when an assertion fails, because the
        // server is shared with the later tests.
        try {
            // Sixty creative ticks cover three 20-tick checks, and none of them spawns, because a
            // creative player is not prey.
            server.run("join Sam", "gamemode creative", "/backrooms enter", "tick 60");
            assertTrue(mobs(levelZero).isEmpty());
            server.run("gamemode survival");
            tickUntil(60, () -> !mobs(levelZero).isEmpty());
            // From the centre of Sam's block, after the mob's first step.
            Location at = mobs(levelZero).getFirst().getLocation();
            double distance = Math.hypot(at.getX() - 3.5, at.getZ() - 4.5);
            // Only horizontal distance is measured. The bounds 9.5 to 13.5 allow for the
            // 11-to-12-block ring plus the mob's first step.
            assertTrue(distance > 9.5 && distance < 13.5, "distance " + distance);
            assertEquals(60.0, at.getY());
            server.run("tick 20");
            // The cap of one nearby entity holds at the next check; the Poolrooms spawn on their fixed floor.
            assertEquals(1, mobs(levelZero).size());
            // Sam moves to the Poolrooms and leaves the Level 0 creature behind, so that world's
            // cap is counted on its own.
            server.run("/backrooms poolrooms");
            tickUntil(60, () -> !mobs(server.plugin().poolrooms()).isEmpty());
            // 49 is the Poolrooms floor height that Sam also lands on.
            assertEquals(49.0, mobs(server.plugin().poolrooms()).getFirst().getLocation().getY());
        } finally {
            server.plugin().getConfig().set("entities.spawn-chance-per-player", 0.0);
        }
    }

    @Test
    void aSmilerHuntsThroughWallsAndItsStrikeBringsDarkness() {
        // Eight blocks east of Tom's return spot at 3.5 60 4.5, which the next line requires to be
        // out of sight.
        Mob smiler = spawn("smiler", "11.5 60 4.5");
        Player tom = Bukkit.getPlayer("Tom");
        assertFalse(smiler.hasLineOfSight(tom));
        server.run("gamemode survival");
        tickUntil(60, () -> tom.getHealth() < 20);
        assertEquals(tom, smiler.getTarget());
        // Health falls from 20 to 12 on the first tick that shows any loss, so the strikes landed
        // on that tick deal 8.
        assertEquals(12, tom.getHealth());
        assertTrue(tom.getActivePotionEffects().stream().anyMatch(effect -> effect.getType() == PotionEffectType.DARKNESS));
    }

    @Test
    void bacteriaThatLoseSightOfTheirPreySearchWhereTheySawItLast() {
        // Tom is later moved to -8.5 60 9.5, on the same z, 26 blocks west of this spot.
        Mob bacteria = spawn("bacteria", "17.5 60 9.5");
        Player tom = Bukkit.getPlayer("Tom");
        // Six ticks hold one hunting decision, which sees Tom down the hall.
        server.run("tp -8.5 60 9.5", "gamemode survival", "tick 6");
        assertEquals(tom, bacteria.getTarget());
        // On the floor above: still within its awareness, out of its sight.
        server.run("tp -8.5 66 9.5", "tick 120");
        // After 120 ticks out of sight, the bacteria have dropped their target.
        assertNull(bacteria.getTarget());
        Location seen = new Location(levelZero, -8.5, 60, 9.5);
        // A squared distance under 25 means the bacteria stand within 5 blocks of where they last
        // saw Tom.
        assertTrue(bacteria.getLocation().distanceSquared(seen) < 25, "at " + bacteria.getLocation().getX());
    }

    @Test
    void rigPartsFollowTheirMobAndTurnSmoothlyAndABrokenRigIsRebuilt() {
        Mob duller = spawn("duller", "3.5 60 4.5");
        List<Entity> parts = rig(duller);
        // A duller's rig has 10 parts.
        assertEquals(10, parts.size());
        duller.getPathfinder().moveTo(duller.getPathfinder().findPath(new Location(levelZero, 8.5, 60, 4.5)), 1.0);
        for (int tick = 0; tick < 8; tick++) {
            Location before = duller.getLocation();
            server.run("tick");
            // Each part equals the position the mob had before the tick, so the rig is placed
            // before the mob's own movement in each tick.
            for (Entity part : parts) assertEquals(0.0, part.getLocation().distanceSquared(before));
            float yaw = parts.getFirst().getLocation().getYaw();
            // Tom, and so the mob, faced 180° at the spawn; walking east is 270°.
            if (tick == 1) assertTrue(yaw > 190 && yaw < 260, "yaw " + yaw);
        }
        parts.getFirst().remove();
        server.run("tick");
        // Removing one part makes every part of the rig invalid on the next tick.
        assertTrue(parts.stream().noneMatch(Entity::isValid));
        // The same tick builds a complete 10-part rig again.
        assertEquals(10, rig(duller).size());
        duller.remove();
        server.run("tick");
        // Once the mob is gone, one tick removes its whole rig.
        assertTrue(rig(duller).isEmpty());
    }

    @Test
    void aFacelingsAvatarFlinchesWhenHurtAndSwingsWhenItStrikes() throws ReflectiveOperationException {
        Mob faceling = spawn("faceling", "3.5 60 6.5");
        Entity avatar = rig(faceling).stream().filter(Mannequin.class::isInstance).findFirst().orElseThrow();
        // The stand-in records each animation the avatar plays, with its tick.
        Field settings = Entity.class.getDeclaredField("settings");
        settings.setAccessible(true);
        // The map is live, so entries added by later ticks show up without reading the field
        // again.
        Map<?, ?> played = (Map<?, ?>) settings.get(avatar);
        // Damage and attack events come after the tick's animation run, so the next run plays them.
        server.run("hit " + faceling.getUniqueId(), "tick");
        assertTrue(played.containsKey("last_hurt_animation"));
        Player tom = Bukkit.getPlayer("Tom");
        server.run("gamemode survival");
        tickUntil(60, () -> tom.getHealth() < 20);
        // The swing from the strike is played on the following tick, as the hurt animation was.
        server.run("tick");
        assertTrue(played.containsKey("last_swing"));
        // Tom comes back with this health in the next test.
        tom.setHealth(20);
    }

    @Test
    void packPlayersStrikeThroughTheHitboxByTheirCharge() {
        Mob smiler = spawn("smiler", "3.5 60 8.5");
        // The hit targets the rig's Interaction part rather than the mob itself.
        String hit = "hit " + rig(smiler).stream().filter(Interaction.class::isInstance).findFirst().orElseThrow().getUniqueId();
        server.run("pack loaded", hit, hit);
        // A full charge deals the base 1, an immediate second one 0.2 + 0.8 × 0.1².
        assertEquals(34 - 1 - 0.208, smiler.getHealth(), 1e-6);
        // Ann has not run pack loaded, and her hit on the same hitbox is cancelled.
        assertTrue(server.run("join Ann", "gamemode creative", "/backrooms enter", hit).contains("(attack cancelled)"));
        // 32.792 equals 34 − 1 − 0.208, so Ann's cancelled hit changed nothing.
        assertEquals(32.792, smiler.getHealth(), 1e-6);
    }

    @Test
    void deathsDropOnlyBackroomsItemsAndAPlayersKillMakesAHunter() {
        // Sixty deaths from damage with no player source yield enough drops to see both kinds, and
        // they leave the hunter achievement unearned.
        for (int kill = 0; kill < 60; kill++) spawn("still_life", "3.5 60 4.5").damage(100);
        assertTrue(server.run("/backrooms achievements").contains("[ ] Yer a Hunter"));
        List<ItemStack> drops = levelZero.getEntities().stream().filter(Item.class::isInstance)
                .map(item -> ((Item) item).getItemStack()).toList();
        ItemStack scrap = BackroomsItems.soggyCarpetScrap(1);
        assertTrue(drops.stream().allMatch(drop -> BackroomsItems.isAlmondWater(drop) || drop.isSimilar(scrap)));
        // Every drop is almond water or a carpet scrap, and both kinds appear at least once.
        assertTrue(drops.stream().anyMatch(BackroomsItems::isAlmondWater) && drops.stream().anyMatch(scrap::isSimilar));

        Mob stillLife = spawn("still_life", "3.5 60 4.5");
        String hit = "hit " + stillLife.getUniqueId();
        // A non-lethal hit plays the player hurt sound to Tom at pitch 0.58.
        assertTrue(server.run(hit).contains("[Tom] sound: minecraft:entity.player.hurt 0.58"));
        // At 0.1 health, the next hit is the killing blow.
        stillLife.setHealth(0.1);
        String death = server.run(hit);
        assertTrue(death.contains("Achievement Get! [Yer a Hunter]") && death.contains("sound: minecraft:entity.player.death 0.72"));
        // The killing blow plays only the death sound, not the hurt sound as well.
        assertFalse(death.contains("entity.player.hurt"));
        // The dead creature's rig is already gone.
        assertTrue(rig(stillLife).isEmpty());
    }
}
