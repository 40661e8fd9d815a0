/*
 * Sends the messages of config.yml's messages section and parses menu text. Both turn & colour
 * codes into Adventure components; a message's {name} placeholders are filled from a map first.
 * A key missing from the config is sent as the key itself, so the gap shows.
 */
package ua.brabetro.simpleauction.util;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class MessageUtil {

    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    private final FileConfiguration config;

    public MessageUtil(FileConfiguration config) {
        this.config = config;
    }

    public void send(CommandSender target, String key) {
        send(target, key, Map.of());
    }

    public void send(CommandSender target, String key, Map<String, String> placeholders) {
        String text = config.getString("messages." + key, key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        target.sendMessage(AMPERSAND.deserialize(text));
    }

    /**
     * Menu titles, item names and lore. Clients show custom names and lore in italics unless told
     * otherwise, so italics are turned off where the text does not set them.
     */
    public Component parseGui(String text) {
        return AMPERSAND.deserialize(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
