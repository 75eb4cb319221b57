/*
 * Maps client evidence to a PlayerState: the brand string, the reported mod ids, or the channels
 * the client listens on. Matching trims and lowercases both sides. Each configured set replaces
 * its built-in default unless it is null or empty. Brand checks run in a fixed priority, so a
 * brand that matches several groups gets the earliest state.
 */
package com.drataro.detection;

import com.drataro.state.PlayerState;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ClientClassifier {
    private static final Set<String> DEFAULT_HACKED_KEYWORDS = Set.of(
        "wurst", "meteor", "aristois", "liquidbounce", "impact", "rise", "vape", "sigma"
    );

    private static final Set<String> DEFAULT_FABRIC_NATIVE_CHANNEL_IDENTIFIERS = Set.of(
        "fabric-networking-api-v1:registry/sync",
        "fabric-resource-loader-v0:resource_pack_not_found"
    );

    private ClientClassifier() {
    }

    public static PlayerState classifyFromBrand(
        String brandName,
        Set<String> vanillaKeywords,
        Set<String> forgeKeywords,
        Set<String> hackedKeywords
    ) {
        // A missing brand gives CUSTOM_UNKNOWN, not VANILLA.
        if (brandName == null || brandName.isBlank()) {
            return PlayerState.CUSTOM_UNKNOWN;
        }

        String normalized = normalize(brandName);

        // Order matters: hacked beats forge, forge beats vanilla-like, and vanilla-like beats
        // fabric or quilt. For example, "fabric-forge" matches no default hacked keyword and
        // becomes FORGE.
        if (containsAny(normalized, hackedKeywords, DEFAULT_HACKED_KEYWORDS)) {
            return PlayerState.HACKED;
        }
        if (containsAny(normalized, forgeKeywords, Set.of("forge", "neoforge"))) {
            return PlayerState.FORGE;
        }
        if (isVanillaLikeClient(normalized, vanillaKeywords)) {
            return PlayerState.VANILLA;
        }
        if (normalized.contains("fabric") || normalized.contains("quilt")) {
            return PlayerState.FABRIC_UNVERIFIED;
        }
        return PlayerState.CUSTOM_UNKNOWN;
    }

    /**
     * Any mod id that contains a hacked keyword makes the whole list HACKED. Otherwise the result
     * is FABRIC_VERIFIED, even for an empty list. A null list throws.
     */
    public static PlayerState classifyFromMods(List<String> modIds, Set<String> hackedKeywords) {
        for (String modId : modIds) {
            String normalized = normalize(modId);
            if (containsAny(normalized, hackedKeywords, DEFAULT_HACKED_KEYWORDS)) {
                return PlayerState.HACKED;
            }
        }

        return PlayerState.FABRIC_VERIFIED;
    }

    /**
     * Only VANILLA and FLOODGATE return true; every other state, CUSTOM_UNKNOWN included, returns
     * false.
     */
    public static boolean isAllowedWithoutSnitch(PlayerState state) {
        return state == PlayerState.VANILLA || state == PlayerState.FLOODGATE;
    }

    public static boolean hasFabricNativeChannelEvidence(
        Set<String> listeningChannels,
        Set<String> fabricNativeChannelIdentifiers
    ) {
        if (listeningChannels == null || listeningChannels.isEmpty()) {
            return false;
        }

        // Unlike the brand checks, this needs the whole normalized channel id to equal an
        // indicator.
        Set<String> source = fabricNativeChannelIdentifiers == null || fabricNativeChannelIdentifiers.isEmpty()
            ? DEFAULT_FABRIC_NATIVE_CHANNEL_IDENTIFIERS
            : fabricNativeChannelIdentifiers;

        for (String channel : listeningChannels) {
            String normalizedChannel = normalize(channel);
            // Null and blank entries normalize to empty and are skipped.
            if (normalizedChannel.isBlank()) {
                continue;
            }

            for (String indicator : source) {
                if (normalizedChannel.equals(normalize(indicator))) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isVanillaLikeClient(String normalizedBrand, Set<String> vanillaKeywords) {
        // OptiFine counts as vanilla-like even when custom keywords are configured
        if (normalizedBrand.contains("optifine")) {
            return true;
        }
        // A configured vanilla list replaces both defaults, so the check above keeps that keyword
        // even when the list omits it.
        return containsAny(normalizedBrand, vanillaKeywords, Set.of("vanilla", "optifine"));
    }

    private static boolean containsAny(String value, Set<String> preferredKeywords, Set<String> fallbackKeywords) {
        // A non-empty preferred set replaces the fallback entirely; it does not add to it.
        Set<String> source = preferredKeywords == null || preferredKeywords.isEmpty()
            ? fallbackKeywords
            : preferredKeywords;

        for (String keyword : source) {
            if (value.contains(normalize(keyword))) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String value) {
        // Null becomes the empty string, so callers never handle null.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
