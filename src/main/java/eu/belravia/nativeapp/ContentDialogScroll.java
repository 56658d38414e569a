/*
 * A ScrollView for dialog content that caps its own height so the dialog's title and button panels
 * stay on screen. onMeasure takes the visible window height and subtracts the height of the
 * framework's topPanel and buttonPanel, looked up by their android id names. When neither panel
 * has been measured yet, it subtracts an estimate scaled by font size instead. The content is then
 * measured with AT_MOST that cap.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

final class ContentDialogScroll extends ScrollView {
  ContentDialogScroll(Context context) {
    super(context);
    setFillViewport(false);
    setVerticalScrollBarEnabled(false);
    setClipToPadding(false);
    setFocusableInTouchMode(true);
  }

  @Override
  protected void onMeasure(int width, int height) {
    Rect window = new Rect();
    View root = getRootView();
    root.getWindowVisibleDisplayFrame(window);
    int availableHeight = window.height() > 0
      ? window.height()
      : getResources().getDisplayMetrics().heightPixels;
    int chromeHeight = 0;
    boolean measuredChrome = false;
    for (
      String identifier : new String[] {
        "topPanel", "buttonPanel"
      }
    ) {
      // getIdentifier returns 0 for an unknown id. Panels that are missing, gone or not yet
      // measured add nothing.
      int resource = getResources().getIdentifier(identifier, "id", "android");
      View panel = resource == 0 ? null : root.findViewById(resource);
      if (panel == null || panel.getVisibility() == View.GONE) {
        continue;
      }
      if (panel.getMeasuredHeight() <= 0) {
        continue;
      }
      chromeHeight += panel.getMeasuredHeight();
      measuredChrome = true;
    }
    if (measuredChrome) {
      // Root padding and an extra UiKit.dp(context, 24) are added only when a real panel height
      // was found.
      chromeHeight += root.getPaddingTop()
        + root.getPaddingBottom()
        + UiKit.dp(getContext(), 24);
    } else {
      // The font scale is clamped to the range 1 to 2 and multiplied by 144. A scale of 1.3 gives
      // UiKit.dp(context, 187).
      float fontScale = getResources()
        .getConfiguration()
        .fontScale;
      chromeHeight = UiKit.dp(
        getContext(),
        Math.round(Math.max(
          1f,
          Math.min(2f, fontScale)
        ) * 144)
      );
    }
    int maximumHeight = Math.max(
      0,
      availableHeight - chromeHeight
    );
    // A parent limit, when present, tightens the cap further.
    if (MeasureSpec.getMode(height)
      != MeasureSpec.UNSPECIFIED) {
      maximumHeight = Math.min(
        maximumHeight,
        MeasureSpec.getSize(height)
      );
    }
    // AT_MOST lets short content wrap its height, while long content scrolls within the cap.
    super.onMeasure(width, MeasureSpec.makeMeasureSpec(
      Math.max(0, maximumHeight),
      MeasureSpec.AT_MOST
    ));
  }
}
