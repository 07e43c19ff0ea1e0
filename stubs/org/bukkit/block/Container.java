// Stand-in for the Bukkit server API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    /**
     * Each stub Container builds its own empty Inventory, unlike Bukkit, where getInventory
     * returns the placed block's live inventory.
     */
    private final Inventory inventory = new Inventory(this);

    public Container(Block block) { super(block); }

    public Inventory getInventory() { return inventory; }
}
