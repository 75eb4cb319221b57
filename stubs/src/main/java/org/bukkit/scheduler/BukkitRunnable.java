// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        // Scheduling twice is allowed here; Bukkit throws IllegalStateException.
        return Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }
}
