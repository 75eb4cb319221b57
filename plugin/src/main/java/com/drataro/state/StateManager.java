/*
 * Keeps per-player data in six concurrent maps keyed by UUID: classification, verified mod list,
 * trust score, fingerprint hash, last heartbeat time and an xaero:worldmap payload flag. setState
 * seeds the default trust score when none exists, and removeState and clear drop entries from all
 * six maps together. Getters return defaults instead of null (an empty list, 50, an empty string,
 * zero), except getState. Each map is updated on its own, so a reader may see one map changed
 * before another.
 */
package com.drataro.state;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StateManager {

    /**
     * Starting trust on the 0–100 scale; used when setState first seeds a player and when
     * getTrustScore or adjustTrust find no entry.
     */
    public static final int DEFAULT_TRUST_SCORE = 50;

    /**
     * Only this map decides which players are tracked: size, hasState and snapshot read it alone,
     * so a player can hold a trust score or heartbeat without a state.
     */
    private final ConcurrentHashMap<UUID, PlayerState> states;
    private final ConcurrentHashMap<UUID, List<String>> verifiedMods;
    private final ConcurrentHashMap<UUID, Integer> trustScores;
    private final ConcurrentHashMap<UUID, String> fingerprintHashes;
    private final ConcurrentHashMap<UUID, Long> lastHeartbeatEpochSeconds;
    /**
     * Only presence matters; the stored value is always TRUE.
     */
    private final ConcurrentHashMap<UUID, Boolean> xaeroWorldMapPayloadSeen;

    public StateManager() {
        this.states = new ConcurrentHashMap<>();
        this.verifiedMods = new ConcurrentHashMap<>();
        this.trustScores = new ConcurrentHashMap<>();
        this.fingerprintHashes = new ConcurrentHashMap<>();
        this.lastHeartbeatEpochSeconds = new ConcurrentHashMap<>();
        this.xaeroWorldMapPayloadSeen = new ConcurrentHashMap<>();
    }

    /**
     * Returns null for an untracked player; the two methods below supply a fallback instead.
     */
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
        // putIfAbsent keeps an earlier score, so reclassifying a player does not reset trust
        // already gained or lost.
        trustScores.putIfAbsent(playerId, DEFAULT_TRUST_SCORE);
    }

    public boolean hasState(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return states.containsKey(playerId);
    }

    /**
     * Returns the removed state, or null if the player was untracked; the other maps are cleared
     * first even when no state existed.
     */
    public PlayerState removeState(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        verifiedMods.remove(playerId);
        trustScores.remove(playerId);
        fingerprintHashes.remove(playerId);
        lastHeartbeatEpochSeconds.remove(playerId);
        xaeroWorldMapPayloadSeen.remove(playerId);
        return states.remove(playerId);
    }

    public boolean markXaeroWorldMapPayloadSeen(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Atomic test-and-set that returns true only for the first caller while the flag is
        // absent, so concurrent handlers see the first payload exactly once.
        return xaeroWorldMapPayloadSeen.putIfAbsent(playerId, Boolean.TRUE) == null;
    }

    public boolean hasXaeroWorldMapPayloadSeen(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return xaeroWorldMapPayloadSeen.containsKey(playerId);
    }

    public void clearXaeroWorldMapPayloadSeen(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        xaeroWorldMapPayloadSeen.remove(playerId);
    }

    public void setVerifiedMods(UUID playerId, List<String> mods) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(mods, "mods");
        // List.copyOf stores an immutable copy and throws on null elements, so later changes to
        // the caller's list are not seen.
        verifiedMods.put(playerId, List.copyOf(mods));
    }

    public List<String> getVerifiedMods(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        List<String> mods = verifiedMods.get(playerId);
        // The stored list is already immutable, so it is returned without another copy.
        return mods == null ? List.of() : mods;
    }

    public void clearVerifiedMods(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        verifiedMods.remove(playerId);
    }

    public int getTrustScore(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return trustScores.getOrDefault(playerId, DEFAULT_TRUST_SCORE);
    }

    public void setTrustScore(UUID playerId, int score) {
        Objects.requireNonNull(playerId, "playerId");
        trustScores.put(playerId, clampTrust(score));
    }

    public int adjustTrust(UUID playerId, int delta) {
        Objects.requireNonNull(playerId, "playerId");
        // compute makes read, add and clamp atomic per player. A missing score starts from 50, so
        // delta -15 gives 35, and 95 plus 10 clamps to 100. The new score is returned.
        return trustScores.compute(playerId, (id, score) -> clampTrust((score == null ? DEFAULT_TRUST_SCORE : score) + delta));
    }

    public String getFingerprintHash(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // An empty string means no hash is stored, because setFingerprintHash never stores a blank
        // value.
        return fingerprintHashes.getOrDefault(playerId, "");
    }

    public void setFingerprintHash(UUID playerId, String fingerprintHash) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(fingerprintHash, "fingerprintHash");
        // Whitespace is trimmed, and a blank value removes any stored hash rather than storing an
        // empty one.
        String normalized = fingerprintHash.trim();
        if (normalized.isEmpty()) {
            fingerprintHashes.remove(playerId);
            return;
        }
        fingerprintHashes.put(playerId, normalized);
    }

    public long getLastHeartbeatEpochSeconds(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Zero stands for no heartbeat recorded; TimeoutManager enforces a heartbeat timeout only
        // when this is above zero.
        return lastHeartbeatEpochSeconds.getOrDefault(playerId, 0L);
    }

    public void setLastHeartbeatEpochSeconds(UUID playerId, long epochSeconds) {
        Objects.requireNonNull(playerId, "playerId");
        // Zero or negative times clear the entry, so zero stays the only "none" value readers see.
        if (epochSeconds <= 0L) {
            lastHeartbeatEpochSeconds.remove(playerId);
            return;
        }
        lastHeartbeatEpochSeconds.put(playerId, epochSeconds);
    }

    public int size() {
        // Counts players with a state only, not entries in the other maps.
        return states.size();
    }

    public void clear() {
        states.clear();
        verifiedMods.clear();
        trustScores.clear();
        fingerprintHashes.clear();
        lastHeartbeatEpochSeconds.clear();
        xaeroWorldMapPayloadSeen.clear();
    }

    public Map<UUID, PlayerState> snapshot() {
        // An immutable copy, so state changes made after this call do not show in it.
        return Map.copyOf(states);
    }

    private int clampTrust(int score) {
        // Clamps to 0..100; for example, 130 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, score));
    }
}
