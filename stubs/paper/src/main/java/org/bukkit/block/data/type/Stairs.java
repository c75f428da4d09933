// Stand-in for the Paper server: a stair's block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Stairs extends Directional, Bisected {
}
