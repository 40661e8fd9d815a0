/*
 * Stand-in for Bukkit's PluginManager: the plug-ins by name, and the @EventHandler methods of the
 * registered listeners, called in priority order for every event their parameter accepts.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Stand-in: what the server does as it loads a plug-in. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Null when no plug-in of that name is loaded. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Logger.getLogger(h.plugin().getName()).log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), ex.getCause());
            }
        }
    }

    /** Disables a plug-in: its onDisable runs, and its listeners and tasks are dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            java.setEnabled(false);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
