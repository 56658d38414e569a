/*
 * Builds and styles the app's views in code from a ThemePalette, converting dp sizes to pixels and
 * painting rounded GradientDrawable backgrounds. The factory methods build on each other: card
 * uses column and surface, button uses styleButton, meta and badge use text, and expandableText
 * combines text, button and add. normalize walks an already-built view tree and restyles editors,
 * spinners and compound buttons in place. theme maps a stored theme name to a style resource.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

final class UiKit {
  /**
   * Scales dp by the screen density and rounds to whole pixels; for example, 18 dp at density 2.75
   * gives 49.5, which rounds to 50.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * The radius is in dp. Color.TRANSPARENT as stroke means no border; any other color draws a 1 dp
   * outline.
   */
  static GradientDrawable shape(Context context, int fill, int radius, int stroke) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(fill);
    background.setCornerRadius(dp(context, radius));
    if (stroke != Color.TRANSPARENT) {
      background.setStroke(dp(context, 1), stroke);
    }
    return background;
  }

  /**
   * Uses the palette's surface fill with no border, plus a fixed 1 dp elevation for a slight
   * shadow.
   */
  static void surface(View view, ThemePalette palette, int radius) {
    view.setBackground(shape(view.getContext(), palette.surface, radius, Color.TRANSPARENT));
    view.setElevation(dp(view.getContext(), 1));
  }

  static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Vertical container with 18 dp side and 16 dp top and bottom padding, and an 18 dp corner
   * radius.
   */
  static LinearLayout card(Context context, ThemePalette palette) {
    LinearLayout card = column(context);
    card.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
    surface(card, palette, 18);
    return card;
  }

  /**
   * size is passed to setTextSize, so it is in sp. The text is selectable by default, and badge
   * turns that off again. Line spacing adds 3 dp on top of normal spacing.
   */
  static TextView text(Context context, ThemePalette palette, String value, int size,
      boolean strong) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(palette.text);
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(context, 3), 1f);
    view.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif",
        Typeface.NORMAL));
    view.setTextIsSelectable(true);
    return view;
  }

  /**
   * Replaces the platform background and press animator so that only palette colors show. States
   * are added disabled-first because a StateListDrawable uses the first state that matches, and
   * the empty catch-all would otherwise hide the disabled look.
   */
  static void styleButton(Button button, ThemePalette palette, boolean primary) {
    Context context = button.getContext();
    button.setAllCaps(false);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setTextSize(15);
    button.setMinHeight(dp(context, 50));
    button.setMinimumHeight(dp(context, 50));
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setGravity(Gravity.CENTER);
    // The padding is worked out from the label at styling time: a label of one or two code points
    // gets 8 dp sides, and a longer label gets 16 dp. Text set later does not change it.
    int horizontal = button.getText().toString().codePointCount(0, button.length()) <= 2
        ? 8 : 16;
    button.setPadding(dp(context, horizontal), dp(context, 12),
        dp(context, horizontal), dp(context, 12));
    button.setStateListAnimator(null);
    // Clears any background tint so it cannot recolor the state drawable set below.
    button.setBackgroundTintList(null);
    StateListDrawable backgrounds = new StateListDrawable();
    backgrounds.addState(new int[] {-android.R.attr.state_enabled},
        shape(context, palette.field, 16, palette.border));
    backgrounds.addState(new int[] {},
        shape(context, primary ? palette.accent : palette.field,
            12, Color.TRANSPARENT));
    // The ripple uses the border color, and the null mask lets it fill the shape's bounds.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.border),
        backgrounds, null));
    // Disabled buttons use muted text. Enabled buttons use primaryText on the accent fill, or the
    // normal text color otherwise.
    button.setTextColor(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
        new int[] {palette.muted, primary ? palette.primaryText : palette.text}));
  }

  /**
   * Always styled as non-primary. For the accent style, styleButton must be called again with
   * primary true.
   */
  static Button button(Context context, ThemePalette palette, String label, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    styleButton(button, palette, false);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * The focused state is added first, for the same first-match reason as in styleButton. Focus
   * swaps the 1 dp border for a 2 dp accent stroke.
   */
  static void input(EditText editor, ThemePalette palette) {
    Context context = editor.getContext();
    editor.setTextColor(palette.text);
    editor.setHintTextColor(palette.muted);
    editor.setTextSize(16);
    editor.setMinHeight(dp(context, 56));
    editor.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
    editor.setBackgroundTintList(null);
    StateListDrawable backgrounds = new StateListDrawable();
    GradientDrawable focused = shape(context, palette.field, 14, Color.TRANSPARENT);
    focused.setStroke(dp(context, 2), palette.accent);
    backgrounds.addState(new int[] {android.R.attr.state_focused}, focused);
    backgrounds.addState(new int[] {}, shape(context, palette.field, 14, palette.border));
    editor.setBackground(backgrounds);
  }

  static void spinner(Spinner selector, ThemePalette palette) {
    Context context = selector.getContext();
    selector.setMinimumHeight(dp(context, 56));
    selector.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
    selector.setBackground(shape(context, palette.field, 14, palette.border));
    selector.setPopupBackgroundDrawable(shape(context, palette.surface, 14, palette.border));
  }

  /**
   * Clipping to the outline makes the cropped image follow the rounded background corners.
   */
  static void image(View view, ThemePalette palette) {
    view.setBackground(shape(view.getContext(), palette.field, 18, palette.border));
    view.setClipToOutline(true);
    if (view instanceof ImageView) {
      ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
  }

  /**
   * Each child is full width with 7 dp above and below, so two children added this way sit 14 dp
   * apart.
   */
  static void add(LinearLayout parent, View child) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(parent.getContext(), 7), 0, dp(parent.getContext(), 7));
    parent.addView(child, params);
  }

  /**
   * Row with a fixed 18 dp icon and a label that takes the rest of the width through weight 1. The
   * icon is hidden from accessibility because the label carries the content.
   */
  static View meta(Context context, ThemePalette palette, String icon, String value) {
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.TOP);
    ImageView image = new ImageView(context);
    image.setImageDrawable(NativeIcons.get(context, icon, palette.muted));
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconParams =
        new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18));
    iconParams.setMarginEnd(dp(context, 7));
    row.addView(image, iconParams);
    TextView label = text(context, palette, value, 14, false);
    label.setTextColor(palette.muted);
    row.addView(label, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }

  /**
   * Small, bold, non-selectable label on a field-colored rounded chip.
   */
  static TextView badge(Context context, ThemePalette palette, String value) {
    TextView badge = text(context, palette, value, 12, true);
    badge.setTextIsSelectable(false);
    badge.setPadding(dp(context, 9), dp(context, 6), dp(context, 9), dp(context, 6));
    badge.setBackground(shape(context, palette.field, 8, Color.TRANSPARENT));
    return badge;
  }

  /**
   * Delegates to expandableText with a fixed collapse label.
   */
  static View postText(Context context, ThemePalette palette, String value) {
    return expandableText(context, palette, value, "\u0417\u0433\u043e\u0440\u043d\u0443\u0442\u0438 \u0434\u043e\u043f\u0438\u0441");
  }

  /**
   * Text is collapsed to 8 lines only when it is longer than 420 chars or has more than 8 lines.
   * split with -1 keeps trailing empty parts, so trailing newlines count: "a" followed by eight
   * newlines gives 9 parts and is collapsed.
   */
  static View expandableText(Context context, ThemePalette palette, String value,
      String collapseLabel) {
    LinearLayout wrapper = column(context);
    TextView copy = text(context, palette, value, 16, false);
    wrapper.addView(copy);
    if (value.length() > 420 || value.split("\n", -1).length > 8) {
      copy.setMaxLines(8);
      copy.setEllipsize(TextUtils.TruncateAt.END);
      // The button is created with a no-op action, and the real listener is set afterwards because
      // the listener needs to refer to toggle itself.
      Button toggle = button(context, palette, "\u0427\u0438\u0442\u0430\u0442\u0438 \u0434\u0430\u043b\u0456", () -> { });
      toggle.setOnClickListener(view -> {
        // maxLines doubles as the toggle state, where Integer.MAX_VALUE means expanded. Each click
        // flips the lines, the ellipsis and the label together.
        boolean expanded = copy.getMaxLines() == Integer.MAX_VALUE;
        copy.setMaxLines(expanded ? 8 : Integer.MAX_VALUE);
        copy.setEllipsize(expanded ? TextUtils.TruncateAt.END : null);
        toggle.setText(expanded ? "\u0427\u0438\u0442\u0430\u0442\u0438 \u0434\u0430\u043b\u0456" : collapseLabel);
      });
      add(wrapper, toggle);
    }
    return wrapper;
  }

  /**
   * Centered status card showing an indeterminate progress bar when busy, otherwise an accent icon
   * on a chip. Both take a 52 dp square. The padding here overrides the one set by card. An empty
   * message adds no body line.
   */
  static LinearLayout state(Context context, ThemePalette palette, String icon,
      String title, String message, boolean busy) {
    LinearLayout card = card(context, palette);
    card.setPadding(dp(context, 22), dp(context, 26), dp(context, 22), dp(context, 24));
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    View indicator;
    if (busy) {
      ProgressBar progress = new ProgressBar(context);
      indicator = progress;
      progress.setIndeterminateTintList(ColorStateList.valueOf(palette.accent));
    } else {
      ImageView image = new ImageView(context);
      indicator = image;
      image.setImageDrawable(NativeIcons.get(context, icon, palette.accent));
      image.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
      image.setBackground(shape(context, palette.field, 18, Color.TRANSPARENT));
    }
    indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    card.addView(indicator, new LinearLayout.LayoutParams(
        dp(context, 52), dp(context, 52)));
    TextView heading = text(context, palette, title, 20, true);
    heading.setGravity(Gravity.CENTER);
    heading.setPadding(0, dp(context, 18), 0, dp(context, 3));
    add(card, heading);
    if (!message.isEmpty()) {
      TextView body = text(context, palette, message, 15, false);
      body.setTextColor(palette.muted);
      body.setGravity(Gravity.CENTER);
      add(card, body);
    }
    return card;
  }

  /**
   * Any name not listed falls back to AppTheme.
   */
  static int theme(String value) {
    switch (value) {
      case "dark":
        return R.style.ThemeDark;
      case "night":
        return R.style.ThemeNight;
      case "emerald":
        return R.style.ThemeEmerald;
      case "aurora":
        return R.style.ThemeAurora;
      case "sakura":
        return R.style.ThemeSakura;
      case "love":
        return R.style.ThemeLove;
      case "powder":
        return R.style.ThemePowder;
      default:
        return R.style.AppTheme;
    }
  }

  /**
   * Restyles depth-first. Each view is styled by its type and then, if it is a ViewGroup, its
   * children are visited. Compound buttons get an accent tint when checked, muted otherwise, and a
   * 48 dp minimum height.
   */
  static void normalize(View view, ThemePalette palette) {
    if (view instanceof EditText) {
      input((EditText) view, palette);
    } else if (view instanceof Spinner) {
      spinner((Spinner) view, palette);
    } else if (view instanceof CompoundButton) {
      CompoundButton toggle = (CompoundButton) view;
      toggle.setTextColor(palette.text);
      toggle.setButtonTintList(new ColorStateList(new int[][] {{android.R.attr.state_checked}, {}},
          new int[] {palette.accent, palette.muted}));
      toggle.setMinimumHeight(dp(view.getContext(), 48));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        normalize(group.getChildAt(index), palette);
      }
    }
  }
}
