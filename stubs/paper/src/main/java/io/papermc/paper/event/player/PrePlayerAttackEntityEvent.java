// Stand-in for the Paper server: a player tries to attack an entity, before any damage.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;
    private final boolean willAttack;

    /** An entity that cannot be attacked gives an event that starts, and stays, cancelled. */
    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked;
        this.willAttack = willAttack;
        cancelled = !willAttack;
    }

    public Entity getAttacked() { return attacked; }

    public boolean willAttack() { return willAttack; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel || !willAttack; }
}
