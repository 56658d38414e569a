/*
 * Static helpers that normalize media data for playback: the media kind, an absolute https
 * address, a display title, a player height that keeps the video aspect ratio, a time label, and a
 * clamped seek position.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.util.Locale;

final class MediaPolicy {
    static String kind(String value) {
        String clean = ContentPolicy.plain(value).toLowerCase(Locale.ROOT);
        return clean.equals("audio") || clean.equals("video") ? clean : "";
    }

    /**
     * Resolves value against base plus a slash; the result must be https with a non-empty host, no
     * user info and no fragment, otherwise "" is returned, as it is for empty or
     * over-8192-character input and any parse error.
     */
    static String https(String value, String base) {
        if (ContentPolicy.plain(value).isEmpty() || value.length() > 8192) return "";
        try {
            URI resolved = URI.create(base + "/").resolve(value.trim());
            if (!"https".equalsIgnoreCase(resolved.getScheme()) || resolved.getHost() == null
                    || resolved.getUserInfo() != null || resolved.getHost().isEmpty()
                    || resolved.getFragment() != null) return "";
            return resolved.toASCIIString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static String title(String value, String kind) {
        String clean = ContentPolicy.plain(value);
        // Blank text, the word null in any case, and bare http or https addresses are replaced by
        // a default title for the kind.
        if (clean.isEmpty() || clean.equalsIgnoreCase("null")
                || clean.matches("(?i)^https?://.*")) {
            return "video".equals(kind) ? "Відео" : "Аудіо";
        }
        return clean;
    }

    static int videoHeight(int width, int maximum, int videoWidth, int videoHeight) {
        int safeMaximum = Math.max(1, maximum);
        int safeWidth = Math.max(1, width);
        double ratio = videoWidth > 0 && videoHeight > 0
            ? videoWidth / (double) videoHeight : 16.0 / 9.0;
        // Falls back to 16:9 when the video size is unknown; a 360 wide view of a 1920 × 1080
        // video gives round(202.5) = 203, capped at maximum and never below 1.
        return (int) Math.max(1, Math.min(safeMaximum, Math.round(safeWidth / ratio)));
    }

    static String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        // 3725000 ms gives "1:02:05"; 65000 ms gives "1:05"; negative values show as "0:00".
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d",
            seconds / 3600, (seconds / 60) % 60, seconds % 60)
            : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static boolean hasKnownDuration(long duration) {
        return duration > 0;
    }

    static long seek(long position, long duration) {
        // Clamps position to 0..duration, with a negative duration treated as 0, so any seek is at
        // 0 then.
        return Math.max(0, Math.min(Math.max(0, duration), position));
    }
}
