// Stand-in for the Paper server: a player played from the console; what the player is shown or played is printed with the name.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    /** Ticks between full-strength attacks at a player's base attack speed of 4. */
    private static final int ATTACK_COOLDOWN = 5;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<UUID, Set<JavaPlugin>> hiddenBy = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean online = true;
    private boolean allowFlight;
    private boolean flying;
    private int level;
    private float exp;
    private int totalExperience;
    private int lastAttack = Integer.MIN_VALUE / 2;

    public Player(String name, UUID id, boolean op) {
        super(EntityType.PLAYER);
        this.name = name;
        this.id = id;
        this.op = op;
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(1.0);
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    @Override
    public String getName() { return name; }

    @Override
    protected double eyeHeight() { return 1.62; }

    private void show(String text) {
        StandInServer.print("[" + name + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void sendMessage(String message) { show(message); }

    @Override
    public void sendMessage(Component message) { show(plain(message)); }

    public void showTitle(Title title) { show("title: " + plain(title.title()) + " / " + plain(title.subtitle())); }

    public void sendActionBar(Component message) { show("action bar: " + plain(message)); }

    /**
     * The location and category are ignored: the sound is only printed, where Paper plays it to
     * the client at that place.
     */
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        show("sound: " + sound + " " + StandInServer.number(volume) + " " + StandInServer.number(pitch));
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound.getKey().toString(), category, volume, pitch);
    }

    /**
     * The category is ignored and only the sound's name is printed.
     */
    public void stopSound(String sound, SoundCategory category) { show("stop sound: " + sound); }

    /**
     * Only printed: no client receives the pack, so no resource pack status event ever follows as
     * it would in Paper.
     */
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        show("resource pack offered: " + url + " sha1 " + HexFormat.of().formatHex(hash) + (force ? " (required)" : "")
                + " prompt: " + plain(prompt));
    }

    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    /** Creative and spectator players may fly; the others stop flying. */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying &= allowFlight;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the permission's default and op status decide here; Paper's players also hold
        // permissions granted through attachments, which this stub never consults.
        return switch (Bukkit.getServer().permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        return new com.destroystokyo.paper.profile.PlayerProfile(id, name);
    }

    public void hideEntity(JavaPlugin plugin, Entity entity) {
        hiddenBy.computeIfAbsent(entity.getUniqueId(), key -> new HashSet<>()).add(plugin);
    }

    public void showEntity(JavaPlugin plugin, Entity entity) {
        Set<JavaPlugin> hiders = hiddenBy.get(entity.getUniqueId());
        if (hiders != null && hiders.remove(plugin) && hiders.isEmpty()) hiddenBy.remove(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) { return !hiddenBy.containsKey(entity.getUniqueId()); }

    public float getCooledAttackStrength(float adjustTicks) {
        int since = Bukkit.getServer().getCurrentTick() - lastAttack;
        // The period is fixed at ATTACK_COOLDOWN ticks, so changing the attack-speed attribute has
        // no effect here, whereas Paper derives it from that attribute; for example, 3 ticks after
        // a reset with adjustTicks 0 gives 3 / 5 = 0.6.
        return Math.max(0.0F, Math.min(1.0F, (since + adjustTicks) / ATTACK_COOLDOWN));
    }

    public void resetCooldown() { lastAttack = Bukkit.getServer().getCurrentTick(); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { totalExperience = total; }
    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying &= allow;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly");
        this.flying = flying;
    }

    public void setFoodLevel(int food) { settings.put("food", food); }
    public void setSaturation(float saturation) { settings.put("saturation", saturation); }
    public void closeInventory() { settings.remove("open_inventory"); }

    @Override
    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, TeleportCause cause) {
        if (isDead()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        moveTo(to);
        return true;
    }

    /** Moving loads the chunks around the new place, as a client would make the server do. */
    @Override
    public void moveTo(Location to) {
        super.moveTo(to);
        if (isValid()) world.loadAround(getLocation());
    }

    @Override
    protected boolean takesDamage() {
        return gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE;
    }

    @Override
    protected void tookDamage(EntityDamageEvent event) {
        show("hurt " + StandInServer.number(event.getFinalDamage()) + " (" + event.getCause().name().toLowerCase()
                + "), health " + StandInServer.number(health));
    }

    /** Fires the death event; a cancelled death leaves the player at the revive health. */
    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item.clone());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(100, level * 7));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            health = Math.min(maxHealth(), event.getReviveHealth());
            show("death cancelled, health " + StandInServer.number(health));
            return;
        }
        dead = true;
        health = 0;
        StandInServer.print(name + " died");
        Location place = getLocation();
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack kept : event.getItemsToKeep()) inventory.addItem(kept);
        }
        for (ItemStack drop : drops) world.dropItemNaturally(place, drop);
        if (!event.getKeepLevel()) {
            level = 0;
            exp = 0;
            totalExperience = 0;
        }
        if (event.getDroppedExp() > 0) {
            world.spawn(place, ExperienceOrb.class, orb -> orb.setExperience(event.getDroppedExp()));
        }
    }

    /** The console's respawn: the event may move the place from the main world's spawn. */
    public void respawn() {
        // No bed or respawn anchor is looked up, unlike Paper; the offered place is always the
        // first world's spawn, shifted half a block toward the block's centre.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, Bukkit.getWorlds().get(0).getSpawnLocation().add(0.5, 0, 0.5));
        Bukkit.getPluginManager().callEvent(event);
        dead = false;
        health = maxHealth();
        for (var effect : getActivePotionEffects()) removePotionEffect(effect.getType());
        moveTo(event.getRespawnLocation());
        StandInServer.print(name + " respawned at " + StandInServer.place(getLocation()));
    }

    public void saveData() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("location", getLocation());
        data.set("inventory", Arrays.asList(inventory.getContents()));
        data.set("held-slot", inventory.getHeldItemSlot());
        data.set("data", getPersistentDataContainer().toPlain());
        data.set("game-mode", gameMode.name());
        data.set("health", health);
        data.set("level", level);
        data.set("exp", (double) exp);
        data.set("total-exp", totalExperience);
        Bukkit.getServer().savePlayerData(id, data);
    }

    /** Takes back what saveData wrote, where the place's world is still loaded. */
    public void loadData(YamlConfiguration data) {
        Location place = data.getLocation("location");
        if (place != null && place.getWorld() != null) moveTo(place);
        List<?> items = data.getList("inventory", List.of());
        for (int slot = 0; slot < items.size(); slot++) inventory.setItem(slot, (ItemStack) items.get(slot));
        inventory.setHeldItemSlot(data.getInt("held-slot"));
        getPersistentDataContainer().readPlain((Map<?, ?>) data.get("data"));
        setGameMode(GameMode.valueOf(data.getString("game-mode", "SURVIVAL")));
        health = data.getDouble("health", 20);
        if (health <= 0) health = maxHealth();
        level = data.getInt("level");
        exp = (float) data.getDouble("exp", 0);
        totalExperience = data.getInt("total-exp");
    }
}
