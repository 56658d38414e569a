/*
 * Builds the theme settings screen: two mode buttons ("auto" and "account"), then a grid with one
 * card for each ThemeTokens.KEYS entry, each drawn in that theme's light palette with a small
 * preview. A tap on a button or card passes its key to choose. The screen holds no selection state
 * of its own, so the caller must render again with the new selected value to show the change.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeThemePicker {
    private NativeThemePicker() {
    }

    /**
     * The current palette styles the heading and the mode buttons. Whichever mode or theme key
     * equals selected gets a check mark and the selected state.
     */
    static View render(Context c, ThemePalette current, String selected, Consumer<String> choose) {
        LinearLayout root = UiKit.column(c);
        UiKit.add(root, ThemeWidgets.text(c, current, "Теми та кольори", 25, true));
        TextView description = ThemeWidgets.text(c, current, "Єдине оформлення для всіх розділів додатка", 14, false);
        description.setTextColor(current.muted);
        UiKit.add(root, description);
        for (String mode : new String[]{"auto", "account"}) {
            String label = mode.equals("auto") ? "Як у телефоні" : "Як у моєму профілі на сайті";
            Button b = ThemeWidgets.button(c, current, (mode.equals(selected) ? "✓  " : "") + label, () -> choose.accept(mode));
            b.setSelected(mode.equals(selected));
            ThemeWidgets.styleButton(b, current, mode.equals(selected));
            UiKit.add(root, b);
        }
        // Cards sit one per row when the screen is under 360dp wide or the font scale is at least
        // 1.4, and two per row otherwise.
        boolean narrow = c.getResources().getDisplayMetrics().widthPixels / c.getResources().getDisplayMetrics().density < 360
                || c.getResources().getConfiguration().fontScale >= 1.4f;
        int columns = narrow ? 1 : 2;
        for (int start = 0; start < ThemeTokens.KEYS.length; start += columns) {
            LinearLayout grid = new LinearLayout(c);
            for (int i = start; i < Math.min(start + columns, ThemeTokens.KEYS.length); i++) {
                String key = ThemeTokens.KEYS[i];
                // Each card previews its theme resolved as "light", whatever palette is current.
                ThemePalette palette = ThemePalette.resolve(key, "light", false);
                ThemeTokens tp = ThemeTokens.of(palette);
                boolean active = key.equals(selected);
                LinearLayout card = UiKit.column(c);
                card.setBackground(UiKit.shape(c, tp.panel, 18, active ? palette.accent : tp.line));
                card.setForeground(tileInteraction(c, palette));
                card.setClipToOutline(true);
                card.setFocusable(true);
                card.setSelected(active);
                card.setOnClickListener(v -> choose.accept(key));
                card.setContentDescription(ThemeTokens.name(key) + (active ? ". Вибрано" : ". Застосувати тему"));
                card.addView(sample(c, palette), new LinearLayout.LayoutParams(-1, UiKit.dp(c, 116f)));
                TextView name = ThemeWidgets.text(c, palette, (active ? "✓  " : "") + ThemeTokens.name(key), 15, true);
                name.setTextIsSelectable(false);
                name.setPadding(UiKit.dp(c, 12f), UiKit.dp(c, 12f), UiKit.dp(c, 12f), UiKit.dp(c, 4f));
                card.addView(name);
                TextView hint = ThemeWidgets.text(c, palette, ThemeTokens.description(key), 12, false);
                hint.setTextIsSelectable(false);
                hint.setTextColor(tp.muted);
                hint.setPadding(UiKit.dp(c, 12f), 0, UiKit.dp(c, 12f), UiKit.dp(c, 14f));
                card.addView(hint);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // Every card has 6dp above and below. In a two-column row the first card gets a
                // 6dp end margin and the second a 6dp start margin, leaving 12dp between them.
                params.setMargins(i == start ? 0 : UiKit.dp(c, 6f), UiKit.dp(c, 6f), i == start && columns > 1 ? UiKit.dp(c, 6f) : 0, UiKit.dp(c, 6f));
                grid.addView(card, params);
            }
            root.addView(grid, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    /**
     * Draws a 3dp outline when the card is focused or pressed, using the accent passed through
     * ThemeTokens.readable against the panel with a 3.1 target. The empty state set is added last
     * because StateListDrawable uses the first entry that matches.
     */
    private static Drawable tileInteraction(Context c, ThemePalette palette) {
        ThemeTokens tp = ThemeTokens.of(palette);
        int focus = ThemeTokens.readable(palette.accent, tp.panel, 3.1);
        StateListDrawable states = new StateListDrawable();
        for (int state : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}) {
            GradientDrawable outline = UiKit.shape(c, Color.TRANSPARENT, 18, 0);
            outline.setStroke(UiKit.dp(c, 3f), focus);
            states.addState(new int[]{state}, outline);
        }
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    static View sample(Context c, ThemePalette p) {
        return new Sample(c, p);
    }

    /**
     * Draws a decorative miniature of the app in the palette's colours and hides it from
     * accessibility services.
     */
    private static final class Sample extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ThemePalette p;
        final ThemeTokens t;
        Sample(Context c, ThemePalette palette) {
            super(c);
            p = palette;
            t = ThemeTokens.of(palette);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        void rect(Canvas c, float l, float top, float r, float b, float radius, int color) {
            paint.setColor(color);
            c.drawRoundRect(l, top, r, b, radius, radius, paint);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Drawing uses a 180x116 design space scaled separately on each axis, so the mock
            // stretches rather than keeping its aspect ratio. The card gives it a 116dp height.
            float sx = getWidth() / 180f;
            int save = c.save();
            c.scale(sx, getHeight() / 116f);
            c.drawColor(p.background);
            // Draws, in order: a header bar with an accent dot and two text lines, then a panel
            // with a field, an incoming message, an own bubble and an accent button.
            rect(c, 10, 9, 170, 34, 8, t.panel);
            paint.setColor(p.accent);
            c.drawCircle(23, 21, 5, paint);
            rect(c, 35, 17, 112, 21, 2, p.text);
            rect(c, 35, 25, 80, 28, 1, p.muted);
            rect(c, 10, 42, 170, 106, 10, t.panel);
            rect(c, 19, 51, 160, 65, 6, t.field);
            rect(c, 27, 57, 94, 60, 1, p.muted);
            rect(c, 19, 73, 108, 84, 5, p.surface);
            rect(c, 27, 78, 90, 80, 1, p.text);
            rect(c, 71, 88, 161, 99, 5, p.ownBubble);
            rect(c, 82, 93, 149, 95, 1, p.ownText);
            rect(c, 19, 89, 48, 100, 5, p.accent);
            rect(c, 27, 94, 40, 96, 1, p.primaryText);
            // Undoes the scale so that later drawing by the framework is not scaled.
            c.restoreToCount(save);
        }
    }
}
