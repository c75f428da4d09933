// Stand-in for the Paper server: what a container block holds besides its block data.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public final class Tile {
    public final Inventory inventory;
    public final PersistentDataContainer data = new PersistentDataContainer();
    public Component name;

    public Tile(int size) {
        inventory = new Inventory(size);
    }
}
