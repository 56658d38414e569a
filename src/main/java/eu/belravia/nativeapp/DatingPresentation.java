package eu.belravia.nativeapp;

import java.util.Locale;

/** Small invariant rules for the Dating information architecture. */
final class DatingPresentation {
    private DatingPresentation() {}

    /** A location must never be a URL, route, credential, or free-form contact. */
    static String place(String value) {
        String candidate = value == null ? "" : value.trim();
        String low = candidate.toLowerCase(Locale.ROOT);
        // A match blanks the whole value instead of stripping the offending part.
        if (candidate.contains("@") || low.contains("://") || low.contains("www.")
                || low.startsWith("mailto:")) return "";
        for (int i = 0; i < candidate.length(); i++) if (Character.isISOControl(candidate.charAt(i))) return "";
        return candidate;
    }

    /** Public display identity only; internal ids/emails are not eligible for UI. */
    static String name(String value) {
        String candidate = place(ContentPolicy.plain(value));
        // "Анкета" stands in whenever filtering leaves nothing.
        return candidate.isEmpty() ? "Анкета" : candidate;
    }

    /** Spreads any spare usable width evenly across the tabs. */
    static int[] tabWidths(int usable, int[] natural, int spacing) {
        int[] widths = natural.clone();
        // The sum is kept in long so large widths cannot overflow. Negative spacing and negative
        // widths count as 0.
        long total = (long) Math.max(0, spacing) * Math.max(0, widths.length - 1);
        for (int i = 0; i < widths.length; i++) { widths[i] = Math.max(0, widths[i]); total += widths[i]; }
        // When natural widths already fill or exceed the usable width, they come back unchanged
        // apart from clamping negatives.
        if (widths.length == 0 || total >= usable) return widths;
        int extra = (int) (usable - total);
        // The remainder goes to the leading tabs, e.g. usable 100, total 90 and 3 tabs give extra
        // 10, so the tabs grow by 4, 3 and 3.
        for (int i = 0; i < widths.length; i++) widths[i] += extra / widths.length + (i < extra % widths.length ? 1 : 0);
        return widths;
    }

    /** Preferred photo height for a given width, clamped to a fixed range. */
    static int preferredPhoto(int width) { return Math.max(144, Math.min(440, Math.round(Math.max(0, width) * 1.18f))); }

    /** Fits the photo into the remaining viewport and reports whether scrolling is needed. */
    static PhotoLayout photoLayout(int viewport, int reserved, int width, int compactMinimum) {
        int minimum = Math.max(1, compactMinimum), preferred = Math.max(minimum, preferredPhoto(width));
        long room = Math.max(0, (long) viewport - Math.max(0, reserved));
        // If the room is below the minimum, the preferred height is kept and the view scrolls
        // instead of squeezing. E.g. viewport 800, reserved 500 and width 300 give 300 room
        // against 354 preferred, so the height is 300 with no scroll.
        int height = room >= minimum ? (int) Math.min((long) preferred, room) : preferred;
        return new PhotoLayout(height, (long) Math.max(0, reserved) + height > viewport);
    }

    /** Short stable labels; the tab identity stays separate from wrapped display text. */
    static String tabLabel(String tab, String fallback) {
        if (tab == null) return fallback;
        switch (tab) {
            case "discover": return "Для вас";
            case "matches": return "Пари";
            case "likes": return "Лайки";
            case "favorites": return "Обране";
            case "views": return "Гості";
            default: return fallback;
        }
    }

    static final class PhotoLayout {
        final int height; final boolean scrollRequired;
        PhotoLayout(int height, boolean scrollRequired){this.height=height;this.scrollRequired=scrollRequired;}
    }
}
