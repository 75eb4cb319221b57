// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    boolean isOnline();

    UUID getUniqueId();
}
