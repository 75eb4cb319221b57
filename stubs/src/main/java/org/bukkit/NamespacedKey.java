// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        // The plugin's namespace is its name, which is also the name of its data folder.
        this.namespace = plugin.getDataFolder().getName().toLowerCase(Locale.ROOT);
        // No character check here; Paper throws on keys outside a-z0-9/._-.
        this.key = Objects.requireNonNull(key, "key").toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
