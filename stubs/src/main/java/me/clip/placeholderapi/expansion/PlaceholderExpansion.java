/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %identifier_params% placeholders once
 * registered with the PlaceholderAPI plug-in.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder unhandled. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when the PlaceholderAPI plug-in is not loaded or the identifier is taken. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.register(this);
    }
}
