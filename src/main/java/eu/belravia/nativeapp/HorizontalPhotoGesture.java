/*
 * Follows one touch from its start point and decides once whether it is a horizontal drag. Callers
 * run begin, then move for each event, then finish, which returns DatingSwipe.direction or 0.
 */
package eu.belravia.nativeapp;

/** Holds one touch sequence to a single horizontal or vertical intent. */
final class HorizontalPhotoGesture {
  boolean dragging, vertical, blocked;
  float x, y;
  private final float slop;
  /**
   * Slop below 1 is raised to 1, so sub-pixel jitter never counts as motion.
   */
  HorizontalPhotoGesture(float slop) { this.slop = Math.max(1f, slop); }

  void begin(float eventX, float eventY, boolean started) {
    x = eventX; y = eventY; blocked = started; dragging = vertical = false;
  }

  void block() { blocked = true; dragging = false; }

  boolean move(float eventX, float eventY) {
    if (blocked || vertical) return false;
    final float dx = eventX - x, dy = eventY - y;
    // Vertical wins ties: with a slop of 8, dx 10 and dy 10 mark the gesture vertical.
    if (!dragging && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
      vertical = true; return false;
    }
    if (DatingSwipe.horizontal(dx, dy, slop)) dragging = true;
    return dragging;
  }

  int finish(float eventX, float eventY, float width, float density, boolean cancelled) {
    final int direction = cancelled || blocked || vertical || !dragging ? 0 :
        DatingSwipe.direction(eventX - x, eventY - y, width, density);
    // After finish, move returns false until begin runs again.
    block();
    return direction;
  }
}
