/*
 * Derives UI color tokens from a resolved ThemePalette and keeps one instance per palette key. The
 * constructor tints the palette's surfaces toward the accent, then builds outline and text colors
 * on those surfaces. Each such color goes through readable so it reaches a contrast floor against
 * the surface it sits on. KEYS, NAMES and description supply display text per theme key.
 */
package eu.belravia.nativeapp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stable color tokens derived from an existing ThemePalette, cached per palette key.
 */
public final class ThemeTokens {
    /**
     * Keyed by palette key alone, which is enough because resolve produces the same colors for a
     * given key every time.
     */
    private static final ConcurrentHashMap<String, ThemeTokens> CACHE = new ConcurrentHashMap<>();

    public final int canvas, panel, raised, field, line, outline;
    public final int accentSoft, onAccentSoft, link, muted, ownMuted, ownLink;
    public final int ripple, highlight, disabledFill, disabledText;
    public final int success, warning, error, glow;

    public static final String[] KEYS = {
        "light", "dark", "love", "night", "powder", "aurora", "emerald", "sakura"
    };
    /**
     * Index-aligned with KEYS: NAMES[i] is the display name for KEYS[i].
     */
    public static final String[] NAMES = {
        "Світлий синій", "Темна", "Ніжний світлий", "Українська ніч",
        "Пудровий світанок", "Aurora", "Смарагдовий портал", "Скляна сакура"
    };

    public static ThemeTokens of(ThemePalette palette) {
        // The first palette seen for a key builds the entry, and later calls with that key get it
        // back without reading their own palette.
        return CACHE.computeIfAbsent(palette.key, ignored -> new ThemeTokens(palette));
    }

    public ThemeTokens(ThemePalette palette) {
        boolean dark = palette.dark;

        canvas = palette.background;
        // Order matters here. panel feeds raised, line, accentSoft and most text tokens, and field
        // feeds outline and disabledFill, so both must be set first. Dark palettes get the larger
        // tint in each pair.
        panel = blend(palette.surface, palette.accent, dark ? 0.035 : 0.025);
        raised = blend(panel, palette.accent, dark ? 0.045 : 0.018);
        field = blend(palette.field, palette.accent, dark ? 0.028 : 0.018);
        line = blend(panel, palette.muted, dark ? 0.23 : 0.20);
        // outline needs a 3.05:1 contrast against field, while the text tokens below need 4.65:1
        // against their own background.
        outline = readable(blend(field, palette.muted, 0.65), field, 3.05);

        accentSoft = blend(panel, palette.accent, dark ? 0.16 : 0.10);
        onAccentSoft = readable(palette.accent, accentSoft, 4.65);
        link = readable(palette.accent, panel, 4.65);
        muted = readable(palette.muted, raised, 4.65);
        ownMuted = readable(palette.muted, palette.ownBubble, 4.65);
        ownLink = readable(palette.accent, palette.ownBubble, 4.65);
        // These keep the accent's RGB but replace its alpha, so they tint whatever lies beneath.
        ripple = alpha(palette.accent, dark ? 0x30 : 0x1C);
        highlight = alpha(palette.accent, dark ? 0x46 : 0x2E);

        disabledFill = blend(field, panel, 0.50);
        disabledText = readable(palette.muted, disabledFill, 4.65);
        success = readable(dark ? 0xFF87DFB4 : 0xFF21724F, panel, 4.65);
        warning = readable(dark ? 0xFFFFD56A : 0xFF8B5909, panel, 4.65);
        error = readable(palette.error, panel, 4.65);
        glow = blend(palette.background, palette.accent, dark ? 0.085 : 0.075);
    }

    public static int alpha(int color, int alpha) {
        // The alpha is clamped before it replaces the top byte: 300 becomes 0xFF and -5 becomes 0.
        return ((Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF));
    }

    public static int blend(int firstColor, int secondColor, double secondFraction) {
        // Unlike ThemePalette's blend, the fraction is clamped to 0..1, so 1.2 returns
        // secondColor, always opaque.
        double amount = Math.max(0, Math.min(1, secondFraction));
        int result = 0xFF000000;
        for (int channel : new int[] {16, 8, 0}) {
            int first = (firstColor >> channel) & 0xFF;
            int second = (secondColor >> channel) & 0xFF;
            int value = (int) Math.round(first * (1 - amount) + second * amount);
            result |= value << channel;
        }
        return result;
    }

    private static double linear(int value) {
        double channel = value / 255.0;
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    public static double luminance(int color) {
        return linear((color >> 16) & 0xFF) * 0.2126
                + linear((color >> 8) & 0xFF) * 0.7152
                + linear(color & 0xFF) * 0.0722;
    }

    public static double contrast(int firstColor, int secondColor) {
        double first = luminance(firstColor);
        double second = luminance(secondColor);
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    /** Returns the nearest color to {@code ink} that reaches the requested WCAG contrast. */
    public static int readable(int ink, int background, double minimumContrast) {
        // Ink that already passes is returned unchanged. Otherwise ink moves toward black or
        // white, whichever contrasts more with the background (white on a tie), in 1% steps. The
        // first step that passes is returned, which keeps as much of the hue as possible. If none
        // passes, the pure extreme is returned.
        if (contrast(ink, background) >= minimumContrast) return ink;
        int extreme = contrast(0xFF000000, background) > contrast(0xFFFFFFFF, background)
                ? 0xFF000000 : 0xFFFFFFFF;
        for (int step = 1; step <= 100; step++) {
            int candidate = blend(ink, extreme, step / 100.0);
            if (contrast(candidate, background) >= minimumContrast) return candidate;
        }
        return extreme;
    }

    public static String name(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return NAMES[i];
        // An unknown or null key falls back to the first name, matching resolve's fallback to
        // light.
        return NAMES[0];
    }

    public static String description(String key) {
        return switch (key) {
            case "dark" -> "Графіт · м’який блакитний";
            case "love" -> "Теплий рожевий · ягідний";
            case "night" -> "Нічний синій · золото";
            case "powder" -> "Вершковий · теплий пісок";
            case "aurora" -> "Глибокий фіолетовий · бузковий";
            case "emerald" -> "Хвойний · свіжа м’ята";
            case "sakura" -> "Світла лаванда · сливовий";
            // Every unlisted key, including "light", gets the light description.
            default -> "Світлий фон · чистий синій";
        };
    }
}
