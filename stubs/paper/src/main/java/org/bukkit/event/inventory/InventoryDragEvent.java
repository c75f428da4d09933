// Stand-in for the Paper server: a player drags items across slots (the console has no drag).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class InventoryDragEvent extends Event implements Cancellable {
    private final Player who;

    public InventoryDragEvent(Player who) {
        this.who = who;
    }

    public Player getWhoClicked() { return who; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
