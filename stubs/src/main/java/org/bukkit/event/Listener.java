// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.event;

public interface Listener {
}
