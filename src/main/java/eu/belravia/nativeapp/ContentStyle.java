/*
 * Builds and styles the content views of a themed screen: text views, tinted panels, buttons, icon
 * buttons, tabs, dividers and section headers, plus custom drawables and two self-measuring
 * layouts. Most helpers start from a base widget made by ThemeWidgets or UiKit and then overwrite
 * its size, padding, color or background, so the later call always wins. For example, the Button
 * overload creates through UiKit, restyles through button(Button, …), and section then changes the
 * padding, color and background again. Colors come from a ThemePalette, and derived tones such as
 * panel, line, muted, ripple and link come from ThemeTokens.of on that palette.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContentStyle {
    /**
     * The private constructor keeps the class from being instantiated, since every helper is
     * static.
     */
    private ContentStyle() {
    }

    /**
     * Converts a size in dp to pixels. All helpers and nested classes go through this one method,
     * so they share a single conversion.
     */
    static int dp(Context context, float value) {
        return UiKit.dp(context, value);
    }

    static TextView text(
            Context context,
            ThemePalette colors,
            String value,
            int size,
            boolean bold
    ) {
        // The base view is made non-selectable here, so body has to turn selection back on after
        // calling this.
        TextView item = ThemeWidgets.text(context, colors, value, size, bold);
        item.setTextIsSelectable(false);
        // The extra spacing is 2sp turned into pixels with the current display metrics, so it
        // grows with the user's font scale; the 1.08 multiplier then stretches each line a little
        // more.
        item.setLineSpacing(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        2f,
                        context.getResources().getDisplayMetrics()
                ),
                1.08f
        );
        return item;
    }

    static TextView body(Context context, ThemePalette colors, String value) {
        // Selection is set after text() returns because text() always clears it.
        TextView item = text(context, colors, value, 16, false);
        item.setTextIsSelectable(true);
        return item;
    }

    static TextView caption(Context context, ThemePalette colors, String value) {
        TextView item = text(context, colors, value, 13, false);
        // The muted token color replaces whatever color ThemeWidgets.text set.
        item.setTextColor(ThemeTokens.of(colors).muted);
        return item;
    }

    static void add(LinearLayout root, View view, int topDp, int bottomDp) {
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the view fills the width and
        // keeps its natural height. The margins are converted from dp; at density 2, a topDp of 8
        // becomes 16px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(root.getContext(), topDp), 0, dp(root.getContext(), bottomDp));
        root.addView(view, params);
    }

    static LinearLayout panel(Context context, ThemePalette colors) {
        return ThemeWidgets.card(context, colors);
    }

    static LinearLayout feedbackPanel(Context context, ThemePalette colors, int semantic) {
        LinearLayout view = panel(context, colors);
        ThemeTokens tokens = ThemeTokens.of(colors);
        // The panel tone is blended toward the semantic color: 10% in dark themes and 5.5% in
        // light ones. The border is blended 32% toward it, giving a soft tint with a stronger
        // edge.
        int fill = ThemeTokens.blend(tokens.panel, semantic, colors.dark ? 0.10d : 0.055d);
        view.setBackground(
                UiKit.shape(
                        context,
                        fill,
                        20,
                        ThemeTokens.blend(tokens.line, semantic, 0.32d)
                )
        );
        // The computed fill is stored as an Integer tag, so other code can read the panel's real
        // background color from the view. Any earlier tag is replaced.
        view.setTag(Integer.valueOf(fill));
        return view;
    }

    static void ripple(View view, ThemePalette colors, int color, int radius, boolean stroke) {
        ThemeTokens tokens = ThemeTokens.of(colors);
        // Colors are compared as plain ints. Any color equal to the palette's surface or field is
        // swapped for its token tone, and every other color, including TRANSPARENT, passes through
        // unchanged.
        int fill = color == colors.surface
                ? tokens.panel
                : color == colors.field ? tokens.field : color;
        // The first shape is the visible background, outlined in the line color only when stroke
        // is true. The white shape of the same radius is the mask, which clips the ripple to the
        // rounded corners.
        view.setBackground(
                new RippleDrawable(
                        ColorStateList.valueOf(tokens.ripple),
                        UiKit.shape(
                                view.getContext(),
                                fill,
                                radius,
                                stroke ? tokens.line : 0
                        ),
                        UiKit.shape(view.getContext(), Color.WHITE, radius, 0)
                )
        );
    }

    static ImageView icon(Context context, ThemePalette colors, String icon, int size) {
        ImageView view = new ImageView(context);
        // Only these three keys are drawn by Glyph. Every other key is looked up in NativeIcons,
        // and both are tinted with the accent color.
        java.util.function.Predicate<String> shouldDrawCustom = key ->
                key.equals("sliders") || key.equals("edit") || key.equals("camera");
        view.setImageDrawable(
                shouldDrawCustom.test(icon)
                        ? new Glyph(icon, colors.accent)
                        : NativeIcons.get(context, icon, colors.accent)
        );
        // The icon is marked not important for accessibility, so screen readers skip it.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The square size is in dp. The params are LinearLayout ones, which match a LinearLayout
        // parent.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, size), dp(context, size)));
        return view;
    }

    static void button(Button button, ThemePalette colors, boolean primary) {
        // Runs after styleButton so the text size, minimum height and padding below override its
        // values.
        ThemeWidgets.styleButton(button, colors, primary);
        button.setTextSize(14);
        // TextView and View keep separate minimum heights and measure against both, so both are
        // set to 48dp.
        button.setMinHeight(dp(button.getContext(), 48f));
        button.setMinimumHeight(dp(button.getContext(), 48f));
        button.setPadding(
                dp(button.getContext(), 14f),
                dp(button.getContext(), 10f),
                dp(button.getContext(), 14f),
                dp(button.getContext(), 10f)
        );
    }

    static Button button(
            Context context,
            ThemePalette colors,
            String title,
            boolean primary,
            Runnable click
    ) {
        // Creates the button with its click action, then applies the shared styling.
        Button button = UiKit.button(context, colors, title, click);
        button(button, colors, primary);
        return button;
    }

    static Button iconButton(
            Context context,
            ThemePalette colors,
            String icon,
            String label,
            Runnable click
    ) {
        // The button is created with empty text, so the icon and the label set below are what
        // identify it.
        Button button = button(context, colors, "", false, click);
        button.setPadding(0, 0, 0, 0);
        java.util.function.Predicate<String> shouldDrawCustom = key ->
                key.equals("edit") || key.equals("camera") || key.equals("sliders");
        // Unlike icon(), the glyph here uses the text color instead of the accent color.
        Drawable drawable = shouldDrawCustom.test(icon) ? new Glyph(icon, colors.text) : NativeIcons.get(context, icon, colors.text);
        // The drawable is set as the foreground so the styled background and its ripple stay
        // underneath. An inset of 13dp per side leaves a 22dp icon inside a 48dp square button.
        button.setForeground(new InsetDrawable(drawable, dp(context, 13f)));
        // With no visible text, the label becomes both the content description for screen readers
        // and the long-press tooltip.
        button.setContentDescription(label);
        button.setTooltipText(label);
        return button;
    }

    static void tab(Button button, ThemePalette colors, boolean selected) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(context, 48f));
        button.setMinimumHeight(dp(context, 48f));
        button.setPadding(
                dp(context, 10f),
                dp(context, 12f),
                dp(context, 10f),
                dp(context, 12f)
        );
        // The selected tab uses the accent color and the others use the muted color. The same
        // accent color is used for the indicator line.
        button.setTextColor(selected ? colors.accent : colors.muted);
        button.setSelected(selected);
        // Clearing the state-list animator stops elevation changes on press. Clearing the
        // background tint keeps the custom background from being recolored by a theme tint.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // A ripple in the border color is drawn over a TabLine, which paints the indicator only
        // when the tab is selected. The ripple is masked to a shape with radius 10.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(colors.border),
                new TabLine(colors.accent, selected, dp(context, 3f), dp(context, 8f)),
                UiKit.shape(context, Color.WHITE, 10, 0)
        ));
    }

    static void divider(LinearLayout root, ThemePalette colors, int startMargin) {
        View view = new View(root.getContext());
        view.setBackgroundColor(colors.border);
        // The divider is a plain 1dp view that stretches to the parent's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1,
                dp(root.getContext(), 1f)
        );
        // setMargins sets the left margin, not the start margin, so the indent stays on the left
        // even in right-to-left layouts.
        params.setMargins(dp(root.getContext(), startMargin), 0, 0, 0);
        root.addView(view, params);
    }

    static View section(
            Context context,
            ThemePalette colors,
            String title,
            String action,
            Runnable click
    ) {
        // The row picks its orientation during measurement, so the params given to addView below
        // are only initial values.
        SectionRow row = new SectionRow(context);
        TextView heading = text(context, colors, title, 19, true);
        ContentAccessibility.heading(heading);
        // Width 0 with weight 1 lets the heading take the space the action button leaves in
        // horizontal mode.
        row.addView(
                heading,
                new LinearLayout.LayoutParams(0, -2, 1)
        );
        // The action button is added only for a non-empty action, so the row then has a single
        // child.
        if (action != null && !action.isEmpty()) {
            Button button = button(context, colors, action, false, click);
            button.setTextColor(ThemeTokens.of(colors).link);
            // TRANSPARENT is not remapped by ripple(), so the button has no fill and no stroke,
            // only a press ripple.
            ripple(button, colors, Color.TRANSPARENT, 10, false);
            button.setPadding(
                    dp(context, 10f),
                    dp(context, 8f),
                    dp(context, 10f),
                    dp(context, 8f)
            );
            row.addView(button, new LinearLayout.LayoutParams(-2, -2));
        }
        return row;
    }

    /**
     * Draws a stroke icon on a 24×24 design grid scaled to its bounds. Any key other than
     * "sliders" or "camera" draws the blade shape, which is what "edit" gets.
     */
    static final class Glyph extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String key;

        Glyph(String icon, int color) {
            key = icon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in grid units and is scaled with the canvas, so at 48px bounds
            // it draws 3.6px wide.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The save count lets the translate and scale below be undone exactly, without leaking
            // onto the caller's canvas.
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            if (key.equals("sliders")) {
                for (int index = 0; index < 3; index++) {
                    // The rows sit at y 5, 12 and 19, with their knobs at x 8, 15 and 8. Each line
                    // stops 2 units short of the knob on both sides, leaving room for the radius-2
                    // circle.
                    float y = 5f + index * 7f;
                    float x = index == 1 ? 15f : 8f;
                    canvas.drawLine(3f, y, x - 2f, y, paint);
                    canvas.drawLine(x + 2f, y, 21f, y, paint);
                    canvas.drawCircle(x, y, 2f, paint);
                }
            } else if (key.equals("camera")) {
                Path body = new Path();
                body.moveTo(3f, 7f);
                body.lineTo(7f, 7f);
                body.lineTo(9f, 4f);
                body.lineTo(15f, 4f);
                body.lineTo(17f, 7f);
                body.lineTo(21f, 7f);
                body.lineTo(21f, 20f);
                body.lineTo(3f, 20f);
                body.close();
                canvas.drawPath(body, paint);
                canvas.drawCircle(12f, 13f, 4f, paint);
            } else {
                Path blade = new Path();
                blade.moveTo(4f, 16f);
                blade.lineTo(16f, 4f);
                blade.lineTo(20f, 8f);
                blade.lineTo(8f, 20f);
                blade.lineTo(3f, 21f);
                blade.close();
                canvas.drawPath(blade, paint);
                canvas.drawLine(13f, 7f, 17f, 11f, paint);
            }
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Stroked icons leave most pixels transparent, so the drawable reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    static final class TabLine extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean selected;
        final int height;
        final int inset;

        TabLine(int color, boolean selected, int height, int inset) {
            paint.setColor(color);
            this.selected = selected;
            this.height = height;
            this.inset = inset;
        }

        @Override
        public void draw(Canvas canvas) {
            // An unselected tab draws nothing, so only the ripple shows on press.
            if (!selected) {
                return;
            }
            Rect bounds = getBounds();
            // The height and inset are already in pixels. Because the corner radius equals the bar
            // height, both ends come out fully rounded.
            canvas.drawRoundRect(
                    bounds.left + inset,
                    bounds.bottom - height,
                    bounds.right - inset,
                    bounds.bottom,
                    height,
                    height,
                    paint
            );
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    static final class SectionRow extends LinearLayout {
        SectionRow(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        // Stacks the action under the title when both don't fit on one line or text is scaled up.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is clamped at 0 so padding wider than the spec cannot give a negative
            // width.
            int available = Math.max(
                    0,
                    MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
            );
            // The heading must be the first child. With no children, getChildAt(0) is null and the
            // measure call would throw.
            View title = getChildAt(0);
            // Measuring with no limits gives the title's natural one-line width, which is what the
            // fit test needs.
            title.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            boolean stack = false;
            if (getChildCount() > 1) {
                View action = getChildAt(1);
                action.measure(
                        MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                // A font scale of 1.4 or more always stacks the row. Otherwise it stacks when the
                // title, the action and a 12dp gap exceed the width. At density 2 with 300px
                // available, a 200px title and a 100px action need 324px, so the row stacks.
                stack = getResources().getConfiguration().fontScale >= 1.4f
                        || title.getMeasuredWidth() + action.getMeasuredWidth()
                        + dp(getContext(), 12f) > available;
            }
            setOrientation(stack ? VERTICAL : HORIZONTAL);
            // The params are rewritten on every pass before super.onMeasure, so the LinearLayout
            // measures with the layout chosen here.
            LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
            // When stacked, the title spans the full width with no weight. Otherwise width 0 with
            // weight 1 makes it fill whatever the action leaves.
            titleParams.width = stack ? -1 : 0;
            titleParams.weight = stack ? 0f : 1f;
            titleParams.height = -2;
            if (getChildCount() > 1) {
                LayoutParams actionParams =
                        (LayoutParams) getChildAt(1).getLayoutParams();
                actionParams.width = stack ? -1 : -2;
                actionParams.topMargin = stack ? dp(getContext(), 8f) : 0;
                // Horizontal mode separates the two views with a 12dp start gap. Stacked mode uses
                // an 8dp top gap instead.
                actionParams.setMarginStart(stack ? 0 : dp(getContext(), 12f));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static final class CoverArt extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ThemePalette colors;

        CoverArt(ThemePalette colors) {
            this.colors = colors;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            paint.setStyle(Paint.Style.FILL);
            // The gradient runs diagonally from the ownBubble color at the top-left to the surface
            // color at the bottom-right.
            paint.setShader(
                    new LinearGradient(
                            0,
                            0,
                            width,
                            height,
                            colors.ownBubble,
                            colors.surface,
                            Shader.TileMode.CLAMP
                    )
            );
            canvas.drawRect(bounds, paint);
            // The shader is cleared so the circles below use the solid accent color instead of the
            // gradient.
            paint.setShader(null);
            paint.setColor(colors.accent);
            // The alpha is set after setColor because setColor also replaces the paint's alpha
            // with the color's own.
            paint.setAlpha(18);
            canvas.drawCircle(width * 0.83f, height * 0.25f, height * 0.82f, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is one-three-hundredth of the width but never under 1px, so a 900px-wide
            // cover draws 3px rings.
            paint.setStrokeWidth(Math.max(1f, width / 300f));
            paint.setAlpha(48);
            // The three rings share one center and have radii of 0.42, 0.66 and 0.90 of the
            // height.
            for (int index = 0; index < 3; index++) {
                canvas.drawCircle(
                        width * 0.82f,
                        height * 0.18f,
                        height * (0.42f + index * 0.24f),
                        paint
                );
            }
            // The alpha and style are reset so the next draw starts from the same fill state.
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    static final class RatioFrame extends FrameLayout {
        final float ratio;
        final int minimum;

        RatioFrame(Context context, float ratio, int minimum) {
            super(context);
            this.ratio = ratio;
            this.minimum = minimum;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is the width divided by the ratio, but never below the minimum, which is
            // in dp. A width of 1080 with a ratio of 1.8 gives 600px; with a 160dp minimum at
            // density 3, that is 480px, so 600 wins.
            int height = Math.max(
                    dp(getContext(), minimum),
                    Math.round(width / ratio)
            );
            // Only an AT_MOST spec caps the height. With EXACTLY or UNSPECIFIED, the computed
            // height replaces the parent's value.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // The children are always measured against an exact height, so the frame keeps its
            // ratio whatever they request.
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }
    }
}
