/*
 * Tests manual power outages in Level 0: only permitted senders trigger one, it darkens every
 * light near spawn, a second cannot start while one runs, and when it ends the lights come back
 * and only players still in Level 0 earn an achievement.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class OutageTest {
    @Test
    void outageDarkensLevelZeroOnceAndRewardsThoseStillThereAtTheEnd() {
        // No random flicker or outage may touch the lights being counted.
        try (StandIn server = StandIn.start(Map.of("lighting.flicker-chance-per-player", 0.0,
                "lighting.power-outage-chance", 0.0))) {
            World levelZero = server.plugin().levelZero();
            // Alex has no op and Steve does; both stand in Level 0.
            server.run("join Alex", "/backrooms enter", "join Steve op", "/backrooms enter");
            // The lit count before any outage; it must be restored exactly afterwards.
            int lights = lightsNearSpawn(levelZero);
            assertTrue(lights > 0);

            assertTrue(server.run("as Alex", "/backrooms outage")
                    .contains("You do not have permission to trigger a Level 0 outage."));
            assertTrue(server.run("as Steve", "/backrooms outage").contains("Level 0 power outage triggered for 2-3 seconds."));
            assertEquals(0, lightsNearSpawn(levelZero));
            // A second outage, even from the console, is refused while one is running.
            assertTrue(server.run("console backrooms outage").contains("Level 0 is already experiencing a power outage."));

            // Alex was there when it began but left before it ended; an outage lasts 40-60 ticks.
            String ended = server.run("as Alex", "/backrooms leave", "tick 60");
            assertTrue(ended.contains("[Steve] Achievement Get! [From the Dark]"), ended);
            assertFalse(ended.contains("[Alex] Achievement"), ended);
            assertEquals(lights, lightsNearSpawn(levelZero));
            // Once the outage is over, a new one can start.
            assertTrue(server.run("console backrooms outage").contains("Level 0 power outage triggered"));
        }
    }

    /**
     * Counts ochre froglights over x −15 to 21 and z −14 to 22 at two heights of the level holding
     * y 60: its ceiling and two blocks above its interior floor.
     */
    private static int lightsNearSpawn(World world) {
        int count = 0;
        int level = BackroomsGenerator.nearestLevel(60);
        for (int y : new int[]{BackroomsGenerator.ceilingY(level), BackroomsGenerator.interiorY(level) + 2})
            for (int x = -15; x <= 21; x++)
                for (int z = -14; z <= 22; z++)
                    if (world.getBlockAt(x, y, z).getType() == Material.OCHRE_FROGLIGHT) count++;
        return count;
    }
}
