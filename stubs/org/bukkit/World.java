// Stand-in for the Bukkit server API.
package org.bukkit;

import java.util.*;

import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    /**
     * This id is random for each instance, whereas a Bukkit world keeps its id across restarts.
     */
    private final UUID uid = UUID.randomUUID();
    private long fullTime;

    public UUID getUID() { return uid; }

    public long getFullTime() { return fullTime; }

    public void setFullTime(long time) { fullTime = time; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }
}
