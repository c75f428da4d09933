/*
 * Tests the plugin's ambience on one server that all three tests share. Two players enter Level 0,
 * and only the second reports the resource pack loaded. Entity spawning and all four ambience
 * chances start at zero, so only what a test turns on can fire. Each test moves both players
 * first, raises one chance in the live config, ticks the server and matches the printed sound
 * lines or block changes. The after-each hook sets every chance back to zero, so a chance left on
 * cannot spill into the next test.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ann plays without the resource pack, Bea with it. */
class AmbienceTest {
    /**
     * Addressed by index through chance(): 0 is the flicker, 1 the outage, 2 the distant help call
     * and 3 the false player sound.
     */
    private static final List<String> CHANCES = List.of("lighting.flicker-chance-per-player",
            "lighting.power-outage-chance", "sounds.distant-help-chance", "sounds.false-player-chance-per-player");
    /**
     * The pattern starts at the closing bracket, so a player name put in front, as in "Ann" +
     * FALSE_SOUND, matches that player's line by find() without the opening bracket.
     */
    private static final String FALSE_SOUND = "] sound: minecraft:(block.wool.step|entity.generic.eat|block.chest.open|block.wooden_door)";
    private static StandIn server;

    @BeforeAll
    static void start() {
        server = StandIn.start(Map.of("entities.spawn-chance-per-player", 0.0, CHANCES.get(0), 0.0, CHANCES.get(1), 0.0,
                CHANCES.get(2), 0.0, CHANCES.get(3), 0.0));
        // The pack answer comes right after the second join, so only that player plays with the
        // pack; the first player never answers the offer.
        server.run("join Ann", "/backrooms enter", "join Bea", "pack loaded", "/backrooms enter");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @AfterEach
    void calm() {
        // The chances are written straight into the live config with no reload, the same way
        // chance() raises them, so the tests rely on the plugin reading each chance when it rolls.
        for (String chance : CHANCES) server.plugin().getConfig().set(chance, 0.0);
    }

    private static void chance(int which, double value) {
        server.plugin().getConfig().set(CHANCES.get(which), value);
    }

    /**
     * A froglight that has turned off reads as smooth stone, so this counts how many of the
     * collected lights are dark right now.
     */
    private static long dark(List<Block> lights) {
        return lights.stream().filter(light -> light.getType() == Material.SMOOTH_STONE).count();
    }

    /** What was printed until the condition held, ticking at most a minute's ambience interval. */
    private static String tickUntil(BooleanSupplier done) {
        StringBuilder printed = new StringBuilder();
        // The loop stops as soon as the condition holds, after at most 60 ticks, and keeps the
        // output of every tick it ran.
        for (int tick = 0; tick < 60 && !done.getAsBoolean(); tick++) printed.append(server.run("tick"));
        // Checked again after the loop, so a condition that never held fails the test instead of
        // returning partial output.
        assertTrue(done.getAsBoolean());
        return printed.toString();
    }

    private static String place(String ann, String bea) {
        // Each argument is an "x y z world" target, and "as" switches which player the next
        // commands act for, so the second player stays selected afterwards.
        return server.run("as Ann", "tp " + ann, "as Bea", "tp " + bea);
    }

    @Test
    void humAndDripsAreCustomSoundsWithAVanillaFallbackWithoutThePack() {
        place("3.5 60 4.5 backrooms_level_0", "3.5 60 4.5 backrooms_level_0");
        String hum = server.run("tick 200");
        // Without the pack, the custom hum at 0.36 is followed at once by the vanilla beacon
        // fallback at half that volume, 0.18.
        assertTrue(hum.contains("[Ann] sound: backrooms:ambient.level_zero_hum 0.36 1.0\n[Ann] sound: minecraft:block.beacon.ambient 0.18 1.0"));
        assertTrue(hum.contains("[Bea] sound: backrooms:ambient.level_zero_hum 0.36 1.0") && !hum.contains("[Bea] sound: minecraft:block.beacon"));
        place("8.5 49 8.5 backrooms_poolrooms", "8.5 49 8.5 backrooms_poolrooms");
        String drips = server.run("tick 400");
        // The dripping plays at full volume, and its fallback, the underwater loop, plays at 0.18.
        assertTrue(drips.contains("[Ann] sound: backrooms:ambient.poolrooms_dripping 1.0 1.0\n[Ann] sound: minecraft:ambient.underwater.loop 0.18 1.0"));
        assertTrue(drips.contains("[Bea] sound: backrooms:ambient.poolrooms_dripping 1.0 1.0") && !drips.contains("[Bea] sound: minecraft:ambient"));
    }

    @Test
    void falsePlayerSoundsFindOnlyLonePlayersAndHelpCallsEndInAScreech() {
        // The two players start 3 blocks apart, which counts as together.
        place("3.5 60 4.5 backrooms_level_0", "3.5 60 7.5 backrooms_level_0");
        chance(3, 1.0);
        // A certain roll still gives no false sound for 60 ticks while the players are together.
        assertFalse(Pattern.compile(FALSE_SOUND).matcher(server.run("tick 60")).find());
        // The second player is still selected from place(), so this moves that player 57 blocks
        // east, from x 3.5 to 60.5, leaving both players alone.
        server.run("tp 60.5 60 4.5");
        // A footstep can sound a tick after the interval.
        String apart = server.run("tick 61");
        assertTrue(Pattern.compile("Ann" + FALSE_SOUND).matcher(apart).find() && Pattern.compile("Bea" + FALSE_SOUND).matcher(apart).find());
        chance(3, 0.0);
        chance(2, 1.0);
        // Any number of lines may come between the hurt cry and the screech, but both must reach
        // the first player, in that order.
        assertTrue(Pattern.compile("\\[Ann] sound: minecraft:entity.wandering_trader.hurt 0.78 0.52\n(.*\n)*\\[Ann] sound: minecraft:entity.fox.screech 0.22 0.61")
                .matcher(server.run("tick 65")).find());
    }

    @Test
    void flickersTurnAFroglightOffBrieflyAndOutagesComeByChance() {
        // The second player goes to the poolrooms, so only the first player is in Level 0.
        place("3.5 60 4.5 backrooms_level_0", "8.5 49 8.5 backrooms_poolrooms");
        World levelZero = server.plugin().levelZero();
        // A ceiling of lights within Ann's 14 blocks lets the flicker's random probes find one at once.
        List<Block> lights = new ArrayList<>();
        // Covers x from -23 to 29 and z from -22 to 30, which is 26 blocks each way around the
        // spawn column at 3, 4, on both ceiling layers.
        for (int x = -23; x <= 29; x++) for (int z = -22; z <= 30; z++) for (int y = 62; y <= 63; y++) {
            Block block = levelZero.getBlockAt(x, y, z);
            // Only the top layer within 14 blocks of the spawn column becomes froglight, a 29 by
            // 29 square.
            if (y == 63 && Math.abs(x - 3) <= 14 && Math.abs(z - 4) <= 14) block.setType(Material.OCHRE_FROGLIGHT);
            // Collects every froglight within a 26-block circle, including those on either layer
            // that were there before, so dark() also sees lights the square does not cover.
            if ((x - 3) * (x - 3) + (z - 4) * (z - 4) <= 26 * 26 && block.getType() == Material.OCHRE_FROGLIGHT) lights.add(block);
        }
        chance(0, 1.0);
        tickUntil(() -> dark(lights) > 0);
        // The flicker chance is switched off on the very tick a light went dark, so at that moment
        // exactly one light should be dark.
        chance(0, 0.0);
        assertEquals(1, dark(lights));
        // Six ticks are enough for the flickered light to come back on.
        server.run("tick 6");
        assertEquals(0, dark(lights));
        chance(1, 1.0);
        String outage = tickUntil(() -> dark(lights) > 0);
        chance(1, 0.0);
        // One outage darkens every collected light at once, not one at a time.
        assertEquals(lights.size(), dark(lights));
        assertTrue(outage.contains("[Ann] stop sound: backrooms:ambient.level_zero_hum\n[Ann] sound: minecraft:block.beacon.deactivate"));
        // Its end is OutageTest's; here it only has to be over before the next test.
        server.run("tick 60");
    }
}
