/*
 * Stand-in for Bukkit's InventoryClickEvent: a click on one raw slot of a view. Raw slots below the
 * top inventory's size are the top inventory's; the next ones are the player's inventory in order;
 * -999 is outside the window.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final Inventory clickedInventory;
    private final int slot;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot) {
        super(view, who);
        int topSize = view.getTopInventory().getSize();
        if (rawSlot < 0) {
            clickedInventory = null;
            slot = rawSlot;
        } else if (rawSlot < topSize) {
            clickedInventory = view.getTopInventory();
            slot = rawSlot;
        } else {
            clickedInventory = view.getBottomInventory();
            slot = rawSlot - topSize;
        }
    }

    /** Null for a click outside the window. */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return slot;
    }
}
