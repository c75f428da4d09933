// Stand-in for the Paper server: the worlds, players, commands, scheduler and events of the running server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public class Server {
    private final File container;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private int currentTick;

    public Server(File container) {
        this.container = container;
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public int getCurrentTick() { return currentTick; }
    public File getWorldContainer() { return container; }
    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public World getWorld(UUID uid) {
        for (World world : worlds) if (world.getUID().equals(uid)) return world;
        return null;
    }

    /** Loads the world from its folder when it has one (its own seed and UID), else makes it. */
    public World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world != null) return world;
        // The world is made without firing WorldInitEvent or WorldLoadEvent, which Paper fires
        // when createWorld loads a world.
        world = new World(creator.name(), new File(container, creator.name()), creator.generator(), creator.seed());
        worlds.add(world);
        world.loadAround(world.getSpawnLocation());
        StandInServer.print("Preparing level \"" + world.getName() + "\"");
        return world;
    }

    /** Refused for the main world and for a world with players in it, as in Paper. */
    public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is fired, so no listener can stop the unload as it can in Paper.
        if (worlds.indexOf(world) <= 0 || !world.getPlayers().isEmpty()) return false;
        world.unloadAll(save);
        worlds.remove(world);
        return true;
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            Entity entity = world.entity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    /**
     * This looks up the exact name only, ignoring case. Paper's getPlayer(String) falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    public List<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /** One tick: the tasks due, then each world's entities and chunks. */
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
        for (World world : getWorlds()) world.tick(currentTick);
    }

    public void register(Command command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    public void setPermissionDefault(String permission, String value) { permissionDefaults.put(permission, value); }

    /** op, true, false or not op; a permission no plug-in declares is for operators. */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
    }

    public void forget(JavaPlugin plugin) {
        commands.values().removeIf(command -> command.getPlugin() == plugin);
        pluginManager.unregister(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** A line without its slash; a player's line passes PlayerCommandPreprocessEvent first. */
    public void dispatch(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
            line = event.getMessage().substring(1);
        }
        String[] words = line.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            // The executor runs without the permission test that Paper makes before a plug-in
            // command, so a sender lacking the command's permission still reaches onCommand.
            if (!command.getPlugin().onCommand(sender, command, words[0], args)) {
                for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable failure) {
            StandInServer.report("Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getName(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The plug-in's completions for the last word, or else the names of online players. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length == 1) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.getPlugin().onTabComplete(sender, command, words[0], args);
        if (completions != null) return completions;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return players.values().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).sorted().toList();
    }

    private File playerFile(UUID id) {
        // Player data is kept as YAML under playerdata in the main world's folder, not in the NBT
        // .dat files Paper writes there.
        return new File(worlds.get(0).getWorldFolder(), "playerdata/" + id + ".yml");
    }

    public void savePlayerData(UUID id, YamlConfiguration data) {
        try {
            data.save(playerFile(id));
        } catch (IOException exception) {
            StandInServer.report("Could not save the data of player " + id, exception);
        }
    }

    /** Offline-mode players: the UUID comes from the name, the data from the main world's folder. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id, op);
        player.moveTo(worlds.get(0).getSpawnLocation().add(0.5, 0, 0.5));
        File file = playerFile(id);
        if (file.exists()) player.loadData(YamlConfiguration.loadConfiguration(file));
        players.put(name.toLowerCase(Locale.ROOT), player);
        player.getWorld().addEntity(player);
        player.getWorld().loadAround(player.getLocation());
        StandInServer.print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.saveData();
        player.getWorld().removeEntity(player);
        player.setOnline(false);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        StandInServer.print(player.getName() + " left the game");
    }

    /** Players leave, then every world is saved and let go. */
    public void shutdown() {
        for (Player player : getOnlinePlayers()) quit(player);
        for (World world : getWorlds()) world.unloadAll(true);
        worlds.clear();
        scheduler.shutdown();
    }
}
