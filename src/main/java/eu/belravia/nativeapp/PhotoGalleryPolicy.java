/*
 * Validates and normalizes photo sources, de-duplicates them, maps a selected position, and clamps
 * zoom and pan values for the viewer.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Pure, URI-grammar-aware gallery rules used before a source enters the viewer. */
final class PhotoGalleryPolicy {
    private PhotoGalleryPolicy() {}

    /** Accepts http(s) photos, relative paths and belravia-draft sources. */
    static String source(String value) {
        String source = ContentPolicy.plain(value);
        // Rejects empty values, sources PhotoSource.photo refuses, backslashes and control
        // characters.
        if (source.isEmpty() || !PhotoSource.photo(source) || source.indexOf('\\') >= 0) return "";
        for (int index = 0; index < source.length(); index++)
            if (Character.isISOControl(source.charAt(index))) return "";
        try {
            // Spaces are percent-encoded only for parsing; the original source is what gets
            // returned.
            URI uri = new URI(source.replace(" ", "%20"));
            String scheme = uri.getScheme();
            if (scheme == null) {
                // Relative sources need a non-empty path and no authority, so "photos/a.jpg"
                // passes and "//host/a.jpg" fails.
                return uri.getRawAuthority() == null && uri.getPath() != null
                    && !uri.getPath().isEmpty() ? source : "";
            }
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getUserInfo() == null && uri.getPath() != null)
                return uri.getPath().isEmpty() ? "" : source;
            return "belravia-draft".equalsIgnoreCase(scheme) ? source : "";
        } catch (Exception ignored) {}
        return "";
    }

    static List<String> unique(List<String> values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (values != null) for (String value: values) {
            String source = source(value);
            if (!source.isEmpty()) result.add(source);
        }
        return new ArrayList<>(result);
    }

    /** Maps the requested raw position to the index of its source in the de-duplicated list. */
    static int selected(List<String> raw, int requested, List<String> unique) {
        if (raw == null || raw.isEmpty() || unique.isEmpty()) return 0;
        String selected = source(
            raw.get(ContentPolicy.clampPosition(requested, raw.size())));
        int index = unique.indexOf(selected);
        // If the selected source is not in the list, the requested position is clamped to the list
        // size instead.
        return index >= 0 ? index : ContentPolicy.clampPosition(requested, unique.size());
    }

    static float zoom(float value) {
        // Clamps to between 1 and 5; NaN or infinite values become 1.
        return Float.isFinite(value) ? Math.max(1f, Math.min(5f, value)) : 1f;
    }

    static float panLimit(int width, int imageWidth, int height, int imageHeight, float zoom) {
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0
                || zoom(zoom) <= 1f) return 0f;
        float fitted = Math.min((float) width / imageWidth, (float) height / imageHeight);
        // For a 100 by 100 view, a 200 by 100 image and zoom 2: fitted is 0.5, the scaled width
        // 200, so the limit is 50.
        return Math.max(0f, (imageWidth * fitted * zoom(zoom) - width) / 2f);
    }
}
