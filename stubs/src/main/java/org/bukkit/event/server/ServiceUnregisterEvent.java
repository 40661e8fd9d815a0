/*
 * Stand-in for Bukkit's ServiceUnregisterEvent: fired after a provider is unregistered.
 */
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceUnregisterEvent extends ServiceEvent {

    public ServiceUnregisterEvent(RegisteredServiceProvider<?> provider) {
        super(provider);
    }
}
