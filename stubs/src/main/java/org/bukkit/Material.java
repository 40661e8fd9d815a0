/*
 * Stand-in for Bukkit's Material: the menu materials the plug-in uses and a few ordinary items to
 * trade, each with its maximum stack size. Not the real server's list.
 */
package org.bukkit;

public enum Material {
    AIR(0),
    BLACK_STAINED_GLASS_PANE(64),
    GRAY_STAINED_GLASS_PANE(64),
    ARROW(64),
    CHEST(64),
    HOPPER(64),
    BARRIER(64),
    ENDER_CHEST(64),
    LIME_WOOL(64),
    RED_WOOL(64),
    DIAMOND(64),
    EMERALD(64),
    DIRT(64),
    STONE(64),
    BEDROCK(64),
    ENDER_PEARL(16),
    DIAMOND_SWORD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
