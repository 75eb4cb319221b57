/*
 * Validates one signed JSON message from a client for a given player. It parses and bounds-checks
 * the fields, then checks the username, clock drift and session, and only then recomputes an
 * HMAC-SHA256 over a rebuilt unsigned JSON and compares it with the sent signature under each
 * configured key. The nonce is recorded with VerificationSessionManager only after a signature
 * matches, so messages that fail earlier checks never enter the nonce cache. The integrity-hash
 * and snitch-version allow-lists are checked last. Every failure is returned as a ValidationResult
 * with a reason rather than thrown, apart from null arguments.
 */
package com.drataro.security;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityValidator {
    private static final Gson GSON = new Gson();

    /**
     * HmacSHA256 produces 32 bytes, so decodeHexSignature accepts exactly 64 hex characters.
     */
    private static final int EXPECTED_SIGNATURE_BYTES = 32;
    private static final int MAX_MOD_COUNT = 1024;
    private static final int MAX_NONCE_LENGTH = 256;
    private static final int MAX_USERNAME_LENGTH = 64;
    private static final int MAX_SESSION_LENGTH = 128;
    private static final int MAX_FINGERPRINT_LENGTH = 128;
    private static final int MAX_INTEGRITY_HASH_LENGTH = 128;
    private static final int MAX_SNITCH_VERSION_LENGTH = 32;

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * Holds the primary secret first, then compatibility secrets in their iteration order, all as
     * UTF-8 bytes in an unmodifiable list.
     */
    private final List<byte[]> hmacSecretCandidates;
    private final VerificationSessionManager sessionManager;
    private final long maxTimestampDriftSeconds;
    private final boolean usePerPlayerSecret;
    /**
     * An empty set turns the integrity-hash check off; the same holds for allowedSnitchVersions.
     */
    private final Set<String> allowedIntegrityHashes;
    private final Set<String> allowedSnitchVersions;

    public SecurityValidator(
            String hmacSecret,
            Set<String> compatibilityHmacSecrets,
            VerificationSessionManager sessionManager,
            long maxTimestampDriftSeconds,
            boolean usePerPlayerSecret,
            Set<String> allowedIntegrityHashes,
            Set<String> allowedSnitchVersions
    ) {
        Objects.requireNonNull(hmacSecret, "hmacSecret");
        this.sessionManager = Objects.requireNonNull(sessionManager, "sessionManager");
        if (hmacSecret.isBlank()) {
            throw new IllegalArgumentException("hmacSecret cannot be blank");
        }

        // The LinkedHashSet keeps the primary secret first and drops a compatibility secret that
        // equals another after trimming, so each distinct key is tried at most once.
        LinkedHashSet<String> secretCandidates = new LinkedHashSet<>();
        secretCandidates.add(hmacSecret.trim());
        if (compatibilityHmacSecrets != null) {
            for (String compatibilitySecret : compatibilityHmacSecrets) {
                if (compatibilitySecret == null || compatibilitySecret.isBlank()) {
                    continue;
                }
                secretCandidates.add(compatibilitySecret.trim());
            }
        }

        List<byte[]> encodedSecrets = new ArrayList<>();
        for (String secret : secretCandidates) {
            encodedSecrets.add(secret.getBytes(StandardCharsets.UTF_8));
        }
        this.hmacSecretCandidates = List.copyOf(encodedSecrets);
        // Clamped to a floor of 5 seconds, so a configured 0 or negative drift still allows 5.
        this.maxTimestampDriftSeconds = Math.max(5L, maxTimestampDriftSeconds);
        this.usePerPlayerSecret = usePerPlayerSecret;

        // Entries are stored trimmed and lower-cased to match the normalize call in
        // validateForPlayer; blank entries are dropped, so a set containing only blanks leaves the
        // check disabled.
        Set<String> normalized = new HashSet<>();
        if (allowedIntegrityHashes != null) {
            for (String hash : allowedIntegrityHashes) {
                String normalizedHash = normalize(hash);
                if (!normalizedHash.isBlank()) {
                    normalized.add(normalizedHash);
                }
            }
        }
        this.allowedIntegrityHashes = Set.copyOf(normalized);

        Set<String> normalizedVersions = new HashSet<>();
        if (allowedSnitchVersions != null) {
            for (String version : allowedSnitchVersions) {
                String normalizedVersion = normalize(version);
                if (!normalizedVersion.isBlank()) {
                    normalizedVersions.add(normalizedVersion);
                }
            }
        }
        this.allowedSnitchVersions = Set.copyOf(normalizedVersions);
    }

    /**
     * Checks run in a fixed order and the first failure decides the returned reason.
     */
    public ValidationResult validateForPlayer(UUID playerId, String expectedUsername, String payloadJson) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(expectedUsername, "expectedUsername");

        ParsedPayload payload = parsePayload(payloadJson);
        if (payload == null) {
            return ValidationResult.invalid("Malformed payload");
        }

        // The comparison ignores case and surrounding whitespace, so " Steve" matches "steve".
        if (!normalize(payload.username()).equals(normalize(expectedUsername))) {
            return ValidationResult.invalid("Username mismatch");
        }

        // Uses the value converted to seconds, so a millisecond timestamp is compared correctly.
        if (!isTimestampValid(payload.timestampEpochSeconds())) {
            return ValidationResult.invalid("Timestamp outside allowed drift");
        }

        if (!sessionManager.validateSession(playerId, payload.sessionId())) {
            return ValidationResult.invalid("Invalid or expired session");
        }

        byte[] receivedSignatureBytes = decodeHexSignature(payload.signatureHex());
        if (receivedSignatureBytes == null) {
            return ValidationResult.invalid("Invalid signature format");
        }

        // The raw timestamp as sent is signed, not the converted seconds, so the rebuilt JSON
        // carries the same number the client put in its message.
        String unsignedPayloadJson = buildUnsignedPayloadJson(
                payload.messageType(),
                payload.username(),
                payload.signedTimestamp(),
                payload.nonce(),
                payload.sessionId(),
                payload.mods(),
                payload.fingerprintHash(),
                payload.integrityHash(),
                payload.snitchVersion()
        );
        List<byte[]> signatureKeys = resolveSignatureKeys(payload.username());
        boolean signatureMatched = false;
        // Each candidate key is tried and the loop stops at the first match; MessageDigest.isEqual
        // compares the whole arrays without returning early on the first differing byte.
        for (byte[] signatureKey : signatureKeys) {
            byte[] expectedSignatureBytes = computeHmac(unsignedPayloadJson, signatureKey);
            if (MessageDigest.isEqual(expectedSignatureBytes, receivedSignatureBytes)) {
                signatureMatched = true;
                break;
            }
        }
        if (!signatureMatched) {
            return ValidationResult.invalid("Signature mismatch");
        }

        // Reached only with a valid signature, so only authenticated messages consume a nonce
        // slot.
        VerificationSessionManager.NonceResult nonceResult = sessionManager.rememberNonce(playerId, payload.sessionId(), payload.nonce());
        if (nonceResult == VerificationSessionManager.NonceResult.REPLAY) {
            return ValidationResult.invalid("Nonce replay detected");
        }
        if (nonceResult == VerificationSessionManager.NonceResult.INVALID_SESSION) {
            return ValidationResult.invalid("Invalid session nonce");
        }

        // Each allow-list applies only when it is non-empty; the sent value is normalized before
        // lookup.
        if (!allowedIntegrityHashes.isEmpty() && !allowedIntegrityHashes.contains(normalize(payload.integrityHash()))) {
            return ValidationResult.invalid("Integrity hash not allowed");
        }
        if (!allowedSnitchVersions.isEmpty() && !allowedSnitchVersions.contains(normalize(payload.snitchVersion()))) {
            return ValidationResult.invalid("Snitch version not allowed");
        }

        // The verified payload carries the timestamp converted to seconds, not the raw signed
        // value.
        return ValidationResult.valid(new VerifiedPayload(
                payload.messageType(),
                payload.username(),
                payload.timestampEpochSeconds(),
                payload.nonce(),
                payload.sessionId(),
                payload.mods(),
                payload.fingerprintHash(),
                payload.integrityHash(),
                payload.snitchVersion()
        ));
    }

    /**
     * Returns null for any malformed input; the missing, blank and non-numeric cases throw inside
     * the try and the catch turns them into null.
     */
    private ParsedPayload parsePayload(String payloadJson) {
        if (payloadJson == null || payloadJson.isBlank()) {
            return null;
        }

        try {
            JsonElement parsed = JsonParser.parseString(payloadJson);
            if (!parsed.isJsonObject()) {
                return null;
            }

            JsonObject root = parsed.getAsJsonObject();
            if (!hasRequiredShape(root)) {
                return null;
            }

            // Only messageType is normalized here, so " Verify" passes the type check below; the
            // other strings are kept exactly as sent because they feed the signature.
            String messageType = normalize(requireString(root, "messageType"));
            String username = requireString(root, "username");
            long signedTimestamp = requireLong(root, "timestamp");
            long timestampEpochSeconds = normalizeEpochSeconds(signedTimestamp);
            String nonce = requireString(root, "nonce");
            String sessionId = requireString(root, "session");
            JsonElement modsElement = root.get("mods");
            String fingerprintHash = requireString(root, "fingerprint");
            String integrityHash = requireString(root, "integrityHash");
            String snitchVersion = requireString(root, "snitchVersion");
            String signatureHex = requireString(root, "signature");

            // Length caps are applied before any further processing; the signature length is
            // checked separately in decodeHexSignature.
            if (nonce.length() > MAX_NONCE_LENGTH
                    || username.length() > MAX_USERNAME_LENGTH
                    || sessionId.length() > MAX_SESSION_LENGTH
                    || fingerprintHash.length() > MAX_FINGERPRINT_LENGTH
                    || integrityHash.length() > MAX_INTEGRITY_HASH_LENGTH
                    || snitchVersion.length() > MAX_SNITCH_VERSION_LENGTH) {
                return null;
            }

            // mods is read directly rather than through requireString, so a missing, null or
            // non-array value is rejected here.
            if (modsElement == null || modsElement.isJsonNull() || !modsElement.isJsonArray()) {
                return null;
            }

            List<String> mods = parseMods(modsElement.getAsJsonArray());
            if (mods == null) {
                return null;
            }

            // Only the two message types "verify" and "heartbeat" are accepted.
            if (!messageType.equals("verify") && !messageType.equals("heartbeat")) {
                return null;
            }

            return new ParsedPayload(
                    messageType,
                    username,
                    timestampEpochSeconds,
                    signedTimestamp,
                    nonce,
                    sessionId,
                    List.copyOf(mods),
                    fingerprintHash,
                    integrityHash,
                    snitchVersion,
                    signatureHex
            );
        } catch (RuntimeException ex) {
            // Exceptions from Gson's parsing and accessors, from requireString and requireLong,
            // and from Long.parseLong all end up here and become a null result.
            return null;
        }
    }

    /**
     * JsonObject.has is true for keys whose value is JSON null, so null values are still rejected
     * later by requireString and the mods check.
     */
    private boolean hasRequiredShape(JsonObject root) {
        return root.has("messageType")
                && root.has("username")
                && root.has("timestamp")
                && root.has("nonce")
                && root.has("session")
                && root.has("mods")
                && root.has("fingerprint")
                && root.has("integrityHash")
                && root.has("snitchVersion")
                && root.has("signature");
    }

    /**
     * Accepts at most 1024 entries, and a single null or blank entry rejects the whole list.
     */
    private List<String> parseMods(JsonArray modsArray) {
        if (modsArray.size() > MAX_MOD_COUNT) {
            return null;
        }

        List<String> mods = new ArrayList<>(modsArray.size());
        for (JsonElement element : modsArray) {
            if (element == null || element.isJsonNull()) {
                return null;
            }

            // Numeric and boolean entries come back as their string form; an exception from
            // getAsString propagates to parsePayload's catch.
            String modEntry = element.getAsString();
            if (modEntry == null || modEntry.isBlank()) {
                return null;
            }
            mods.add(modEntry);
        }

        return mods;
    }

    /**
     * Throws instead of returning null so that parsePayload's single catch handles every missing
     * or blank field.
     */
    private String requireString(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing key: " + key);
        }

        String value = element.getAsString();
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Blank key: " + key);
        }
        return value;
    }

    private long requireLong(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing key: " + key);
        }

        // Accepts both a JSON number and a numeric string such as "1700000000"; a non-numeric
        // string makes Long.parseLong throw NumberFormatException.
        if (element.getAsJsonPrimitive().isNumber()) {
            return element.getAsLong();
        }

        return Long.parseLong(element.getAsString());
    }

    private long normalizeEpochSeconds(long timestampRaw) {
        // Values above 10^12 are treated as milliseconds: 1_700_000_000_123 becomes 1_700_000_000,
        // while a value already in seconds passes through unchanged.
        if (timestampRaw > 1_000_000_000_000L) {
            return timestampRaw / 1000L;
        }
        return timestampRaw;
    }

    private boolean isTimestampValid(long timestampEpochSeconds) {
        long now = Instant.now().getEpochSecond();
        // The absolute difference rejects timestamps both ahead and behind; with a 30-second
        // drift, a timestamp 31 seconds in the future fails.
        long diff = Math.abs(now - timestampEpochSeconds);
        return diff <= maxTimestampDriftSeconds;
    }

    /**
     * Rebuilds the payload without its signature field, in the field order the signature is computed over.
     */
    private String buildUnsignedPayloadJson(
            String messageType,
            String username,
            long signedTimestamp,
            String nonce,
            String sessionId,
            List<String> mods,
            String fingerprintHash,
            String integrityHash,
            String snitchVersion
    ) {
        // JsonObject keeps insertion order, so these calls fix the field order of the output.
        // Gson's default compact output with HTML escaping is used, so a client that serializes
        // with different spacing, escaping or order produces bytes that do not match.
        JsonObject unsigned = new JsonObject();
        unsigned.addProperty("messageType", messageType);
        unsigned.addProperty("username", username);
        unsigned.addProperty("timestamp", signedTimestamp);
        unsigned.addProperty("nonce", nonce);
        unsigned.addProperty("session", sessionId);
        JsonArray modsArray = new JsonArray();
        for (String mod : mods) {
            modsArray.add(mod);
        }
        unsigned.add("mods", modsArray);
        unsigned.addProperty("fingerprint", fingerprintHash);
        unsigned.addProperty("integrityHash", integrityHash);
        unsigned.addProperty("snitchVersion", snitchVersion);
        return GSON.toJson(unsigned);
    }

    private byte[] computeHmac(String unsignedPayloadJson, byte[] secretBytes) {
        try {
            // A fresh Mac is created per call because Mac instances hold state and are not shared
            // across threads.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secretBytes, HMAC_ALGORITHM));
            return mac.doFinal(unsignedPayloadJson.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to compute HMAC", ex);
        }
    }

    /**
     * In per-player mode each base secret becomes HMAC(base secret, normalized username), in the
     * same order as the candidates.
     */
    private List<byte[]> resolveSignatureKeys(String username) {
        if (!usePerPlayerSecret) {
            return hmacSecretCandidates;
        }
        List<byte[]> derivedKeys = new ArrayList<>(hmacSecretCandidates.size());
        for (byte[] hmacSecretCandidate : hmacSecretCandidates) {
            derivedKeys.add(derivePerPlayerSecret(username, hmacSecretCandidate));
        }
        return derivedKeys;
    }

    private byte[] derivePerPlayerSecret(String username, byte[] baseSecret) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(baseSecret, HMAC_ALGORITHM));
            return mac.doFinal(normalize(username).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to derive per-player secret", ex);
        }
    }

    private byte[] decodeHexSignature(String signatureHex) {
        // Checking the length first guarantees that i + 1 stays within the string in the loop
        // below.
        if (signatureHex.length() != EXPECTED_SIGNATURE_BYTES * 2) {
            return null;
        }

        byte[] out = new byte[EXPECTED_SIGNATURE_BYTES];
        for (int i = 0; i < signatureHex.length(); i += 2) {
            int hi = Character.digit(signatureHex.charAt(i), 16);
            int lo = Character.digit(signatureHex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // Upper- and lower-case hex digits are both accepted; for example "a7" gives hi 10 and
            // lo 7, which is 167, stored as byte -89.
            out[i / 2] = (byte) ((hi << 4) + lo);
        }
        return out;
    }

    /**
     * Maps null to "", so callers can compare the result without a null check.
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps both the raw signedTimestamp for rebuilding the signed JSON and the converted seconds
     * for the drift check.
     */
    private record ParsedPayload(
            String messageType,
            String username,
            long timestampEpochSeconds,
            long signedTimestamp,
            String nonce,
            String sessionId,
            List<String> mods,
            String fingerprintHash,
            String integrityHash,
            String snitchVersion,
            String signatureHex
    ) {
    }

    public record VerifiedPayload(
            String messageType,
            String username,
            long timestampEpochSeconds,
            String nonce,
            String sessionId,
            List<String> mods,
            String fingerprintHash,
            String integrityHash,
            String snitchVersion
    ) {
    }

    /**
     * A valid result carries reason "OK" and a payload; an invalid result always has a null
     * payload.
     */
    public record ValidationResult(boolean valid, String reason, VerifiedPayload payload) {
        public static ValidationResult valid(VerifiedPayload payload) {
            return new ValidationResult(true, "OK", payload);
        }

        public static ValidationResult invalid(String reason) {
            return new ValidationResult(false, reason, null);
        }
    }
}
