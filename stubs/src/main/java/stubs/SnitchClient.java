// Stand-in for the One For All Snitch client mod, which runs on the player's Fabric client. See README.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the last challenge its player received on drataro:challenge with a signed payload on drataro:verify:
 * HMAC-SHA256 over the JSON without its signature, keyed by the shared secret, or by the per-player key
 * HMAC(secret, lower-case username) when the challenge asks for it.
 */
public final class SnitchClient {
    public static final String CHALLENGE_CHANNEL = "drataro:challenge";
    public static final String VERIFY_CHANNEL = "drataro:verify";
    public static final String SNITCH_VERSION = "1.0.0";
    public static final String INTEGRITY_HASH = sha256("One For All Snitch " + SNITCH_VERSION);

    private static final Gson GSON = new Gson();

    private final StubPlayer player;
    private final byte[] sharedSecret;
    private final SecureRandom random = new SecureRandom();

    public SnitchClient(StubPlayer player, String sharedSecret) {
        this.player = player;
        this.sharedSecret = sharedSecret.getBytes(StandardCharsets.UTF_8);
    }

    /** The payload before signing, in the field order the server signs over; callers may change fields. */
    public JsonObject unsigned(String messageType, List<String> mods) {
        JsonArray modArray = new JsonArray();
        mods.forEach(modArray::add);
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        JsonObject payload = new JsonObject();
        payload.addProperty("messageType", messageType);
        payload.addProperty("username", player.getName());
        payload.addProperty("timestamp", Instant.now().getEpochSecond());
        payload.addProperty("nonce", HexFormat.of().formatHex(nonce));
        payload.addProperty("session", challenge().get("session").getAsString());
        payload.add("mods", modArray);
        payload.addProperty("fingerprint", sha256(String.join("\n", mods)));
        payload.addProperty("integrityHash", INTEGRITY_HASH);
        payload.addProperty("snitchVersion", SNITCH_VERSION);
        return payload;
    }

    public byte[] sign(JsonObject unsigned) {
        byte[] key = sharedSecret;
        if (challenge().get("usePerPlayerSecret").getAsBoolean()) {
            key = hmac(key, unsigned.get("username").getAsString().toLowerCase(Locale.ROOT));
        }
        JsonObject signed = unsigned.deepCopy();
        signed.addProperty("signature", HexFormat.of().formatHex(hmac(key, GSON.toJson(unsigned))));
        return GSON.toJson(signed).getBytes(StandardCharsets.UTF_8);
    }

    public void send(byte[] payload) {
        player.sendToServer(VERIFY_CHANNEL, payload);
    }

    public void verify(List<String> mods) {
        send(sign(unsigned("verify", mods)));
    }

    public void heartbeat() {
        send(sign(unsigned("heartbeat", List.of())));
    }

    /** The payload behind a VarInt of its length, as a Minecraft string field is framed. */
    public static byte[] withLengthPrefix(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value = payload.length;
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private JsonObject challenge() {
        byte[] challenge = player.lastPluginMessage(CHALLENGE_CHANNEL);
        if (challenge == null) {
            throw new IllegalStateException(player.getName() + " has received no challenge");
        }
        return JsonParser.parseString(new String(challenge, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String sha256(String data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
