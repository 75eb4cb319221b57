package com.drataro.integration;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Soft integration hook for Floodgate.
 *
 * <p>This hook resolves Floodgate API members by reflection.</p>
 */
public final class FloodgateHook {

    private final Plugin plugin;
    private final boolean floodgatePresent;
    private final Method floodgateApiGetInstanceMethod;
    private final Method floodgateApiIsFloodgatePlayerMethod;

    /**
     * Resolves optional Floodgate API members once.
     *
     * @param plugin One For All plugin instance
     */
    public FloodgateHook(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Either name casing counts, and only an enabled plugin counts.
        this.floodgatePresent = Bukkit.getPluginManager().isPluginEnabled("floodgate")
                || Bukkit.getPluginManager().isPluginEnabled("Floodgate");

        // Final fields must be set on this early-return path too.
        if (!floodgatePresent) {
            this.floodgateApiGetInstanceMethod = null;
            this.floodgateApiIsFloodgatePlayerMethod = null;
            return;
        }

        // Locals let each final field be assigned exactly once. If only getInstance resolves, one
        // field stays null, and every check below requires both.
        Method getInstance = null;
        Method isFloodgatePlayer = null;
        try {
            // Reflection keeps Floodgate out of class linking, so this class loads when Floodgate
            // is absent. The lookup runs only when the plugin is enabled.
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            getInstance = apiClass.getMethod("getInstance");
            isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("Floodgate plugin is present, but API could not be resolved. Bedrock detection disabled.");
        }

        this.floodgateApiGetInstanceMethod = getInstance;
        this.floodgateApiIsFloodgatePlayerMethod = isFloodgatePlayer;
    }

    /**
     * Checks whether the provided UUID belongs to a Bedrock player through Floodgate.
     *
     * @param playerId target player UUID
     * @return true if Floodgate identifies the player as a Bedrock client
     */
    public boolean isFloodgatePlayer(UUID playerId) {
        // The null check runs even when Floodgate is absent.
        Objects.requireNonNull(playerId, "playerId");

        if (!floodgatePresent
                || floodgateApiGetInstanceMethod == null
                || floodgateApiIsFloodgatePlayerMethod == null) {
            return false;
        }

        try {
            // getInstance is static, so the receiver is null. The instance is fetched on every
            // check rather than cached.
            Object apiInstance = floodgateApiGetInstanceMethod.invoke(null);
            if (apiInstance == null) {
                return false;
            }

            Object result = floodgateApiIsFloodgatePlayerMethod.invoke(apiInstance, playerId);
            // A null or non-Boolean result counts as not Bedrock.
            return result instanceof Boolean && (Boolean) result;
        } catch (ReflectiveOperationException ex) {
            // Keep failure isolated to Bedrock detection only.
            plugin.getLogger().warning("Floodgate API invocation failed. Bedrock detection disabled for this player check.");
            return false;
        }
    }

    /**
     * Logs whether Floodgate is available for client detection.
     */
    public void logHookStatus() {
        if (!floodgatePresent) {
            plugin.getLogger().warning("Floodgate not detected. Bedrock players will not be auto-classified as FLOODGATE.");
            return;
        }

        if (floodgateApiGetInstanceMethod == null || floodgateApiIsFloodgatePlayerMethod == null) {
            plugin.getLogger().warning("Floodgate detected but API unavailable. Bedrock auto-classification is disabled.");
            return;
        }

        plugin.getLogger().info("Floodgate detected. Bedrock players are auto-classified as FLOODGATE.");
    }
}
