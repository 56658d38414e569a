/*
 * Builds the social action controls for a post: icon buttons that show a count, a row that lays
 * those buttons out side by side or stacked, an overflow button, and a tappable preview of who
 * liked the post. `action` creates a button and passes it to `style`. `style` can be called again
 * later to switch an existing button between active and inactive. `compactLikeForm` walks a view
 * tree and restyles every `Button` it finds as a like button. `row` and `add` go together: `add`
 * puts a view into the `ActionRow`, and the row decides its orientation each time it is measured.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class SocialActionUi {
  /**
   * Creates the button through `ThemeWidgets.button`, which also receives the click handler, then
   * styles it as inactive, with the count as its visible text.
   */
  static Button action(
      Activity activity,
      ThemePalette palette,
      String icon,
      String accessibleName,
      String count,
      Runnable click) {
    Button button = ThemeWidgets.button(activity, palette, count, click);
    style(activity, palette, button, icon, accessibleName, count, false);
    return button;
  }

  /**
   * Meant to be reapplied to the same button, for example when its count or active state changes.
   * The accessible name is used both as the content description and as the tooltip.
   */
  static void style(
      Activity activity,
      ThemePalette palette,
      Button button,
      String icon,
      String accessibleName,
      String count,
      boolean active) {
    button.setText(count);
    button.setContentDescription(accessibleName);
    button.setTooltipText(accessibleName);
    // `TextView` and `View` each keep their own minimum height and width, so both are set to keep
    // a 48dp touch target.
    button.setMinHeight(UiKit.dp(activity, 48));
    button.setMinimumHeight(UiKit.dp(activity, 48));
    button.setMinWidth(UiKit.dp(activity, 48));
    button.setMinimumWidth(UiKit.dp(activity, 48));
    button.setPadding(
        UiKit.dp(activity, 10),
        UiKit.dp(activity, 8),
        UiKit.dp(activity, 10),
        UiKit.dp(activity, 8));
    button.setSingleLine(false);
    button.setAllCaps(false);
    button.setTextSize(14);
    ThemeWidgets.styleButton(button, palette, active);
    button.setSelected(active);
    // Any icon name other than the four matched here falls through to the delete icon.
    int resource =
        icon.equals("heart")
            ? R.drawable.ic_social_heart
            : icon.equals("comment")
                ? R.drawable.ic_social_comment
                : icon.equals("reply")
                    ? R.drawable.ic_social_reply
                    : icon.equals("edit")
                        ? R.drawable.ic_social_edit
                        : R.drawable.ic_social_delete;
    // The drawable is mutated so that tinting it does not recolour other drawables loaded from the
    // same resource.
    Drawable drawable = activity.getDrawable(resource).mutate();
    drawable.setTint(active ? palette.primaryText : palette.text);
    int size = UiKit.dp(activity, 19);
    // `setCompoundDrawables` draws nothing useful without explicit bounds, so the icon is fixed at
    // a 19dp square.
    drawable.setBounds(0, 0, size, size);
    button.setCompoundDrawables(drawable, null, null, null);
    button.setCompoundDrawablePadding(UiKit.dp(activity, 6));
  }

  static LinearLayout row(Activity activity) {
    return new ActionRow(activity);
  }

  /**
   * A width of 0 with weight 1 shares the row's width equally among its children.
   * `ActionRow.onMeasure` later rewrites these params for every visible child.
   */
  static void add(LinearLayout row, View view) {
    row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Icon-only overflow button with a 12dp rounded background and 10dp padding on all sides. It
   * carries a fixed accessible label and tooltip because it has no visible text.
   */
  static ImageButton more(Activity activity, ThemePalette palette, Runnable click) {
    ImageButton button = new ImageButton(activity);
    button.setImageDrawable(NativeIcons.get(activity, "more", palette.muted));
    button.setBackground(UiKit.shape(activity, palette.field, 12, 0));
    button.setPadding(
        UiKit.dp(activity, 10),
        UiKit.dp(activity, 10),
        UiKit.dp(activity, 10),
        UiKit.dp(activity, 10));
    button.setContentDescription("Дії з дописом");
    button.setTooltipText("Дії з дописом");
    button.setOnClickListener(view -> click.run());
    return button;
  }

  /**
   * Shows at most five avatars, taken from the first valid entries of `people`. An entry is
   * skipped when it is not an object, when its id is 0 or less, or when `avatar` returns null.
   * Skipped entries do not count toward the five. When no avatar is shown, a muted count appears
   * instead, with negative counts shown as 0.
   */
  static View preview(
      Activity activity,
      ThemePalette palette,
      JSONArray people,
      int count,
      BooleanSupplier alive,
      Function<JSONObject, View> avatar,
      Runnable click) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(UiKit.dp(activity, 48));
    row.setPadding(UiKit.dp(activity, 4), 0, UiKit.dp(activity, 4), 0);
    StringBuilder names = new StringBuilder();
    int shown = 0;
    if (people != null) {
      for (int index = 0; index < people.length() && shown < 5; index++) {
        JSONObject person = people.optJSONObject(index);
        if (person == null || person.optInt("id") <= 0) {
          continue;
        }
        View face = avatar.apply(person);
        if (face == null) {
          continue;
        }
        face.setContentDescription(person.optString("name"));
        // Each avatar is hidden from accessibility and made non-clickable. The row announces the
        // names itself, and taps fall through to the row's listener.
        face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        face.setFocusable(false);
        face.setClickable(false);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
            UiKit.dp(activity, 29), UiKit.dp(activity, 29));
        size.setMarginEnd(UiKit.dp(activity, 3));
        row.addView(face, size);
        if (names.length() > 0) {
          names.append(", ");
        }
        names.append(person.optString("name"));
        shown++;
      }
    }
    if (shown == 0) {
      TextView number = ThemeWidgets.text(
          activity, palette, String.valueOf(Math.max(0, count)), 13, false);
      number.setTextColor(palette.muted);
      row.addView(number);
    }
    // Built from the count, clamped at zero, plus the shown names. For example, a count of 7 with
    // two valid people gives the fixed label, then ". 7", then ". " followed by both names joined
    // by a comma.
    row.setContentDescription("Хто вподобав. "
        + Math.max(0, count)
        + (names.length() > 0 ? ". " + names : ""));
    row.setTooltipText("Хто вподобав");
    row.setFocusable(true);
    row.setClickable(true);
    row.setOnClickListener(view -> {
      // The supplier is checked when the tap happens, so the click is dropped if it reports false
      // by then.
      if (alive.getAsBoolean()) {
        click.run();
      }
    });
    return row;
  }

  /**
   * Recursion is depth first. Every `Button` anywhere under `view` becomes a heart button with the
   * clamped count. Views that are neither buttons nor groups are left alone.
   */
  static void compactLikeForm(Activity activity, ThemePalette palette, View view, int count, boolean liked) {
    if (view instanceof Button) {
      style(activity, palette, (Button) view, "heart",
          (liked ? "Прибрати вподобання" : "Вподобати допис") + ". " + Math.max(0, count),
          String.valueOf(Math.max(0, count)), liked);
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        compactLikeForm(activity, palette, group.getChildAt(index), count, liked);
      }
    }
  }

  /**
   * Switches between one horizontal line of equal-width children and a vertical stack, choosing
   * whichever the available width allows.
   */
  private static final class ActionRow extends LinearLayout {
    final int gap;

    ActionRow(Activity activity) {
      super(activity);
      gap = UiKit.dp(activity, 6);
      setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Each visible child is measured unconstrained to get its natural width, and one gap is
      // added between each pair. For example, three children of 100px with a 6px gap need 312px.
      // With 300px available after padding, the row stacks.
      int required = 0;
      int visible = 0;
      for (int index = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child.getVisibility() == GONE) {
          continue;
        }
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        required += child.getMeasuredWidth();
        visible++;
      }
      required += Math.max(0, visible - 1) * gap;
      int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
      boolean stacked = required > available;
      setOrientation(stacked ? VERTICAL : HORIZONTAL);
      for (int index = 0, ordinal = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child.getVisibility() == GONE) {
          continue;
        }
        // The cast relies on the children carrying `LinearLayout` params, as `add` gives them. The
        // value -1 is `MATCH_PARENT` and -2 is `WRAP_CONTENT`. The gap becomes a top margin when
        // stacked and a start margin in a line, and the first visible child never gets one.
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        params.width = stacked ? -1 : 0;
        params.height = -2;
        params.weight = stacked ? 0 : 1;
        params.topMargin = stacked && ordinal > 0 ? gap : 0;
        params.setMarginStart(!stacked && ordinal > 0 ? gap : 0);
        ordinal++;
      }
      // The parent pass must run after the params and orientation are rewritten, so that it lays
      // out with the chosen mode.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
