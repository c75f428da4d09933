// Stand-in for the Paper server: the three axes.
package org.bukkit;

public enum Axis { X, Y, Z }
