// Stand-in for the Bukkit server API.
package org.bukkit.block;

public class Hopper extends Container {
    public Hopper(Block block) { super(block); }
}
