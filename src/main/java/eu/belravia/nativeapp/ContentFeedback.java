/*
 * Builds feedback views for content screens. message and state make panels that accessibility
 * services announce politely when they change. alerts adds one message per non-empty JSON entry
 * and reports whether any entry was an error. Publication shows long text clamped to eight lines
 * with a toggle. The toggle's visibility is first guessed from character and line counts and then
 * corrected in onMeasure by laying out the text at the real width. apply keeps the line limit,
 * ellipsis, label and state description in step with the expanded flag.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentFeedback {
  private ContentFeedback() {
  }

  static View message(
    Context context,
    ThemePalette palette,
    String kind,
    String text
  ) {
    ThemeTokens tokens = ThemeTokens.of(palette);
    boolean error = "error".equals(kind);
    boolean success = "success".equals(kind);
    boolean info = "info".equals(kind);
    // Any kind other than error, success or info, including null, gets the warning title and
    // tokens.warning.
    String title = error
      ? "Не вдалося виконати дію"
      : success
        ? "Готово"
        : info
          ? "Інформація"
          : "Зверни увагу";
    int informationColor = ThemeTokens.readable(
      palette.dark ? 0xff93c5fd : 0xff245ae4,
      tokens.panel,
      4.65
    );
    int accent = error
      ? tokens.error
      : success
        ? tokens.success
        : info
          ? informationColor
          : tokens.warning;
    LinearLayout box = ContentStyle.feedbackPanel(
      context,
      palette,
      accent
    );
    box.setAccessibilityLiveRegion(
      View.ACCESSIBILITY_LIVE_REGION_POLITE
    );
    // The panel's tag must hold an Integer background colour from feedbackPanel; a null or
    // non-Integer tag throws here. The heading and body colours are checked against this
    // background.
    int background = (int) box.getTag();
    TextView heading = ContentStyle.text(
      context,
      palette,
      title,
      15,
      true
    );
    ContentAccessibility.heading(heading);
    heading.setTextColor(ThemeTokens.readable(
      accent,
      background,
      4.65
    ));
    box.addView(heading);
    TextView body = ContentStyle.text(
      context,
      palette,
      ContentPolicy.plain(text),
      14,
      false
    );
    body.setTextColor(ThemeTokens.readable(
      palette.text,
      background,
      4.65
    ));
    ContentStyle.add(box, body, 6, 0);
    return box;
  }

  static View state(
    Context context,
    ThemePalette palette,
    String kind,
    String titleText,
    String text,
    Runnable retry
  ) {
    boolean loading = "loading".equals(kind);
    LinearLayout box = ContentStyle.panel(
      context,
      palette
    );
    box.setAccessibilityLiveRegion(
      View.ACCESSIBILITY_LIVE_REGION_POLITE
    );
    TextView title = ContentStyle.text(
      context,
      palette,
      titleText,
      18,
      true
    );
    ContentAccessibility.heading(title);
    ContentStyle.add(box, title, 0, 8);
    // Text that is blank or the literal "null" adds no caption. The 12 bottom margin is used only
    // when a spinner or retry button follows.
    if (!ContentPolicy.plain(text).isEmpty()) {
      ContentStyle.add(
        box,
        ContentStyle.caption(context, palette, text),
        0,
        loading || retry != null ? 12 : 0
      );
    }
    // The spinner has priority over retry. It is hidden from accessibility because the live-region
    // title and caption already announce the state.
    if (loading) {
      ProgressBar progress = new ProgressBar(context);
      ThemeWidgets.progress(progress, palette);
      progress.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO
      );
      box.addView(progress, new LinearLayout.LayoutParams(
        UiKit.dp(context, 36),
        UiKit.dp(context, 36)
      ));
    } else if (retry != null) {
      ContentStyle.add(box, ContentStyle.button(
        context,
        palette,
        "Спробувати ще раз",
        false,
        retry
      ), 0, 0);
    }
    return box;
  }

  /**
   * A null list gives false. Entries that are not objects, or whose text cleans to empty, are
   * skipped.
   */
  static boolean alerts(
    Context context,
    ThemePalette palette,
    LinearLayout parent,
    JSONArray list
  ) {
    boolean hasError = false;
    if (list == null) {
      return false;
    }
    for (int index = 0; index < list.length(); index++) {
      JSONObject alert = list.optJSONObject(index);
      if (alert == null) {
        continue;
      }
      String message = ContentPolicy.plain(
        alert.optString("text")
      );
      if (message.isEmpty()) {
        continue;
      }
      // Only entries that are actually shown can set the error flag.
      hasError |= "error".equals(
        alert.optString("kind")
      );
      UiKit.add(parent, message(
        context,
        palette,
        alert.optString("kind"),
        message
      ));
    }
    return hasError;
  }

  /**
   * A blank collapse label falls back to "Згорнути".
   */
  static View expandable(
    Context context,
    ThemePalette palette,
    String text,
    String collapseLabel
  ) {
    return new Publication(
      context,
      palette,
      ContentPolicy.plain(text),
      ContentPolicy.plain(
        collapseLabel
      ).isEmpty()
        ? "Згорнути"
        : collapseLabel
    );
  }

  static final class Publication extends LinearLayout {
    final TextView copy;

    final Button toggle;

    final String collapse;

    /**
     * Starts false, so the text starts clamped whenever the toggle is visible.
     */
    boolean expanded;

    Publication(
      Context context,
      ThemePalette palette,
      String text,
      String collapseLabel
    ) {
      super(context);
      setOrientation(VERTICAL);
      collapse = collapseLabel;
      copy = ContentStyle.body(
        context,
        palette,
        text
      );
      // The generated id lets the toggle be ordered after the text for accessibility traversal.
      copy.setId(View.generateViewId());
      addView(copy, new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
      ));
      // The first guess is more than 420 characters or more than 8 lines. The -1 limit keeps
      // trailing empty lines, so nine lines of one word each show the toggle.
      boolean canCollapse = text.length() > 420
        || text.split("\n", -1).length > 8;
      toggle = ContentStyle.button(
        context,
        palette,
        "Читати далі",
        false,
        () -> {}
      );
      toggle.setAccessibilityTraversalAfter(
        copy.getId()
      );
      // setOnClickListener replaces any earlier listener, so this handler alone flips the state.
      // requestLayout runs onMeasure again at the new height.
      toggle.setOnClickListener(view -> {
        expanded = !expanded;
        apply();
        requestLayout();
      });
      LayoutParams layout = new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
      );
      layout.topMargin = UiKit.dp(context, 8);
      addView(toggle, layout);
      toggle.setVisibility(
        canCollapse ? VISIBLE : GONE
      );
      apply();
    }

    void apply() {
      // When the toggle is gone, the text is shown in full whatever the expanded flag says.
      boolean shouldCollapse = !expanded
        && toggle.getVisibility() != GONE;
      copy.setMaxLines(
        shouldCollapse
          ? 8
          : Integer.MAX_VALUE
      );
      copy.setEllipsize(
        shouldCollapse
          ? TextUtils.TruncateAt.END
          : null
      );
      toggle.setText(
        expanded
          ? collapse
          : "Читати далі"
      );
      toggle.setContentDescription(
        expanded
          ? collapse
          : "Читати повний текст допису"
      );
      // State descriptions exist only from API 30.
      if (Build.VERSION.SDK_INT >= 30) {
        toggle.setStateDescription(
          expanded
            ? "Розгорнуто"
            : "Згорнуто"
        );
      }
    }

    @Override
    protected void onMeasure(
      int widthMeasureSpec,
      int heightMeasureSpec
    ) {
      // An unspecified width can report 0, and then the earlier guess is kept.
      int available = Math.max(
        0,
        MeasureSpec.getSize(widthMeasureSpec)
          - getPaddingLeft()
          - getPaddingRight()
      );
      if (available > 0) {
        // The layout uses the TextView's paint, padding, spacing and break settings, so the line
        // count matches what copy would draw at this width.
        StaticLayout measured = StaticLayout.Builder
          .obtain(
            copy.getText(),
            0,
            copy.length(),
            copy.getPaint(),
            available
          )
          .setIncludePad(
            copy.getIncludeFontPadding()
          )
          .setLineSpacing(
            copy.getLineSpacingExtra(),
            copy.getLineSpacingMultiplier()
          )
          .setBreakStrategy(
            copy.getBreakStrategy()
          )
          .setHyphenationFrequency(
            copy.getHyphenationFrequency()
          )
          .build();
        boolean hasMoreLines =
          measured.getLineCount() > 8;
        // The toggle stays visible while expanded so the reader can collapse again. Five wrapped
        // lines hide it, and apply then lifts the eight-line limit.
        toggle.setVisibility(
          hasMoreLines || expanded
            ? VISIBLE
            : GONE
        );
        apply();
      }
      super.onMeasure(
        widthMeasureSpec,
        heightMeasureSpec
      );
    }
  }
}
