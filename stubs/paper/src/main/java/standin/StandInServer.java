// Stand-in for the Paper server: starts the server in a folder, loads the jars of plugins/ as Paper does, and stops it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static PrintStream out = System.out;
    private static final List<Loaded> plugins = new ArrayList<>();

    private record Loaded(JavaPlugin plugin, String version, URLClassLoader loader) {
    }

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        Server server = start(new File(".").getAbsoluteFile(), System.out);
        Console console = new Console(server);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && console.execute(line)) {
            // each line is one console command
        }
        stop();
    }

    public static synchronized void print(String line) {
        out.println(line);
    }

    public static void report(String message, Throwable failure) {
        if (failure == null) {
            print(message);
            return;
        }
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        print(message + "\n" + trace.toString().stripTrailing());
    }

    /** Rounded to two decimals, as the console shows numbers. */
    public static String number(double value) {
        return Double.toString(Math.round(value * 100) / 100.0);
    }

    public static String place(Location location) {
        return number(location.getX()) + " " + number(location.getY()) + " " + number(location.getZ()) + " in "
                + location.getWorld().getName();
    }

    /**
     * Loads the plug-ins, makes or loads the main world "world", enables the plug-ins and runs the
     * first tick, as Paper's start-up does. Later ticks run only when asked for.
     */
    public static Server start(File folder, PrintStream output) throws IOException {
        out = output;
        // JOML's memory access through sun.misc.Unsafe would warn on the console of newer JDKs.
        System.setProperty("joml.nounsafe", "true");
        Server server = new Server(folder);
        Bukkit.setServer(server);
        print("Starting the stand-in Paper server in " + folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plug-ins load and then enable in file-name order, and depend, softdepend and
            // loadbefore in plugin.yml are not read, unlike Paper, which orders plug-ins by those
            // entries.
            Arrays.sort(jars);
            for (File jar : jars) load(server, jar);
        }
        server.createWorld(new WorldCreator("world").generator(new FlatGenerator()));
        for (Loaded loaded : List.copyOf(plugins)) {
            JavaPlugin plugin = loaded.plugin();
            print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + loaded.version());
            try {
                plugin.onEnable();
            } catch (Throwable failure) {
                report("Error occurred while enabling " + plugin.getName(), failure);
                disable(server, loaded);
            }
        }
        server.tick();
        print("Done: the server waits for console lines; each tick runs when asked for");
        return server;
    }

    private static void load(Server server, File jar) throws IOException {
        Map<?, ?> description;
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null) {
                print("Could not load " + jar + ": no plugin.yml");
                return;
            }
            try (InputStream text = zip.getInputStream(entry)) {
                description = new Yaml().load(text);
            }
        }
        String name = description.get("name").toString();
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException failure) {
            report("Could not load " + jar, failure);
            loader.close();
            return;
        }
        // No onLoad call follows, unlike Paper, which calls onLoad on each plug-in before the
        // worlds are made.
        plugin.init(name, new File(jar.getParentFile(), name), loader);
        if (description.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((command, settings) -> {
                Map<?, ?> values = settings instanceof Map<?, ?> map ? map : Map.of();
                Object aliases = values.get("aliases");
                // Only usage and aliases are read from each command entry, and its description and
                // permission are left out, unlike Paper, which sets them on the command.
                server.register(new Command(command.toString(), String.valueOf(values.containsKey("usage")
                        ? values.get("usage") : "/<command>"), aliases instanceof List<?> list
                        ? list.stream().map(Object::toString).toList() : aliases == null ? List.of()
                        : List.of(aliases.toString()), plugin));
            });
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                if (settings instanceof Map<?, ?> map && map.get("default") != null) {
                    server.setPermissionDefault(permission.toString(), map.get("default").toString());
                }
            });
        }
        plugins.add(new Loaded(plugin, String.valueOf(description.get("version")), loader));
        server.getPluginManager().addPlugin(plugin);
    }

    private static void disable(Server server, Loaded loaded) {
        server.forget(loaded.plugin());
        plugins.remove(loaded);
        try {
            loaded.loader().close();
        } catch (IOException exception) {
            report("Could not close the jar of " + loaded.plugin().getName(), exception);
        }
    }

    /** Disables the plug-ins (onDisable), then saves and lets go of the players and worlds. */
    public static void stop() {
        Server server = Bukkit.getServer();
        for (Loaded loaded : List.copyOf(plugins).reversed()) {
            JavaPlugin plugin = loaded.plugin();
            print("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + loaded.version());
            try {
                plugin.onDisable();
            } catch (Throwable failure) {
                report("Error occurred while disabling " + plugin.getName(), failure);
            }
            disable(server, loaded);
        }
        server.shutdown();
        print("Stopped");
    }
}
