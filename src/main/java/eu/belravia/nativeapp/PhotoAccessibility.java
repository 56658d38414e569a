/*
 * Builds screen-reader text for a photo from its position and its plain-text caption, and maps a
 * load status to a short spoken state.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;

/** TalkBack descriptions derived from user text; screen readers must not guess image pixels. */
final class PhotoAccessibility {
    private PhotoAccessibility() {}

    static String description(JSONObject photo, int position, int total) {
        String caption = photo == null ? "" : ContentPolicy.plain(photo.optString("text"));
        // Tags and runs of whitespace are removed from the caption.
        caption = caption.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        // Counts code points, so a cut never splits a surrogate pair; captions over 240 code
        // points are shortened to 240 plus an ellipsis.
        if (caption.codePointCount(0, caption.length()) > 240) {
            int end = caption.offsetByCodePoints(0, 240);
            caption = caption.substring(0, end) + "…";
        }
        // The position is zero-based: 0 of 3 reads as photo 1 of 3.
        return "Фото " + (position + 1) + " з " + total
            + (caption.isEmpty() ? "" : ". " + caption);
    }

    /** Short status wording for accessibility announcements. */
    static String state(String status, boolean hasImage) {
        // Any non-empty status beginning with this prefix means loading; any other non-empty
        // status means failure.
        if (status != null && status.startsWith("Завантаження")) return "Завантаження фото";
        if (status != null && !status.isEmpty()) return
            "Фото недоступне. Повторити завантаження — натисніть фото або відкрийте меню";
        return hasImage ? "Фото завантажено" : "";
    }
}
