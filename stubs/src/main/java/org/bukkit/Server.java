// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

public interface Server {
    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    Messenger getMessenger();
}
