/*
 * Sets the rules for media messages: the upload size cap, duration bounds for voice and round
 * video, the accepted generated file names, the MIME type for each extension, and the display
 * kind.
 */
package eu.belravia.nativeapp;

import java.util.Locale;

final class NativeMailMediaPolicy {
    static final long MAX_BYTES = 10L * 1024L * 1024L;

    static long limit(long serverLimit) {
        // A server limit above 10 MiB is capped; for example, 20 MiB becomes 10 MiB and 2 MiB
        // stays 2 MiB. A limit of zero or below falls back to 10 MiB.
        return serverLimit > 0L ? Math.min(serverLimit, MAX_BYTES) : MAX_BYTES;
    }

    static long durationLimit(String kind) {
        // Round video may last up to 60 seconds; every other kind may last up to 300 seconds.
        return "round_video".equals(kind) ? 60_000L : 300_000L;
    }

    static boolean durationAllowed(String kind, long durationMs) {
        // Only voice and round_video pass, and only from 250 ms up to their kind's limit
        // inclusive.
        return ("voice".equals(kind) || "round_video".equals(kind))
            && durationMs >= 250L && durationMs <= durationLimit(kind);
    }

    static boolean fileNameAllowed(String name) {
        // Only exact generated names are accepted, each with 32 lowercase hex characters and the
        // extension fixed per prefix.
        return name != null && name.matches("(?:voice-[a-f0-9]{32}\\.m4a|photo-[a-f0-9]{32}\\.jpg|round-video-[a-f0-9]{32}\\.mp4)");
    }

    static String mime(String fileName) {
        if (fileName == null) return "application/octet-stream";
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".m4a")) return "audio/mp4";
        if (name.endsWith(".mp4")) return "video/mp4";
        return name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    static String kind(String mimeType, String name, String messageKind) {
        // The message kind takes priority over MIME type and name. After it, image is checked
        // first, then audio, then video, so an "audio/..." MIME type with a ".jpg" name returns
        // image.
        if ("voice".equals(messageKind)) return "audio";
        if ("round_video".equals(messageKind)) return "video";
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String file = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (mime.startsWith("image/") || file.matches(".*\\.(?:jpg|jpeg|png|webp|gif)$")) return "image";
        if (mime.startsWith("audio/") || file.matches(".*\\.(?:mp3|m4a|aac|ogg|oga|opus|wav|flac)$")) return "audio";
        if (mime.startsWith("video/") || file.matches(".*\\.(?:mp4|webm|mov|m4v|ogv)$")) return "video";
        return "file";
    }
}
