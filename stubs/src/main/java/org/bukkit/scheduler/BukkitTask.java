// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.scheduler;

/**
 * Only cancel is declared; Bukkit's BukkitTask also has getTaskId, getOwner, isSync and
 * isCancelled.
 */
public interface BukkitTask {
    void cancel();
}
