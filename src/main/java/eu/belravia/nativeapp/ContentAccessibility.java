/*
 * Walks a view tree depth first and adjusts it for accessibility. Buttons get a minimum size of at
 * least UiKit.dp(context, 48), plus a description and tooltip taken from their glyph text when
 * they lack one. Clickable views become focusable, and text inputs get inset scrollbars and no
 * full-screen extract editor. The walk skips subtrees marked to hide their descendants and does
 * not enter AdapterViews. heading marks a TextView as a heading where the platform supports it.
 */
package eu.belravia.nativeapp;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class ContentAccessibility {
  private ContentAccessibility() {
  }

  static void prepare(View view) {
    if (view == null) {
      return;
    }
    if (view.getImportantForAccessibility()
      == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
      return;
    }
    if (view instanceof Button button) {
      int minimumTarget = UiKit.dp(view.getContext(), 48);
      // A negative getMinEms or getMinLines means the TextView keeps its minimum in pixels rather
      // than in ems or lines. Only then is that pixel minimum raised, so an em- or line-based
      // minimum is left as set.
      if (button.getMinEms() < 0) {
        button.setMinWidth(Math.max(
          minimumTarget,
          button.getMinWidth()
        ));
      }
      if (button.getMinLines() < 0) {
        button.setMinHeight(Math.max(
          minimumTarget,
          button.getMinHeight()
        ));
      }
      // The View-level minimums are raised in every case, so the touch target holds even when the
      // TextView minimum was left alone.
      button.setMinimumWidth(Math.max(
        minimumTarget,
        button.getMinimumWidth()
      ));
      button.setMinimumHeight(Math.max(
        minimumTarget,
        button.getMinimumHeight()
      ));
      // Runs only when the button has no description. A null result from glyphAction leaves the
      // button unchanged, and an existing tooltip is never overwritten.
      if (NativeIcons.blank(button.getContentDescription())) {
        String iconAction =
          NativeIcons.glyphAction(button.getText());
        if (iconAction != null) {
          button.setContentDescription(iconAction);
          if (NativeIcons.blank(button.getTooltipText())) {
            button.setTooltipText(iconAction);
          }
        }
      }
    }
    if (view.isClickable()) {
      view.setFocusable(true);
    }
    if (view instanceof EditText input) {
      input.setScrollBarStyle(
        View.SCROLLBARS_INSIDE_INSET
      );
      // The OR keeps the input's existing IME flags.
      input.setImeOptions(
        input.getImeOptions()
          | EditorInfo.IME_FLAG_NO_EXTRACT_UI
      );
    }
    // An AdapterView's children come from its adapter and can be recycled, so the walk does not
    // descend into them.
    if (view instanceof AdapterView) {
      return;
    }
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        prepare(group.getChildAt(index));
      }
    }
  }

  static void heading(TextView text) {
    if (Build.VERSION.SDK_INT >= 28) {
      text.setAccessibilityHeading(true);
    }
  }
}
