// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
