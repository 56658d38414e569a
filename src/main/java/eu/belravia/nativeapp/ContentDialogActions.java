/*
 * Restyles the action buttons of a shown AlertDialog and stacks them vertically when they don't
 * fit on one row. apply styles each existing positive, negative and neutral button, then collects
 * the visible ones. It goes on only if they all share one LinearLayout parent. It compares their
 * natural widths plus the panel padding with the available width. When there are at least two
 * buttons and they overflow, or the font scale is 1.4 or more, each button is stretched to full
 * width in a vertical column and the panel's minimum height is set to fit.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class ContentDialogActions {
  private ContentDialogActions() {
  }

  static void apply(AlertDialog dialog, ThemePalette palette) {
    ThemeTokens tokens = ThemeTokens.of(palette);
    List<Button> buttons = new ArrayList<>();
    for (
      int which : new int[] {
        DialogInterface.BUTTON_POSITIVE,
        DialogInterface.BUTTON_NEGATIVE,
        DialogInterface.BUTTON_NEUTRAL
      }
    ) {
      // getButton returns null until the dialog has been created. Called before show, apply styles
      // nothing and stops at the empty check.
      Button button = dialog.getButton(which);
      if (button == null) {
        continue;
      }
      button.setAllCaps(false);
      ThemeDialogs.wrap(button);
      button.setTextSize(15);
      // Disabled buttons get tokens.disabledText. The empty state set matches every other state,
      // so it must stay last.
      button.setTextColor(new ColorStateList(
        new int[][] {
          new int[] {-android.R.attr.state_enabled},
          new int[] {}
        },
        new int[] {
          tokens.disabledText,
          tokens.link
        }
      ));
      // Both the TextView and the View minimums are set, because each enforces its own floor.
      int minimum = UiKit.dp(button.getContext(), 48);
      button.setMinHeight(minimum);
      button.setMinimumHeight(minimum);
      button.setMinWidth(minimum);
      button.setMinimumWidth(minimum);
      // Hidden buttons are still styled but take no part in measuring or stacking.
      if (button.getVisibility() == View.VISIBLE) {
        buttons.add(button);
      }
    }
    if (
      buttons.isEmpty()
      || !(buttons.get(0).getParent() instanceof LinearLayout panel)
    ) {
      return;
    }
    // If the buttons are split across containers, the stacking below cannot work, so the method
    // stops.
    for (Button button : buttons) {
      if (button.getParent() != panel) {
        return;
      }
    }
    // Before the first layout the panel width is 0. The display width minus UiKit.dp(context, 64)
    // is used as an estimate instead.
    int availableWidth = panel.getWidth() > 0
      ? panel.getWidth()
      : dialog.getContext().getResources()
          .getDisplayMetrics()
          .widthPixels
          - UiKit.dp(dialog.getContext(), 64);
    int requiredWidth =
      panel.getPaddingLeft() + panel.getPaddingRight();
    // UNSPECIFIED specs give each button its natural single-line width, so requiredWidth is the
    // width of one row.
    for (Button button : buttons) {
      button.measure(
        View.MeasureSpec.makeMeasureSpec(
          0,
          View.MeasureSpec.UNSPECIFIED
        ),
        View.MeasureSpec.makeMeasureSpec(
          0,
          View.MeasureSpec.UNSPECIFIED
        )
      );
      requiredWidth += button.getMeasuredWidth();
    }
    float fontScale =
      dialog.getContext().getResources()
        .getConfiguration()
        .fontScale;
    // For example, two buttons needing 700 px against 650 px available are stacked. At font scale
    // 1.5 they are stacked even when they fit. A single button is never stacked.
    if (
      buttons.size() < 2
      || (fontScale < 1.4f && requiredWidth <= availableWidth)
    ) {
      return;
    }
    panel.setOrientation(LinearLayout.VERTICAL);
    for (int index = 0; index < panel.getChildCount(); index++) {
      View child = panel.getChildAt(index);
      // Any child that is not a button is hidden so it leaves no gap in the column.
      if (!(child instanceof Button)) {
        child.setVisibility(View.GONE);
        continue;
      }
      LinearLayout.LayoutParams parameters =
        child.getLayoutParams()
            instanceof LinearLayout.LayoutParams
          ? (LinearLayout.LayoutParams) child.getLayoutParams()
          : new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
            );
      parameters.width = LinearLayout.LayoutParams.MATCH_PARENT;
      parameters.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      parameters.weight = 0f;
      parameters.gravity = Gravity.CENTER_HORIZONTAL;
      // Start and end margins take precedence over left and right, so all four are cleared.
      parameters.rightMargin = 0;
      parameters.leftMargin = 0;
      parameters.setMarginStart(0);
      parameters.setMarginEnd(0);
      child.setLayoutParams(parameters);
    }
    int actionHeight =
      panel.getPaddingTop() + panel.getPaddingBottom();
    for (Button button : buttons) {
      // Buttons are re-measured at the exact content width so that wrapped labels report their
      // real heights.
      button.measure(
        View.MeasureSpec.makeMeasureSpec(
          Math.max(
            0,
            availableWidth
              - panel.getPaddingLeft()
              - panel.getPaddingRight()
          ),
          View.MeasureSpec.EXACTLY
        ),
        View.MeasureSpec.makeMeasureSpec(
          0,
          View.MeasureSpec.UNSPECIFIED
        )
      );
      LinearLayout.LayoutParams parameters =
        (LinearLayout.LayoutParams) button.getLayoutParams();
      actionHeight += button.getMeasuredHeight()
        + parameters.topMargin
        + parameters.bottomMargin;
    }
    // The minimum height reserves room for the column; requestLayout applies the new orientation
    // and parameters.
    panel.setMinimumHeight(actionHeight);
    panel.requestLayout();
  }
}
