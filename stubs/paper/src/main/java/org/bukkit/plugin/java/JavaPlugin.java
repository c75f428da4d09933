// Stand-in for the Paper server: the base of a plug-in's main class, with its data folder, config and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

public abstract class JavaPlugin {
    private String name;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the server after it creates the main class, before onEnable. */
    public final void init(String name, File dataFolder, ClassLoader loader) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                StandInServer.report("[" + name + "] " + level + record.getMessage(), record.getThrown());
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    public final String getName() { return name; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    public final Server getServer() { return Bukkit.getServer(); }

    public final InputStream getResource(String path) { return loader.getResourceAsStream(path); }

    /** The config.yml of the data folder, with the jar's config.yml beneath it as defaults. */
    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults == null) return;
            YamlConfiguration fallback = new YamlConfiguration();
            fallback.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(fallback);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Cannot read the default config.yml", exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream defaults = getResource("config.yml")) {
            // A jar without a config.yml makes this return silently, unlike Bukkit, whose
            // saveDefaultConfig goes through saveResource and throws IllegalArgumentException when
            // the resource cannot be found.
            if (defaults == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(defaults, target.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }
}
