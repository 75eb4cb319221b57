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

    public boolean isVerifiedClient() {
        return this == VANILLA || this == FLOODGATE || this == FABRIC_VERIFIED;
    }

    public boolean isModdedClientClass() {
        return this == FABRIC_VERIFIED
            || this == FABRIC_UNVERIFIED
            || this == FORGE
            || this == HACKED
            || this == CUSTOM_UNKNOWN;
    }
}
