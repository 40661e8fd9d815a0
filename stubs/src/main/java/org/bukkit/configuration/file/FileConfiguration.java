/*
 * Stand-in for Bukkit's FileConfiguration: a YAML file read through SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** An empty configuration when the file is missing or holds no mapping. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.isFile()) {
            return new FileConfiguration(Map.of());
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration(new Yaml().load(in) instanceof Map<?, ?> map ? map : Map.of());
        }
    }
}
