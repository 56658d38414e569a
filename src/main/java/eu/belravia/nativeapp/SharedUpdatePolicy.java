/*
 * Holds the fixed update endpoints, the package name and the size limit, plus static checks on
 * release data. validate throws IllegalArgumentException unless the version, package, digest, size
 * and download URL all match the allowed shapes. hex and sha256 produce lowercase hex, which is
 * the form validate requires for digests and filename requires in cached update names. newer
 * compares version codes.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Locale;

final class SharedUpdatePolicy {
    static final String HOST = "test.updates.example";
    static final String PACKAGE = "eu.belravia.nativeapp";
    static final String MANIFEST = "https://test.updates.example/downloads/apps/android-latest.json";
    /**
     * 64 MiB, that is 67,108,864 bytes, is the upper size bound; validate's lower bound is 100,000
     * bytes.
     */
    static final long MAX_BYTES = 64L * 1024 * 1024;
    static final String CERTIFICATE = "8a5a3738f9ff2007825abbe6574afb0bf3a3a9ea33ed4b74e7a6b78332c0012b";

    static void validate(long versionCode, String versionName, String pkg,
                         String url, String sha256, long size) {
        // The version code must lie in 1..2147483647, and the version name must be 1–80 characters
        // starting with a letter or digit. The digest must be exactly 64 lowercase hex digits, so
        // an uppercase digest is rejected.
        if (versionCode <= 0 || versionCode > Integer.MAX_VALUE
                || versionName == null || versionName.isEmpty() || versionName.length() > 80
                || !versionName.matches("[A-Za-z0-9][A-Za-z0-9 ._+()-]*")
                || !PACKAGE.equals(pkg) || sha256 == null || !sha256.matches("[0-9a-f]{64}")
                || size < 100_000 || size > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid release metadata");
        }
        try {
            URI u = new URI(url);
            // The URL must use https on HOST with the default port, and have no user info, query
            // or fragment. The path must be /downloads/apps/Belravia-*.apk. The final comparison
            // requires the input to already be in its ASCII form, so other encodings of the same
            // address fail.
            if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())
                    || u.getPort() != -1 || u.getUserInfo() != null || u.getRawQuery() != null
                    || u.getRawFragment() != null
                    || !u.getRawPath().matches("/downloads/apps/Belravia-[A-Za-z0-9._-]+\\.apk")
                    || !url.equals(u.toASCIIString())) {
                throw new IllegalArgumentException("Untrusted update URL");
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid update URL", e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather than a
        // sign-extended value. Locale.ROOT keeps the digits ASCII.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean filename(String name) {
        // Names look like update-<versionCode>-<sha256>.apk. The version part has 1–10 digits with
        // no leading zero.
        return name != null && name.matches("update-[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk");
    }

    static boolean newer(long candidate, long installed) {
        // Returns false whenever installed is not positive, even for a larger candidate: newer(5,
        // 0) is false.
        return candidate > installed && installed > 0;
    }
}
