// Stand-in for the Paper server: a profile's skin.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    /** The stand-in's players have no skins. */
    public URL getSkin() { return null; }

    public enum SkinModel { CLASSIC }
}
