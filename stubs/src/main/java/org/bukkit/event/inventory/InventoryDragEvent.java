/*
 * Stand-in for Bukkit's InventoryDragEvent: an item dragged across raw slots of a view.
 */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, HumanEntity who, Set<Integer> rawSlots) {
        super(view, who);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
