/*
 * Builds a full-screen Android page that lists the phone permissions the app relies on, grouped
 * into cards. Each row opens the matching system settings screen when tapped. The constructor
 * picks a light or dark palette, then builds a header, a scrolling column, a notice box and the
 * rows through row(), which records each row's views in rows. refresh() reads
 * SharedPermissions.snapshot and rewrites every recorded row's status, colour, detail and spoken
 * description. It runs once at the end of construction and is public, so it can be run again to
 * redraw the statuses; Icon draws the small stroke glyphs on a 24-unit grid.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SharedPermissionsPage extends FrameLayout {
  private static final String MESSAGE_CHANNEL = "belravia-shared-messages";
  private final Activity activity;
  /**
   * Filled by row() in creation order while the constructor runs. refresh() walks this list, so
   * rows added after the last refresh keep an empty status until it runs again.
   */
  private final ArrayList<PermissionRow> rows = new ArrayList<>();
  /**
   * The palette is resolved once in the constructor from the dark flag, so switching theme means
   * building a new page.
   */
  private final int background;
  private final int surface;
  private final int text;
  private final int muted;
  private final int accent;
  private final int accentSurface;
  private final int divider;
  private final int allowed;
  private final int denied;
  private final int ripple;

  /**
   * onBack runs only from the header's back button; every other tap opens system settings through
   * SharedPermissions.
   */
  public SharedPermissionsPage(Activity activity, boolean dark, Runnable onBack) {
    super(activity);
    this.activity = activity;
    background = dark ? 0xff151b20 : 0xfff4f5f8;
    surface = dark ? 0xff202a35 : 0xffffffff;
    text = dark ? 0xfff1f5fc : 0xff17233a;
    muted = dark ? 0xffb0bed0 : 0xff65748b;
    accent = dark ? 0xff8bb7ff : 0xff245fd6;
    accentSurface = dark ? 0xff283e5b : 0xffeaf1ff;
    divider = dark ? 0xff344252 : 0xffedf0f5;
    // These are ARGB values; the ripple colours keep a low alpha byte so the press highlight tints
    // the surface instead of covering it.
    ripple = dark ? 0x228bb7ff : 0x15245fd6;
    allowed = dark ? 0xff82d8b1 : 0xff167348;
    denied = dark ? 0xffefc17b : 0xff875300;

    setBackgroundColor(background);
    // A clickable page consumes touches, so views behind this FrameLayout in its parent do not
    // receive taps that land on the page.
    setClickable(true);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    // -1 and -2 here and below are MATCH_PARENT and WRAP_CONTENT.
    addView(root, new LayoutParams(-1, -1));

    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(20), dp(12), dp(20), dp(12));
    ImageButton back = new ImageButton(activity);
    back.setImageDrawable(new Icon(Icon.BACK, text));
    back.setScaleType(ImageView.ScaleType.FIT_CENTER);
    back.setPadding(dp(12), dp(12), dp(12), dp(12));
    back.setBackground(pressable(surface, 16));
    back.setContentDescription("Назад до налаштувань");
    back.setOnClickListener(v -> onBack.run());
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView title = label("Дозволи телефона", 22, text, true);
    // setAccessibilityHeading exists only from API 28, so older devices skip the heading flag.
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    // Zero width with weight 1 lets the title take whatever width the 48dp back button leaves.
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
    titleParams.leftMargin = dp(14);
    header.addView(title, titleParams);
    root.addView(header, new LinearLayout.LayoutParams(-1, -2));

    ScrollView scroll = new ScrollView(activity);
    // fillViewport stretches the content to at least the visible height, so the background fills
    // the screen even when the list is short.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(10), dp(20), dp(24));
    scroll.addView(content, new LayoutParams(-1, -2));
    // Zero height with weight 1 gives the scroll view all vertical space below the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout notice = new LinearLayout(activity);
    notice.setOrientation(LinearLayout.VERTICAL);
    notice.setPadding(dp(18), dp(18), dp(18), dp(18));
    notice.setBackground(shape(accentSurface, 22));
    notice.addView(label("Доступ під вашим контролем", 18, text, true),
        new LinearLayout.LayoutParams(-1, -2));
    TextView noticeText = label("Тут показано поточні дозволи Android. Натисніть потрібний пункт, щоб змінити його в налаштуваннях телефона.", 14, muted, false);
    noticeText.setLineSpacing(dp(3), 1f);
    LinearLayout.LayoutParams noticeTextParams = new LinearLayout.LayoutParams(-1, -2);
    noticeTextParams.topMargin = dp(10);
    notice.addView(noticeText, noticeTextParams);
    TextView openSystem = label("Відкрити налаштування Android", 14, accent, true);
    openSystem.setGravity(Gravity.CENTER_VERTICAL);
    openSystem.setMinimumHeight(dp(48));
    openSystem.setPadding(dp(10), dp(6), dp(10), dp(6));
    openSystem.setBackground(pressable(accentSurface, 12));
    // makeButton makes this text view focusable and announced as a button.
    makeButton(openSystem);
    openSystem.setOnClickListener(v -> SharedPermissions.openPhoneSettings(activity));
    LinearLayout.LayoutParams openSystemParams = new LinearLayout.LayoutParams(-1, -2);
    openSystemParams.topMargin = dp(8);
    notice.addView(openSystem, openSystemParams);
    content.addView(notice, new LinearLayout.LayoutParams(-1, -2));

    section(content, "Камера, звук і місцезнаходження");
    LinearLayout mediaCard = card();
    // The last argument controls the divider above the row: false for a card's first row and true
    // for the rows after it, so no line sits at the card's top edge.
    row(mediaCard, Icon.CAMERA, "camera", "Камера",
        "Фото, відео та відеодзвінки", () -> SharedPermissions.openPhoneSettings(activity), false);
    row(mediaCard, Icon.MICROPHONE, "microphone", "Мікрофон",
        "Голосові повідомлення та дзвінки у Свої", () -> SharedPermissions.openPhoneSettings(activity), true);
    row(mediaCard, Icon.LOCATION, "location", "Місцезнаходження",
        "Пошук людей і пропозицій поруч", () -> SharedPermissions.openPhoneSettings(activity), true);
    content.addView(mediaCard, new LinearLayout.LayoutParams(-1, -2));

    section(content, "Сповіщення та вхідні дзвінки");
    LinearLayout notificationCard = card();
    row(notificationCard, Icon.BELL, "notifications", "Сповіщення застосунку",
        "Загальний дозвіл Android", () -> SharedPermissions.openNotificationSettings(activity), false);
    row(notificationCard, Icon.MESSAGE, "messages", "Нові повідомлення",
        "Показ, звук і вібрація повідомлень", () -> SharedPermissions.openChannelSettings(activity, MESSAGE_CHANNEL), true);
    row(notificationCard, Icon.PHONE, "calls", "Вхідні дзвінки",
        "Сповіщення про дзвінок", () -> SharedPermissions.openChannelSettings(activity, "belravia-shared-calls"), true);
    row(notificationCard, Icon.EXPAND, "fullScreen", "Дзвінок на весь екран",
        "Показом вхідного дзвінка керує Android", () -> SharedPermissions.openFullScreenSettings(activity), true);
    content.addView(notificationCard, new LinearLayout.LayoutParams(-1, -2));

    section(content, "Оновлення застосунку");
    LinearLayout updateCard = card();
    row(updateCard, Icon.DOWNLOAD, "installUpdates", "Встановлення оновлень",
        "Дозвіл для Свої запускати встановлення APK", () -> SharedPermissions.openInstallSettings(activity), false);
    content.addView(updateCard, new LinearLayout.LayoutParams(-1, -2));

    TextView footnote = label("Після повернення з Android статуси оновляться автоматично. Доставка сповіщень і підключення перевіряються у «Стані застосунку».", 12, muted, false);
    footnote.setLineSpacing(dp(4), 1f);
    LinearLayout.LayoutParams footnoteParams = new LinearLayout.LayoutParams(-1, -2);
    footnoteParams.topMargin = dp(24);
    footnoteParams.leftMargin = dp(4);
    footnoteParams.rightMargin = dp(4);
    content.addView(footnote, footnoteParams);
    refresh();
  }

  /**
   * Statuses come from a single snapshot per call, so every row reflects the same moment.
   */
  public void refresh() {
    JSONObject permissions = SharedPermissions.snapshot(activity);
    for (PermissionRow row : rows) {
      // A key missing from the snapshot falls back to "denied", so an unreported permission shows
      // as not allowed.
      String state = permissions.optString(row.key, "denied");
      // Location reports "precise" or "approximate" instead of "granted". For example,
      // "approximate" yields the allowed text with the approximate suffix, drawn in the allowed
      // colour.
      boolean granted = "granted".equals(state) || "precise".equals(state) || "approximate".equals(state);
      String status = granted ? "Дозволено" : "Не дозволено";
      if ("precise".equals(state)) status += " · точне";
      else if ("approximate".equals(state)) status += " · приблизне";
      // The detail starts from the stored description each time, so an override from an earlier
      // refresh is undone once its condition clears.
      String detail = row.description;
      // Channel rows get an explanatory detail. A missing channel takes precedence; otherwise the
      // app-wide notification state must be exactly "granted". optString without a default yields
      // an empty string for a missing key, which counts as not granted.
      if ("messages".equals(row.key) || "calls".equals(row.key)) {
        String channelId = "messages".equals(row.key) ? MESSAGE_CHANNEL : "belravia-shared-calls";
        if (!SharedPermissions.channelExists(activity, channelId)) {
          detail = "Канал сповіщень ще не створено";
        } else if (!"granted".equals(permissions.optString("notifications"))) {
          detail = "Спочатку дозвольте сповіщення застосунку";
        }
      }
      row.status.setText(status);
      row.status.setTextColor(granted ? allowed : denied);
      row.detail.setText(detail);
      // The labels container hides its children from accessibility, so this description is the
      // only text a screen reader gets. It joins title, status, detail and a hint that tapping
      // opens Android settings.
      row.view.setContentDescription(row.title + ". " + status + ". " + detail + ". Відкрити налаштування Android");
    }
  }

  /**
   * key must match a snapshot key for refresh() to show a real state; label becomes the row title.
   */
  private void row(LinearLayout parent, int icon, String key, String label,
      String description, Runnable action, boolean divided) {
    if (divided) {
      View divider = new View(activity);
      divider.setBackgroundColor(this.divider);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
      // The 74dp inset equals the row's 16dp left padding plus the 44dp icon plus the 14dp label
      // margin, so the divider starts under the text, not under the icon.
      params.leftMargin = dp(74);
      params.rightMargin = dp(16);
      parent.addView(divider, params);
    }
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(16), dp(16), dp(14), dp(16));
    row.setMinimumHeight(dp(96));
    row.setBackground(pressable(surface, 16));
    makeButton(row);
    row.setOnClickListener(v -> action.run());
    ImageView iconView = icon(icon, accent);
    iconView.setPadding(dp(10), dp(10), dp(10), dp(10));
    iconView.setBackground(shape(accentSurface, 14));
    row.addView(iconView, new LinearLayout.LayoutParams(dp(44), dp(44)));
    LinearLayout labels = new LinearLayout(activity);
    labels.setOrientation(LinearLayout.VERTICAL);
    // Hiding descendants makes a screen reader treat the whole row as one item, read from the
    // content description that refresh() sets.
    labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    TextView title = label(label, 16, text, true);
    labels.addView(title, new LinearLayout.LayoutParams(-1, -2));
    // The status starts empty and stays so until refresh() fills it.
    TextView status = label("", 13, muted, true);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
    statusParams.topMargin = dp(5);
    labels.addView(status, statusParams);
    TextView detail = label(description, 12, muted, false);
    detail.setLineSpacing(dp(2), 1f);
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
    detailParams.topMargin = dp(5);
    labels.addView(detail, detailParams);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
    labelParams.leftMargin = dp(14);
    row.addView(labels, labelParams);
    ImageView chevron = icon(Icon.CHEVRON, muted);
    LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(18), dp(18));
    chevronParams.leftMargin = dp(8);
    row.addView(chevron, chevronParams);
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    // Keeping the status and detail views lets refresh() update text without searching the view
    // tree.
    rows.add(new PermissionRow(key, label, description, row, status, detail));
  }

  /**
   * The delegate reports the view's class as Button, so accessibility services announce it as a
   * button even though it is a layout or text view.
   */
  private void makeButton(View view) {
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setFocusable(true);
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
  }

  /**
   * Converts density-independent units to pixels with rounding; at a density of 2.75, dp(16) is 44
   * pixels.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView label(String value, int size, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    // A medium-weight family gives the bold look instead of a synthetic Typeface.BOLD style.
    view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    // Dropping font padding keeps the dp margins between stacked labels close to the visible
    // spacing.
    view.setIncludeFontPadding(false);
    return view;
  }
  private ImageView icon(int icon, int color) {
    ImageView view = new ImageView(activity);
    view.setImageDrawable(new Icon(icon, color));
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Icons are decorative; the row's content description already carries the meaning.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }
  private GradientDrawable shape(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }
  private Drawable pressable(int color, int radius) {
    // The first shape is the visible background. The opaque white mask limits the ripple to the
    // same rounded rectangle, so the highlight never spills past the corners.
    return new RippleDrawable(ColorStateList.valueOf(ripple), shape(color, radius), shape(0xffffffff, radius));
  }
  private LinearLayout card() {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(shape(surface, 22));
    // Clipping to the rounded outline keeps the rows' ripples and the dividers inside the card's
    // 22dp corners.
    card.setClipToOutline(true);
    card.setElevation(dp(1));
    return card;
  }
  private void section(LinearLayout parent, String value) {
    TextView section = label(value, 14, muted, true);
    if (Build.VERSION.SDK_INT >= 28) section.setAccessibilityHeading(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(24);
    params.bottomMargin = dp(10);
    params.leftMargin = dp(4);
    parent.addView(section, params);
  }

  /**
   * Holds what refresh() needs per row: the snapshot key, the title and original description for
   * rebuilding text, and the views it rewrites.
   */
  private static final class PermissionRow {
    final String key;
    final String title;
    final String description;
    final View view;
    final TextView status;
    final TextView detail;
    PermissionRow(String key, String title, String description, View view, TextView status, TextView detail) {
      this.key = key; this.title = title; this.description = description; this.view = view; this.status = status;
      this.detail = detail;
    }
  }

  /**
   * Stroke-only glyphs defined on a 24x24 unit grid and scaled to whatever bounds they receive;
   * kind selects the shape in draw().
   */
  private static final class Icon extends Drawable {
    static final int BACK = 0, CHEVRON = 1, CAMERA = 2, MICROPHONE = 3, LOCATION = 4,
        BELL = 5, MESSAGE = 6, PHONE = 7, EXPAND = 8, DOWNLOAD = 9;
    private final int kind;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Icon(int kind, int color) {
      this.kind = kind;
      p.setColor(color);
      p.setStyle(Paint.Style.STROKE);
      // The width is in grid units, so it scales along with the canvas; a 24-pixel icon draws
      // 1.8-pixel lines.
      p.setStrokeWidth(1.8f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
    }
    @Override public void draw(Canvas canvas) {
      canvas.save();
      // The glyph is fitted into the largest centred square. For bounds 100 wide and 60 tall, size
      // is 60, the x offset is 20, the y offset is 0 and the scale is 2.5.
      float size = Math.min(getBounds().width(), getBounds().height());
      canvas.translate(getBounds().left + (getBounds().width() - size) / 2f,
          getBounds().top + (getBounds().height() - size) / 2f);
      canvas.scale(size / 24f, size / 24f);
      // An unknown kind matches no case and draws nothing.
      switch (kind) {
        case BACK: path(canvas, 15, 5, 8, 12, 15, 19); break;
        case CHEVRON: path(canvas, 9, 5, 16, 12, 9, 19); break;
        case CAMERA:
          // This polyline ends where it began, which closes the camera body; open outlines such as
          // the chevrons simply stop at their last point.
          path(canvas, 3, 7, 7, 7, 9, 4, 15, 4, 17, 7, 21, 7, 21, 20, 3, 20, 3, 7);
          canvas.drawCircle(12, 13, 3.5f, p);
          break;
        case MICROPHONE:
          canvas.drawRoundRect(9, 3, 15, 14, 3, 3, p);
          // drawArc sweeps clockwise from the angle given in degrees. Starting at 0 with a 180
          // sweep draws the lower half, the microphone's cradle; starting at 180 draws the upper
          // half.
          canvas.drawArc(6, 7, 18, 18, 0, 180, false, p);
          path(canvas, 12, 18, 12, 21); path(canvas, 9, 21, 15, 21); break;
        case LOCATION:
          canvas.drawCircle(12, 9, 2.3f, p);
          canvas.drawArc(5, 2, 19, 16, 180, 180, false, p);
          path(canvas, 5, 9, 6, 14, 12, 22, 18, 14, 19, 9); break;
        case BELL:
          canvas.drawArc(6, 4, 18, 16, 180, 180, false, p);
          path(canvas, 6, 10, 6, 15, 4, 18, 20, 18, 18, 15, 18, 10);
          canvas.drawArc(10, 17, 14, 22, 0, 180, false, p); break;
        case MESSAGE:
          path(canvas, 3, 4, 21, 4, 21, 17, 10, 17, 5, 21, 5, 17, 3, 17, 3, 4);
          path(canvas, 7, 9, 17, 9); path(canvas, 7, 13, 14, 13); break;
        case PHONE:
          path(canvas, 6, 3, 10, 7, 8, 10, 14, 16, 17, 14, 21, 18, 18, 21, 14, 20, 9, 17, 5, 12, 3, 7, 6, 3);
          break;
        case EXPAND:
          path(canvas, 9, 3, 3, 3, 3, 9); path(canvas, 15, 3, 21, 3, 21, 9);
          path(canvas, 3, 15, 3, 21, 9, 21); path(canvas, 21, 15, 21, 21, 15, 21); break;
        case DOWNLOAD:
          path(canvas, 12, 3, 12, 16);
          path(canvas, 7, 11, 12, 16, 17, 11);
          path(canvas, 4, 16, 4, 21, 20, 21, 20, 16); break;
      }
      canvas.restore();
    }
    /**
     * values holds x,y pairs and needs at least one pair. The first pair moves the pen and each
     * later pair draws a line, and an odd trailing number would index past the end.
     */
    private void path(Canvas canvas, float... values) {
      Path path = new Path();
      path.moveTo(values[0], values[1]);
      for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
      canvas.drawPath(path, p);
    }
    /**
     * Changes go to the shared paint, and invalidateSelf asks the host view to redraw.
     */
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { p.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Translucent because only the strokes are painted and the rest of the bounds stays
     * transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size matches the drawing grid, so an unscaled icon draws at one pixel per
     * unit.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
  }
}
