/*
 * Lists the client classifications and enforcement outcomes a player can hold. Three predicates
 * group them into verified clients, modded client classes and states treated as decided.
 */
package com.drataro.state;

public enum PlayerState {
    VANILLA,
    FLOODGATE,
    FABRIC_VERIFIED,
    FABRIC_UNVERIFIED,
    FORGE,
    HACKED,
    CUSTOM_UNKNOWN,
    UNVERIFIED,
    QUARANTINED,
    RESTRICTED,
    BANNED;

    /**
     * Only VANILLA, FLOODGATE and FABRIC_VERIFIED count; FABRIC_UNVERIFIED does not.
     */
    public boolean isVerifiedClient() {
        return this == VANILLA || this == FLOODGATE || this == FABRIC_VERIFIED;
    }

    /**
     * HACKED and CUSTOM_UNKNOWN count as modded here, so TimeoutManager requires Snitch
     * verification for them.
     */
    public boolean isModdedClientClass() {
        return this == FABRIC_VERIFIED
            || this == FABRIC_UNVERIFIED
            || this == FORGE
            || this == HACKED
            || this == CUSTOM_UNKNOWN;
    }

    /** Verified, banned and enforced states, which brand checks and channel payloads leave as they are. */
    public boolean isDecided() {
        return this == FABRIC_VERIFIED
            || this == BANNED
            || this == HACKED
            || this == RESTRICTED
            || this == QUARANTINED;
    }
}
