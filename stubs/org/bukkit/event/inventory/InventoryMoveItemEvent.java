// Stand-in for the Bukkit server API.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event {
    private final Inventory source;

    /**
     * Only a source is held, whereas Bukkit's event also carries the item, the destination and the
     * initiator.
     */
    public InventoryMoveItemEvent(Inventory source) { this.source = source; }

    public Inventory getSource() { return source; }
}
