package com.quatera.pokey.configuration;

import com.quatera.pokey.util.Debug;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the API key and secret and signs requests with them. Settings stores a copy and hands it
 * back here in a new process.
 */
public class Signature {
    static String apiKey = null;
    static String apiSecret = null;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void setApiSecret(String secret) {
        apiSecret = secret;
    }

    /**
     * Adds the headers "X-Api-Key", "X-Timestamp" (seconds) and "X-Signature" to a request. The
     * signature is the lowercase hex HMAC-SHA256, keyed with the secret, of
     * method + "\n" + url + "\n" + body + "\n" + timestamp. Without a secret the request goes
     * unsigned.
     */
    public static void sign(HttpURLConnection connection, String method, String url, String body) {
        // Taken once so that the signed text and the X-Timestamp header carry the same
        // whole-second value.
        final long time = System.currentTimeMillis() / 1000;
        // The key header goes out even when there is no secret, so an unsigned request still names
        // its key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        if (apiSecret == null || apiSecret.isEmpty()) {
            return;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal((method + "\n" + url + "\n" + body + "\n" + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads every byte to two digits, so a 32-byte hash always gives 64
                // characters; without it 0x0a would become "a".
                hex.append(String.format("%02x", b));
            }
            connection.setRequestProperty("X-Timestamp", Long.toString(time));
            connection.setRequestProperty("X-Signature", hex.toString());
        } catch (Exception e) {
            // The headers set so far stay, so the request keeps its key but has no timestamp or
            // signature.
            Debug.log("Exception in Signature sign: " + e);
        }
    }
}
