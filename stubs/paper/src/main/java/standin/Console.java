// Stand-in for the Paper server: the console, one command a line, playing the players' part.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Lines starting with # are comments. Verbs other than join, quit, as, console, tab, tick and
 * stop act as the current player: the last one joined or chosen with as.
 */
public final class Console {
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override public void sendMessage(String message) { StandInServer.print(message); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private final Server server;
    private Player current;

    public Console(Server server) {
        this.server = server;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Runs one line; false once the line is stop. */
    public boolean execute(String line) {
        // Trailing spaces stay: "tab /backrooms " asks for the completions of an empty word.
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return true;
        try {
            return run(text);
        } catch (RuntimeException failure) {
            StandInServer.report("Could not run \"" + text + "\": " + failure, null);
            return true;
        }
    }

    private boolean run(String line) {
        if (line.startsWith("/")) {
            server.dispatch(player(), line.substring(1));
            return true;
        }
        String[] word = line.split(" +");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (word[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> {
                if (server.getPlayer(word[1]) != null) throw new IllegalStateException(word[1] + " is online");
                current = server.join(word[1], word.length > 2 && word[2].equals("op"));
            }
            case "quit" -> {
                Player leaving = named(word[1]);
                server.quit(leaving);
                if (leaving == current) current = null;
            }
            case "as" -> current = named(word[1]);
            case "console" -> server.dispatch(CONSOLE, rest);
            case "tab" -> StandInServer.print("completions: " + String.join(", ",
                    server.complete(current == null ? CONSOLE : current, rest.substring(1))));
            case "tick" -> {
                int ticks = word.length > 1 ? Integer.parseInt(word[1]) : 1;
                for (int tick = 0; tick < ticks; tick++) server.tick();
            }
            case "walk" -> walk(place(word, 1, player().getWorld()));
            case "tp" -> teleport(place(word, 1, word.length > 4 ? world(word[4]) : player().getWorld()));
            case "use" -> use(block(word, 1), word.length > 4 ? BlockFace.valueOf(word[4].toUpperCase(Locale.ROOT)) : BlockFace.UP);
            case "hit" -> hit(entity(word[1]));
            case "hurt" -> hurt(Double.parseDouble(word[1]), word.length > 2
                    ? DamageCause.valueOf(word[2].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM);
            case "respawn" -> {
                if (!player().isDead()) throw new IllegalStateException(current.getName() + " is alive");
                current.respawn();
            }
            case "drink" -> drink();
            case "hold" -> player().getInventory().setHeldItemSlot(Integer.parseInt(word[1]));
            case "wear" -> wear(Integer.parseInt(word[1]));
            case "drop" -> drop();
            case "break" -> breakBlock(block(word, 1));
            case "open" -> open(block(word, 1));
            case "take" -> take(block(word, 1), Integer.parseInt(word[4]));
            case "where" -> StandInServer.print(player().getName() + " at " + StandInServer.place(current.getLocation()));
            case "block" -> StandInServer.print(block(word, 1).getBlockData().getAsString());
            case "entities" -> entities(word.length > 1 ? Double.parseDouble(word[1]) : 16);
            case "inv" -> inventory();
            case "gamemode" -> {
                player().setGameMode(GameMode.valueOf(word[1].toUpperCase(Locale.ROOT)));
                StandInServer.print(current.getName() + " is in " + word[1].toLowerCase(Locale.ROOT) + " mode");
            }
            case "pack" -> Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player(),
                    switch (word[1]) {
                        case "loaded" -> Status.SUCCESSFULLY_LOADED;
                        case "declined" -> Status.DECLINED;
                        case "failed" -> Status.FAILED_DOWNLOAD;
                        case "discarded" -> Status.DISCARDED;
                        default -> throw new IllegalArgumentException("pack loaded|declined|failed|discarded");
                    }));
            default -> throw new IllegalArgumentException("unknown verb " + word[0]);
        }
        return true;
    }

    private Player player() {
        if (current == null || !current.isOnline()) throw new IllegalStateException("no player: join one first");
        return current;
    }

    private Player named(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private Location place(String[] word, int first, World world) {
        Location at = player().getLocation();
        return new Location(world, Double.parseDouble(word[first]), Double.parseDouble(word[first + 1]),
                Double.parseDouble(word[first + 2]), at.getYaw(), at.getPitch());
    }

    private Block block(String[] word, int first) {
        World world = current != null && current.isOnline() ? current.getWorld() : server.getWorlds().get(0);
        return world.getBlockAt(Integer.parseInt(word[first]), Integer.parseInt(word[first + 1]),
                Integer.parseInt(word[first + 2]));
    }

    private Entity entity(String prefix) {
        return player().getWorld().getEntities().stream()
                .filter(entity -> entity.getUniqueId().toString().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no entity " + prefix + " in this world"));
    }

    private static boolean inPortal(Location at) {
        Block feet = at.getBlock();
        return feet.getType() == Material.NETHER_PORTAL || feet.getRelative(BlockFace.UP).getType() == Material.NETHER_PORTAL;
    }

    /** Paper's portal event; the stand-in has no Nether to send the player to. */
    private void portal(Player player) {
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), null);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) StandInServer.print(player.getName() + " would go to the Nether (the stand-in has none)");
    }

    /** Steps of at most one block along the straight line, each a PlayerMoveEvent. */
    private void walk(Location goal) {
        Player player = player();
        Location start = player.getLocation();
        double dx = goal.getX() - start.getX(), dy = goal.getY() - start.getY(), dz = goal.getZ() - start.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz));
        boolean wasInPortal = inPortal(start);
        for (int step = 1; step <= steps; step++) {
            Location from = player.getLocation();
            Location to = new Location(start.getWorld(), start.getX() + dx * step / steps, start.getY() + dy * step / steps,
                    start.getZ() + dz * step / steps, start.getYaw(), start.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to.clone());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                StandInServer.print(player.getName() + " could not move on");
                break;
            }
            player.moveTo(to);
            if (!wasInPortal && inPortal(to)) {
                portal(player);
                break;
            }
            wasInPortal = inPortal(to);
        }
        StandInServer.print(player.getName() + " at " + StandInServer.place(player.getLocation()));
    }

    private void teleport(Location to) {
        Player player = player();
        boolean wasInPortal = inPortal(player.getLocation());
        if (!player.teleport(to, TeleportCause.COMMAND)) {
            StandInServer.print("The teleport of " + player.getName() + " was cancelled");
            return;
        }
        StandInServer.print("Teleported " + player.getName() + " to " + StandInServer.place(player.getLocation()));
        if (!wasInPortal && inPortal(to)) portal(player);
    }

    /** A right click on the block; when no listener cancels it, eggs spawn their mob and blocks are placed. */
    private void use(Block block, BlockFace face) {
        Player player = player();
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        StandInServer.print(player.getName() + " uses " + describe(held) + " on " + block.getBlockData().getAsString());
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held, block, face);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || held == null) return;
        Block target = block.getRelative(face);
        String type = held.getType().name();
        if (type.endsWith("_SPAWN_EGG")) {
            EntityType kind = EntityType.valueOf(type.substring(0, type.length() - "_SPAWN_EGG".length()));
            Entity spawned = target.getWorld().spawnEntity(target.getLocation().add(0.5, 0, 0.5), kind, SpawnReason.SPAWNER_EGG);
            StandInServer.print(spawned.isValid() ? "Spawned " + line(spawned) : "The spawn was cancelled");
            if (spawned.isValid()) consume(player, held);
        } else if (held.getType().isBlock()) {
            BlockPlaceEvent place = new BlockPlaceEvent(target, player);
            Bukkit.getPluginManager().callEvent(place);
            if (place.isCancelled()) {
                StandInServer.print("The placing was cancelled");
                return;
            }
            // The block is set whatever already fills the target space, while the game will not
            // place a block into a solid one.
            target.setType(held.getType());
            consume(player, held);
            StandInServer.print(player.getName() + " placed " + target.getBlockData().getAsString());
        }
    }

    private static void consume(Player player, ItemStack held) {
        if (player.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
    }

    /** PrePlayerAttackEntityEvent, then a hit scaled by the attack's charge, as in vanilla. */
    private void hit(Entity target) {
        Player player = player();
        boolean attackable = target instanceof LivingEntity || target instanceof Interaction;
        PrePlayerAttackEntityEvent event = new PrePlayerAttackEntityEvent(player, target, attackable);
        Bukkit.getPluginManager().callEvent(event);
        // Nothing checks the distance, so any entity in the world can be hit, while the game
        // limits attacks to the player's reach.
        if (!event.isCancelled() && target instanceof LivingEntity living) {
            float strength = player.getCooledAttackStrength(0.5F);
            living.damage(player.getAttribute(Attribute.ATTACK_DAMAGE).getValue() * (0.2 + strength * strength * 0.8), player);
            player.resetCooldown();
        }
        StandInServer.print(player.getName() + " hit " + line(target) + (event.isCancelled() ? " (attack cancelled)" : ""));
    }

    private void hurt(double amount, DamageCause cause) {
        double before = player().getHealth();
        current.hurt(amount, null, cause);
        if (current.getHealth() == before) StandInServer.print(current.getName() + " took no damage");
    }

    private void drink() {
        Player player = player();
        ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        if (held == null) throw new IllegalStateException(player.getName() + " holds nothing");
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, held);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            StandInServer.print(player.getName() + " could not consume " + describe(held));
            return;
        }
        String consumed = describe(held);
        // Only the stack shrinks here; when a potion is drunk in the game, its effects are applied
        // and, outside creative mode, a glass bottle is left.
        consume(player, held);
        StandInServer.print(player.getName() + " consumed " + consumed);
    }

    private void wear(int slot) {
        PlayerInventory inventory = player().getInventory();
        ItemStack item = inventory.getItem(slot);
        ItemStack helmet = inventory.getHelmet();
        // Any item can go on the head here, while the game's inventory only lets items fit for the
        // head slot be put there.
        inventory.setHelmet(item);
        inventory.setItem(slot, helmet);
        StandInServer.print(current.getName() + " wears " + describe(item));
    }

    /** The held stack lands two blocks ahead, out of reach, as a thrown item would. */
    private void drop() {
        Player player = player();
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        if (held == null) throw new IllegalStateException(player.getName() + " holds nothing");
        double yaw = Math.toRadians(player.getLocation().getYaw());
        Location ahead = player.getLocation().add(-Math.sin(yaw) * 2, 0, Math.cos(yaw) * 2);
        Item item = player.getWorld().dropItemNaturally(ahead, held);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            StandInServer.print(player.getName() + " could not drop " + describe(held));
            return;
        }
        inventory.setItem(inventory.getHeldItemSlot(), null);
        StandInServer.print(player.getName() + " dropped " + line(item));
    }

    private void breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player());
        Bukkit.getPluginManager().callEvent(event);
        String broken = block.getBlockData().getAsString();
        if (event.isCancelled()) {
            StandInServer.print("The breaking of " + broken + " was cancelled");
            return;
        }
        // The block just becomes air and nothing drops, even in survival mode, where breaking most
        // blocks in the game drops items.
        block.setType(Material.AIR);
        StandInServer.print(current.getName() + " broke " + broken);
    }

    private static Container container(Block block) {
        if (!(block.getState() instanceof Container container)) {
            throw new IllegalArgumentException("no container at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
        return container;
    }

    private void open(Block block) {
        Container container = container(block);
        Component name = container.customName();
        StandInServer.print(block.getBlockData().getAsString() + (name == null ? "" : " \"" + plain(name) + "\"") + ":");
        ItemStack[] contents = container.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) StandInServer.print("  " + slot + ": " + describe(contents[slot]));
        }
    }

    private void take(Block block, int slot) {
        Container container = container(block);
        ItemStack item = container.getInventory().getItem(slot);
        if (item == null) throw new IllegalArgumentException("slot " + slot + " is empty");
        InventoryClickEvent event = new InventoryClickEvent(player());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            StandInServer.print(current.getName() + " could not take " + describe(item));
            return;
        }
        ItemStack left = current.getInventory().addItem(item.clone()).get(0);
        container.getInventory().setItem(slot, left);
        StandInServer.print(current.getName() + " took " + describe(item) + (left == null ? "" : ", " + left.getAmount() + " did not fit"));
    }

    private void entities(double radius) {
        Player player = player();
        Location here = player.getLocation();
        List<Entity> near = player.getWorld().getEntities().stream()
                .filter(entity -> entity != player && entity.getLocation().distanceSquared(here) <= radius * radius)
                .sorted(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(here))).toList();
        for (Entity entity : near) {
            String keys = entity.getPersistentDataContainer().getKeys().stream().map(Object::toString).sorted()
                    .collect(Collectors.joining(" "));
            StandInServer.print(line(entity) + (keys.isEmpty() ? "" : " data: " + keys)
                    + (player.canSee(entity) ? "" : " hidden"));
        }
        StandInServer.print(near.size() + " entities within " + StandInServer.number(radius) + " blocks");
    }

    /** Type, id prefix, name or contents, and place. */
    private static String line(Entity entity) {
        String shows = switch (entity) {
            case TextDisplay text -> " \"" + plain(text.text()) + "\"";
            case BlockDisplay block -> " " + block.getBlock().getAsString();
            case ItemDisplay item -> " " + describe(item.getItemStack());
            case Item item -> " " + describe(item.getItemStack());
            default -> entity.customName() == null ? "" : " \"" + entity.getName() + "\"";
        };
        String health = entity instanceof LivingEntity living ? " health " + StandInServer.number(living.getHealth()) : "";
        return entity.getType().name().toLowerCase(Locale.ROOT) + " " + entity.getUniqueId().toString().substring(0, 8)
                + shows + " at " + StandInServer.place(entity.getLocation()) + health;
    }

    private void inventory() {
        Player player = player();
        PlayerInventory inventory = player.getInventory();
        StandInServer.print(player.getName() + " holds slot " + inventory.getHeldItemSlot() + "; health "
                + StandInServer.number(player.getHealth()) + ", level " + player.getLevel() + ", "
                + player.getGameMode().name().toLowerCase(Locale.ROOT));
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) StandInServer.print("  " + slot + ": " + describe(contents[slot]));
        }
    }

    /** "name xN" with the display name in quotes. */
    private static String describe(ItemStack item) {
        if (item == null) return "nothing";
        Component name = item.hasItemMeta() ? item.getItemMeta().displayName() : null;
        return item.getType().getKey().getKey() + " x" + item.getAmount() + (name == null ? "" : " \"" + plain(name) + "\"");
    }
}
