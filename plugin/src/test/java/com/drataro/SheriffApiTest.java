/*
 * Follows players through the public SheriffApi: an unknown UUID, a Fabric client before and after
 * verifying, a vanilla player, a Bedrock player, a Fabric client that never verifies, and a
 * verified player who quits. A second is advanced before some states are read, so the scheduled
 * brand checks have run.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drataro.api.SheriffApi;
import com.drataro.state.PlayerState;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubPlayer;

class SheriffApiTest {
    @TempDir
    Path root;

    @Test
    void apiFollowsPlayersThroughJoinVerificationAndDeparture() throws Exception {
        try (TestServer test = new TestServer(root)) {
            SheriffApi api = test.plugin.getSheriffApi();
            // A UUID that never joined reads as UNVERIFIED rather than null.
            assertEquals(PlayerState.UNVERIFIED, api.getClientType(UUID.randomUUID()));

            StubPlayer alex = test.fabric("Alex");
            StubPlayer notch = test.join("Notch", "vanilla", Set.of());
            // Joins with the Geyser brand and a fixed UUID while floodgate is enabled, and is
            // expected to count as verified with no challenge.
            StubPlayer pocket = test.server.join("Pocket", new UUID(0L, 7L), "Geyser", Set.of(), Set.of());
            assertFalse(api.isVerified(alex.getUniqueId()));
            assertTrue(api.isVerified(pocket.getUniqueId()));

            test.snitch(alex).verify(List.of("sodium"));
            test.server.advanceSeconds(1);
            assertTrue(api.isVerified(alex.getUniqueId()));
            assertEquals(List.of("sodium"), api.getVerifiedMods(alex.getUniqueId()));
            // 50 at join plus 12 for verifying.
            assertEquals(62, api.getTrustScore(alex.getUniqueId()));
            assertEquals(PlayerState.VANILLA, api.getClientType(notch.getUniqueId()));
            assertTrue(api.isVerified(notch.getUniqueId()));

            StubPlayer bob = test.fabric("Bob");
            test.server.advanceSeconds(1);
            // Without a verify, the Fabric brand is classed FABRIC_UNVERIFIED after a tick and
            // does not count as verified.
            assertEquals(PlayerState.FABRIC_UNVERIFIED, api.getClientType(bob.getUniqueId()));
            assertFalse(api.isVerified(bob.getUniqueId()));

            test.server.quit(alex);
            // Quitting drops what was stored: the type is back to UNVERIFIED, the mod list is
            // empty and trust is back to the default 50.
            assertEquals(PlayerState.UNVERIFIED, api.getClientType(alex.getUniqueId()));
            assertEquals(List.of(), api.getVerifiedMods(alex.getUniqueId()));
            assertEquals(50, api.getTrustScore(alex.getUniqueId()));
        }
    }
}
