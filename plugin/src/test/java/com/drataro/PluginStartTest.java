/*
 * Starts a server with the plugin loaded from its plugin.yml and has a Fabric client verify with a
 * correctly signed mod list. It then checks that the plugin is enabled, the player is
 * FABRIC_VERIFIED and the API reports the mods.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drataro.state.PlayerState;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubPlayer;

class PluginStartTest {
    @TempDir
    Path root;

    @Test
    void loadsFromPluginYmlAndVerifiesASignedFabricClient() throws Exception {
        try (TestServer test = new TestServer(root)) {
            assertTrue(test.server.isPluginEnabled("DrataRoAC"));
            StubPlayer alex = test.fabric("Alex");
            test.snitch(alex).verify(List.of("fabricloader:0.16.9", "sodium:0.5.11", "iris:1.7.0"));

            assertEquals(PlayerState.FABRIC_VERIFIED, test.state(alex));
            // The expected list drops fabricloader and the version suffixes and is sorted, so
            // "iris" comes before "sodium" even though it was sent after it.
            assertEquals(List.of("iris", "sodium"), test.plugin.getSheriffApi().getVerifiedMods(alex.getUniqueId()));
        }
    }
}
