// Stand-in for the Paper server: the sound categories the plug-in plays in.
package org.bukkit;

public enum SoundCategory { MASTER, AMBIENT, HOSTILE, PLAYERS }
