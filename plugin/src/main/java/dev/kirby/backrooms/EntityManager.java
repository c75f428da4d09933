/*
 * Runs the custom hostile creatures of the two backrooms worlds and the ambience around them.
 * start() launches repeating tasks: tick spawns creatures near survival and adventure players and
 * sets their targets, tickHunters gives two kinds a short memory of their prey, the ambience task
 * plays hum, drips and fake player noises and flickers or cuts the lights, and animateVisuals
 * reposes each creature's display rig every server tick. Each managed mob carries a kind id in its
 * persistent data. managedEntityIds indexes the loaded mobs, and visualsByEntity maps each one to
 * a VisualRig of display, avatar and hitbox entities that pack-visual players see in place of the
 * mob. Event handlers record attack and hurt ticks for the animations, pass hits on rig entities
 * to the owning mob, and drop state on death or unload. stop() cancels the tasks, puts swapped
 * lights back and removes every rig.
 */
package dev.kirby.backrooms;

import com.destroystokyo.paper.entity.Pathfinder;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EntityManager implements Listener {
  private static final String LEVEL_ZERO_HUM = "minecraft:block.beacon.ambient";
  private static final String CUSTOM_LEVEL_ZERO_HUM = "backrooms:ambient.level_zero_hum";
  private static final long LEVEL_ZERO_HUM_LENGTH_TICKS = 220L;
  /**
   * Gap between hum replays in scheduleLevelHum: 200 ticks is ten seconds at twenty ticks per
   * second.
   */
  private static final long LEVEL_ZERO_HUM_REPLAY_TICKS = 200L;
  private static final String POOLROOMS_AMBIENCE = "minecraft:ambient.underwater.loop";
  private static final String CUSTOM_POOLROOMS_AMBIENCE = "backrooms:ambient.poolrooms_dripping";
  /**
   * Gap between poolrooms ambience replays: 400 ticks, or twenty seconds.
   */
  private static final long POOLROOMS_AMBIENCE_LENGTH_TICKS = 400L;

  private final BackroomsPlugin plugin;
  /**
   * Persistent-data key that holds a Kind id string on each managed mob. kindOf resolves it
   * through kindById, and countNearby and tickWorld test for its presence.
   */
  private final NamespacedKey kindKey;
  /**
   * Marks the spawn-egg items built by creativeEggs with a Kind id, which onCustomSpawnEgg reads
   * back.
   */
  private final NamespacedKey eggKindKey;
  /**
   * Entities carrying this marker or packVisualKey are deleted by purgeRetiredVisuals at start and
   * by ensureVisual and removeVisuals when they ride a managed mob.
   */
  private final NamespacedKey visualKey;
  /**
   * Byte flag that markVisualPart sets on every display, avatar and hitbox of a rig.
   * onPackVisualAttack uses it to recognise hits on rig entities.
   */
  private final NamespacedKey packVisualKey;
  /**
   * Per-player byte: 1 forces pack visuals, 0 forces the vanilla mob, and no value defers to
   * whether the player loaded the server pack (usesPackVisuals).
   */
  private final NamespacedKey visualModeKey;
  /**
   * The owner UUID string and the part id that markVisualPart writes. isRigValid needs both to
   * match before it accepts an entity as a given part of a given rig.
   */
  private final NamespacedKey visualOwnerKey;
  private final NamespacedKey visualPartKey;
  /**
   * A comma-joined list of StillLifeTrait ids. It is written once per mob and read by
   * stillLifeTraits.
   */
  private final NamespacedKey stillLifeTraitsKey;
  /**
   * UUID string of the online player whose head and skin colours a Still Life copies.
   */
  private final NamespacedKey stillLifeMimicKey;
  private final Random random = new Random();
  private BukkitTask task;
  private BukkitTask huntingTask;
  /**
   * Per-mob pursuit state for BACTERIA and PARTYGOER, filled lazily by tickHunters. Entries are
   * dropped when the mob stops being a valid loaded Mob or when removeVisualFor runs.
   */
  private final Map<UUID, HuntMemory> hunts = new HashMap<>();
  private BukkitTask ambienceTask;
  private BukkitTask humTask;
  private BukkitTask poolroomsAmbienceTask;
  private BukkitTask outageEndTask;
  private BukkitTask visualAnimationTask;
  /**
   * Each entry maps a froglight position that flickerNear switched to smooth stone to the material
   * it had. startOutage moves these entries into outageLights, and restoreLights puts them back.
   */
  private final Map<LightKey, Material> flickeringLights = new HashMap<>();
  /**
   * The original materials of lights turned off during an outage, keyed by position. restoreLights
   * puts them back and removes only the entries it could restore.
   */
  private final Map<LightKey, Material> outageLights = new HashMap<>();
  private boolean outageActive;
  /**
   * UUIDs of loaded managed mobs in every world. The periodic tasks iterate over copies because
   * they remove stale ids while looping.
   */
  private final Set<UUID> managedEntityIds = new HashSet<>();
  private final Map<UUID, VisualRig> visualsByEntity = new HashMap<>();
  /**
   * Skin palettes keyed by the mimicked player's UUID. The pending set beside it allows one
   * download per player at a time.
   */
  private final Map<UUID, SkinPalette> stillLifePaletteCache = new HashMap<>();
  private final Set<UUID> pendingStillLifePalettes = new HashSet<>();
  /**
   * Server tick of each mob's most recent attack or survivable hit. animationEnvelope and
   * animatePlayerAvatar read these ticks to drive short animations.
   */
  private final Map<UUID, Long> lastAttackTick = new HashMap<>();
  private final Map<UUID, Long> lastHurtTick = new HashMap<>();
  /**
   * Immutable per-kind part lists. isRigValid compares a rig against them and ensureVisual builds
   * from them.
   */
  private final Map<Kind, List<RigPartDefinition>> rigDefinitions = new EnumMap<>(Kind.class);

  public EntityManager(BackroomsPlugin plugin) {
    this.plugin = plugin;
    this.kindKey = new NamespacedKey(plugin, "entity_kind");
    this.eggKindKey = new NamespacedKey(plugin, "spawn_egg_kind");
    this.visualKey = new NamespacedKey(plugin, "entity_visual");
    this.packVisualKey = new NamespacedKey(plugin, "entity_pack_visual");
    this.visualModeKey = new NamespacedKey(plugin, "entity_visual_mode");
    this.visualOwnerKey = new NamespacedKey(plugin, "entity_visual_owner");
    this.visualPartKey = new NamespacedKey(plugin, "entity_visual_part");
    this.stillLifeTraitsKey = new NamespacedKey(plugin, "still_life_traits");
    this.stillLifeMimicKey = new NamespacedKey(plugin, "still_life_mimic");
    // Building every kind's list here means rigPartDefinitions has an entry for every Kind.
    // List.copyOf makes the lists immutable, so a rig's expected part count cannot change after
    // construction.
    for (Kind kind : Kind.values()) {
      rigDefinitions.put(kind, List.copyOf(createRigPartDefinitions(kind)));
    }
  }

  public void start() {
    // Leftover marked visual entities in the two backrooms worlds are deleted before indexing, so
    // ensureVisual meets no stale parts and builds each rig fresh.
    purgeRetiredVisuals(plugin.levelZero());
    purgeRetiredVisuals(plugin.poolrooms());
    indexManagedEntities(plugin.levelZero());
    indexManagedEntities(plugin.poolrooms());
    // Managed mobs can exist outside the backrooms worlds too, for example from spawn eggs. The
    // loop skips worlds that isBackroomsWorld accepts.
    for (World world : Bukkit.getWorlds()) {
      if (!plugin.isBackroomsWorld(world)) indexManagedEntities(world);
    }
    if (plugin.getConfig().getBoolean("entities.enabled", true)) {
      // The spawn and targeting pass runs no more often than every 20 ticks, and the hunting pass
      // at a third of that rate, with a floor of 5. With the default of 100, tick runs every 100
      // ticks and tickHunters every 33. A configured 10 becomes 20 and 6.
      long interval = Math.max(20L, plugin.getConfig().getLong("entities.check-interval-ticks", 100L));
      task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
      long decisionInterval = Math.max(5L, interval / 3L);
      huntingTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickHunters, decisionInterval, decisionInterval);
    }
    if (plugin.getConfig().getBoolean("sounds.enabled", true)) {
      long interval = Math.max(20L, plugin.getConfig().getLong("sounds.world-ambience-interval-ticks", 60L));
      // Each looping sound chain starts one tick after start and then reschedules itself.
      ambienceTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickWorldAmbience, 1L, interval);
      scheduleLevelHum(1L);
      schedulePoolroomsAmbience(1L);
    }
    // This task starts whatever the config flags say, so rigs keep being posed even when automatic
    // spawning is off.
    visualAnimationTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::animateVisuals, 1L, 1L);
  }

  /**
   * Reverses start(). The tasks are cancelled first so no callback runs against maps that are
   * about to be cleared. Both ambience loops are silenced for players still in those worlds.
   */
  public void stop() {
    if (task != null) task.cancel();
    if (huntingTask != null) huntingTask.cancel();
    hunts.clear();
    if (ambienceTask != null) ambienceTask.cancel();
    if (humTask != null) humTask.cancel();
    if (poolroomsAmbienceTask != null) poolroomsAmbienceTask.cancel();
    if (outageEndTask != null) outageEndTask.cancel();
    if (visualAnimationTask != null) visualAnimationTask.cancel();
    for (Player player : plugin.levelZero().getPlayers()) {
      player.stopSound(LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
      player.stopSound(CUSTOM_LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
    }
    for (Player player : plugin.poolrooms().getPlayers()) {
      player.stopSound(POOLROOMS_AMBIENCE, SoundCategory.AMBIENT);
      player.stopSound(CUSTOM_POOLROOMS_AMBIENCE, SoundCategory.AMBIENT);
    }
    // Lights are restored before the flags and maps are reset. restoreLights keeps any entry whose
    // world is no longer loaded.
    restoreLights(flickeringLights);
    restoreLights(outageLights);
    outageActive = false;
    // Removing each rig first shows the owner mob to every player again and deletes its displays,
    // avatar and hitbox. Only then are the maps cleared.
    for (VisualRig rig : new ArrayList<>(visualsByEntity.values())) removeRig(rig);
    managedEntityIds.clear();
    visualsByEntity.clear();
    lastAttackTick.clear();
    lastHurtTick.clear();
    stillLifePaletteCache.clear();
    pendingStillLifePalettes.clear();
  }

  /**
   * Only the two backrooms worlds receive automatic spawns and targeting.
   */
  private void tick() {
    tickWorld(plugin.levelZero());
    tickWorld(plugin.poolrooms());
  }

  /**
   * Works in two phases: spawn attempts for each living survival or adventure player in the world,
   * then upkeep for every indexed mob that stands in this world.
   */
  private void tickWorld(World world) {
    List<Player> encounterPlayers = world.getPlayers().stream()
        .filter(candidate -> !candidate.isDead())
        .filter(candidate -> candidate.getGameMode() == GameMode.SURVIVAL || candidate.getGameMode() == GameMode.ADVENTURE)
        .toList();
    if (!encounterPlayers.isEmpty()) {
      // With the defaults this is 0.42 × (1/3) × 0.50 = 0.07, so each eligible player has about a
      // 7% chance of a spawn attempt per run.
      double chance = automaticSpawnChance();
      int cap = Math.max(1, plugin.getConfig().getInt("entities.maximum-near-each-player", 6));
      for (Player player : encounterPlayers) {
        // The cap counts every kind-tagged entity within 64 blocks horizontally and 12 vertically
        // of the player. A player who already has six nearby gets no attempt.
        if (random.nextDouble() > chance || countNearby(player) >= cap) continue;
        // The kind is picked uniformly from all seven. findSpawn may still return null, and then
        // the attempt is dropped.
        Kind kind = Kind.values()[random.nextInt(Kind.values().length)];
        Location location = findSpawn(player, kind);
        if (location != null) spawn(location, kind);
      }
    }

    // The set holds mobs from every world. Ids whose entity is unloaded, not a Mob or no longer
    // tagged leave the index along with their rig. Mobs in other worlds are skipped without being
    // removed.
    for (UUID entityId : new ArrayList<>(managedEntityIds)) {
      Entity entity = Bukkit.getEntity(entityId);
      if (!(entity instanceof Mob mob) || !entity.isValid() || !mob.getPersistentDataContainer().has(kindKey)) {
        managedEntityIds.remove(entityId);
        removeVisualFor(entityId);
        continue;
      }
      if (!mob.getWorld().getUID().equals(world.getUID())) continue;
      Kind kind = kindOf(mob);
      // A tag that names no current Kind means the mob cannot be driven, so it is deleted
      // outright.
      if (kind == null) {
        managedEntityIds.remove(entityId);
        removeVisualFor(entityId);
        mob.remove();
        continue;
      }
      // Rebuilds the rig if any part has gone missing, or reapplies per-player visibility if it is
      // intact.
      ensureVisual(mob, kind);
      // Picks the nearest eligible player. A CLUMP considers only players it can see.
      Player nearest = encounterPlayers.stream()
          .filter(candidate -> kind != Kind.CLUMP || mob.hasLineOfSight(candidate))
          .min(Comparator.comparingDouble(candidate ->
              candidate.getLocation().distanceSquared(mob.getLocation())))
          .orElse(null);
      double engagementDistance = awareness(kind);
      // Targets for BACTERIA and PARTYGOER are managed by tickHunters, so this pass leaves them
      // alone.
      if (kind != Kind.BACTERIA && kind != Kind.PARTYGOER) {
        // Squared distances avoid a square root. With the default range of 28 a player must be
        // closer than 784 squared blocks. A CLUMP uses 14, or 196.
        if (nearest != null && nearest.getLocation().distanceSquared(mob.getLocation()) < engagementDistance * engagementDistance) {
          mob.setTarget(nearest);
        } else if (mob.getTarget() != null) {
          mob.setTarget(null);
        }
      }
      // Each mob has, by default, a 16% chance per run to play its ambient cue. Visible particles
      // appear 10% of the time.
      if (plugin.getConfig().getBoolean("sounds.enabled", true)
          && random.nextDouble() < plugin.getConfig().getDouble("sounds.entity-ambient-chance", 0.16D)) {
        play(mob.getLocation(), kind.sounds.ambient, SoundCategory.HOSTILE);
      }
      if (random.nextDouble() < 0.10D) {
        world.spawnParticle(kind.visual.particle, mob.getLocation().add(0.0D, 1.0D, 0.0D), 2, 0.22D, 0.35D, 0.22D, 0.005D);
      }
    }
  }

  /**
   * A CLUMP notices prey at half the engagement distance, so the default 28 becomes 14 blocks.
   */
  private double awareness(Kind kind) {
    return kind == Kind.CLUMP ? engagementDistance() * 0.5D : engagementDistance();
  }

  /**
   * A player counts as prey only if online, alive, in the mob's world, in survival or adventure,
   * and strictly inside range blocks.
   */
  private boolean eligiblePrey(Mob mob, Player player, double range) {
    return player.isOnline()
        && !player.isDead()
        && player.getWorld().equals(mob.getWorld())
        && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)
        && player.getLocation().distanceSquared(mob.getLocation()) < range * range;
  }

  /**
   * Runs about three times as often as tick. A CLUMP drops a target that is out of range or out of
   * sight. BACTERIA and PARTYGOER keep a HuntMemory, chase what they see, and otherwise walk to
   * where the prey was last seen until the memory expires.
   */
  private void tickHunters() {
    long now = plugin.getServer().getCurrentTick();
    for (UUID id : new ArrayList<>(managedEntityIds)) {
      // Dead or unloaded mobs lose their memory here. tickWorld removes them from the index
      // itself.
      if (!(Bukkit.getEntity(id) instanceof Mob mob) || !mob.isValid() || mob.isDead()) {
        hunts.remove(id);
        continue;
      }
      Kind kind = kindOf(mob);
      if (kind == Kind.CLUMP) {
        if (mob.getTarget() instanceof Player player
            && (!eligiblePrey(mob, player, awareness(kind)) || !mob.hasLineOfSight(player))) {
          mob.setTarget(null);
          mob.getPathfinder().stopPathfinding();
        }
        continue;
      }
      // Every other kind keeps the target that tickWorld and onEntityTarget give it.
      if (kind != Kind.BACTERIA && kind != Kind.PARTYGOER) continue;
      HuntMemory memory = hunts.computeIfAbsent(id, ignored -> new HuntMemory());
      Player remembered = memory.prey == null ? null : Bukkit.getPlayer(memory.prey);
      // Remembered prey that has logged off, died, changed world or mode, or moved out of range is
      // forgotten at once. The mob's current path is cancelled.
      if (memory.prey != null && (remembered == null || !eligiblePrey(mob, remembered, awareness(kind)))) {
        memory.lastSeen = null;
        memory.prey = null;
        mob.setTarget(null);
        mob.getPathfinder().stopPathfinding();
      }
      List<Player> candidates = mob.getWorld().getPlayers().stream()
          .filter(candidate -> eligiblePrey(mob, candidate, awareness(kind)))
          .filter(mob::hasLineOfSight)
          .toList();
      // The lowest score wins. The base is squared distance, and the current prey's score is
      // multiplied by 0.55 so the mob stays on it. For example, prey at 10 blocks scores 55 and
      // beats a newcomer at 8 blocks (64). A PARTYGOER adds 48 for each other candidate within 8
      // blocks and 2 per health point. A lone player at 10 blocks with 20 health scores 140, while
      // one at 6 blocks with two companions scores 36 + 96 + 40 = 172, so the lone player is
      // chosen.
      Player chosen = candidates.stream()
          .min(Comparator.comparingDouble(candidate -> {
            double score = mob.getLocation().distanceSquared(candidate.getLocation());
            if (candidate.getUniqueId().equals(memory.prey)) score *= 0.55D;
            if (kind == Kind.PARTYGOER) {
              long allies = candidates.stream()
                  .filter(other -> other != candidate && other.getLocation().distanceSquared(candidate.getLocation()) < 64.0D)
                  .count();
              score += allies * 48.0D;
              score += candidate.getHealth() * 2.0D;
            }
            return score;
          }))
          .orElse(null);
      if (chosen != null) {
        memory.prey = chosen.getUniqueId();
        memory.lastSeen = chosen.getLocation().clone();
        // The memory lasts 360 ticks (18 seconds) for BACTERIA and 240 ticks (12 seconds) for
        // PARTYGOER after the prey was last seen.
        memory.expires = now + (kind == Kind.BACTERIA ? 360 : 240);
        if (mob.getTarget() != chosen) mob.setTarget(chosen);
      } else {
        mob.setTarget(null);
        // With nothing in sight the target is cleared, but the mob keeps walking to the last-seen
        // spot. Once within 2 blocks (a squared distance of 4), it wanders to a random point up to
        // 4 blocks away on each axis.
        if (memory.lastSeen != null && now < memory.expires) {
          Location destination = memory.lastSeen;
          if (mob.getLocation().distanceSquared(destination) < 4.0D) {
            destination = destination.clone().add(random.nextInt(9) - 4, 0.0D, random.nextInt(9) - 4);
          }
          // A destination in an unloaded chunk is skipped for this run rather than pathed to. The
          // mob moves only when the pathfinder reports that it can reach the end point.
          if (!destination.getWorld().isChunkLoaded(destination.getBlockX() >> 4, destination.getBlockZ() >> 4)) continue;
          Pathfinder.PathResult path = mob.getPathfinder().findPath(destination);
          if (path != null && path.canReachFinalPoint()) mob.getPathfinder().moveTo(path, 1.0D);
        } else {
          // Once the memory has expired the search stops and the memory is reset, so the next run
          // starts fresh.
          if (memory.lastSeen != null) mob.getPathfinder().stopPathfinding();
          memory.lastSeen = null;
          memory.prey = null;
        }
      }
    }
  }

  /**
   * Per-mob pursuit state: the chosen player's UUID, where that player was last seen, and the
   * server tick at which the memory lapses.
   */
  private static final class HuntMemory {
    UUID prey;
    Location lastSeen;
    long expires;
  }

  /**
   * Multiplies three config values and clamps the result to [0, 1]. Negative products therefore
   * mean no automatic spawns, and large ones mean an attempt every run.
   */
  double automaticSpawnChance() {
    double baseChance = plugin.getConfig().getDouble("entities.spawn-chance-per-player", 0.42D);
    double rateMultiplier = plugin.getConfig().getDouble("entities.spawn-rate-multiplier", 1.0D / 3.0D);
    double encounterAdjustment = plugin.getConfig().getDouble("entities.spawn-rate-adjustment", 0.50D);
    return Math.max(0.0D, Math.min(1.0D, baseChance * rateMultiplier * encounterAdjustment));
  }

  /**
   * Counts every entity with a kind tag, not only Mobs, inside the 64 × 12 × 64 box around the
   * player.
   */
  private int countNearby(Player player) {
    return (int) player.getNearbyEntities(64.0D, 12.0D, 64.0D).stream()
        .filter(entity -> entity.getPersistentDataContainer().has(kindKey))
        .count();
  }

  /**
   * Tries up to 16 random points on a ring between the minimum and maximum spawn distance around
   * the player. Points in unloaded chunks are skipped so none are loaded. A point is accepted when
   * its support blocks are solid and the interior above is passable to the kind's height. Returns
   * null when every try fails.
   */
  private Location findSpawn(Player player, Kind kind) {
    int minimum = automaticMinimumSpawnDistance();
    int maximum = automaticMaximumSpawnDistance();
    for (int attempt = 0; attempt < 16; attempt++) {
      double angle = random.nextDouble() * Math.PI * 2.0D;
      // With the defaults the distance is 32 to 63 blocks. automaticMaximumSpawnDistance keeps the
      // bound of nextInt at 2 or more.
      int distance = minimum + random.nextInt(maximum - minimum + 1);
      int x = player.getLocation().getBlockX() + (int) Math.round(Math.cos(angle) * distance);
      int z = player.getLocation().getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
      World world = player.getWorld();
      if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
      // In the poolrooms the walking level is fixed. In level zero the stacked level nearest the
      // player's height is used, and the floor lies one block below it.
      int interiorY = plugin.isPoolrooms(world) ? PoolroomsGenerator.INTERIOR_Y : BackroomsGenerator.nearestInteriorY(player.getLocation().getBlockY());
      int supportY = plugin.isPoolrooms(world) ? PoolroomsGenerator.FLOOR_Y : interiorY - 1;
      // SMILER and BACTERIA need three clear blocks, the others two. A CLUMP checks the whole 3 ×
      // 3 footprint around the point, the others only the centre column.
      int clearance = kind == Kind.SMILER || kind == Kind.BACTERIA ? 3 : 2;
      int radius = kind == Kind.CLUMP ? 1 : 0;
      boolean blocked = false;
      for (int dx = -radius; dx <= radius && !blocked; dx++) {
        for (int dz = -radius; dz <= radius && !blocked; dz++) {
          // The break leaves only the dz loop. The !blocked condition in both loop headers stops
          // the dx loop as well.
          if (!world.getBlockAt(x + dx, supportY, z + dz).getType().isSolid()) {
            blocked = true;
            break;
          }
          for (int dy = 0; dy < clearance; dy++) {
            if (!world.getBlockAt(x + dx, interiorY + dy, z + dz).isPassable()) {
              blocked = true;
              break;
            }
          }
        }
      }
      // The half-block offsets centre the mob on the chosen block.
      if (!blocked) return new Location(world, x + 0.5D, interiorY, z + 0.5D);
    }
    return null;
  }

  /**
   * Spawns with reason CUSTOM because onNaturalSpawn cancels every other reason in the backrooms
   * worlds. The kind tag is written before indexing and configuration, since the later steps read
   * it.
   */
  private void spawn(Location location, Kind kind) {
    Entity spawned = location.getWorld().spawnEntity(location, kind.type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    // Every Kind type used here is a Mob. Anything else is deleted at once.
    if (!(spawned instanceof Mob mob)) {
      spawned.remove();
      return;
    }
    mob.getPersistentDataContainer().set(kindKey, PersistentDataType.STRING, kind.id);
    // Still Life traits and the mimic must be stored before the rig is built, because ensureVisual
    // reads them.
    if (kind == Kind.STILL_LIFE) initializeStillLife(mob);
    managedEntityIds.add(mob.getUniqueId());
    configureManagedMob(mob, kind, true);
    ensureVisual(mob, kind);
    play(location, kind.sounds.spawn, SoundCategory.HOSTILE);
  }

  /**
   * Sets up a managed mob on first spawn and again whenever it is re-indexed. The mob is silent,
   * since this class plays its own cues. It is not saved with its chunk and has no loot table. Its
   * attributes come from the Kind.
   */
  private void configureManagedMob(Mob mob, Kind kind, boolean healToFull) {
    mob.customName(Component.text(kind.displayName, kind.color));
    mob.setCustomNameVisible(false);
    mob.setSilent(true);
    mob.setInvisible(false);
    mob.setGlowing(false);
    mob.setPersistent(false);
    mob.setCanPickupItems(false);
    mob.setLootTable(null);
    setAttribute(mob, Attribute.MAX_HEALTH, kind.health);
    setAttribute(mob, Attribute.MOVEMENT_SPEED, kind.speed);
    // Follow range equals the engagement distance, so vanilla pathing does not give up before the
    // class's own range does.
    setAttribute(mob, Attribute.FOLLOW_RANGE, engagementDistance());
    setAttribute(mob, Attribute.ATTACK_DAMAGE, kind.damage);
    AttributeInstance maximumHealth = mob.getAttribute(Attribute.MAX_HEALTH);
    if (maximumHealth != null) {
      // A new spawn is healed to full. A re-indexed mob keeps its health, capped at the new
      // maximum: 40 health against a maximum of 34 becomes 34. The floor of 0.01 avoids setting
      // health to zero, which would kill the mob.
      double health = healToFull ? maximumHealth.getValue() : Math.min(mob.getHealth(), maximumHealth.getValue());
      mob.setHealth(Math.max(0.01D, health));
    }
    equip(mob, kind);
  }

  /**
   * Normalises command input before the lookup, so "Still-Life" matches "still_life". Returns
   * false for an unknown id without spawning anything.
   */
  boolean spawnById(Location location, String id) {
    Kind kind = kindById(id.toLowerCase(Locale.ROOT).replace('-', '_'));
    if (kind == null) return false;
    spawn(location, kind);
    return true;
  }

  boolean isManaged(Entity entity) {
    return entity != null && kindOf(entity) != null;
  }

  String entityIds() {
    // Lists all seven ids comma-separated, in enum order.
    return Arrays.stream(Kind.values())
        .map(kind -> kind.id)
        .collect(Collectors.joining(", "));
  }

  /**
   * Stores the traits and the mimicked player on a Still Life, and is safe to call again. The
   * trait choice is seeded from the mob's UUID, so the same mob always gets the same 2 or 3 of the
   * 5 traits. A mimic that is missing, malformed, offline or in another world is replaced by the
   * player at index floorMod(uuid hash, player count). The stored mimic is left unchanged when the
   * world is empty.
   */
  private void initializeStillLife(Mob mob) {
    String encoded = mob.getPersistentDataContainer()
        .get(stillLifeTraitsKey, PersistentDataType.STRING);
    if (encoded == null || encoded.isBlank()) {
      List<StillLifeTrait> choices = new ArrayList<>(List.of(StillLifeTrait.values()));
      Random seeded = new Random(mob.getUniqueId().getMostSignificantBits()
          ^ mob.getUniqueId().getLeastSignificantBits());
      Collections.shuffle(choices, seeded);
      // nextInt(2) gives 0 or 1, so the count is 2 or 3.
      int count = 2 + seeded.nextInt(2);
      encoded = choices.subList(0, count).stream()
          .map(trait -> trait.id)
          .collect(Collectors.joining(","));
      mob.getPersistentDataContainer()
          .set(stillLifeTraitsKey, PersistentDataType.STRING, encoded);
    }
    String mimic = mob.getPersistentDataContainer()
        .get(stillLifeMimicKey, PersistentDataType.STRING);
    Player existingMimic = null;
    // A stored value that is not a valid UUID is treated as if no mimic had been stored.
    if (mimic != null) {
      try {
        existingMimic = Bukkit.getPlayer(UUID.fromString(mimic));
      } catch (IllegalArgumentException ignored) {
        mimic = null;
      }
    }
    if (existingMimic == null || !existingMimic.getWorld().equals(mob.getWorld())) {
      List<Player> candidates = mob.getWorld().getPlayers();
      if (!candidates.isEmpty()) {
        int index = Math.floorMod(mob.getUniqueId().hashCode(), candidates.size());
        mob.getPersistentDataContainer().set(stillLifeMimicKey,
            PersistentDataType.STRING, candidates.get(index).getUniqueId().toString());
      }
    }
  }

  /**
   * Makes sure a stored trait list exists, then parses it. Ids that match no trait are skipped, so
   * a damaged value yields fewer traits rather than an error.
   */
  private Set<StillLifeTrait> stillLifeTraits(Mob mob) {
    initializeStillLife(mob);
    EnumSet<StillLifeTrait> result = EnumSet.noneOf(StillLifeTrait.class);
    String encoded = mob.getPersistentDataContainer()
        .get(stillLifeTraitsKey, PersistentDataType.STRING);
    if (encoded != null) {
      for (String value : encoded.split(",")) {
        StillLifeTrait trait = StillLifeTrait.byId(value);
        if (trait != null) result.add(trait);
      }
    }
    return result;
  }

  /**
   * Returns the stored mimic's profile while that player is online in the mob's world. Otherwise
   * it stores a replacement picked by the same hash-modulo rule as initializeStillLife. Returns
   * null only when the world has no players, and a caller such as playerHeadItem then falls back
   * to a plain head.
   */
  private PlayerProfile stillLifeProfile(Mob mob) {
    String encoded = mob.getPersistentDataContainer()
        .get(stillLifeMimicKey, PersistentDataType.STRING);
    if (encoded != null) {
      try {
        Player player = Bukkit.getPlayer(UUID.fromString(encoded));
        if (player != null && player.getWorld().equals(mob.getWorld())) {
          return player.getPlayerProfile();
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    List<Player> candidates = mob.getWorld().getPlayers();
    if (candidates.isEmpty()) return null;
    Player player = candidates.get(Math.floorMod(mob.getUniqueId().hashCode(), candidates.size()));
    mob.getPersistentDataContainer().set(stillLifeMimicKey,
        PersistentDataType.STRING, player.getUniqueId().toString());
    return player.getPlayerProfile();
  }

  private UUID stillLifeMimicId(Mob mob) {
    String encoded = mob.getPersistentDataContainer()
        .get(stillLifeMimicKey, PersistentDataType.STRING);
    if (encoded == null) return null;
    try {
      return UUID.fromString(encoded);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Runs from poseRig on every tick, but does its work only once the audit time is reached. It
   * then re-resolves the mimic and, only when the mimic has changed, swaps both head items and
   * requests the new player's palette.
   */
  private void refreshStillLifeMimic(Mob mob, VisualRig rig, long time) {
    if (time < rig.nextMimicAuditTick) return;
    // The next audit is 40 to 60 ticks away: floorMod of the UUID hash by 21 adds 0 to 20. This
    // spreads audits of different mobs across ticks.
    rig.nextMimicAuditTick = time + 40L + Math.floorMod(mob.getUniqueId().hashCode(), 21);
    PlayerProfile profile = stillLifeProfile(mob);
    UUID playerId = stillLifeMimicId(mob);
    if (profile == null || playerId == null || playerId.equals(rig.mimicPlayerId)) return;
    rig.mimicPlayerId = playerId;
    rig.mimicProfile = profile;
    ItemStack head = playerHeadItem(profile);
    for (String partId : List.of("head", "head2")) {
      Display display = rigPart(rig, partId);
      if (display instanceof ItemDisplay itemDisplay) itemDisplay.setItemStack(head.clone());
    }
    requestStillLifePalette(rig);
  }

  /**
   * Gives a rig the block palette for its mimic. A cached palette is applied at once. Otherwise
   * one download per player is started, and the pending set makes overlapping requests return
   * early. The download runs asynchronously, and the result is stored and applied on the main
   * thread to every rig sharing that mimic.
   */
  private void requestStillLifePalette(VisualRig rig) {
    UUID playerId = rig.mimicPlayerId;
    if (playerId == null) {
      applyStillLifePalette(rig, DEFAULT_STILL_LIFE_PALETTE);
      return;
    }
    SkinPalette cached = stillLifePaletteCache.get(playerId);
    if (cached != null) {
      applyStillLifePalette(rig, cached);
      return;
    }
    // Set.add returns false when a download for this player is already running. That request's
    // callback will repaint this rig too, since it matches on mimicPlayerId.
    if (!pendingStillLifePalettes.add(playerId)) return;
    Player player = Bukkit.getPlayer(playerId);
    URL skinUrl = player == null ? null : player.getPlayerProfile().getTextures().getSkin();
    // An offline player or a profile without a skin URL gets the default palette, and nothing is
    // cached, so a later request tries again.
    if (skinUrl == null) {
      pendingStillLifePalettes.remove(playerId);
      applyStillLifePalette(rig, DEFAULT_STILL_LIFE_PALETTE);
      return;
    }
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
      SkinPalette loaded = loadStillLifePalette(skinUrl);
      // The cache, the pending set and the rig map are touched only here, back on the main thread.
      plugin.getServer().getScheduler().runTask(plugin, () -> {
        pendingStillLifePalettes.remove(playerId);
        stillLifePaletteCache.put(playerId, loaded);
        for (VisualRig candidate : visualsByEntity.values()) {
          if (playerId.equals(candidate.mimicPlayerId)) applyStillLifePalette(candidate, loaded);
        }
      });
    });
  }

  /**
   * Downloads the skin and reduces five body regions to three blocks each. The regions are the
   * front faces in the standard skin layout: torso at (20,20) 8×12, right arm at (44,20) and right
   * leg at (4,20), each 4×12. Left limbs come from (36,52) and (20,52) on 64-pixel-tall skins, and
   * older 64×32 skins reuse the right limbs. Any failure returns the default palette, and that
   * palette is still cached by the caller.
   */
  private SkinPalette loadStillLifePalette(URL skinUrl) {
    try {
      URLConnection connection = skinUrl.openConnection();
      // Connect and read timeouts of four seconds each limit how long a slow server can hold the
      // worker thread.
      connection.setConnectTimeout(4_000);
      connection.setReadTimeout(4_000);
      BufferedImage image;
      // ImageIO.read leaves the stream it is given open.
      try (InputStream stream = connection.getInputStream()) {
        image = ImageIO.read(stream);
      }
      if (image == null || image.getWidth() < 64 || image.getHeight() < 32) {
        return DEFAULT_STILL_LIFE_PALETTE;
      }
      Material[] torso = sampleSkinBands(image, 20, 20, 8, 12);
      Material[] rightArm = sampleSkinBands(image, 44, 20, 4, 12);
      Material[] rightLeg = sampleSkinBands(image, 4, 20, 4, 12);
      Material[] leftArm = image.getHeight() >= 64
          ? sampleSkinBands(image, 36, 52, 4, 12) : rightArm.clone();
      Material[] leftLeg = image.getHeight() >= 64
          ? sampleSkinBands(image, 20, 52, 4, 12) : rightLeg.clone();
      return new SkinPalette(torso, leftArm, rightArm, leftLeg, rightLeg);
    } catch (IOException | RuntimeException ignored) {
      return DEFAULT_STILL_LIFE_PALETTE;
    }
  }

  /**
   * Splits a region into three horizontal bands, averages the RGB of pixels with alpha of 32 or
   * more, and maps each average to a block. For a height of 12 starting at row y, the bands cover
   * rows y to y+3, y+4 to y+7 and y+8 to y+11. A band whose pixels are all nearly transparent gets
   * light gray concrete.
   */
  private Material[] sampleSkinBands(
      BufferedImage image, int x, int y, int width, int height) {
    Material[] result = new Material[3];
    for (int band = 0; band < 3; band++) {
      int startY = y + band * height / 3;
      int endY = y + ((band + 1) * height) / 3;
      long red = 0L;
      long green = 0L;
      long blue = 0L;
      long samples = 0L;
      for (int pixelY = startY; pixelY < endY; pixelY++) {
        for (int pixelX = x; pixelX < x + width; pixelX++) {
          int argb = image.getRGB(pixelX, pixelY);
          if ((argb >>> 24) < 32) continue;
          red += (argb >>> 16) & 0xff;
          green += (argb >>> 8) & 0xff;
          blue += argb & 0xff;
          samples++;
        }
      }
      if (samples == 0L) {
        result[band] = Material.LIGHT_GRAY_CONCRETE;
      } else {
        result[band] = closestSkinBlock(
            (int) (red / samples), (int) (green / samples), (int) (blue / samples));
      }
    }
    return result;
  }

  /**
   * Weighted squared RGB distance with weights 3, 4 and 2, where green counts most. For the
   * average (200,150,120), pink concrete scores 14²×3 + 49²×4 + 23²×2 = 11250 and terracotta
   * scores 24864. Strict less-than keeps the earlier swatch on a tie.
   */
  private Material closestSkinBlock(int red, int green, int blue) {
    BlockSwatch closest = SKIN_BLOCK_SWATCHES.getFirst();
    long closestDistance = Long.MAX_VALUE;
    for (BlockSwatch swatch : SKIN_BLOCK_SWATCHES) {
      long dr = red - swatch.red;
      long dg = green - swatch.green;
      long db = blue - swatch.blue;
      long distance = dr * dr * 3L + dg * dg * 4L + db * db * 2L;
      if (distance < closestDistance) {
        closestDistance = distance;
        closest = swatch;
      }
    }
    return closest.material;
  }

  /**
   * Each of the three sections of the five body parts gets the matching array entry. Parts that
   * are missing or not block displays are skipped by setRigBlock.
   */
  private void applyStillLifePalette(VisualRig rig, SkinPalette palette) {
    rig.skinPalette = palette;
    for (int section = 0; section < 3; section++) {
      setRigBlock(rig, "torso_" + section, palette.torso[section]);
      setRigBlock(rig, "left_arm_" + section, palette.leftArm[section]);
      setRigBlock(rig, "right_arm_" + section, palette.rightArm[section]);
      setRigBlock(rig, "left_leg_" + section, palette.leftLeg[section]);
      setRigBlock(rig, "right_leg_" + section, palette.rightLeg[section]);
    }
  }

  private void setRigBlock(VisualRig rig, String partId, Material material) {
    Display display = rigPart(rig, partId);
    if (display instanceof BlockDisplay blockDisplay) {
      blockDisplay.setBlock(material.createBlockData());
    }
  }

  /**
   * Scales the configured minimum and never goes below 8. With defaults, round(18 × 1.75) =
   * round(31.5) = 32. The multiplier itself is floored at 0.1.
   */
  int automaticMinimumSpawnDistance() {
    double multiplier = Math.max(0.1D, plugin.getConfig().getDouble("entities.spawn-distance-multiplier", 1.75D));
    return Math.max(8, (int) Math.round(plugin.getConfig().getInt("entities.minimum-distance", 18) * multiplier));
  }

  /**
   * Never less than the minimum plus one. With defaults this is round(36 × 1.75) = 63. A
   * configured maximum at or below the minimum becomes minimum + 1.
   */
  int automaticMaximumSpawnDistance() {
    double multiplier = Math.max(0.1D, plugin.getConfig().getDouble("entities.spawn-distance-multiplier", 1.75D));
    return Math.max(automaticMinimumSpawnDistance() + 1, (int) Math.round(plugin.getConfig().getInt("entities.maximum-distance", 36) * multiplier));
  }

  /**
   * The configured range, but never under 8 blocks. It is used for targeting, follow range and
   * hunting.
   */
  double engagementDistance() {
    return Math.max(8.0D, plugin.getConfig().getDouble("entities.engagement-distance", 28.0D));
  }

  /**
   * Builds one egg per kind in enum order, using the vanilla egg material of the kind's base mob.
   * The kind id is stored on the item so onCustomSpawnEgg can recognise it and replace the vanilla
   * spawn.
   */
  public List<ItemStack> creativeEggs() {
    List<ItemStack> eggs = new ArrayList<>();
    for (Kind kind : Kind.values()) {
      ItemStack egg = new ItemStack(kind.eggMaterial);
      ItemMeta meta = egg.getItemMeta();
      meta.displayName(Component.text(kind.displayName + " Spawn Egg", kind.color));
      meta.lore(List.of(
          Component.text("Backrooms Entity", NamedTextColor.GRAY),
          Component.text("Right-click a block to spawn", NamedTextColor.DARK_GRAY)
      ));
      meta.getPersistentDataContainer().set(eggKindKey, PersistentDataType.STRING, kind.id);
      egg.setItemMeta(meta);
      eggs.add(egg);
    }
    return eggs;
  }

  /**
   * Runs at HIGHEST priority and cancels the interaction, so the vanilla egg does not also spawn
   * its base mob. Items without the tag, or whose tag names no kind, are left to vanilla
   * behaviour.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onCustomSpawnEgg(PlayerInteractEvent event) {
    if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
    ItemStack item = event.getItem();
    if (item == null) return;
    String id = item.getPersistentDataContainer().get(eggKindKey, PersistentDataType.STRING);
    if (id == null) return;
    Kind kind = kindById(id);
    if (kind == null) return;
    event.setCancelled(true);
    // Spawns at the centre of the block next to the clicked face. Outside creative, one egg is
    // used up.
    Location location = event.getClickedBlock().getRelative(event.getBlockFace()).getLocation().add(0.5D, 0.0D, 0.5D);
    spawn(location, kind);
    if (event.getPlayer().getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
  }

  /**
   * Dresses the base mob for players who see the vanilla body. A Still Life wears its mimic's
   * head. Every kind gets zero drop chances so equipment never drops. An Enderman has its carried
   * block cleared.
   */
  private void equip(Mob mob, Kind kind) {
    EntityEquipment equipment = mob.getEquipment();
    if (equipment == null) return;
    switch (kind) {
      case STILL_LIFE -> {
        equipment.setHelmet(playerHeadItem(stillLifeProfile(mob)));
        equipment.setChestplate(dyedLeather(Material.LEATHER_CHESTPLATE, Color.fromRGB(45, 164, 164)));
        equipment.setLeggings(dyedLeather(Material.LEATHER_LEGGINGS, Color.fromRGB(48, 72, 160)));
        equipment.setBoots(dyedLeather(Material.LEATHER_BOOTS, Color.fromRGB(45, 45, 55)));
      }
      case FACELING -> {
        equipment.setHelmet(dyedLeather(Material.LEATHER_HELMET, Color.fromRGB(169, 125, 94)));
        equipment.setChestplate(dyedLeather(Material.LEATHER_CHESTPLATE, Color.fromRGB(45, 164, 164)));
        equipment.setLeggings(dyedLeather(Material.LEATHER_LEGGINGS, Color.fromRGB(48, 72, 160)));
        equipment.setBoots(dyedLeather(Material.LEATHER_BOOTS, Color.fromRGB(45, 45, 55)));
        equipment.setItemInMainHand(new ItemStack(Material.AIR));
      }
      case PARTYGOER -> {
        equipment.setChestplate(dyedLeather(Material.LEATHER_CHESTPLATE, Color.fromRGB(245, 205, 35)));
        equipment.setLeggings(dyedLeather(Material.LEATHER_LEGGINGS, Color.fromRGB(218, 166, 25)));
        equipment.setItemInMainHand(new ItemStack(Material.YELLOW_CONCRETE));
      }
      case BACTERIA -> {
        equipment.setItemInMainHand(new ItemStack(Material.AIR));
        equipment.setItemInOffHand(new ItemStack(Material.AIR));
      }
      default -> {
      }
    }
    if (mob instanceof Enderman enderman) enderman.setCarriedBlock(null);
    equipment.setHelmetDropChance(0.0F);
    equipment.setChestplateDropChance(0.0F);
    equipment.setLeggingsDropChance(0.0F);
    equipment.setBootsDropChance(0.0F);
    equipment.setItemInMainHandDropChance(0.0F);
    equipment.setItemInOffHandDropChance(0.0F);
  }

  /**
   * Returns an undyed item if the material's meta is not leather armour meta.
   */
  private ItemStack dyedLeather(Material material, Color color) {
    ItemStack item = new ItemStack(material);
    if (item.getItemMeta() instanceof LeatherArmorMeta meta) {
      meta.setColor(color);
      item.setItemMeta(meta);
    }
    return item;
  }

  /**
   * With a null profile the result is a plain player head.
   */
  private ItemStack playerHeadItem(PlayerProfile profile) {
    ItemStack head = new ItemStack(Material.PLAYER_HEAD);
    if (profile != null && head.getItemMeta() instanceof SkullMeta meta) {
      meta.setOwnerProfile(profile);
      head.setItemMeta(meta);
    }
    return head;
  }

  /**
   * Sets the base value, so modifiers from other sources still apply on top. Attributes the mob
   * does not have are skipped.
   */
  private void setAttribute(Mob mob, Attribute attribute, double value) {
    AttributeInstance instance = mob.getAttribute(attribute);
    if (instance != null) instance.setBaseValue(value);
  }

  /**
   * In backrooms worlds every spawn is cancelled unless its reason is CUSTOM, which is the reason
   * spawn() uses. Vanilla eggs and natural spawns there are blocked as well.
   */
  @EventHandler
  public void onNaturalSpawn(CreatureSpawnEvent event) {
    if (plugin.isBackroomsWorld(event.getLocation().getWorld())
        && event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) {
      event.setCancelled(true);
    }
  }

  /**
   * Handles hits on players by a managed mob or by a managed mob's projectile. The attack tick and
   * sound are recorded only for direct melee hits, because onProjectileLaunch already records them
   * when a projectile is fired.
   */
  @EventHandler(ignoreCancelled = true)
  public void onEntityAttack(EntityDamageByEntityEvent event) {
    Mob mob = managedAttacker(event.getDamager());
    if (mob == null || !(event.getEntity() instanceof Player player)) return;
    Kind kind = kindOf(mob);
    if (kind == null) return;
    if (event.getDamager() instanceof Mob) {
      lastAttackTick.put(mob.getUniqueId(), (long) plugin.getServer().getCurrentTick());
      play(mob.getLocation(), kind.sounds.attack, SoundCategory.HOSTILE);
    }
    // The status effect needs damage left after armour and other reductions. Durations are in
    // ticks: 80 ticks of darkness is four seconds.
    if (event.getFinalDamage() <= 0.0D) return;
    switch (kind.id) {
      case "smiler" -> player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0));
      case "still_life" -> player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 0));
      case "faceling" -> player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 45, 0));
      case "clump" -> player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
      case "duller" -> player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 120, 0));
      case "partygoer" -> player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 120, 0));
      case "bacteria" -> player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 70, 0));
      default -> {
      }
    }
  }

  /**
   * Records the attack tick and plays the attack cue when a managed mob fires, which starts the
   * rig's attack animation.
   */
  @EventHandler(ignoreCancelled = true)
  public void onProjectileLaunch(ProjectileLaunchEvent event) {
    if (!(event.getEntity().getShooter() instanceof Mob mob)) return;
    Kind kind = kindOf(mob);
    if (kind == null) return;
    lastAttackTick.put(mob.getUniqueId(), (long) plugin.getServer().getCurrentTick());
    play(mob.getLocation(), kind.sounds.attack, SoundCategory.HOSTILE);
  }


  /**
   * Handles a click on any marked rig entity, including the Interaction hitbox. The vanilla hit is
   * always cancelled so rig entities take no damage. The damage is applied to the owning mob only
   * for a real attack by a player using pack visuals. It follows the vanilla formula: base × (0.2
   * + 0.8 × strength²), plus enchantment bonuses scaled by strength.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onPackVisualAttack(PrePlayerAttackEntityEvent event) {
    Entity attacked = event.getAttacked();
    if (!attacked.getPersistentDataContainer().has(packVisualKey, PersistentDataType.BYTE)) return;
    UUID ownerId = visualOwner(attacked);
    if (ownerId == null) return;
    event.setCancelled(true);
    Player player = event.getPlayer();
    if (!event.willAttack() || !usesPackVisuals(player)) return;
    if (!(Bukkit.getEntity(ownerId) instanceof Mob mob) || !mob.isValid()
        || !mob.getWorld().equals(player.getWorld())) return;
    Kind kind = kindOf(mob);
    if (kind == null) return;

    AttributeInstance attackAttribute = player.getAttribute(Attribute.ATTACK_DAMAGE);
    double baseDamage = attackAttribute == null ? 1.0D : attackAttribute.getValue();
    float strength = clamp(player.getCooledAttackStrength(0.5F), 0.0F, 1.0F);
    // Example: a base of 7 at full charge deals 7. At half charge it deals 7 × (0.2 + 0.8 × 0.25)
    // = 2.8.
    double damage = baseDamage * (0.2D + strength * strength * 0.8D);
    ItemStack weapon = player.getInventory().getItemInMainHand();
    int sharpness = weapon.getEnchantmentLevel(Enchantment.SHARPNESS);
    // Sharpness adds 0.5 × level + 0.5, so level III adds 2.0 at full charge. Smite and Bane of
    // Arthropods add 2.5 per level, but only against the kinds isUndead lists or against a CLUMP.
    if (sharpness > 0) damage += (0.5D * sharpness + 0.5D) * strength;
    int smite = weapon.getEnchantmentLevel(Enchantment.SMITE);
    if (smite > 0 && isUndead(kind)) damage += 2.5D * smite * strength;
    int bane = weapon.getEnchantmentLevel(Enchantment.BANE_OF_ARTHROPODS);
    if (bane > 0 && kind == Kind.CLUMP) damage += 2.5D * bane * strength;

    double oldHealth = mob.getHealth();
    mob.damage(Math.max(0.0D, damage), player);
    // The weapon loses one durability point only if the hit actually lowered the mob's health or
    // killed it.
    if ((mob.isDead() || mob.getHealth() < oldHealth)
        && player.getGameMode() != GameMode.CREATIVE
        && weapon.getType().getMaxDurability() > 0) {
      weapon.damage(1, player);
    }
    // Clears the attack charge so a player cannot spam hits through the hitbox.
    player.resetCooldown();
  }

  /**
   * These are the kinds that take Smite's bonus in onPackVisualAttack.
   */
  private boolean isUndead(Kind kind) {
    return kind == Kind.STILL_LIFE || kind == Kind.FACELING
        || kind == Kind.DULLER || kind == Kind.BACTERIA;
  }
  /**
   * Returns the managed mob behind a hit: the mob itself or the shooter of its projectile. Returns
   * null for anything else.
   */
  private Mob managedAttacker(Entity damager) {
    if (damager instanceof Mob mob && kindOf(mob) != null) return mob;
    if (damager instanceof Projectile projectile
        && projectile.getShooter() instanceof Mob shooter
        && kindOf(shooter) != null) return shooter;
    return null;
  }

  /**
   * Allows a managed mob to target only a living survival or adventure player in its world,
   * strictly within its awareness range. CLUMP, BACTERIA and PARTYGOER must also have line of
   * sight. Every other target is cancelled. A null target, which means dropping the target, is
   * allowed through.
   */
  @EventHandler(ignoreCancelled = true)
  public void onEntityTarget(EntityTargetLivingEntityEvent event) {
    if (!(event.getEntity() instanceof Mob mob) || kindOf(mob) == null) return;
    LivingEntity target = event.getTarget();
    if (target == null) return;
    if (!(target instanceof Player player)
        || player.isDead()
        || (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE)
        || !player.getWorld().equals(mob.getWorld())
        || player.getLocation().distanceSquared(mob.getLocation()) >= awareness(kindOf(mob)) * awareness(kindOf(mob))
        || ((kindOf(mob) == Kind.CLUMP || kindOf(mob) == Kind.BACTERIA || kindOf(mob) == Kind.PARTYGOER) && !mob.hasLineOfSight(player))) {
      event.setCancelled(true);
    }
  }

  /**
   * Managed mobs never change blocks, which stops an Enderman-based Smiler from picking up the
   * walls.
   */
  @EventHandler(ignoreCancelled = true)
  public void onEntityChangeBlock(EntityChangeBlockEvent event) {
    if (kindOf(event.getEntity()) != null) event.setCancelled(true);
  }

  /**
   * Records the hurt tick and plays the hurt cue only for hits the mob survives. Lethal hits are
   * left to onEntityDeath and its death cue.
   */
  @EventHandler(ignoreCancelled = true)
  public void onEntityHurt(EntityDamageEvent event) {
    if (!(event.getEntity() instanceof Mob mob)) return;
    Kind kind = kindOf(mob);
    if (kind == null || event.getFinalDamage() >= mob.getHealth()) return;
    lastHurtTick.put(mob.getUniqueId(), (long) plugin.getServer().getCurrentTick());
    play(mob.getLocation(), kind.sounds.hurt, SoundCategory.HOSTILE);
  }

  /**
   * Removes the mob from every map and deletes its rig. Vanilla drops are replaced with 2 to 6
   * experience, an 18% chance of almond water and, rolled separately, a 35% chance of a carpet
   * scrap.
   */
  @EventHandler
  public void onEntityDeath(EntityDeathEvent event) {
    Kind kind = kindOf(event.getEntity());
    if (kind == null) return;
    managedEntityIds.remove(event.getEntity().getUniqueId());
    lastAttackTick.remove(event.getEntity().getUniqueId());
    lastHurtTick.remove(event.getEntity().getUniqueId());
    removeVisuals(event.getEntity());
    if (event.getEntity().getKiller() != null) {
      plugin.achievements().killedEntity(event.getEntity().getKiller());
    }
    play(event.getEntity().getLocation(), kind.sounds.death, SoundCategory.HOSTILE);
    event.getDrops().clear();
    event.setDroppedExp(2 + random.nextInt(5));
    if (random.nextDouble() < 0.18D) event.getDrops().add(BackroomsItems.almondWater(plugin, 1));
    if (random.nextDouble() < 0.35D) event.getDrops().add(BackroomsItems.soggyCarpetScrap(1));
  }

  /**
   * Lights and distant calls happen only in level zero. Fake player noises happen in both worlds.
   */
  private void tickWorldAmbience() {
    tickLevelZeroAtmosphere();
    tickFalsePlayerSounds(plugin.levelZero());
    tickFalsePlayerSounds(plugin.poolrooms());
  }

  /**
   * Each player has a small chance per run (1/900 by default) to hear a fake player noise. The
   * noise is skipped when another real player is within the exclusion radius, which is floored at
   * 16 and defaults to 48 blocks, or 2304 squared.
   */
  private void tickFalsePlayerSounds(World world) {
    double chance = plugin.getConfig().getDouble(
        "sounds.false-player-chance-per-player", 1.0D / 900.0D);
    double exclusionRadius = Math.max(16.0D,
        plugin.getConfig().getDouble("sounds.false-player-exclusion-radius", 48.0D));
    double exclusionSquared = exclusionRadius * exclusionRadius;
    for (Player player : world.getPlayers()) {
      if (random.nextDouble() >= chance) continue;
      boolean humanNearby = world.getPlayers().stream().anyMatch(other -> other != player
          && other.getLocation().distanceSquared(player.getLocation())
          <= exclusionSquared);
      if (humanNearby) continue;
      playFalsePlayerSound(player);
    }
  }

  /**
   * The source is 18 to 36 blocks away in a random direction, within one block up or down.
   * player.playSound makes it audible only to this player. One of four noises is picked at random.
   */
  private void playFalsePlayerSound(Player player) {
    double angle = random.nextDouble() * Math.PI * 2.0D;
    double distance = 18.0D + random.nextDouble() * 18.0D;
    Location source = player.getLocation().clone().add(
        Math.cos(angle) * distance, random.nextInt(3) - 1, Math.sin(angle) * distance);
    switch (random.nextInt(4)) {
      case 0 -> {
        // Three to six steps. Step n plays n × (5 to 7) ticks after the start, with the gap drawn
        // again for each step, so the rhythm is uneven. A step is skipped if the player has gone
        // offline or changed world.
        int steps = 3 + random.nextInt(4);
        for (int step = 0; step < steps; step++) {
          long delay = step * (5L + random.nextInt(3));
          plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || !player.getWorld().equals(source.getWorld())) return;
            player.playSound(source, "minecraft:block.wool.step", SoundCategory.PLAYERS,
                0.42F, 0.72F + random.nextFloat() * 0.14F);
          }, delay);
        }
      }
      case 1 -> player.playSound(source, "minecraft:entity.generic.eat",
          SoundCategory.PLAYERS, 0.55F, 0.88F + random.nextFloat() * 0.12F);
      case 2 -> player.playSound(source, "minecraft:block.chest.open",
          SoundCategory.PLAYERS, 0.58F, 0.82F + random.nextFloat() * 0.10F);
      default -> player.playSound(source, random.nextBoolean()
              ? "minecraft:block.wooden_door.open" : "minecraft:block.wooden_door.close",
          SoundCategory.PLAYERS, 0.62F, 0.76F + random.nextFloat() * 0.12F);
    }
  }

  /**
   * Sets up the next poolrooms ambience play and cancels any pending one, so only one chain is
   * ever queued. Each run reschedules itself 400 ticks later, and the config is read each time, so
   * turning the option off ends the chain at its next reschedule.
   */
  private void schedulePoolroomsAmbience(long delay) {
    if (!plugin.getConfig().getBoolean("sounds.enabled", true)
        || !plugin.getConfig().getBoolean("sounds.poolrooms-drips", true)) return;
    if (poolroomsAmbienceTask != null) poolroomsAmbienceTask.cancel();
    poolroomsAmbienceTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      poolroomsAmbienceTask = null;
      float volume = (float) Math.max(0.0D, plugin.getConfig().getDouble("sounds.poolrooms-custom-volume", 1.0D));
      for (Player player : plugin.poolrooms().getPlayers()) {
        player.playSound(player.getLocation(), CUSTOM_POOLROOMS_AMBIENCE, SoundCategory.AMBIENT, volume, 1.0F);
        // Players that shouldUseVanillaSoundFallback selects also hear the vanilla loop at a low
        // volume of 0.18.
        if (plugin.shouldUseVanillaSoundFallback(player)) player.playSound(player.getLocation(), POOLROOMS_AMBIENCE, SoundCategory.AMBIENT, 0.18F, 1.0F);
      }
      schedulePoolroomsAmbience(POOLROOMS_AMBIENCE_LENGTH_TICKS);
    }, Math.max(1L, delay));
  }

  /**
   * Works like the poolrooms chain but repeats every 200 ticks. During an outage a run plays
   * nothing but still reschedules. startOutage also cancels the chain, and the outage-end task
   * restarts it.
   */
  private void scheduleLevelHum(long delay) {
    if (!plugin.getConfig().getBoolean("sounds.enabled", true)
        || !plugin.getConfig().getBoolean("sounds.level-hum", true)) return;
    if (humTask != null) humTask.cancel();
    humTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      humTask = null;
      if (!outageActive) {
        float volume = levelHumVolume();
        for (Player player : plugin.levelZero().getPlayers()) {
          player.playSound(player.getLocation(), CUSTOM_LEVEL_ZERO_HUM, SoundCategory.AMBIENT, volume, 1.0F);
          if (plugin.shouldUseVanillaSoundFallback(player)) player.playSound(player.getLocation(), LEVEL_ZERO_HUM, SoundCategory.AMBIENT, 0.18F, 1.0F);
        }
      }
      scheduleLevelHum(LEVEL_ZERO_HUM_REPLAY_TICKS);
    }, Math.max(1L, delay));
  }

  /**
   * Does nothing while level zero is empty or an outage is running. Otherwise it rolls once per
   * run for an outage (0.25% by default), which replaces this run's flickers. Failing that, it
   * rolls separately for each player: an 8% flicker chance and a 1/1200 chance of a distant call.
   */
  private void tickLevelZeroAtmosphere() {
    List<Player> players = plugin.levelZero().getPlayers();
    if (players.isEmpty() || outageActive) return;
    double outageChance = plugin.getConfig().getDouble("lighting.power-outage-chance", 0.0025D);
    if (random.nextDouble() < outageChance) {
      startOutage(players);
      return;
    }

    double flickerChance = plugin.getConfig().getDouble("lighting.flicker-chance-per-player", 0.08D);
    double helpChance = plugin.getConfig().getDouble("sounds.distant-help-chance", 1.0D / 1_200D);
    for (Player player : players) {
      if (random.nextDouble() < flickerChance) flickerNear(player);
      if (random.nextDouble() < helpChance) distantHelpCall(player);
    }
  }

  /**
   * Briefly turns one nearby froglight into smooth stone. putIfAbsent stops a light that is
   * already flickering from being flickered again. setType is called with physics off so
   * neighbouring blocks do not update. The light comes back after 2 to 6 ticks.
   */
  private void flickerNear(Player player) {
    Block light = randomFroglightNear(player, 14, 96);
    if (light == null) return;
    LightKey key = LightKey.of(light);
    if (flickeringLights.putIfAbsent(key, light.getType()) != null) return;
    light.setType(Material.SMOOTH_STONE, false);
    long delay = 2L + random.nextInt(5);
    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      Material original = flickeringLights.remove(key);
      if (original == null) return;
      // If an outage began during the flicker, the light is handed to outageLights so it stays
      // dark and the outage-end task restores it.
      if (outageActive) {
        outageLights.putIfAbsent(key, original);
      } else {
        restoreLight(key, original);
      }
    }, delay);
  }

  /**
   * Samples up to the given number of random columns in a square of the given radius around the
   * player. It checks the ceiling and two blocks above the interior floor of the level nearest the
   * player, and returns the first ochre froglight found. Returns null when none is hit or the
   * sampled chunks are not loaded.
   */
  private Block randomFroglightNear(Player player, int radius, int attempts) {
    int level = BackroomsGenerator.nearestLevel(player.getLocation().getBlockY());
    int[] heights = {BackroomsGenerator.ceilingY(level), BackroomsGenerator.interiorY(level) + 2};
    World world = player.getWorld();
    for (int attempt = 0; attempt < attempts; attempt++) {
      int x = player.getLocation().getBlockX() + random.nextInt(radius * 2 + 1) - radius;
      int z = player.getLocation().getBlockZ() + random.nextInt(radius * 2 + 1) - radius;
      if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
      Block block = world.getBlockAt(x, heights[random.nextInt(heights.length)], z);
      if (block.getType() == Material.OCHRE_FROGLIGHT) return block;
    }
    return null;
  }

  /**
   * Starts an outage on demand. Returns false without doing anything if one is already running.
   */
  public boolean triggerOutage() {
    if (outageActive) return false;
    startOutage(plugin.levelZero().getPlayers());
    return true;
  }

  /**
   * Nine fixed names plus one name for each of the seven kinds and five cues, 44 in all.
   * previewSound accepts these names.
   */
  public List<String> previewSoundNames() {
    List<String> names = new ArrayList<>(List.of("level_hum", "level_hum_custom",
        "poolrooms_drip", "poolrooms_drip_custom", "distant_help",
        "false_footsteps", "false_eating", "false_crate", "false_door"));
    for (Kind kind : Kind.values()) {
      for (String cue : List.of("spawn", "ambient", "attack", "hurt", "death")) names.add(kind.id + "_" + cue);
    }
    return names;
  }

  /**
   * Plays a named cue at the player's own position for testing. The fixed names are checked first.
   * Then a name of the form "<kind id>_<cue>" is split at the kind prefix, so "clump_hurt" plays
   * CLUMP's hurt cue. An unknown name or suffix returns false.
   */
  public boolean previewSound(Player player, String requestedName) {
    String name = requestedName.toLowerCase();
    switch (name) {
      case "level_hum" -> {
        player.playSound(player.getLocation(), LEVEL_ZERO_HUM, SoundCategory.AMBIENT, 1.0F, 1.0F);
        return true;
      }
      case "level_hum_custom" -> {
        player.playSound(player.getLocation(), CUSTOM_LEVEL_ZERO_HUM, SoundCategory.AMBIENT, levelHumVolume(), 1.0F);
        return true;
      }
      case "poolrooms_drip" -> {
        player.playSound(player.getLocation(), POOLROOMS_AMBIENCE, SoundCategory.AMBIENT, 1.0F, 1.0F);
        return true;
      }
      case "poolrooms_drip_custom" -> {
        player.playSound(player.getLocation(), CUSTOM_POOLROOMS_AMBIENCE, SoundCategory.AMBIENT, 1.0F, 1.0F);
        return true;
      }
      case "distant_help" -> {
        player.playSound(player.getLocation(), "minecraft:entity.wandering_trader.hurt", SoundCategory.AMBIENT, 0.78F, 0.52F);
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
            player.playSound(player.getLocation(), "minecraft:entity.fox.screech", SoundCategory.AMBIENT, 0.22F, 0.61F), 5L);
        return true;
      }
      case "false_footsteps" -> {
        for (int step = 0; step < 5; step++) {
          plugin.getServer().getScheduler().runTaskLater(plugin,
              () -> player.playSound(player.getLocation(), "minecraft:block.wool.step",
                  SoundCategory.PLAYERS, 0.42F, 0.80F), step * 6L);
        }
        return true;
      }
      case "false_eating" -> {
        player.playSound(player.getLocation(), "minecraft:entity.generic.eat",
            SoundCategory.PLAYERS, 0.55F, 0.94F);
        return true;
      }
      case "false_crate" -> {
        player.playSound(player.getLocation(), "minecraft:block.chest.open",
            SoundCategory.PLAYERS, 0.58F, 0.87F);
        return true;
      }
      case "false_door" -> {
        player.playSound(player.getLocation(), "minecraft:block.wooden_door.open",
            SoundCategory.PLAYERS, 0.62F, 0.82F);
        return true;
      }
      default -> {
      }
    }
    for (Kind kind : Kind.values()) {
      String prefix = kind.id + "_";
      if (!name.startsWith(prefix)) continue;
      Cue cue = switch (name.substring(prefix.length())) {
        case "spawn" -> kind.sounds.spawn;
        case "ambient" -> kind.sounds.ambient;
        case "attack" -> kind.sounds.attack;
        case "hurt" -> kind.sounds.hurt;
        case "death" -> kind.sounds.death;
        default -> null;
      };
      if (cue == null) return false;
      playFor(player, cue, SoundCategory.HOSTILE);
      return true;
    }
    return false;
  }

  /**
   * Multiplies three non-negative config values and caps the result at 16. The defaults give 1 ×
   * 0.6 × 0.6 = 0.36.
   */
  private float levelHumVolume() {
    double base = Math.max(0.0D, plugin.getConfig().getDouble("sounds.level-hum-custom-volume", 1.0D));
    double multiplier = Math.max(0.0D, plugin.getConfig().getDouble("sounds.level-hum-volume-multiplier", 0.6D));
    double adjustment = Math.max(0.0D, plugin.getConfig().getDouble("sounds.level-hum-volume-adjustment", 0.6D));
    return (float) Math.min(16.0D, base * multiplier * adjustment);
  }

  /**
   * Plays every layer of a cue to one player only, each with its own pitch jitter of ±0.025. Pitch
   * never goes below 0.05.
   */
  private void playFor(Player player, Cue cue, SoundCategory category) {
    for (SoundLayer layer : cue.layers) {
      float pitchJitter = (random.nextFloat() - 0.5F) * 0.05F;
      player.playSound(player.getLocation(), layer.key, category, layer.volume, Math.max(0.05F, layer.pitch + pitchJitter));
    }
  }

  /**
   * Marks the outage as active and moves lights that are mid-flicker into the outage map, so their
   * pending timers leave them dark. It darkens a radius of 26 around each player, or around the
   * safe spawn if no one is present, stops the hum, and ends the outage after 40 to 60 ticks.
   */
  private void startOutage(List<Player> players) {
    outageActive = true;
    outageLights.putAll(flickeringLights);
    flickeringLights.clear();

    List<Location> centers = players.isEmpty() ? List.of(plugin.safeSpawn())
        : players.stream().map(OfflinePlayer::getLocation).toList();
    for (Location center : centers) extinguishSection(center, 26);

    if (humTask != null) {
      humTask.cancel();
      humTask = null;
    }
    for (Player player : players) {
      player.stopSound(LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
      player.stopSound(CUSTOM_LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
      player.playSound(player.getLocation(), "minecraft:block.beacon.deactivate",
          SoundCategory.AMBIENT, 0.42F, 0.58F);
    }

    long duration = 40L + random.nextInt(21);
    outageEndTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      restoreLights(outageLights);
      outageActive = false;
      for (Player levelZeroPlayer : plugin.levelZero().getPlayers()) {
        levelZeroPlayer.playSound(levelZeroPlayer.getLocation(), "minecraft:block.beacon.activate",
            SoundCategory.AMBIENT, 0.32F, 0.72F);
      }
      // Only players from the start of the outage who are still online in level zero get the
      // survival achievement.
      for (Player survivor : players) {
        if (survivor.isOnline() && plugin.isLevelZero(survivor.getWorld())) {
          plugin.achievements().survivedOutage(survivor);
        }
      }
      // Restarts the hum chain that startOutage cancelled.
      scheduleLevelHum(1L);
    }, duration);
  }

  /**
   * Turns every ochre froglight at the two light heights within a circle of the given radius to
   * smooth stone, in loaded chunks only. With radius 26 the squared limit is 676, so the column at
   * offset (20,20), at 800, is left alone. putIfAbsent keeps the first recorded material if a
   * position is seen twice.
   */
  private void extinguishSection(Location center, int radius) {
    World world = center.getWorld();
    int level = BackroomsGenerator.nearestLevel(center.getBlockY());
    int[] heights = {BackroomsGenerator.ceilingY(level), BackroomsGenerator.interiorY(level) + 2};
    int centerX = center.getBlockX();
    int centerZ = center.getBlockZ();
    int radiusSquared = radius * radius;
    for (int x = centerX - radius; x <= centerX + radius; x++) {
      for (int z = centerZ - radius; z <= centerZ + radius; z++) {
        int dx = x - centerX;
        int dz = z - centerZ;
        if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(x >> 4, z >> 4)) continue;
        for (int y : heights) {
          Block block = world.getBlockAt(x, y, z);
          if (block.getType() == Material.OCHRE_FROGLIGHT) {
            LightKey key = LightKey.of(block);
            outageLights.putIfAbsent(key, block.getType());
            block.setType(Material.SMOOTH_STONE, false);
          }
        }
      }
    }
  }

  /**
   * Plays a hurt cry 36 to 64 blocks away, within two blocks up or down, to this player only. A
   * screech follows five ticks later if the player is still in level zero.
   */
  private void distantHelpCall(Player player) {
    double angle = random.nextDouble() * Math.PI * 2.0D;
    double distance = 36.0D + random.nextDouble() * 28.0D;
    Location distant = player.getLocation().clone().add(
        Math.cos(angle) * distance,
        random.nextInt(5) - 2,
        Math.sin(angle) * distance
    );
    player.playSound(distant, "minecraft:entity.wandering_trader.hurt", SoundCategory.AMBIENT, 0.78F, 0.52F);
    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      if (plugin.isLevelZero(player.getWorld())) {
        player.playSound(distant, "minecraft:entity.fox.screech", SoundCategory.AMBIENT, 0.22F, 0.61F);
      }
    }, 5L);
  }

  /**
   * Removes an entry only when restoreLight reports success, so lights in unloaded worlds stay
   * recorded.
   */
  private void restoreLights(Map<LightKey, Material> lights) {
    Iterator<Map.Entry<LightKey, Material>> iterator = lights.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<LightKey, Material> entry = iterator.next();
      if (restoreLight(entry.getKey(), entry.getValue())) iterator.remove();
    }
  }

  /**
   * Returns false only when the light's world is no longer loaded. Otherwise it loads the chunk if
   * needed and unloads it again afterwards. It swaps the block back only if it is still smooth
   * stone, so other changes made in the meantime are kept. In that case it still returns true.
   */
  private boolean restoreLight(LightKey key, Material material) {
    if (key.world == null || Bukkit.getWorld(key.world.getUID()) == null) return false;
    int chunkX = key.x >> 4;
    int chunkZ = key.z >> 4;
    boolean wasLoaded = key.world.isChunkLoaded(chunkX, chunkZ);
    Chunk chunk = key.world.getChunkAt(chunkX, chunkZ);
    if (!chunk.isLoaded() && !chunk.load()) return false;
    Block block = key.world.getBlockAt(key.x, key.y, key.z);
    if (block.getType() == Material.SMOOTH_STONE) {
      block.setType(material, false);
    }
    if (!wasLoaded) chunk.unload(true);
    return true;
  }

  /**
   * Stops both worlds' ambience sounds, vanilla and custom, for one player.
   */
  public void stopAmbience(Player player) {
    player.stopSound(LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
    player.stopSound(CUSTOM_LEVEL_ZERO_HUM, SoundCategory.AMBIENT);
    player.stopSound(POOLROOMS_AMBIENCE, SoundCategory.AMBIENT);
    player.stopSound(CUSTOM_POOLROOMS_AMBIENCE, SoundCategory.AMBIENT);
  }

  /**
   * Iterates over a copy because indexing can remove entities from the world.
   */
  private void indexManagedEntities(World world) {
    for (Entity entity : new ArrayList<>(world.getEntities())) indexManagedEntity(entity);
  }

  /**
   * Tagged entities that are not Mobs are ignored. A tag with an unknown id causes the mob to be
   * removed. Known mobs are reconfigured without being healed, then indexed and given a rig.
   */
  private void indexManagedEntity(Entity entity) {
    if (!entity.getPersistentDataContainer().has(kindKey, PersistentDataType.STRING)
        || !(entity instanceof Mob mob)) return;
    Kind kind = kindOf(mob);
    if (kind == null) {
      removeVisualFor(mob.getUniqueId());
      mob.remove();
      return;
    }
    if (kind == Kind.STILL_LIFE) initializeStillLife(mob);
    managedEntityIds.add(mob.getUniqueId());
    configureManagedMob(mob, kind, false);
    ensureVisual(mob, kind);
  }

  /**
   * Mobs that come back into memory are re-indexed and get a new rig, since their display parts
   * are not persistent.
   */
  @EventHandler
  public void onEntitiesLoad(EntitiesLoadEvent event) {
    for (Entity entity : event.getEntities()) indexManagedEntity(entity);
  }

  /**
   * Only indexed mobs are handled. Their rig and timing state are dropped along with the index
   * entry.
   */
  @EventHandler
  public void onEntitiesUnload(EntitiesUnloadEvent event) {
    for (Entity entity : event.getEntities()) {
      if (!managedEntityIds.remove(entity.getUniqueId())) continue;
      removeVisualFor(entity.getUniqueId());
    }
  }

  /**
   * Deletes every entity in the world that carries either visual marker, so ensureVisual later
   * builds rigs from scratch.
   */
  private void purgeRetiredVisuals(World world) {
    for (Entity entity : new ArrayList<>(world.getEntities())) {
      if (entity.getPersistentDataContainer().has(visualKey, PersistentDataType.BYTE)
          || entity.getPersistentDataContainer().has(packVisualKey, PersistentDataType.BYTE)) {
        entity.remove();
      }
    }
  }

  /**
   * Makes sure a managed mob has a complete rig. Marked passengers are removed first. An intact
   * rig only has its per-player visibility reapplied. Otherwise the old rig is removed and a new
   * one is spawned part by part, then registered, posed and shown according to each player's mode.
   */
  private void ensureVisual(Mob mob, Kind kind) {
    for (Entity passenger : new ArrayList<>(mob.getPassengers())) {
      if (passenger.getPersistentDataContainer().has(visualKey, PersistentDataType.BYTE)
          || passenger.getPersistentDataContainer().has(packVisualKey, PersistentDataType.BYTE))
        passenger.remove();
    }
    mob.setInvisible(false);
    mob.setGlowing(false);

    VisualRig existing = visualsByEntity.get(mob.getUniqueId());
    if (isRigValid(existing, kind)) {
      for (Player player : mob.getWorld().getPlayers()) applyVisualMode(player, existing);
      return;
    }
    removeRig(existing);

    VisualRig rig = new VisualRig(mob.getUniqueId());
    if (kind == Kind.STILL_LIFE) {
      rig.stillLifeTraits = stillLifeTraits(mob);
      // The two lowest UUID bits decide which arm is missing and which is elongated. When a mob
      // has MISSING_ARM and both flags point to the same side, the elongated side is flipped. For
      // example, low bits 00 give left missing and, after the flip, right elongated.
      rig.missingLeftArm = (mob.getUniqueId().getLeastSignificantBits() & 1L) == 0L;
      rig.elongatedLeftArm = (mob.getUniqueId().getLeastSignificantBits() & 2L) == 0L;
      if (rig.stillLifeTraits.contains(StillLifeTrait.MISSING_ARM)
          && rig.missingLeftArm == rig.elongatedLeftArm) {
        rig.elongatedLeftArm = !rig.elongatedLeftArm;
      }
      rig.mimicProfile = stillLifeProfile(mob);
      rig.mimicPlayerId = stillLifeMimicId(mob);
    }
    for (RigPartDefinition definition : rigPartDefinitions(kind)) {
      Display display;
      if (definition.itemDisplay) {
        ItemStack modelItem;
        // The "player_head" marker turns into a head with the mimic's skin. Any other item part is
        // paper whose item model is backrooms:<itemModel>, or backrooms:entity_<kind id> when none
        // is set, such as backrooms:entity_smiler.
        if ("player_head".equals(definition.itemModel)) {
          modelItem = playerHeadItem(rig.mimicProfile);
        } else {
          modelItem = new ItemStack(Material.PAPER);
          ItemMeta meta = modelItem.getItemMeta();
          String modelName = definition.itemModel == null ? ("entity_" + kind.id) : definition.itemModel;
          meta.setItemModel(new NamespacedKey("backrooms", modelName));
          modelItem.setItemMeta(meta);
        }
        display = mob.getWorld().spawn(mob.getLocation(), ItemDisplay.class, visual -> {
          visual.setItemStack(modelItem);
          visual.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
          configureDisplay(visual);
        });
      } else {
        display = mob.getWorld().spawn(mob.getLocation(), BlockDisplay.class, visual -> {
          visual.setBlock(definition.material.createBlockData());
          configureDisplay(visual);
        });
      }
      markVisualPart(display, mob.getUniqueId(), definition.id);
      rig.parts.put(definition.id, display.getUniqueId());
    }
    // Only FACELING gets an avatar. It is a mannequin with no AI, no gravity, no collision and no
    // damage, and it shows the fixed Faceling skin.
    if (usesPlayerAvatar(kind)) {
      // A mannequin provides the player-model body for kinds that use an avatar.
      Mannequin avatar = mob.getWorld().spawn(
          mob.getLocation(), Mannequin.class, mannequin -> {
            mannequin.setAI(false);
            mannequin.setImmovable(true);
            mannequin.setInvulnerable(true);
            mannequin.setCollidable(false);
            mannequin.setPersistent(true);
            mannequin.setGravity(false);
            mannequin.setSilent(true);
            mannequin.setGlowing(false);
            mannequin.setCustomNameVisible(false);
            mannequin.customName(null);
            mannequin.setDescription(null);
            if (kind == Kind.FACELING) {
              mannequin.setProfile(facelingProfile());
            } else if (rig.mimicPlayerId != null) {
              Player profilePlayer = Bukkit.getPlayer(rig.mimicPlayerId);
              if (profilePlayer != null) {
                mannequin.setProfile(ResolvableProfile.resolvableProfile(
                    profilePlayer.getPlayerProfile()));
              }
            }
          });
      markVisualPart(avatar, mob.getUniqueId(), "avatar");
      rig.avatarId = avatar.getUniqueId();
    }
    // The hitbox matches the mob's size, with a floor of 0.35 on each side. Being responsive makes
    // clicks on it produce attacks, which onPackVisualAttack passes on to the mob.
    Interaction hitbox = mob.getWorld().spawn(mob.getLocation(), Interaction.class, interaction -> {
      interaction.setInteractionWidth((float) Math.max(0.35D, mob.getWidth()));
      interaction.setInteractionHeight((float) Math.max(0.35D, mob.getHeight()));
      interaction.setResponsive(true);
      interaction.setPersistent(false);
      interaction.setGravity(false);
      markVisualPart(interaction, mob.getUniqueId(), "hitbox");
    });
    rig.hitboxId = hitbox.getUniqueId();
    // The rig is registered before the palette request. The asynchronous callback finds rigs
    // through visualsByEntity, so a rig registered later would miss its palette.
    visualsByEntity.put(mob.getUniqueId(), rig);
    if (kind == Kind.STILL_LIFE) requestStillLifePalette(rig);
    poseRig(mob, kind, rig, plugin.getServer().getCurrentTick());
    for (Player player : mob.getWorld().getPlayers()) applyVisualMode(player, rig);
  }

  private List<RigPartDefinition> rigPartDefinitions(Kind kind) {
    return rigDefinitions.get(kind);
  }

  /**
   * Part ids in these lists are the names the pose methods address. A pose call for an id missing
   * from its kind's list does nothing. FACELING has only the face mask, since its avatar supplies
   * the body.
   */
  private List<RigPartDefinition> createRigPartDefinitions(Kind kind) {
    return switch (kind) {
      case SMILER -> List.of(core());
      case STILL_LIFE -> stillLifeRig();
      case FACELING -> List.of(block("face_mask", Material.TERRACOTTA));
      case CLUMP -> clumpRig();
      case DULLER -> humanoidRig(Material.GRAY_CONCRETE, Material.GRAY_CONCRETE,
          Material.GRAY_CONCRETE, Material.DEEPSLATE, Material.DEEPSLATE);
      case PARTYGOER -> List.of(
          core(),
          item("balloon", "entity_partygoer_balloon"),
          block("balloon_string", Material.BLACK_CONCRETE),
          block("torso", Material.YELLOW_CONCRETE),
          block("neck", Material.YELLOW_CONCRETE),
          block("left_upper", Material.YELLOW_CONCRETE),
          block("left_lower", Material.YELLOW_CONCRETE),
          block("left_mouth", Material.RED_NETHER_BRICKS),
          block("right_upper", Material.YELLOW_CONCRETE),
          block("right_lower", Material.YELLOW_CONCRETE),
          block("right_mouth", Material.RED_NETHER_BRICKS),
          block("left_leg", Material.YELLOW_CONCRETE),
          block("right_leg", Material.YELLOW_CONCRETE),
          block("left_foot", Material.YELLOW_CONCRETE),
          block("right_foot", Material.YELLOW_CONCRETE));
      case BACTERIA -> List.of(
          core(),
          block("spine", Material.BLACK_CONCRETE),
          block("left_upper", Material.BLACK_CONCRETE),
          block("left_lower", Material.BLACK_CONCRETE),
          block("left_hand", Material.BLACK_WOOL),
          block("right_upper", Material.BLACK_CONCRETE),
          block("right_lower", Material.BLACK_CONCRETE),
          block("right_hand", Material.BLACK_WOOL),
          block("left_thigh", Material.BLACK_CONCRETE),
          block("left_shin", Material.BLACK_CONCRETE),
          block("left_foot", Material.BLACK_WOOL),
          block("right_thigh", Material.BLACK_CONCRETE),
          block("right_shin", Material.BLACK_CONCRETE),
          block("right_foot", Material.BLACK_WOOL));
    };
  }

  /**
   * A core plus three blocks for each of eight legs: 25 parts. Even legs use terracotta and odd
   * legs dripstone.
   */
  private List<RigPartDefinition> clumpRig() {
    List<RigPartDefinition> parts = new ArrayList<>();
    parts.add(core());
    for (int index = 0; index < 8; index++) {
      Material material = index % 2 == 0 ? Material.TERRACOTTA : Material.DRIPSTONE_BLOCK;
      parts.add(block("arm_" + index + "_upper", material));
      parts.add(block("arm_" + index + "_lower", material));
      parts.add(block("tip_" + index, material));
    }
    return parts;
  }

  /**
   * Two head slots and five body parts of three sections each: 17 parts. The block colours are
   * replaced once the palette arrives.
   */
  private List<RigPartDefinition> stillLifeRig() {
    List<RigPartDefinition> parts = new ArrayList<>();
    // Player-head items showing the mimicked player's skin; updated in refreshStillLifeMimic.
    parts.add(playerHead("head"));
    parts.add(playerHead("head2"));
    for (int section = 0; section < 3; section++) {
      parts.add(block("torso_" + section, Material.CYAN_CONCRETE));
      parts.add(block("left_arm_" + section, Material.CYAN_CONCRETE));
      parts.add(block("right_arm_" + section, Material.CYAN_CONCRETE));
      parts.add(block("left_leg_" + section, Material.BLUE_CONCRETE));
      parts.add(block("right_leg_" + section, Material.BLUE_CONCRETE));
    }
    return parts;
  }

  /**
   * A core and eight blocks. DULLER is the only kind built with this layout.
   */
  private List<RigPartDefinition> humanoidRig(
      Material torso, Material arms, Material legs, Material neck, Material feet) {
    return List.of(
        core(),
        block("torso", torso),
        block("neck", neck),
        block("left_arm", arms),
        block("right_arm", arms),
        block("left_leg", legs),
        block("right_leg", legs),
        block("left_foot", feet),
        block("right_foot", feet));
  }

  /**
   * The core is an item display whose model defaults to backrooms:entity_<kind id> because
   * itemModel is null.
   */
  private RigPartDefinition core() {
    return new RigPartDefinition("core", Material.PAPER, true, null);
  }

  private RigPartDefinition item(String id, String itemModel) {
    return new RigPartDefinition(id, Material.PAPER, true, itemModel);
  }

  private RigPartDefinition playerHead(String id) {
    return new RigPartDefinition(id, Material.PLAYER_HEAD, true, "player_head");
  }

  /**
   * Block parts become BlockDisplays, and the material is their initial block.
   */
  private RigPartDefinition block(String id, Material material) {
    return new RigPartDefinition(id, material, false, null);
  }

  private boolean usesPlayerAvatar(Kind kind) {
    return kind == Kind.FACELING;
  }

  /**
   * A fixed profile named Faceling that uses the built-in wide Steve body texture with the classic
   * arm model.
   */
  private ResolvableProfile facelingProfile() {
    return ResolvableProfile.resolvableProfile()
        .name("Faceling")
        .skinPatch(patch -> patch
            .body(Key.key("minecraft:entity/player/wide/steve"))
            .model(PlayerTextures.SkinModel.CLASSIC))
        .build();
  }

  /**
   * A rig is valid only if it has exactly the defined number of parts and each part is a loaded
   * Display of the right subtype, marked for this owner and this part id. It must have an avatar
   * exactly when the kind uses one, and its hitbox must be a loaded, marked Interaction. Any
   * mismatch makes animateVisuals or ensureVisual rebuild the rig.
   */
  private boolean isRigValid(VisualRig rig, Kind kind) {
    List<RigPartDefinition> definitions = rigPartDefinitions(kind);
    if (rig == null || rig.parts.size() != definitions.size()) return false;
    for (RigPartDefinition definition : definitions) {
      UUID partId = rig.parts.get(definition.id);
      Entity part = partId == null ? null : Bukkit.getEntity(partId);
      if (!(part instanceof Display) || !part.isValid()
          || definition.itemDisplay != part instanceof ItemDisplay
          || !isMarkedVisualPart(part, rig.ownerId, definition.id)) {
        return false;
      }
    }
    if (usesPlayerAvatar(kind)) {
      Entity avatar = rig.avatarId == null ? null : Bukkit.getEntity(rig.avatarId);
      if (!(avatar instanceof Mannequin) || !avatar.isValid()
          || !isMarkedVisualPart(avatar, rig.ownerId, "avatar")) {
        return false;
      }
    } else if (rig.avatarId != null) {
      return false;
    }
    Entity hitbox = rig.hitboxId == null ? null : Bukkit.getEntity(rig.hitboxId);
    return hitbox instanceof Interaction && hitbox.isValid()
        && isMarkedVisualPart(hitbox, rig.ownerId, "hitbox");
  }

  /**
   * Writes the pack marker, the owner and the part id that isRigValid and onPackVisualAttack read.
   */
  private void markVisualPart(Entity entity, UUID ownerId, String partId) {
    entity.getPersistentDataContainer().set(packVisualKey, PersistentDataType.BYTE, (byte) 1);
    entity.getPersistentDataContainer().set(visualOwnerKey, PersistentDataType.STRING, ownerId.toString());
    entity.getPersistentDataContainer().set(visualPartKey, PersistentDataType.STRING, partId);
  }

  private boolean isMarkedVisualPart(Entity entity, UUID ownerId, String partId) {
    return ownerId.toString().equals(entity.getPersistentDataContainer()
        .get(visualOwnerKey, PersistentDataType.STRING))
        && partId.equals(entity.getPersistentDataContainer().get(visualPartKey, PersistentDataType.STRING));
  }

  /**
   * Returns null both when the owner is missing and when the stored string is not a UUID.
   */
  private UUID visualOwner(Entity entity) {
    String encoded = entity.getPersistentDataContainer()
        .get(visualOwnerKey, PersistentDataType.STRING);
    if (encoded == null) return null;
    try {
      return UUID.fromString(encoded);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Shared display settings. Parts are not saved, so they vanish on chunk unload and are rebuilt
   * on load. A 3-tick interpolation smooths the per-tick matrix changes, and a 2-tick teleport
   * duration smooths movement. The 4 × 4 display size is the area used for render culling.
   */
  private void configureDisplay(Display display) {
    display.setPersistent(false);
    display.setInvulnerable(true);
    display.setGravity(false);
    display.setBillboard(Display.Billboard.FIXED);
    display.setViewRange(1.5F);
    display.setDisplayWidth(4.0F);
    display.setDisplayHeight(4.0F);
    display.setShadowRadius(0.22F);
    display.setShadowStrength(0.32F);
    display.setInterpolationDelay(0);
    display.setInterpolationDuration(3);
    display.setTeleportDuration(2);
    display.setGlowing(false);
  }

  /**
   * The scale of the core item model for each kind: 1.80 for Smiler and Bacteria, 1.75 for Clump,
   * 1.70 for the rest.
   */
  private float packModelScale(Kind kind) {
    return switch (kind) {
      case SMILER, BACTERIA -> 1.80F;
      case CLUMP -> 1.75F;
      default -> 1.70F;
    };
  }
  /**
   * Runs every tick. Rigs whose owner is gone, invalid or no longer tagged are deleted. Damaged
   * rigs are rebuilt. The rest are posed. It iterates over a copy of the entries because it
   * removes from the map while looping.
   */
  private void animateVisuals() {
    long time = plugin.getServer().getCurrentTick();
    for (Map.Entry<UUID, VisualRig> entry : new ArrayList<>(visualsByEntity.entrySet())) {
      Entity owner = Bukkit.getEntity(entry.getKey());
      VisualRig rig = entry.getValue();
      if (!(owner instanceof Mob mob) || !mob.isValid()) {
        visualsByEntity.remove(entry.getKey());
        removeRig(rig);
        continue;
      }
      Kind kind = kindOf(mob);
      if (kind == null) {
        visualsByEntity.remove(entry.getKey());
        removeRig(rig);
        continue;
      }
      if (!isRigValid(rig, kind)) {
        visualsByEntity.remove(entry.getKey());
        removeRig(rig);
        ensureVisual(mob, kind);
        continue;
      }
      poseRig(mob, kind, rig, time);
    }
  }

  /**
   * Updates the rig's smoothed movement, turning and head angles from the mob's velocity, yaw and
   * target. It then moves every part to the mob, rotates the parts to the smoothed yaw, and calls
   * the kind's pose method to set each part's transformation.
   */
  private void poseRig(Mob mob, Kind kind, VisualRig rig, long time) {
    double speed = Math.sqrt(mob.getVelocity().getX() * mob.getVelocity().getX()
        + mob.getVelocity().getZ() * mob.getVelocity().getZ());
    // Horizontal speed in blocks per tick, mapped to a 0–1 movement target: 0.1 blocks per tick
    // gives 0.8. Each tick the blend moves 11% of the way toward that target.
    float targetMovement = (float) Math.min(1.0D, speed * 8.0D);
    rig.movementBlend += (targetMovement - rig.movementBlend) * 0.11F;
    // The stride advances 0.018 radians per tick when standing. At a blend of 1 and speed 0.1 it
    // advances 0.018 + 0.37 = 0.388 radians.
    rig.stridePhase += 0.018D + rig.movementBlend * (0.27D + Math.min(0.16D, speed));
    float walk = (float) Math.sin(rig.stridePhase);
    float step = (float) Math.cos(rig.stridePhase);
    // The idle sway advances 0.075 radians per tick, a cycle of about 84 ticks. phaseOffset keeps
    // different mobs out of step.
    float idle = (float) Math.sin((time + rig.phaseOffset) * 0.075D);
    float attack = animationEnvelope(lastAttackTick, mob.getUniqueId(), time, 11L);
    float hurt = animationEnvelope(lastHurtTick, mob.getUniqueId(), time, 8L);
    // Bob is up to about 0.034 blocks from walking plus about 0.0075 from the idle sway.
    float bob = Math.abs(step) * px(1.0F) * 0.55F * rig.movementBlend + idle * px(1.0F) * 0.12F;
    Location base = mob.getLocation();
    // NaN marks a rig that has not been posed yet. It takes the mob's yaw directly so it does not
    // spin in from zero.
    if (Float.isNaN(rig.visualYaw)) rig.visualYaw = mob.getYaw();
    // The turn blend is the remaining yaw gap over 55°, clamped to ±1, so a 27.5° gap gives 0.5.
    // It is eased at 16% per tick and used as a lean.
    float turnTarget = clamp(angleDifference(rig.visualYaw, mob.getYaw()) / 55.0F, -1.0F, 1.0F);
    rig.turnBlend += (turnTarget - rig.turnBlend) * 0.16F;
    // The visual yaw closes 34% of the gap each tick.
    rig.visualYaw = interpolateAngle(rig.visualYaw, mob.getYaw(), 0.34F);
    updateHeadTracking(mob, rig, idle);

    if (kind == Kind.STILL_LIFE) refreshStillLifeMimic(mob, rig, time);
    // Every display part follows the mob's position and the smoothed yaw; the pose itself is
    // applied through each part's transformation matrix below.
    for (UUID partId : rig.parts.values()) {
      Entity entity = Bukkit.getEntity(partId);
      if (entity instanceof Display display) {
        display.teleport(base);
        display.setRotation(rig.visualYaw, 0.0F);
        display.setGlowing(false);
      }
    }
    Entity avatarEntity = rig.avatarId == null ? null : Bukkit.getEntity(rig.avatarId);
    if (avatarEntity instanceof Mannequin avatar) {
      // The avatar keeps its scale at 1 and faces the smoothed yaw. Only a Still Life avatar would
      // add head yaw and pitch.
      avatar.teleport(base);
      setPlayerAvatarScale(avatar, 1.0D);
      float avatarYaw = rig.visualYaw;
      float avatarPitch = 0.0F;
      if (kind == Kind.STILL_LIFE) {
        avatarYaw += rig.headYaw;
        avatarPitch = rig.headPitch;
      }
      avatar.setRotation(avatarYaw, avatarPitch);
      avatar.setBodyYaw(rig.visualYaw);
      avatar.setGlowing(false);
      animatePlayerAvatar(avatar, rig, mob.getUniqueId(), time);
    }
    Entity hitbox = rig.hitboxId == null ? null : Bukkit.getEntity(rig.hitboxId);
    if (hitbox instanceof Interaction) hitbox.teleport(base);

    switch (kind) {
      case SMILER -> poseSmiler(rig, idle, attack, hurt);
      case STILL_LIFE ->
          poseStillLife(rig, walk, rig.movementBlend, idle, attack, hurt, bob);
      case FACELING ->
          poseFaceling(rig, walk, rig.movementBlend, idle, attack, hurt, bob);
      case CLUMP -> poseClump(rig, walk, rig.movementBlend, idle, attack, hurt);
      case DULLER ->
          poseHumanoid(rig, kind, walk, rig.movementBlend, idle, attack, hurt, bob,
              px(6.0F), px(14.0F), px(4.0F), px(18.0F), px(16.0F), 0.78F);
      case PARTYGOER ->
          posePartygoer(rig, walk, rig.movementBlend, idle, attack, hurt, bob);
      case BACTERIA ->
          poseBacteria(rig, walk, step, rig.movementBlend, idle, attack, hurt, bob);
    }
  }

  /**
   * Returns 1 on the tick an event was recorded and eases to 0 over the given duration. A stale or
   * future start is removed from the map and gives 0. For example, 5 of 11 ticks is progress
   * 0.455, which smootherStep turns into about 0.415, giving about 0.585.
   */
  private float animationEnvelope(
      Map<UUID, Long> state, UUID entityId, long time, long duration) {
    Long started = state.get(entityId);
    if (started == null) return 0.0F;
    long elapsed = time - started;
    if (elapsed < 0L || elapsed > duration) {
      state.remove(entityId);
      return 0.0F;
    }
    float progress = clamp((float) elapsed / duration, 0.0F, 1.0F);
    return 1.0F - smootherStep(progress);
  }

  /**
   * The polynomial 6t⁵ − 15t⁴ + 10t³ goes from 0 to 1 with zero slope and zero curvature at both
   * ends.
   */
  private float smootherStep(float value) {
    float t = clamp(value, 0.0F, 1.0F);
    return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
  }

  /**
   * The signed shortest turn from current to target, in the range −180 to 180. For example,
   * current 350 and target 10 gives (10 − 350) % 360 = −340, which becomes 20.
   */
  private float angleDifference(float current, float target) {
    float difference = (target - current) % 360.0F;
    if (difference > 180.0F) difference -= 360.0F;
    if (difference < -180.0F) difference += 360.0F;
    return difference;
  }

  private float clamp(float value, float minimum, float maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Moves part of the shortest way. For example, from 350 toward 10 by 0.34 gives 356.8. The
   * result is not wrapped back into 0–360.
   */
  private float interpolateAngle(float current, float target, float amount) {
    float difference = angleDifference(current, target);
    return current + difference * amount;
  }

  /**
   * With no target the head sways ±3° with the idle cycle. With a target in the same world, the
   * head turns toward the target's eyes: yaw is clamped to ±35° relative to the body and pitch to
   * ±20°. Both ease 16% per tick. atan2(−dx, dz) follows Minecraft's yaw convention, so a target
   * due east, along +x, is at −90°.
   */
  private void updateHeadTracking(Mob mob, VisualRig rig, float idle) {
    float wantedYaw = idle * 3.0F;
    float wantedPitch = 0.0F;
    LivingEntity target = mob.getTarget();
    if (target != null && target.isValid() && target.getWorld().equals(mob.getWorld())) {
      Location origin = mob.getEyeLocation();
      Location destination = target.getEyeLocation();
      double dx = destination.getX() - origin.getX();
      double dy = destination.getY() - origin.getY();
      double dz = destination.getZ() - origin.getZ();
      double horizontal = Math.sqrt(dx * dx + dz * dz);
      float worldYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
      wantedYaw = clamp(angleDifference(rig.visualYaw, worldYaw), -35.0F, 35.0F);
      wantedPitch = clamp((float) -Math.toDegrees(Math.atan2(dy, horizontal)), -20.0F, 20.0F);
    }
    rig.headYaw += (wantedYaw - rig.headYaw) * 0.16F;
    rig.headPitch += (wantedPitch - rig.headPitch) * 0.16F;
  }

  /**
   * A Smiler is just its core model. It grows up to 30% and lunges 5 pixels forward on attack,
   * shrinks 8% when hurt, and turns with the head angles.
   */
  private void poseSmiler(
      VisualRig rig, float idle, float attack, float hurt) {
    float scale = packModelScale(Kind.SMILER)
        * (1.0F + attack * 0.30F - hurt * 0.08F);
    setCorePose(rig, 0.0F, px(9.0F) + idle * px(1.0F) + attack * px(1.0F),
        attack * px(5.0F), -attack * 0.07F + hurt * 0.10F + radians(rig.headPitch),
        radians(rig.headYaw), idle * 0.025F + rig.turnBlend * 0.035F, scale, scale, scale);
  }

  // Two-segment leg bent at the knee; the paw is kept at least one pixel above the floor.
  private Vector3f poseBentLeg(VisualRig rig, String upperId, String lowerId, Vector3f hip,
      float upperLength, float lowerLength, float swing, float side, float width) {
    // The knee is swung 0.30 radians further forward than the thigh, and the shin swings back by
    // the same amount, which gives the bent, backward-knee look. The side tilt is reduced to 35%
    // below the knee.
    Vector3f knee = limbEnd(hip, upperLength, swing + 0.30F, side);
    Vector3f paw = limbEnd(knee, lowerLength, -swing - 0.30F, side * 0.35F);
    paw.y = Math.max(px(1.0F), paw.y);
    setLimbPose(rig, upperId, hip, knee, width);
    setLimbPose(rig, lowerId, knee, paw, width * 0.88F);
    return paw;
  }

  /**
   * Only the ankle's x and z are used. The foot is always centred one pixel up, so a raised ankle
   * does not lift it.
   */
  private void setPawPose(VisualRig rig, String id, Vector3f ankle, float width, float length) {
    // Flat two-pixel-high foot on the floor, shifted slightly forward of the ankle.
    setBoxPose(rig, id, vector(ankle.x, px(1.0F), ankle.z + length * 0.22F),
        vector(width, px(2.0F), length), 0.0F, 0.0F, 0.0F);
  }

  /**
   * Units are pixels, 16 to a block. The torso is three stacked bands, each tinted from its
   * palette entry. A normal torso is 12 pixels, so the bands are 4 pixels tall and centred 14, 18
   * and 22 pixels up. ELONGATED_TORSO doubles the torso and raises the shoulders and head with it.
   */
  private void poseStillLife(
      VisualRig rig, float walk, float movement, float idle, float attack,
      float hurt, float bob) {
    Set<StillLifeTrait> traits = rig.stillLifeTraits;
    boolean longTorso = traits.contains(StillLifeTrait.ELONGATED_TORSO);
    float torsoPixels = longTorso ? 24.0F : 12.0F;
    float waist = px(12.0F);
    float torsoTop = waist + px(torsoPixels);
    float bandHeight = px(torsoPixels / 3.0F);
    float lean = attack * 0.055F - hurt * 0.10F;
    for (int section = 0; section < 3; section++) {
      float centerY = waist + bandHeight * (section + 0.5F) + bob;
      // Adding 0.018 to each band's height overlaps neighbouring bands slightly.
      setBoxPose(rig, "torso_" + section, vector(0.0F, centerY, 0.0F),
          vector(px(8.0F), bandHeight + 0.018F, px(4.0F)), lean, 0.0F,
          rig.turnBlend * 0.025F);
    }

    float stride = walk * movement * 0.82F;
    float shoulderY = torsoTop - px(2.0F) + bob;
    Vector3f leftShoulder = vector(-px(6.0F), shoulderY, 0.0F);
    Vector3f rightShoulder = vector(px(6.0F), shoulderY, 0.0F);
    // ELONGATED_ARM doubles one arm to 24 pixels, and elongatedLeftArm decides which side.
    float leftArmLength = px(traits.contains(StillLifeTrait.ELONGATED_ARM)
        && rig.elongatedLeftArm ? 24.0F : 12.0F);
    float rightArmLength = px(traits.contains(StillLifeTrait.ELONGATED_ARM)
        && !rig.elongatedLeftArm ? 24.0F : 12.0F);
    Vector3f leftHand = limbEnd(leftShoulder, leftArmLength, stride + idle * 0.025F, -0.025F);
    // The right arm also swings 1.2 radians forward on attack, so that is the striking arm.
    Vector3f rightHand = limbEnd(rightShoulder, rightArmLength, -stride + attack * 1.20F, 0.025F);
    // MISSING_ARM hides one arm's three sections, using missingLeftArm to pick the side.
    if (traits.contains(StillLifeTrait.MISSING_ARM) && rig.missingLeftArm) {
      hideSegmentedLimb(rig, "left_arm");
    } else {
      poseSegmentedLimb(rig, "left_arm", leftShoulder, leftHand, px(4.0F));
    }
    if (traits.contains(StillLifeTrait.MISSING_ARM) && !rig.missingLeftArm) {
      hideSegmentedLimb(rig, "right_arm");
    } else {
      poseSegmentedLimb(rig, "right_arm", rightShoulder, rightHand, px(4.0F));
    }
    Vector3f leftHip = vector(-px(2.0F), waist + bob, 0.0F);
    Vector3f rightHip = vector(px(2.0F), waist + bob, 0.0F);
    Vector3f leftFoot = limbEnd(leftHip, px(12.0F), -stride, -0.015F);
    Vector3f rightFoot = limbEnd(rightHip, px(12.0F), stride, 0.015F);
    // Feet are clamped at floor level so the stride cannot push them below it.
    leftFoot.y = Math.max(0.0F, leftFoot.y);
    rightFoot.y = Math.max(0.0F, rightFoot.y);
    poseSegmentedLimb(rig, "left_leg", leftHip, leftFoot, px(4.0F));
    poseSegmentedLimb(rig, "right_leg", rightHip, rightFoot, px(4.0F));

    // BACKWARDS_HEAD adds π to the head yaw, turning the head 180°.
    float headYaw = radians(rig.headYaw)
        + (traits.contains(StillLifeTrait.BACKWARDS_HEAD) ? (float) Math.PI : 0.0F);
    float headPitch = radians(rig.headPitch) - hurt * 0.08F;
    float headY = torsoTop + px(4.0F) + bob;
    setItemPose(rig, "head", 0.0F, headY, 0.0F, headPitch, headYaw,
        0.0F, 1.0F, 1.0F, 1.0F);
    // TWO_HEADS shows the second head 5.5 pixels to the right and 1.5 pixels lower, slightly
    // rolled. Otherwise it is collapsed to nothing.
    if (traits.contains(StillLifeTrait.TWO_HEADS)) {
      setItemPose(rig, "head2", px(5.5F), headY - px(1.5F), 0.0F,
          headPitch * 0.75F, headYaw + 0.10F, 0.04F, 1.0F, 1.0F, 1.0F);
    } else {
      hideRigPart(rig, "head2");
    }
  }

  /**
   * Splits the straight line from joint to end into equal thirds. Each third goes to section part
   * 0, 1 or 2, so every section can carry its own palette block.
   */
  private void poseSegmentedLimb(
      VisualRig rig, String prefix, Vector3f joint, Vector3f end, float width) {
    Vector3f direction = new Vector3f(end).sub(joint);
    for (int section = 0; section < 3; section++) {
      Vector3f start = new Vector3f(joint).add(new Vector3f(direction).mul(section / 3.0F));
      Vector3f finish = new Vector3f(joint).add(
          new Vector3f(direction).mul((section + 1) / 3.0F));
      setLimbPose(rig, prefix + "_" + section, start, finish, width);
    }
  }

  private void hideSegmentedLimb(VisualRig rig, String prefix) {
    for (int section = 0; section < 3; section++) hideRigPart(rig, prefix + "_" + section);
  }

  /**
   * The scale attribute is written only when it is off by more than 0.001, so it is not rewritten
   * on every tick.
   */
  private void setPlayerAvatarScale(Mannequin avatar, double scale) {
    AttributeInstance attribute = avatar.getAttribute(Attribute.SCALE);
    if (attribute != null && Math.abs(attribute.getBaseValue() - scale) > 0.001D) {
      attribute.setBaseValue(scale);
    }
  }

  /**
   * The avatar mannequin supplies the visible body. The rig's only box sits 28 pixels up and 4.15
   * pixels forward, at the avatar's head, and at 8.15 pixels it is slightly wider than an 8-pixel
   * head.
   */
  private void poseFaceling(
      VisualRig rig, float walk, float movement, float idle, float attack,
      float hurt, float bob) {
    // Thin fixed mask in front of the avatar's face.
    setBoxPose(rig, "face_mask", vector(0.0F, px(28.0F), px(4.15F)),
        vector(px(8.15F), px(8.15F), px(0.35F)), 0.0F, 0.0F, 0.0F);
  }

  private void animatePlayerAvatar(
      Mannequin avatar, VisualRig rig, UUID ownerId, long time) {
    Long attackStarted = lastAttackTick.get(ownerId);
    // Swings or flinches once per event, on the tick it was recorded or the next: events that come
    // after this tick's run are seen only by the next one.
    if (attackStarted != null && time - attackStarted <= 1L
        && rig.lastAvatarAttackTick != attackStarted) {
      // The avatar plays the vanilla arm swing. lastAvatarAttackTick starts at Long.MIN_VALUE, so
      // the first recorded attack always counts.
      avatar.swingMainHand();
      rig.lastAvatarAttackTick = attackStarted;
    }
    Long hurtStarted = lastHurtTick.get(ownerId);
    if (hurtStarted != null && time - hurtStarted <= 1L
        && rig.lastAvatarHurtTick != hurtStarted) {
      avatar.playHurtAnimation(0.0F);
      rig.lastAvatarHurtTick = hurtStarted;
    }
  }

  /**
   * A box torso and neck, the core model as the head, and single-box arms, legs and feet, with
   * proportions passed in by the caller. For DULLER the torso is 6 × 14 × 4 pixels, with 18-pixel
   * arms and 16-pixel legs.
   */
  private void poseHumanoid(
      VisualRig rig, Kind kind, float walk, float movement, float idle, float attack,
      float hurt, float bob, float torsoWidth, float torsoHeight,
      float torsoDepth, float armLength, float legLength, float strideStrength) {
    float lean = attack * 0.055F - hurt * 0.14F;
    float turnLean = rig.turnBlend * 0.035F;
    setBoxPose(rig, "torso", vector(0.0F, px(19.5F) + bob, 0.0F),
        vector(torsoWidth, torsoHeight, torsoDepth), lean + idle * 0.010F, 0.0F,
        hurt * 0.085F + turnLean);
    // DULLER uses thinner necks, arms, legs and feet than the other widths here.
    float neckWidth = kind == Kind.DULLER ? px(2.0F) : px(3.0F);
    setBoxPose(rig, "neck", vector(0.0F, px(26.5F) + bob, 0.0F),
        vector(neckWidth, px(3.0F), neckWidth), lean, 0.0F,
        hurt * 0.085F + turnLean);
    float coreScale = packModelScale(kind);
    setCorePose(rig, 0.0F, px(7.5F) + bob, attack * px(1.0F), lean - hurt * 0.085F + radians(rig.headPitch), radians(rig.headYaw),
        hurt * 0.065F + turnLean, coreScale, coreScale, coreScale);
    // strideStrength is the leg and arm swing in radians at full movement. The left arm swings
    // with the stride and the right arm against it.
    float stride = walk * movement * strideStrength;
    float leftAttack = 0.0F;
    // Only the right arm strikes: 0.92 radians for DULLER, 1.30 for any other kind.
    float rightAttack = attack * (kind == Kind.DULLER ? 0.92F : 1.30F);
    Vector3f leftShoulder = vector(-torsoWidth * 0.56F, px(25.0F) + bob, 0.0F);
    Vector3f rightShoulder = vector(torsoWidth * 0.56F, px(25.0F) + bob, 0.0F);
    Vector3f leftHand = limbEnd(leftShoulder, armLength, stride + leftAttack + idle * 0.030F, -0.05F);
    Vector3f rightHand = limbEnd(rightShoulder, armLength, -stride + rightAttack, 0.05F);
    setLimbPose(rig, "left_arm", leftShoulder, leftHand, kind == Kind.DULLER ? 0.105F : 0.160F);
    setLimbPose(rig, "right_arm", rightShoulder, rightHand, kind == Kind.DULLER ? 0.105F : 0.160F);

    // The hips sit at ±22% of the torso width. For DULLER's 6-pixel torso that is ±1.32 pixels.
    Vector3f leftHip = vector(-torsoWidth * 0.22F, px(14.0F) + bob, 0.0F);
    Vector3f rightHip = vector(torsoWidth * 0.22F, px(14.0F) + bob, 0.0F);
    Vector3f leftAnkle = limbEnd(leftHip, legLength, -stride, -0.025F);
    Vector3f rightAnkle = limbEnd(rightHip, legLength, stride, 0.025F);
    // Only one foot is lifted at a time, during its half of the walk cycle.
    float leftLift = Math.max(0.0F, walk) * movement * px(1.0F);
    float rightLift = Math.max(0.0F, -walk) * movement * px(1.0F);
    // Each ankle stays at least 2 pixels up so its foot box never sinks into the floor.
    leftAnkle.y = Math.max(px(2.0F), leftAnkle.y + leftLift);
    rightAnkle.y = Math.max(px(2.0F), rightAnkle.y + rightLift);
    setLimbPose(rig, "left_leg", leftHip, leftAnkle, kind == Kind.DULLER ? 0.120F : 0.190F);
    setLimbPose(rig, "right_leg", rightHip, rightAnkle, kind == Kind.DULLER ? 0.120F : 0.190F);
    float footWidth = kind == Kind.DULLER ? px(2.0F) : px(4.0F);
    setPawPose(rig, "left_foot", leftAnkle, footWidth, px(5.0F));
    setPawPose(rig, "right_foot", rightAnkle, footWidth, px(5.0F));
  }

  /**
   * A squashing core with eight two-segment legs in a ring. The compression runs at twice the
   * stride frequency: the body widens in x and z while it shortens in y, and a hit makes it taller
   * and narrower.
   */
  private void poseClump(
      VisualRig rig, float walk, float movement, float idle, float attack, float hurt) {
    float compression = (float) Math.sin(rig.stridePhase * 2.0D) * movement;
    float baseScale = packModelScale(Kind.CLUMP);
    float sx = baseScale * (1.0F + compression * 0.035F - hurt * 0.08F);
    float sy = baseScale * (1.0F - compression * 0.050F + hurt * 0.12F);
    float bodySway = walk * movement * px(1.0F) * 0.55F;
    setCorePose(rig, bodySway, px(5.0F) + Math.abs(compression) * px(1.0F) * 0.65F,
        attack * px(2.0F), attack * 0.050F, idle * 0.014F,
        rig.turnBlend * 0.035F - walk * movement * 0.025F, sx, sy, sx);
    // The legs are 45° apart. Odd legs run half a cycle behind even ones, and each pair adds 0.22
    // radians through integer division. For example, leg 5 has a phase offset of π + 0.44.
    for (int index = 0; index < 8; index++) {
      double angle = index * Math.PI / 4.0D;
      float phase = (float) (rig.stridePhase * 1.35D + index % 2 * Math.PI
          + index / 2 * 0.22D);
      float cycle = (float) Math.sin(phase) * movement;
      float lift = Math.max(0.0F, cycle);
      // Only legs on the +z side, the front half, reach out on attack. Leg 2, at π/2, gains 8
      // pixels of reach and a 3-pixel forward push at full attack.
      float front = Math.max(0.0F, (float) Math.sin(angle));
      float radialStep = (float) Math.cos(phase) * movement * px(2.0F);
      float reach = px(12.0F) + radialStep + front * attack * px(8.0F);
      Vector3f start = vector((float) Math.cos(angle) * px(4.0F), px(9.0F),
          (float) Math.sin(angle) * px(4.0F));
      float tangentX = -(float) Math.sin(angle) * cycle * px(2.0F);
      float tangentZ = (float) Math.cos(angle) * cycle * px(2.0F);
      Vector3f elbow = vector((float) Math.cos(angle) * px(8.0F) + tangentX,
          px(6.0F) + lift * px(3.0F),
          (float) Math.sin(angle) * px(8.0F) + tangentZ);
      Vector3f end = vector((float) Math.cos(angle) * reach,
          px(2.0F) + lift * px(2.0F),
          (float) Math.sin(angle) * reach + front * attack * px(3.0F));
      setLimbPose(rig, "arm_" + index + "_upper", start, elbow, px(2.0F));
      setLimbPose(rig, "arm_" + index + "_lower", elbow, end, px(2.0F));
      // The tip is kept at least one pixel above the floor and yawed by π/2 − angle so it lies
      // along its leg's direction.
      setBoxPose(rig, "tip_" + index, vector(end.x, Math.max(px(1.0F), end.y), end.z),
          vector(px(3.0F), px(2.0F), px(4.0F)), 0.0F, (float) (Math.PI / 2.0D - angle), 0.0F);
    }
  }

  /**
   * A yellow box body with core head and two-segment arms ending in mouth blocks. A balloon item
   * floats above the right side, and a string is drawn from the right mouth up to a knot two
   * pixels below the balloon.
   */
  private void posePartygoer(
      VisualRig rig, float walk, float movement, float idle, float attack,
      float hurt, float bob) {
    setBoxPose(rig, "torso", vector(0.0F, px(19.0F) + bob, 0.0F),
        vector(px(10.0F), px(13.0F), px(6.0F)), attack * 0.045F + idle * 0.012F, 0.0F,
        hurt * 0.110F + rig.turnBlend * 0.035F);
    setBoxPose(rig, "neck", vector(0.0F, px(26.5F) + bob, 0.0F), vector(px(3.0F), px(3.0F), px(3.0F)), attack * 0.045F, 0.0F,
        hurt * 0.110F + rig.turnBlend * 0.035F);
    float coreScale = packModelScale(Kind.PARTYGOER);
    setCorePose(rig, 0.0F, px(7.5F) + bob, attack * px(1.0F),
        attack * 0.045F - hurt * 0.10F + radians(rig.headPitch), radians(rig.headYaw), hurt * 0.065F + rig.turnBlend * 0.035F,
        coreScale, coreScale, coreScale);
    // The balloon drifts sideways with the idle sway and rises on both halves of the cycle,
    // because the vertical term uses abs(idle).
    float balloonX = px(10.0F) + idle * px(1.0F) * 0.35F;
    float balloonY = px(29.0F) + Math.abs(idle) * px(1.0F) * 0.40F;
    setItemPose(rig, "balloon", balloonX, balloonY, -px(1.0F),
        idle * 0.012F, 0.0F, -idle * 0.022F, coreScale, coreScale, coreScale);
    float stride = walk * movement * 0.48F;
    Vector3f leftMouth = poseSegmentedArm(rig, "left_upper", "left_lower",
        vector(-px(6.0F), px(25.0F) + bob, 0.0F), px(8.0F), px(8.0F),
        stride + attack * 0.72F, -0.10F, px(2.0F));
    Vector3f rightMouth = poseSegmentedArm(rig, "right_upper", "right_lower",
        vector(px(6.0F), px(25.0F) + bob, 0.0F), px(8.0F), px(8.0F),
        -stride + attack * 0.92F, 0.10F, px(2.0F));
    setBoxPose(rig, "left_mouth", leftMouth, vector(px(4.0F), px(3.0F), px(4.0F)), 0.0F, 0.0F, 0.0F);
    setBoxPose(rig, "right_mouth", rightMouth, vector(px(4.0F), px(3.0F), px(4.0F)), 0.0F, 0.0F, 0.0F);
    Vector3f balloonKnot = vector(balloonX, balloonY - px(2.0F), -px(1.0F));
    setLimbPose(rig, "balloon_string", rightMouth, balloonKnot, px(1.0F));

    Vector3f leftHip = vector(-px(3.0F), px(14.0F) + bob, 0.0F);
    Vector3f rightHip = vector(px(3.0F), px(14.0F) + bob, 0.0F);
    Vector3f leftFoot = limbEnd(leftHip, px(14.0F), -stride, -0.020F);
    Vector3f rightFoot = limbEnd(rightHip, px(14.0F), stride, 0.020F);
    leftFoot.y = Math.max(px(2.0F), leftFoot.y + Math.max(0.0F, walk) * movement * px(1.0F));
    rightFoot.y = Math.max(px(2.0F), rightFoot.y + Math.max(0.0F, -walk) * movement * px(1.0F));
    setLimbPose(rig, "left_leg", leftHip, leftFoot, px(3.0F));
    setLimbPose(rig, "right_leg", rightHip, rightFoot, px(3.0F));
    setPawPose(rig, "left_foot", leftFoot, px(4.0F), px(5.0F));
    setPawPose(rig, "right_foot", rightFoot, px(4.0F), px(5.0F));
  }

  /**
   * The forearm follows 72% of the upper arm's swing plus a constant 0.12-radian bend, and its
   * side tilt drops to 65%. The forearm is 82% as wide as the upper arm. Returns the hand
   * position.
   */
  private Vector3f poseSegmentedArm(
      VisualRig rig, String upperId, String lowerId, Vector3f shoulder,
      float upperLength, float lowerLength, float swing, float side, float width) {
    Vector3f elbow = limbEnd(shoulder, upperLength, swing, side);
    Vector3f hand = limbEnd(elbow, lowerLength, swing * 0.72F + 0.12F, side * 0.65F);
    setLimbPose(rig, upperId, shoulder, elbow, width);
    setLimbPose(rig, lowerId, elbow, hand, width * 0.82F);
    return hand;
  }

  /**
   * A thin spine with core head, long two-segment arms with wool hands, and bent-knee legs. A
   * small twitch of ±0.035 radians runs at 1.73 times the stride frequency and is added to the
   * spine, head and arms.
   */
  private void poseBacteria(
      VisualRig rig, float walk, float step, float movement, float idle, float attack,
      float hurt, float bob) {
    float twitch = (float) Math.sin(rig.stridePhase * 1.73F + rig.phaseOffset) * 0.035F;
    setBoxPose(rig, "spine", vector(0.0F, px(20.0F) + bob, 0.0F),
        vector(px(2.0F), px(18.0F), px(2.0F)), twitch, 0.0F,
        hurt * 0.180F + rig.turnBlend * 0.040F);
    float coreScale = packModelScale(Kind.BACTERIA) * (1.0F + attack * 0.06F);
    setCorePose(rig, twitch, px(6.0F) + bob, attack * px(3.0F),
        attack * 0.100F - hurt * 0.150F + radians(rig.headPitch), radians(rig.headYaw) + idle * 0.025F, twitch,
        coreScale, coreScale, coreScale);
    float stride = walk * movement * 0.68F;
    Vector3f leftHand = poseSegmentedArm(rig, "left_upper", "left_lower",
        vector(-px(2.0F), px(26.0F) + bob, 0.0F), px(9.0F), px(10.0F),
        stride + attack * 0.92F + twitch, -0.180F, px(1.0F));
    Vector3f rightHand = poseSegmentedArm(rig, "right_upper", "right_lower",
        vector(px(2.0F), px(26.0F) + bob, 0.0F), px(9.0F), px(10.0F),
        -stride + attack * 0.92F - twitch, 0.180F, px(1.0F));
    setBoxPose(rig, "left_hand", leftHand, vector(px(2.0F), px(2.0F), px(2.0F)), 0.0F, 0.0F, twitch);
    setBoxPose(rig, "right_hand", rightHand, vector(px(2.0F), px(2.0F), px(2.0F)), 0.0F, 0.0F, -twitch);

    Vector3f pelvisLeft = vector(-px(1.0F), px(13.0F) + bob, 0.0F);
    Vector3f pelvisRight = vector(px(1.0F), px(13.0F) + bob, 0.0F);
    Vector3f leftFoot = poseBentLeg(rig, "left_thigh", "left_shin", pelvisLeft,
        px(8.0F), px(9.0F), -stride, -0.120F, px(1.0F));
    Vector3f rightFoot = poseBentLeg(rig, "right_thigh", "right_shin", pelvisRight,
        px(8.0F), px(9.0F), stride, 0.120F, px(1.0F));
    setPawPose(rig, "left_foot", leftFoot, px(2.0F), px(4.0F));
    setPawPose(rig, "right_foot", rightFoot, px(2.0F), px(4.0F));
  }

  /**
   * Angles are in radians. A forward angle of 0 points the limb straight down, positive values
   * swing it toward +z, and the side angle tilts it along x. For example, a 12-pixel limb (0.75
   * blocks) at forward 0.5 ends 0.36 blocks forward and 0.66 blocks down.
   */
  private Vector3f limbEnd(Vector3f joint, float length, float forwardAngle, float sideAngle) {
    return new Vector3f(
        joint.x + (float) Math.sin(sideAngle) * length,
        joint.y - (float) (Math.cos(forwardAngle) * Math.cos(sideAngle)) * length,
        joint.z + (float) Math.sin(forwardAngle) * length
    );
  }

  private Vector3f vector(float x, float y, float z) {
    return new Vector3f(x, y, z);
  }

  /**
   * Converts model pixels to blocks at 16 per block, so 12 pixels is 0.75.
   */
  private float px(float pixels) {
    return pixels / 16.0F;
  }

  private float radians(float degrees) {
    return (float) Math.toRadians(degrees);
  }

  /**
   * Block displays draw a unit cube from the origin corner. The matrix moves to the centre,
   * rotates, shifts back by half the size and scales, so the box is centred on center and rotates
   * about that point.
   */
  private void setBoxPose(
      VisualRig rig, String partId, Vector3f center, Vector3f size,
      float rotationX, float rotationY, float rotationZ) {
    Display display = rigPart(rig, partId);
    if (display == null) return;
    Matrix4f matrix = new Matrix4f()
        .translate(center)
        .rotateXYZ(rotationX, rotationY, rotationZ)
        .translate(-size.x * 0.5F, -size.y * 0.5F, -size.z * 0.5F)
        .scale(size);
    display.setTransformationMatrix(matrix);
  }

  /**
   * Builds a box that hangs down the −y axis from the joint, rotated onto the joint-to-end
   * direction. A zero or non-finite direction falls back to pointing straight down at the minimum
   * length of 0.02. Each end is extended by 0.018 so adjacent segments overlap.
   */
  private void setLimbPose(
      VisualRig rig, String partId, Vector3f joint, Vector3f end, float width) {
    Display display = rigPart(rig, partId);
    if (display == null) return;
    Vector3f direction = new Vector3f(end).sub(joint);
    float rawLength = direction.length();
    if (!Float.isFinite(rawLength) || rawLength < 0.0001F) {
      direction.set(0.0F, -1.0F, 0.0F);
      rawLength = 0.02F;
    } else {
      direction.div(rawLength);
    }
    float length = Math.max(0.02F, rawLength);
    // Extend each limb box slightly past both joints so adjacent boxes overlap.
    Vector3f start = new Vector3f(joint).sub(new Vector3f(direction).mul(0.018F));
    length += 0.036F;
    // rotationTo gives the shortest rotation from straight down to the limb's direction, so a limb
    // that already points down gets no rotation.
    Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0.0F, -1.0F, 0.0F), direction);
    Matrix4f matrix = new Matrix4f()
        .translate(start)
        .rotate(rotation)
        .translate(-width * 0.5F, -length, -width * 0.5F)
        .scale(width, length, width);
    display.setTransformationMatrix(matrix);
  }

  private void setCorePose(
      VisualRig rig, float x, float y, float z, float rotationX,
      float rotationY, float rotationZ, float scaleX, float scaleY, float scaleZ) {
    setItemPose(rig, "core", x, y, z, rotationX, rotationY, rotationZ,
        scaleX, scaleY, scaleZ);
  }

  /**
   * Item displays with the FIXED transform are drawn about their own centre, so, unlike
   * setBoxPose, no half-size offset is applied.
   */
  private void setItemPose(
      VisualRig rig, String partId, float x, float y, float z, float rotationX,
      float rotationY, float rotationZ, float scaleX, float scaleY, float scaleZ) {
    Display display = rigPart(rig, partId);
    if (display == null) return;
    display.setTransformationMatrix(new Matrix4f()
        .translate(x, y, z)
        .rotateXYZ(rotationX, rotationY, rotationZ)
        .scale(scaleX, scaleY, scaleZ));
  }

  private void hideRigPart(VisualRig rig, String partId) {
    Display display = rigPart(rig, partId);
    if (display == null) return;
    // Collapse the part to zero size to hide it.
    display.setTransformationMatrix(new Matrix4f().scale(0.0F));
  }

  /**
   * Returns null when the id is unknown or the entity is unloaded or not a Display, which turns
   * every pose helper into a no-op for that part.
   */
  private Display rigPart(VisualRig rig, String id) {
    UUID partId = rig.parts.get(id);
    Entity entity = partId == null ? null : Bukkit.getEntity(partId);
    return entity instanceof Display display ? display : null;
  }

  /**
   * Reapplies the player's current mode to every rig, for example after a mode change or a pack
   * load.
   */
  public void refreshVisuals(Player player) {
    for (VisualRig rig : visualsByEntity.values()) applyVisualMode(player, rig);
  }

  /**
   * "pack" and "on" store 1, "fallback", "vanilla" and "off" store 0, "auto" clears the
   * preference, and "status" changes nothing. Every accepted word refreshes the visuals and
   * reports the resulting mode. Any other word returns false without doing anything.
   */
  public boolean setVisualMode(Player player, String requestedMode) {
    switch (requestedMode) {
      case "pack", "on" ->
          player.getPersistentDataContainer().set(visualModeKey, PersistentDataType.BYTE, (byte) 1);
      case "fallback", "vanilla", "off" ->
          player.getPersistentDataContainer().set(visualModeKey, PersistentDataType.BYTE, (byte) 0);
      case "auto" -> player.getPersistentDataContainer().remove(visualModeKey);
      case "status" -> {}
      default -> {
        return false;
      }
    }
    refreshVisuals(player);
    String mode = usesPackVisuals(player)
        ? "lore-accurate resource-pack models" : "modified animated Minecraft mobs (custom models off)";
    player.sendMessage(Component.text("Backrooms entity visuals: " + mode + ".",
        usesPackVisuals(player) ? NamedTextColor.GREEN : NamedTextColor.GRAY));
    // Forcing pack mode without the server pack loaded only warns, because the player may have the
    // pack installed locally.
    if ((requestedMode.equals("pack") || requestedMode.equals("on")) && !plugin.hasLoadedServerPack(player)) {
      player.sendMessage(Component.text(
          "Manual pack mode selected. Keep the matching pack enabled in Minecraft.",
          NamedTextColor.YELLOW));
    }
    return true;
  }

  /**
   * An explicit preference wins. Otherwise the player gets pack visuals only if the server pack
   * loaded for them.
   */
  private boolean usesPackVisuals(Player player) {
    Byte preference = player.getPersistentDataContainer()
        .get(visualModeKey, PersistentDataType.BYTE);
    return preference == null ? plugin.hasLoadedServerPack(player) : preference == 1;
  }

  /**
   * Visibility is set per player and per plugin. Pack players see the rig, avatar and hitbox but
   * not the mob. Everyone else sees the mob but none of the rig.
   */
  private void applyVisualMode(Player player, VisualRig rig) {
    Entity owner = Bukkit.getEntity(rig.ownerId);
    if (owner == null) return;
    Entity hitbox = rig.hitboxId == null ? null : Bukkit.getEntity(rig.hitboxId);
    Entity avatar = rig.avatarId == null ? null : Bukkit.getEntity(rig.avatarId);
    if (usesPackVisuals(player)) {
      player.hideEntity(plugin, owner);
      for (UUID partId : rig.parts.values()) {
        Entity part = Bukkit.getEntity(partId);
        if (part != null) player.showEntity(plugin, part);
      }
      if (avatar != null) player.showEntity(plugin, avatar);
      if (hitbox != null) player.showEntity(plugin, hitbox);
    } else {
      // Show the vanilla mob and hide the display rig, avatar and hitbox for this player.
      player.showEntity(plugin, owner);
      for (UUID partId : rig.parts.values()) {
        Entity part = Bukkit.getEntity(partId);
        if (part != null) player.hideEntity(plugin, part);
      }
      if (avatar != null) player.hideEntity(plugin, avatar);
      if (hitbox != null) player.hideEntity(plugin, hitbox);
    }
  }

  /**
   * Used on death. It removes the rig from the map, deletes marked passengers and the rig
   * entities, and leaves the index and timing maps to the caller.
   */
  private void removeVisuals(Entity entity) {
    VisualRig rig = visualsByEntity.remove(entity.getUniqueId());
    for (Entity passenger : new ArrayList<>(entity.getPassengers())) {
      if (passenger.getPersistentDataContainer().has(visualKey, PersistentDataType.BYTE)
          || passenger.getPersistentDataContainer().has(packVisualKey, PersistentDataType.BYTE))
        passenger.remove();
    }
    removeRig(rig);
  }

  /**
   * Removes every piece of per-mob state except the index entry, which the callers drop
   * themselves.
   */
  private void removeVisualFor(UUID ownerId) {
    hunts.remove(ownerId);
    removeRig(visualsByEntity.remove(ownerId));
    lastAttackTick.remove(ownerId);
    lastHurtTick.remove(ownerId);
  }

  /**
   * Accepts null so callers can pass the result of a map removal straight in.
   */
  private void removeRig(VisualRig rig) {
    if (rig == null) return;
    // Show the owner to every player again before removing its rig, so no client keeps
    // a hidden vanilla body.
    Entity owner = Bukkit.getEntity(rig.ownerId);
    if (owner != null && owner.isValid() && !owner.isDead()) {
      for (Player player : owner.getWorld().getPlayers()) player.showEntity(plugin, owner);
    }
    for (UUID partId : rig.parts.values()) {
      Entity part = Bukkit.getEntity(partId);
      if (part != null) part.remove();
    }
    Entity avatar = rig.avatarId == null ? null : Bukkit.getEntity(rig.avatarId);
    if (avatar != null) avatar.remove();
    Entity hitbox = rig.hitboxId == null ? null : Bukkit.getEntity(rig.hitboxId);
    if (hitbox != null) hitbox.remove();
  }

  /**
   * Returns null for untagged entities and for ids that match no Kind.
   */
  private Kind kindOf(Entity entity) {
    String id = entity.getPersistentDataContainer().get(kindKey, PersistentDataType.STRING);
    return id == null ? null : kindById(id);
  }

  private Kind kindById(String id) {
    for (Kind kind : Kind.values()) {
      if (kind.id.equals(id)) return kind;
    }
    return null;
  }

  /**
   * Plays each layer as a world sound, heard by all nearby players. Unlike playFor, nothing plays
   * when sounds are turned off in the config.
   */
  private void play(Location location, Cue cue, SoundCategory category) {
    if (!plugin.getConfig().getBoolean("sounds.enabled", true)) return;
    for (SoundLayer layer : cue.layers) {
      float pitchJitter = (random.nextFloat() - 0.5F) * 0.05F;
      location.getWorld().playSound(location, layer.key, category, layer.volume, Math.max(0.05F, layer.pitch + pitchJitter));
    }
  }

  /**
   * The ids are stored in mob data and parsed back by byId, so renaming one makes existing mobs
   * lose that trait.
   */
  private enum StillLifeTrait {
    TWO_HEADS("two_heads"),
    BACKWARDS_HEAD("backwards_head"),
    MISSING_ARM("missing_arm"),
    ELONGATED_ARM("elongated_arm"),
    ELONGATED_TORSO("elongated_torso");

    private final String id;
    StillLifeTrait(String id) { this.id = id; }

    private static StillLifeTrait byId(String id) {
      for (StillLifeTrait trait : values()) if (trait.id.equals(id)) return trait;
      return null;
    }
  }

  /**
   * Each kind sets the stored id, display name and colour, the vanilla mob type and egg, the
   * health, speed and damage base values, a visual style and five sound cues. The ids are stored
   * on mobs and eggs and matched in onEntityAttack's switch, so changing one makes existing mobs
   * unknown, and indexManagedEntity then removes them.
   */
  private enum Kind {
    SMILER("smiler", "Smiler", EntityType.ENDERMAN, Material.ENDERMAN_SPAWN_EGG,
        NamedTextColor.DARK_PURPLE, 34.0D, 0.34D, 8.0D,
        visual(Material.BLACK_CONCRETE, -0.35F, -2.0F, -0.18F, 0.7F, 2.5F, 0.36F, false, Particle.SOUL_FIRE_FLAME),
        sounds(
            cue(layer("minecraft:entity.enderman.stare", 0.72F, 0.58F), layer("minecraft:block.respawn_anchor.ambient", 0.28F, 1.62F)),
            cue(layer("minecraft:entity.enderman.ambient", 0.42F, 0.62F), layer("minecraft:block.amethyst_block.chime", 0.10F, 0.46F)),
            cue(layer("minecraft:entity.enderman.scream", 0.82F, 1.28F), layer("minecraft:entity.phantom.bite", 0.45F, 0.72F)),
            cue(layer("minecraft:entity.enderman.hurt", 0.64F, 0.78F), layer("minecraft:block.amethyst_block.hit", 0.16F, 1.80F)),
            cue(layer("minecraft:entity.enderman.death", 0.86F, 0.54F), layer("minecraft:block.glass.break", 0.32F, 0.48F))
        )),
    STILL_LIFE("still_life", "Still Life", EntityType.HUSK, Material.HUSK_SPAWN_EGG,
        NamedTextColor.DARK_GRAY, 32.0D, 0.28D, 6.0D,
        visual(Material.CYAN_CONCRETE, -0.3F, -1.55F, -0.2F, 0.6F, 1.8F, 0.4F, false, Particle.ASH),
        sounds(
            cue(layer("minecraft:entity.husk.ambient", 0.58F, 0.58F), layer("minecraft:entity.player.small_fall", 0.24F, 0.52F)),
            cue(layer("minecraft:entity.player.small_fall", 0.30F, 0.48F), layer("minecraft:block.sculk_sensor.clicking", 0.12F, 0.46F)),
            cue(layer("minecraft:entity.player.attack.strong", 0.64F, 0.72F), layer("minecraft:entity.husk.ambient", 0.30F, 1.18F)),
            cue(layer("minecraft:entity.player.hurt", 0.58F, 0.62F), layer("minecraft:item.armor.equip_leather", 0.18F, 0.54F)),
            cue(layer("minecraft:entity.player.death", 0.72F, 0.52F), layer("minecraft:block.wool.break", 0.30F, 0.44F))
        )),
    FACELING("faceling", "Faceling", EntityType.ZOMBIE, Material.ZOMBIE_SPAWN_EGG,
        NamedTextColor.AQUA, 28.0D, 0.29D, 7.0D,
        visual(Material.CYAN_CONCRETE, -0.3F, -1.5F, -0.2F, 0.6F, 1.75F, 0.4F, false, Particle.SMOKE),
        sounds(
            cue(layer("minecraft:entity.zombie.ambient", 0.44F, 0.54F), layer("minecraft:entity.warden.heartbeat", 0.18F, 1.52F)),
            cue(layer("minecraft:entity.zombie.ambient", 0.26F, 0.62F), layer("minecraft:entity.player.small_fall", 0.12F, 0.72F)),
            cue(layer("minecraft:entity.player.attack.strong", 0.64F, 0.72F), layer("minecraft:entity.zombie.attack_wooden_door", 0.26F, 0.62F)),
            cue(layer("minecraft:entity.zombie.hurt", 0.50F, 0.68F), layer("minecraft:entity.player.hurt", 0.18F, 0.72F)),
            cue(layer("minecraft:entity.zombie.death", 0.68F, 0.54F), layer("minecraft:entity.player.death", 0.24F, 0.50F))
        )),
    CLUMP("clump", "Clump", EntityType.SPIDER, Material.SPIDER_SPAWN_EGG,
        NamedTextColor.DARK_RED, 24.0D, 0.36D, 5.0D,
        visual(Material.NETHER_WART_BLOCK, -0.65F, -0.65F, -0.65F, 1.3F, 0.65F, 1.3F, false, Particle.CRIMSON_SPORE),
        sounds(
            cue(layer("minecraft:entity.spider.ambient", 0.62F, 0.48F), layer("minecraft:entity.slime.squish", 0.34F, 0.60F)),
            cue(layer("minecraft:entity.spider.ambient", 0.40F, 0.64F), layer("minecraft:entity.slime.squish_small", 0.24F, 0.42F)),
            cue(layer("minecraft:entity.slime.attack", 0.62F, 0.64F), layer("minecraft:entity.spider.ambient", 0.38F, 1.42F)),
            cue(layer("minecraft:entity.spider.hurt", 0.55F, 0.66F), layer("minecraft:entity.slime.squish", 0.24F, 1.28F)),
            cue(layer("minecraft:entity.spider.death", 0.72F, 0.48F), layer("minecraft:entity.slime.death", 0.34F, 0.52F))
        )),
    DULLER("duller", "Duller", EntityType.BOGGED, Material.BOGGED_SPAWN_EGG,
        NamedTextColor.DARK_GREEN, 26.0D, 0.25D, 5.0D,
        visual(Material.MOSSY_COBBLESTONE, -0.3F, -1.5F, -0.2F, 0.6F, 1.7F, 0.4F, false, Particle.SPORE_BLOSSOM_AIR),
        sounds(
            cue(layer("minecraft:entity.bogged.ambient", 0.58F, 0.58F), layer("minecraft:block.grass.break", 0.24F, 0.46F)),
            cue(layer("minecraft:entity.bogged.ambient", 0.34F, 0.68F), layer("minecraft:block.moss.step", 0.18F, 0.52F)),
            cue(layer("minecraft:entity.skeleton.shoot", 0.58F, 0.62F), layer("minecraft:block.moss.break", 0.28F, 0.74F)),
            cue(layer("minecraft:entity.bogged.hurt", 0.58F, 0.64F), layer("minecraft:block.grass.hit", 0.22F, 0.52F)),
            cue(layer("minecraft:entity.bogged.death", 0.76F, 0.52F), layer("minecraft:block.moss.break", 0.32F, 0.42F))
        )),
    PARTYGOER("partygoer", "Partygoer", EntityType.WITCH, Material.WITCH_SPAWN_EGG,
        NamedTextColor.YELLOW, 32.0D, 0.26D, 5.0D,
        visual(Material.YELLOW_GLAZED_TERRACOTTA, -0.35F, -1.6F, -0.25F, 0.7F, 1.85F, 0.5F, false, Particle.WAX_OFF),
        sounds(
            cue(layer("minecraft:entity.witch.celebrate", 0.58F, 0.72F), layer("minecraft:block.note_block.bell", 0.26F, 0.50F)),
            cue(layer("minecraft:entity.witch.ambient", 0.38F, 1.32F), layer("minecraft:block.note_block.pling", 0.14F, 0.56F)),
            cue(layer("minecraft:entity.witch.throw", 0.62F, 0.74F), layer("minecraft:block.note_block.xylophone", 0.38F, 1.72F)),
            cue(layer("minecraft:entity.witch.hurt", 0.55F, 1.28F), layer("minecraft:block.note_block.hat", 0.20F, 0.52F)),
            cue(layer("minecraft:entity.witch.death", 0.74F, 0.64F), layer("minecraft:block.note_block.bell", 0.34F, 0.42F))
        )),
    BACTERIA("bacteria", "Bacteria", EntityType.WITHER_SKELETON, Material.WITHER_SKELETON_SPAWN_EGG,
        NamedTextColor.BLACK, 36.0D, 0.31D, 7.0D,
        visual(Material.BLACK_CONCRETE, -0.28F, -1.85F, -0.2F, 0.56F, 2.25F, 0.4F, false, Particle.ASH),
        sounds(
            cue(layer("minecraft:entity.wither_skeleton.ambient", 0.68F, 0.48F), layer("minecraft:block.sculk_shrieker.shriek", 0.18F, 0.56F)),
            cue(layer("minecraft:entity.wither_skeleton.ambient", 0.42F, 0.56F), layer("minecraft:block.sculk_sensor.clicking", 0.18F, 0.42F)),
            cue(layer("minecraft:entity.wither_skeleton.step", 0.62F, 0.58F), layer("minecraft:entity.warden.attack_impact", 0.34F, 1.42F)),
            cue(layer("minecraft:entity.wither_skeleton.hurt", 0.62F, 0.52F), layer("minecraft:block.sculk.break", 0.22F, 0.46F)),
            cue(layer("minecraft:entity.wither_skeleton.death", 0.80F, 0.44F), layer("minecraft:block.sculk_catalyst.bloom", 0.28F, 0.52F))
        ));

    private final String id;
    private final String displayName;
    private final EntityType type;
    private final Material eggMaterial;
    private final NamedTextColor color;
    private final double health;
    private final double speed;
    private final double damage;
    private final VisualStyle visual;
    private final SoundProfile sounds;

    Kind(
        String id,
        String displayName,
        EntityType type,
        Material eggMaterial,
        NamedTextColor color,
        double health,
        double speed,
        double damage,
        VisualStyle visual,
        SoundProfile sounds
    ) {
      this.id = id;
      this.displayName = displayName;
      this.type = type;
      this.eggMaterial = eggMaterial;
      this.color = color;
      this.health = health;
      this.speed = speed;
      this.damage = damage;
      this.visual = visual;
      this.sounds = sounds;
    }
  }

  /**
   * tickWorld reads the particle for the puffs it shows around each mob.
   */
  private record VisualStyle(
      Material material,
      float tx,
      float ty,
      float tz,
      float sx,
      float sy,
      float sz,
      boolean glowing,
      Particle particle
  ) {}

  /**
   * The five cues of a kind, in the order that previewSound's suffixes name them.
   */
  private record SoundProfile(Cue spawn, Cue ambient, Cue attack, Cue hurt, Cue death) {}

  /**
   * All layers of a cue play together, each with its own pitch jitter.
   */
  private record Cue(SoundLayer[] layers) {}

  private record SoundLayer(String key, float volume, float pitch) {}

  private static VisualStyle visual(
      Material material,
      float tx,
      float ty,
      float tz,
      float sx,
      float sy,
      float sz,
      boolean glowing,
      Particle particle
  ) {
    return new VisualStyle(material, tx, ty, tz, sx, sy, sz, glowing, particle);
  }

  private static SoundProfile sounds(Cue spawn, Cue ambient, Cue attack, Cue hurt, Cue death) {
    return new SoundProfile(spawn, ambient, attack, hurt, death);
  }

  private record BlockSwatch(Material material, int red, int green, int blue) {}

  /**
   * Three block materials for each body part, indexed like the part sections 0 to 2.
   */
  private record SkinPalette(
      Material[] torso,
      Material[] leftArm,
      Material[] rightArm,
      Material[] leftLeg,
      Material[] rightLeg
  ) {}

  private record RigPartDefinition(
      String id,
      Material material,
      boolean itemDisplay,
      String itemModel
  ) {}
  private static BlockSwatch swatch(Material material, int red, int green, int blue) {
    return new BlockSwatch(material, red, green, blue);
  }

  /**
   * The candidate blocks for closestSkinBlock, each with the RGB value used as its colour. The
   * first entry is the starting guess.
   */
  private static final List<BlockSwatch> SKIN_BLOCK_SWATCHES = List.of(
      swatch(Material.WHITE_CONCRETE, 207, 213, 214),
      swatch(Material.LIGHT_GRAY_CONCRETE, 125, 125, 115),
      swatch(Material.GRAY_CONCRETE, 71, 79, 82),
      swatch(Material.BLACK_CONCRETE, 29, 29, 33),
      swatch(Material.BROWN_CONCRETE, 96, 59, 31),
      swatch(Material.RED_CONCRETE, 142, 32, 32),
      swatch(Material.ORANGE_CONCRETE, 224, 97, 0),
      swatch(Material.YELLOW_CONCRETE, 241, 175, 21),
      swatch(Material.LIME_CONCRETE, 94, 168, 24),
      swatch(Material.GREEN_CONCRETE, 73, 91, 36),
      swatch(Material.CYAN_CONCRETE, 21, 119, 136),
      swatch(Material.LIGHT_BLUE_CONCRETE, 35, 137, 198),
      swatch(Material.BLUE_CONCRETE, 44, 46, 143),
      swatch(Material.PURPLE_CONCRETE, 100, 31, 156),
      swatch(Material.MAGENTA_CONCRETE, 169, 48, 159),
      swatch(Material.PINK_CONCRETE, 214, 101, 143),
      swatch(Material.TERRACOTTA, 152, 94, 68),
      swatch(Material.BROWN_TERRACOTTA, 77, 51, 36),
      swatch(Material.YELLOW_TERRACOTTA, 186, 133, 35),
      swatch(Material.CYAN_TERRACOTTA, 86, 91, 91)
  );
  /**
   * Used for a missing mimic, an unavailable skin, or a failed or too-small download. Cyan and
   * blue tones match the rig's default colours.
   */
  private static final SkinPalette DEFAULT_STILL_LIFE_PALETTE = new SkinPalette(
      new Material[] {
          Material.CYAN_CONCRETE, Material.CYAN_CONCRETE, Material.CYAN_TERRACOTTA
      },
      new Material[] {
          Material.LIGHT_BLUE_CONCRETE, Material.CYAN_CONCRETE, Material.CYAN_TERRACOTTA
      },
      new Material[] {
          Material.LIGHT_BLUE_CONCRETE, Material.CYAN_CONCRETE, Material.CYAN_TERRACOTTA
      },
      new Material[] {
          Material.BLUE_CONCRETE, Material.BLUE_CONCRETE, Material.BLACK_CONCRETE
      },
      new Material[] {
          Material.BLUE_CONCRETE, Material.BLUE_CONCRETE, Material.BLACK_CONCRETE
      });
  /**
   * Mutable per-mob state for one rig: the entity ids of its parts, avatar and hitbox, the
   * smoothed animation values carried from tick to tick, the Still Life traits and mimic, and the
   * ticks of the last avatar animations.
   */
  private static final class VisualRig {
    private final UUID ownerId;
    private final Map<String, UUID> parts = new HashMap<>();
    private UUID avatarId;
    private UUID hitboxId;
    private final double phaseOffset;
    private double stridePhase;
    private float movementBlend;
    private float turnBlend;
    private float headYaw;
    private float headPitch;
    private float visualYaw = Float.NaN;
    private Set<StillLifeTrait> stillLifeTraits = EnumSet.noneOf(StillLifeTrait.class);
    private boolean missingLeftArm;
    private boolean elongatedLeftArm;
    private SkinPalette skinPalette = DEFAULT_STILL_LIFE_PALETTE;
    private PlayerProfile mimicProfile;
    private UUID mimicPlayerId;
    private long nextMimicAuditTick;
    private long lastAvatarAttackTick = Long.MIN_VALUE;
    private long lastAvatarHurtTick = Long.MIN_VALUE;

    private VisualRig(UUID ownerId) {
      this.ownerId = ownerId;
      // A fixed idle phase from the UUID's low bits, between 0 and 2π. A remainder of 498 out of
      // 997 gives about π.
      this.phaseOffset = Math.floorMod(ownerId.getLeastSignificantBits(), 997L) / 997.0D * Math.PI * 2.0D;
    }
  }

  private static SoundLayer layer(String key, float volume, float pitch) {
    return new SoundLayer(key, volume, pitch);
  }

  private static Cue cue(SoundLayer... layers) {
    return new Cue(layers);
  }

  /**
   * Record equality over world and coordinates lets a position be a map key. restoreLight checks
   * that the stored world is still loaded before using it.
   */
  private record LightKey(World world, int x, int y, int z) {
    static LightKey of(Block block) {
      return new LightKey(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }
  }
}
