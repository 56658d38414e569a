/*
 * Shows a list of JSON photo items in a full-screen dialog, one photo at a time, with zoom,
 * load-error and transfer panels, a caption, a thumbnail strip and previous/next arrows. The
 * constructor builds the whole view tree once and then calls draw, which rebuilds only the canvas
 * and the per-photo state for the index in current. Arrows, swipes, keys, thumbnails and the jump
 * picker all end in select, which saves the outgoing photo's viewport and redraws. Thumbnails are
 * created only for slots inside the strip's visible window. Detaching the root calls close, which
 * sets closed, and nearly every callback checks that flag and Host.alive before acting.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance owns one dialog; show must be called to display it, and once closed the same
 * instance stays inert.
 */
final class NativePhotoViewer {
    /**
     * Callbacks the caller supplies: alive gates nearly every user action, image makes a fresh
     * main view on each draw, thumbnail defaults to image, reload defaults to retryLoad on the
     * view, and details fills the given box inside the open details dialog.
     */
    interface Host {
        boolean alive();
        NativeImage image(String url);
        default NativeImage thumbnail(String url) { return image(url); }
        default void reload(NativeImage view, String url) { view.retryLoad(url); }
        void details(org.json.JSONObject photo, LinearLayout box, Dialog parent);
    }

    final Activity activity;
    final ThemePalette colors;
    final List<org.json.JSONObject> photos;
    /**
     * Index into photos; draw clamps it before use, so it may briefly be out of range after
     * construction.
     */
    int current;
    final Host host;
    final Dialog dialog;
    final LinearLayout root;
    final ImageButton close;
    final TextView count;
    final ImageButton more;
    final FrameLayout canvas;
    final LinearLayout errorPanel;
    final TextView errorText;
    final Button errorRetry;
    final LinearLayout transferPanel;
    final TextView transferText;
    final Button transferStop;
    final LinearLayout captionPanel;
    final TextView captionText;
    final Button captionToggle;
    /**
     * Kept across photo changes because updateCaption reads it on every draw, so hiding the
     * caption once hides it for the following photos too.
     */
    private boolean captionVisible = true;
    final HorizontalScrollView thumbnailStrip;
    final LinearLayout thumbnailRow, footer;
    final ImageButton previous, next;
    NativeImage picture;
    AlertDialog detailsDialog, jumpDialog;
    /**
     * Set only by close and never reset, so a detached viewer ignores every later click, key and
     * load callback.
     */
    private boolean closed;
    /**
     * One slot per photo in list order, so a slot's position equals its photo index; draw and
     * refreshThumbnails index this list by current.
     */
    final List<FrameLayout> thumbnailSlots = new ArrayList<>();
    /**
     * Live thumbnail views keyed by photo index; only slots inside the visible window have an
     * entry, and the entry is removed when the slot scrolls out.
     */
    private final Map<Integer, NativeImage> thumbnails = new LinkedHashMap<>();
    /**
     * Index the strip was last centered on; starting at -1 forces centering on the first refresh.
     */
    private int thumbnailPosition = -1;
    /**
     * A single Runnable instance so removeCallbacks can drop a pending post before a new one is
     * queued.
     */
    private final Runnable thumbnailRefresh = this::refreshThumbnails;
    /**
     * Zoom and pan state per photo index, captured in select and restored in draw; photos never
     * zoomed have no entry and get null.
     */
    final Map<Integer, float[]> viewportStates = new HashMap<>();

    NativePhotoViewer(Activity activity, ThemePalette colors,
                      List<org.json.JSONObject> photos, int index, Host host) {
        this.activity = activity;
        this.colors = colors;
        // The list and index used everywhere come from PhotoGalleryData, not from the raw
        // arguments.
        PhotoGalleryData safePhotos = new PhotoGalleryData(photos, index);
        this.photos = safePhotos.items;
        this.current = safePhotos.selected;
        this.host = host;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = UiKit.column(activity); root.setBackgroundColor(colors.background);
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(4), dp(4), dp(4), dp(4)); top.setBackgroundColor(colors.surface);
        // The close button dismisses the dialog, and icon lets the name "close" run even when the
        // host is no longer alive.
        close = icon("close", "Закрити фото", dialog::dismiss);
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        count = ThemeWidgets.text(activity, colors, "", 16, true);
        count.setTextIsSelectable(false);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); count.setGravity(Gravity.CENTER);
        top.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        count.setMinimumHeight(dp(48)); count.setFocusable(true);
        count.setOnClickListener(v -> jump());
        // The counter is announced as a button only when there is more than one photo, matching
        // the clickable state set in draw.
        count.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (NativePhotoViewer.this.photos.size() > 1) info.setClassName(Button.class.getName());
            }
        });
        more = icon("more", "Дії з фото", this::menu);
        top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the canvas take all vertical space left over by the other
        // rows.
        canvas = new FrameLayout(activity); root.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
        errorPanel = UiKit.column(activity); errorPanel.setPadding(dp(24), dp(16), dp(24), dp(16));
        errorPanel.setBackgroundColor(colors.background);
        errorText = ThemeWidgets.text(activity, colors, "", 16, false);
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText);
        // Retry acts only while the current picture still reports a load error; the listener in
        // draw also keeps the button disabled otherwise.
        errorRetry = ContentStyle.button(activity, colors, "Повторити завантаження фото", true, () -> {
            if (!closed && host.alive() && picture != null && picture.hasLoadError())
                host.reload(picture, this.photos.get(current).optString("url"));
        });
        errorPanel.addView(errorRetry);
        errorPanel.setVisibility(View.GONE);
        transferPanel = UiKit.column(activity); transferPanel.setPadding(dp(16), dp(8), dp(16), dp(8));
        transferPanel.setBackgroundColor(colors.surface);
        transferText = ThemeWidgets.text(activity, colors, "", 14, false); transferText.setGravity(Gravity.CENTER);
        transferPanel.addView(transferText);
        transferStop = ContentStyle.button(activity, colors, "Зупинити завантаження", false, () -> {
            if (!closed && host.alive() && picture != null) picture.stopTransfer();
        });
        transferPanel.addView(transferStop); transferPanel.setVisibility(View.GONE);
        root.addView(transferPanel, new LinearLayout.LayoutParams(-1, -2));
        captionPanel = UiKit.column(activity); captionPanel.setBackgroundColor(colors.surface);
        captionPanel.setPadding(dp(12), dp(4), dp(12), dp(4));
        captionText = ThemeWidgets.text(activity, colors, "", 14, false);
        // Large font scales get fewer caption lines: a fontScale of 1.5 or more allows 2 lines,
        // anything smaller allows 3.
        captionText.setMaxLines(activity.getResources().getConfiguration().fontScale >= 1.5f ? 2 : 3);
        captionText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        captionText.setOnClickListener(v -> details());
        captionText.setContentDescription("Опис фото. Натисніть, щоб прочитати повністю");
        captionPanel.addView(captionText);
        captionToggle = ContentStyle.button(activity, colors, "Сховати опис", false, () -> {
            if (!closed && host.alive()) { captionVisible = !captionVisible; updateCaption(); }
        });
        captionPanel.addView(captionToggle);
        root.addView(captionPanel, new LinearLayout.LayoutParams(-1, -2));
        thumbnailStrip = new HorizontalScrollView(activity);
        thumbnailStrip.setHorizontalScrollBarEnabled(false);
        thumbnailStrip.setBackgroundColor(colors.surface);
        thumbnailStrip.setPadding(dp(8), dp(6), dp(8), dp(6));
        thumbnailStrip.setClipToPadding(false);
        // This excludes only the scroll container itself from accessibility; the slots inside keep
        // their own descriptions and button role.
        thumbnailStrip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        thumbnailRow = new LinearLayout(activity); thumbnailRow.setGravity(Gravity.CENTER_VERTICAL);
        thumbnailStrip.addView(thumbnailRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(thumbnailStrip, new LinearLayout.LayoutParams(-1, -2));
        thumbnailStrip.setVisibility(this.photos.size() > 1 ? View.VISIBLE : View.GONE);
        createThumbnailSlots();
        // Scrolling and layout changes both trigger a refresh, so thumbnails load as slots scroll
        // into view and once the strip first gets a width.
        thumbnailStrip.setOnScrollChangeListener((v, x, y, oldX, oldY) -> refreshThumbnails());
        thumbnailStrip.addOnLayoutChangeListener((v, left, newTop, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                refreshThumbnails());
        footer = new LinearLayout(activity); footer.setGravity(Gravity.CENTER);
        footer.setPadding(dp(12), dp(4), dp(12), dp(4)); footer.setBackgroundColor(colors.surface);
        previous = icon("arrow", "Попереднє фото", () -> move(-1));
        previous.setRotation(180); next = icon("arrow", "Наступне фото", () -> move(1));
        footer.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        android.widget.Space space = new android.widget.Space(activity);
        footer.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        footer.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        footer.setVisibility(this.photos.size() <= 1 ? View.GONE : View.VISIBLE);
        // Attaching posts a refresh for after layout; detaching, as when the dialog is dismissed,
        // runs close so loads and child dialogs are released.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { thumbnailStrip.post(thumbnailRefresh); }
            @Override public void onViewDetachedFromWindow(View v) { close(); }
        });
        dialog.setContentView(root);
        // Only the first ACTION_DOWN of a press is handled, so a held key does not repeat; the
        // result of key decides whether the event is consumed.
        dialog.setOnKeyListener((d, keyCode, event) ->
                event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && key(keyCode));
        // The first draw runs last, after every panel and thumbnail slot exists, because draw
        // touches all of them.
        draw();
    }

    int dp(int v) { return UiKit.dp(activity, v); }

    /**
     * Builds a padded icon button with a rounded ripple; every click except the close button is
     * dropped once the host is not alive.
     */
    ImageButton icon(String name, String description, Runnable action) {
        ImageButton b = new ImageButton(activity); b.setImageDrawable(NativeIcons.get(activity, name, colors.text));
        b.setPadding(dp(12), dp(12), dp(12), dp(12)); b.setContentDescription(description);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(colors.border), UiKit.shape(activity, Color.TRANSPARENT, 24, 0), null));
        b.setOnClickListener(v -> { if (name.equals("close") || host.alive()) action.run(); });
        return b;
    }

    /**
     * Rebuilds the canvas for the photo at current. With an empty list it hides navigation, menu,
     * strip and caption and shows a message instead.
     */
    void draw() {
        if (photos.isEmpty()) {
            canvas.removeAllViews();
            count.setText("Немає фотографій");
            count.setClickable(false);
            more.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            thumbnailStrip.setVisibility(View.GONE);
            captionPanel.setVisibility(View.GONE);
            TextView empty = ThemeWidgets.text(activity, colors,
                    "Фотографії відсутні або недоступні.", 16, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(24), dp(24), dp(24), dp(24));
            canvas.addView(empty, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        current = ContentPolicy.clampPosition(current, photos.size());
        // The outgoing view's listener is removed and its load cancelled first, so a late callback
        // from it cannot update the panels for the new photo.
        if (picture != null) { picture.setLoadListener(null); picture.cancelLoad(); }
        canvas.removeAllViews();
        // removeAllViews also detached errorPanel from the canvas; both panels start hidden until
        // the new view's listener reports otherwise.
        errorPanel.setVisibility(View.GONE); transferPanel.setVisibility(View.GONE);
        String url = photos.get(current).optString("url");
        picture = host.image(url);
        picture.setBackground(null); picture.setClipToOutline(false);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.enableZoom();
        picture.enableTransferControl();
        // Restores the zoom saved for this index, or passes null when the photo has not been
        // zoomed yet.
        picture.restoreViewport(viewportStates.get(current));
        picture.setPhotoDescription(PhotoAccessibility.description(photos.get(current), current, photos.size())
                + ". Масштаб — подвійне натискання або меню. Гортання — вліво чи вправо");
        picture.setPhotoSwipe(this::move);
        // The captured view lets the guards below ignore callbacks from a view that a later draw
        // has already replaced.
        final NativeImage photoView = picture;
        picture.setPhotoNavigation(this::select, () -> !closed && host.alive() && picture == photoView,
                current, photos.size());
        picture.setOnClickListener(v -> {
            if (!closed && host.alive() && picture == photoView && photoView.hasLoadError())
                host.reload(photoView, url);
        });
        canvas.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        // The error panel is re-added after the picture so it sits centered on top of it.
        canvas.addView(errorPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // Mirrors the view's load state into the panels: an empty error hides the error panel and
        // disables retry, and while loading the transfer panel shows with Stop enabled and retry
        // disabled.
        picture.setLoadListener(view -> {
            if (closed || !host.alive() || picture != photoView) return;
            String error = view.loadError();
            errorText.setText(error); errorPanel.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
            errorRetry.setEnabled(!error.isEmpty() && !view.isLoading());
            transferPanel.setVisibility(view.isLoading() ? View.VISIBLE : View.GONE);
            transferText.setText(view.transferText());
            transferStop.setEnabled(view.isLoading());
        });
        // Shown 1-based: current 0 of 5 photos reads "Фото 1 / 5".
        count.setText("Фото " + (current + 1) + " / " + photos.size());
        count.setContentDescription("Фото " + (current + 1) + " з " + photos.size()
                + (photos.size() > 1 ? ". Перейти до фото за номером" : ""));
        count.setClickable(photos.size() > 1);
        updateCaption();
        // The arrows are disabled and dimmed at the ends: with 5 photos and current 4, next gets
        // alpha 0.35 and previous stays at 1.
        previous.setEnabled(current > 0);
        next.setEnabled(current + 1 < photos.size());
        previous.setAlpha(current > 0 ? 1f : 0.35f); next.setAlpha(current + 1 < photos.size() ? 1f : 0.35f);
        for (int position = 0; position < thumbnailSlots.size(); position++) {
            FrameLayout slot = thumbnailSlots.get(position);
            boolean active = position == current;
            slot.setSelected(active);
            // The active slot gets the accent border, drawn 3dp wide against 1dp for the others
            // when the background is a GradientDrawable.
            slot.setBackground(UiKit.shape(activity, colors.field, 10,
                    active ? colors.accent : colors.border));
            if (slot.getBackground() instanceof android.graphics.drawable.GradientDrawable) {
                android.graphics.drawable.GradientDrawable bg =
                        (android.graphics.drawable.GradientDrawable) slot.getBackground();
                bg.setStroke(dp(active ? 3 : 1), active ? colors.accent : colors.border);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                slot.setStateDescription(active ? "Вибране фото" : "");
        }
        // Removing before posting keeps at most one pending refresh after rapid navigation.
        thumbnailStrip.removeCallbacks(thumbnailRefresh);
        thumbnailStrip.post(thumbnailRefresh);
    }
    /**
     * Takes a relative step, e.g. -1 or 1 from the arrows and swipes; select rejects targets
     * outside the list.
     */
    void move(int step) { select(current + step); }
    /**
     * Panel visibility follows whether the caption has text, while the text view alone follows the
     * toggle, so the toggle button stays reachable when the caption is hidden.
     */
    void updateCaption() {
        String caption = photos.isEmpty() ? "" : ContentPolicy.plain(photos.get(current).optString("text"));
        captionPanel.setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        captionText.setText(caption);
        captionText.setContentDescription(caption + ". Натисніть, щоб прочитати повністю");
        captionText.setVisibility(captionVisible ? View.VISIBLE : View.GONE);
        captionToggle.setText(captionVisible ? "Сховати опис" : "Показати опис");
        captionToggle.setContentDescription(captionToggle.getText());
    }
    /**
     * Opens the index picker only for two or more photos and not while a picker is already
     * showing; the picker's result goes through select.
     */
    void jump() {
        if (closed || !host.alive() || photos.size() < 2 ||
                (jumpDialog != null && jumpDialog.isShowing())) return;
        jumpDialog = MediaIndexPicker.show(activity, colors, "Перейти до фото", current, photos.size(),
                () -> !closed && host.alive(), this::select);
    }
    /**
     * Maps keys to a target index: Home from current 3 gives 0, End gives size minus 1. An edge or
     * unchanged target returns false so the event is not consumed.
     */
    boolean key(int keyCode) {
        if (closed || !host.alive() || photos.size() < 2) return false;
        int target = current;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PAGE_DOWN: target = current + 1; break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_PAGE_UP: target = current - 1; break;
            case KeyEvent.KEYCODE_MOVE_HOME: target = 0; break;
            case KeyEvent.KEYCODE_MOVE_END: target = photos.size() - 1; break;
            default: return false;
        }
        if (target < 0 || target >= photos.size() || target == current) return false;
        select(target); return true;
    }
    /**
     * Single entry point for changing photos; out-of-range or unchanged targets are ignored, and
     * the outgoing photo's viewport is saved before current changes.
     */
    void select(int target) {
        if (closed || !host.alive()) return;
        if (target < 0 || target >= photos.size() || target == current) return;
        if (picture != null) {
            float[] viewport = picture.captureViewport();
            if (viewport != null) viewportStates.put(current, viewport);
        }
        current = target; draw();
    }

    /**
     * Creates one fixed 64dp slot per photo holding a placeholder icon at child index 0 and a
     * number badge at index 1; real thumbnails are added later by updateVisibleThumbnails.
     */
    private void createThumbnailSlots() {
        for (int index = 0; index < photos.size(); index++) {
            final int itemIndex = index;
            FrameLayout slot = new FrameLayout(activity);
            slot.setPadding(dp(4), dp(4), dp(4), dp(4));
            slot.setMinimumWidth(dp(64));
            slot.setMinimumHeight(dp(64));
            slot.setFocusable(true);
            slot.setContentDescription(PhotoAccessibility.description(
                    photos.get(itemIndex), itemIndex, photos.size()));
            slot.setOnClickListener(v -> select(itemIndex));
            slot.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    // Describes the slot as column itemIndex of a one-row collection; the selected
                    // flag is read from the slot state that draw sets.
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                            0, 1, itemIndex, 1, false, host.isSelected()));
                }
            });
            ImageView placeholder = new ImageView(activity);
            placeholder.setImageDrawable(NativeIcons.get(activity, "housing", colors.muted));
            placeholder.setPadding(dp(12), dp(12), dp(12), dp(12));
            placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            TextView order = ThemeWidgets.text(activity, colors, String.valueOf(index + 1), 10, true);
            order.setTextIsSelectable(false);
            order.setGravity(Gravity.CENTER);
            order.setTextColor(colors.text); order.setBackground(UiKit.shape(activity, colors.surface, 5, colors.border));
            order.setPadding(dp(3), 0, dp(3), 0);
            order.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
            slot.addView(order, badge);
            LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(dp(64), dp(64));
            slotParams.setMargins(dp(3), 0, dp(3), 0);
            thumbnailRow.addView(slot, slotParams);
            thumbnailSlots.add(slot);
        }
    }

    /**
     * Does nothing until the strip is visible, attached and laid out. The scroll centers on the
     * current slot only when current changed since the last centering.
     */
    private void refreshThumbnails() {
        if (closed || !host.alive() || thumbnailStrip.getVisibility() != View.VISIBLE ||
                !root.isAttachedToWindow() || thumbnailStrip.getWidth() <= 0) return;
        FrameLayout selected = thumbnailSlots.get(current);
        if (selected.getWidth() <= 0) return;
        if (thumbnailPosition != current) {
            thumbnailPosition = current;
            int viewport = thumbnailStrip.getWidth() - thumbnailStrip.getPaddingLeft()
                    - thumbnailStrip.getPaddingRight();
            // Example: viewport 300, slot left 500 and width 64 give 500 - 118 = 382, then clamped
            // to the range 0 to the row width minus the viewport.
            int centered = selected.getLeft() - (viewport - selected.getWidth()) / 2;
            int maximum = Math.max(0, thumbnailRow.getWidth() - viewport);
            thumbnailStrip.scrollTo(Math.max(0, Math.min(centered, maximum)), 0);
        }
        updateVisibleThumbnails();
    }

    /**
     * Treats slots overlapping the window from scrollX to scrollX plus the inner width as visible,
     * and keeps thumbnails only for those.
     */
    private void updateVisibleThumbnails() {
        int left = thumbnailStrip.getScrollX();
        int right = left + thumbnailStrip.getWidth()
                - thumbnailStrip.getPaddingLeft() - thumbnailStrip.getPaddingRight();
        for (int index = 0; index < thumbnailSlots.size(); index++) {
            FrameLayout slot = thumbnailSlots.get(index);
            boolean visible = slot.getRight() > left && slot.getLeft() < right;
            NativeImage thumbnail = thumbnails.get(index);
            if (!visible) {
                if (thumbnail != null) {
                    // An offscreen thumbnail's load is cancelled before removal so scrolling
                    // through a long list does not keep loads running.
                    thumbnail.cancelLoad();
                    slot.removeView(thumbnail);
                    thumbnails.remove(index);
                }
            } else if (thumbnail == null) {
                // A null result from the host leaves the placeholder in place, and the slot is
                // tried again on the next refresh.
                thumbnail = host.thumbnail(photos.get(index).optString("url"));
                if (thumbnail != null) {
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbnail.setBackground(null);
                    thumbnail.setClipToOutline(false);
                    thumbnail.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    thumbnail.setClickable(false);
                    thumbnail.setFocusable(false);
                    // Inserted at child index 1, between the placeholder and the badge, so the
                    // number stays drawn on top.
                    slot.addView(thumbnail, 1, new FrameLayout.LayoutParams(-1, -1));
                    thumbnails.put(index, thumbnail);
                }
            }
        }
    }

    /**
     * Details exist when the current item has non-empty text or a nested "photo" object.
     */
    boolean hasDetails() {
        if (photos.isEmpty()) return false;
        org.json.JSONObject item = photos.get(current);
        return !item.optString("text").isEmpty() || item.optJSONObject("photo") != null;
    }
    /**
     * The menu is rebuilt on each open, so enabled states reflect that moment: zoom in up to scale
     * 5, zoom out and reset above 1, reload only when not loading.
     */
    void menu() {
        if (closed || !host.alive() || picture == null || photos.isEmpty()) return;
        PopupMenu popup = new PopupMenu(new android.view.ContextThemeWrapper(activity,
                UiKit.theme(colors.key)), more);
        boolean ready = picture.canZoom();
        popup.getMenu().add(0, 4, 0, "Збільшити").setEnabled(ready && picture.zoomScale() < 5f);
        popup.getMenu().add(0, 5, 1, "Зменшити").setEnabled(ready && picture.zoomScale() > 1f);
        popup.getMenu().add(0, 1, 2, "Скинути масштаб").setEnabled(ready && picture.zoomScale() > 1f);
        popup.getMenu().add(0, 2, 3,
                picture.isLoading() ? "Фото завантажується…" : "Повторити завантаження")
                .setEnabled(!picture.isLoading());
        if (hasDetails()) popup.getMenu().add(0, 3, 4, "Опис і вподобання");
        // Item ids: 1 resets zoom, 2 reloads, 4 and 5 change scale by 0.5 (4.5 becomes 5.0), and
        // the details item with id 3 falls to default.
        popup.setOnMenuItemClickListener(item -> {
            if (!host.alive() || picture == null || photos.isEmpty()) return true;
            switch (item.getItemId()) {
                case 1: picture.setZoom(1f); break;
                case 2: host.reload(picture, photos.get(current).optString("url")); break;
                case 4: picture.setZoom(picture.zoomScale() + .5f); break;
                case 5: picture.setZoom(picture.zoomScale() - .5f); break;
                default: details(); break;
            }
            return true;
        });
        popup.show();
    }
    /**
     * The dialog is shown before host.details runs, so the host fills a box that is already on
     * screen and receives the live dialog.
     */
    void details() {
        if (closed || !host.alive() || !hasDetails() ||
                (detailsDialog != null && detailsDialog.isShowing())) return;
        LinearLayout box = UiKit.column(activity); box.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ContentDialogScroll(activity); scroll.addView(box);
        detailsDialog = ThemeDialogs.builder(activity, colors).setTitle("Про фото").setView(scroll).setNegativeButton("Закрити", null).create();
        detailsDialog.show(); host.details(photos.get(current), box, detailsDialog);
    }
    /**
     * Cancels every load, drops saved viewports and dismisses child dialogs; the closed flag it
     * sets stops all later callbacks.
     */
    void close() {
        closed = true;
        viewportStates.clear();
        thumbnailStrip.removeCallbacks(thumbnailRefresh);
        if (picture != null) { picture.setLoadListener(null); picture.cancelLoad(); }
        for (NativeImage thumbnail : thumbnails.values()) thumbnail.cancelLoad();
        thumbnails.clear();
        if (detailsDialog != null) detailsDialog.dismiss(); if (jumpDialog != null) jumpDialog.dismiss();
    }
    /**
     * Does nothing if the activity is finishing or destroyed or the host is not alive. Window
     * settings follow dialog.show, making it full-screen in the theme colors.
     */
    void show() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !host.alive()) return;
        dialog.show(); Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(colors.background));
        window.setLayout(-1, -1);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setStatusBarColor(colors.surface); window.setNavigationBarColor(colors.surface);
        // Dark themes keep light system bar icons; light themes switch the status and navigation
        // bar icons to dark.
        window.getDecorView().setSystemUiVisibility(colors.dark ? 0 : android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // On Android 11 and later the window draws edge to edge and the root is padded by the
        // system bar insets; older versions rely on fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }
        else root.setFitsSystemWindows(true);
    }
}
