/*
 * Stand-in for Paper's ItemMeta: an item's custom name, lore, hidden tooltip and item flags. An
 * ItemStack hands out copies, so a change shows only once it is set back.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private boolean hideTooltip;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore, or null when there is none. */
    public List<Component> lore() {
        return lore != null ? new ArrayList<>(lore) : null;
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines != null ? new ArrayList<>(lines) : null;
    }

    public boolean isHideTooltip() {
        return hideTooltip;
    }

    public void setHideTooltip(boolean hide) {
        this.hideTooltip = hide;
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the name, lore, hidden tooltip and flags are compared here, while Paper's ItemMeta
        // also compares enchantments, attributes and its other data, so metas differing only in
        // those count as equal in this stub.
        return o instanceof ItemMeta m && hideTooltip == m.hideTooltip && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore(), m.lore()) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, hideTooltip, flags);
    }
}
