/*
 * Sends payloads on the verify channel that are wrongly signed, replayed, stale, mismatched,
 * malformed or of a bad size. For each one it checks that a rejection is logged with its reason,
 * the player stays UNVERIFIED and loses trust at once, and a further penalty is charged when the
 * player next verifies properly. Each case is a BiConsumer that receives the running TestServer
 * and the joined player, so the payload can be built from that player's live session. A second
 * test shows that three forged verifies in a row restrict the player and are reported by webhook
 * and in the admin menu.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.drataro.state.PlayerState;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import stubs.SnitchClient;
import stubs.StubPlayer;

class RejectedPayloadTest {
    private static final List<String> MODS = List.of("sodium:0.5.11");

    @TempDir
    Path root;

    /**
     * Each row gives the reason the log line must end with, the trust lost at once, and the
     * anomaly penalty charged at the next good verify. The first row, for example, takes trust
     * from 50 to 40 on rejection, then to 40 + 12 - 5 = 47 after verifying.
     */
    static Stream<Arguments> rejectedPayloads() {
        return Stream.of(
                arguments("Signature mismatch", 10, 5, send((test, player) -> new SnitchClient(player, "wrong-secret").verify(MODS))),
                arguments("Nonce replay detected", 9, 6, send((test, player) -> {
                    SnitchClient snitch = test.snitch(player);
                    // The heartbeat has an empty mod list and is signed with the shared secret, so
                    // only the reuse is wrong.
                    byte[] heartbeat = snitch.sign(snitch.unsigned("heartbeat", List.of()));
                    snitch.send(heartbeat);
                    // The same signed bytes go out a second time and carry the first send's nonce
                    // again.
                    snitch.send(heartbeat);
                })),
                arguments("Timestamp outside allowed drift", 10, 4, signedWith("timestamp", Instant.now().getEpochSecond() - 3600L)),
                arguments("Username mismatch", 10, 4, signedWith("username", "Notch")),
                arguments("Invalid or expired session", 10, 4, signedWith("session", "someone-elses-session")),
                arguments("Integrity hash not allowed", 10, 4, signedWith("integrityHash", "tampered-build")),
                arguments("Snitch version not allowed", 10, 4, signedWith("snitchVersion", "0.9.0")),
                arguments("Malformed payload", 10, 4, raw("{\"messageType\":\"verify\"".getBytes(StandardCharsets.UTF_8))),
                arguments("invalid payload length", 8, 3, raw(new byte[0])),
                arguments("invalid payload length", 8, 3, raw(new byte[65537]))
        );
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rejectedPayloads")
    void rejectedPayloadCostsTrustAndCountsAsItsAnomaly(String reason, int trustCost, int anomalyPenalty,
            BiConsumer<TestServer, StubPlayer> badPayload) throws Exception {
        // The allowed hash and version lists hold exactly what SnitchClient sends, so only the
        // field a row overwrites can fail those checks.
        try (TestServer test = new TestServer(root,
                "security.allowed-integrity-hashes", List.of(SnitchClient.INTEGRITY_HASH),
                "security.allowed-snitch-versions", List.of(SnitchClient.SNITCH_VERSION))) {
            StubPlayer alex = test.fabric("Alex");
            badPayload.accept(test, alex);

            // Only the prefix and the suffix of the line are matched, and on failure the whole
            // captured log is printed.
            assertTrue(test.log.stream().anyMatch(line -> line.startsWith("Rejected") && line.endsWith(reason)), test.log::toString);
            assertEquals(PlayerState.UNVERIFIED, test.state(alex));
            assertEquals(50 - trustCost, test.trust(alex));
            // The anomaly's weight is charged when the client next verifies.
            test.snitch(alex).verify(MODS);
            // The 12 is the reward for a successful verify; the deferred anomaly penalty comes off
            // that same step.
            assertEquals(50 - trustCost + 12 - anomalyPenalty, test.trust(alex));
        }
    }

    @Test
    void repeatedInvalidPayloadsAreEnforcedAgainst() throws Exception {
        try (TestServer test = new TestServer(root)) {
            StubPlayer alex = test.fabric("Alex");
            SnitchClient forger = new SnitchClient(alex, "wrong-secret");
            // Each forged verify counts as a strike, and after two of them the player is still
            // only UNVERIFIED.
            forger.verify(MODS);
            forger.verify(MODS);
            assertEquals(PlayerState.UNVERIFIED, test.state(alex));
            // The third strike reaches the limit and restricts the player.
            forger.verify(MODS);

            assertEquals(PlayerState.RESTRICTED, test.state(alex));
            // Advancing one second runs the scheduled tasks, and the player must still be
            // RESTRICTED afterwards.
            test.server.advanceSeconds(1);
            assertEquals(PlayerState.RESTRICTED, test.state(alex));
            JsonObject blocked = test.webhookEvent("invalid_payload_blocked");
            assertEquals(3, blocked.get("strikes").getAsInt());
            assertEquals("Signature mismatch", blocked.get("reason").getAsString());
            assertEquals("invalid_payload_strikes", test.webhookEvent("enforcement").get("reason").getAsString());
            // Clicking slot 16 in /ofa opens the screen whose item lore carries the enforcement
            // entry with its reason and player name.
            assertTrue(test.menu(16).stream().anyMatch(line -> line.endsWith("reason=invalid_payload_strikes player=Alex")));
        }
    }

    /**
     * Returns the lambda unchanged, so hand-written cases sit in the table in the same shape as
     * the helper-built ones.
     */
    private static BiConsumer<TestServer, StubPlayer> send(BiConsumer<TestServer, StubPlayer> badPayload) {
        return badPayload;
    }

    /**
     * Builds a verify payload with the player's real session and mods, overwrites one field and
     * only then signs it. The signature is therefore valid and only that field's check can fail.
     * Numbers are added as JSON numbers; any other value is cast to String.
     */
    private static BiConsumer<TestServer, StubPlayer> signedWith(String field, Object value) {
        return (test, player) -> {
            SnitchClient snitch = test.snitch(player);
            JsonObject payload = snitch.unsigned("verify", MODS);
            payload.add(field, value instanceof Number number ? new JsonPrimitive(number) : new JsonPrimitive((String) value));
            snitch.send(snitch.sign(payload));
        };
    }

    /**
     * Sends the bytes unsigned and without SnitchClient, for broken JSON and for the 0-byte and
     * 65537-byte lengths.
     */
    private static BiConsumer<TestServer, StubPlayer> raw(byte[] payload) {
        return (test, player) -> player.sendToServer(SnitchClient.VERIFY_CHANNEL, payload);
    }
}
