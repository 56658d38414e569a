/*
 * Turns a theme preference into a set of opaque ARGB colors. resolve reduces the preference to one
 * concrete mode and picks that mode's seven base RGB values. The private constructor makes those
 * values opaque and derives the error, primaryText, border and field colors from them. Contrast
 * uses the sRGB relative-luminance formula.
 */
package eu.belravia.nativeapp;

public final class ThemePalette {
    public final String key;
    public final boolean dark;
    public final int background, surface, text, muted, accent, error, ownBubble, ownText, primaryText, border, field;

    private ThemePalette(String key, boolean dark, int background, int surface, int text, int muted,
            int accent, int ownBubble, int ownText) {
        this.key = key;
        this.dark = dark;
        error = dark ? 0xFFFFB4AB : 0xFFB3261E;
        this.background = color(background);
        this.surface = color(surface);
        this.text = color(text);
        this.muted = color(muted);
        this.accent = color(accent);
        this.ownBubble = color(ownBubble);
        this.ownText = color(ownText);
        int accentForeground = 0xFF101828;
        // Ties go to the dark ink: white is used only when it contrasts strictly more with the
        // accent.
        primaryText = contrast(this.accent, accentForeground) >= contrast(this.accent, 0xFFFFFFFF)
                ? accentForeground : 0xFFFFFFFF;
        // border lies 16% of the way from surface toward muted, and field lies 60% from surface
        // toward background.
        border = blend(this.surface, this.muted, 0.16);
        field = blend(this.surface, this.background, 0.6);
    }

    private static int color(int rgb) {
        // Callers pass 24-bit RGB, and OR-ing in 0xFF000000 makes it fully opaque ARGB.
        return 0xFF000000 | rgb;
    }

    /**
     * Each channel is interpolated linearly, so amount 0 gives from and 1 gives to; amount is not
     * clamped here. For example, a red of 0 blended toward 255 at 0.16 gives round(40.8) = 41, and
     * the result's alpha is always 0xFF.
     */
    private static int blend(int from, int to, double amount) {
        int red = (int) Math.round(((from >> 16) & 0xFF) * (1 - amount) + ((to >> 16) & 0xFF) * amount);
        int green = (int) Math.round(((from >> 8) & 0xFF) * (1 - amount) + ((to >> 8) & 0xFF) * amount);
        int blue = (int) Math.round((from & 0xFF) * (1 - amount) + (to & 0xFF) * amount);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static double linear(int value) {
        double channel = value / 255.0;
        // Undoes the sRGB transfer curve: values up to 0.04045 lie on its linear segment, and the
        // rest use the 2.4 power curve.
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    private static double luminance(int rgb) {
        return linear((rgb >> 16) & 0xFF) * 0.2126
                + linear((rgb >> 8) & 0xFF) * 0.7152
                + linear(rgb & 0xFF) * 0.0722;
    }

    private static double contrast(int foreground, int background) {
        double first = luminance(foreground);
        double second = luminance(background);
        // The +0.05 terms keep the ratio finite for black. The result runs from 1 for equal
        // luminance to 21 for black against white, and argument order does not matter.
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    public static ThemePalette resolve(String preference, String accountTheme, boolean systemDark) {
        // "account" is replaced before the "auto" check, so an account theme of "auto" still
        // follows the system setting: ("account", "auto", true) ends as "dark". A null account
        // theme gives "light".
        String mode = preference == null ? "auto" : preference;
        if (mode.equals("account")) mode = accountTheme == null ? "light" : accountTheme;
        if (mode.equals("auto")) mode = systemDark ? "dark" : "light";
        return switch (mode) {
            case "dark" -> new ThemePalette(mode, true, 0x0E1524, 0x182335, 0xEDF2FD, 0xA6B6CC,
                    0x98B8FF, 0x233F69, 0xFFFFFF);
            case "night" -> new ThemePalette(mode, true, 0x081428, 0x112C48, 0xF4F8FF, 0xB9CDE4,
                    0xFFD56A, 0x173C63, 0xFFFFFF);
            case "emerald" -> new ThemePalette(mode, true, 0x091F1A, 0x14352C, 0xEFFBF6, 0xADCBBB,
                    0x7EE2B4, 0x214D3D, 0xEFFBF6);
            case "aurora" -> new ThemePalette(mode, true, 0x17132B, 0x2C2145, 0xFAF5FF, 0xC8BBD6,
                    0xD7ACFF, 0x3F315B, 0xFAF5FF);
            case "love" -> new ThemePalette(mode, false, 0xFFF3F7, 0xFFF9FB, 0x4B2039, 0x7D4764,
                    0xA92863, 0xF4DCE6, 0x4B2039);
            case "powder" -> new ThemePalette(mode, false, 0xFAF2EA, 0xFFFCF8, 0x493626, 0x735840,
                    0x86542A, 0xEFDAC5, 0x493626);
            case "sakura" -> new ThemePalette(mode, false, 0xF8F1FC, 0xFFFBFF, 0x442650, 0x73557F,
                    0x824099, 0xEAD9F1, 0x442650);
            // Any unmatched mode gets the light palette under key "light", so key only ever holds
            // one of the eight listed names.
            default -> new ThemePalette("light", false, 0xF3F5FA, 0xFFFFFF, 0x162139, 0x4C5C74,
                    0x245AE4, 0xDDE9FF, 0x162139);
        };
    }
}
