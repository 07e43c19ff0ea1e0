// Stand-in for the Bukkit server API.
package org.bukkit;

public enum Material { AIR, STONE, CHEST, HOPPER, OBSERVER, SLIME_BLOCK, HONEY_BLOCK }
