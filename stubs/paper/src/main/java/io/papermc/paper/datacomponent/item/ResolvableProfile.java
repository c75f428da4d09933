// Stand-in for the Paper server: a profile a mannequin shows, by player or by name and skin patch.
package io.papermc.paper.datacomponent.item;

import java.util.function.Consumer;

import net.kyori.adventure.key.Key;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.profile.PlayerTextures;

public record ResolvableProfile(String name, PlayerProfile profile, Key body, PlayerTextures.SkinModel model) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new ResolvableProfile(profile.getName(), profile, null, null);
    }

    public static Builder resolvableProfile() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private final SkinPatchBuilder patch = new SkinPatchBuilder();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder skinPatch(Consumer<SkinPatchBuilder> edit) {
            edit.accept(patch);
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile(name, null, patch.body, patch.model);
        }
    }

    public static final class SkinPatchBuilder {
        private Key body;
        private PlayerTextures.SkinModel model;

        public SkinPatchBuilder body(Key body) {
            this.body = body;
            return this;
        }

        public SkinPatchBuilder model(PlayerTextures.SkinModel model) {
            this.model = model;
            return this;
        }
    }
}
