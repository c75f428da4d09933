/*
 * Zips the pack under resourcepack/ into memory at startup, hashes it with SHA-1 and serves those
 * same bytes from a small HTTP server. Joining players are sent the URL and hash, but only if
 * start succeeded, since onJoin tests server. Pack status events keep a set of players whose
 * latest final status was a successful load; hasLoadedServerPack reads it, and each final status
 * refreshes that player's entity visuals. close stops the server.
 */
package dev.kirby.backrooms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Serves the pack bundled under resourcepack/ in the plugin jar and remembers who loaded it.
 * Status, join and quit events arrive on the main thread; the HTTP thread only reads the
 * finished zip.
 */
public final class ResourcePackManager implements Listener {
    private static final Component PROMPT = Component.text(
            "The Backrooms pack adds the entities' models and the ambience of the levels.");

    private final BackroomsPlugin plugin;
    /**
     * UUIDs of players whose pack loaded; cleared on quit, so a rejoining player counts only after
     * loading again.
     */
    private final Set<UUID> loaded = new HashSet<>();
    /**
     * Null while disabled or after a failed start; onJoin and close both test it.
     */
    private HttpServer server;
    private String url;
    /**
     * SHA-1 of the exact bytes served, sent with the URL so the client can check the download and
     * reuse a cached copy.
     */
    private byte[] hash;

    public ResourcePackManager(BackroomsPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("resource-pack.enabled", true)) return;
        try {
            byte[] pack = zipPack();
            hash = MessageDigest.getInstance("SHA-1").digest(pack);
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress(
                    plugin.getConfig().getString("resource-pack.bind-address", "127.0.0.1"),
                    plugin.getConfig().getInt("resource-pack.port", 8163)), 0);
            // The context at / answers every path and method with the whole pack, so the
            // /backrooms.zip suffix in the URL is only a name.
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                // A positive length sends a fixed Content-Length; a length of 0, an empty pack,
                // would make HttpServer use chunked encoding instead.
                exchange.sendResponseHeaders(200, pack.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(pack);
                }
            });
            server.start();
        } catch (IOException | GeneralSecurityException | URISyntaxException exception) {
            // The rest of the plugin still runs; every player then keeps the vanilla visuals.
            plugin.getLogger().warning("The resource pack is not served: " + exception);
            // Null so onJoin offers no pack and close has nothing to stop.
            server = null;
            return;
        }
        // The public address can differ from the bind address, but the port comes from the bound
        // socket.
        url = "http://" + plugin.getConfig().getString("resource-pack.public-address", "127.0.0.1")
                + ":" + server.getAddress().getPort() + "/backrooms.zip";
        plugin.getLogger().info("Serving the resource pack at " + url);
    }

    public void close() {
        // A delay of 0 stops at once without waiting for downloads still in progress.
        if (server != null) server.stop(0);
    }

    public boolean hasLoadedServerPack(Player player) {
        return loaded.contains(player.getUniqueId());
    }

    private static byte[] zipPack() throws IOException, URISyntaxException {
        Path source = Path.of(ResourcePackManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A server runs the plugin from its jar; the build's tests run it from the classes folder.
        try (FileSystem jar = Files.isDirectory(source) ? null : FileSystems.newFileSystem(source);
             ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Path root = (jar == null ? source : jar.getPath("/")).resolve("resourcepack");
            try (Stream<Path> files = Files.walk(root)) {
                // Sorting gives the same entry order on every start, which together with the fixed
                // entry time keeps the bytes and the hash identical.
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    // Names are relative to resourcepack/, so the pack's files sit at the zip's
                    // root.
                    ZipEntry entry = new ZipEntry(root.relativize(file).toString());
                    // A fixed time keeps the hash across restarts, so clients reuse their cached copy.
                    entry.setTime(0L);
                    zip.putNextEntry(entry);
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The last argument does not force the pack; a player who declines is reported through a
        // status event that lands in the default branch.
        if (server != null) event.getPlayer().setResourcePack(url, hash, PROMPT, false);
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED -> loaded.add(player.getUniqueId());
            // Accepted and downloaded come before the outcome, so they change nothing yet.
            case ACCEPTED, DOWNLOADED -> {
                return;
            }
            // Declined, failed and any other final status remove the player, so a failed reload
            // after an earlier success counts as not loaded.
            default -> loaded.remove(player.getUniqueId());
        }
        // Reached only for final statuses, so entity visuals switch whenever the loaded state may
        // have changed.
        plugin.refreshEntityVisuals(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        loaded.remove(event.getPlayer().getUniqueId());
    }
}
