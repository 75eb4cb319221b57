package com.drataro.network;

import com.drataro.DrataRoAC;
import com.drataro.blacklist.BlacklistManager;
import com.drataro.integration.DiscordHook;
import com.drataro.mod.ModListSanitizer;
import com.drataro.security.SecurityValidator;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;
import com.drataro.timeout.TimeoutManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PayloadListener implements PluginMessageListener {
    public static final String VERIFY_CHANNEL = "drataro:verify";
    private static final int MAX_PAYLOAD_BYTES = 64 * 1024;

    private final DrataRoAC plugin;
    private final StateManager stateManager;
    private final SecurityValidator securityValidator;
    private final TimeoutManager timeoutManager;
    private final BlacklistManager blacklistManager;
    private final DiscordHook discordHook;

    public PayloadListener(
            DrataRoAC plugin,
            StateManager stateManager,
            SecurityValidator securityValidator,
            TimeoutManager timeoutManager,
            BlacklistManager blacklistManager,
            DiscordHook discordHook
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.securityValidator = Objects.requireNonNull(securityValidator, "securityValidator");
        this.timeoutManager = Objects.requireNonNull(timeoutManager, "timeoutManager");
        this.blacklistManager = Objects.requireNonNull(blacklistManager, "blacklistManager");
        this.discordHook = Objects.requireNonNull(discordHook, "discordHook");
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!VERIFY_CHANNEL.equals(channel)) {
            return;
        }

        if (message.length == 0 || message.length > MAX_PAYLOAD_BYTES) {
            plugin.getLogger().severe("Rejected verify payload from " + player.getName() + ": invalid payload length");
            return;
        }

        UUID playerId = player.getUniqueId();
        byte[] normalizedPayload = normalizePayloadBytes(message);
        String payloadJson = new String(normalizedPayload, StandardCharsets.UTF_8);
        SecurityValidator.ValidationResult validation = securityValidator.validateForPlayer(payloadJson);
        if (!validation.valid()) {
            plugin.getLogger().severe("Rejected invalid verify payload from " + player.getName()
                    + " (" + playerId + "): " + validation.reason());
            return;
        }

        SecurityValidator.VerifiedPayload verifiedPayload = validation.payload();
        if (!player.getName().equalsIgnoreCase(verifiedPayload.username())) {
            plugin.getLogger().severe("Rejected invalid verify payload from " + player.getName()
                    + " (" + playerId + "): username does not match sender");
            return;
        }

        List<String> reportedMods = ModListSanitizer.toSimpleModIds(verifiedPayload.mods());

        timeoutManager.cancelTimeout(playerId);
        stateManager.setVerifiedMods(playerId, reportedMods);

        String bannedModId = blacklistManager.findFirstBannedMod(reportedMods);
        if (bannedModId == null) {
            stateManager.setState(playerId, PlayerState.FABRIC);
            return;
        }

        stateManager.setState(playerId, PlayerState.BANNED);
        kickPlayerForBannedMod(playerId, bannedModId);
        discordHook.sendBannedModKickAlert(player, bannedModId);
    }

    private byte[] normalizePayloadBytes(byte[] message) {
        if (message.length > 0 && message[0] == '{') {
            return message;
        }

        byte[] stripped = tryStripVarIntPrefix(message);
        if (stripped != null) {
            return stripped;
        }

        return message;
    }

    // Strips a leading VarInt length only when it exactly covers the rest of a JSON object body.
    private byte[] tryStripVarIntPrefix(byte[] message) {
        int value = 0;
        int shift = 0;
        int index = 0;
        while (index < message.length && index < 5) {
            int current = (int) message[index] & 0xFF;
            value |= (current & 0x7F) << shift;
            shift += 7;
            index++;
            if ((current & 0x80) == 0) {
                break;
            }
        }

        if (index == 0 || index > message.length || value <= 0) {
            return null;
        }

        if (index + value != message.length) {
            return null;
        }

        if (message[index] != '{') {
            return null;
        }

        return Arrays.copyOfRange(message, index, message.length);
    }

    private void kickPlayerForBannedMod(UUID playerId, String bannedModId) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player onlinePlayer = Bukkit.getPlayer(playerId);
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                return;
            }

            onlinePlayer.kick(Component.text("Banned mod detected: " + bannedModId, NamedTextColor.RED));
        });
    }
}
