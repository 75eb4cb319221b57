/*
 * Enforcement actions read from config by trimmed, case-insensitive name; null, blank or unknown
 * text yields the caller's fallback.
 */
package com.drataro.enforcement;

public enum EnforcementAction {
    ALLOW,
    QUARANTINE,
    RESTRICT,
    KICK;

    public static EnforcementAction fromConfig(String rawValue, EnforcementAction fallback) {
        if (rawValue == null || rawValue.isBlank()) {
            return fallback;
        }

        for (EnforcementAction action : values()) {
            if (action.name().equalsIgnoreCase(rawValue.trim())) {
                return action;
            }
        }
        return fallback;
    }
}
