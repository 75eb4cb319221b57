// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import stubs.StubInventory;
import stubs.StubServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return StubServer.get();
    }

    public static Player getPlayer(UUID id) {
        return StubServer.get().getPlayer(id);
    }

    public static PluginManager getPluginManager() {
        return StubServer.get();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StubServer.get().onlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StubServer.get().offlinePlayer(id);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StubInventory(owner, size, title);
    }
}
