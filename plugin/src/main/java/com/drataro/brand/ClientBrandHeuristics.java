/*
 * Tests a client-reported brand string against configured vanilla keywords by substring match,
 * after trimming and lowercasing the brand.
 */
package com.drataro.brand;

import java.util.Locale;
import java.util.Set;

public final class ClientBrandHeuristics {
    private ClientBrandHeuristics() {
    }

    public static boolean isVanillaBrand(String brandName, Set<String> vanillaBrandKeywords) {
        // A null brand, a blank brand or an empty keyword set never counts as vanilla.
        if (brandName == null || brandName.isBlank() || vanillaBrandKeywords.isEmpty()) {
            return false;
        }

        String normalizedBrand = brandName.trim().toLowerCase(Locale.ROOT);
        for (String keyword : vanillaBrandKeywords) {
            // Keywords are compared as given, so they must already be lowercase to match.
            if (normalizedBrand.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNonVanillaBrandSignal(String brandName, Set<String> vanillaBrandKeywords) {
        // A missing brand signals nothing either way, but with an empty keyword set every
        // non-blank brand counts as non-vanilla.
        if (brandName == null || brandName.isBlank()) {
            return false;
        }
        return !isVanillaBrand(brandName, vanillaBrandKeywords);
    }
}
