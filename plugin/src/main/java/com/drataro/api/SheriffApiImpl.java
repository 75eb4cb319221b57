/*
 * Answers player queries by rejecting a null player id and handing each query to a state manager.
 * isVerified reuses the client-type lookup, so it gets the same null check.
 */
package com.drataro.api;

import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class SheriffApiImpl implements SheriffApi {
    private final StateManager stateManager;

    public SheriffApiImpl(StateManager stateManager) {
        // A null manager fails here, at construction, instead of on the first query.
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
    }

    @Override
    public PlayerState getClientType(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return stateManager.getStateOrUnverified(playerId);
    }

    @Override
    public List<String> getVerifiedMods(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return stateManager.getVerifiedMods(playerId);
    }

    @Override
    public int getTrustScore(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return stateManager.getTrustScore(playerId);
    }

    @Override
    public boolean isVerified(UUID playerId) {
        // The verdict comes from the returned state's isVerifiedClient, not from the trust score.
        return getClientType(playerId).isVerifiedClient();
    }
}
