/*
 * Posts JSON events to every configured webhook URL through one shared HTTP/1.1 client with
 * 10-second connect and request timeouts. send builds a single body, an event name plus each field
 * turned into JSON by Gson, and posts that same body to each URL; DiscordHook also uses post
 * directly. Requests are sent asynchronously, so callers never wait on the network and never see a
 * failure, which is only logged.
 */
package com.drataro.integration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * Posts detection and enforcement events as JSON to the configured webhook URLs.
 */
public final class WebhookBroadcaster {
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final Plugin plugin;
    private final List<String> urls;

    public WebhookBroadcaster(Plugin plugin, List<String> urls) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Each URL is trimmed and blank entries are dropped; toList returns an unmodifiable list.
        this.urls = Objects.requireNonNull(urls, "urls").stream()
                .map(String::trim)
                .filter(url -> !url.isEmpty())
                .toList();
    }

    public void send(String event, Map<String, ?> fields) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(fields, "fields");
        // With no URLs configured, no body is built and nothing is sent.
        if (urls.isEmpty()) {
            return;
        }

        JsonObject json = new JsonObject();
        json.addProperty("event", event);
        // Each value becomes a JSON tree through Gson; a field named event would replace the event
        // property set above.
        fields.forEach((key, value) -> json.add(key, GSON.toJsonTree(value)));
        for (String url : urls) {
            post(plugin, url, json);
        }
    }

    /**
     * Posts a JSON body off the server thread; a failure is logged and changes nothing else.
     */
    static void post(Plugin plugin, String url, JsonObject body) {
        HttpRequest request;
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, and the builder
            // throws it for a scheme other than http or https; both are logged and that post is
            // skipped.
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid webhook URL " + url + ": " + ex.getMessage());
            return;
        }

        // The response body is discarded; a transport error, or a status of 300 or more, is logged
        // on the HTTP client's thread.
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Failed to post to webhook " + url + ": " + error);
            } else if (response.statusCode() >= 300) {
                plugin.getLogger().warning("Webhook " + url + " answered HTTP " + response.statusCode());
            }
        });
    }
}
