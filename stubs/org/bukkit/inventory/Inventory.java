// Stand-in for the Bukkit server API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final InventoryHolder holder;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(InventoryHolder holder) { this.holder = holder; }

    public InventoryHolder getHolder() { return holder; }

    public boolean isEmpty() { return items.isEmpty(); }

    /**
     * This inventory never fills, whereas Bukkit's addItem returns what won't fit.
     */
    public void addItem(ItemStack item) { items.add(item); }
}
