// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    UUID getUniqueId();

    @Override
    String getName();

    @Override
    boolean isOnline();

    void kick(Component message);

    String getClientBrandName();

    Set<String> getListeningPluginChannels();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
