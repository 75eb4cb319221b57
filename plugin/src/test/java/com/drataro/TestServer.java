/*
 * Each instance makes a fresh data folder under the JUnit temp directory and copies in the built
 * config.yml. It applies the settings, then starts the stub server and loads the plugin from
 * target/classes, so the build must already have produced those files. It captures the plugin's
 * log messages and gives the tests helpers to join players, make signed Snitch clients, and read
 * state, trust, webhook posts, admin menu lore and saved history. close() detaches the log
 * handler, stops the server and closes the receiver, so tests open it in try-with-resources.
 */
package com.drataro;

import com.drataro.state.PlayerState;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import stubs.SnitchClient;
import stubs.StubInventory;
import stubs.StubItemMeta;
import stubs.StubPlayer;
import stubs.StubServer;
import stubs.WebhookReceiver;

/**
 * The stand-in server with this plugin loaded from its plugin.yml, configured as a server owner would:
 * the shared secret, the receiver's URLs, and any further settings as path/value pairs. A path ending in
 * ".yml" writes that policy file with the given mods.
 */
final class TestServer implements AutoCloseable {
    /**
     * Written to security.hmac-secret; snitch() signs with the same value.
     */
    static final String SECRET = "test-shared-secret";
    /**
     * The Snitch channels every fabric() join registers.
     */
    static final Set<String> FABRIC_CHANNELS = Set.of(SnitchClient.CHALLENGE_CHANNEL, SnitchClient.VERIFY_CHANNEL);

    final StubServer server;
    final WebhookReceiver receiver;
    final DrataRoAC plugin;
    final File dataFolder;
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message text of each record; level and parameters are dropped.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Null until admin() first joins one.
     */
    private StubPlayer admin;

    /**
     * Settings must come in path/value pairs with a String path; an odd count fails on settings[i
     * + 1].
     */
    TestServer(Path root, Object... settings) throws Exception {
        dataFolder = root.resolve("plugins/DrataRoAC").toFile();
        receiver = new WebhookReceiver();
        File configFile = new File(dataFolder, "config.yml");
        // The folder must exist before the copy, and the copy fails if config.yml is already
        // there, which a fresh temp directory rules out.
        dataFolder.mkdirs();
        Files.copy(Path.of("target/classes/config.yml"), configFile.toPath());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("security.hmac-secret", SECRET);
        config.set("discord.webhook-url", receiver.url("/discord"));
        config.set("webhooks.urls", List.of(receiver.url("/webhook")));
        for (int i = 0; i < settings.length; i += 2) {
            String path = (String) settings[i];
            if (path.endsWith(".yml")) {
                YamlConfiguration policy = new YamlConfiguration();
                // The policy file gets one mod under "mods" with the value "test", so each file
                // can name only one mod.
                policy.createSection("mods", Map.of((String) settings[i + 1], "test"));
                policy.save(new File(dataFolder, path));
            } else {
                config.set(path, settings[i + 1]);
            }
        }
        // Saved before the plugin loads, so it starts with these values.
        config.save(configFile);
        server = new StubServer(root.toFile());
        // Enabled before DrataRoAC loads, so floodgate is already present when the plugin starts.
        server.enablePlugin("floodgate");
        // Attached before loading so that startup messages are captured too.
        Logger.getLogger("DrataRoAC").addHandler(logHandler);
        plugin = (DrataRoAC) server.loadPlugin(new File("target/classes"));
    }

    StubPlayer join(String name, String brand, Set<String> channels, String... permissions) {
        // Every join gets a random UUID; permissions are granted as a set.
        return server.join(name, UUID.randomUUID(), brand, channels, Set.of(permissions));
    }

    StubPlayer fabric(String name) {
        return join(name, "fabric", FABRIC_CHANNELS);
    }

    SnitchClient snitch(StubPlayer player) {
        return new SnitchClient(player, SECRET);
    }

    PlayerState state(StubPlayer player) {
        return plugin.getSheriffApi().getClientType(player.getUniqueId());
    }

    int trust(StubPlayer player) {
        return plugin.getSheriffApi().getTrustScore(player.getUniqueId());
    }

    /** The first webhook post of an event, waiting up to five seconds for it; null when none came. */
    JsonObject webhookEvent(String event) throws InterruptedException {
        // 50 tries of 100 ms give the five-second wait, polling because a post can arrive after
        // the call that caused it.
        for (int tries = 0; tries < 50; tries++) {
            for (JsonObject body : receiver.posts("/webhook")) {
                if (event.equals(body.get("event").getAsString())) {
                    return body;
                }
            }
            Thread.sleep(100L);
        }
        return null;
    }

    /** What an admin's /ofa shows: the lore of the items on the screen behind each clicked slot. */
    List<String> menu(int... slots) {
        StubPlayer admin = admin();
        // Opens the menu, and each click moves to the screen behind that slot, in the given order.
        server.dispatchCommand(admin, "ofa");
        for (int slot : slots) {
            server.click(admin, slot, ClickType.LEFT);
        }
        // Reads whatever screen is on top after the last click.
        StubInventory screen = (StubInventory) admin.openView().getTopInventory();
        List<String> lines = new ArrayList<>();
        // Scans slots 0 to 44 and skips empty ones.
        for (int slot = 0; slot < 45; slot++) {
            ItemStack item = screen.getItem(slot);
            if (item != null) {
                ((StubItemMeta) item.getItemMeta()).lore().forEach(line -> lines.add(plain(line)));
            }
        }
        return lines;
    }

    /** An admin, who joins the first time it is asked for. */
    StubPlayer admin() {
        if (admin == null) {
            // Holds both drataro.admin and drataro.bypass, so the admin gets no challenge and
            // cannot be enforced against as an unverified client.
            admin = join("Admin", "vanilla", Set.of(), "drataro.admin", "drataro.bypass");
        }
        return admin;
    }

    /**
     * Reads player-history.yml from disk on each call, so it shows what was saved, for example
     * after a quit; it is null if the player has no section.
     */
    ConfigurationSection history(StubPlayer player) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, "player-history.yml"))
                .getConfigurationSection("players." + player.getUniqueId());
    }

    static String plain(Component component) {
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void close() {
        // The logger is static and shared, so the handler must come off or later tests would keep
        // adding to this list.
        Logger.getLogger("DrataRoAC").removeHandler(logHandler);
        server.stop();
        receiver.close();
    }
}
