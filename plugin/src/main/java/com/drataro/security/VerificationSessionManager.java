/*
 * Keeps at most one verification session per player UUID in a concurrent map.
 * createOrRotateSession replaces any earlier session with a fresh random ID and expiry, which also
 * discards its nonce cache. validateSession checks the ID and expiry and removes expired sessions,
 * while rememberNonce records nonces per session to detect replays, bounded both by count and by
 * TTL.
 */
package com.drataro.security;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VerificationSessionManager {
    private static final int SESSION_ID_BYTES = 24;

    private final SecureRandom secureRandom = new SecureRandom();
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final int nonceWindowSize;
    private final long nonceTtlSeconds;

    public VerificationSessionManager(int nonceWindowSize, long nonceTtlSeconds) {
        // Floors of 8 nonces and 30 seconds apply regardless of the configured values.
        this.nonceWindowSize = Math.max(8, nonceWindowSize);
        this.nonceTtlSeconds = Math.max(30L, nonceTtlSeconds);
    }

    public Challenge createOrRotateSession(UUID playerId, long sessionTtlSeconds) {
        Objects.requireNonNull(playerId, "playerId");
        long now = Instant.now().getEpochSecond();
        // Session lifetime is at least 30 seconds even when a smaller or negative TTL is passed.
        long expiresAt = now + Math.max(30L, sessionTtlSeconds);
        String sessionId = generateSessionId();

        Session session = new Session(sessionId, expiresAt, this.nonceWindowSize, this.nonceTtlSeconds);
        // Replacing the map entry makes any previously issued session ID fail both validateSession
        // and rememberNonce.
        this.sessions.put(playerId, session);
        return new Challenge(sessionId, now, expiresAt);
    }

    public boolean validateSession(UUID playerId, String sessionId) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(sessionId, "sessionId");

        Session session = this.sessions.get(playerId);
        if (session == null) {
            return false;
        }
        if (!session.sessionId.equals(sessionId)) {
            return false;
        }
        // The strict comparison keeps a session valid through its expiry second itself.
        if (session.expiresAtEpochSeconds < Instant.now().getEpochSecond()) {
            this.sessions.remove(playerId);
            return false;
        }
        return true;
    }

    public NonceResult rememberNonce(UUID playerId, String sessionId, String nonce) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(nonce, "nonce");

        // Expiry is not checked here; SecurityValidator calls validateSession before this method.
        Session session = this.sessions.get(playerId);
        if (session == null) {
            return NonceResult.INVALID_SESSION;
        }
        if (!session.sessionId.equals(sessionId)) {
            return NonceResult.INVALID_SESSION;
        }
        return session.rememberNonce(nonce);
    }

    public void endSession(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        this.sessions.remove(playerId);
    }

    private String generateSessionId() {
        byte[] bytes = new byte[SESSION_ID_BYTES];
        this.secureRandom.nextBytes(bytes);
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding, within
        // SecurityValidator's 128-character session limit.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public enum NonceResult {
        ACCEPTED,
        REPLAY,
        INVALID_SESSION
    }

    public record Challenge(String sessionId, long issuedAtEpochSeconds, long expiresAtEpochSeconds) {
    }

    private static final class Session {
        private final String sessionId;
        private final long expiresAtEpochSeconds;
        private final int maxSize;
        private final long nonceTtlSeconds;
        private final LinkedHashMap<String, Long> nonceCache;

        private Session(String sessionId, long expiresAtEpochSeconds, int maxSize, long nonceTtlSeconds) {
            this.sessionId = sessionId;
            this.expiresAtEpochSeconds = expiresAtEpochSeconds;
            this.maxSize = maxSize;
            this.nonceTtlSeconds = nonceTtlSeconds;
            this.nonceCache = new LinkedHashMap<>();
        }

        /**
         * Synchronized per session because LinkedHashMap is not thread-safe and the map itself
         * only guards the lookup.
         */
        private synchronized NonceResult rememberNonce(String nonce) {
            long now = Instant.now().getEpochSecond();
            prune(now);

            if (nonceCache.containsKey(nonce)) {
                return NonceResult.REPLAY;
            }

            // Stores the nonce's expiry time, which prune compares against the current second.
            nonceCache.put(nonce, now + nonceTtlSeconds);
            // Evicts in insertion order; with a window of 8, accepting a ninth nonce removes the
            // oldest one, which is then no longer remembered.
            while (nonceCache.size() > maxSize) {
                String first = nonceCache.keySet().iterator().next();
                nonceCache.remove(first);
            }
            return NonceResult.ACCEPTED;
        }

        private void prune(long nowEpochSeconds) {
            // An entry whose expiry equals the current second already counts as expired.
            nonceCache.entrySet().removeIf(entry -> entry.getValue() <= nowEpochSeconds);
        }
    }
}
