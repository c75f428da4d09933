// Stand-in for the Paper server: a player is about to be teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** As in Paper, listeners of PlayerMoveEvent do not hear teleports. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private final Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }

    public TeleportCause getCause() { return cause; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Paper has more causes, such as ENDER_PEARL and END_PORTAL.
     */
    public enum TeleportCause { COMMAND, PLUGIN, NETHER_PORTAL }
}
