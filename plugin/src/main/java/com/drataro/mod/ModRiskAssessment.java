package com.drataro.mod;

import java.util.Objects;

/**
 * Risk assessment result for one mod identifier.
 */
public record ModRiskAssessment(String modId, RiskCategory category, String reason) {
    /**
     * Every component must be non-null, or a NullPointerException names the field; empty strings
     * still pass.
     */
    public ModRiskAssessment {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(reason, "reason");
    }
}
