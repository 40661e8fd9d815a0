/*
 * Stand-in for Bukkit's Command: a command name and its aliases, as declared in plugin.yml.
 */
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    /** True when the typed label is the name or one of the aliases, in any case. */
    public boolean matches(String label) {
        return name.equalsIgnoreCase(label) || aliases.stream().anyMatch(a -> a.equalsIgnoreCase(label));
    }
}
