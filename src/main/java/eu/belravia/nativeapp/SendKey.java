/*
 * Picks a send key. fingerprint hashes the given parts with SHA-256 into 64 hex characters, and
 * choose reuses a stored key only while its stored fingerprint still matches the current one.
 */
package eu.belravia.nativeapp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

final class SendKey {
    static String fingerprint(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] value = part.getBytes(StandardCharsets.UTF_8);
                // length prefix keeps part boundaries unambiguous
                digest.update(ByteBuffer.allocate(4).putInt(value.length).array());
                digest.update(value);
            }
            StringBuilder result = new StringBuilder();
            for (byte item : digest.digest()) {
                // Masking with 0xff prints a negative byte such as -1 as ff.
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String choose(String persistedKey, String persistedFingerprint, String currentFingerprint) {
        if (persistedKey.matches("[a-f0-9]{32}")
                && persistedFingerprint.equals(currentFingerprint)) {
            return persistedKey;
        }
        // Otherwise a random UUID without dashes is made: 32 lowercase hex digits, the form the
        // check above accepts, so it can be stored and reused later.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
