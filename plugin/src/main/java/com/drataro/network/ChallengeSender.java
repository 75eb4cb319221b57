/*
 * Builds a verification challenge as a JSON object from a session challenge plus flags given on
 * each call. It sends the object to one player as UTF-8 bytes on the challenge plugin channel. The
 * stored plugin instance goes with every send because the platform's plugin messaging API requires
 * the sending plugin.
 */
package com.drataro.network;

import com.google.gson.JsonObject;
import com.drataro.security.VerificationSessionManager;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChallengeSender {
    /**
     * Clients must listen on this exact channel name. The plugin must also register it for
     * outgoing messages before sendChallenge runs, or the platform rejects the send.
     */
    public static final String CHALLENGE_CHANNEL = "drataro:challenge";

    private final Plugin plugin;

    public ChallengeSender(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void sendChallenge(
            Player player,
            VerificationSessionManager.Challenge challenge,
            boolean usePerPlayerSecret,
            boolean heartbeatRequired,
            int heartbeatIntervalSeconds
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(challenge, "challenge");

        JsonObject json = new JsonObject();
        json.addProperty("session", challenge.sessionId());
        json.addProperty("issuedAt", challenge.issuedAtEpochSeconds());
        json.addProperty("expiresAt", challenge.expiresAtEpochSeconds());
        json.addProperty("usePerPlayerSecret", usePerPlayerSecret);
        json.addProperty("heartbeatRequired", heartbeatRequired);
        json.addProperty("heartbeatIntervalSeconds", heartbeatIntervalSeconds);

        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        player.sendPluginMessage(plugin, CHALLENGE_CHANNEL, payload);
    }
}
