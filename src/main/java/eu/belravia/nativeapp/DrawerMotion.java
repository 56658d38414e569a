/*
 * Computes the side drawer's width, sorts gestures into vertical and horizontal, and decides where
 * the drawer settles after a drag; translation runs from -width (closed) to 0 (open).
 */
package eu.belravia.nativeapp;

/** Pure geometry and thresholds for the side drawer. */
public final class DrawerMotion {
    private DrawerMotion() {}

    public static int width(int available, float density) {
        // Takes the smaller of 336 dp and 86% of the available width, at least 1: at density 3
        // with 1080 px available, 1008 against 929 gives 929.
        return Math.max(1, Math.min(Math.round(336f * density), Math.round(available * 0.86f)));
    }

    public static boolean vertical(float dx, float dy, int slop) {
        return Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx);
    }

    public static boolean horizontal(float dx, float dy, int slop, boolean open) {
        return Math.abs(dx) > slop
                && Math.abs(dx) > Math.abs(dy) * 1.3f
                && (open ? dx < 0f : dx > 0f);
    }

    public static float translation(float dx, int width) {
        return Math.max(-width, Math.min(0f, dx));
    }

    /**
     * A cancelled gesture keeps the previous state. A fling faster than 600 dp/s decides by its
     * direction, and otherwise the drawer opens if more than half of it is shown: width 900 at
     * translation -400 opens.
     */
    public static boolean settle(float translationX, int width, float xVelocity,
                                 float density, boolean wasOpen, boolean cancelled) {
        if (cancelled) return wasOpen;
        float flingThreshold = 600f * density;
        float absoluteVelocity = Math.abs(xVelocity);
        if (absoluteVelocity > flingThreshold) {
            return xVelocity > 0f;
        }
        return translationX > -width * 0.5f;
    }
}
