/*
 * Builds three home-screen preview sections (jobs, housing, publications), each a column that
 * starts with a loading placeholder and is later redrawn from data fetched through the Host. Each
 * kind keeps its own request counter, so only the newest fetch for that kind may redraw its
 * section and late replies are ignored. Every redraw goes through replace(). When the section
 * being redrawn lies wholly above the visible part of its ScrollView, replace() records its old
 * height, and a single pre-draw pass scrolls by the total height change so the content in view
 * does not jump. Host callbacks are skipped once alive() reports false.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeHomePreviews {
    /**
     * Supplies lifecycle checks, navigation, network fetches and image views; the fetch callbacks
     * below may arrive after the screen is gone, hence the alive() checks.
     */
    interface Host {
        boolean alive();
        void navigate(String route);
        void fetch(String route, Consumer<JSONObject> result, Consumer<String> failure);
        View image(String url);
    }
    private final Activity activity; private final ThemePalette colors; private final Host host;
    /**
     * Latest request number per kind. For example, calling load("jobs") twice stores 1 and then 2,
     * so a late reply belonging to request 1 no longer matches and is dropped.
     */
    private final Map<String, Integer> requests = new HashMap<>();
    /**
     * Old heights of sections redrawn while above the viewport, keyed by section so each one keeps
     * the height it had when the batch began.
     */
    private final Map<LinearLayout, Integer> pendingHeights = new LinkedHashMap<>();
    /**
     * Scroll view and scroll offset that the current batch of pendingHeights was measured against.
     */
    private ScrollView pendingViewport; private int pendingY;
    final LinearLayout jobs; final LinearLayout housing; final LinearLayout publications;

    NativeHomePreviews(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity; this.colors = colors; this.host = host;
        jobs = UiKit.column(activity); housing = UiKit.column(activity); publications = UiKit.column(activity);
        // Placeholders are drawn at construction, so the sections have content before load() is
        // called.
        skeleton(jobs, "jobs"); skeleton(housing, "housing"); skeleton(publications, "publications");
    }

    void load() { load("jobs"); load("housing"); load("publications"); }
    private void navigate(String route) { if (host.alive()) host.navigate(route); }
    /**
     * Any kind other than jobs or publications, including an unknown one, maps to the housing
     * section.
     */
    private LinearLayout slot(String kind) { return "jobs".equals(kind) ? jobs : "publications".equals(kind) ? publications : housing; }

    private void load(String kind) {
        if (!host.alive()) return;
        // The number is bumped before the fetch starts, so a reply to any earlier fetch for this
        // kind is treated as stale.
        int request = requests.getOrDefault(kind, 0) + 1; requests.put(kind, request);
        LinearLayout slot = slot(kind); replace(slot, () -> skeleton(slot, kind));
        host.fetch(HomePreviewPolicy.catalogue(kind), result -> {
            // The lambda captured its own request number, and it is compared against the latest
            // one to discard superseded replies.
            if (!host.alive() || request != requests.getOrDefault(kind, 0)) return;
            HomePreviewData data = HomePreviewJson.parse(result, kind, "https://preview.example");
            replace(slot, () -> draw(slot, kind, data));
        }, message -> {
            if (!host.alive() || request != requests.getOrDefault(kind, 0)) return;
            // When the failure message has no plain text, a generic connection hint is shown
            // instead, and the retry button starts a fresh load of this kind.
            replace(slot, () -> { header(slot, kind); state(slot, kind, "Не вдалося завантажити добірку",
                    ContentPolicy.plain(message).isEmpty() ? "Перевірте з’єднання. Інші розділи залишаються доступними." : message,
                    "Спробувати знову", () -> load(kind)); });
        });
    }

    private void header(LinearLayout slot, String kind) {
        View header = ContentStyle.section(activity, colors,
                "jobs".equals(kind) ? "Робота на сайті" : "publications".equals(kind) ? "Публікації спільноти" : "Житло на сайті", "Усі",
                () -> navigate(HomePreviewPolicy.catalogue(kind)));
        // Every Button inside the section header row gets a kind-specific content description; a
        // header that is not a ViewGroup is added unchanged.
        if (header instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) header;
            for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof Button) row.getChildAt(i)
                    .setContentDescription("jobs".equals(kind) ? "Усі вакансії" : "publications".equals(kind) ? "Усі публікації" : "Усе житло");
        }
        ContentStyle.add(slot, header, 4, 10);
    }

    private void skeleton(LinearLayout slot, String kind) {
        header(slot, kind); LinearLayout box = ContentStyle.panel(activity, colors); LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        ProgressBar progress = new ProgressBar(activity); progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
        row.addView(progress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView text = ContentStyle.caption(activity, colors, "publications".equals(kind) ? "Завантаження публікацій…" : "Завантаження оголошень…");
        text.setPadding(dp(12), 0, 0, 0); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        box.addView(row); ContentStyle.add(slot, box, 0, 8);
    }

    private void draw(LinearLayout slot, String kind, HomePreviewData data) {
        header(slot, kind);
        // Only READY adds item cards; every other status draws one panel with a single action, and
        // any status not listed uses the default catalogue prompt.
        switch (data.status) {
            case READY:
                for (HomePreviewData.Item item : data.items) ContentStyle.add(slot, item(kind, item), 0, 8);
                break;
            case ERROR: state(slot, kind, "Не вдалося завантажити добірку", "Перевірте з’єднання та спробуйте знову.", "Спробувати знову", () -> load(kind)); break;
            case EMPTY: state(slot, kind, "publications".equals(kind) ? "Поки немає публікацій" : "Поки немає оголошень", "Перегляньте каталог або поверніться пізніше.", "Відкрити каталог", () -> navigate(HomePreviewPolicy.catalogue(kind))); break;
            case SIGN_IN: state(slot, kind, "Добірка після входу", "Увійдіть, щоб переглядати доступні оголошення.", "Увійти", () -> navigate("/?p=login")); break;
            default: state(slot, kind, "Перегляньте повний каталог", "Цю добірку зараз не вдалося показати на головній.", "Відкрити каталог", () -> navigate(HomePreviewPolicy.catalogue(kind)));
        }
    }

    private void state(LinearLayout slot, String kind, String title, String subtitle, String action, Runnable run) {
        LinearLayout box = ContentStyle.panel(activity, colors); ContentStyle.add(box, ContentStyle.text(activity, colors, title, 16, true), 0, 6);
        ContentStyle.add(box, ContentStyle.caption(activity, colors, subtitle), 0, 8);
        box.addView(ContentStyle.button(activity, colors, action, false, run)); ContentStyle.add(slot, box, 0, 8);
    }

    private View item(String kind, HomePreviewData.Item item) {
        LinearLayout card = ContentStyle.panel(activity, colors); card.setPadding(dp(14), dp(14), dp(14), dp(10));
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.TOP);
        // Compact layout is used when the font scale is at least 1.5 or the width is under 340dp,
        // and it drops the thumbnail. For example, a font scale of 1.3 at 360dp still shows the
        // image.
        boolean account = activity.getResources().getConfiguration().fontScale >= 1.5f || activity.getResources().getConfiguration().screenWidthDp < 340;
        LinearLayout copy = UiKit.column(activity);
        if (!item.subtitle.isEmpty()) ContentStyle.add(copy, ContentStyle.caption(activity, colors, item.subtitle), 0, 4);
        TextView title = ContentStyle.text(activity, colors, item.title, 17, true); copy.addView(title);
        if (!item.place.isEmpty()) ContentStyle.add(copy, ContentStyle.caption(activity, colors, item.place), 7, 0);
        if (!item.money.isEmpty()) { TextView money = ContentStyle.text(activity, colors, item.money, 17, true); money.setTextColor(colors.accent); ContentStyle.add(copy, money, 8, 0); }
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The thumbnail is hidden from accessibility and made non-focusable, so the card's only
        // interactive element is the open button labelled with the title.
        if (!account && !item.image.isEmpty()) { View image = host.image(item.image); if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(UiKit.shape(activity, colors.field, 12, 0)); image.setClipToOutline(true);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); image.setClickable(false); image.setFocusable(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(76), dp(92)); params.setMarginStart(dp(12)); row.addView(image, params); }
        card.addView(row); Button open = ContentStyle.button(activity, colors, "Переглянути", false, () -> navigate(item.route));
        open.setContentDescription("Переглянути: " + item.title); ContentStyle.add(card, open, 9, 0); return card;
    }

    private void replace(LinearLayout slot, Runnable draw) {
        // Walks up the parents to the nearest ScrollView; when there is none, the redraw happens
        // with no scroll correction.
        ScrollView scroll = null; for (ViewParent parent = slot.getParent(); parent != null; parent = parent.getParent()) if (parent instanceof ScrollView) { scroll = (ScrollView) parent; break; }
        int oldHeight = slot.getHeight(); boolean above = false;
        if (scroll != null && oldHeight > 0) { int[] slotLocation = new int[2], scrollLocation = new int[2]; slot.getLocationOnScreen(slotLocation); scroll.getLocationOnScreen(scrollLocation);
            // A section counts as above when its bottom edge is at or above the scroll view's top
            // plus padding. For example, a section at y=100 with height 300 ends at 400, which is
            // above a scroll view whose top is at 500.
            above = slotLocation[1] + oldHeight <= scrollLocation[1] + scroll.getPaddingTop(); }
        if (above && host.alive()) {
            // If the viewport or its scroll offset changed since the batch began, the old heights
            // no longer apply, so a new batch starts.
            if (pendingViewport != scroll || pendingY != scroll.getScrollY()) { pendingViewport = scroll; pendingY = scroll.getScrollY(); pendingHeights.clear(); }
            // Only the first section of a batch registers a listener; putIfAbsent keeps a
            // section's first recorded height when it is redrawn twice in one frame.
            boolean schedule = pendingHeights.isEmpty(); pendingHeights.putIfAbsent(slot, oldHeight);
            if (schedule) {
                ScrollView viewport = scroll;
                viewport.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        // The listener removes itself, so it runs for one frame only.
                        if (viewport.getViewTreeObserver().isAlive()) viewport.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (pendingViewport == viewport) {
                            // Sums the height changes of the batched sections. For example, a
                            // placeholder of 120 replaced by content of 480 gives a delta of +360.
                            int delta = 0; for (Map.Entry<LinearLayout, Integer> entry : pendingHeights.entrySet()) delta += entry.getKey().getHeight() - entry.getValue();
                            // The scroll is applied only if the user has not scrolled since the
                            // heights were recorded; the batch is cleared either way.
                            if (host.alive() && viewport.getScrollY() == pendingY) viewport.scrollBy(0, delta); pendingHeights.clear(); pendingViewport = null;
                        }
                        return true;
                    }
                });
            }
        }
        // The old height was read above, before the children are removed; images in the old
        // subtree are passed to disposeTree before they are detached.
        NativeImage.disposeTree(slot);
        slot.removeAllViews();
        draw.run();
    }
    private int dp(int value) { return UiKit.dp(activity, value); }
}
