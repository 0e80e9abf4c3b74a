/*
 * Hashes strings to hex digests.
 */
package ru.vl.chat.map.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String md5(final String string) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a positive number, and %032x pads the leading zeros that
            // BigInteger drops, so a digest starting with 0x0f still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (final NoSuchAlgorithmException e) {
            // MD5 is a required platform algorithm, so a missing one is treated as a broken
            // runtime rather than a checked failure.
            throw new IllegalStateException(e);
        }
    }
}
