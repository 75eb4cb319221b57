// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);
}
