/*
 * Counts four kinds of packet anomaly for each player and turns them into a weighted risk penalty
 * or a name-to-count snapshot. A player's counters are created on the first record and dropped by
 * reset. After a reset the player reads as all zeros again.
 */
package com.drataro.detection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PacketAnomalyTracker {
    private final ConcurrentHashMap<UUID, Counter> counters = new ConcurrentHashMap<>();

    public void recordInvalidLength(UUID playerId) {
        counters.computeIfAbsent(playerId, id -> new Counter()).invalidLength++;
    }

    public void recordMalformedPayload(UUID playerId) {
        counters.computeIfAbsent(playerId, id -> new Counter()).malformedPayload++;
    }

    public void recordSignatureMismatch(UUID playerId) {
        counters.computeIfAbsent(playerId, id -> new Counter()).signatureMismatch++;
    }

    public void recordReplayAttempt(UUID playerId) {
        counters.computeIfAbsent(playerId, id -> new Counter()).replayAttempt++;
    }

    /**
     * Returns 0 for an unknown player. Otherwise invalid length weighs 3, malformed payload 4,
     * signature mismatch 5 and replay 6. For example, 2 invalid lengths and 1 replay give 2*3 +
     * 1*6 = 12.
     */
    public int getRiskPenalty(UUID playerId) {
        Counter counter = counters.get(playerId);
        if (counter == null) {
            return 0;
        }

        // Each anomaly kind carries its own weight
        return counter.invalidLength * 3
            + counter.malformedPayload * 4
            + counter.signatureMismatch * 5
            + counter.replayAttempt * 6;
    }

    /**
     * Both branches return all four keys in an immutable map. The map holds the counts at call
     * time, so later records do not change it.
     */
    public Map<String, Integer> snapshot(UUID playerId) {
        Counter counter = counters.get(playerId);
        if (counter == null) {
            return Map.of(
                "invalidLength", 0,
                "malformedPayload", 0,
                "signatureMismatch", 0,
                "replayAttempt", 0
            );
        }

        return Map.of(
            "invalidLength", counter.invalidLength,
            "malformedPayload", counter.malformedPayload,
            "signatureMismatch", counter.signatureMismatch,
            "replayAttempt", counter.replayAttempt
        );
    }

    /**
     * Removing the entry lets the player start fresh; removing an unknown id does nothing.
     */
    public void reset(UUID playerId) {
        counters.remove(playerId);
    }

    /**
     * Mutable tallies for one player; only the record methods above change them.
     */
    private static final class Counter {
        private int invalidLength;
        private int malformedPayload;
        private int signatureMismatch;
        private int replayAttempt;
    }
}
