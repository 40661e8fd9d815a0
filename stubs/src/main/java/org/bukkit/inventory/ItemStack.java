/*
 * Stand-in for Paper's ItemStack: a material, an amount and an optional ItemMeta. serializeAsBytes
 * writes all three (components as Adventure JSON) and deserializeBytes reads them back, throwing on
 * bytes it cannot read. The byte layout is the stand-in's own, not Paper's.
 */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Has no equals or hashCode, so two stacks compare by identity here, unlike Bukkit, where stacks
 * with equal amounts that are similar are equal.
 */
public class ItemStack {

    private static final int MAGIC = 0x53414931;
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy to change and set back; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : new ItemMeta();
    }

    /**
     * Always returns true here, even for AIR. Bukkit returns false when the meta does not apply to
     * the material.
     */
    public boolean setItemMeta(ItemMeta newMeta) {
        this.meta = newMeta != null ? newMeta.clone() : null;
        return true;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta m = getItemMeta();
            out.writeBoolean(m != null);
            if (m != null) {
                out.writeBoolean(m.hasDisplayName());
                if (m.hasDisplayName()) {
                    out.writeUTF(JSON.serialize(m.displayName()));
                }
                List<Component> lore = m.hasLore() ? m.lore() : List.of();
                out.writeInt(lore.size());
                for (Component line : lore) {
                    out.writeUTF(JSON.serialize(line));
                }
                out.writeBoolean(m.isHideTooltip());
                out.writeInt(m.getItemFlags().size());
                for (ItemFlag flag : m.getItemFlags()) {
                    out.writeUTF(flag.name());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }

    /** Throws IllegalArgumentException for bytes that serializeAsBytes did not write. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not a serialized item");
            }
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                ItemMeta m = new ItemMeta();
                if (in.readBoolean()) {
                    m.displayName(JSON.deserialize(in.readUTF()));
                }
                int loreLines = in.readInt();
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreLines; i++) {
                    lore.add(JSON.deserialize(in.readUTF()));
                }
                m.lore(lore.isEmpty() ? null : lore);
                m.setHideTooltip(in.readBoolean());
                int flags = in.readInt();
                for (int i = 0; i < flags; i++) {
                    m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
                }
                item.setItemMeta(m);
            }
            return item;
        } catch (IOException | RuntimeException ex) {
            throw new IllegalArgumentException("Unreadable item bytes", ex);
        }
    }
}
