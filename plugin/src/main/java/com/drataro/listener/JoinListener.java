/*
 * Classifies each joining player and, when they leave, clears the per-player data they had in the
 * shared StateManager. On join, values from any earlier session are reset and the player starts as
 * UNVERIFIED. Permission bypass and Floodgate players are then settled at once. Everyone else gets
 * a challenge, a verification timeout, optional once-per-second brand checks and a one-minute
 * Fabric mod-report deadline. The scheduled checks run later on the Bukkit scheduler and look the
 * player up again by UUID, returning early when that player is no longer online. On quit or kick,
 * timers and the session are stopped, a snapshot goes to the history cache, and the state is
 * removed last.
 */
package com.drataro.listener;

import com.drataro.detection.ClientClassifier;
import com.drataro.history.PlayerHistoryCache;
import com.drataro.integration.DiscordHook;
import com.drataro.integration.FloodgateHook;
import com.drataro.integration.LuckPermsHook;
import com.drataro.monitor.LiveMonitorService;
import com.drataro.network.ChallengeSender;
import com.drataro.security.VerificationSessionManager;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles user classification flow on join and session/resource cleanup on departure.
 */
public final class JoinListener implements Listener {
    /**
     * Multiplied by the check number in scheduleBrandChecks, so check 3 runs 60 ticks after join.
     */
    private static final long BRAND_CHECK_INTERVAL_TICKS = 20L; // one second
    /**
     * 20 × 60 = 1200 ticks. It is fixed and does not follow verifyTimeoutSeconds, which is why the
     * kick text below can state 60 seconds.
     */
    private static final long FABRIC_MOD_REPORT_DEADLINE_TICKS = 20L * 60L; // one minute
    private static final Component FABRIC_MOD_REPORT_KICK_MESSAGE =
            Component.text("Fabric client did not report mods within 60 seconds. One For All Snitch is required.", NamedTextColor.RED);

    private final Plugin plugin;
    private final StateManager stateManager;
    private final LuckPermsHook luckPermsHook;
    private final FloodgateHook floodgateHook;
    private final DiscordHook discordHook;
    private final TimeoutManager timeoutManager;
    private final ChallengeSender challengeSender;
    private final VerificationSessionManager sessionManager;
    private final PlayerHistoryCache playerHistoryCache;
    private final LiveMonitorService liveMonitorService;

    /**
     * Sets both the verification timeout length and how many brand checks are scheduled, one per
     * second.
     */
    private final int verifyTimeoutSeconds;
    private final boolean brandDetectionEnabled;
    private final boolean usePerPlayerSecret;
    private final boolean heartbeatRequired;
    private final int heartbeatIntervalSeconds;
    private final long sessionTtlSeconds;

    private final Set<String> vanillaBrandKeywords;
    private final Set<String> forgeBrandKeywords;
    private final Set<String> fabricNativeChannelIdentifiers;
    private final Set<String> hackedBrandKeywords;
    /**
     * Holds one pending deadline task per player UUID. It is written on join and removed and
     * cancelled in handleDeparture, so the task can be stopped when the player leaves before the
     * minute is up.
     */
    private final ConcurrentHashMap<UUID, BukkitTask> fabricModReportChecks = new ConcurrentHashMap<>();

    public JoinListener(
            Plugin plugin,
            StateManager stateManager,
            LuckPermsHook luckPermsHook,
            FloodgateHook floodgateHook,
            DiscordHook discordHook,
            TimeoutManager timeoutManager,
            ChallengeSender challengeSender,
            VerificationSessionManager sessionManager,
            PlayerHistoryCache playerHistoryCache,
            LiveMonitorService liveMonitorService,
            int verifyTimeoutSeconds,
            boolean brandDetectionEnabled,
            boolean usePerPlayerSecret,
            boolean heartbeatRequired,
            int heartbeatIntervalSeconds,
            long sessionTtlSeconds,
            Set<String> vanillaBrandKeywords,
            Set<String> forgeBrandKeywords,
            Set<String> fabricNativeChannelIdentifiers,
            Set<String> hackedBrandKeywords
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.luckPermsHook = Objects.requireNonNull(luckPermsHook, "luckPermsHook");
        this.floodgateHook = Objects.requireNonNull(floodgateHook, "floodgateHook");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
        this.timeoutManager = Objects.requireNonNull(timeoutManager, "timeoutManager");
        this.challengeSender = Objects.requireNonNull(challengeSender, "challengeSender");
        this.sessionManager = Objects.requireNonNull(sessionManager, "sessionManager");
        this.playerHistoryCache = Objects.requireNonNull(playerHistoryCache, "playerHistoryCache");
        this.liveMonitorService = Objects.requireNonNull(liveMonitorService, "liveMonitorService");
        // Zero or a negative value is rejected, since it would give a timeout with no duration and
        // schedule no brand checks at all.
        if (verifyTimeoutSeconds <= 0) {
            throw new IllegalArgumentException("verifyTimeoutSeconds must be greater than 0");
        }
        this.verifyTimeoutSeconds = verifyTimeoutSeconds;
        this.brandDetectionEnabled = brandDetectionEnabled;
        this.usePerPlayerSecret = usePerPlayerSecret;
        this.heartbeatRequired = heartbeatRequired;
        // Clamped from below, so a configured value of 2 becomes 5 seconds.
        this.heartbeatIntervalSeconds = Math.max(5, heartbeatIntervalSeconds);
        // Clamped the same way, so a configured TTL of 10 becomes 30 seconds.
        this.sessionTtlSeconds = Math.max(30L, sessionTtlSeconds);

        // Set.copyOf gives an unmodifiable copy, so later edits to the caller's set are not seen
        // here, and a null element throws.
        this.vanillaBrandKeywords = Set.copyOf(Objects.requireNonNull(vanillaBrandKeywords, "vanillaBrandKeywords"));
        this.forgeBrandKeywords = Set.copyOf(Objects.requireNonNull(forgeBrandKeywords, "forgeBrandKeywords"));
        this.fabricNativeChannelIdentifiers = Set.copyOf(Objects.requireNonNull(fabricNativeChannelIdentifiers, "fabricNativeChannelIdentifiers"));
        this.hackedBrandKeywords = Set.copyOf(Objects.requireNonNull(hackedBrandKeywords, "hackedBrandKeywords"));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Reset all security/session-derived values first so no old verified data leaks into a new join.
        stateManager.clearVerifiedMods(playerId);
        stateManager.setFingerprintHash(playerId, "");
        stateManager.setLastHeartbeatEpochSeconds(playerId, 0L);
        stateManager.setTrustScore(playerId, StateManager.DEFAULT_TRUST_SCORE);
        // UNVERIFIED is set before the branches, so every join path starts from the same state
        // with the default trust score.
        stateManager.setState(playerId, PlayerState.UNVERIFIED);

        // Bypass returns before any challenge, timeout or scheduled check is set up; trust ends at
        // the default plus 20.
        if (luckPermsHook.hasBypass(player)) {
            stateManager.setState(playerId, PlayerState.VANILLA);
            stateManager.adjustTrust(playerId, 20);
            timeoutManager.cancelTimeout(playerId);
            liveMonitorService.addJoinEvent(player.getName() + " bypassed verification via permission.");
            return;
        }

        // Floodgate players get the same early exit with trust at the default plus 10.
        if (floodgateHook.isFloodgatePlayer(playerId)) {
            stateManager.setState(playerId, PlayerState.FLOODGATE);
            stateManager.adjustTrust(playerId, 10);
            timeoutManager.cancelTimeout(playerId);
            liveMonitorService.addJoinEvent(player.getName() + " classified as FLOODGATE.");
            return;
        }

        // The session must exist before the challenge is sent, because the challenge it returns is
        // what the client receives.
        VerificationSessionManager.Challenge challenge = sessionManager.createOrRotateSession(playerId, sessionTtlSeconds);
        challengeSender.sendChallenge(player, challenge, usePerPlayerSecret, heartbeatRequired, heartbeatIntervalSeconds);

        // The timeout starts only after the challenge has gone out, so the full
        // verifyTimeoutSeconds is counted from the send.
        timeoutManager.startTimeout(player, verifyTimeoutSeconds);

        if (brandDetectionEnabled) {
            scheduleBrandChecks(playerId);
        }
        // The Fabric deadline is scheduled whether or not brand detection is enabled.
        scheduleFabricModReportCheck(playerId);

        liveMonitorService.addJoinEvent(player.getName() + " joined as UNVERIFIED.");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        handleDeparture(event.getPlayer());
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        // Kick can happen before quit for timeout/security kicks, so cleanup here too.
        handleDeparture(event.getPlayer());
    }

    private void handleDeparture(Player player) {
        UUID playerId = player.getUniqueId();
        if (!stateManager.hasState(playerId)) {
            // Already recorded: the server fires PlayerQuitEvent after PlayerKickEvent.
            return;
        }
        // All values are read before any cleanup, so the history record reflects the session as it
        // stood at departure.
        PlayerState state = stateManager.getStateOrUnverified(playerId);
        int trustScore = stateManager.getTrustScore(playerId);
        List<String> mods = stateManager.getVerifiedMods(playerId);
        String fingerprint = stateManager.getFingerprintHash(playerId);

        timeoutManager.cancelTimeout(playerId);
        // Removing before cancelling means a second departure call finds no task and does nothing.
        BukkitTask fabricModReportCheck = fabricModReportChecks.remove(playerId);
        if (fabricModReportCheck != null) {
            fabricModReportCheck.cancel();
        }
        sessionManager.endSession(playerId);

        // Keep a compact snapshot before clearing live-session data.
        playerHistoryCache.record(
                player.getName(),
                playerId,
                state.name(),
                trustScore,
                mods,
                fingerprint
        );

        // Removed last; a later call for the same player then fails the hasState check and exits
        // early.
        stateManager.removeState(playerId);
    }

    /**
     * Schedules verifyTimeoutSeconds separate one-shot tasks; with 30 seconds that is 30 tasks at
     * 20, 40, …, 600 ticks. They are not tracked, so each one relies on its own checks in
     * classifyFromBrand to exit once the state is decided or the player is offline.
     */
    private void scheduleBrandChecks(UUID playerId) {
        for (int second = 1; second <= verifyTimeoutSeconds; second++) {
            long delayTicks = second * BRAND_CHECK_INTERVAL_TICKS;
            Bukkit.getScheduler().runTaskLater(plugin, () -> classifyFromBrand(playerId), delayTicks);
        }
    }

    private void scheduleFabricModReportCheck(UUID playerId) {
        fabricModReportChecks.put(playerId, Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> enforceFabricModReportDeadline(playerId),
                FABRIC_MOD_REPORT_DEADLINE_TICKS
        ));
    }

    /**
     * Kicks only a player who is still online, not on Floodgate, classified as Fabric and has no
     * verified mods when the minute is up; any other case returns without changes.
     */
    private void enforceFabricModReportDeadline(UUID playerId) {
        Player player = plugin.getServer().getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }

        // Bedrock/Floodgate sessions are intentionally exempt from the Fabric mod-report rule.
        if (floodgateHook.isFloodgatePlayer(playerId)) {
            return;
        }

        // Native channel evidence wins over the brand: a client listening on one of the listed
        // channels counts as Fabric whatever brand it reports.
        boolean hasFabricNativeChannels = ClientClassifier.hasFabricNativeChannelEvidence(
                player.getListeningPluginChannels(),
                fabricNativeChannelIdentifiers
        );
        PlayerState classified = hasFabricNativeChannels
                ? PlayerState.FABRIC_UNVERIFIED
                : ClientClassifier.classifyFromBrand(
                player.getClientBrandName(),
                vanillaBrandKeywords,
                forgeBrandKeywords,
                hackedBrandKeywords
        );
        if (classified != PlayerState.FABRIC_UNVERIFIED) {
            return;
        }

        // Any verified mod means the client did report in time, so the deadline passes.
        if (!stateManager.getVerifiedMods(playerId).isEmpty()) {
            return;
        }

        // The state and a 20-point trust penalty are recorded before the kick, while the player is
        // still online.
        stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
        stateManager.adjustTrust(playerId, -20);
        liveMonitorService.addAlert(player.getName() + " kicked: Fabric client did not report mods within 60 seconds.");
        discordHook.sendUnverifiedTimeoutKickAlert(player);
        player.kick(FABRIC_MOD_REPORT_KICK_MESSAGE);
    }

    private void classifyFromBrand(UUID playerId) {
        PlayerState currentState = stateManager.getStateOrUnverified(playerId);
        if (currentState.isDecided()) {
            // Banned is terminal and Fabric-verified must not be overwritten by brand timing.
            return;
        }

        Player player = plugin.getServer().getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }

        // A Floodgate player is set to FLOODGATE here without any trust change.
        if (floodgateHook.isFloodgatePlayer(playerId)) {
            stateManager.setState(playerId, PlayerState.FLOODGATE);
            return;
        }

        boolean hasFabricNativeChannels = ClientClassifier.hasFabricNativeChannelEvidence(
                player.getListeningPluginChannels(),
                fabricNativeChannelIdentifiers
        );
        PlayerState classified = hasFabricNativeChannels
                ? PlayerState.FABRIC_UNVERIFIED
                : ClientClassifier.classifyFromBrand(
                        player.getClientBrandName(),
                        vanillaBrandKeywords,
                        forgeBrandKeywords,
                        hackedBrandKeywords
                );
        // The state is rewritten on every run. The 2-point penalty applies only on a change into a
        // modded class: UNVERIFIED to FABRIC_UNVERIFIED costs 2 once, and later runs giving the
        // same class cost nothing.
        stateManager.setState(playerId, classified);
        if (classified.isModdedClientClass() && classified != currentState) {
            stateManager.adjustTrust(playerId, -2);
        }
    }
}
