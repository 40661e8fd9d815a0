/*
 * Stand-in for Bukkit's PlayerInventory: 36 slots, of which slot 0 is the one in the main hand.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {

    private static final int MAIN_HAND_SLOT = 0;

    public PlayerInventory(HumanEntity holder) {
        super(holder, 36, null);
    }

    /** An empty hand reads as AIR. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(MAIN_HAND_SLOT);
        return held != null ? held : new ItemStack(Material.AIR, 0);
    }

    /** Null empties the hand. */
    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND_SLOT, item);
    }
}
