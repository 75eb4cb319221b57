package com.drataro.timeout;

import com.drataro.integration.DiscordHook;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class TimeoutManager {

    private static final Component VERIFY_KICK_MESSAGE = Component.text(
            "You must install the DrataRoAC mod to join.",
            NamedTextColor.RED
    );

    private final Plugin plugin;
    private final StateManager stateManager;
    private final DiscordHook discordHook;
    private final boolean requireFabricClient;
    private final boolean enforceVerifyForModdedClients;
    private final ConcurrentHashMap<UUID, BukkitTask> timeoutTasks;

    public TimeoutManager(Plugin plugin,
                          StateManager stateManager,
                          DiscordHook discordHook,
                          boolean requireFabricClient,
                          boolean enforceVerifyForModdedClients) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
        this.requireFabricClient = requireFabricClient;
        this.enforceVerifyForModdedClients = enforceVerifyForModdedClients;
        this.timeoutTasks = new ConcurrentHashMap<>();
    }

    public void startTimeout(Player player, int timeoutSeconds) {
        Objects.requireNonNull(player, "player");
        if (timeoutSeconds <= 0) {
            throw new IllegalArgumentException("timeoutSeconds must be greater than 0");
        }

        UUID playerId = player.getUniqueId();
        cancelTimeout(playerId);

        long delayTicks = timeoutSeconds * 20L;
        BukkitTask timeoutTask = new BukkitRunnable() {
            @Override
            public void run() {
                timeoutTasks.remove(playerId);

                Player onlinePlayer = plugin.getServer().getPlayer(playerId);
                if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                    return;
                }

                PlayerState currentState = stateManager.getStateOrUnverified(playerId);
                if (currentState == PlayerState.UNVERIFIED) {
                    if (requireFabricClient) {
                        discordHook.sendUnverifiedTimeoutKickAlert(onlinePlayer);
                        onlinePlayer.kick(VERIFY_KICK_MESSAGE);
                        return;
                    }

                    if (enforceVerifyForModdedClients && isFabricLikeBrand(onlinePlayer.getClientBrandName())) {
                        discordHook.sendUnverifiedTimeoutKickAlert(onlinePlayer);
                        onlinePlayer.kick(VERIFY_KICK_MESSAGE);
                        return;
                    }

                    stateManager.setState(playerId, PlayerState.VANILLA);
                } else if (currentState == PlayerState.FABRIC && enforceVerifyForModdedClients) {
                    List<String> verifiedMods = stateManager.getVerifiedMods(playerId);
                    if (verifiedMods.isEmpty() && isFabricLikeBrand(onlinePlayer.getClientBrandName())) {
                        discordHook.sendUnverifiedTimeoutKickAlert(onlinePlayer);
                        onlinePlayer.kick(VERIFY_KICK_MESSAGE);
                    }
                }
            }
        }.runTaskLater(plugin, delayTicks);

        timeoutTasks.put(playerId, timeoutTask);
    }

    public void cancelTimeout(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        BukkitTask task = timeoutTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelAll() {
        timeoutTasks.values().forEach(BukkitTask::cancel);
        timeoutTasks.clear();
    }

    private boolean isFabricLikeBrand(String brandName) {
        if (brandName == null || brandName.isBlank()) {
            return false;
        }
        String normalized = brandName.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("fabric") || normalized.contains("quilt");
    }
}
