/*
 * Stand-in for Bukkit's PluginCommand: a plugin.yml command that hands what is typed to the
 * executor the plug-in set.
 */
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases) {
        super(name, aliases);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** False when no executor is set or the executor reports the command as not handled. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
