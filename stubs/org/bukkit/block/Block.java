// Stand-in for the Bukkit server API.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    /**
     * A new block is AIR here wherever it is, unlike in a Bukkit world, whose blocks come from its
     * terrain.
     */
    private Material type = Material.AIR;
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public World getWorld() { return world; }

    public Material getType() { return type; }

    // A hopper or a chest gets a state that holds an inventory
    public void setType(Material type) {
        this.type = type;
        state = type == Material.HOPPER ? new Hopper(this) : type == Material.CHEST ? new Container(this) : new BlockState(this);
    }

    public BlockState getState() { return state; }

    public Chunk getChunk() { return new Chunk(x >> 4, z >> 4); }

    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.x, y + face.y, z + face.z); }
}
