/*
 * Checks that a worn gas mask halves poison damage and leaves other damage whole, first with the
 * mask only held in slot 5.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GasMaskManagerTest {
    @Test
    void maskHalvesPoisonDamageOnly() {
        try (StandIn server = StandIn.start()) {
            server.run("join Steve op");
            Player steve = Bukkit.getPlayer("Steve");
            steve.getInventory().setItem(5, BackroomsItems.gasMask(server.plugin()));
            server.run("hurt 4 poison");
            // Carried but not worn, the mask does nothing: 4 poison takes 20 to 16.
            assertEquals(16, steve.getHealth());
            server.run("wear 5", "hurt 4 poison");
            // Once worn, 4 poison costs 2.
            assertEquals(14, steve.getHealth());
            server.run("hurt 4 fall");
            assertEquals(10, steve.getHealth());
        }
    }
}
