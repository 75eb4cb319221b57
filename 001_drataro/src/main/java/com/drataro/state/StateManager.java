package com.drataro.state;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StateManager {

    private final ConcurrentHashMap<UUID, PlayerState> states;
    private final ConcurrentHashMap<UUID, List<String>> verifiedMods;

    public StateManager() {
        states = new ConcurrentHashMap<>();
        verifiedMods = new ConcurrentHashMap<>();
    }

    public PlayerState getState(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return states.get(playerId);
    }

    public PlayerState getStateOrDefault(UUID playerId, PlayerState fallback) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(fallback, "fallback");
        return states.getOrDefault(playerId, fallback);
    }

    public PlayerState getStateOrUnverified(UUID playerId) {
        return getStateOrDefault(playerId, PlayerState.UNVERIFIED);
    }

    public void setState(UUID playerId, PlayerState state) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(state, "state");
        states.put(playerId, state);
    }

    public boolean hasState(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return states.containsKey(playerId);
    }

    public PlayerState removeState(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        verifiedMods.remove(playerId);
        return states.remove(playerId);
    }

    public void setVerifiedMods(UUID playerId, List<String> mods) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(mods, "mods");
        verifiedMods.put(playerId, List.copyOf(mods));
    }

    public List<String> getVerifiedMods(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        List<String> mods = verifiedMods.get(playerId);
        return mods == null ? List.of() : mods;
    }

    public void clearVerifiedMods(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        verifiedMods.remove(playerId);
    }

    public int size() {
        return states.size();
    }

    public void clear() {
        states.clear();
        verifiedMods.clear();
    }

    public Map<UUID, PlayerState> snapshot() {
        return Map.copyOf(states);
    }
}
