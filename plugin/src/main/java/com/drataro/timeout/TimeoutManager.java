/*
 * Schedules a per-player verification timer on the Bukkit scheduler. When the timer fires, the
 * player's state is decided from floodgateHook, the xaero:worldmap payload flag, heartbeat age,
 * Fabric channel evidence or the client brand. Results are written to StateManager, which raises
 * trust for allowed clients and lowers it after enforcement. applyEnforcement turns a
 * classification into an action chosen by enforcementMode and unverifiedAction, and reports it
 * through liveMonitorService, the plugin logger and webhookBroadcaster. It then sets a state,
 * restricts silently or kicks. timeoutTasks holds at most one pending task per player.
 */
package com.drataro.timeout;

import com.drataro.detection.ClientClassifier;
import com.drataro.enforcement.EnforcementAction;
import com.drataro.enforcement.EnforcementMode;
import com.drataro.integration.DiscordHook;
import com.drataro.integration.FloodgateHook;
import com.drataro.integration.WebhookBroadcaster;
import com.drataro.monitor.LiveMonitorService;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class TimeoutManager {

    /**
     * One kick message is shared by the xaero:worldmap kick and the KICK enforcement action.
     */
    private static final Component VERIFY_KICK_MESSAGE = Component.text(
        "You need One For All Snitch MOD.",
        NamedTextColor.RED
    );

    private final Plugin plugin;
    private final StateManager stateManager;
    private final DiscordHook discordHook;
    private final WebhookBroadcaster webhookBroadcaster;
    private final LiveMonitorService liveMonitorService;
    private final FloodgateHook floodgateHook;
    private final EnforcementMode enforcementMode;
    private final EnforcementAction unverifiedAction;
    private final boolean silentFlagging;
    private final boolean heartbeatRequired;
    private final int heartbeatGraceSeconds;
    private final Set<String> vanillaBrandKeywords;
    private final Set<String> forgeBrandKeywords;
    private final Set<String> fabricNativeChannelIdentifiers;
    private final Set<String> hackedBrandKeywords;
    private final boolean allowVanillaWithoutSnitch;
    private final boolean allowOptifineWithoutSnitch;
    private final boolean allowForgeWithoutSnitch;
    private final boolean allowFabricWithoutSnitch;
    /**
     * Pending timer per player. A task removes its own entry when it fires and cancelTimeout
     * removes it too, so a present entry means a timer has not yet run.
     */
    private final ConcurrentHashMap<UUID, BukkitTask> timeoutTasks;

    public TimeoutManager(
        Plugin plugin,
        StateManager stateManager,
        DiscordHook discordHook,
        WebhookBroadcaster webhookBroadcaster,
        LiveMonitorService liveMonitorService,
        FloodgateHook floodgateHook,
        EnforcementMode enforcementMode,
        EnforcementAction unverifiedAction,
        boolean silentFlagging,
        boolean heartbeatRequired,
        int heartbeatGraceSeconds,
        Set<String> vanillaBrandKeywords,
        Set<String> forgeBrandKeywords,
        Set<String> fabricNativeChannelIdentifiers,
        Set<String> hackedBrandKeywords,
        boolean allowVanillaWithoutSnitch,
        boolean allowOptifineWithoutSnitch,
        boolean allowForgeWithoutSnitch,
        boolean allowFabricWithoutSnitch
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
        this.webhookBroadcaster = Objects.requireNonNull(webhookBroadcaster, "webhookBroadcaster");
        this.liveMonitorService = Objects.requireNonNull(liveMonitorService, "liveMonitorService");
        this.floodgateHook = Objects.requireNonNull(floodgateHook, "floodgateHook");
        this.enforcementMode = Objects.requireNonNull(enforcementMode, "enforcementMode");
        this.unverifiedAction = Objects.requireNonNull(unverifiedAction, "unverifiedAction");
        this.silentFlagging = silentFlagging;
        this.heartbeatRequired = heartbeatRequired;
        // Grace is at least 5 seconds, so a configured 2 becomes 5. The same value is the
        // heartbeat age limit and the delay of the re-armed heartbeat timer.
        this.heartbeatGraceSeconds = Math.max(5, heartbeatGraceSeconds);
        // Set.copyOf makes immutable copies and throws on null elements, so later changes to the
        // caller's sets do not affect classification.
        this.vanillaBrandKeywords = Set.copyOf(Objects.requireNonNull(vanillaBrandKeywords, "vanillaBrandKeywords"));
        this.forgeBrandKeywords = Set.copyOf(Objects.requireNonNull(forgeBrandKeywords, "forgeBrandKeywords"));
        this.fabricNativeChannelIdentifiers = Set.copyOf(
            Objects.requireNonNull(fabricNativeChannelIdentifiers, "fabricNativeChannelIdentifiers")
        );
        this.hackedBrandKeywords = Set.copyOf(Objects.requireNonNull(hackedBrandKeywords, "hackedBrandKeywords"));
        this.allowVanillaWithoutSnitch = allowVanillaWithoutSnitch;
        this.allowOptifineWithoutSnitch = allowOptifineWithoutSnitch;
        this.allowForgeWithoutSnitch = allowForgeWithoutSnitch;
        this.allowFabricWithoutSnitch = allowFabricWithoutSnitch;
        this.timeoutTasks = new ConcurrentHashMap<>();
    }

    public void startTimeout(Player player, int timeoutSeconds) {
        Objects.requireNonNull(player, "player");
        if (timeoutSeconds <= 0) {
            throw new IllegalArgumentException("timeoutSeconds must be greater than 0");
        }

        UUID playerId = player.getUniqueId();
        // Cancelling first keeps one pending task per player, so a second call restarts the
        // countdown instead of adding another timer.
        cancelTimeout(playerId);

        // Bukkit runs 20 ticks per second, so 30 seconds becomes 600 ticks. The long literal keeps
        // the multiplication in long arithmetic.
        long delayTicks = timeoutSeconds * 20L;
        BukkitTask timeoutTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Removing its own entry first means the startTimeout call that evaluateTimeout
                // makes for heartbeats does not cancel this running task, and the new task is the
                // one left in the map.
                timeoutTasks.remove(playerId);

                Player onlinePlayer = plugin.getServer().getPlayer(playerId);

                // The player may have left during the delay; nothing is evaluated then and no
                // state changes.
                if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                    return;
                }

                evaluateTimeout(onlinePlayer);
            }
        }.runTaskLater(plugin, delayTicks);

        timeoutTasks.put(playerId, timeoutTask);
    }

    public void enforceImmediate(Player player, PlayerState classifiedState, String reason) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(classifiedState, "classifiedState");
        Objects.requireNonNull(reason, "reason");
        // requiresSnitch comes from the state itself. VANILLA, FLOODGATE, UNVERIFIED and the
        // enforced states only get a state recorded, with UNVERIFIED stored as CUSTOM_UNKNOWN,
        // while modded classes go through the action path.
        applyEnforcement(player, classifiedState, reason, classifiedState.isModdedClientClass());
    }

    public void cancelTimeout(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        BukkitTask task = timeoutTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelAll() {
        // Cancels each pending task, then empties the map so no stale handles remain.
        timeoutTasks.values().forEach(BukkitTask::cancel);
        timeoutTasks.clear();
    }

    /**
     * Checks run in a fixed order and the first match wins: floodgateHook players, BANNED, an
     * xaero:worldmap payload without FABRIC_VERIFIED, the FABRIC_VERIFIED heartbeat check, then
     * classification by channels and brand.
     */
    private void evaluateTimeout(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerState currentState = stateManager.getStateOrUnverified(playerId);

        // This is checked before BANNED, so a player reported by floodgateHook is set to FLOODGATE
        // even from BANNED and gains 5 trust.
        if (floodgateHook.isFloodgatePlayer(playerId)) {
            stateManager.setState(playerId, PlayerState.FLOODGATE);
            stateManager.adjustTrust(playerId, 5);
            return;
        }

        if (currentState == PlayerState.BANNED) {
            return;
        }

        // Kicks only when enforcement is on and not silent. In OFF or silent mode the flag is
        // ignored here and the player falls through to the checks below. The state becomes
        // FABRIC_UNVERIFIED before the kick, without applyEnforcement and without a trust change.
        if (stateManager.hasXaeroWorldMapPayloadSeen(playerId) && currentState != PlayerState.FABRIC_VERIFIED
            && enforcementMode != EnforcementMode.OFF && !silentFlagging) {
            stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
            liveMonitorService.addAlert(
                "Kicked " + player.getName() + ": xaero:worldmap payload detected without Snitch verification."
            );
            discordHook.sendUnverifiedTimeoutKickAlert(player);
            player.kick(VERIFY_KICK_MESSAGE);
            return;
        }

        if (currentState == PlayerState.FABRIC_VERIFIED) {
            // Without heartbeatRequired a verified player keeps the state and no further timer is
            // started.
            if (heartbeatRequired) {
                long lastHeartbeat = stateManager.getLastHeartbeatEpochSeconds(playerId);
                long now = Instant.now().getEpochSecond();
                // Enforces only when a heartbeat was recorded and is older than the grace. With
                // grace 30, last beat 1000 and now 1031, the age is 31 > 30. Zero means none
                // recorded, so the timer is re-armed instead.
                if (lastHeartbeat > 0L && (now - lastHeartbeat) > heartbeatGraceSeconds) {
                    applyEnforcement(player, PlayerState.FABRIC_VERIFIED, "heartbeat_timeout", true);
                } else {
                    // Re-arming repeats the heartbeat check every grace period while the player
                    // stays FABRIC_VERIFIED and online.
                    startTimeout(player, heartbeatGraceSeconds);
                }
            }
            return;
        }

        boolean hasFabricNativeChannels = ClientClassifier.hasFabricNativeChannelEvidence(
            player.getListeningPluginChannels(),
            fabricNativeChannelIdentifiers
        );

        // Fabric channel evidence wins over the brand, so a client that has those channels but
        // reports a vanilla brand is still FABRIC_UNVERIFIED.
        PlayerState classified = hasFabricNativeChannels
            ? PlayerState.FABRIC_UNVERIFIED
            : ClientClassifier.classifyFromBrand(
            player.getClientBrandName(),
            vanillaBrandKeywords,
            forgeBrandKeywords,
            hackedBrandKeywords
        );

        String normalizedBrand = normalizeBrand(player.getClientBrandName());
        // Matches the substring "optifine" in the lowercased brand; it only matters when the brand
        // classified as VANILLA.
        boolean optifineBrand = normalizedBrand.contains("optifine");

        if (classified == PlayerState.VANILLA) {
            // A vanilla brand containing "optifine" is governed by allowOptifineWithoutSnitch
            // alone, even when plain vanilla is allowed.
            boolean allowed = optifineBrand ? allowOptifineWithoutSnitch : allowVanillaWithoutSnitch;
            if (allowed) {
                stateManager.setState(playerId, PlayerState.VANILLA);
                stateManager.adjustTrust(playerId, 2);
                return;
            }

            String reason = optifineBrand
                ? "optifine_disabled_without_snitch"
                : "vanilla_disabled_without_snitch";
            // Disallowed vanilla is enforced as CUSTOM_UNKNOWN, so the reported clientType and any
            // ALLOW result record that state rather than VANILLA.
            applyEnforcement(player, PlayerState.CUSTOM_UNKNOWN, reason, true);
            return;
        }

        // The allow flags apply per class. HACKED has no allow flag, so it always continues to
        // enforcement.
        if (classified == PlayerState.FORGE && allowForgeWithoutSnitch) {
            stateManager.setState(playerId, PlayerState.FORGE);
            stateManager.adjustTrust(playerId, 1);
            return;
        }

        if (classified == PlayerState.FABRIC_UNVERIFIED && allowFabricWithoutSnitch) {
            stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
            stateManager.adjustTrust(playerId, 1);
            return;
        }

        if (classified == PlayerState.FORGE
            || classified == PlayerState.HACKED
            || classified == PlayerState.CUSTOM_UNKNOWN) {
            // Recorded first so that a KICK, which sets no state itself, still leaves this
            // classification stored. FABRIC_UNVERIFIED is not stored here, so a kicked Fabric
            // client keeps its previous state.
            stateManager.setState(playerId, classified);
        }

        // Modded classes always need verification; for any other classification the previous state
        // decides, enforcing when it was UNVERIFIED or FABRIC_UNVERIFIED.
        boolean requiresSnitch = classified.isModdedClientClass()
            || currentState == PlayerState.UNVERIFIED
            || currentState == PlayerState.FABRIC_UNVERIFIED;

        applyEnforcement(player, classified, "verification_timeout", requiresSnitch);
    }

    /**
     * With requiresSnitch false or mode OFF, it only records the classification and maps
     * UNVERIFIED to CUSTOM_UNKNOWN, so this path never stores UNVERIFIED. Otherwise it reports the
     * action, then applies it.
     */
    private void applyEnforcement(Player player, PlayerState classifiedState, String reason, boolean requiresSnitch) {
        UUID playerId = player.getUniqueId();

        if (!requiresSnitch || enforcementMode == EnforcementMode.OFF) {
            stateManager.setState(
                playerId,
                classifiedState == PlayerState.UNVERIFIED ? PlayerState.CUSTOM_UNKNOWN : classifiedState
            );
            return;
        }

        EnforcementAction action = resolveAction(classifiedState);
        String logMessage = "Enforcement action=" + action + " reason=" + reason + " player=" + player.getName();
        liveMonitorService.addAlert(logMessage);
        plugin.getLogger().warning(logMessage);
        // The trust score sent is the value before this method's -10 or -15 adjustment.
        webhookBroadcaster.send(
            "enforcement",
            Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "clientType", classifiedState.name(),
                "reason", reason,
                "action", action.name(),
                "trustScore", stateManager.getTrustScore(playerId)
            )
        );

        // Silent mode skips the resolved action entirely: there is no kick, and the player is
        // marked RESTRICTED and loses 10 trust instead of 15.
        if (silentFlagging) {
            stateManager.adjustTrust(playerId, -10);
            stateManager.setState(playerId, PlayerState.RESTRICTED);
            return;
        }

        switch (action) {
            // ALLOW keeps the classified state, so a heartbeat timeout under SMART with
            // unverifiedAction ALLOW leaves the player FABRIC_VERIFIED.
            case ALLOW -> stateManager.setState(playerId, classifiedState);
            case QUARANTINE -> stateManager.setState(playerId, PlayerState.QUARANTINED);
            case RESTRICT -> stateManager.setState(playerId, PlayerState.RESTRICTED);
            case KICK -> {
                discordHook.sendUnverifiedTimeoutKickAlert(player);
                player.kick(VERIFY_KICK_MESSAGE);
            }
        }

        // Applied after every non-silent action, including ALLOW and KICK, so a default 50 drops
        // to 35.
        stateManager.adjustTrust(playerId, -15);
    }

    /**
     * STRICT never allows: HACKED and a configured ALLOW become KICK. SMART never kicks: HACKED
     * and a configured KICK become RESTRICT. Any other mode returns ALLOW.
     */
    private EnforcementAction resolveAction(PlayerState classifiedState) {
        if (enforcementMode == EnforcementMode.STRICT) {
            if (classifiedState == PlayerState.HACKED) {
                return EnforcementAction.KICK;
            }
            return unverifiedAction == EnforcementAction.ALLOW ? EnforcementAction.KICK : unverifiedAction;
        }
        if (enforcementMode == EnforcementMode.SMART) {
            if (classifiedState == PlayerState.HACKED) {
                return EnforcementAction.RESTRICT;
            }
            if (unverifiedAction == EnforcementAction.KICK) {
                return EnforcementAction.RESTRICT;
            }
            return unverifiedAction;
        }
        return EnforcementAction.ALLOW;
    }

    private String normalizeBrand(String brandName) {
        // Null becomes an empty string, so the "optifine" check is false for clients without a
        // brand.
        return brandName == null ? "" : brandName.trim().toLowerCase(Locale.ROOT);
    }
}
