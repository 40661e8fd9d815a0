/*
 * Stand-in for Bukkit's Inventory: numbered slots that keep copies of the stacks put in them, the
 * holder and title it was created with, and addItem's stacking rules.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Stand-in: on Paper the title belongs to the open view. */
    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    /** Null for an empty slot. */
    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    /** Null or AIR empties the slot. */
    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** The first empty slot, or -1 when every slot holds something. */
    public int firstEmpty() {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tops up similar stacks to the material's maximum, then fills empty slots; returns what did
     * not fit, keyed by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < contents.length && left > 0; s++) {
                ItemStack here = contents[s];
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(left, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = 0; s < contents.length && left > 0; s++) {
                if (contents[s] == null) {
                    int moved = Math.min(left, max);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    contents[s] = placed;
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
