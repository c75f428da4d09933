// Stand-in for the Paper server: the difficulty the plug-in sets.
package org.bukkit;

public enum Difficulty { HARD }
