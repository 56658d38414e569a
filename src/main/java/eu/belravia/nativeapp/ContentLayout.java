/*
 * Holds layout rules: stacking at narrow widths or large fonts, column count, a clamped cover
 * height, a first name, and a progress value bounded to 0–100.
 */
package eu.belravia.nativeapp;

final class ContentLayout {
  private ContentLayout() {
  }

  static boolean stacked(
    int widthDp,
    float fontScale
  ) {
    return widthDp < 340
      || fontScale >= 1.4f;
  }

  /**
   * Uses 43% of the width, clamped between 116 and 184, so a width of 300 gives 129.
   */
  static int coverHeight(int width) {
    return Math.max(116, Math.min(
      184,
      Math.round(Math.max(0, width) * .43f)
    ));
  }

  static int columns(
    int widthDp,
    float fontScale
  ) {
    return stacked(widthDp, fontScale) ? 1 : 2;
  }

  static String firstName(String fullName) {
    if (fullName == null) return "";
    String trimmed = fullName.trim();

    // Returns the text before the first run of whitespace; null or blank input gives an empty
    // string.
    return trimmed.split("\\s+", 2)[0];
  }

  static int boundedProgress(int value) {
    return Math.max(0, Math.min(100, value));
  }
}
