/*
 * Stand-in for Bukkit's Plugin: a plug-in known to the plugin manager by name.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
