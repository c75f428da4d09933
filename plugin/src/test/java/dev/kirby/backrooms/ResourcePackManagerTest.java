/*
 * Checks the plug-in's resource-pack handling on a StandIn server. A joining player is offered a
 * pack by URL and SHA-1, and the test downloads it over HTTP and checks its hash and entries. The
 * status the player then reports decides whether a spawned smiler is seen as its item-display rig
 * or as a plain enderman. Each test starts its own server with resource-pack.port set to a
 * loopback port found free, and closes it when done. The other tests check that the loaded mark
 * outlasts a later ACCEPTED status but not a quit, and that a port already in use leaves the
 * plug-in working without an offer.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.Test;

class ResourcePackManagerTest {
    /**
     * Group 1 is the offered URL, any run of non-space characters, and group 2 is the 40 hex
     * digits of its SHA-1, both read from the text that run returns.
     */
    private static final Pattern OFFER = Pattern.compile("resource pack offered: (\\S+) sha1 (\\p{XDigit}{40})");

    private static ServerSocket freeSocket() throws IOException {
        // Port 0 lets the system pick an unused port, and the loopback address keeps the socket
        // local.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = freeSocket()) {
            // The socket is closed before the port is used, so the port is only likely, not
            // certain, to be free when the plug-in binds it.
            return socket.getLocalPort();
        }
    }

    private static Entity spawned(Player player, EntityType type) {
        // Takes the first entity of that type in the player's world and throws
        // NoSuchElementException when there is none.
        return player.getWorld().getEntities().stream().filter(entity -> entity.getType() == type).findFirst().orElseThrow();
    }

    @Test
    void servesTheOfferedPackAndItsStatusPicksRigOrVanillaMob() throws Exception {
        try (StandIn server = StandIn.start(Map.of("resource-pack.port", freePort()))) {
            Matcher offer = OFFER.matcher(server.run("join Steve op"));
            assertTrue(offer.find());
            // Fetching the URL as offered also shows that the plug-in's HTTP server answers there.
            byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(offer.group(1))).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            // HexFormat.of gives lowercase digits, so the offered hash must be the lowercase hex
            // of the downloaded bytes.
            assertEquals(offer.group(2), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
            List<String> names = new ArrayList<>();
            try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) names.add(entry.getName());
            }
            assertTrue(names.containsAll(List.of("pack.mcmeta", "assets/backrooms/sounds.json",
                    "assets/backrooms/items/entity_smiler.json", "assets/backrooms/models/item/entity_smiler.json")));

            // The smiler exists before Steve reports the pack loaded, so the checks below show
            // that a status change updates what he sees of an entity that is already spawned.
            server.run("/backrooms spawn smiler", "pack loaded");
            Player steve = Bukkit.getPlayer("Steve");
            Entity mob = spawned(steve, EntityType.ENDERMAN);
            Entity rig = spawned(steve, EntityType.ITEM_DISPLAY);
            // With the pack loaded only the rig is visible to him, and after a decline the two
            // swap.
            assertTrue(steve.canSee(rig) && !steve.canSee(mob));
            server.run("pack declined");
            assertTrue(steve.canSee(mob) && !steve.canSee(rig));
        }
    }

    @Test
    void progressKeepsTheMarkAndQuittingDropsIt() throws Exception {
        try (StandIn server = StandIn.start(Map.of("resource-pack.port", freePort()))) {
            server.run("join Steve", "pack loaded");
            Player steve = Bukkit.getPlayer("Steve");
            // An ACCEPTED status that arrives after the load must not wipe the mark.
            Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(steve, Status.ACCEPTED));
            assertTrue(server.plugin().hasLoadedServerPack(steve));
            // The player is looked up again after the rejoin, and the mark must start unset for
            // that join.
            server.run("quit Steve", "join Steve");
            assertFalse(server.plugin().hasLoadedServerPack(Bukkit.getPlayer("Steve")));
        }
    }

    @Test
    void aTakenPortLeavesThePluginRunningWithoutAnOffer() throws Exception {
        // Keeping this socket open for the whole test holds the configured port taken while the
        // plug-in starts and runs.
        try (ServerSocket taken = freeSocket();
             StandIn server = StandIn.start(Map.of("resource-pack.port", taken.getLocalPort()))) {
            assertFalse(server.run("join Steve").contains("resource pack offered"));
            // Entering level zero still works, so the failed bind did not stop the plug-in.
            assertTrue(server.run("/backrooms enter", "where").contains("in backrooms_level_0"));
        }
    }
}
