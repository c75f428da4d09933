/*
 * Tests Level !, a chase level reached by test command or by death in Level 0, sharing one server
 * whose death chance is certain and whose creatures are off. A run takes and keeps the player's
 * inventory, blocks every other way out, and ends either at the far double doors, which return the
 * player and their items to Level 0, or at a second death.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LevelBangTest {
    /**
     * The inventory line for slot 6 after /backrooms eggs; finding it again shows the items were
     * returned.
     */
    private static final String EGGS = "  6: wither_skeleton_spawn_egg x1 \"Bacteria Spawn Egg\"\n";
    private static StandIn server;

    @BeforeAll
    static void start() {
        // With a death chance of 1.0, every death in Level 0 starts a run.
        server = StandIn.start(Map.of("level-bang.death-chance", 1.0, "entities.enabled", false));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void testRunHoldsTheInventoryUntilThePlayerOpensTheirDoor() {
        // Alex is not an op and is refused.
        assertTrue(server.run("join Alex", "/backrooms levelbang test")
                .contains("[Alex] You do not have permission to manage Level !."));
        String entered = server.run("join Steve op", "/backrooms eggs", "/backrooms enter", "/backrooms levelbang test", "inv", "where");
        assertTrue(entered.contains("[Steve] title: LEVEL ! / RUN. Reach the double doors."), entered);
        assertTrue(entered.endsWith("Steve holds slot 0; health 20.0, level 0, survival\nSteve at 0.5 64.0 12.0 in backrooms_level_bang\n"), entered);

        // After 80 ticks, both a teleport to Level 0 and /backrooms leave are refused, and using
        // the door from the hall's start does nothing.
        String running = server.run("tick 80", "entities 30", "/backrooms levelbang status", "tp 3 60 4 backrooms_level_0", "/backrooms leave", "use 0 64 320", "where");
        assertTrue(running.contains("data: backroomslevelzero:level_bang_horde"), running);
        assertTrue(running.contains("[Steve] Level !: enabled; natural death chance 100%; current run RUNNING."));
        assertTrue(running.contains("The teleport of Steve was cancelled"));
        assertTrue(running.contains("[Steve] Reach the double doors first."));
        // The door is out of reach from the start of the hall.
        assertTrue(running.endsWith("Steve at 0.5 64.0 12.0 in backrooms_level_bang\n"), running);

        // From z 317, the door at z 320 is in reach; using it returns Steve to Level 0's spawn
        // with the eggs back, after which recover finds no run.
        String back = server.run("walk 0.5 64 317", "use 0 64 320", "where", "inv", "/backrooms levelbang recover");
        assertTrue(back.contains("[Steve] You wrench the door open—and wake where you fell."), back);
        assertTrue(back.contains("Steve at 3.5 60.0 4.5 in backrooms_level_0\n"));
        assertTrue(back.contains(EGGS));
        assertTrue(back.contains("[Steve] There is no Level ! run to recover you from right now."));
    }

    @Test
    void aDeathInLevelZeroStartsARunThatASecondDeathEnds() {
        World levelZero = server.plugin().levelZero();
        // A lethal hit in Level 0 is cancelled and turned into a Level ! run.
        String died = server.run("join Bob op", "/backrooms eggs", "/backrooms enter", "hurt 100", "tick", "inv", "where");
        assertTrue(died.contains("[Bob] death cancelled"), died);
        // Entered once, not once more by the task that onDeath leaves for the next tick.
        assertEquals(1, died.split("title: LEVEL !", -1).length - 1, died);
        assertTrue(died.endsWith("Bob holds slot 0; health 20.0, level 0, survival\nBob at 0.5 64.0 12.0 in backrooms_level_bang\n"), died);
        // The run will bring Bob back to Level 0, so it may not be replaced.
        assertTrue(server.run("console backrooms regenerate confirm")
                .contains("Regeneration stopped: a Level ! run will return a player to Level 0."));
        // The same Level 0 world object remains in place.
        assertEquals(levelZero, server.plugin().levelZero());

        // A second lethal hit during the run is not cancelled: the doors vanish and Bob dies.
        String failed = server.run("tick 60", "hurt 100", "respawn", "tick", "/backrooms levelbang status");
        assertTrue(failed.contains("[Bob] The doors disappear. Your second chance is over."), failed);
        assertTrue(failed.contains("Bob died"));
        assertTrue(failed.contains("[Bob] Level !: enabled; natural death chance 100%; current run none."));
        // Seven items lie within 3 blocks of Level 0's safe spawn after the failed run.
        assertEquals(7, levelZero.getNearbyEntities(server.plugin().safeSpawn(), 3, 3, 3)
                .stream().filter(Item.class::isInstance).count());
        // With no run left, Level 0 is no longer protected.
        assertFalse(server.plugin().levelBang().protectsWorld(levelZero));
    }
}
