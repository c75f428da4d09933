/*
 * Tests floor noclip: the command sinks a player from the overworld into Level 0 without fall
 * damage and keeps their entry point for leave. With a per-block chance of 1.0, one step starts
 * the fall, and quitting during the fall calls it off.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FloorNoclipManagerTest {
    @Test
    void noclipSinksThePlayerIntoLevelZeroWithTheWayHomeKept() {
        try (StandIn server = StandIn.start()) {
            assertTrue(server.run("join Steve op", "tp 20 65 -7", "/backrooms noclip", "tick 10", "hurt 5 fall")
                    .contains("Steve took no damage"));
            assertTrue(server.run("tick 90", "where").endsWith("Steve at 3.5 60.0 4.5 in backrooms_level_0\n"));
            // Noclip is refused while the player is already in Level 0.
            assertTrue(server.run("/backrooms noclip").contains("Floor noclip could not begin here. Leave Level 0 and try again."));
            assertTrue(server.run("/backrooms leave", "where").endsWith("Steve at 20.0 65.0 -7.0 in world\n"));
        }
    }

    @Test
    void aStepStartsTheFallWhenTheChanceIsCertainAndQuittingCallsItOff() {
        try (StandIn server = StandIn.start(Map.of("floor-noclip.chance-per-block", 1.0))) {
            // Quitting 5 ticks after the first step cancels the fall, so Steve rejoins where he
            // stepped.
            server.run("join Steve op", "walk 1.5 64 0.5", "tick 5", "quit Steve", "tick 40", "join Steve");
            assertTrue(server.run("where").endsWith("Steve at 1.5 64.0 0.5 in world\n"));
            assertTrue(server.run("walk 2.5 64 0.5", "tick 40", "where").endsWith(" in backrooms_level_0\n"));
        }
    }
}
