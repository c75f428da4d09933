// Stand-in for the Paper server: a player stepped into a nether portal.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** As in Paper, it has its own listeners: those of PlayerTeleportEvent do not hear it. */
public class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(Player player, Location from, Location to) {
        super(player, from, to, TeleportCause.NETHER_PORTAL);
    }
}
