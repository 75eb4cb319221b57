package com.drataro.mod;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class ModListSanitizer {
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
            "org_",
            "com_",
            "net_",
            "io_"
    );

    private ModListSanitizer() {
    }

    public static List<String> toSimpleModIds(List<String> reportedMods) {
        return reportedMods.stream()
                .map(ModListSanitizer::extractModId)
                .map(ModListSanitizer::normalize)
                .filter(modId -> !modId.isBlank())
                .filter(ModListSanitizer::isUserFacingModId)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    private static boolean isUserFacingModId(String modId) {
        if (EXCLUDED_EXACT_IDS.contains(modId)) {
            return false;
        }

        for (String prefix : EXCLUDED_PREFIXES) {
            if (modId.startsWith(prefix)) {
                return false;
            }
        }

        return true;
    }

    private static String extractModId(String modEntry) {
        String normalizedEntry = normalize(modEntry);
        int separator = normalizedEntry.indexOf(':');
        return separator >= 0 ? normalizedEntry.substring(0, separator) : normalizedEntry;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
