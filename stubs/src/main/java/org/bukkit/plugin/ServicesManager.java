/*
 * Stand-in for Bukkit's ServicesManager: keeps one provider per service class, and fires
 * ServiceRegisterEvent or ServiceUnregisterEvent through the plugin manager after each change.
 */
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, plugin);
        registrations.put(service, registration);
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent(registration));
    }

    public void unregister(Class<?> service) {
        RegisteredServiceProvider<?> removed = registrations.remove(service);
        if (removed != null) {
            Bukkit.getPluginManager().callEvent(new ServiceUnregisterEvent(removed));
        }
    }

    /** The registered provider of this service, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
