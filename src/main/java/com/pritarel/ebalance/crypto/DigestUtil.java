/*
 * Hashes text as UTF-8 with SHA-384 and returns the digest as lower-case hex.
 */
package com.pritarel.ebalance.crypto;

import java.security.MessageDigest;

/**
 * Message digests as lower-case hex text.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    public static String sha384(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-384").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking yields 0 to 255, so each byte gives exactly two digits: 48 digest bytes
                // make 96 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null text, comes out as an IllegalStateException wrapping
            // the cause.
            throw new IllegalStateException(e);
        }
    }
}
