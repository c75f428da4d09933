// Stand-in for the Paper server: what a generator may know of its world.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    long getSeed();
}
