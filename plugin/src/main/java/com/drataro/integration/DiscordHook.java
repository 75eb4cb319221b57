/*
 * Sends a one-line Discord message naming the player, their UUID and a reason, either for a
 * banned-mod kick or for a failed-verification kick. The URL is trimmed once in the constructor,
 * so a URL of only spaces counts as blank; when it is blank every alert returns at once. Otherwise
 * the content body is handed to WebhookBroadcaster.post, which sends it off the calling thread and
 * only logs any failure.
 */
package com.drataro.integration;

import com.google.gson.JsonObject;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Posts kick alerts to a Discord webhook; nothing is sent while the URL is blank.
 */
public final class DiscordHook {
    private final Plugin plugin;
    private final String webhookUrl;

    public DiscordHook(Plugin plugin, String webhookUrl) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.webhookUrl = Objects.requireNonNull(webhookUrl, "webhookUrl").trim();
    }

    public void sendBannedModKickAlert(Player player, String modId) {
        sendAlert(player, "kicked for banned mod `" + modId + "`");
    }

    public void sendUnverifiedTimeoutKickAlert(Player player) {
        sendAlert(player, "kicked: One For All Snitch verification failed");
    }

    private void sendAlert(Player player, String reason) {
        if (webhookUrl.isEmpty()) {
            return;
        }

        JsonObject json = new JsonObject();
        json.addProperty("content", "**One For All Sheriff**: " + player.getName() + " (" + player.getUniqueId() + ") " + reason);
        WebhookBroadcaster.post(plugin, webhookUrl, json);
    }
}
