package com.obvefen.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public final class CommonUtils {
    private static final String ALGORITHM = "HmacSHA1";

    private CommonUtils() {
    }

    /**
     * Signs the canonical string of a request.
     *
     * @return the hex HMAC of data, keyed with the two key parts joined
     */
    public static String parseParams(String data, char[] keyStart, char[] keyEnd) throws NoSuchAlgorithmException, InvalidKeyException {
        final byte[] key = (new String(keyStart) + new String(keyEnd)).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance(ALGORITHM);
        // SecretKeySpec refuses an empty key, which HMAC itself allows
        mac.init(new SecretKey() {
            public String getAlgorithm() {
                return ALGORITHM;
            }

            public String getFormat() {
                return "RAW";
            }

            public byte[] getEncoded() {
                return key.clone();
            }
        });
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
