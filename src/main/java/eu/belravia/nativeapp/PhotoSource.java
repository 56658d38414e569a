/*
 * Returns false for blank input or for a path ending in assets/avatar-neutral, -male or -female
 * .svg in any letter case, and true otherwise, including when the parsed path is null.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.util.Locale;

final class PhotoSource {
    static boolean photo(String source) {
        if (source == null || source.trim().isEmpty()) return false;
        String path;
        try {
            path = new URI(source.trim()).getPath();
        } catch (Exception ignored) {
            path = source.trim().split("[?#]", 2)[0];
        }
        return path == null || !path.toLowerCase(Locale.ROOT)
                .matches("(?:.*/)?assets/avatar-(neutral|male|female)\\.svg");
    }
}
