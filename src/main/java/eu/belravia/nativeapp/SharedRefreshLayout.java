/*
 * Wraps a WebView in a pull-to-refresh layer that draws a floating pill indicator above the page.
 * On ACTION_DOWN a SharedRefreshGesture is begun, and the Host is asked whether a pull may start
 * at the normalized touch point; its answer is posted back to the UI thread and passed to
 * gesture.decide. Moves that the gesture accepts make the layout intercept the stream from the
 * WebView. An accepted release sets refreshRequested, shows the spinner and calls host.refresh.
 * The indicator stays until setLoading(false), finish or the timeout clears it, and a child's
 * disallow-intercept request may be held back while a pull is still possible.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Owns the visual and gesture layer around a WebView.
 *
 * <p>The layout observes the touch stream locally and, once a release gesture is recognized,
 * delegates the actual reload to its host.</p>
 */
public final class SharedRefreshLayout extends FrameLayout {
    /**
     * Delay after an accepted refresh before the timeout clears refreshRequested and hides the
     * indicator; finish removes the pending callback.
     */
    private static final long TIMEOUT_MS = 20_000L;

    private final WebView web;
    private final Host host;
    /**
     * Pixel coordinates are divided by this so the gesture works in dp units.
     */
    private final float density;
    private final SharedRefreshGesture gesture;
    private final LinearLayout indicator;
    private final TextView arrow;
    private final ProgressBar spinner;
    private final TextView label;

    private boolean night;
    /**
     * While true, new pulls are refused; set by setLoading(true) or an accepted release and
     * cleared by finish.
     */
    private boolean pageLoading;
    /**
     * Set only on an accepted release and cleared by finish or the timeout; while true,
     * setLoading(true) shows the spinner instead of hiding the indicator.
     */
    private boolean refreshRequested;
    /**
     * True once this layout has intercepted a move, so the rest of the stream is handled in
     * onTouchEvent.
     */
    private boolean ownsTouch;
    /**
     * Records a child's disallow-intercept request that was held back while the gesture might
     * still claim the touch.
     */
    private boolean deferredChildDisallow;

    /**
     * Leaves pageLoading as it is; only the indicator and the pending-refresh flag are reset.
     */
    private final Runnable timeout = () -> {
        refreshRequested = false;
        hideIndicator();
    };

    public interface Host {
        /**
         * x and y are fractions of the WebView size clamped to 0..1; the answer may arrive on any
         * thread because it is re-posted before use.
         */
        void checkStart(float x, float y, Eligibility eligibility);

        void refresh();
    }

    public interface Eligibility {
        void complete(boolean accepted);
    }

    public SharedRefreshLayout(Context context, WebView web, Host host) {
        super(context);
        this.web = web;
        this.host = host;
        density = getResources().getDisplayMetrics().density;
        // Touch slop is converted to dp, e.g. 24 px at density 3 gives 8.
        gesture = new SharedRefreshGesture(ViewConfiguration.get(context).getScaledTouchSlop() / density);

        // The WebView is added first so the indicator added later draws over it.
        addView(web, new FrameLayout.LayoutParams(-1, -1));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER_VERTICAL);
        indicator.setPadding(dp(14), dp(8), dp(16), dp(8));
        indicator.setMinimumHeight(dp(48));
        indicator.setClickable(false);
        indicator.setFocusable(false);
        indicator.setElevation(dp(6));
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        arrow = new TextView(context);
        arrow.setText("↓");
        arrow.setTextSize(24);
        arrow.setGravity(Gravity.CENTER);
        indicator.addView(arrow, new LinearLayout.LayoutParams(dp(26), dp(30)));
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        indicator.addView(spinner, new LinearLayout.LayoutParams(dp(24), dp(24)));
        label = new TextView(context);
        label.setTextSize(13);
        label.setMaxLines(2);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.leftMargin = dp(8);
        indicator.addView(label, textParams);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ip.topMargin = dp(12);
        ip.leftMargin = dp(24);
        ip.rightMargin = dp(24);
        addView(indicator, ip);
        // Applies the day palette and starts with the indicator hidden.
        setNight(false);
        hideIndicator();
    }

    public void setNight(boolean night) {
        this.night = night;
        int bg = night ? 0xff202c36 : 0xfff8fbff;
        int stroke = night ? 0xff445968 : 0xffd9e5ee;
        int text = night ? 0xffedf3f8 : 0xff172b3c;
        int accent = night ? 0xff98c8e8 : 0xff276f9f;
        // A new rounded drawable with a 1 dp border is built on every call, so switching themes
        // needs no extra state.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(dp(24));
        shape.setStroke(dp(1), stroke);
        indicator.setBackground(shape);
        label.setTextColor(text);
        arrow.setTextColor(accent);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(accent));
    }

    /**
     * Any pull in progress is cancelled first; a load that was not started by this layout's
     * refresh hides the indicator instead of showing the spinner.
     */
    public void setLoading(boolean loading) {
        pageLoading = loading;
        cancelGesture();
        if (!loading) {
            finish();
        } else if (refreshRequested && isEnabled()) {
            showLoading();
        } else {
            hideIndicator();
        }
    }

    public void finish() {
        pageLoading = false;
        refreshRequested = false;
        removeCallbacks(timeout);
        cancelGesture();
        hideIndicator();
    }

    public void cancelGesture() {
        // gesture is null only while the FrameLayout constructor runs, before this class's fields
        // are assigned.
        if (gesture == null) return;
        gesture.cancel();
        honorDeferredChildDisallow();
        // Keeps the spinner visible when a refresh is still pending.
        if (!refreshRequested || !isEnabled()) hideIndicator();
    }

    /**
     * Disabling drops any pull, and re-enabling with a pending refresh brings the spinner back.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (gesture == null) return;
        if (!enabled) {
            cancelGesture();
            hideIndicator();
        } else if (refreshRequested) {
            showLoading();
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ownsTouch = false;
                deferredChildDisallow = false;
                int tool = ev.getToolType(0);
                // Mouse, stylus and eraser input never arm the gesture.
                boolean touch = tool != MotionEvent.TOOL_TYPE_MOUSE && tool != MotionEvent.TOOL_TYPE_STYLUS
                        && tool != MotionEvent.TOOL_TYPE_ERASER;
                // begin gets dp coordinates, the view width, pointer data, whether the page is at
                // its top and whether a pull is allowed; a nonzero id is needed to ask the host.
                long gestureId = gesture.begin(ev.getX() / density, ev.getY() / density, getWidth() / density,
                        ev.getPointerId(0), ev.getPointerCount(), atTop(),
                        touch && isEnabled() && !pageLoading && !refreshRequested, SystemClock.uptimeMillis());
                if (gestureId != 0) {
                    // Math.max(1, …) avoids division by zero before layout; a touch at 540 px on a
                    // 1080 px wide WebView gives 0.5.
                    float nx = Math.max(0f, Math.min(1f, ev.getX() / Math.max(1, web.getWidth())));
                    float ny = Math.max(0f, Math.min(1f, ev.getY() / Math.max(1, web.getHeight())));
                    try {
                        host.checkStart(nx, ny, allowed -> post(() -> {
                            // State is checked again because the answer can arrive after loading
                            // started or the page scrolled; the id ties the answer to this DOWN.
                            gesture.decide(gestureId, allowed && isEnabled() && !pageLoading
                                    && !refreshRequested && atTop(), SystemClock.uptimeMillis());
                            // A rejected or finished gesture lets any held-back child request go
                            // through.
                            if (!gesture.isActive()) honorDeferredChildDisallow();
                        }));
                    } catch (RuntimeException ignored) {
                        // A failing host only drops this optional gesture.
                        gesture.cancel();
                    }
                }
                // DOWN is never intercepted, so the WebView always receives it.
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cancelGesture();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returning true makes the WebView receive CANCEL and later events come here; the
                // parent is told not to intercept the pull.
                if (updateGesture(ev)) {
                    ownsTouch = true;
                    deferredChildDisallow = false;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    showPull();
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // Without ownership the event is handled as a plain FrameLayout would.
        if (!ownsTouch) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (updateGesture(ev)) showPull();
                else hideIndicator();
                break;
            case MotionEvent.ACTION_UP: {
                // The short circuit skips gesture.release when the layout is disabled, loading or
                // already refreshing.
                boolean accepted = isEnabled() && !pageLoading && !refreshRequested
                        && gesture.release(ev.getX() / density, ev.getY() / density, ev.getPointerId(0),
                        ev.getPointerCount(), atTop(), SystemClock.uptimeMillis());
                ownsTouch = false;
                gesture.cancel();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (accepted) {
                    // pageLoading is set at once so no second pull can start before the host
                    // reports the load, and the timeout is restarted.
                    refreshRequested = true;
                    pageLoading = true;
                    showLoading();
                    removeCallbacks(timeout);
                    postDelayed(timeout, TIMEOUT_MS);
                    // If the host throws, finish resets the flags, timeout and indicator.
                    try {
                        host.refresh();
                    } catch (RuntimeException ignored) {
                        // The host could not start the refresh; reset the indicator state.
                        finish();
                    }
                } else {
                    hideIndicator();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                cancelGesture();
                // Only CANCEL gives up ownership; a pointer change cancels the pull, but the
                // remaining events still come here and are consumed.
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    ownsTouch = false;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return true;
    }

    @Override public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While a pull may still begin, a child's disallow request is held rather than passed up,
        // so this layout keeps the right to intercept.
        if (disallow && !ownsTouch && gesture != null && gesture.mayDeferChildDisallow(atTop(),
                isEnabled() && !pageLoading && !refreshRequested, SystemClock.uptimeMillis())) {
            deferredChildDisallow = true;
            return;
        }
        // An allow request clears any held one, and an honored disallow cancels a pull this layout
        // does not own.
        if (!disallow) deferredChildDisallow = false;
        if (disallow && !ownsTouch) cancelGesture();
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    private void honorDeferredChildDisallow() {
        if (!deferredChildDisallow || ownsTouch) return;
        deferredChildDisallow = false;
        // Calls the superclass directly so the deferral check is not applied again.
        super.requestDisallowInterceptTouchEvent(true);
    }

    private boolean updateGesture(MotionEvent ev) {
        // Refuses movement while disabled, loading or refreshing, so a pull cannot start over an
        // existing refresh.
        if (!isEnabled() || pageLoading || refreshRequested) {
            cancelGesture();
            return false;
        }
        boolean active = gesture.move(ev.getX() / density, ev.getY() / density, ev.getPointerId(0),
                ev.getPointerCount(), atTop(), SystemClock.uptimeMillis());
        if (!gesture.isActive()) honorDeferredChildDisallow();
        return active;
    }

    /**
     * Both the scroll offset and canScrollVertically must show the page is at its top.
     */
    private boolean atTop() { return web.getScrollY() <= 0 && !web.canScrollVertically(-1); }
    /**
     * For example dp(24) at density 2.75 gives 66 px.
     */
    private int dp(int value) { return Math.round(value * density); }

    private void showPull() {
        // At progress 1 or more the arrow flips and the release prompt is shown; at 0.5 the alpha
        // is 0.725 and the offset is half of -8 dp.
        float p = gesture.progress();
        spinner.setVisibility(GONE);
        arrow.setVisibility(VISIBLE);
        arrow.setRotation(p >= 1f ? 180f : 0f);
        label.setText(p >= 1f ? "Відпустіть для оновлення" : "Потягніть, щоб оновити");
        indicator.setAlpha(Math.min(1f, 0.45f + 0.55f * p));
        indicator.setTranslationY(-dp(8) * (1f - Math.min(1f, p)));
        indicator.setVisibility(VISIBLE);
    }

    private void showLoading() {
        arrow.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        label.setText("Оновлення…");
        indicator.setTranslationY(0f);
        indicator.setAlpha(1f);
        indicator.setVisibility(VISIBLE);
    }

    private void hideIndicator() { if (indicator != null) indicator.setVisibility(GONE); }

    /**
     * Detaching clears the pending timeout and all flags, so nothing runs after the view leaves
     * the window.
     */
    @Override protected void onDetachedFromWindow() {
        finish();
        ownsTouch = false;
        super.onDetachedFromWindow();
    }
}
