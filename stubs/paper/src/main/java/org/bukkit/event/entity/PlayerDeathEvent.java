// Stand-in for the Paper server: a player died; cancelled, the player lives on with the revive health.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** As in Paper, listeners of EntityDeathEvent hear it too. */
public class PlayerDeathEvent extends EntityDeathEvent implements Cancellable {
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    private boolean keepInventory;
    private boolean keepLevel;
    private double reviveHealth;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() { return (Player) entity; }

    public List<ItemStack> getItemsToKeep() { return itemsToKeep; }

    public boolean getKeepInventory() { return keepInventory; }

    public void setKeepInventory(boolean keep) { keepInventory = keep; }

    public boolean getKeepLevel() { return keepLevel; }

    public void setKeepLevel(boolean keep) { keepLevel = keep; }

    public double getReviveHealth() { return reviveHealth; }

    public void setReviveHealth(double health) { reviveHealth = health; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
