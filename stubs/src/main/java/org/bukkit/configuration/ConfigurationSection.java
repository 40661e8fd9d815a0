/*
 * Stand-in for Bukkit's ConfigurationSection: YAML values read by dotted path, with defaults for
 * what is missing or of another type.
 */
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /** The value at a path such as "titles.market", or null. */
    public Object get(String path) {
        Object here = values;
        for (String part : path.split("\\.")) {
            if (!(here instanceof Map<?, ?> map)) {
                return null;
            }
            here = map.get(part);
        }
        return here;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    /** Empty when the path holds no list. */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /** Null when the path holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The keys of this section; with deep, those of the sections below it too, as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            keys.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> map) {
                new ConfigurationSection(map).getKeys(true).forEach(k -> keys.add(key + "." + k));
            }
        }
        return keys;
    }
}
