/*
 * Checks that a located base's barrel is stocked on first load and its marker replaced, then that
 * running the chunk initializer again adds nothing. The barrel sits one block west of the located
 * site.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

class MEGBaseManagerTest {
    @Test
    void locatedBaseHasItsBarrelStockedOnceAndItsMarkerCleared() {
        try (StandIn server = StandIn.start()) {
            String located = server.run("join Steve op", "/backrooms enter", "/backrooms locate megbase 0");
            // Reads the floor-0 site's block coordinates from the locate output.
            Matcher site = Pattern.compile("floor 0: (-?\\d+) (-?\\d+) (-?\\d+)\\.").matcher(located);
            assertTrue(site.find(), located);
            int x = Integer.parseInt(site.group(1)), y = Integer.parseInt(site.group(2)), z = Integer.parseInt(site.group(3));
            String barrel = (x - 1) + " " + y + " " + z;
            // Five ticks after arriving let the site's chunk be initialized and stocked before the
            // barrel opens.
            String opened = server.run("tp " + x + " " + y + " " + z, "tick 5", "open " + barrel);
            for (String supply : new String[] {"\"Almond Water\"", "\"Flickering Flashlight\"", "\"Gas Mask\"", "bread", "cooked_beef"}) {
                assertTrue(opened.contains(supply), opened);
            }
            World levelZero = server.plugin().levelZero();
            Block marker = levelZero.getBlockAt(x, BackroomsGenerator.subfloorY(0), z);
            // The marker below the site, at floor 0's subfloor height, has become smooth stone.
            assertEquals(Material.SMOOTH_STONE, marker.getType());

            // Even with the marker put back, a stocked chunk is not scanned again.
            marker.setType(Material.JIGSAW);
            int items = CrateManagerTest.count(levelZero.getBlockAt(x - 1, y, z));
            new MEGBaseManager(server.plugin()).initialize(marker.getChunk());
            // The barrel's item count is unchanged, so the chunk is remembered as stocked rather
            // than detected by its marker.
            assertEquals(items, CrateManagerTest.count(levelZero.getBlockAt(x - 1, y, z)));
        }
    }
}
