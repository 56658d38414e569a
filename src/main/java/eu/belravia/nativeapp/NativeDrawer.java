/*
 * Hosts a left-edge slide-in panel over a dimming scrim on top of whatever child sits at index 0.
 * setPanel installs the scrim and panel in the closed position, show and close animate the panel's
 * translation and the scrim's alpha, and the touch overrides turn a horizontal swipe into a drag
 * that DrawerMotion settles open or closed. The open and dragging flags are shared by the touch
 * code and close's end action, which only hides the views if neither changed during the animation.
 * While the panel covers the content, the content's accessibility is hidden and later restored
 * from a saved value.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class NativeDrawer extends FrameLayout {
    private View panel;
    private View scrim;
    private boolean open;
    private boolean dragging;
    /**
     * Holds the content's importance from before hideContent, so restoreContent can put it back;
     * it is never overwritten with the hiding value, so calling hideContent twice keeps the first
     * saved value.
     */
    private int contentAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO;
    private VelocityTracker velocity;
    private float startX;
    private float startY;
    private float startTranslation;
    /**
     * Eligible means the current gesture may still become a drawer drag; vertical means it was
     * judged a vertical scroll, so children may block interception again.
     */
    private boolean eligible;
    private boolean vertical;
    private final int slop;

    NativeDrawer(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Fixed left-to-right so Gravity.START and the negative translations used below always
        // mean the left edge.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
    }

    boolean isOpen() {
        return open;
    }

    private int availableWidth() {
        // Before the first layout getWidth is 0, so the display width stands in for the available
        // width.
        return getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getResources().getDisplayMetrics().widthPixels;
    }

    private int panelWidth() {
        return DrawerMotion.width(availableWidth(), density);
    }

    /**
     * Runs after the FrameLayout constructor, so getResources is already usable; panelWidth reads
     * it only after construction.
     */
    private final float density = getResources().getDisplayMetrics().density;

    void setPanel(View content) {
        // Replacing a panel first stops its animations and restores the content's accessibility,
        // because the old scrim and panel are about to be removed.
        if (panel != null) {
            cancelAnimations();
            restoreContent();
            removeView(panel);
            removeView(scrim);
        }
        open = false;
        dragging = false;
        panel = content;
        scrim = new View(getContext());
        scrim.setBackgroundColor(0x99000000);
        scrim.setAlpha(0f);
        scrim.setContentDescription("Закрити меню");
        scrim.setOnClickListener(v -> close());
        // The scrim is added before the panel so the panel draws above it; both sit after any
        // content child already present.
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(panel, new LayoutParams(panelWidth(), LayoutParams.MATCH_PARENT, Gravity.START));
        panel.setElevation(12f * density);
        panel.setFocusableInTouchMode(true);
        panel.setClickable(true);
        if (Build.VERSION.SDK_INT >= 28) {
            panel.setAccessibilityPaneTitle("Меню розділів");
        }
        // A new panel always starts closed: hidden and moved left by its full width.
        scrim.setVisibility(GONE);
        panel.setVisibility(GONE);
        panel.setTranslationX(-panelWidth());
    }

    private void cancelAnimations() {
        if (panel != null) {
            panel.animate().cancel();
        }
        if (scrim != null) {
            scrim.animate().cancel();
        }
        // Clears any end action left on the panel's animator so close's hide step cannot carry
        // into the next animation.
        if (panel != null) {
            panel.animate().withEndAction(null);
        }
    }

    private void hideContent() {
        // With more than two children, child 0 is taken as the page content behind the drawer;
        // with only scrim and panel there is nothing to hide.
        if (getChildCount() > 2) {
            View content = getChildAt(0);
            if (content.getImportantForAccessibility() != IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                contentAccessibility =
                        content.getImportantForAccessibility();
            }
            content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    private void restoreContent() {
        if (getChildCount() > 2) {
            getChildAt(0).setImportantForAccessibility(contentAccessibility);
        }
    }

    void show() {
        if (panel == null) {
            return;
        }
        cancelAnimations();
        // open is set before the animations start so a pending close end action sees it and leaves
        // the views visible.
        open = true;
        hideContent();
        panel.setVisibility(VISIBLE);
        scrim.setVisibility(VISIBLE);
        panel.animate().translationX(0).setDuration(220).start();
        scrim.animate().alpha(1f).setDuration(220).start();
        panel.requestFocus();
    }

    void close() {
        if (panel == null) {
            return;
        }
        cancelAnimations();
        open = false;
        restoreContent();
        // The end action checks the flags because show or a new drag may begin during the 200 ms
        // slide and must not have its views hidden.
        panel.animate().translationX(-panel.getLayoutParams().width).setDuration(200)
                .withEndAction(() -> {
                    if (!open && !dragging) {
                        panel.setVisibility(GONE);
                        scrim.setVisibility(GONE);
                    }
                }).start();
        scrim.animate().alpha(0f).setDuration(200).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (panel != null) {
            cancelAnimations();
            // The panel width is recomputed from the new size and the panel snaps to its final
            // state without animation, because an old translation would be in the old width.
            panel.getLayoutParams().width = panelWidth();
            panel.requestLayout();
            panel.setTranslationX(open ? 0 : -panelWidth());
            panel.setVisibility(open ? VISIBLE : GONE);
            scrim.setVisibility(open ? VISIBLE : GONE);
            scrim.setAlpha(open ? 1f : 0f);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // DOWN starts a new gesture: the start point and translation are recorded, and the gesture
        // is eligible when the drawer is open or the touch lands within 24 dp of the left padding,
        // such as 48 px plus padding at density 2.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            releaseVelocity();
            velocity = VelocityTracker.obtain();
            startX = e.getX();
            startY = e.getY();
            startTranslation = panel == null ? 0 : panel.getTranslationX();
            dragging = false;
            vertical = false;
            eligible = panel != null && (open || startX <= getPaddingLeft() + 24f * density);
            // Calls super directly to clear any disallow flag left from the previous gesture,
            // bypassing this class's filter.
            super.requestDisallowInterceptTouchEvent(false);
        }
        if (velocity != null) {
            velocity.addMovement(e);
        }
        boolean handled = super.dispatchTouchEvent(e);
        // Cleanup runs after dispatch, so onTouchEvent has already read the velocity for UP or
        // CANCEL before the tracker is recycled.
        if (e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            releaseVelocity();
            eligible = false;
            vertical = false;
        }
        // Claiming an eligible DOWN keeps the rest of the gesture coming here even when no child
        // consumed it. Otherwise an edge swipe over plain content would never reach
        // onTouchEvent.
        return handled || eligible;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While a gesture is eligible and not vertical, a child cannot stop the drawer from
        // intercepting; once vertical, its requests pass through.
        super.requestDisallowInterceptTouchEvent(disallow && (!eligible || vertical));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (panel == null) {
            return false;
        }
        if (dragging) {
            return true;
        }
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE || !eligible) {
            return false;
        }
        float dx = e.getX() - startX;
        float dy = e.getY() - startY;
        // A vertical move beyond the slop gives up the drawer for the rest of this gesture.
        if (DrawerMotion.vertical(dx, dy, slop)) {
            vertical = true;
            eligible = false;
            return false;
        }
        // A single-finger horizontal move starts the drag: animations stop and the panel and scrim
        // are shown before the moves arrive.
        if (e.getPointerCount() == 1 && DrawerMotion.horizontal(dx, dy, slop, open)) {
            dragging = true;
            cancelAnimations();
            panel.setVisibility(VISIBLE);
            scrim.setVisibility(VISIBLE);
            hideContent();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With no child holding the gesture, moves arrive here without passing through
        // onInterceptTouchEvent, so the same test is run here to start a drag.
        if (!dragging && (e.getActionMasked() != MotionEvent.ACTION_MOVE
                || !onInterceptTouchEvent(e))) {
            return super.onTouchEvent(e);
        }
        int width = panel.getLayoutParams().width;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The panel follows the finger from where it was on DOWN, shaped by
            // DrawerMotion.translation with the panel width.
            float x = DrawerMotion.translation(startTranslation + e.getX() - startX, width);
            panel.setTranslationX(x);
            // Alpha scales with how far the panel is open: with width 600 and x of -150 it is 1 -
            // 0.25 = 0.75, and x of -600 gives 0.
            scrim.setAlpha(1f + x / width);
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            boolean cancelled = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
            float speed = 0;
            if (velocity != null) {
                // 1000 makes the velocity pixels per second, which DrawerMotion.settle weighs with
                // the position to pick open or closed.
                velocity.computeCurrentVelocity(1000);
                speed = velocity.getXVelocity();
            }
            boolean target = DrawerMotion.settle(
                    panel.getTranslationX(), width, speed, density, open, cancelled);
            // dragging is cleared before show or close so close's end action is allowed to hide
            // the views.
            dragging = false;
            if (target) {
                show();
            } else {
                close();
            }
            return true;
        }
        // A second finger ends the drag and animates the panel back to its current open or closed
        // state.
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            dragging = false;
            if (open) {
                show();
            } else {
                close();
            }
        }
        return true;
    }

    private void releaseVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override
    public boolean performClick() {
        // Tapping the drawer itself toggles it, and the tap always counts as handled.
        super.performClick();
        if (open) {
            close();
        } else {
            show();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops animations and recycles the tracker, and gives the content back its accessibility
        // even if the drawer was open.
        cancelAnimations();
        releaseVelocity();
        restoreContent();
        super.onDetachedFromWindow();
    }
}
