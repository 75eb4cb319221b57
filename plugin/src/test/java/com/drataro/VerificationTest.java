/*
 * Drives the verification handshake on the stub server. It checks the challenge sent at join and
 * the timeout enforcement, a length-prefixed verify with risk scoring and the history saved on
 * quit, per-player keys alongside an older accepted secret, heartbeat rewards and the heartbeat
 * timeout, and players who get no challenge. Time moves by advanceSeconds on the stub scheduler,
 * except in the one place where real elapsed time is needed.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drataro.state.PlayerState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SnitchClient;
import stubs.StubPlayer;

class VerificationTest {
    @TempDir
    Path root;

    @Test
    void joinSendsAChallengeAndStartsTheVerificationTimeout() throws Exception {
        try (TestServer test = new TestServer(root)) {
            StubPlayer alex = test.fabric("Alex");

            JsonObject challenge = JsonParser.parseString(
                    new String(alex.lastPluginMessage(SnitchClient.CHALLENGE_CHANNEL), StandardCharsets.UTF_8)).getAsJsonObject();
            // The challenge must have exactly these keys, no more and no fewer.
            assertEquals(Set.of("session", "issuedAt", "expiresAt", "usePerPlayerSecret", "heartbeatRequired",
                    "heartbeatIntervalSeconds"), challenge.keySet());
            assertEquals(PlayerState.UNVERIFIED, test.state(alex));
            assertEquals(50, test.trust(alex));

            // The copied config's timeout fires at 30 seconds; at 29 the brand check has only
            // classed the player FABRIC_UNVERIFIED.
            test.server.advanceSeconds(29);
            assertEquals(PlayerState.FABRIC_UNVERIFIED, test.state(alex));
            // SMART mode turns the KICK action into RESTRICT; the brand check of the same tick must not undo it.
            test.server.advanceSeconds(1);
            assertEquals(PlayerState.RESTRICTED, test.state(alex));
            assertEquals("verification_timeout", test.webhookEvent("enforcement").get("reason").getAsString());
        }
    }

    @Test
    void lengthPrefixedVerifyStoresSanitizedModsScoresRisksAndIsRecordedOnQuit() throws Exception {
        try (TestServer test = new TestServer(root, "flagged-mods.yml", "minihud")) {
            StubPlayer alex = test.fabric("Alex");
            SnitchClient snitch = test.snitch(alex);
            // The loader, runtime, API and library entries are expected to be dropped, "Sodium"
            // lowercased, versions stripped and the result sorted, leaving freecam, minihud and
            // sodium.
            JsonObject payload = snitch.unsigned("verify", List.of("minecraft:1.21.1", "java:17", "fabricloader:0.16.9",
                    "fabric-api:0.102.0", "libgui:11.1", "org_jetbrains_annotations:24", "Sodium:0.5.11", "minihud:0.31",
                    "freecam:1.2"));
            // The signed bytes are sent behind a length prefix, and that form must be accepted
            // too.
            snitch.send(SnitchClient.withLengthPrefix(snitch.sign(payload)));

            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(alex));
            assertEquals(List.of("freecam", "minihud", "sodium"), test.plugin.getSheriffApi().getVerifiedMods(alex.getUniqueId()));
            // 50 on join, +12 for verifying, -4 for the flagged mod, -2 for the suspicious one.
            assertEquals(56, test.trust(alex));
            // The count of 2 covers minihud, which is flagged, and freecam, which is suspicious.
            assertEquals(2, test.webhookEvent("flagged_mod_detected").get("flaggedCount").getAsInt());
            // Slot 16 shows the security alerts and slot 14 the verification entries, each read
            // from a fresh /ofa.
            assertTrue(test.menu(16).stream().anyMatch(line -> line.endsWith("Flagged mod intelligence hit for Alex: count=2")));
            assertTrue(test.menu(14).stream().anyMatch(line -> line.endsWith("Alex verified as FABRIC_VERIFIED")));

            // Well past the timeout, a verified player must stay online and keep the verified
            // state.
            test.server.advanceSeconds(61);
            assertTrue(alex.isOnline());
            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(alex));

            test.server.quit(alex);
            ConfigurationSection history = test.history(alex);
            assertEquals("FABRIC_VERIFIED", history.getString("client-type", null));
            assertEquals(56, history.getInt("trust-score", 0));
            assertEquals(List.of("freecam", "minihud", "sodium"), history.getStringList("mods"));
            // The stored fingerprint is the one the client placed in the payload.
            assertEquals(payload.get("fingerprint").getAsString(), history.getString("fingerprint", null));
            assertEquals(PlayerState.UNVERIFIED, test.state(alex));
        }
    }

    @Test
    void verifyAcceptsPerPlayerKeysAndCompatibilitySecrets() throws Exception {
        try (TestServer test = new TestServer(root, "security.use-per-player-secret", true,
                "security.compatibility-hmac-secrets", List.of("previous-secret"))) {
            StubPlayer alex = test.fabric("Alex");
            // Alex signs with the compatibility secret and Bob with the current one, while
            // per-player secrets are on, and both must verify.
            new SnitchClient(alex, "previous-secret").verify(List.of("sodium"));
            StubPlayer bob = test.fabric("Bob");
            test.snitch(bob).verify(List.of("sodium"));

            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(alex));
            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(bob));
        }
    }

    @Test
    void heartbeatsAddTrustAndAMissingHeartbeatIsEnforced() throws Exception {
        // Both the heartbeat grace and the verification timeout are five seconds, so the heartbeat
        // check fails soon after a missed beat.
        try (TestServer test = new TestServer(root, "verification.heartbeat-required", true,
                "verification.heartbeat-grace-seconds", 5, "verification.timeout-seconds", 5)) {
            StubPlayer alex = test.fabric("Alex");
            SnitchClient snitch = test.snitch(alex);
            snitch.verify(List.of("sodium"));
            snitch.heartbeat();
            // 50 + 12 for verifying + 1 for the heartbeat gives 63.
            assertEquals(63, test.trust(alex));

            // Five stub seconds alone do not enforce anything.
            test.server.advanceSeconds(5);
            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(alex));
            // The real 6.1-second sleep puts the last heartbeat beyond the 5-second grace in
            // wall-clock time, and the following advance runs the check that restricts the player.
            Thread.sleep(6100L);
            test.server.advanceSeconds(5);
            assertEquals(PlayerState.RESTRICTED, test.state(alex));
            assertEquals("heartbeat_timeout", test.webhookEvent("enforcement").get("reason").getAsString());
        }
    }

    @Test
    void bypassAndBedrockPlayersGetNoChallenge() throws Exception {
        try (TestServer test = new TestServer(root)) {
            // The bypass permission skips the challenge, and the player is VANILLA with 70 trust.
            StubPlayer staff = test.join("Staff", "vanilla", Set.of(), "drataro.bypass");
            // A Geyser-branded player with floodgate enabled is classed FLOODGATE with 60 trust.
            StubPlayer bedrock = test.server.join("Pocket", new UUID(0L, 42L), "Geyser", Set.of(), Set.of());

            assertEquals(PlayerState.VANILLA, test.state(staff));
            assertEquals(70, test.trust(staff));
            assertEquals(PlayerState.FLOODGATE, test.state(bedrock));
            assertEquals(60, test.trust(bedrock));
            // Null means nothing was ever sent to that player on the challenge channel.
            assertNull(staff.lastPluginMessage(SnitchClient.CHALLENGE_CHANNEL));
            assertNull(bedrock.lastPluginMessage(SnitchClient.CHALLENGE_CHANNEL));
        }
    }
}
