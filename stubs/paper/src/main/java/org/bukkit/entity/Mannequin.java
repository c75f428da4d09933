// Stand-in for the Paper server: a player-shaped body with no one behind it.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

public class Mannequin extends LivingEntity {
    public Mannequin() {
        super(EntityType.MANNEQUIN);
    }

    public void setProfile(ResolvableProfile profile) { settings.put("profile", profile); }

    public void setDescription(Component description) { settings.put("description", description); }

    public void setImmovable(boolean immovable) { settings.put("immovable", immovable); }
}
