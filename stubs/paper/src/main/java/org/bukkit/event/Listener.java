// Stand-in for the Paper server: marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
