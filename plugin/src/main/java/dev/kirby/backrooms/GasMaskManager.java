/*
 * Halves the damage of a poison hit only when the victim is a player whose helmet slot holds an
 * item isGasMask accepts; every other cause, entity or helmet passes unchanged.
 */
package dev.kirby.backrooms;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

// Applies the 50% poison protection that the gas mask's lore promises.
public final class GasMaskManager implements Listener {
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getCause() == EntityDamageEvent.DamageCause.POISON
                && event.getEntity() instanceof Player player
                && BackroomsItems.isGasMask(player.getInventory().getHelmet())) {
            // The damage is a double, so a 1.0 poison tick becomes 0.5 rather than rounding down
            // to zero.
            event.setDamage(event.getDamage() / 2);
        }
    }
}
