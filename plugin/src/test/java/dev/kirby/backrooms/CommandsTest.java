/*
 * Tests the /backrooms and /backroomsplaysound commands on one shared server. Each test joins its
 * own players and uses its own coordinates, so their results do not overlap. server.run takes a
 * sequence of lines: joins, "as" to switch the acting player, teleports, ticks, pack answers,
 * console commands and inspection commands. It returns everything that was printed, and the tests
 * match that against exact messages. Permission checks pair a plain player with an op, and console
 * runs cover the commands that need a player.
 */
package dev.kirby.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The commands on one shared server; each test has its own player and its own place. */
class CommandsTest {
    /**
     * The kinds in the order the command lists them, joined by commas, as the usage and
     * unknown-kind messages print them.
     */
    private static final String KINDS = "smiler, still_life, faceling, clump, duller, partygoer, bacteria";
    private static StandIn server;

    @BeforeAll
    static void start() {
        server = StandIn.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void infoCountsTheLoadedEntitiesOfEachWorld() {
        // Spawning a clump in the poolrooms makes that world's entity count above zero and
        // different from Level 0's.
        String info = server.run("join Ivy op", "/backrooms poolrooms", "/backrooms spawn clump", "/backrooms info");
        // Counted straight from the worlds after the command ran, so the printed numbers must
        // match the live counts.
        int levelZero = server.plugin().levelZero().getEntities().size(), poolrooms = server.plugin().poolrooms().getEntities().size();
        assertTrue(poolrooms > 0 && poolrooms != levelZero);
        assertTrue(info.endsWith("[Ivy] Level 0 and the Poolrooms are infinite. Loaded entities: Level 0 "
                + levelZero + ", Poolrooms " + poolrooms + ".\n"), info);
        assertEquals("This command must be used by a player.\n", server.run("console backrooms info"));
    }

    @Test
    void achievementsMarkOnlyWhatWasEarned() {
        String progress = server.run("join Ada", "/backrooms enter", "/backrooms achievements");
        // Entering alone earns Noclipped only; the [x] and [ ] marks tell earned from not earned.
        assertTrue(progress.contains("[Ada] Backrooms Achievements\n[Ada] [x] Noclipped\n[Ada] [ ] Almonds?\n"), progress);
    }

    @Test
    void visualsShowEachPlayerEitherTheRigOrTheMob() {
        // Both players stand at 40.5 60 4.5. The op spawns the Smiler before the second player
        // joins, and that player declines the pack. "as" then hands the commands back to the op.
        server.run("join Vic op", "/backrooms enter", "tp 40.5 60 4.5", "/backrooms spawn smiler",
                "join Wes", "/backrooms enter", "tp 40.5 60 4.5", "pack declined", "as Vic");
        // The Smiler's body, then its pack hitbox: hidden or not, for Vic and then for Wes.
        // Wes came after the spawn; his answer to the pack offer is what sets his visuals.
        assertEquals("seen mob, hidden rig", sight("Vic"));
        String on = server.run("/backrooms visuals on");
        // Turning visuals on chooses the manual pack mode.
        assertTrue(on.contains("lore-accurate resource-pack models") && on.contains("Manual pack mode selected"), on);
        assertEquals("hidden mob, seen rig", sight("Vic"));
        // The other player's visuals do not change, because each player has a setting of their
        // own.
        assertEquals("seen mob, hidden rig", sight("Wes"));
        // Auto follows the pack; off overrides it.
        server.run("as Vic", "/backrooms visuals auto", "pack loaded");
        assertEquals("hidden mob, seen rig", sight("Vic"));
        assertTrue(server.run("as Vic", "/backrooms visuals").contains("[Vic] Backrooms entity visuals: lore-accurate"));
        server.run("as Vic", "/backrooms visuals off");
        // Off shows the plain mob even though the pack is loaded.
        assertEquals("seen mob, hidden rig", sight("Vic"));
        assertTrue(server.run("as Vic", "/backrooms visuals pink").contains("[Vic] Usage: /backrooms visuals [on|off|pack|fallback|auto|status]"));
    }

    private static String sight(String player) {
        // Lists the entities within 0.5 blocks as seen by the given player. The mob is found by
        // its custom name and the rig by its interaction entity.
        String listing = server.run("as " + player, "entities 0.5");
        return (hidden(listing, "\"Smiler\"") ? "hidden" : "seen") + " mob, " + (hidden(listing, "interaction ") ? "hidden" : "seen") + " rig";
    }

    private static boolean hidden(String listing, String text) {
        // Only the first matching line counts, and orElseThrow fails the test if the entity is not
        // listed at all.
        return listing.lines().filter(line -> line.contains(text)).findFirst().orElseThrow().endsWith(" hidden");
    }

    @Test
    void eggsGoToCreativeOrAdminPlayersAndSpawnTheirEntity() {
        // A player who is neither in creative mode nor an op is turned away.
        assertTrue(server.run("join Eve", "/backrooms eggs").endsWith("[Eve] Switch to Creative mode to receive the custom spawn eggs.\n"));
        String given = server.run("gamemode creative", "/backrooms eggs", "inv");
        // The slots follow the KINDS order: 2 is the Faceling egg, 5 the Partygoer egg and 6 the
        // Bacteria egg.
        assertTrue(given.contains("[Eve] Added all seven Backrooms spawn eggs") && given.contains("6: wither_skeleton_spawn_egg x1 \"Bacteria Spawn Egg\""), given);
        // Used on the floor, the egg spawns its entity on the block above; a creative player keeps it.
        String used = server.run("/backrooms enter", "hold 2", "use 60 59 4", "tp 60.5 60 4.5", "entities 0.5", "inv");
        assertTrue(used.contains("\"Faceling\" at 60.5 60.0 4.5 in backrooms_level_0") && used.contains("2: zombie_spawn_egg x1"), used);

        // This op never switches to creative mode, so still getting the eggs shows that being an
        // op is enough. Slot 5 is empty after use, so the egg was used up.
        String admin = server.run("join Eli op", "/backrooms eggs", "/backrooms enter", "hold 5", "use 70 59 4", "tp 70.5 60 4.5", "entities 0.5", "inv");
        assertTrue(admin.contains("\"Partygoer\" at 70.5 60.0 4.5") && !admin.contains("5: witch_spawn_egg"), admin);
    }

    @Test
    void spawnIsForAdminsAndTheConsoleAndKnowsTheKinds() {
        assertTrue(server.run("join Sam", "/backrooms spawn smiler").contains("[Sam] You do not have permission to spawn Backrooms entities."));
        assertTrue(server.run("join Sid op", "/backrooms spawn").endsWith("[Sid] Usage: /backrooms spawn <" + KINDS + ">\n"));
        assertTrue(server.run("/backrooms spawn grue").endsWith("[Sid] Unknown entity. Available: " + KINDS + "\n"));
        // The kind is accepted in mixed case and with a hyphen in place of the underscore, and the
        // reply repeats it in lower case.
        String spawned = server.run("/backrooms enter", "tp 80.5 60 4.5", "/backrooms spawn Still-Life", "entities 0.5");
        assertTrue(spawned.contains("[Sid] Spawned Backrooms entity: still-life") && spawned.contains("\"Still Life\" at 80.5 60.0 4.5"), spawned);
        // The console has no place, so its entity comes at the Level 0 safe spawn.
        assertTrue(server.run("console backrooms spawn DULLER").endsWith("Spawned Backrooms entity: duller\n"));
        assertTrue(server.run("tp 3.5 60 4.5", "entities 0.5").contains("\"Duller\" at 3.5 60.0 4.5 in backrooms_level_0"));
    }

    @Test
    void locateWritingFindsTheNearestLoadedWriting() {
        assertEquals("This locator must be used by a player.\n", server.run("console backrooms locate writing"));
        assertTrue(server.run("join Nia", "/backrooms locate writing").endsWith("[Nia] You do not have permission to locate hidden Backrooms features.\n"));
        assertTrue(server.run("join Lou op", "/backrooms locate writing").endsWith("[Lou] Enter Level 0 first; wall writing exists only there.\n"));

        String found = server.run("/backrooms enter", "/backrooms locate writing");
        // Captures the x y z of the writing and the floor number from the reply.
        Matcher at = Pattern.compile("writing: (-?\\d+ -?\\d+ -?\\d+) \\(floor (-?\\d+)\\)").matcher(found);
        assertTrue(at.find(), found);
        World levelZero = server.plugin().levelZero();
        // The writing expected is the text display nearest the safe spawn by squared distance,
        // which relies on the player still standing there after entering.
        Location nearest = levelZero.getEntities().stream().filter(TextDisplay.class::isInstance).map(Entity::getLocation)
                .min(Comparator.comparingDouble(writing -> writing.distanceSquared(server.plugin().safeSpawn()))).orElseThrow();
        assertEquals(nearest.getBlockX() + " " + nearest.getBlockY() + " " + nearest.getBlockZ(), at.group(1));
        // The reported floor is the level nearest the writing's height.
        assertEquals(BackroomsGenerator.nearestLevel(nearest.getBlockY()), Integer.parseInt(at.group(2)));

        // With every text display removed, the locator must report that no writing is loaded.
        levelZero.getEntities().stream().filter(TextDisplay.class::isInstance).forEach(Entity::remove);
        assertTrue(server.run("/backrooms locate writing").endsWith("[Lou] No wall writing is currently loaded. Explore more Level 0 chunks and try again.\n"));
    }

    @Test
    void locateMegBaseTakesAFloorFromMinusFiveToThirteen() {
        // Outside Level 0 the search starts at the safe spawn on floor 0.
        String outside = server.run("join Meg op", "tp 5000 65 5000", "/backrooms locate megbase");
        String site0 = outside.substring(outside.indexOf("[Meg] Nearest MEG base on floor 0: "));
        // Entering puts the player on floor 0, so the same search gives the same site.
        assertTrue(server.run("/backrooms enter", "/backrooms locate megbase").endsWith(site0), outside);

        // Inside, the default is the player's own floor, and the site is the base's centre.
        String upstairs = server.run("tp 3.5 72 4.5", "/backrooms locate megbase");
        Matcher site = Pattern.compile("floor 2: (-?\\d+) 72 (-?\\d+)\\.").matcher(upstairs);
        assertTrue(site.find(), upstairs);
        // A bell marks the exact centre of the base.
        assertEquals(Material.BELL, server.plugin().levelZero().getBlockAt(Integer.parseInt(site.group(1)), 72, Integer.parseInt(site.group(2))).getType());

        assertTrue(server.run("/backrooms locate megbase -5").contains("Nearest MEG base on floor -5: "));
        assertTrue(server.run("/backrooms locate megbase 13").contains("Nearest MEG base on floor 13: "));
        // -5 and 13 are allowed, while one step beyond either end is refused.
        for (String floor : new String[] {"-6", "14"}) {
            assertTrue(server.run("/backrooms locate megbase " + floor).endsWith("[Meg] Floor must be from -5 through 13.\n"));
        }
        assertTrue(server.run("/backrooms locate megbase two").endsWith("[Meg] Floor must be a whole number from -5 through 13.\n"));
        assertTrue(server.run("/backrooms locate").endsWith("[Meg] Usage: /backrooms locate <writing|megbase> [floor]\n"));
        assertTrue(server.run("/backrooms locate exit").endsWith("[Meg] Unknown feature. Use /backrooms locate writing or /backrooms locate megbase [floor].\n"));
    }

    @Test
    void reloadReadsTheEditedConfigForAdminsOnly() throws Exception {
        File file = new File(server.plugin().getDataFolder(), "config.yml");
        // Edits the config file on disk, not the live config, so the change can only take effect
        // through a reload.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("sounds.level-hum-custom-volume", 2.0D);
        config.save(file);
        // The plain player is refused before the op joins, so the file has not been reloaded yet.
        assertTrue(server.run("join Rex", "/backrooms reload").endsWith("[Rex] You do not have permission to reload this plugin.\n"));
        assertTrue(server.run("join Rae op", "/backroomsplaysound level_hum_custom").contains("backrooms:ambient.level_zero_hum 0.36 1.0"));
        String reloaded = server.run("/backrooms reload", "/backroomsplaysound level_hum_custom");
        // After the reload, the custom hum plays at 0.72, twice the 0.36 heard before.
        assertTrue(reloaded.startsWith("[Rae] Backrooms configuration reloaded.") && reloaded.contains("backrooms:ambient.level_zero_hum 0.72 1.0"), reloaded);
    }

    @Test
    void soundPreviewsPlayAliasesAndSoundIds() {
        assertEquals("This command must be used by a player so the preview has a listener.\n", server.run("console backroomsplaysound list"));
        String list = server.run("join Ana", "/backroomsplaysound");
        // The list starts with level_hum and level_hum_custom and ends with bacteria_death.
        assertTrue(list.contains("[Ana] Backrooms sound previews: level_hum, level_hum_custom, ") && list.contains(", bacteria_death\n"), list);
        assertTrue(server.run("/backroomsplaysound level_hum").startsWith("[Ana] sound: minecraft:block.beacon.ambient 1.0 1.0\n"));
        // Alias names match in any case; the sound line comes before the confirmation line.
        String cue = server.run("/backroomsplaysound Still_Life_Death");
        assertTrue(cue.startsWith("[Ana] sound: minecraft:entity.player.death ") && cue.endsWith("[Ana] Playing Backrooms sound preview: still_life_death\n"), cue);
        // Anything else is a sound id, in minecraft: unless it names its own namespace.
        assertTrue(server.run("/backroomsplaysound Smiler_Sneeze").startsWith("[Ana] sound: minecraft:smiler_sneeze 1.0 1.0\n[Ana] Playing sound ID: minecraft:smiler_sneeze "));
        assertTrue(server.run("/backroomsplaysound backrooms:entity.smiler").startsWith("[Ana] sound: backrooms:entity.smiler 1.0 1.0\n"));
    }

    @Test
    void tabCompletionFiltersByTheLastWord() {
        server.run("join Tab");
        // Completion matches the last word in any case: "Lo" gives locate.
        assertEquals("completions: locate\n", server.run("tab /backrooms Lo"));
        // A trailing space makes the last word empty, so every visuals option is offered.
        assertEquals("completions: on, off, pack, fallback, auto, status\n", server.run("tab /backrooms visuals "));
        assertEquals("completions: megbase\n", server.run("tab /backrooms locate m"));
        // Floors from -5 to 13 that start with "1" are 1 and 10 to 13, in that order.
        assertEquals("completions: 1, 10, 11, 12, 13\n", server.run("tab /backrooms locate megbase 1"));
        assertEquals("completions: -5, -4, -3, -2, -1\n", server.run("tab /backrooms locate megbase -"));
        // The list entry comes first, then the aliases that start with "l".
        assertEquals("completions: list, level_hum, level_hum_custom\n", server.run("tab /backroomsplaysound l"));
        // Anything else falls back to the server's player names.
        assertEquals("completions: Tab\n", server.run("tab /backrooms spawn T"));
        assertEquals("completions: Tab\n", server.run("tab /backroomsplaysound list T"));
    }
}
