// Stand-in for the Paper server: a profile with its signed properties.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile extends org.bukkit.profile.PlayerProfile {
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        super(id, name);
    }

    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * Returns an unmodifiable copy, unlike Paper's live, changeable property set.
     */
    public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }
}
