/*
 * Handles plugin messages from clients to work out their mod loader and check the mods they
 * report. Messages on the world-map channel or either Fabric channel count as evidence of a modded
 * client. A player whose brand looks vanilla is kicked as a spoof; otherwise an undecided player
 * is marked unverified and given a verification timeout. Verify-channel payloads are
 * length-checked, unwrapped from an optional VarInt length prefix and validated, and each failure
 * lowers trust and adds a strike. A valid heartbeat only refreshes liveness, while a valid mod
 * report sets mods, fingerprint, trust and state and raises alerts for banned or risky mods.
 */
package com.drataro.network;

import com.drataro.DrataRoAC;
import com.drataro.detection.ClientClassifier;
import com.drataro.detection.PacketAnomalyTracker;
import com.drataro.enforcement.EnforcementMode;
import com.drataro.integration.DiscordHook;
import com.drataro.integration.WebhookBroadcaster;
import com.drataro.mod.ModListSanitizer;
import com.drataro.mod.ModPolicyManager;
import com.drataro.mod.ModRiskAssessment;
import com.drataro.mod.RiskCategory;
import com.drataro.monitor.LiveMonitorService;
import com.drataro.security.SecurityValidator;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PayloadListener implements PluginMessageListener {
    public static final String VERIFY_CHANNEL = "drataro:verify";
    public static final String XAERO_WORLDMAP_CHANNEL = "xaero:worldmap";
    public static final String FABRIC_NETWORKING_REGISTRY_SYNC_CHANNEL = "fabric-networking-api-v1:registry/sync";
    public static final String FABRIC_RESOURCE_LOADER_NOT_FOUND_CHANNEL = "fabric-resource-loader-v0:resource_pack_not_found";

    /**
     * Verify payloads that are empty or larger than 64 KiB are rejected before any decoding.
     */
    private static final int MAX_PAYLOAD_BYTES = 65536;
    /**
     * Sent when a valid payload lists no usable mod ids after sanitizing.
     */
    private static final Component NO_MODS_REPORTED_KICK_MESSAGE = Component.text(
            "No mods detected by One For All Snitch. You need One For All Snitch MOD.",
            NamedTextColor.RED
    );
    /**
     * Sent when a client with a vanilla brand sends on any of the three handled channels.
     */
    private static final Component VANILLA_PROTOCOL_KICK_MESSAGE = Component.text(
            "Vanilla spoof detected: protocol payload evidence is not allowed.",
            NamedTextColor.RED
    );

    private final DrataRoAC plugin;
    private final StateManager stateManager;
    private final SecurityValidator securityValidator;
    private final TimeoutManager timeoutManager;
    private final ModPolicyManager modPolicyManager;
    private final DiscordHook discordHook;
    private final WebhookBroadcaster webhookBroadcaster;
    private final LiveMonitorService liveMonitorService;
    private final PacketAnomalyTracker packetAnomalyTracker;
    private final EnforcementMode enforcementMode;
    /**
     * When true, a banned mod still sets BANNED and raises the alert and webhook, but the kick and
     * the discordHook alert are skipped.
     */
    private final boolean silentFlagging;

    private final Set<String> vanillaBrandKeywords;
    private final Set<String> forgeBrandKeywords;
    private final Set<String> fabricNativeChannelIdentifiers;
    private final Set<String> hackedKeywords;
    private final int maxInvalidPayloadStrikes;
    /**
     * Counts consecutive rejected verify payloads per player. An entry is removed on any valid
     * payload and again when the strike limit is reached.
     */
    private final ConcurrentHashMap<UUID, Integer> invalidPayloadStrikes;

    public PayloadListener(
            DrataRoAC plugin,
            StateManager stateManager,
            SecurityValidator securityValidator,
            TimeoutManager timeoutManager,
            ModPolicyManager modPolicyManager,
            DiscordHook discordHook,
            WebhookBroadcaster webhookBroadcaster,
            LiveMonitorService liveMonitorService,
            PacketAnomalyTracker packetAnomalyTracker,
            EnforcementMode enforcementMode,
            boolean silentFlagging,
            Set<String> vanillaBrandKeywords,
            Set<String> forgeBrandKeywords,
            Set<String> fabricNativeChannelIdentifiers,
            Set<String> hackedKeywords,
            int maxInvalidPayloadStrikes
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.securityValidator = Objects.requireNonNull(securityValidator, "securityValidator");
        this.timeoutManager = Objects.requireNonNull(timeoutManager, "timeoutManager");
        this.modPolicyManager = Objects.requireNonNull(modPolicyManager, "modPolicyManager");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
        this.webhookBroadcaster = Objects.requireNonNull(webhookBroadcaster, "webhookBroadcaster");
        this.liveMonitorService = Objects.requireNonNull(liveMonitorService, "liveMonitorService");
        this.packetAnomalyTracker = Objects.requireNonNull(packetAnomalyTracker, "packetAnomalyTracker");
        this.enforcementMode = Objects.requireNonNull(enforcementMode, "enforcementMode");
        this.silentFlagging = silentFlagging;

        // The keyword sets are copied, so later changes to the caller's sets do not change
        // classification, and Set.copyOf also refuses null elements.
        this.vanillaBrandKeywords = Set.copyOf(Objects.requireNonNull(vanillaBrandKeywords, "vanillaBrandKeywords"));
        this.forgeBrandKeywords = Set.copyOf(Objects.requireNonNull(forgeBrandKeywords, "forgeBrandKeywords"));
        this.fabricNativeChannelIdentifiers = Set.copyOf(Objects.requireNonNull(
                fabricNativeChannelIdentifiers,
                "fabricNativeChannelIdentifiers"
        ));
        this.hackedKeywords = Set.copyOf(Objects.requireNonNull(hackedKeywords, "hackedKeywords"));
        // A negative limit becomes 0, and registerInvalidStrike treats 0 as turning strike
        // enforcement off.
        this.maxInvalidPayloadStrikes = Math.max(0, maxInvalidPayloadStrikes);
        this.invalidPayloadStrikes = new ConcurrentHashMap<>();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Each channel that is not the verify channel checks for a vanilla spoof first, so a
        // vanilla-branded client sending modded traffic is kicked instead of being marked
        // unverified.
        if (XAERO_WORLDMAP_CHANNEL.equals(channel)) {
            if (isVanillaIdentified(player)) {
                kickVanillaSpoof(player, XAERO_WORLDMAP_CHANNEL);
                return;
            }
            handleXaeroWorldMapPayload(player);
            return;
        }
        if (FABRIC_NETWORKING_REGISTRY_SYNC_CHANNEL.equals(channel)
                || FABRIC_RESOURCE_LOADER_NOT_FOUND_CHANNEL.equals(channel)) {
            if (isVanillaIdentified(player)) {
                kickVanillaSpoof(player, channel);
                return;
            }
            handleFabricNativePayload(player, channel);
            return;
        }
        // Messages on any other channel are ignored.
        if (!VERIFY_CHANNEL.equals(channel)) {
            return;
        }

        if (isVanillaIdentified(player)) {
            kickVanillaSpoof(player, VERIFY_CHANNEL);
            return;
        }

        UUID playerId = player.getUniqueId();
        // Length is checked on the raw bytes, before any prefix is stripped, so an empty or
        // oversized message never reaches the validator.
        if (message.length == 0 || message.length > MAX_PAYLOAD_BYTES) {
            packetAnomalyTracker.recordInvalidLength(playerId);
            stateManager.adjustTrust(playerId, -8);
            plugin.getLogger().warning("Rejected verify payload from " + player.getName() + ": invalid payload length");
            registerInvalidStrike(player, "invalid payload length");
            return;
        }
        // Clients may send the JSON bare or behind a VarInt length prefix; in both cases the
        // validator gets only the JSON text.
        byte[] normalizedPayload = normalizePayloadBytes(message);

        String payloadJson = new String(normalizedPayload, StandardCharsets.UTF_8);
        SecurityValidator.ValidationResult result = securityValidator.validateForPlayer(
                playerId,
                player.getName(),
                payloadJson
        );
        // A rejection lowers trust by 10, which is more than the 8 for a bad length, and records
        // an anomaly type picked from the reason text.
        if (!result.valid()) {
            classifyAnomaly(playerId, result.reason());
            stateManager.adjustTrust(playerId, -10);
            plugin.getLogger().warning(
                    "Rejected invalid verify payload from " + player.getName()
                            + " (" + playerId + "): " + result.reason()
            );
            registerInvalidStrike(player, result.reason());
            return;
        }
        // Any valid payload, heartbeats included, resets the strike count, so strikes only build
        // up across consecutive failures.
        invalidPayloadStrikes.remove(playerId);

        SecurityValidator.VerifiedPayload verified = result.payload();
        // A heartbeat refreshes the last-heartbeat time and adds 1 trust, then returns without
        // touching mods, state or timeouts.
        if ("heartbeat".equalsIgnoreCase(verified.messageType())) {
            stateManager.setLastHeartbeatEpochSeconds(playerId, Instant.now().getEpochSecond());
            stateManager.adjustTrust(playerId, 1);
            return;
        }

        List<String> mods = ModListSanitizer.toSimpleModIds(verified.mods());
        // A list that is empty after sanitizing counts as a missing report, and the player is
        // kicked before any state from this payload is stored.
        if (mods.isEmpty()) {
            kickNoModsReported(player);
            return;
        }
        List<ModRiskAssessment> riskAssessments = modPolicyManager.assessMods(mods);

        // The pending timeout is cancelled before classification; only a FABRIC_VERIFIED result
        // starts a new one below.
        timeoutManager.cancelTimeout(playerId);
        stateManager.setVerifiedMods(playerId, mods);
        stateManager.setFingerprintHash(playerId, verified.fingerprintHash());
        stateManager.setLastHeartbeatEpochSeconds(playerId, Instant.now().getEpochSecond());
        int riskPenalty = computeRiskPenalty(riskAssessments);
        int anomalyPenalty = packetAnomalyTracker.getRiskPenalty(playerId);
        // Trust changes by 12 minus both penalties. For example, two FLAGGED mods, one SUSPICIOUS
        // mod and an anomaly penalty of 3 give 12 - 10 - 3 = -1.
        stateManager.adjustTrust(playerId, 12 - riskPenalty - anomalyPenalty);

        // A banned mod overrides classification: the state becomes BANNED and the method returns
        // before the classifier, the timeouts and the join event run.
        String bannedModId = modPolicyManager.findFirstBannedMod(mods);
        if (bannedModId != null) {
            stateManager.setState(playerId, PlayerState.BANNED);
            // Anomaly history is cleared on both the banned path and the normal path.
            packetAnomalyTracker.reset(playerId);
            if (!silentFlagging) {
                kickPlayerForBannedMod(playerId, bannedModId);
                discordHook.sendBannedModKickAlert(player, bannedModId);
            }
            liveMonitorService.addAlert("Banned mod detected for " + player.getName() + ": " + bannedModId);
            webhookBroadcaster.send("banned_mod_detected", Map.of(
                    "player", player.getName(),
                    "playerId", playerId.toString(),
                    "bannedMod", bannedModId,
                    "trustScore", stateManager.getTrustScore(playerId)
            ));
            return;
        }

        PlayerState classifiedState = ClientClassifier.classifyFromMods(mods, hackedKeywords);
        stateManager.setState(playerId, classifiedState);
        // HACKED is enforced at once unless enforcement is OFF; every other state except
        // FABRIC_VERIFIED keeps the timeout cancelled above.
        if (classifiedState == PlayerState.HACKED && enforcementMode != EnforcementMode.OFF) {
            timeoutManager.enforceImmediate(player, classifiedState, "hacked_mod_signature");
        } else if (classifiedState == PlayerState.FABRIC_VERIFIED) {
            // The timeout of a verified client checks its heartbeats.
            timeoutManager.startTimeout(player, plugin.getVerifyTimeoutSeconds());
        }

        // FLAGGED and SUSPICIOUS both count here, the same two categories that add to the risk
        // penalty.
        long riskyCount = riskAssessments.stream()
                .filter(assessment -> assessment.category() == RiskCategory.FLAGGED
                        || assessment.category() == RiskCategory.SUSPICIOUS)
                .count();
        if (riskyCount > 0) {
            liveMonitorService.addAlert("Flagged mod intelligence hit for " + player.getName()
                    + ": count=" + riskyCount);
            webhookBroadcaster.send("flagged_mod_detected", Map.of(
                    "player", player.getName(),
                    "playerId", playerId.toString(),
                    "flaggedCount", riskyCount,
                    "mods", mods
            ));
        }
        packetAnomalyTracker.reset(playerId);
        // The join event reads the state back from the state manager, which now holds the
        // classified state set above.
        liveMonitorService.addJoinEvent(player.getName() + " verified as " + stateManager.getStateOrUnverified(playerId).name());
    }

    /**
     * Each FLAGGED mod costs 4 and each SUSPICIOUS mod costs 2; other categories cost nothing, so
     * three FLAGGED and one SUSPICIOUS give 14.
     */
    private int computeRiskPenalty(List<ModRiskAssessment> riskAssessments) {
        int penalty = 0;
        for (ModRiskAssessment assessment : riskAssessments) {
            if (assessment.category() == RiskCategory.FLAGGED) {
                penalty += 4;
            } else if (assessment.category() == RiskCategory.SUSPICIOUS) {
                penalty += 2;
            }
        }
        return penalty;
    }

    /**
     * The reason text picks the anomaly type by substring, in a fixed order. A reason containing
     * both "signature" and "replay" counts as a signature mismatch, and a null or unmatched reason
     * counts as malformed.
     */
    private void classifyAnomaly(UUID playerId, String reason) {
        String normalized = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (normalized.contains("signature")) {
            packetAnomalyTracker.recordSignatureMismatch(playerId);
            return;
        }
        if (normalized.contains("replay")) {
            packetAnomalyTracker.recordReplayAttempt(playerId);
            return;
        }
        packetAnomalyTracker.recordMalformedPayload(playerId);
    }

    private byte[] normalizePayloadBytes(byte[] message) {
        // A payload that already starts with an opening brace is taken as bare JSON and passed
        // through unchanged.
        if (message.length > 0 && message[0] == '{') {
            return message;
        }
        byte[] stripped = tryStripVarIntPrefix(message);
        // When no valid prefix is found, the original bytes go on to the validator as they are.
        return stripped != null ? stripped : message;
    }

    /**
     * Reads a VarInt of up to 5 bytes, low 7 bits first. It returns the bytes after it only if the
     * decoded length exactly covers the rest and that rest starts with an opening brace; otherwise
     * it returns null. For example, 0xAC 0x02 decodes to 44 + 2 × 128 = 300, so the payload must
     * be 302 bytes long.
     */
    private byte[] tryStripVarIntPrefix(byte[] payload) {
        int value = 0;
        int shift = 0;
        int offset = 0;

        while (offset < payload.length && offset < 5) {
            int current = payload[offset] & 0xFF;
            // Each byte adds its low 7 bits at the next 7-bit position, and a byte with a clear
            // high bit ends the number.
            value |= (current & 0x7F) << shift;
            shift += 7;
            offset++;
            if ((current & 0x80) == 0) {
                break;
            }
        }

        // A decoded length of zero or less is rejected, so a 0x00 prefix never yields an empty
        // payload.
        if (offset == 0 || offset > payload.length || value <= 0) {
            return null;
        }

        // Because value is positive and the total must equal the array length, offset is always
        // below payload.length, which keeps the brace check below in bounds.
        int expectedTotalLength = offset + value;
        if (expectedTotalLength != payload.length) {
            return null;
        }

        if (payload[offset] != '{') {
            return null;
        }

        return Arrays.copyOfRange(payload, offset, payload.length);
    }

    private void kickPlayerForBannedMod(UUID playerId, String bannedModId) {
        // The kick is scheduled on the server's main thread, and the player is looked up again by
        // id there because they may have left before the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            player.kick(Component.text("Banned mod detected: " + bannedModId, NamedTextColor.RED));
        });
    }

    private void registerInvalidStrike(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        // merge adds one per player atomically. With a limit of 3, strikes 1 and 2 only raise an
        // alert and the third triggers enforcement.
        int strikes = invalidPayloadStrikes.merge(playerId, 1, Integer::sum);
        liveMonitorService.addAlert("Invalid verify payload strike=" + strikes + " player="
                + player.getName() + " reason=" + reason);

        if (maxInvalidPayloadStrikes == 0 || strikes < maxInvalidPayloadStrikes) {
            return;
        }

        // The count is cleared before enforcing, so a player who stays connected starts again from
        // zero.
        invalidPayloadStrikes.remove(playerId);
        timeoutManager.enforceImmediate(player, PlayerState.HACKED, "invalid_payload_strikes");
        webhookBroadcaster.send("invalid_payload_blocked", Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "reason", reason,
                "strikes", strikes
        ));
    }

    private void handleXaeroWorldMapPayload(Player player) {
        UUID playerId = player.getUniqueId();
        // Only the first payload seen on this channel for a player is acted on; later ones return
        // here without any alert.
        boolean firstSeen = stateManager.markXaeroWorldMapPayloadSeen(playerId);
        if (!firstSeen) {
            return;
        }

        liveMonitorService.addAlert("Detected xaero:worldmap payload from " + player.getName()
                + ". Requiring Snitch verification.");
        webhookBroadcaster.send("xaero_worldmap_payload_detected", Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "state", stateManager.getStateOrUnverified(playerId).name()
        ));

        // The alert and webhook fire on first sight even for decided players, but only an
        // undecided player is downgraded and given a timeout.
        if (stateManager.getStateOrUnverified(playerId).isDecided()) {
            return;
        }

        stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
        stateManager.adjustTrust(playerId, -8);
        // The timeout is at least 5 seconds, whatever the configured verify timeout is.
        timeoutManager.startTimeout(player, Math.max(5, plugin.getVerifyTimeoutSeconds()));
    }

    private void handleFabricNativePayload(Player player, String channel) {
        UUID playerId = player.getUniqueId();
        // There is no first-seen guard here: each payload that arrives while the state is
        // undecided repeats the alert, the webhook, the trust drop and the startTimeout call.
        if (stateManager.getStateOrUnverified(playerId).isDecided()) {
            return;
        }

        liveMonitorService.addAlert("Detected Fabric native payload " + channel + " from " + player.getName()
                + ". Requiring Snitch verification.");
        webhookBroadcaster.send("fabric_native_payload_detected", Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "channel", channel,
                "state", stateManager.getStateOrUnverified(playerId).name()
        ));

        stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
        stateManager.adjustTrust(playerId, -6);
        timeoutManager.startTimeout(player, Math.max(5, plugin.getVerifyTimeoutSeconds()));
    }

    /**
     * A client listening on any configured Fabric native channel is never treated as vanilla,
     * whatever its brand. Otherwise the brand alone decides, and only a VANILLA classification
     * counts.
     */
    private boolean isVanillaIdentified(Player player) {
        if (ClientClassifier.hasFabricNativeChannelEvidence(
                player.getListeningPluginChannels(),
                fabricNativeChannelIdentifiers
        )) {
            return false;
        }

        String clientBrand = player.getClientBrandName();
        PlayerState classifiedBrandState = ClientClassifier.classifyFromBrand(
                clientBrand,
                vanillaBrandKeywords,
                forgeBrandKeywords,
                hackedKeywords
        );
        return classifiedBrandState == PlayerState.VANILLA;
    }

    /**
     * Cancels the timeout and stores FABRIC_UNVERIFIED with -25 trust before the alert, webhook
     * and kick, so the webhook carries the lowered score.
     */
    private void kickNoModsReported(Player player) {
        UUID playerId = player.getUniqueId();
        timeoutManager.cancelTimeout(playerId);
        stateManager.setState(playerId, PlayerState.FABRIC_UNVERIFIED);
        stateManager.adjustTrust(playerId, -25);
        liveMonitorService.addAlert("Kicked " + player.getName() + ": One For All Snitch reported an empty mod list.");
        webhookBroadcaster.send("snitch_no_mods_reported", Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "state", stateManager.getStateOrUnverified(playerId).name(),
                "trustScore", stateManager.getTrustScore(playerId)
        ));
        discordHook.sendUnverifiedTimeoutKickAlert(player);
        player.kick(NO_MODS_REPORTED_KICK_MESSAGE);
    }

    /**
     * Sets HACKED with -30 trust, the largest drop in this class. The webhook's state field
     * reports the VANILLA brand classification that triggered the kick, not the stored state.
     */
    private void kickVanillaSpoof(Player player, String evidenceChannel) {
        UUID playerId = player.getUniqueId();
        timeoutManager.cancelTimeout(playerId);
        stateManager.setState(playerId, PlayerState.HACKED);
        stateManager.adjustTrust(playerId, -30);
        liveMonitorService.addAlert("Kicked " + player.getName() + ": identified as VANILLA but sent payload on "
                + evidenceChannel + ".");
        webhookBroadcaster.send("vanilla_protocol_spoof_detected", Map.of(
                "player", player.getName(),
                "playerId", playerId.toString(),
                "channel", evidenceChannel,
                "state", PlayerState.VANILLA.name(),
                "trustScore", stateManager.getTrustScore(playerId)
        ));
        discordHook.sendUnverifiedTimeoutKickAlert(player);
        player.kick(VANILLA_PROTOCOL_KICK_MESSAGE);
    }
}
