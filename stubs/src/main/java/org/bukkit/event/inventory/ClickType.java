// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.event.inventory;

/**
 * Only two of Bukkit's click types exist here.
 */
public enum ClickType {
    LEFT,
    RIGHT
}
