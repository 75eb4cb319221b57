// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
