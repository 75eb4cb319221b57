/*
 * Turns a raw reported mod list into sorted, unique, lower-case mod ids with runtime and library
 * entries removed. Each entry is cut at its first colon, which drops a version suffix, then
 * trimmed and lower-cased; blank ids and excluded ids or prefixes are filtered out before
 * duplicates are removed and the list is sorted. For example, Litematica:0.19.50, sodium:0.5.11
 * and fabric-api:0.102.0 become litematica and sodium.
 */
package com.drataro.mod;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Normalizes reported mod lists for staff-facing surfaces.
 */
public final class ModListSanitizer {
    // Low-value runtime/platform entries that are not useful for moderation decisions.
    private static final Set<String> EXCLUDED_EXACT_IDS = Set.of(
            "minecraft",
            "java",
            "fabricloader",
            "mixinextras",
            "fabric-api",
            "fabric-language-kotlin",
            "voicechat_api",
            "cloth-basic-math",
            "trender",
            "transition"
    );
    private static final List<String> EXCLUDED_PREFIXES = List.of(
            "fabric-",
            "lib",
            "org-spongepowered-",
            "mixin-",
            "org_",
            "com_",
            "net_",
            "io_"
    );

    private ModListSanitizer() {
    }

    /**
     * Normalizes twice, once before the colon split and once after it, so " Sodium :1.0" gives
     * sodium; a null entry becomes blank and is dropped, but a null list throws.
     */
    public static List<String> toSimpleModIds(List<String> reportedMods) {
        return reportedMods.stream()
                .map(ModListSanitizer::extractModId)
                .map(ModListSanitizer::normalize)
                .filter(id -> !id.isBlank())
                .filter(ModListSanitizer::isUserFacingModId)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    private static boolean isUserFacingModId(String modId) {
        if (EXCLUDED_EXACT_IDS.contains(modId)) {
            return false;
        }
        // Matching is by plain prefix, so any id that begins with lib, or with fabric-, is
        // excluded.
        for (String prefix : EXCLUDED_PREFIXES) {
            if (modId.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    private static String extractModId(String modEntry) {
        String value = normalize(modEntry);
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(0, colon) : value;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
