/*
 * Stand-in for Paper's Player: an online player of the stand-in server with a 36-slot inventory,
 * granted permissions and one open menu view. Messages sent to them print as "[NAME] plain text".
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements OfflinePlayer, HumanEntity, CommandSender {

    private final String name;
    private final UUID uuid;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<String> permissions = new HashSet<>();
    private boolean online = true;
    /** The menu on top of the player's own inventory; null while none is open. */
    private InventoryView openView;

    public Player(String name, UUID uuid, PrintStream out) {
        this.name = name;
        this.uuid = uuid;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Stand-in: join (true) or quit (false); quitting closes the open menu. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            openView = null;
        }
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    /** Stand-in: what a permissions plug-in would grant. */
    public void addPermission(String node) {
        permissions.add(node);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Replaces the open view: the given inventory on top, the player's own below. */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory);
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
