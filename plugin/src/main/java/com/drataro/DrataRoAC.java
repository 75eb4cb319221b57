/*
 * Reads config.yml when the plugin is enabled, builds each service from those settings and wires
 * them into event listeners, plugin-message channels and the /ofa command, then creates the
 * SheriffApi. Settings read once, such as the brand keyword sets, the enforcement mode, silent
 * flagging and the per-player-secret flag, are passed as the same values to TimeoutManager,
 * PayloadListener and JoinListener, so all three judge a player by the same rules. Objects are
 * built before anything that takes them, so the session manager comes before the security
 * validator and the timeout manager before both listeners. onDisable cancels pending timeouts and
 * then clears player state.
 */
package com.drataro;

import com.drataro.api.SheriffApi;
import com.drataro.api.SheriffApiImpl;
import com.drataro.detection.PacketAnomalyTracker;
import com.drataro.enforcement.EnforcementAction;
import com.drataro.enforcement.EnforcementMode;
import com.drataro.gui.AdminGUI;
import com.drataro.gui.GUIClickListener;
import com.drataro.history.PlayerHistoryCache;
import com.drataro.integration.DiscordHook;
import com.drataro.integration.FloodgateHook;
import com.drataro.integration.LuckPermsHook;
import com.drataro.integration.WebhookBroadcaster;
import com.drataro.listener.JoinListener;
import com.drataro.mod.ModPolicyManager;
import com.drataro.monitor.LiveMonitorService;
import com.drataro.network.ChallengeSender;
import com.drataro.network.PayloadListener;
import com.drataro.security.SecurityValidator;
import com.drataro.security.VerificationSessionManager;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One For All Sheriff: reads config.yml, joins the verification, enforcement and admin parts,
 * and hands {@link SheriffApi} to other plugins.
 */
public final class DrataRoAC extends JavaPlugin {
    /**
     * These are fields because onDisable and the getters need them after onEnable returns; if
     * onEnable throws before assigning them they stay null, and onDisable checks for that.
     */
    private StateManager stateManager;
    private TimeoutManager timeoutManager;
    private SheriffApi sheriffApi;
    /**
     * Seconds a joining player has to verify, 30 by default; the same value is passed to
     * JoinListener and returned by the getter.
     */
    private int verifyTimeoutSeconds;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so getConfig reads either the
        // admin's edited file or the defaults.
        saveDefaultConfig();
        FileConfiguration config = getConfig();

        verifyTimeoutSeconds = config.getInt("verification.timeout-seconds", 30);
        // Read once and passed to both SecurityValidator and JoinListener, so the two agree on
        // whether a per-player secret is in use.
        boolean usePerPlayerSecret = config.getBoolean("security.use-per-player-secret", false);
        boolean heartbeatRequired = config.getBoolean("verification.heartbeat-required", false);
        // The default string and the fallback passed to fromConfig name the same constant: SMART
        // here, KICK for the unverified action below.
        EnforcementMode enforcementMode = EnforcementMode.fromConfig(
                config.getString("enforcement.mode", "SMART"), EnforcementMode.SMART);
        EnforcementAction unverifiedAction = EnforcementAction.fromConfig(
                config.getString("enforcement.unverified-action", "KICK"), EnforcementAction.KICK);
        boolean silentFlagging = config.getBoolean("enforcement.silent-flagging", false);
        // getStringList gives an empty list for a missing key, so an absent section becomes an
        // empty set; Set.copyOf makes immutable sets that the three enforcement components share.
        Set<String> vanillaBrandKeywords = Set.copyOf(config.getStringList("detection.vanilla-brand-keywords"));
        Set<String> forgeBrandKeywords = Set.copyOf(config.getStringList("detection.forge-brand-keywords"));
        Set<String> hackedKeywords = Set.copyOf(config.getStringList("detection.hacked-keywords"));
        Set<String> fabricNativeChannels = Set.copyOf(config.getStringList("detection.fabric-native-channels"));

        stateManager = new StateManager();
        // Entry caps for the join and alert logs that the admin GUI shows, 100 each by default.
        LiveMonitorService liveMonitorService = new LiveMonitorService(
                config.getInt("monitor.max-join-entries", 100),
                config.getInt("monitor.max-alert-entries", 100)
        );
        // A missing webhook-url becomes an empty string, which DiscordHook treats as no Discord
        // alerts at all.
        DiscordHook discordHook = new DiscordHook(this, config.getString("discord.webhook-url", ""));
        WebhookBroadcaster webhookBroadcaster = new WebhookBroadcaster(this, config.getStringList("webhooks.urls"));
        FloodgateHook floodgateHook = new FloodgateHook(this);
        floodgateHook.logHookStatus();
        LuckPermsHook luckPermsHook = new LuckPermsHook();
        ModPolicyManager modPolicyManager = new ModPolicyManager(this);
        // The policy is loaded before any listener is registered, so no event reaches a listener
        // before this call has run.
        modPolicyManager.load();
        PlayerHistoryCache playerHistoryCache = new PlayerHistoryCache(this);
        // Storage is prepared before JoinListener, which takes this cache, is registered.
        playerHistoryCache.ensureStorage();
        // A nonce window of 64 and a 300-second TTL by default; this one instance is shared by
        // SecurityValidator and JoinListener.
        VerificationSessionManager sessionManager = new VerificationSessionManager(
                config.getInt("security.nonce-window-size", 64),
                config.getLong("security.nonce-ttl-seconds", 300L)
        );
        // A missing hmac-secret becomes an empty string; the compatibility secrets, allowed
        // integrity hashes and allowed snitch versions are each copied into immutable sets.
        SecurityValidator securityValidator = new SecurityValidator(
                config.getString("security.hmac-secret", ""),
                Set.copyOf(config.getStringList("security.compatibility-hmac-secrets")),
                sessionManager,
                config.getLong("security.max-timestamp-drift-seconds", 30L),
                usePerPlayerSecret,
                Set.copyOf(config.getStringList("security.allowed-integrity-hashes")),
                Set.copyOf(config.getStringList("security.allowed-snitch-versions"))
        );
        PacketAnomalyTracker packetAnomalyTracker = new PacketAnomalyTracker();
        // The allow-without-snitch flags default to true for vanilla and optifine and to false for
        // forge and fabric; the heartbeat grace defaults to 90 seconds.
        timeoutManager = new TimeoutManager(
                this,
                stateManager,
                discordHook,
                webhookBroadcaster,
                liveMonitorService,
                floodgateHook,
                enforcementMode,
                unverifiedAction,
                silentFlagging,
                heartbeatRequired,
                config.getInt("verification.heartbeat-grace-seconds", 90),
                vanillaBrandKeywords,
                forgeBrandKeywords,
                fabricNativeChannels,
                hackedKeywords,
                config.getBoolean("enforcement.allow-vanilla-without-snitch", true),
                config.getBoolean("enforcement.allow-optifine-without-snitch", true),
                config.getBoolean("enforcement.allow-forge-without-snitch", false),
                config.getBoolean("enforcement.allow-fabric-without-snitch", false)
        );
        ChallengeSender challengeSender = new ChallengeSender(this);
        // Invalid payloads are counted against a strike limit of 3 by default.
        PayloadListener payloadListener = new PayloadListener(
                this,
                stateManager,
                securityValidator,
                timeoutManager,
                modPolicyManager,
                discordHook,
                webhookBroadcaster,
                liveMonitorService,
                packetAnomalyTracker,
                enforcementMode,
                silentFlagging,
                vanillaBrandKeywords,
                forgeBrandKeywords,
                fabricNativeChannels,
                hackedKeywords,
                config.getInt("security.max-invalid-payload-strikes", 3)
        );
        JoinListener joinListener = new JoinListener(
                this,
                stateManager,
                luckPermsHook,
                floodgateHook,
                discordHook,
                timeoutManager,
                challengeSender,
                sessionManager,
                playerHistoryCache,
                liveMonitorService,
                verifyTimeoutSeconds,
                config.getBoolean("verification.brand-detection", true),
                usePerPlayerSecret,
                heartbeatRequired,
                config.getInt("verification.heartbeat-interval-seconds", 30),
                config.getLong("security.session-ttl-seconds", 300L),
                vanillaBrandKeywords,
                forgeBrandKeywords,
                fabricNativeChannels,
                hackedKeywords
        );
        // AdminGUI serves both as the /ofa executor and as the screen that GUIClickListener routes
        // clicks to.
        AdminGUI adminGUI = new AdminGUI(this, stateManager, modPolicyManager, liveMonitorService);
        GUIClickListener guiClickListener = new GUIClickListener(adminGUI, modPolicyManager);

        getServer().getPluginManager().registerEvents(joinListener, this);
        getServer().getPluginManager().registerEvents(guiClickListener, this);

        // All four incoming channels go to the one PayloadListener; the challenge channel is
        // registered as outgoing because Bukkit refuses plugin messages on unregistered outgoing
        // channels.
        Messenger messenger = getServer().getMessenger();
        for (String channel : List.of(
                PayloadListener.VERIFY_CHANNEL,
                PayloadListener.XAERO_WORLDMAP_CHANNEL,
                PayloadListener.FABRIC_NETWORKING_REGISTRY_SYNC_CHANNEL,
                PayloadListener.FABRIC_RESOURCE_LOADER_NOT_FOUND_CHANNEL)) {
            messenger.registerIncomingPluginChannel(this, channel, payloadListener);
        }
        messenger.registerOutgoingPluginChannel(this, ChallengeSender.CHALLENGE_CHANNEL);

        // getCommand returns null when plugin.yml does not declare the command, so enabling fails
        // here with a clear message.
        Objects.requireNonNull(getCommand(AdminGUI.COMMAND_NAME), "plugin.yml must declare /ofa").setExecutor(adminGUI);

        // Assigned last, so getSheriffApi returns null until everything above has been set up.
        sheriffApi = new SheriffApiImpl(stateManager);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that threw before these were assigned.
        if (timeoutManager != null) {
            // Pending timeouts are cancelled before state is cleared, so none of them fires
            // against state that is gone.
            timeoutManager.cancelAll();
        }
        if (stateManager != null) {
            stateManager.clear();
        }
    }

    public SheriffApi getSheriffApi() {
        return sheriffApi;
    }

    public int getVerifyTimeoutSeconds() {
        return verifyTimeoutSeconds;
    }
}
