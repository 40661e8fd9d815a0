/*
 * Stand-in for Bukkit's HumanEntity: whoever clicks in an inventory, holder of their own inventory.
 */
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder {

    @Override
    PlayerInventory getInventory();
}
