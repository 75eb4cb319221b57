/*
 * Queries for a player's client type, verified mods, trust score and verification status, keyed by
 * UUID.
 */
package com.drataro.api;

import com.drataro.state.PlayerState;

import java.util.List;
import java.util.UUID;

public interface SheriffApi {
    PlayerState getClientType(UUID playerId);

    List<String> getVerifiedMods(UUID playerId);

    int getTrustScore(UUID playerId);

    boolean isVerified(UUID playerId);
}
