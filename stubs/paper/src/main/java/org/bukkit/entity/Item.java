// Stand-in for the Paper server: an item lying in the world, picked up by a player who comes near.
package org.bukkit.entity;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    /** Vanilla's delay before a dropped item can be picked up. */
    private static final int PICKUP_DELAY = 10;
    private ItemStack stack;
    private int age;

    public Item() {
        super(EntityType.ITEM);
    }

    public ItemStack getItemStack() { return stack.clone(); }

    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }

    @Override
    public void tick() {
        // Items never despawn here; vanilla removes them after 6000 ticks by default.
        if (++age < PICKUP_DELAY || !isValid()) return;
        for (Player player : world.getPlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR
                    || player.getLocation().distanceSquared(getLocation()) > 2.0) continue;
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, this);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            HashMap<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
            if (left.isEmpty()) {
                remove();
                return;
            }
            stack = left.get(0);
        }
    }
}
