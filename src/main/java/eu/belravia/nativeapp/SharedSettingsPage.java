/*
 * Builds a full-screen settings page in code: a fixed header with a back button above a scrolling
 * column holding an intro card, two titled cards of tappable rows, and a footer showing the
 * version. The constructor picks a light or dark palette into the color fields first, and then the
 * small builders (label, icon, shape, pressable, section, card, row) read those fields while
 * assembling views. The page never acts on its own. Every tap is forwarded to one method of the
 * Actions callback it was given. The nested Icon drawable draws each glyph as strokes on a 24-unit
 * grid.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Meant to be laid over other content: the root is clickable and focusable, so taps and focus stop
 * here instead of reaching the views beneath.
 */
public final class SharedSettingsPage extends FrameLayout {
    /**
     * Each method is bound to exactly one tappable element: closed to the header back button, and
     * each of the others to one row built by the constructor.
     */
    public interface Actions {
        void permissions();
        void diagnostics();
        void panels();
        void center();
        void updates();
        void refresh();
        void browser();
        void closed();
    }

    private final Activity activity;
    /**
     * Palette in ARGB ints, fixed once by the dark flag; every builder method reads these, so they
     * must be assigned before any of them runs.
     */
    private final int background;
    private final int surface;
    private final int text;
    private final int muted;
    private final int accent;
    private final int accentSurface;
    private final int divider;
    private final int ripple;

    public SharedSettingsPage(Activity activity, boolean dark, String version, Actions actions) {
        super(activity);
        this.activity = activity;
        background = dark ? 0xff151b20 : 0xfff4f5f8;
        surface = dark ? 0xff202a35 : 0xffffffff;
        text = dark ? 0xfff1f5fc : 0xff17233a;
        muted = dark ? 0xffb0bed0 : 0xff65748b;
        accent = dark ? 0xff8bb7ff : 0xff245fd6;
        accentSurface = dark ? 0xff283e5b : 0xffeaf1ff;
        divider = dark ? 0xff344252 : 0xffedf0f5;
        // Only ripple has a partial alpha byte, so press feedback tints the surface instead of
        // hiding it; it is used solely by pressable.
        ripple = dark ? 0x228bb7ff : 0x15245fd6;

        // A clickable view consumes touch events, so taps on empty areas of the page do not fall
        // through to whatever is drawn underneath.
        setBackgroundColor(background);
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // Vertical root: the header keeps its natural height, and the scroll view below gets the
        // rest through weight 1 with zero height.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(activity);
        // Stretches short content to the viewport height so the background and footer placement
        // stay consistent.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // No top padding, because the header already supplies spacing; the bottom 24dp keeps the
        // footer clear of the screen edge when scrolled to the end.
        content.setPadding(dp(20), 0, dp(20), dp(24));
        scroll.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(12), dp(20), dp(12));
        ImageButton back = new ImageButton(activity);
        back.setImageDrawable(new Icon(Icon.BACK, text));
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setBackground(pressable(surface, 16));
        back.setContentDescription("Назад до сайту");
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setFocusable(true);
        back.setOnClickListener(view -> actions.closed());
        // 48dp square keeps the touch target at the usual Android minimum; FIT_CENTER with 12dp
        // padding draws the 24-unit icon in the inner 24dp.
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label("Налаштування", 24, text, true);
        // setAccessibilityHeading exists only from API 28, so older devices simply skip marking
        // the title as a heading.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        // Zero width with weight 1 lets the title take all width left after the back button and
        // its 14dp gap.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(14);
        header.addView(title, titleParams);
        root.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(18), dp(18), dp(18), dp(18));
        hero.setBackground(shape(accentSurface, 22));
        LinearLayout heroTop = new LinearLayout(activity);
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        heroTop.addView(icon(Icon.SETTINGS, accent, 26), new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView heroTitle = label("Ваш застосунок", 18, text, true);
        LinearLayout.LayoutParams heroTitleParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        heroTitleParams.leftMargin = dp(10);
        heroTop.addView(heroTitle, heroTitleParams);
        hero.addView(heroTop, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView heroText = label("Дозволи, сповіщення та зручний вигляд застосунку — в одному місці.", 14, muted, false);
        heroText.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams heroTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        heroTextParams.topMargin = dp(10);
        hero.addView(heroText, heroTextParams);
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        heroParams.topMargin = dp(10);
        content.addView(hero, heroParams);

        // Within each card only the first row passes false for withDivider, so lines appear
        // between rows and never above the first one.
        section(content, "Дозволи та зв’язок");
        LinearLayout permissions = card();
        row(permissions, Icon.SHIELD, "Дозволи телефона", "Статус дозволів і системні налаштування Android", actions::permissions, false);
        row(permissions, Icon.STATUS, "Стан застосунку", "Підключення та готовність сповіщень", actions::diagnostics, true);
        content.addView(permissions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        section(content, "Застосунок");
        LinearLayout app = card();
        row(app, Icon.PANELS, "Панелі та меню", "Налаштуйте навігацію на сайті", actions::panels, false);
        row(app, Icon.GRID, "Центр застосунку", "Ваші пристрої та завантаження", actions::center, true);
        row(app, Icon.REFRESH, "Перевірити оновлення", "Автоперевірка при вході та автоматичне завантаження", actions::updates, true);
        row(app, Icon.REFRESH, "Оновити сторінку", "Завантажити поточну сторінку знову", actions::refresh, true);
        row(app, Icon.EXTERNAL, "Відкрити у браузері", "Продовжити з поточної сторінки", actions::browser, true);
        content.addView(app, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A null version shows a fallback word instead of the text "null".
        TextView footer = label("Свої для Android\nВерсія " + (version == null ? "невідомо" : version), 12, muted, false);
        footer.setGravity(Gravity.CENTER);
        footer.setLineSpacing(dp(5), 1f);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(26);
        content.addView(footer, footerParams);
    }

    /**
     * Converts density-independent units to pixels, rounding to nearest; for example, at density
     * 2.75, dp(20) is 20 × 2.75 = 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize(float) is in scaled pixels, so sizes follow the user's font scale. Bold is done
     * by choosing the medium font family with a NORMAL style. Font padding is off so the margins
     * set here control the spacing exactly.
     */
    private TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * The minimum size only sets a floor; callers fix the real size through layout params. Icons
     * are hidden from accessibility because the surrounding row or button carries the description.
     */
    private ImageView icon(int kind, int color, int sizeDp) {
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new Icon(kind, color));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setMinimumWidth(dp(sizeDp)); icon.setMinimumHeight(dp(sizeDp));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The first shape is the visible background. The second acts as the ripple mask, so its white
     * fill only marks the area, keeping the ripple inside the same rounded corners.
     */
    private Drawable pressable(int color, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(ripple), shape(color, radiusDp), shape(0xffffffff, radiusDp));
    }

    /**
     * The parent is the scrolling content column; the 24dp top margin separates each heading from
     * the card above it.
     */
    private void section(LinearLayout parent, String value) {
        TextView view = label(value, 14, muted, true);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(24); params.bottomMargin = dp(10); params.leftMargin = dp(4);
        parent.addView(view, params);
    }

    /**
     * Clipping to the rounded background outline trims the rows' square press ripples at the
     * card's 22dp corners; the 1dp elevation gives a faint shadow.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(shape(surface, 22));
        card.setClipToOutline(true);
        card.setElevation(dp(1));
        return card;
    }

    /**
     * Appends one tappable row to card, preceded by a divider when withDivider is true. The
     * divider's 74dp left inset equals 16dp row padding + 44dp icon box + 14dp text margin, so the
     * line starts under the text column.
     */
    private void row(LinearLayout card, int iconKind, String title, String summary, Runnable action, boolean withDivider) {
        if (withDivider) {
            View line = new View(activity); line.setBackgroundColor(divider);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
            lineParams.leftMargin = dp(74); lineParams.rightMargin = dp(16); card.addView(line, lineParams);
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(14), dp(16));
        // Rows are at least 88dp tall, so a one-line summary still gives a large target; longer
        // text can grow the row.
        row.setMinimumHeight(dp(88));
        row.setBackground(pressable(surface, 16));
        row.setContentDescription(title + ". " + summary);
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        // Announce the row as a button to accessibility services
        row.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        // The box is 44dp with 10dp padding on each side, leaving 44 − 20 = 24dp for the glyph
        // itself.
        ImageView symbol = icon(iconKind, accent, 24);
        symbol.setPadding(dp(10), dp(10), dp(10), dp(10));
        symbol.setBackground(shape(accentSurface, 14));
        row.addView(symbol, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        TextView titleView = label(title, 16, text, true);
        titleView.setLineSpacing(dp(2), 1f);
        labels.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView summaryView = label(summary, 13, muted, false);
        summaryView.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(5); labels.addView(summaryView, summaryParams);
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        labelsParams.leftMargin = dp(14); row.addView(labels, labelsParams);
        // Trailing chevron in the muted color, 18dp square with an 8dp gap from the text.
        ImageView chevron = icon(Icon.CHEVRON, muted, 18);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(18), dp(18));
        chevronParams.leftMargin = dp(8); row.addView(chevron, chevronParams);
        card.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // Stroke icons drawn on a 24x24 grid, scaled to the bounds
    private static final class Icon extends Drawable {
        /**
         * Kind codes select a branch in draw; a value outside these draws nothing.
         */
        static final int BACK = 0, SETTINGS = 1, SHIELD = 2, STATUS = 3, PANELS = 4, GRID = 5,
            REFRESH = 6, EXTERNAL = 7, CHEVRON = 8;
        /**
         * Each instance owns its paint, so setAlpha and setColorFilter change only this icon.
         */
        private final int kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(int kind, int color) {
            this.kind = kind;
            // Stroke width is in grid units and scales with the canvas: at 48 px bounds the unit
            // is 2, giving a 3.6 px line.
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            // Saved state is restored at the end, so the translate and scale never leak to the
            // caller's canvas.
            int state = canvas.save();
            // Fits a centered square into the bounds. For example, 60×40 bounds give size 40, a
            // shift of 10 px right and 0 down, and unit 40/24.
            float size = Math.min(getBounds().width(), getBounds().height());
            canvas.translate(getBounds().left + (getBounds().width() - size) / 2,
                getBounds().top + (getBounds().height() - size) / 2);
            float unit = size / 24f; canvas.scale(unit, unit);
            switch (kind) {
                case BACK: path(canvas, 15,5, 8,12, 15,19); break;
                case SETTINGS:
                    canvas.drawCircle(12,12,6.3f,paint); canvas.drawCircle(12,12,2.1f,paint);
                    // Eight ticks at 45° steps around the center; each rotation is undone before
                    // the next so the angles do not accumulate.
                    for (int i=0;i<8;i++) { int saved=canvas.save(); canvas.rotate(i*45, 12,12); canvas.drawLine(12,3,12,5.3f,paint); canvas.restoreToCount(saved); }
                    break;
                case SHIELD: path(canvas, 12,3, 20,6, 19,14, 16,18, 12,21, 8,18, 5,14, 4,6, 12,3);
                    path(canvas, 8.5f,12, 11,14.5f, 15.8f,9.5f); break;
                case STATUS: canvas.drawCircle(12,12,8.5f,paint); path(canvas, 6.5f,12, 9.5f,12, 11,8, 13,16, 15,12, 17.5f,12); break;
                case PANELS: canvas.drawRoundRect(3,4,21,20,2,2,paint); canvas.drawLine(3,9,21,9,paint); canvas.drawLine(9,9,9,20,paint); break;
                case GRID: canvas.drawRoundRect(3,3,10,10,1.5f,1.5f,paint); canvas.drawRoundRect(14,3,21,10,1.5f,1.5f,paint);
                    canvas.drawRoundRect(3,14,10,21,1.5f,1.5f,paint); canvas.drawRoundRect(14,14,21,21,1.5f,1.5f,paint); break;
                // Android measures angles clockwise from 3 o'clock, so the arc runs from 45° to
                // 330°, leaving a 75° gap on the right where the arrowhead near the top right
                // corner sits.
                case REFRESH: canvas.drawArc(4,4,20,20,45,285,false,paint); path(canvas, 20,3, 20,9, 14,9); break;
                case EXTERNAL: path(canvas, 11,4, 5,4, 4,5, 4,19, 5,20, 19,20, 20,19, 20,13);
                    path(canvas, 14,3, 21,3, 21,10); canvas.drawLine(21,3,11,13,paint); break;
                case CHEVRON: path(canvas, 9,5, 16,12, 9,19); break;
            }
            canvas.restoreToCount(state);
        }

        // Draws a polyline through consecutive x,y pairs
        private void path(Canvas canvas, float... values) {
            // Values must hold an even count of at least two; an odd count reads one past the end
            // of the array.
            Path path = new Path(); path.moveTo(values[0], values[1]);
            for (int i=2;i<values.length;i+=2) path.lineTo(values[i], values[i+1]);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Strokes leave most pixels uncovered, so the drawable reports itself as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The intrinsic size is 24 px; every caller sets an explicit size, so that size is what
         * the drawable is actually scaled to.
         */
        @Override public int getIntrinsicWidth() { return 24; }
        @Override public int getIntrinsicHeight() { return 24; }
    }
}
