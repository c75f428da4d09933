/*
 * Turns unlit campfires in level-zero chunks into abandoned survivor camps, each with a chest of
 * supplies and a journal. A chunk load schedules initialize for the next tick; initialize scans
 * one block height per generator level and passes each unlit campfire to ensureCampChest.
 * ensureCampChest places the chest, records its position in the chunk's persistent data and fills
 * it once, then pulls matching loose items from around the campfire into it. A byte flag on the
 * chunk stops later loads from rescanning, and the stored position list stops a chest from being
 * filled again if a scan runs twice.
 */
package dev.kirby.backrooms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CampManager implements Listener {
    /**
     * Three journals, each with exactly 15 page strings; journalFor picks one per campfire by
     * index.
     */
    private static final List<Journal> JOURNALS = List.of(new Journal("Elias's Journal", "Elias Voss", List.of(
            "Day 1\n\nI fell through the stockroom floor. No sky, no windows—only yellow walls and that electrical hum. I keep expecting someone to call my name.",
            "Day 2\n\nWalked until my legs shook. Every turn looks familiar. I scratched an arrow into a baseboard. Three hours later I found it pointing at me.",
            "Day 3\n\nFound two sealed bottles labeled Almond Water. It tastes sweet and wrong, but the headache stopped. Saving the second bottle.",
            "Day 4\n\nSomething crossed the hall behind me. Too tall, completely black. It made a wet clicking noise and vanished when the lights flickered.",
            "Day 5\n\nBuilt this camp beside a dead light. The bed came from another room. I can finally sleep without waking beneath a different ceiling.",
            "Day 6\n\nHeard footsteps matching mine exactly. When I stopped, they took one more step. I waited an hour before moving again.",
            "Day 7\n\nThere are stairs here. I went down one floor and climbed back up somewhere else. My compass now points toward the nearest wall.",
            "Day 8\n\nSaw black writing: DON'T FOLLOW IT. There were fresh marks beneath the words, like fingernails dragged through wood.",
            "Day 9\n\nA crate held food, string, and more Almond Water. Whoever stocked it left no tracks. I said thank you anyway.",
            "Day 10\n\nThe power died for three seconds. In the silence, something breathed beside my ear. The hum returned before I could turn around.",
            "Day 11\n\nI found a pool through a blue doorway. Warm water and white tile stretched forever. I came back when I heard splashing behind me.",
            "Day 12\n\nA distant voice shouted for help. I followed until it began repeating at the same rhythm as the lights. It was not a person.",
            "Day 13\n\nMy barricade moved during the night. Nothing was taken. The pieces were simply rebuilt on the other side of the room.",
            "Day 14\n\nThe black thing watched from the end of the hall. No sword. No face. Just arms and legs folded into the darkness.",
            "Day 15\n\nI am leaving the journal here. If you find it, take the water and never follow footsteps that sound exactly like your own.")),
            new Journal("Notes for Mara", "June Bell", List.of(
                    "Day 1\n\nMara, if this reaches you, I did not run away. The office carpet opened beneath me. I landed somewhere that smells wet and old.",
            "Day 2\n\nI called your name until my throat bled. The rooms carried it back in someone else's voice. I will write instead of shouting.",
            "Day 3\n\nFound a red mushroom patch growing through carpet. I did not eat them. A bottle of Almond Water was hidden beneath a chair.",
            "Day 4\n\nThe lights blink one at a time, leading me forward. I refused to follow. They blinked backward until they reached my camp.",
            "Day 5\n\nMade a bed and barricade. The clock says noon forever. I wind it each morning so I can pretend mornings still happen.",
            "Day 6\n\nA faceless person stood in a doorway. It walked away when I waved. I almost followed because loneliness makes bad ideas feel kind.",
            "Day 7\n\nI discovered a room from a motel. Red blanket, barrel, clean floor. It ended sharply where the yellow walls had swallowed it.",
            "Day 8\n\nSomeone opened my chest while I slept. Nothing is missing, but the compass was placed on top of this journal.",
            "Day 9\n\nI heard another survivor eating beyond the wall. I knocked three times. The chewing stopped. Something knocked four times back.",
            "Day 10\n\nA pit spans floors below me. I saw lights moving around its lowest railing. I could not tell whether they were lanterns or eyes.",
            "Day 11\n\nFound words carved into bamboo: I'M STILL ME. I wrote your name beneath them, then erased it. I do not want this place learning it.",
            "Day 12\n\nWater dripped all night, though this floor is dry. By morning, wet footprints circled the bed and ended underneath it.",
            "Day 13\n\nI met traders behind barricades. They wanted Almond Water. They were real—I think. One warned me that the dark shape follows voices.",
            "Day 14\n\nThe hum stopped. I heard you calling from the next room. I knew it was impossible, Mara, but I still touched the door.",
            "Day 15\n\nI am going through the blue portal. If I return, I will add another page. If this ends here, know that I kept looking for home.")),
            new Journal("Maintenance Log 3", "R. Mercer", List.of(
                    "Day 1\n\nIncident began at 21:14. I stepped through a service door and entered an unregistered floor. Concrete roof, bamboo walls, no exits.",
            "Day 2\n\nElectrical buzz measures almost constant, but no cable carries current. Breaking a light only makes another fixture farther away brighten.",
            "Day 3\n\nMapped thirty-seven rooms. The map contradicts itself in six places. Hall B occupies the same coordinates as Rooms 12 through 19.",
            "Day 4\n\nRecovered sealed Almond Water from a marked crate. Drinking it reduced nausea. Samples unavailable; I consumed both.",
            "Day 5\n\nEstablished Camp 3. Camp 1 disappeared. Camp 2 remains visible across a pit but cannot be reached by any connecting hallway.",
            "Day 6\n\nObserved humanoid silhouette: black surface, elongated frame, no equipment. It reacted to movement and accelerated without changing posture.",
            "Day 7\n\nDoors occasionally open outside visual range. Installed string alarms. Every string was cut at precisely the same length overnight.",
            "Day 8\n\nLocated stairs descending six blocks. Returned by the same stairs and arrived two floors higher. Floor numbering is suspended.",
            "Day 9\n\nMushroom growth has doubled. Red and brown caps share one patch despite incompatible conditions. Avoiding direct contact.",
            "Day 10\n\nThree-second power loss. Electrical buzz ceased immediately. Secondary sound resembled breathing from inside the north wall.",
            "Day 11\n\nTested distant human voice. Response repeated my question before I finished speaking. Classified as environmental hazard, not survivor.",
            "Day 12\n\nFound a sea-lantern frame containing blue distortion. Beyond it: tiled chambers and warm pools. Dripping continues without a source.",
            "Day 13\n\nReturned to Camp 3. Supplies untouched, but journal was open to this blank page. I had left it closed inside the chest.",
            "Day 14\n\nBlack entity passed the barricade at 02:00. No weapon observed. Light did not reflect from its body. It ignored the campfire.",
            "Day 15\n\nTerminating survey. Route markers now point inward toward this camp. Leaving supplies secured. Do not attempt to complete my map.")));
    private final BackroomsPlugin plugin;
    /**
     * Chunk-level marker set at the end of initialize; once present, the chunk is never scanned
     * again.
     */
    private final NamespacedKey initializedKey;
    /**
     * Chunks that already carry this key are still scanned, but their camps get only the journal
     * and no fresh supplies.
     */
    private final NamespacedKey legacyInitializedKey;
    private final NamespacedKey chestInitializedKey;
    /**
     * Key for a semicolon-joined string in the chunk's data that lists chest positions already
     * filled.
     */
    private final NamespacedKey consumedLocationsKey;

    public CampManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
        initializedKey = new NamespacedKey(plugin, "abandoned_camp_loot_v2");
        legacyInitializedKey = new NamespacedKey(plugin, "abandoned_camp_loot_v1");
        chestInitializedKey = new NamespacedKey(plugin, "survivor_camp_chest");
        consumedLocationsKey = new NamespacedKey(plugin, "consumed_survivor_camp_chests");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Chunks in other worlds are ignored before any task is scheduled.
        if (!plugin.isLevelZero(event.getWorld())) return;
        Chunk chunk = event.getChunk();
        // The scan runs on a later tick rather than inside the event, and is skipped if the chunk
        // has unloaded by then.
        plugin.getServer().getScheduler().runTask(plugin, () -> { if (chunk.isLoaded()) initialize(chunk); });
    }

    public void initialize(Chunk chunk) {
        // Repeats the world check, so callers other than onChunkLoad are also limited to level
        // zero.
        if (!plugin.isLevelZero(chunk.getWorld()) || chunk.getPersistentDataContainer().has(initializedKey)) return;
        boolean legacyCampLoot = chunk.getPersistentDataContainer().has(legacyInitializedKey);
        // Shifting by 4 multiplies by 16 to give the chunk's minimum block coordinate, for example
        // chunk x -3 gives base -48.
        int baseX = chunk.getX() << 4, baseZ = chunk.getZ() << 4;
        // Each level is checked at only one height, so 256 blocks per level, and only campfires at
        // that height become camps.
        for (int level = BackroomsGenerator.MIN_LEVEL; level <= BackroomsGenerator.MAX_LEVEL; level++) {
            int y = BackroomsGenerator.interiorY(level);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                Block block = chunk.getWorld().getBlockAt(baseX + x, y, baseZ + z);
                // The flag is inverted because fresh supplies go only to chunks without the legacy
                // marker.
                if (isExtinguishedCampfire(block)) ensureCampChest(block, !legacyCampLoot);
            }
        }
        // Set after the scan so that a later load of this chunk skips all of the work above.
        chunk.getPersistentDataContainer().set(initializedKey, PersistentDataType.BYTE, (byte) 1);
    }

    private boolean isExtinguishedCampfire(Block block) {
        // Only an unlit campfire counts, so lit campfires at the same height never get a chest.
        return block.getType() == Material.CAMPFIRE && block.getBlockData() instanceof Campfire campfire && !campfire.isLit();
    }

    private void ensureCampChest(Block campfire, boolean addFreshSupplies) {
        // The chest always sits one block east and two blocks north of the campfire.
        Block blockChest = campfire.getWorld().getBlockAt(campfire.getX() + 1, campfire.getY(), campfire.getZ() - 2);
        // The block two below the chest is replaced on every call, even when the chest was already
        // filled, and physics is off so neighbours are not updated.
        blockChest.getRelative(0, -2, 0).setType(Material.REINFORCED_DEEPSLATE, false);
        if (blockChest.getType() != Material.CHEST) blockChest.setType(Material.CHEST, false);
        // A position already in the filled list returns here, so the name, the flag and the items
        // below are applied once per chest position.
        if (!(blockChest.getState() instanceof Container chest) || wasConsumed(blockChest)) return;
        chest.customName(Component.text("Abandoned Survivor Camp", NamedTextColor.GOLD));
        chest.getPersistentDataContainer().set(chestInitializedKey, PersistentDataType.BYTE, (byte) 1);
        // Forces the snapshot's name and data onto the placed block without physics.
        chest.update(true, false);
        // Recorded before filling, so the chest counts as done even if filling stops at the check
        // below.
        rememberConsumed(blockChest);
        // The state is fetched again because the earlier one is a snapshot; this second one
        // supplies the inventory that is filled.
        if (!(blockChest.getState() instanceof Container liveChest)) return;
        Inventory inventory = liveChest.getInventory();
        // Slot 13 is the middle of a three-row chest (row 1, column 4).
        putIfEmpty(inventory, 13, writtenJournal(journalFor(campfire)));
        if (addFreshSupplies) {
            // Slots 0, 8, 18 and 26 are the four corners of a 27-slot chest.
            putIfEmpty(inventory, 0, named(Material.CLOCK, "Stopped Clock", "Its hands twitch without moving."));
            putIfEmpty(inventory, 8, named(Material.COMPASS, "Unreliable Compass", "It refuses to settle."));
            putIfEmpty(inventory, 18, new ItemStack(Material.BREAD, 2));
            putIfEmpty(inventory, 26, BackroomsItems.almondWater(plugin, 1));
        }

        // Move supplies lying loose around the campfire into the chest.
        for (Entity entity : campfire.getWorld().getNearbyEntities(campfire.getLocation().add(0.5, 0.5, 0.5), 3.25, 2.0, 3.25)) {
            // Non-item entities and items that fail isLegacyCampSupply are left where they are.
            if (!(entity instanceof Item itemEntity) || !isLegacyCampSupply(itemEntity.getItemStack())) continue;
            // addItem takes a copy and returns whatever would not fit, keyed by argument index.
            HashMap<Integer, ItemStack> leftovers = inventory.addItem(itemEntity.getItemStack().clone());
            // A stack that fit completely is removed from the world; otherwise the dropped item
            // shrinks to the part that is left.
            if (leftovers.isEmpty()) itemEntity.remove();
            else itemEntity.setItemStack(leftovers.values().iterator().next());
        }
    }

    private boolean isLegacyCampSupply(ItemStack item) {
        // Almond water and bread match whatever their meta is.
        if (BackroomsItems.isAlmondWater(item) || item.getType() == Material.BREAD) return true;
        // Books, clocks and compasses match only when they carry a custom display name, so plain
        // ones are never moved.
        if (!item.hasItemMeta() || item.getItemMeta().displayName() == null) return false;
        // This accepts the writable book type, not the written book that writtenJournal creates.
        return item.getType() == Material.WRITABLE_BOOK || item.getType() == Material.CLOCK || item.getType() == Material.COMPASS;
    }

    // Picks a journal deterministically from the world seed and campfire position.
    private Journal journalFor(Block campfire) {
        // Each coordinate is multiplied by its own large constant and all are XORed into the seed,
        // so the same seed and position always give the same value.
        long mixed = campfire.getWorld().getSeed() ^ 
            (campfire.getX() * 341873128712L) ^ 
            (campfire.getY() * 42317861L) ^ 
            (campfire.getZ() * 132897987541L);
        // XOR with the upper 32 bits folds them into the int cast, and floorMod keeps the index in
        // 0..2 when the int is negative, where the % operator could give -1.
        return JOURNALS.get(Math.floorMod((int) (mixed ^ (mixed >>> 32)), JOURNALS.size()));
    }

    private ItemStack writtenJournal(Journal journal) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        // The cast relies on a written book's meta being BookMeta.
        BookMeta meta = (BookMeta) item.getItemMeta();
        meta.title(Component.text(journal.title(), NamedTextColor.GOLD));
        meta.author(Component.text(journal.author(), NamedTextColor.GRAY));
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        // Capacity 15 matches the page count of every entry in JOURNALS; each string becomes one
        // page.
        List<Component> pages = new ArrayList<>(15);
        for (String page : journal.pages()) pages.add(Component.text(page));
        meta.pages(pages);
        item.setItemMeta(meta);
        return item;
    }

    private void putIfEmpty(Inventory inventory, int slot, ItemStack item) {
        // An occupied slot does not block the item: addItem puts it in the first slot with room,
        // and anything left over when the chest is full is not placed.
        if (inventory.getItem(slot) == null) inventory.setItem(slot, item);
        else inventory.addItem(item);
    }

    private ItemStack named(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GOLD));
        // Always one grey lore line under the gold name.
        meta.lore(List.of(Component.text(lore, NamedTextColor.GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    private boolean wasConsumed(Block block) {
        // A missing value gives null, which decodeLocations turns into an empty set, so a new
        // chunk reports nothing as filled.
        String encoded = block.getChunk().getPersistentDataContainer()
                .get(consumedLocationsKey, PersistentDataType.STRING);
        return decodeLocations(encoded).contains(locationToken(block));
    }

    private void rememberConsumed(Block block) {
        PersistentDataContainer data = block.getChunk().getPersistentDataContainer();
        // Read, modify and write back as a whole string; the chunk's data holds one string for all
        // of its chests.
        Set<String> locations = decodeLocations(data.get(consumedLocationsKey, PersistentDataType.STRING));
        // The data is rewritten only when the token is new, so duplicate calls leave it unchanged.
        if (locations.add(locationToken(block))) {
            // The TreeSet keeps tokens sorted, so the stored string is the same whatever order
            // chests were filled in.
            data.set(consumedLocationsKey, PersistentDataType.STRING, String.join(";", locations));
        }
    }

    private Set<String> decodeLocations(String encoded) {
        Set<String> result = new TreeSet<>();
        // Null or blank input gives an empty set.
        if (encoded != null && !encoded.isBlank()) {
            for (String value : encoded.split(";")) {
                // Empty pieces from doubled or trailing separators, as in "a;;b;", are dropped.
                if (!value.isBlank()) result.add(value);
            }
        }
        return result;
    }

    private String locationToken(Block block) {
        // X and z are masked to 0..15 because the list is stored per chunk, so for example x -45,
        // z 20 become 3 and 4; y stays absolute.
        return (block.getX() & 15) + "," + block.getY() + "," + (block.getZ() & 15);
    }
    /**
     * Title and author are shown as the book's title and author; each page string becomes one book
     * page.
     */
    private record Journal(String title, String author, List<String> pages) {}
}
