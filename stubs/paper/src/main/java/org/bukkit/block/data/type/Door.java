// Stand-in for the Paper server: a door's block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Door extends Directional, Bisected {
    void setHinge(Hinge hinge);

    void setOpen(boolean open);

    enum Hinge { LEFT, RIGHT }
}
