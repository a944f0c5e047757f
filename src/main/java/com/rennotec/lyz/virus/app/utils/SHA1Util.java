/*
 * Computes the SHA-1 request signature over a field map and a key.
 */
package com.rennotec.lyz.virus.app.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：非空参数按名称排序拼成 k=v&...&key=<密钥>，取 SHA-1 的十六进制（小写）
 */
public class SHA1Util {

    public static String buildRequestMysign(Map<String, Object> map, String key) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts names, and null or empty values drop out: {b=2, a=1, c=""} with key K
        // hashes "a=1&b=2&key=K".
        for (Map.Entry<String, Object> entry : new TreeMap<>(map).entrySet()) {
            Object value = entry.getValue();
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            sb.append(entry.getKey()).append('=').append(value).append('&');
        }
        sb.append("key=").append(key);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatting a byte with %02x yields its unsigned value, so the 20-byte digest
                // always gives 40 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
