/*
 * Form helpers for wrapped captions, state-aware input backgrounds, inline error messages, and
 * buttons that are disabled while something is sending. `error` and `clearError` are used as a
 * pair: the first marks an input invalid and stores its earlier state description, and the second
 * removes the mark and restores it. `busy(true)` and `busy(false)` pair the same way for a
 * button's enabled state and description. Both records live in static `WeakHashMap`s keyed by the
 * view, so an entry disappears once its view can be collected.
 */
package eu.belravia.nativeapp;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

final class ThemeForm {
  /**
   * Holds each input currently in error, mapped to the state description it had before its first
   * error (null below Android R).
   */
  private static final WeakHashMap<View, CharSequence> invalid = new WeakHashMap<>();
  /**
   * Holds each button that is currently busy, mapped to its state from before the busy call.
   */
  private static final WeakHashMap<Button, Busy> sending = new WeakHashMap<>();

  private ThemeForm() {
  }

  static void caption(TextView label, boolean heading) {
    label.setSingleLine(false);
    label.setMaxLines(Integer.MAX_VALUE);
    label.setEllipsize(null);
    label.setHorizontallyScrolling(false);
    label.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
    label.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
    if (heading) {
      ContentAccessibility.heading(label);
    }
  }

  static void inputBackground(EditText input, ThemePalette palette) {
    ThemeTokens tokens = ThemeTokens.of(palette);
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {-android.R.attr.state_enabled}, UiKit.shape(
        input.getContext(), tokens.disabledFill, 14, tokens.line));
    // While the input is in error, both the focused and the resting stroke use the error colour,
    // adjusted against the field colour by `ThemeTokens.readable`, and the resting stroke thickens
    // from 1dp to 2dp.
    int activeStroke = invalid.containsKey(input) ? ThemeTokens.readable(palette.error, tokens.field, 3.05) : palette.accent;
    GradientDrawable focused = UiKit.shape(input.getContext(), tokens.field, 14, 0);
    focused.setStroke(UiKit.dp(input.getContext(), 2), activeStroke);
    background.addState(new int[] {android.R.attr.state_focused}, focused);
    GradientDrawable normal = UiKit.shape(input.getContext(), tokens.field, 14, 0);
    normal.setStroke(
        UiKit.dp(input.getContext(), invalid.containsKey(input) ? 2 : 1),
        invalid.containsKey(input) ? activeStroke : tokens.outline);
    // State lists take the first entry that matches, so the disabled and focused states must come
    // before this empty set, which matches every state.
    background.addState(new int[0], normal);
    input.setBackground(background);
  }

  /**
   * A null label makes the whole call do nothing, so the input is not marked either. Only the
   * first error stores the original description, which stops a later error from saving the
   * previous error's text as the value to restore.
   */
  static void error(View input, TextView label, String message, ThemePalette palette) {
    if (label == null) {
      return;
    }
    label.setText("Помилка: " + message);
    label.setTextColor(ThemeTokens.of(palette).error);
    label.setSingleLine(false);
    label.setMaxLines(Integer.MAX_VALUE);
    label.setEllipsize(null);
    label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    label.setVisibility(View.VISIBLE);
    if (input != null) {
      if (!invalid.containsKey(input)) {
        invalid.put(input, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? input.getStateDescription() : null);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        input.setStateDescription(label.getText());
      }
      if (input instanceof EditText) {
        inputBackground((EditText) input, palette);
      }
      input.requestFocus();
    }
    // Posted so the label has a laid-out size before it is scrolled into view.
    label.post(() -> label.requestRectangleOnScreen(
        new android.graphics.Rect(0, 0, label.getWidth(), label.getHeight()), false));
  }

  static void clearError(View input, TextView label, ThemePalette palette) {
    if (label != null) {
      label.setText("");
      label.setVisibility(View.GONE);
    }
    // The input is only reset if it was marked, so calling this on an input that never had an
    // error just hides the label.
    if (input != null && invalid.containsKey(input)) {
      CharSequence previous = invalid.remove(input);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        input.setStateDescription(previous);
      }
      if (input instanceof EditText) {
        inputBackground((EditText) input, palette);
      }
    }
  }

  /**
   * A repeated `true` call keeps the state recorded by the first call. A `false` call with no
   * record leaves the button unchanged.
   */
  static void busy(Button button, boolean enabled) {
    if (enabled) {
      if (!sending.containsKey(button)) {
        sending.put(button, new Busy(button));
      }
      button.setEnabled(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        button.setStateDescription("Надсилання");
      }
    } else {
      Busy previous = sending.remove(button);
      if (previous != null) {
        button.setEnabled(previous.enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          button.setStateDescription(previous.description);
        }
      }
    }
  }

  private static final class Busy {
    final boolean enabled;
    final CharSequence description;

    Busy(Button button) {
      enabled = button.isEnabled();
      description = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? button.getStateDescription() : null;
    }
  }
}
