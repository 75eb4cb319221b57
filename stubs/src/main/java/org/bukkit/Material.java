// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit;

/**
 * Only eleven constants, unlike Paper's full item list.
 */
public enum Material {
    PLAYER_HEAD,
    BOOK,
    COMPASS,
    BELL,
    BARRIER,
    PAPER,
    RED_DYE,
    YELLOW_DYE,
    LIME_DYE,
    ARROW,
    SPYGLASS
}
