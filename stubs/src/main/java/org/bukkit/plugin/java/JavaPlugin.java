/*
 * Stand-in for Paper's JavaPlugin: a plug-in's main class, created by a PluginClassLoader, with its
 * meta, data folder, logger, config.yml and plugin.yml commands.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final PluginClassLoader loader;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.loader = pluginLoader;
        this.logger = Logger.getLogger(getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return getPluginMeta().getName();
    }

    public PluginMeta getPluginMeta() {
        return loader.getMeta();
    }

    public File getDataFolder() {
        return loader.getDataFolder();
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** Copies config.yml out of the plug-in's jar into the data folder unless it is there. */
    public void saveDefaultConfig() {
        File target = new File(getDataFolder(), "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(in, target.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The data folder's config.yml, read once. */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = FileConfiguration.load(new File(getDataFolder(), "config.yml"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return config;
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return loader.getCommands().stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
