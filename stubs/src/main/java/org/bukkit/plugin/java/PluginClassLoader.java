/*
 * Stand-in for the server's plug-in loader: reads plugin.yml from a plug-in's jar (or classes
 * folder), loads the plug-in's own classes from it ahead of the server's, and creates the main
 * class, which picks up its meta, data folder and commands from this loader.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public class PluginClassLoader extends URLClassLoader {

    private final PluginMeta meta;
    private final File dataFolder;
    private final List<PluginCommand> commands = new ArrayList<>();

    /** The plug-in's data folder is pluginsFolder/NAME. */
    public PluginClassLoader(File file, File pluginsFolder, ClassLoader parent) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
        URL descriptor = findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        Map<?, ?> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        // A missing name, version or main key turns into the text "null" here, whereas Bukkit
        // rejects such a plugin.yml as an invalid description.
        meta = new PluginMeta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        dataFolder = new File(pluginsFolder, meta.getName());
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> e : declared.entrySet()) {
                List<String> aliases = new ArrayList<>();
                if (e.getValue() instanceof Map<?, ?> props && props.get("aliases") != null) {
                    Object a = props.get("aliases");
                    (a instanceof List<?> list ? list : List.of(a)).forEach(x -> aliases.add(String.valueOf(x)));
                }
                // Only a command's name and aliases are kept; Bukkit also reads its description,
                // usage and permission from plugin.yml.
                commands.add(new PluginCommand(String.valueOf(e.getKey()), aliases));
            }
        }
    }

    /** Creates the main class named in plugin.yml. */
    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        return Class.forName(meta.getMainClass(), true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    public PluginMeta getMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public List<PluginCommand> getCommands() {
        return commands;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                c = findClass(name);
            }
            if (c == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
