/*
 * Runs whole enforcement paths on a TestServer and checks what follows each one: the player's
 * state and trust score, kick messages, Discord and webhook posts seen by a local receiver,
 * history records and admin log lines. Cases cover banned and hacked mods, silent flagging, blank
 * webhook settings, an empty mod list after sanitizing, vanilla clients sending modded payloads,
 * xaero and Fabric channel payloads, the 60-second Fabric report deadline, and a table of
 * verification timeouts per brand and setting. Where nothing should be posted, the tests sleep 300
 * ms before checking the receiver, because posting is asynchronous.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.drataro.state.PlayerState;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import stubs.SnitchClient;
import stubs.StubPlayer;

class EnforcementTest {
    /**
     * Kick text shared by timeout kicks and hacked-signature kicks.
     */
    private static final String SNITCH_REQUIRED = "You need One For All Snitch MOD.";

    @TempDir
    Path root;

    @Test
    void bannedModKicksAlertsAndIsRecorded() throws Exception {
        // Only litematica is banned; sodium stays allowed.
        try (TestServer test = new TestServer(root, "banned-mods.yml", "litematica")) {
            StubPlayer steve = test.fabric("Steve");
            // Litematica:0.19.50 still matches the ban on litematica, so the match ignores both
            // case and version.
            test.snitch(steve).verify(List.of("sodium:0.5.11", "Litematica:0.19.50"));
            // The state turns BANNED at once, but the kick lands only on the next tick.
            assertEquals(PlayerState.BANNED, test.state(steve));

            test.server.advanceTicks(1);
            assertEquals("Banned mod detected: litematica", TestServer.plain(steve.kickMessage()));
            assertTrue(test.receiver.await("/discord", 1).get(0).get("content").getAsString().contains("Steve"));
            assertEquals("litematica", test.webhookEvent("banned_mod_detected").get("bannedMod").getAsString());
            assertTrue(test.menu(16).stream().anyMatch(line -> line.endsWith("Banned mod detected for Steve: litematica")));
            // The quit that follows the kick must not overwrite what the kick recorded.
            assertEquals("BANNED", test.history(steve).getString("client-type", null));
            // History stores the ids after sanitizing, sorted with litematica before sodium.
            assertEquals(List.of("litematica", "sodium"), test.history(steve).getStringList("mods"));
        }
    }

    @Test
    void silentFlaggingKeepsABannedPlayerOnlineAndOffDiscord() throws Exception {
        // With silent flagging the ban is recorded and posted to webhooks, but the player stays
        // online and Discord gets nothing.
        try (TestServer test = new TestServer(root, "banned-mods.yml", "litematica", "enforcement.silent-flagging", true)) {
            StubPlayer steve = test.fabric("Steve");
            test.snitch(steve).verify(List.of("litematica"));
            test.server.advanceTicks(1);

            assertTrue(steve.isOnline());
            assertEquals(PlayerState.BANNED, test.state(steve));
            assertEquals("litematica", test.webhookEvent("banned_mod_detected").get("bannedMod").getAsString());
            // Later channel payloads must not turn the banned player back into an unverified one.
            steve.sendToServer("fabric-networking-api-v1:registry/sync", new byte[] {1});
            steve.sendToServer("xaero:worldmap", new byte[] {1});
            assertEquals(PlayerState.BANNED, test.state(steve));
            // Gives any asynchronous Discord post time to arrive before asserting that none did.
            Thread.sleep(300L);
            assertEquals(List.of(), test.receiver.posts("/discord"));
        }
    }

    @Test
    void blankWebhookUrlsSendNothing() throws Exception {
        // Blank URLs switch off both senders, while the kick itself still happens.
        try (TestServer test = new TestServer(root, "banned-mods.yml", "litematica",
                "discord.webhook-url", "", "webhooks.urls", List.of())) {
            StubPlayer steve = test.fabric("Steve");
            test.snitch(steve).verify(List.of("litematica"));
            test.server.advanceTicks(1);

            assertFalse(steve.isOnline());
            Thread.sleep(300L);
            assertEquals(List.of(), test.receiver.posts("/discord"));
            assertEquals(List.of(), test.receiver.posts("/webhook"));
        }
    }

    @Test
    void hackedModsAreKickedInStrictModeAndRestrictedInSmartMode() throws Exception {
        // Separate subfolders give each server its own data folder.
        try (TestServer strict = new TestServer(root.resolve("strict"), "enforcement.mode", "STRICT")) {
            StubPlayer alex = strict.fabric("Alex");
            // The wurst entry gives the reason hacked_mod_signature, and STRICT kicks at once with
            // the Snitch-required message.
            strict.snitch(alex).verify(List.of("sodium", "wurst:7.41"));
            assertEquals(SNITCH_REQUIRED, TestServer.plain(alex.kickMessage()));
            assertEquals("hacked_mod_signature", strict.webhookEvent("enforcement").get("reason").getAsString());
        }
        try (TestServer smart = new TestServer(root.resolve("smart"))) {
            StubPlayer alex = smart.fabric("Alex");
            smart.snitch(alex).verify(List.of("meteor-client:0.5.8"));
            // SMART restricts the player instead, and that state still holds one second later.
            assertEquals(PlayerState.RESTRICTED, smart.state(alex));
            smart.server.advanceSeconds(1);
            assertEquals(PlayerState.RESTRICTED, smart.state(alex));
        }
    }

    @Test
    void emptyModListAfterSanitizingIsKicked() throws Exception {
        try (TestServer test = new TestServer(root)) {
            StubPlayer alex = test.fabric("Alex");
            // minecraft, fabricloader and fabric-api are all excluded when the list is sanitized,
            // so the report counts as empty and the player is kicked.
            test.snitch(alex).verify(List.of("minecraft:1.21.1", "fabricloader:0.16.9", "fabric-api:0.102.0"));

            assertEquals("No mods detected by One For All Snitch. You need One For All Snitch MOD.", TestServer.plain(alex.kickMessage()));
            assertEquals("FABRIC_UNVERIFIED", test.webhookEvent("snitch_no_mods_reported").get("state").getAsString());
        }
    }

    @Test
    void vanillaClientSendingModdedPayloadsIsKickedAsASpoof() throws Exception {
        try (TestServer test = new TestServer(root)) {
            // Each channel gets a fresh vanilla-branded player, and any payload on these channels
            // counts as evidence of a modded client.
            List<String> channels = List.of(SnitchClient.VERIFY_CHANNEL, "xaero:worldmap", "fabric-networking-api-v1:registry/sync");
            for (String channel : channels) {
                StubPlayer spoofer = test.join("Spoofer" + channels.indexOf(channel), "vanilla", Set.of());
                spoofer.sendToServer(channel, new byte[] {'{', '}'});

                assertEquals("Vanilla spoof detected: protocol payload evidence is not allowed.", TestServer.plain(spoofer.kickMessage()));
                assertEquals("HACKED", test.history(spoofer).getString("client-type", null));
                // The webhook event is checked only for the verify channel.
                if (channel.equals(SnitchClient.VERIFY_CHANNEL)) {
                    assertEquals(channel, test.webhookEvent("vanilla_protocol_spoof_detected").get("channel").getAsString());
                }
            }
        }
    }

    @Test
    void xaeroAndFabricChannelPayloadsMarkAnUnverifiedClient() throws Exception {
        try (TestServer test = new TestServer(root)) {
            StubPlayer alex = test.fabric("Alex");
            // Ten seconds pass first, so a timeout restarted by the payload can be told apart from
            // the one set at join.
            test.server.advanceSeconds(10);
            int trust = test.trust(alex);
            alex.sendToServer("xaero:worldmap", new byte[] {1});
            assertEquals(PlayerState.FABRIC_UNVERIFIED, test.state(alex));
            // The xaero payload costs Alex 8 trust points.
            assertEquals(trust - 8, test.trust(alex));
            assertEquals("Alex", test.webhookEvent("xaero_worldmap_payload_detected").get("player").getAsString());

            StubPlayer bob = test.fabric("Bob");
            bob.sendToServer("fabric-resource-loader-v0:resource_pack_not_found", new byte[] {1});
            assertEquals(PlayerState.FABRIC_UNVERIFIED, test.state(bob));
            assertEquals(44, test.trust(bob));
            assertEquals("Bob", test.webhookEvent("fabric_native_payload_detected").get("player").getAsString());
            assertTrue(test.menu(16).stream().anyMatch(line -> line.contains("Detected xaero:worldmap payload from Alex")));

            // The xaero payload restarted Alex's timeout: due 30 seconds after it, and then a kick.
            test.server.advanceSeconds(29);
            assertTrue(alex.isOnline());
            test.server.advanceSeconds(1);
            assertEquals(SNITCH_REQUIRED, TestServer.plain(alex.kickMessage()));
        }
    }

    @Test
    void xaeroPayloadFollowsModeOffAndSilentFlagging() throws Exception {
        try (TestServer off = new TestServer(root.resolve("off"), "enforcement.mode", "OFF")) {
            StubPlayer alex = off.fabric("Alex");
            alex.sendToServer("xaero:worldmap", new byte[] {1});
            off.server.advanceSeconds(30);
            assertTrue(alex.isOnline());
            assertEquals(PlayerState.FABRIC_UNVERIFIED, off.state(alex));
        }
        try (TestServer silent = new TestServer(root.resolve("silent"), "enforcement.silent-flagging", true)) {
            StubPlayer alex = silent.fabric("Alex");
            alex.sendToServer("xaero:worldmap", new byte[] {1});
            silent.server.advanceSeconds(30);
            assertTrue(alex.isOnline());
            assertEquals(PlayerState.RESTRICTED, silent.state(alex));
        }
    }

    @Test
    void fabricClientsThatReportNoModsAreKickedAfterSixtySeconds() throws Exception {
        try (TestServer test = new TestServer(root, "enforcement.mode", "OFF")) {
            // Three Fabric clients: one known by brand, one known only by a Fabric channel under a
            // custom brand, and one who rejoins.
            StubPlayer byBrand = test.fabric("Alex");
            StubPlayer byChannel = test.join("Bob", "custom", Set.of("fabric-networking-api-v1:registry/sync"));
            StubPlayer rejoined = test.fabric("Carl");
            test.server.advanceSeconds(2);
            assertEquals(PlayerState.FABRIC_UNVERIFIED, test.state(byBrand));
            // The brand checks of every second charge the Fabric class once.
            assertEquals(48, test.trust(byChannel));
            // Carl's deadline starts again when he rejoins; the one of his first session must not kick him.
            test.server.quit(rejoined);
            rejoined = test.server.join("Carl", rejoined.getUniqueId(), "fabric", TestServer.FABRIC_CHANNELS, Set.of());

            // After 2 + 57 = 59 seconds Alex is still online, and the 60th second kicks both.
            test.server.advanceSeconds(57);
            assertTrue(byBrand.isOnline());
            test.server.advanceSeconds(1);
            for (StubPlayer player : List.of(byBrand, byChannel)) {
                assertEquals("Fabric client did not report mods within 60 seconds. One For All Snitch is required.",
                        TestServer.plain(player.kickMessage()));
            }
            // Carl rejoined at second 2, so he is still online at second 60 and gone by second 62.
            assertTrue(rejoined.isOnline());
            test.server.advanceSeconds(2);
            assertFalse(rejoined.isOnline());
        }
    }

    /**
     * Each row gives a display name, the client brand, config key and value pairs, the expected
     * state after 30 seconds (null means kicked) and the expected enforcement webhook as action
     * plus reason (null means no post); the last row shows the webhook reporting KICK while silent
     * flagging keeps the player online as RESTRICTED.
     */
    static Stream<Arguments> timeouts() {
        return Stream.of(
                arguments("vanilla allowed", "vanilla", List.of(), PlayerState.VANILLA, null),
                arguments("vanilla refused", "vanilla", List.of("enforcement.allow-vanilla-without-snitch", false),
                        PlayerState.RESTRICTED, "RESTRICT vanilla_disabled_without_snitch"),
                arguments("optifine allowed", "optifine", List.of(), PlayerState.VANILLA, null),
                arguments("optifine refused", "optifine", List.of("enforcement.allow-optifine-without-snitch", false),
                        PlayerState.RESTRICTED, "RESTRICT optifine_disabled_without_snitch"),
                arguments("forge allowed", "forge", List.of("enforcement.allow-forge-without-snitch", true), PlayerState.FORGE, null),
                arguments("fabric allowed", "fabric", List.of("enforcement.allow-fabric-without-snitch", true),
                        PlayerState.FABRIC_UNVERIFIED, null),
                arguments("mode OFF keeps the class", "forge", List.of("enforcement.mode", "OFF"), PlayerState.FORGE, null),
                arguments("SMART quarantines", "forge", List.of("enforcement.unverified-action", "QUARANTINE"),
                        PlayerState.QUARANTINED, "QUARANTINE verification_timeout"),
                arguments("SMART allows", "fabric", List.of("enforcement.unverified-action", "ALLOW"),
                        PlayerState.FABRIC_UNVERIFIED, "ALLOW verification_timeout"),
                arguments("hacked brand restricted", "wurst", List.of(), PlayerState.RESTRICTED, "RESTRICT verification_timeout"),
                arguments("STRICT kicks instead of allowing", "fabric",
                        List.of("enforcement.mode", "STRICT", "enforcement.unverified-action", "ALLOW"), null, "KICK verification_timeout"),
                arguments("silent flagging restricts", "fabric", List.of("enforcement.mode", "STRICT", "enforcement.silent-flagging", true),
                        PlayerState.RESTRICTED, "KICK verification_timeout")
        );
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("timeouts")
    void verificationTimeout(String name, String brand, List<Object> settings, PlayerState expectedState, String enforcement)
            throws Exception {
        // The settings list is spread into TestServer's key and value arguments.
        try (TestServer test = new TestServer(root, settings.toArray())) {
            StubPlayer player = test.join("Alex", brand, Set.of());
            // 30 seconds is the default verification timeout.
            test.server.advanceSeconds(30);

            if (expectedState == null) {
                assertEquals(SNITCH_REQUIRED, TestServer.plain(player.kickMessage()));
            } else {
                assertTrue(player.isOnline());
                assertEquals(expectedState, test.state(player));
            }
            if (enforcement == null) {
                // With no enforcement expected, waits briefly and then checks that no webhook post
                // arrived.
                Thread.sleep(300L);
                assertEquals(List.of(), test.receiver.posts("/webhook"));
            } else {
                JsonObject event = test.webhookEvent("enforcement");
                assertEquals(enforcement, event.get("action").getAsString() + " " + event.get("reason").getAsString());
            }
        }
    }
}
