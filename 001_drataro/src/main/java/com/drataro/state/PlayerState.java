package com.drataro.state;

public enum PlayerState {
    FLOODGATE,
    VANILLA,
    FABRIC,
    UNVERIFIED,
    BANNED
}
