package com.drataro.integration;

import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Verification bypass check.
 *
 * <p>LuckPerms answers permission checks through the server's own permission API, so no LuckPerms dependency is needed.</p>
 */
public final class LuckPermsHook {
    public boolean hasBypass(Player player) {
        // Only the drataro.bypass permission is checked; a null player throws.
        return Objects.requireNonNull(player, "player").hasPermission("drataro.bypass");
    }
}
