/*
 * Tracks a one-finger pull-to-refresh that must start in the top band away from the side edges. It
 * stays pending until an asynchronous probe, matched by ticket, confirms refresh. It then becomes
 * ready, turns into dragging on a mostly vertical downward move, and fires on release past
 * REFRESH_DISTANCE. Any stray pointer, sideways or upward motion, or timeout returns it to idle.
 */
package eu.belravia.nativeapp;

/** Pure start-band gesture state machine for the shared native pull-to-refresh. */
public final class SharedRefreshGesture {
    public static final long HOLD_TIMEOUT_MS = 1_500L;
    public static final long PROBE_TIMEOUT_MS = 500L;
    public static final float START_BAND = 120f;
    public static final float REFRESH_DISTANCE = 80f;
    public static final float EDGE_GUARD = 24f;

    private static final int IDLE = 0;
    private static final int PENDING = 1;
    private static final int READY = 2;
    private static final int DRAGGING = 3;

    private final float slop;
    private int state;
    private int pointer;
    private float startX;
    private float startY;
    private float distance;
    private long started;
    /**
     * Returned by begin and checked by decide. Because cancel bumps sequence, an answer for an
     * older gesture never matches.
     */
    private long ticket;
    private long sequence;

    public SharedRefreshGesture(float touchSlop) {
        // Slop is at least 6, so small device values still give tolerance.
        slop = Math.max(6f, touchSlop);
    }

    public long begin(float x, float y, float width, int activePointer, int pointerCount,
                      boolean atStart, boolean authenticated, long nowMs) {
        // Cancelling first bumps sequence, so the returned ticket is at least 1. A rejected start
        // returns 0.
        cancel();
        if (!authenticated || !atStart || pointerCount != 1 || !finite(x) || !finite(y)
                || !finite(width) || y < 0f || y > START_BAND
                || x < EDGE_GUARD || x > width - EDGE_GUARD) return 0L;
        startX = x;
        startY = y;
        pointer = activePointer;
        started = nowMs;
        ticket = sequence;
        state = PENDING;
        return ticket;
    }

    /** Resolves a pending gesture once the refresh probe answers for the given ticket. */
    public void decide(long ticket, boolean refresh, long nowMs) {
        if (state != PENDING || ticket == 0L || ticket != this.ticket) return;
        // A probe answer that takes longer than 500 ms after the touch cancels the gesture even if
        // it allows refresh.
        if (!refresh || elapsed(nowMs) > PROBE_TIMEOUT_MS) cancel();
        else state = READY;
    }

    public boolean move(float x, float y, int activePointer, int pointerCount,
                        boolean rtl, long nowMs) {
        if (state == IDLE) return false;
        if (pointerCount != 1 || activePointer != pointer || !rtl || !finite(x) || !finite(y)
                || (state == PENDING && elapsed(nowMs) > PROBE_TIMEOUT_MS)
                || (state != DRAGGING && elapsed(nowMs) > HOLD_TIMEOUT_MS)) {
            cancel();
            return false;
        }
        float dy = y - startY;
        float horizontal = Math.abs(x - startX);
        // Cancels on upward motion past slop, or sideways motion past slop that reaches 0.65 of
        // the vertical. With slop 8, dx 10 and dy 12 cancels (10 ≥ 8), while dx 10 and dy 20
        // continues (10 < 13).
        if (dy < -slop || (horizontal > slop && horizontal >= Math.max(slop, Math.abs(dy) * .65f))) {
            cancel();
            return false;
        }
        distance = Math.max(0f, dy);
        // With slop 8, dy must exceed 12 and 1.6 times dx. For example, dy 20 with dx 10 starts
        // dragging.
        if (state == READY && dy > Math.max(12f, slop * 1.5f) && dy > horizontal * 1.6f) {
            state = DRAGGING;
        }
        return state == DRAGGING;
    }

    public boolean release(float x, float y, int activePointer, int pointerCount,
                           boolean rtl, long nowMs) {
        // The final position goes through move, so a release that breaks the rules does not
        // refresh. The gesture always resets afterward.
        boolean result = state == DRAGGING && move(x, y, activePointer, pointerCount, rtl, nowMs)
                && distance >= REFRESH_DISTANCE;
        cancel();
        return result;
    }

    public void cancel() {
        state = IDLE;
        distance = 0f;
        ticket = 0L;
        sequence++;
    }

    public boolean mayDeferChildDisallow(boolean authenticated, boolean rtl, long nowMs) {
        if (state == IDLE) return false;
        if (!authenticated || !rtl || (state == PENDING && elapsed(nowMs) > PROBE_TIMEOUT_MS)
                || (state != DRAGGING && elapsed(nowMs) > HOLD_TIMEOUT_MS)) {
            cancel();
            return false;
        }
        return true;
    }

    public boolean isDragging() { return state == DRAGGING; }
    public boolean isActive() { return state != IDLE; }
    /**
     * Capped at 1.35. For example, distance 40 gives 0.5 and distance 120 gives 1.35.
     */
    public float progress() { return Math.min(1.35f, distance / REFRESH_DISTANCE); }

    /**
     * A clock reading earlier than the start counts as zero elapsed.
     */
    private long elapsed(long nowMs) { return Math.max(0L, nowMs - started); }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
