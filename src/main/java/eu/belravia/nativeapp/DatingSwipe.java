/*
 * Turns a finger drag on dating cards into a card move: a left swipe returns 1, a right swipe
 * returns -1, and position keeps the result inside the card range.
 */
package eu.belravia.nativeapp;

final class DatingSwipe {
    static boolean horizontal(float dx, float dy, float slop) {
        return Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f;
    }

    static int direction(float dx, float dy, float width, float density) {
        // The slop is the larger of 48 dp and 18% of the width, and horizontal movement must
        // exceed 1.5 times the vertical movement.
        if (!horizontal(dx, dy, Math.max(48f * density, width * 0.18f))) return 0;
        return dx < 0f ? 1 : -1;
    }

    static int position(int current, int move, int count) {
        return count > 0 ? Math.max(0, Math.min(count - 1, current + move)) : 0;
    }
}
