// Stand-in for the Paper server: static access to the one running server.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /**
     * Silently replaces any running server, unlike Bukkit, which throws once a server is set.
     */
    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static PlayerProfile createProfileExact(UUID id, String name) {
        return new PlayerProfile(id, name);
    }
}
