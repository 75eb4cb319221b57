package com.drataro.mod;

/**
 * Risk categories used during mod verification.
 */
public enum RiskCategory {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering constants changes any
     * comparison built on them.
     */
    SAFE,
    SUSPICIOUS,
    FLAGGED,
    BANNED
}
