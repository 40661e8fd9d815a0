/*
 * Stand-in for Bukkit's InventoryHolder: the owner an inventory was created for.
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
