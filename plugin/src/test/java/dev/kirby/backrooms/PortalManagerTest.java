/*
 * Tests the ways in and out of the Backrooms: leave returns the player to where they entered,
 * return portals beside both spawns lead home, only confirmed exits lead out, and a portal on a
 * sea lantern sill leads to the Poolrooms. Each test enters from 20 65 -7, so home is that spot.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class PortalManagerTest {
    private static final String HOME = "Steve at 20.0 65.0 -7.0 in world\n";

    @Test
    void leaveReturnsWhereThePlayerEnteredFrom() {
        try (StandIn server = StandIn.start()) {
            String entered = server.run("join Steve op", "tp 20 65 -7", "/backrooms", "where");
            // The first entry earns the Noclipped achievement.
            assertTrue(entered.contains("Achievement Get! [Noclipped]"));
            assertTrue(entered.endsWith("Steve at 3.5 60.0 4.5 in backrooms_level_0\n"));
            // Leave still returns to the entry point after moving on to the Poolrooms.
            assertTrue(server.run("/backrooms poolrooms", "/backrooms leave", "where").endsWith(HOME));
            assertTrue(server.run("/backrooms leave").contains("You are not in the Backrooms."));
        }
    }

    @Test
    void returnPortalsBesideBothSpawnsLeadOut() {
        try (StandIn server = StandIn.start()) {
            // A return portal stands at 5.5 60 4.5, two blocks east of Level 0's spawn; the
            // Poolrooms one is at 10.5 49 8.5.
            assertTrue(server.run("join Steve op", "tp 20 65 -7", "/backrooms enter", "walk 5.5 60 4.5").endsWith(HOME));
            assertTrue(server.run("/backrooms poolrooms", "walk 10.5 49 8.5").endsWith(HOME));
        }
    }

    @Test
    void onlyConfirmedExitsLeadOutAndSeaLanternFramesLeadToThePoolrooms() {
        try (StandIn server = StandIn.start()) {
            World levelZero = server.plugin().levelZero();
            BackroomsGenerator.MegBaseSite exit = ((BackroomsGenerator) levelZero.getGenerator())
                    .findNearestOverworldExit(0, 0, 0);
            server.run("join Steve op", "tp 20 65 -7", "/backrooms enter");
            // Standing on the exit nearest the origin leads home.
            assertTrue(server.run("tp " + (exit.x() + 0.5) + " " + exit.y() + " " + (exit.z() + 0.5), "where").endsWith(HOME));

            // A one-block portal on a sill of the frame's material, in the spawn room's corner.
            levelZero.getBlockAt(1, 60, 8).setType(Material.NETHER_PORTAL);
            levelZero.getBlockAt(1, 59, 8).setType(Material.MOSSY_STONE_BRICKS);
            // On a mossy stone brick sill, the portal block leaves Steve in Level 0.
            assertTrue(server.run("/backrooms enter", "tp 1.5 60 8.5", "where").endsWith("Steve at 1.5 60.0 8.5 in backrooms_level_0\n"));
            levelZero.getBlockAt(1, 59, 8).setType(Material.SEA_LANTERN);
            // Steve moves back to spawn first so the second teleport enters the portal block
            // again, now over a sea lantern, which leads to the Poolrooms spawn.
            assertTrue(server.run("tp 3.5 60 4.5", "tp 1.5 60 8.5", "where").endsWith("Steve at 8.5 49.0 8.5 in backrooms_poolrooms\n"));
        }
    }
}
