/*
 * Signs request parameters with the game key. CGRum attaches the result to its RUM requests as the
 * auth value.
 */
package com.caltanix.sdk.utils;

import com.caltanix.sdk.ContextConstantUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    private EncryptionUtils() {

    }

    /**
     * HMAC-SHA256 with the game key over the parameters sorted by key and joined as k=v&k=v, in
     * lower-case hex.
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder plain = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so the caller's map order does not matter. For
        // example, {event=x, channel=Payment} signs as channel=Payment&event=x.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // The separator goes only between pairs, so an empty map signs the empty string.
            if (plain.length() > 0) {
                plain.append('&');
            }
            plain.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ContextConstantUtils.getGameKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x turns each byte, negative ones included, into exactly two digits, so the
                // 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or an unusable key, reaches the caller as
            // an unchecked exception.
            throw new IllegalStateException("makeSignatureV3 failed", e);
        }
    }
}
