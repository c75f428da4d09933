/*
 * Tests regeneration: confirmed by an op, it moves players out, makes a new Level 0 from the
 * configured seed and keeps the old folder as a timestamped backup, and the Poolrooms regenerate
 * on their own. Without permission or confirmation, or when the world folder is a link to another
 * folder, nothing moves.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class RegenerateTest {
    @Test
    void regenerationEvacuatesAndKeepsTheOldWorldAsABackup() throws IOException {
        try (StandIn server = StandIn.start()) {
            BackroomsPlugin plugin = server.plugin();
            World oldLevelZero = plugin.levelZero();
            World oldPoolrooms = plugin.poolrooms();
            String done = server.run("join Steve op", "/backrooms enter", "/backrooms regenerate confirm", "where");
            assertTrue(done.contains("[Steve] Level 0 is being regenerated. You were moved to safety."), done);
            // Steve is sent to the overworld spawn at 0.5 64.1 0.5.
            assertTrue(done.endsWith("Steve at 0.5 64.1 0.5 in world\n"), done);
            assertNotEquals(oldLevelZero.getUID(), plugin.levelZero().getUID());
            assertEquals(plugin.getConfig().getLong("world-seed"), plugin.levelZero().getSeed());
            // The new Level 0 uses the configured world-seed, which differs from the old seed.
            assertNotEquals(oldLevelZero.getSeed(), plugin.levelZero().getSeed());
            String backup = done.lines().filter(line -> line.startsWith("[Steve] Previous world backup: "))
                    .findFirst().orElseThrow().substring(31);
            assertTrue(backup.startsWith("backrooms_level_0-backup-"));
            // The backup folder keeps its level.yml.
            assertTrue(Files.exists(Bukkit.getWorldContainer().toPath().resolve(backup).resolve("level.yml")));
            assertTrue(server.run("/backrooms enter", "where").endsWith("Steve at 3.5 60.0 4.5 in backrooms_level_0\n"));

            assertTrue(server.run("console backrooms regenerate poolrooms confirm")
                    .contains("Poolrooms regenerated successfully"));
            assertNotEquals(oldPoolrooms.getSeed(), plugin.poolrooms().getSeed());
            // Regenerating the Poolrooms left Steve in Level 0.
            assertTrue(plugin.isLevelZero(Bukkit.getPlayer("Steve").getWorld()));
        }
    }

    @Test
    void nothingMovesWithoutPermissionConfirmationOrASafePath() throws IOException {
        try (StandIn server = StandIn.start()) {
            World levelZero = server.plugin().levelZero();
            String refused = server.run("join Alex", "/backrooms regenerate confirm", "/backrooms regenerate level4",
                    "join Steve op", "/backrooms regenerate poolrooms");
            assertTrue(refused.contains("[Alex] You do not have permission to regenerate Level 0."));
            assertTrue(refused.contains("[Alex] Level 4 has been removed from this plugin."));
            // Without confirm, Steve's request only shows the prompt.
            assertTrue(refused.contains("[Steve] The current world is retained as a timestamped backup. Run "
                    + "/backrooms regenerate poolrooms confirm to continue."));

            // A world folder that is a link to a folder not named after the world is never moved.
            Path container = Bukkit.getWorldContainer().toPath();
            Path folder = levelZero.getWorldFolder().toPath();
            Files.move(folder, container.resolve("elsewhere"));
            // The world folder is moved to a sibling named elsewhere and replaced by a symbolic
            // link to it.
            Files.createSymbolicLink(folder, container.resolve("elsewhere"));
            assertTrue(server.run("/backrooms regenerate confirm")
                    .contains("Regeneration stopped: the configured world path failed its safety check."));
            assertEquals(levelZero, server.plugin().levelZero());
            // The refusal left the world in place and the link untouched.
            assertTrue(Files.isSymbolicLink(folder));
        }
    }
}
