// Stand-in for the Bukkit server API.
package org.bukkit.event.block;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends Event {
    private final ItemStack item;

    /**
     * This event holds no block or velocity, unlike Bukkit's.
     */
    public BlockDispenseEvent(ItemStack item) { this.item = item; }

    public ItemStack getItem() { return item; }
}
