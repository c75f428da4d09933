// Stand-in for the Paper server: a campfire's block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Campfire extends Directional {
    boolean isLit();

    void setLit(boolean lit);

    void setSignalFire(boolean signalFire);
}
