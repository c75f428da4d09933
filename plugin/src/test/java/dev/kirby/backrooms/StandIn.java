/*
 * Builds a throwaway server for one test. It makes a new temporary folder, installs the plug-in as
 * plugins/backrooms.jar zipped from its compiled classes, writes any config overrides to the
 * plug-in's data folder, and then starts a StandInServer on that folder. Console lines go through
 * a Console, and all server output lands in one in-memory buffer, which run slices so that each
 * call returns only its own text. close stops the server and deletes the folder along with
 * everything the run wrote into it.
 */
package dev.kirby.backrooms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.StandInServer;

/**
 * The stand-in server in a fresh temporary folder, with the plug-in jar zipped from the compiled
 * classes into plugins/, as Paper would load it. Tests run one server at a time.
 */
final class StandIn implements AutoCloseable {
    private final Path folder;
    /**
     * Holds all output since start-up; run uses its current size as a mark.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;

    private StandIn(Path folder) throws IOException {
        this.folder = folder;
        console = new Console(StandInServer.start(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8)));
    }

    static StandIn start() {
        return start(Map.of());
    }

    /** The dotted keys are laid over the plug-in's config.yml in its data folder before start-up. */
    static StandIn start(Map<String, Object> config) {
        try {
            Path folder = Files.createTempDirectory("standin");
            // The location the plug-in class was loaded from, as a path; the walk below treats it
            // as a directory of classes and resources, and a malformed URI ends up as an
            // IllegalStateException.
            Path classes = Path.of(BackroomsPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path plugins = Files.createDirectories(folder.resolve("plugins"));
            try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(plugins.resolve("backrooms.jar")));
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    // Entry names are made relative to the classes folder, with backslashes turned
                    // into the forward slashes that zip entries use, so
                    // dev\kirby\backrooms\X.class becomes dev/kirby/backrooms/X.class.
                    jar.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, jar);
                    jar.closeEntry();
                }
            }
            // With no overrides, nothing is written into the data folder before start-up.
            if (!config.isEmpty()) {
                // The config.yml packed with the classes is the base, and each dotted key, such as
                // resource-pack.port, is set on top of it, so every other setting keeps its packed
                // value.
                YamlConfiguration settings = YamlConfiguration.loadConfiguration(classes.resolve("config.yml").toFile());
                config.forEach(settings::set);
                // BackroomsLevelZero is the plug-in name that plugin() looks up; save creates the
                // missing folders.
                settings.save(plugins.resolve("BackroomsLevelZero/config.yml").toFile());
            }
            return new StandIn(folder);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Runs the lines as the console would and returns what was printed meanwhile. */
    String run(String... consoleLines) {
        // Bytes printed before this call lie below mark and are skipped when the new text is
        // decoded.
        int mark = output.size();
        for (String line : consoleLines) console.execute(line);
        byte[] printed = output.toByteArray();
        return new String(printed, mark, printed.length - mark, StandardCharsets.UTF_8);
    }

    BackroomsPlugin plugin() {
        return (BackroomsPlugin) Bukkit.getPluginManager().getPlugin("BackroomsLevelZero");
    }

    @Override
    public void close() {
        StandInServer.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order puts every child before its parent, because a parent's path is a
            // prefix of the child's and sorts first, so each directory is empty by the time it is
            // deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
