/*
 * Stand-in for Bukkit's Event: what the plugin manager passes to the handlers that accept it.
 */
package org.bukkit.event;

public abstract class Event {
}
