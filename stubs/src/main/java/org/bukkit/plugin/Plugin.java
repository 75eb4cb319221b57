// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    Server getServer();

    void saveResource(String resourcePath, boolean replace);
}
