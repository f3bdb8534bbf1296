/*
 * Computes the MD5 signature of a parameter map, reusing CSSuperSDKManager's sorted parameter
 * string.
 */
package com.soldetix.supersdk;

import com.ly.sdk.log.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * 签名工具类
 */
public class Utils {

    /**
     * The sign is the lower-case MD5 hex of the sorted "key=value" string (empty values kept) followed by
     * the app key. Returns "" when MD5 is not available.
     */
    public static String generateSign(Map<String, String> params, String appKey) {
        String content = CSSuperSDKManager.generateUrlSortedParamString(params, false) + appKey;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" and 10 as "0a".
                // The 16 digest bytes give a 32-character hex string.
                sign.append(String.format("%02x", b & 0xff));
            }
            return sign.toString();
        } catch (Exception e) {
            Log.e("LYSDK", "generateSign error", e);
            return "";
        }
    }
}
