// Stand-in for the Paper server: a player's id and name.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    public PlayerTextures getTextures() { return new PlayerTextures(); }
}
