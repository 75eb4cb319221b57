/*
 * Checks the plugin's rules by calling them directly with small inputs: how brands and mod lists
 * map to a player state, what counts as Fabric channel evidence or a vanilla brand, how
 * enforcement settings are parsed, how mod risk is ranked and how trust is clamped. Only the
 * mod-policy test needs a TestServer, because ModPolicyManager reads policy files that the server
 * writes into the plugin's data folder.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drataro.brand.ClientBrandHeuristics;
import com.drataro.detection.ClientClassifier;
import com.drataro.enforcement.EnforcementAction;
import com.drataro.enforcement.EnforcementMode;
import com.drataro.mod.ModPolicyManager;
import com.drataro.mod.ModRiskAssessment;
import com.drataro.mod.RiskCategory;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * Empty set passed wherever a keyword list is not under test.
     */
    private static final Set<String> NONE = Set.of();

    @Test
    void brandClassificationPrecedenceAndFallbacks() {
        // The cheat keyword in the brand must outrank the forge loader name.
        assertEquals(PlayerState.HACKED, ClientClassifier.classifyFromBrand("forge (wurst)", NONE, NONE, NONE));
        assertEquals(PlayerState.FORGE, ClientClassifier.classifyFromBrand("NeoForge", NONE, NONE, NONE));
        // The brand counts as VANILLA when it contains a keyword from the second argument,
        // compared case-insensitively.
        assertEquals(PlayerState.VANILLA, ClientClassifier.classifyFromBrand("Lunar Client", Set.of("lunar"), NONE, NONE));
        // OptiFine is expected to be VANILLA even though it contains none of the given keywords.
        assertEquals(PlayerState.VANILLA, ClientClassifier.classifyFromBrand("OptiFine", Set.of("lunar"), NONE, NONE));
        // Quilt counts as a Fabric-family brand that is not yet verified.
        assertEquals(PlayerState.FABRIC_UNVERIFIED, ClientClassifier.classifyFromBrand("quilt", NONE, NONE, NONE));
        assertEquals(PlayerState.CUSTOM_UNKNOWN, ClientClassifier.classifyFromBrand("badlion", NONE, NONE, NONE));
        // A blank brand is CUSTOM_UNKNOWN, not VANILLA.
        assertEquals(PlayerState.CUSTOM_UNKNOWN, ClientClassifier.classifyFromBrand(" ", NONE, NONE, NONE));
        // "Some-Cheat" matching "cheat" shows that mod names are matched by containment and
        // without regard to case.
        assertEquals(PlayerState.HACKED, ClientClassifier.classifyFromMods(List.of("sodium", "Some-Cheat"), Set.of("cheat")));
        assertEquals(PlayerState.FABRIC_VERIFIED, ClientClassifier.classifyFromMods(List.of("sodium"), NONE));
    }

    @Test
    void fabricChannelEvidenceFallsBackToTheDefaultChannels() {
        // The channel name is trimmed and lowercased before matching, and an empty custom set
        // falls back to the default Fabric channels.
        assertTrue(ClientClassifier.hasFabricNativeChannelEvidence(Set.of(" Fabric-Networking-API-v1:registry/sync"), NONE));
        // A non-empty custom set replaces the defaults rather than adding to them.
        assertFalse(ClientClassifier.hasFabricNativeChannelEvidence(Set.of("fabric-networking-api-v1:registry/sync"), Set.of("my:channel")));
        // A null channel set gives false rather than an exception.
        assertFalse(ClientClassifier.hasFabricNativeChannelEvidence(null, NONE));
    }

    @Test
    void brandHeuristicsNeedKeywordsAndABrand() {
        // The brand is trimmed and compared without regard to case.
        assertTrue(ClientBrandHeuristics.isVanillaBrand(" Vanilla ", Set.of("vanilla")));
        // With no keywords, no brand counts as vanilla.
        assertFalse(ClientBrandHeuristics.isVanillaBrand("vanilla", NONE));
        assertTrue(ClientBrandHeuristics.isNonVanillaBrandSignal("fabric", Set.of("vanilla")));
        // An empty brand is not a non-vanilla signal.
        assertFalse(ClientBrandHeuristics.isNonVanillaBrandSignal("", Set.of("vanilla")));
    }

    @Test
    void enforcementSettingsParseCaseInsensitivelyWithAFallback() {
        // The value is trimmed and matched without regard to case, and an unknown value falls back
        // to the given default.
        assertEquals(EnforcementMode.STRICT, EnforcementMode.fromConfig(" strict ", EnforcementMode.SMART));
        assertEquals(EnforcementMode.SMART, EnforcementMode.fromConfig("harsh", EnforcementMode.SMART));
        assertEquals(EnforcementAction.QUARANTINE, EnforcementAction.fromConfig("Quarantine", EnforcementAction.KICK));
        // An empty string also gives the fallback.
        assertEquals(EnforcementAction.KICK, EnforcementAction.fromConfig("", EnforcementAction.KICK));
    }

    @Test
    void modRiskRanksBannedOverFlaggedOverSuspicious(@TempDir Path root) throws Exception {
        // Writes banned-mods.yml listing xray-plus and flagged-mods.yml listing minihud.
        try (TestServer test = new TestServer(root, "banned-mods.yml", "xray-plus", "flagged-mods.yml", "minihud")) {
            ModPolicyManager policy = new ModPolicyManager(test.plugin);
            policy.load();
            // Five inputs give four categories: XRay-Plus matches the banned entry despite its
            // case, freecam is SUSPICIOUS with no policy file naming it, sodium is SAFE, and the
            // blank entry gives no assessment.
            List<RiskCategory> categories = policy.assessMods(List.of("XRay-Plus", "minihud", "freecam", "sodium", " "))
                    .stream().map(ModRiskAssessment::category).toList();
            assertEquals(List.of(RiskCategory.BANNED, RiskCategory.FLAGGED, RiskCategory.SUSPICIOUS, RiskCategory.SAFE), categories);
        }
    }

    @Test
    void trustScoresStayBetweenZeroAndOneHundred() {
        // An unseen player starts at 50. Both adjustTrust and setTrustScore clamp to 0..100: 50 +
        // 80 becomes 100, 100 - 150 becomes 0, and setting 120 stores 100.
        StateManager states = new StateManager();
        UUID playerId = UUID.randomUUID();
        assertEquals(50, states.getTrustScore(playerId));
        assertEquals(100, states.adjustTrust(playerId, 80));
        assertEquals(0, states.adjustTrust(playerId, -150));
        states.setTrustScore(playerId, 120);
        assertEquals(100, states.getTrustScore(playerId));
    }
}
