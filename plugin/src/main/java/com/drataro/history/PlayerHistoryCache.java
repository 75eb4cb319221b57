package com.drataro.history;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stores historical player telemetry snapshots in a YAML file.
 *
 * <p>Entries are keyed by player UUID.</p>
 */
public final class PlayerHistoryCache {

    private final Plugin plugin;
    private final File historyFile;

    /**
     * Creates a history cache backed by plugin data folder storage.
     *
     * @param plugin plugin instance used for paths and logging
     */
    public PlayerHistoryCache(Plugin plugin) {
        // Paths are fixed here from the data folder, so the file is player-history.yml inside it
        // whether or not ensureStorage has run.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.historyFile = new File(plugin.getDataFolder(), "player-history.yml");
    }

    /**
     * Ensures the history file exists on disk.
     */
    public void ensureStorage() {
        File dataFolder = plugin.getDataFolder();
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder");
        }

        if (historyFile.exists()) {
            return;
        }

        try {
            // A false result means the file appeared after the exists check above; that is still
            // treated as a failure.
            if (!historyFile.createNewFile()) {
                throw new IllegalStateException("Could not create player-history.yml");
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed creating player-history.yml", ex);
        }
    }

    /**
     * Persists or updates a player snapshot.
     *
     * @param playerName visible player name
     * @param playerId Minecraft player UUID
     * @param clientType inferred client type
     * @param trustScore computed trust score
     * @param modIds observed mod identifiers
     * @param fingerprintHash fingerprint hash for comparison
     */
    public synchronized void record(
            String playerName,
            UUID playerId,
            String clientType,
            int trustScore,
            List<String> modIds,
            String fingerprintHash) {
        Objects.requireNonNull(playerName, "playerName");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(clientType, "clientType");
        Objects.requireNonNull(modIds, "modIds");
        Objects.requireNonNull(fingerprintHash, "fingerprintHash");

        // Every call rereads and rewrites the whole file, so cost grows with the number of stored
        // players. The method is synchronized so two records from this instance cannot overwrite
        // each other's changes.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(historyFile);
        // Entries are keyed by UUID and the name is stored as a value, so a renamed player updates
        // the same entry.
        String root = "players." + playerId;
        config.set(root + ".name", playerName);
        config.set(root + ".client-type", clientType);
        config.set(root + ".trust-score", trustScore);
        config.set(root + ".mods", modIds);
        config.set(root + ".fingerprint", fingerprintHash);
        config.set(root + ".last-seen", Instant.now().toString());

        try {
            config.save(historyFile);
        } catch (IOException ex) {
            // A failed save is only logged; this snapshot is lost and the caller is not told.
            plugin.getLogger().warning("Failed to write player history: " + ex.getMessage());
        }
    }
}
