package com.drataro.security;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityValidator {
    private static final Gson GSON = new Gson();

    private static final long MAX_TIMESTAMP_DRIFT_SECONDS = 30L;
    private static final long NONCE_TTL_SECONDS = 120L;
    private static final int EXPECTED_SIGNATURE_BYTES = 32;
    private static final int MAX_MOD_COUNT = 1024;
    private static final int MAX_NONCE_LENGTH = 256;
    private static final int MAX_USERNAME_LENGTH = 64;

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final byte[] hmacSecretBytes;
    private final ConcurrentHashMap<String, Long> nonceExpiryCache;

    public SecurityValidator(String hmacSecret) {
        Objects.requireNonNull(hmacSecret, "hmacSecret");
        if (hmacSecret.isBlank()) {
            throw new IllegalArgumentException("hmacSecret cannot be blank");
        }
        this.hmacSecretBytes = hmacSecret.getBytes(StandardCharsets.UTF_8);
        this.nonceExpiryCache = new ConcurrentHashMap<>();
    }

    public ValidationResult validateForPlayer(String payloadJson) {
        ParsedPayload payload = parsePayload(payloadJson);
        if (payload == null) {
            return ValidationResult.invalid("Malformed payload");
        }

        if (!isTimestampValid(payload.timestampEpochSeconds())) {
            return ValidationResult.invalid("Timestamp outside allowed drift");
        }

        byte[] receivedSignatureBytes = decodeHexSignature(payload.signatureHex());
        if (receivedSignatureBytes == null) {
            return ValidationResult.invalid("Invalid signature format");
        }

        String unsignedPayloadJson = buildUnsignedPayloadJson(
                payload.username(),
                payload.timestampEpochSeconds(),
                payload.nonce(),
                payload.mods()
        );
        byte[] expectedSignatureBytes = computeHmac(unsignedPayloadJson);

        if (!MessageDigest.isEqual(expectedSignatureBytes, receivedSignatureBytes)) {
            return ValidationResult.invalid("Signature mismatch");
        }

        if (!rememberNonceIfFresh(payload.nonce())) {
            return ValidationResult.invalid("Nonce replay detected");
        }

        return ValidationResult.valid(new VerifiedPayload(
                payload.username(),
                payload.timestampEpochSeconds(),
                payload.nonce(),
                payload.mods()
        ));
    }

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

            String username = requireString(root, "username");
            long timestampEpochSeconds = normalizeEpochSeconds(requireLong(root, "timestamp"));
            String nonce = requireString(root, "nonce");
            JsonElement modsElement = root.get("mods");
            String signatureHex = requireString(root, "signature");

            if (nonce.length() > MAX_NONCE_LENGTH || username.length() > MAX_USERNAME_LENGTH) {
                return null;
            }

            if (modsElement == null || modsElement.isJsonNull() || !modsElement.isJsonArray()) {
                return null;
            }

            List<String> mods = parseMods(modsElement.getAsJsonArray());
            if (mods == null) {
                return null;
            }

            return new ParsedPayload(username, timestampEpochSeconds, nonce, List.copyOf(mods), signatureHex);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private boolean hasRequiredShape(JsonObject root) {
        if (root.size() != 5) {
            return false;
        }

        return root.has("username")
                && root.has("timestamp")
                && root.has("nonce")
                && root.has("mods")
                && root.has("signature");
    }

    private List<String> parseMods(JsonArray modsArray) {
        if (modsArray.size() > MAX_MOD_COUNT) {
            return null;
        }

        List<String> mods = new ArrayList<>(modsArray.size());
        for (JsonElement element : modsArray) {
            if (element == null || element.isJsonNull()) {
                return null;
            }

            String modEntry = element.getAsString();
            if (modEntry == null || modEntry.isBlank()) {
                return null;
            }

            mods.add(modEntry);
        }
        return mods;
    }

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

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return element.getAsLong();
        }

        return Long.parseLong(element.getAsString());
    }

    // Values above this threshold are treated as milliseconds.
    private long normalizeEpochSeconds(long timestampRaw) {
        if (timestampRaw > 1_000_000_000_000L) {
            return timestampRaw / 1000L;
        }
        return timestampRaw;
    }

    private boolean isTimestampValid(long timestampEpochSeconds) {
        long now = Instant.now().getEpochSecond();
        long diff = Math.abs(now - timestampEpochSeconds);
        return diff <= MAX_TIMESTAMP_DRIFT_SECONDS;
    }

    private String buildUnsignedPayloadJson(
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods
    ) {
        JsonObject unsigned = new JsonObject();
        unsigned.addProperty("username", username);
        unsigned.addProperty("timestamp", timestampEpochSeconds);
        unsigned.addProperty("nonce", nonce);

        JsonArray modsArray = new JsonArray();
        for (String mod : mods) {
            modsArray.add(mod);
        }
        unsigned.add("mods", modsArray);
        return GSON.toJson(unsigned);
    }

    private byte[] computeHmac(String unsignedPayloadJson) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(hmacSecretBytes, HMAC_ALGORITHM));
            return mac.doFinal(unsignedPayloadJson.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to compute HMAC", ex);
        }
    }

    private byte[] decodeHexSignature(String signatureHex) {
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
            out[i / 2] = (byte) ((hi << 4) + lo);
        }
        return out;
    }

    private boolean rememberNonceIfFresh(String nonce) {
        pruneExpiredNonces();

        long now = Instant.now().getEpochSecond();
        long expiry = now + NONCE_TTL_SECONDS;
        Long existing = nonceExpiryCache.putIfAbsent(nonce, expiry);
        if (existing == null) {
            return true;
        }

        if (existing <= now) {
            return nonceExpiryCache.replace(nonce, existing, expiry);
        }

        return false;
    }

    private void pruneExpiredNonces() {
        long now = Instant.now().getEpochSecond();
        nonceExpiryCache.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private record ParsedPayload(
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods,
            String signatureHex
    ) {
    }

    public record VerifiedPayload(
            String username,
            long timestampEpochSeconds,
            String nonce,
            List<String> mods
    ) {
    }

    public record ValidationResult(boolean valid, String reason, VerifiedPayload payload) {
        public static ValidationResult valid(VerifiedPayload payload) {
            return new ValidationResult(true, "OK", payload);
        }

        public static ValidationResult invalid(String reason) {
            return new ValidationResult(false, reason, null);
        }
    }
}
