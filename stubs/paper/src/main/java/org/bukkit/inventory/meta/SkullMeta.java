// Stand-in for the Paper server: a player head's profile.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    public void setOwnerProfile(PlayerProfile profile) {
        Map<String, Object> plain = new LinkedHashMap<>();
        if (profile != null) {
            plain.put("id", String.valueOf(profile.getUniqueId()));
            plain.put("name", String.valueOf(profile.getName()));
            if (profile instanceof com.destroystokyo.paper.profile.PlayerProfile paper) {
                for (ProfileProperty property : paper.getProperties()) {
                    plain.put(property.getName(), property.getValue() + ";" + property.getSignature());
                }
            }
        }
        put("profile", profile == null ? null : Map.copyOf(plain));
    }

    public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile) {
        setOwnerProfile(profile);
    }
}
