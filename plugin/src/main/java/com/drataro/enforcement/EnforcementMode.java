/*
 * Enforcement levels read from config by trimmed, case-insensitive name; null, blank or
 * unrecognized text yields the given fallback.
 */
package com.drataro.enforcement;

public enum EnforcementMode {
    OFF,
    SMART,
    STRICT;

    public static EnforcementMode fromConfig(String rawValue, EnforcementMode fallback) {
        if (rawValue == null || rawValue.isBlank()) {
            return fallback;
        }

        for (EnforcementMode mode : values()) {
            if (mode.name().equalsIgnoreCase(rawValue.trim())) {
                return mode;
            }
        }
        return fallback;
    }
}
