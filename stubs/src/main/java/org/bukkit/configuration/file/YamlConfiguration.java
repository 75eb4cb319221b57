// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML tree of nested maps, addressed by dotted paths; SnakeYAML reads and writes it. */
public class YamlConfiguration extends FileConfiguration {
    private final Map<Object, Object> root;

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<Object, Object> root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            // A top level that is not a map is dropped here with nothing logged, unlike Bukkit,
            // which reports it as invalid; keys keep their YAML types, so a key 1 is listed by
            // getKeys as "1" yet not found at path "1", unlike Bukkit, which stores every key as a
            // string.
            if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                config.root.putAll((Map<Object, Object>) loaded);
            }
        } catch (IOException | YAMLException ex) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            // Comments in the loaded file are lost on save, unlike Paper, which keeps them by
            // default.
            new Yaml(options).dump(root, writer);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        root.forEach((key, value) -> {
            keys.add(String.valueOf(key));
            ConfigurationSection child = getConfigurationSection(String.valueOf(key));
            if (deep && child != null) {
                child.getKeys(true).forEach(childKey -> keys.add(key + "." + childKey));
            }
        });
        return keys;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Any non-null item is kept as its toString, maps included, where Bukkit keeps only
            // strings and primitive wrappers.
            list.stream().filter(item -> item != null).forEach(item -> out.add(item.toString()));
        }
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new YamlConfiguration((Map<Object, Object>) map) : null;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<Object, Object> node = parent(parts, true);
        if (value == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        Map<Object, Object> section = new LinkedHashMap<>();
        map.forEach((key, value) -> section.put(String.valueOf(key), value));
        set(path, section);
        return new YamlConfiguration(section);
    }

    private Object get(String path) {
        String[] parts = path.split("\\.");
        Map<Object, Object> node = parent(parts, false);
        return node == null ? null : node.get(parts[parts.length - 1]);
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> parent(String[] parts, boolean create) {
        Map<Object, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map<?, ?>)) {
                if (!create) {
                    return null;
                }
                child = new LinkedHashMap<>();
                node.put(parts[i], child);
            }
            node = (Map<Object, Object>) child;
        }
        return node;
    }
}
