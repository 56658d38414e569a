/*
 * Builds the native Android view tree for a dating section from one JSON response and wires its
 * taps, swipes and dialogs back to a Host that supplies forms, images, navigation and liveness.
 * render dispatches on the "mode" field: login and missing modes show a state card, detail shows
 * one profile, editor shows the profile steps and photos, and every other mode shows the
 * own-profile card, filters and either a one-at-a-time deck (discover tab) or a grid filled twelve
 * tiles per batch. The deck keeps its index in preferences by profile id, and it resizes the
 * current photo to the ScrollView's free height through a coalesced fit task. User actions are
 * checked against ready(), and only one dialog may be showing at a time, tracked by activeDialog.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one rendered screen; render must run before move, append or the dialogs,
 * because they read the items, deck and list it creates.
 */
final class NativeDatingScreen {
    /**
     * Callbacks into the hosting screen. locate does nothing by default, and clearFilterDraft
     * returns true by default, so the filter reset navigates unless a host overrides it to refuse.
     */
    interface Host { View form(JSONObject form); View image(String url); View ownAvatar(); View nodes(JSONArray nodes); void photo(String photo, JSONArray gallery); void navigate(String url); boolean alive(); boolean busy(); default void locate(String returnRoute) { } void dialog(AlertDialog dialog); default boolean clearFilterDraft() { return true; } }

    /**
     * account keys both the saved deck position and the lookup of the user's own profile; route is
     * the page address used for refreshes and for the position key.
     */
    final Activity activity; final ThemePalette colors; final Host host; final String route; final int account;
    /**
     * filterDialog is built once and reused on later openings; activeDialog is the last dialog
     * shown, and while it is showing, new dialogs are refused.
     */
    AlertDialog filterDialog, activeDialog;
    /**
     * count, previous and next exist only after a discover render, and listCount only after a list
     * render; renderDeck and append depend on these.
     */
    TextView count, listCount; Button previous, next;
    /**
     * items holds only the entries kept by validItems; position indexes items for the deck; shown
     * counts grid tiles already appended; skippedItems counts entries rejected by the last
     * validItems call.
     */
    JSONArray items, pageActions; int position, shown; int skippedItems;
    /**
     * fitPosted lets only one fitTask wait in the queue. The task clears the flag before fitting,
     * so a layout change during the fit can schedule a new pass. activeHero is the current deck
     * photo frame and is null when the card has no photo.
     */
    LinearLayout screen, deck, list; boolean fitPosted, scrollRequired; RoundedPhoto activeHero; final Runnable fitTask = () -> { fitPosted = false; fitDeck(); };

    NativeDatingScreen(Activity activity, ThemePalette colors, Host h, String route, int account) { this.activity = activity; this.colors = colors; host = h; this.route = route; this.account = account; }
    /**
     * Modes this class can draw. Only login, missing, detail, editor and locked are tested by name
     * in render; catalog, like any other value, takes the final catalog path.
     */
    static boolean supports(String mode) { return Arrays.asList("login", "missing", "editor", "detail", "catalog", "locked").contains(mode); }
    /**
     * The gate for user actions: the host must still be alive and not already busy with another
     * request.
     */
    boolean ready() { return host.alive() && !host.busy(); } int dp(float value) { return UiKit.dp(activity, value); }

    /**
     * The order of branches matters: login and missing return before tabs are added, detail and
     * editor return before the own-profile card, and locked returns before filters and items are
     * read.
     */
    View render(JSONObject data) {
        // Alerts are added first, so they sit at the top in every mode.
        LinearLayout out = UiKit.column(activity); screen = out; ContentFeedback.alerts(activity, colors, out, data.optJSONArray("alerts"));
        String mode = data.optString("mode");
        if (mode.equals("login")) { add(out, ThemeWidgets.state(activity, colors, "dating", "Знайомства", data.optString("message"), false)); text(out, "Увійти", "/?p=login"); return out; }
        if (mode.equals("missing")) { add(out, ThemeWidgets.state(activity, colors, "dating", "Анкета недоступна", data.optString("message"), false)); text(out, DatingScreenPolicy.returnLabel(route), DatingScreenPolicy.returnRoute(route)); return out; }
        tabs(out, data.optJSONArray("tabs"));
        // A detail item is shown only if its id and route pass the policy check against the shared
        // origin; otherwise a refresh button and a return link replace the card.
        if (mode.equals("detail")) { links(out, data.optJSONArray("links")); JSONObject item = data.optJSONObject("item"); if (item != null && DatingScreenPolicy.profileRoute(DatingOwnProfile.id(item), item.optString("route"), SharedPolicy.ORIGIN)) add(out, person(item, true)); else { add(out, ThemeWidgets.state(activity, colors, "dating", "Анкета недоступна", "Не вдалося прочитати дані цієї анкети.", false)); add(out, smallButton("Оновити анкету", () -> host.navigate(route))); text(out, DatingScreenPolicy.returnLabel(route), DatingScreenPolicy.returnRoute(route)); } return out; }
        if (mode.equals("editor")) { editor(out, data); return out; }
        ownProfile(out, data);
        if (mode.equals("locked")) { add(out, ThemeWidgets.state(activity, colors, "dating", "Хто поставив вам лайк", data.optString("message"), false)); links(out, data.optJSONArray("links")); return out; }
        filterRow(out, data);
        // pageActions stays in a field because showMore and showPageActions read it later.
        // validItems also resets skippedItems, which the branches below depend on.
        pageActions = data.optJSONArray("forms"); items = validItems(data.optJSONArray("items"));
        if (items.length() == 0) {
            // When items were skipped, the copy says the data was unreadable rather than empty.
            // For example, three entries that all have bad routes give skippedItems 3 and an empty
            // items array, so the user sees "could not show" instead of the tab's empty title.
            String selected = DatingScreenPolicy.tab(data.optString("tab")); String title = skippedItems > 0 ? "Не вдалося показати анкети" : DatingScreenPolicy.emptyTitle(selected); String message = skippedItems > 0 ? "У відповіді є анкети з неповними даними. Оновіть розділ; це не означає, що анкети відсутні." : DatingScreenPolicy.message(data.optString("message"), selected); add(out, ThemeWidgets.state(activity, colors, "dating", title, message, false)); forms(out, pageActions);
            // Picks one follow-up: refresh after skipped entries, open filters on the discover tab
            // when filters exist, and otherwise a link to the discover tab.
            if (skippedItems > 0) add(out, smallButton("Оновити розділ", () -> host.navigate(route))); else if (selected.equals("discover") && new DatingFilterModel(data).available()) add(out, smallButton("Змінити фільтри", () -> showFilters(data))); else text(out, "Переглянути анкети", "/?p=dating&tab=discover"); return out;
        }
        // Some entries were dropped but others remain, so a short notice and a refresh button
        // appear above the usable ones.
        if (skippedItems > 0) { text(out, "Частину анкет не вдалося прочитати. Доступні анкети залишаються нижче.", 13, false); add(out, smallButton("Оновити добірку", () -> host.navigate(route))); }
        if (data.optString("tab").equals("discover")) {
            // Restores the saved profile id. Ids are unique after validItems, so at most one index
            // matches; if none does, position keeps its previous value and renderDeck clamps it
            // into range.
            int saved = Api.prefs.getInt(positionKey(), 0); for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optInt("id") == saved) position = i;
            // Every layout change of the screen asks for a new fit; scheduleFit merges bursts of
            // these into one queued pass.
            deck = UiKit.column(activity); add(out, deck); out.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, or, ob) -> scheduleFit());
            // The pager row gives each arrow 48dp and lets the counter fill the space between
            // them; the polite live region announces counter changes. renderDeck runs only after
            // previous, next and count exist, because it dereferences all three.
            LinearLayout nav = new LinearLayout(activity); nav.setGravity(Gravity.CENTER_VERTICAL); previous = pagerButton("←", () -> move(-1)); previous.setContentDescription("Попередня анкета"); next = pagerButton("→", () -> move(1)); next.setContentDescription("Наступна анкета"); count = label("", 12, false); count.setTextColor(colors.muted); count.setGravity(Gravity.CENTER); count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); nav.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48))); nav.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48))); add(out, nav); renderDeck(); discoverForms(out, pageActions);
        } else {
            // On list tabs the page actions sit behind one dialog button instead of being placed
            // inline as on the deck.
            if (pageActions != null && pageActions.length() > 0) add(out, smallButton("Повернути останню дію", this::showPageActions));
            // shown is reset before the first append, so the first batch starts at item 0 even if
            // an earlier render had shown more.
            listCount = label("", 13, false); listCount.setTextColor(colors.muted); listCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(out, listCount); shown = 0; list = UiKit.column(activity); add(out, list); append();
        }
        return out;
    }

    /**
     * Draws one step of the profile editor: a header with step progress and completion, the step
     * tabs and forms, and on the last step the photo grid or an empty or unreadable-photos state.
     */
    void editor(LinearLayout out, JSONObject data) {
        // total counts only object entries in steps and falls back to 4 when there are none. The
        // requested step, 1 by default, goes through the policy together with total.
        JSONArray stepItems = data.optJSONArray("steps"); int total = 0; if (stepItems != null) for (int i = 0; i < stepItems.length(); i++) if (stepItems.optJSONObject(i) != null) total++; if (total == 0) total = 4; int current = DatingScreenPolicy.step(data.optInt("step", 1), total);
        // Step names from the policy are used only for the four-step flow; other totals get a
        // generic title. The bar has max total and progress current, so step 2 of 4 fills half.
        LinearLayout header = ContentStyle.panel(activity, colors); text(header, "Крок " + current + " із " + total, 13, false); TextView step = label(total == 4 ? DatingScreenPolicy.stepName(current) : "Редагування анкети", 20, true); header.addView(step); ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(total); progress.setProgress(current); ThemeWidgets.progress(progress, colors); progress.setContentDescription("Редагування анкети: крок " + current + " із " + total); LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(-1, dp(6)); progressLayout.topMargin = dp(12); header.addView(progress, progressLayout); add(out, header);
        // A negative completion hides the percentage label.
        JSONObject owner = DatingOwnProfile.owned(data, account); int completion = DatingOwnProfile.completion(owner); if (completion >= 0) { TextView profileProgress = label(completion + "% заповнено", 13, true); profileProgress.setTextColor(colors.accent); ContentStyle.add(header, profileProgress, 10, 0); profileProgress.setContentDescription("Заповнення анкети знайомств: " + completion + " відсотків"); }
        // gallery is built from the parsed editor photos, so the index in each tile's description
        // matches the order of the photos the viewer opens.
        tabs(out, stepItems); forms(out, data.optJSONArray("forms")); List<JSONObject> photos = DatingPhotos.editor(data.optJSONArray("photos")); JSONArray gallery = DatingPhotos.editorGallery(photos); String limit = DatingOwnProfile.allowance(owner);
        // The photo heading with the allowance appears only on the last step, with an extra line
        // when the limit is already reached.
        if (!limit.isEmpty() && current == total) { text(out, "Фотографії · " + limit, 19, true); if (DatingOwnProfile.full(owner)) text(out, "Ліміт фотографій заповнений. За потреби спочатку приберіть зайве фото.", 13, false); }
        if (!photos.isEmpty()) {
            // Without an allowance or off the last step, the heading shows the photo count
            // instead. singleColumn comes from the screen width in dp and the font scale.
            if (limit.isEmpty() || current != total) text(out, "Фотографії · " + photos.size(), 19, true); boolean singleColumn = ContentLayout.columns(activity.getResources().getConfiguration().screenWidthDp, activity.getResources().getConfiguration().fontScale) == 1;
            // Steps by one or two photos per row; with three photos in two columns the rows are
            // [0,1] and [2].
            for (int start = 0; start < photos.size(); start += singleColumn ? 1 : 2) {
                LinearLayout edits = new LinearLayout(activity); for (int i = start; i < Math.min(photos.size(), start + (singleColumn ? 1 : 2)); i++) {
                    JSONObject photo = photos.get(i); String source = PhotoGalleryPolicy.source(photo.optString("url"));
                    // Each tile opens the viewer at its own source within the whole gallery; the
                    // main-photo check is made against the raw photos array, not the parsed list.
                    LinearLayout edit = ContentStyle.panel(activity, colors); ContentStyle.RatioFrame imageFrame = new ContentStyle.RatioFrame(activity, 1f, 112); View image = host.image(source); UiKit.image(image, colors); if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription("Відкрити фото анкети " + (DatingPhotos.index(gallery, source) + 1) + " з " + gallery.length()); image.setOnClickListener(view -> { if (ready()) host.photo(source, gallery); }); imageFrame.addView(image, new FrameLayout.LayoutParams(-1, -1)); edit.addView(imageFrame, new LinearLayout.LayoutParams(-1, -2)); text(edit, "Фото " + (i + 1), 13, true); if (DatingPhotos.main(data.optJSONArray("photos"), photo)) text(edit, "Головне фото", 12, false); forms(edit, photo.optJSONArray("forms")); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1); if (i == start && !singleColumn) layout.setMarginEnd(dp(10)); edits.addView(edit, layout);
                }
                // A weighted empty view fills the second slot of a lone last tile, so that tile
                // keeps half width instead of stretching.
                if (!singleColumn && edits.getChildCount() == 1) edits.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                add(out, edits);
            }
        } else if (current == total && owner != null && DatingOwnProfile.integer(owner.opt("photoCount"), 0, Integer.MAX_VALUE) > 0) { add(out, ThemeWidgets.state(activity, colors, "dating", "Не вдалося прочитати фотографії", "Оновіть анкету. Наявні записи фотографій не видаляються.", false)); add(out, smallButton("Оновити фотографії", () -> host.navigate(route))); }
        else if (current == total) add(out, ThemeWidgets.state(activity, colors, "dating", "Додайте своє фото", "Скористайтеся формою завантаження. Замість фотографії не показуватиметься розтягнута заглушка.", false));
        links(out, data.optJSONArray("links")); text(out, "До анкет", "/?p=dating&tab=discover");
    }

    /**
     * Builds a tappable summary row for the user's own profile that opens the editor at step 1.
     */
    void ownProfile(LinearLayout out, JSONObject data) {
        JSONObject profile = DatingOwnProfile.owned(data, account);
        // The 48dp minimum height keeps the row a full touch target even when it shows no summary
        // line.
        LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(2), dp(4), dp(2), dp(4)); card.setMinimumHeight(dp(48)); ContentStyle.ripple(card, colors, Color.TRANSPARENT, 12, false);
        View avatar = host.ownAvatar(); avatar.setBackground(UiKit.shape(activity, colors.field, 50, 0)); avatar.setClipToOutline(true); avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.addView(avatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout copy = UiKit.column(activity); copy.setPadding(dp(10), 0, dp(8), 0); copy.addView(label("Моя анкета", 14, true)); String summary = DatingOwnProfile.summary(profile); if (!summary.isEmpty()) { TextView values = label(summary, 12, false); values.setTextColor(colors.muted); copy.addView(values); } card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        // State description needs API 30, so on older systems only the content description carries
        // the summary.
        TextView peer = label("Редагувати", 12, false); peer.setTextColor(colors.accent); card.addView(peer); card.setContentDescription("Моя анкета — редагувати анкету та фото"); if (!summary.isEmpty() && Build.VERSION.SDK_INT >= 30) card.setStateDescription(summary); card.setOnClickListener(view -> { if (ready()) host.navigate("/?p=dating&mine=1&step=1"); }); add(out, card);
    }

    /**
     * Adds the city and filter cards, plus a two-line summary of the active filters; nothing is
     * added when the model reports filters unavailable.
     */
    void filterRow(LinearLayout out, JSONObject data) {
        // An empty city shows a prompt as the title, and the spoken description says the city is
        // not set; both cards open the same dialog.
        DatingFilterModel filters = new DatingFilterModel(data); if (!filters.available()) return; AdaptiveActions row = new AdaptiveActions(activity); View location = toolCard("location", filters.city.isEmpty() ? "Вказати місто" : filters.city, "", () -> showFilters(data)); location.setContentDescription("Місто для пошуку: " + (filters.city.isEmpty() ? "не вказане" : filters.city) + ". Змінити у фільтрах"); row.action(location);
        row.action(toolCard("sliders", "Фільтри", "", () -> showFilters(data))); add(out, row); if (!filters.summary.isEmpty()) { TextView summary = label(filters.summary, 12, false); summary.setTextColor(ThemeTokens.of(colors).muted); summary.setMaxLines(2); summary.setEllipsize(TextUtils.TruncateAt.END); summary.setPadding(dp(4), 0, dp(4), dp(4)); summary.setContentDescription("Параметри пошуку: " + filters.summary); add(out, summary); }
    }

    /**
     * Builds a pill-shaped action card with an icon, a title and an optional subtitle; clicks run
     * only while ready.
     */
    View toolCard(String icon, String title, String subtitle, Runnable action) {
        // Only the "sliders" card gets a surface fill and the drawn glyph; other icons come from
        // NativeIcons on a transparent ripple.
        LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(10), dp(7), dp(10), dp(7)); card.setMinimumHeight(dp(48)); ContentStyle.ripple(card, colors, icon.equals("sliders") ? colors.surface : Color.TRANSPARENT, 24, icon.equals("sliders"));
        ImageView symbol = new ImageView(activity); symbol.setImageDrawable(icon.equals("sliders") ? new ContentStyle.Glyph("sliders", colors.accent) : NativeIcons.get(activity, icon, colors.accent)); symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.addView(symbol, new LinearLayout.LayoutParams(dp(22), dp(22))); LinearLayout copy = UiKit.column(activity); copy.setPadding(dp(8), 0, 0, 0); TextView title_text = label(title, 13, true); title_text.setMaxLines(2); title_text.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title_text); if (!subtitle.isEmpty()) { TextView value = label(subtitle, 12, false); value.setTextColor(colors.muted); value.setMaxLines(2); value.setEllipsize(TextUtils.TruncateAt.END); copy.addView(value); } card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); card.setContentDescription(title + (subtitle.isEmpty() ? "" : ": " + subtitle)); card.setOnClickListener(view -> { if (ready()) action.run(); }); return card;
    }

    /**
     * Opens the filter sheet unless another dialog is showing. The sheet's content is built on the
     * first call only; later calls rebuild the model just to check availability and then show the
     * stored dialog.
     */
    void showFilters(JSONObject data) {
        if (!ready() || (activeDialog != null && activeDialog.isShowing())) return; DatingFilterModel model = new DatingFilterModel(data); if (!model.available()) return; if (filterDialog == null) { LinearLayout dialog = UiKit.column(activity); text(dialog, "Параметри застосовуються після натискання «Показати анкети».", 13, false); forms(dialog, model.forms);
            // The location refresh closes the sheet before asking the host to locate, passing the
            // current route to come back to.
            JSONObject owner = DatingOwnProfile.owned(data, account); String current = DatingOwnProfile.location(owner); if (!current.isEmpty()) { text(dialog, current, 13, false); text(dialog, "Визначення місця не змінює вручну введене місто та видимість вашої геолокації.", 13, false); add(dialog, smallButton("Оновити моє місце", () -> { if (ready()) { filterDialog.dismiss(); host.locate(route); } })); }
            // Reset navigates to the model's reset route only if the host agrees to clear its
            // draft.
            add(dialog, smallButton("Скинути до типових параметрів", () -> { if (host.clearFilterDraft()) host.navigate(model.reset); })); JSONArray shortcuts = data.optJSONArray("links"); if (shortcuts != null && shortcuts.length() > 0) { text(dialog, "Швидкі переходи", 15, true); links(dialog, shortcuts); }
            filterDialog = createDialog("Фільтри пошуку", dialog); }
        displayDialog(filterDialog);
    }

    /**
     * Keeps object entries with a valid id and route, each id only once. For [A id 5, null, B id
     * 5, C with bad route] the result is [A] with skippedItems 2, because the duplicate B is
     * dropped without being counted.
     */
    JSONArray validItems(JSONArray source) { JSONArray clean = new JSONArray(); Set<Integer> seen = new HashSet<>(); skippedItems = 0; if (source == null) return clean; for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item == null) skippedItems++; else { int id = DatingOwnProfile.id(item); if (!DatingScreenPolicy.profileRoute(id, item.optString("route"), SharedPolicy.ORIGIN)) skippedItems++; else if (seen.add(id)) clean.put(item); } } return clean; }
    /**
     * Builds an icon-only round pager button. The tint list mutes the arrow when the button is
     * disabled, and the left arrow is the same icon turned 180 degrees. label only chooses the
     * direction; the button text stays empty.
     */
    Button pagerButton(String label, Runnable action) { Button b = smallButton("", action); b.setPadding(0, 0, 0, 0); Drawable icon = NativeIcons.get(activity, "arrow", colors.text); icon.setTintList(new ColorStateList(new int[][] {new int[] { -android.R.attr.state_enabled }, new int[0] }, new int[] { colors.muted, colors.text })); if (label.equals("←")) { RotateDrawable rotated = new RotateDrawable(); rotated.setDrawable(icon); rotated.setFromDegrees(180); rotated.setToDegrees(180); rotated.setLevel(10000); icon = rotated; } b.setForeground(new InsetDrawable(icon, dp(12))); b.setBackground(new RippleDrawable(ColorStateList.valueOf(colors.border), UiKit.shape(activity, Color.TRANSPARENT, 50, 0), UiKit.shape(activity, Color.WHITE, 50, 0))); return b; }
    /**
     * Swaps a button's text for the "more" icon inset by 12dp in the given colour.
     */
    void moreIcon(Button b, int color) { b.setText(""); b.setPadding(0, 0, 0, 0); b.setForeground(new InsetDrawable(NativeIcons.get(activity, "more", color), dp(12))); }
    /**
     * Posts at most one fit pass at a time, and only while a screen exists and the host is alive.
     */
    void scheduleFit() { if (screen != null && !fitPosted && host.alive()) { fitPosted = true; screen.post(fitTask); } }
    /**
     * The key combines account and a route fingerprint, so each account and page keeps its own
     * position. move stores the item's id, not its index, so the saved place survives reordering,
     * and it returns early when the policy leaves the index unchanged.
     */
    String positionKey() { return "dating-position:" + account + ":" + SendKey.fingerprint(route); } void move(int offset) { if (!ready()) return; int next = DatingSwipe.position(position, offset, items.length()); if (next == position) return; position = next; Api.prefs.edit().putInt(positionKey(), items.optJSONObject(position).optInt("id")).apply(); renderDeck(); }
    /**
     * Clamps position, rebuilds the single card inside a swipe frame, and updates the counter and
     * arrows. With 5 items at position 4, next is disabled; position 0 disables previous.
     * scrollRequired is cleared until the next fit recomputes it.
     */
    void renderDeck() { position = ContentPolicy.clampPosition(position, items.length()); scrollRequired = false; deck.removeAllViews(); SwipeFrame frame = new SwipeFrame(); frame.addView(person(items.optJSONObject(position), false), new FrameLayout.LayoutParams(-1, -2)); deck.addView(frame); count.setText(DatingScreenPolicy.position(position, items.length())); count.setContentDescription("Анкета " + (position + 1) + " з " + items.length()); previous.setEnabled(position > 0); next.setEnabled(position < items.length() - 1); scheduleFit(); }
    // Sizes the deck photo from the space left in the enclosing ScrollView once everything around it is counted.
    void fitDeck() { if (!host.alive() || activeHero == null || !activeHero.isLaidOut() || screen == null) return; View target = screen; ViewParent parent = target.getParent(); int reserved = 0; while (parent instanceof ViewGroup && !(parent instanceof ScrollView)) { ViewGroup group = (ViewGroup) parent; reserved += group.getPaddingTop() + group.getPaddingBottom(); if (group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL) { for (int child = 0; child < group.getChildCount(); child++) { View sibling = group.getChildAt(child); if (sibling.getVisibility() == View.GONE) continue; if (sibling != target) reserved += sibling.getMeasuredHeight(); if (sibling.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) { ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) sibling.getLayoutParams(); reserved += margin.topMargin + margin.bottomMargin; } } } else if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) { ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) target.getLayoutParams(); reserved += margin.topMargin + margin.bottomMargin; } target = group; parent = group.getParent(); } if (!(parent instanceof ScrollView)) return; ScrollView scroll = (ScrollView) parent; if (scroll.getHeight() <= 0) return; if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) { ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) target.getLayoutParams(); reserved += margin.topMargin + margin.bottomMargin; } float density = activity.getResources().getDisplayMetrics().density; int available = (int) Math.floor((scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom()) / density); int nonPhoto = (int) Math.ceil((screen.getHeight() - activeHero.getHeight() + reserved) / density); int width = (int) Math.floor(activeHero.getWidth() / density); int minimumPhoto = (int) Math.ceil(activeHero.minimumReadable() / density); DatingPresentation.PhotoLayout layout = DatingPresentation.photoLayout(available, nonPhoto, width, minimumPhoto); scrollRequired = layout.scrollRequired; int target_height = dp(layout.height); ViewGroup.LayoutParams params = activeHero.getLayoutParams(); if (params.height != target_height) { params.height = target_height; activeHero.setLayoutParams(params); } }
    /**
     * Wraps the deck card to turn horizontal drags into previous or next moves while leaving taps,
     * buttons and vertical scrolling to the views underneath. captured marks that this frame has
     * taken over the current touch stream.
     */
    final class SwipeFrame extends FrameLayout { final float density = activity.getResources().getDisplayMetrics().density; final HorizontalPhotoGesture gesture = new HorizontalPhotoGesture(ViewConfiguration.get(activity).getScaledTouchSlop()); boolean captured;
        SwipeFrame() { super(activity); }
        /**
         * Hit-tests from the top-most child down, moving coordinates into each child's space; the
         * result is true over any Button or CompoundButton, so drags that start on a control never
         * turn into swipes.
         */
        boolean actionAt(View view, float x, float y) { if (view instanceof Button || view instanceof CompoundButton) return true; if (!(view instanceof ViewGroup)) return false; ViewGroup group = (ViewGroup) view; for (int index = group.getChildCount() - 1; index >= 0; index--) { View child = group.getChildAt(index); if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom() && actionAt(child, x - child.getLeft(), y - child.getTop())) return true; } return false; }
        /**
         * Puts the card back in place and lets ancestors such as the ScrollView intercept touches
         * again.
         */
        void release() { if (getChildCount() > 0) getChildAt(0).setTranslationX(0); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); }
        /**
         * A down event never intercepts, so children still receive taps; the gesture starts
         * blocked when the screen is not ready, the touch is within 24dp of either edge, or it is
         * over a control. A second pointer, a cancel or a lost ready state blocks it. Once the
         * gesture reports a horizontal move, the frame captures the stream and stops the parent
         * from taking it.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) { int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) { release(); captured = false; boolean edge = event.getX() < density * 24 || event.getX() > getWidth() - density * 24; gesture.begin(event.getX(), event.getY(), !ready() || edge || actionAt(this, event.getX(), event.getY())); return false; } if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL || !ready()) { gesture.block(); release(); return captured; } if (action == MotionEvent.ACTION_MOVE && gesture.move(event.getX(), event.getY())) { captured = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true; } return captured; }
        /**
         * While captured, the card follows the finger, clamped to a third of the width, so a 900px
         * frame allows -300 to 300px. On up or cancel the gesture gives a direction; a cancel, or
         * a lost ready state, is passed so the gesture can discard the swipe, and a non-zero
         * result moves the deck.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (!captured) return super.onTouchEvent(event); int action = event.getActionMasked(); if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN || !ready()) { gesture.block(); release(); } if (action == MotionEvent.ACTION_MOVE && !gesture.blocked && getChildCount() > 0) getChildAt(0).setTranslationX(Math.max(-getWidth() / 3f, Math.min(getWidth() / 3f, event.getX() - gesture.x))); if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { int direction = gesture.finish(event.getX(), event.getY(), getWidth(), density, action == MotionEvent.ACTION_CANCEL || !ready()); release(); captured = false; if (direction != 0) move(direction); } return true; }
        /**
         * Clears any half-finished swipe when the frame leaves the window, so a reused state never
         * starts captured.
         */
        @Override protected void onDetachedFromWindow() { gesture.block(); release(); captured = false; super.onDetachedFromWindow(); }
    }
    /**
     * Photo container with 20dp rounded corners. caption and topBadge are kept so onMeasure can
     * work out the smallest height at which the overlays stay readable.
     */
    final class RoundedPhoto extends FrameLayout { final Path clip = new Path(); View caption, topBadge; int readableHeight = dp(120);
        RoundedPhoto() { super(activity); } int minimumReadable() { return readableHeight; }
        /**
         * Measures caption and badge first, then sets readableHeight. Without a caption it is
         * 120dp; with one it is the larger of 144dp and caption plus top reserve, where the
         * reserve is 62dp or badge height plus 18dp. A 90dp caption with a 70dp badge gives
         * max(144, 90+88) = 178dp. When the height spec is not exact, the policy's preferred
         * height for the width in dp is used, but never below readableHeight; a fixed height set
         * by fitDeck arrives as an exact spec and is kept.
         */
        @Override protected void onMeasure(int width, int height) { int availableWidth = MeasureSpec.getSize(width); int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, availableWidth), MeasureSpec.EXACTLY); int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED); if (caption != null) caption.measure(childWidth, childHeight); if (topBadge != null) topBadge.measure(MeasureSpec.makeMeasureSpec(Math.max(0, availableWidth - dp(78)), MeasureSpec.AT_MOST), childHeight); int topReserve = dp(62); if (topBadge != null) topReserve = Math.max(topReserve, topBadge.getMeasuredHeight() + dp(18)); readableHeight = caption == null ? dp(120) : Math.max(dp(144), caption.getMeasuredHeight() + topReserve); int mode = MeasureSpec.getMode(height); if (mode != MeasureSpec.EXACTLY) { int compact = Math.round(availableWidth / activity.getResources().getDisplayMetrics().density); int preferred = DatingPresentation.preferredPhoto(compact); height = MeasureSpec.makeMeasureSpec(Math.max(dp(preferred), minimumReadable()), MeasureSpec.EXACTLY); } super.onMeasure(width, height); }
        /**
         * The clip path follows the new size, so the corners stay rounded after fitDeck changes
         * the height.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); clip.reset(); clip.addRoundRect(0, 0, width, height, dp(20), dp(20), Path.Direction.CW); }
        /**
         * Clips child drawing to the rounded path, so the image and caption scrim share the
         * container's corners.
         */
        @Override protected void dispatchDraw(Canvas canvas) { int state = canvas.save(); canvas.clipPath(clip); super.dispatchDraw(canvas); canvas.restoreToCount(state); } }
    /**
     * Adds up to 12 more tiles in rows of one or two, then a button for the next batch. With 30
     * items the batches reach 12, 24 and 30, the button reading 12, 12 and then 6, and it
     * disappears after the last. The button's real listener is set after creation, because it
     * removes that same button before appending.
     */
    void append() { if (list == null) return; int limit = Math.min(items.length(), shown + 12); boolean singleColumn = ContentLayout.columns(activity.getResources().getConfiguration().screenWidthDp, activity.getResources().getConfiguration().fontScale) == 1; for (int start = shown; start < limit; start += singleColumn ? 1 : 2) { LinearLayout row = new LinearLayout(activity); for (int index = start; index < Math.min(limit, start + (singleColumn ? 1 : 2)); index++) { View tile = catalogueTile(items.optJSONObject(index)); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1); if (index == start && !singleColumn) layout.setMarginEnd(dp(10)); row.addView(tile, layout); } if (!singleColumn && row.getChildCount() == 1) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); add(list, row); } shown = limit; if (listCount != null) listCount.setText("Показано " + shown + " із " + items.length() + " завантажених анкет"); if (shown < items.length()) { Button more = smallButton("Показати ще · " + Math.min(12, items.length() - shown), () -> {}); more.setOnClickListener(view -> { if (!ready()) return; list.removeView(more); append(); }); add(list, more); } }
    View catalogueTile(JSONObject item) { LinearLayout card = UiKit.column(activity); card.setBackground(UiKit.shape(activity, colors.surface, 20, colors.border)); card.setClipToOutline(true); JSONArray gallery = DatingPhotos.gallery(item); String first = gallery.optString(0); FrameLayout media = first.isEmpty() ? new FrameLayout(activity) : new ContentStyle.RatioFrame(activity, 1f, 96); media.setBackgroundColor(colors.field); if (!first.isEmpty()) { View image = host.image(first); if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(null); image.setClipToOutline(false); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); media.addView(image, new FrameLayout.LayoutParams(-1, -1));
        } else { LinearLayout empty = UiKit.column(activity); empty.setGravity(Gravity.CENTER); ImageView icon = ContentStyle.icon(activity, colors, "profile", 32); empty.addView(icon); ContentStyle.add(empty, ContentStyle.caption(activity, colors, "Без фото"), 8, 0); media.addView(empty, new FrameLayout.LayoutParams(-1, -1)); }
        // Chip lines are cleaned by the policy and empty results are skipped; the loop stops after
        // adding a chip at index 1 or later, so at most two appear. The action button sits over
        // the top-end corner of the media.
        card.addView(media, new LinearLayout.LayoutParams(-1, first.isEmpty() ? dp(104) : -2)); LinearLayout info = UiKit.column(activity); info.setPadding(dp(12), dp(12), dp(12), dp(12)); TextView name = label(DatingPresentation.name(item.optString("name")), 17, true); info.addView(name); JSONArray chips = item.optJSONArray("chips"); if (chips != null) for (int index = 0; index < chips.length(); index++) { String value = DatingPresentation.place(chips.optString(index)); if (!value.isEmpty()) { TextView meta = label(value, 12, false); meta.setTextColor(colors.muted); ContentStyle.add(info, meta, 5, 0); if (index >= 1) break; } } card.addView(info); card.setContentDescription("Відкрити анкету: " + DatingPresentation.name(item.optString("name"))); card.setOnClickListener(view -> { if (ready()) openProfile(item); }); Button more = smallButton("", () -> showListActions(item)); moreIcon(more, Color.WHITE); more.setContentDescription("Дії з анкетою: " + DatingPresentation.name(item.optString("name"))); more.setBackground(UiKit.shape(activity, 0xB0141D2B, 24, 0)); FrameLayout.LayoutParams morePosition = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END); morePosition.setMargins(0, dp(6), dp(6), 0); media.addView(more, morePosition); return card; }
    /**
     * Checks the id and route again before navigating, so a tile or card whose route fails the
     * policy does nothing.
     */
    void openProfile(JSONObject item) { if (ready() && item != null && DatingScreenPolicy.profileRoute(DatingOwnProfile.id(item), item.optString("route"), SharedPolicy.ORIGIN)) host.navigate(item.optString("route")); }
    /**
     * Shows the list actions for one profile: open, its links and its forms, titled with its name.
     */
    void showListActions(JSONObject item) { if (!ready()) return; LinearLayout menu = UiKit.column(activity); text(menu, "Відкрити анкету", item.optString("route")); links(menu, item.optJSONArray("links")); forms(menu, item.optJSONArray("forms")); dialog(DatingPresentation.name(item.optString("name")), menu); }

    /**
     * Builds a profile card. For deck cards activeHero is cleared first, so a card without a photo
     * leaves it null and fitDeck does nothing.
     */
    View person(JSONObject item, boolean detail) { LinearLayout card = UiKit.column(activity); JSONArray gallery = DatingPhotos.gallery(item); String photo = gallery.optString(0); if (!detail && deck != null) activeHero = null; if (photo.isEmpty()) { card.addView(missingPhoto(item, detail, gallery), new LinearLayout.LayoutParams(-1, -2)); circleActions(card, item.optJSONArray("forms")); personDetails(card, item, detail, gallery); return card; }
        // Only deck cards become activeHero and refit on their own layout changes. Tapping the
        // photo opens the gallery in detail mode and the profile route in the deck.
        RoundedPhoto hero = new RoundedPhoto(); if (!detail && deck != null) { activeHero = hero; hero.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, or, ob) -> scheduleFit()); } hero.setBackground(UiKit.shape(activity, colors.field, 20, 0)); hero.setClipToOutline(true); View image = host.image(photo); if (image instanceof ImageView) ((ImageView) image).setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(null); image.setClipToOutline(false); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); hero.addView(image, new FrameLayout.LayoutParams(-1, -1)); hero.setContentDescription((detail ? "Відкрити фото: " : "Відкрити анкету: ") + DatingPresentation.name(item.optString("name"))); hero.setOnClickListener(view -> { if (!ready()) return; if (detail && gallery.length() > 0) host.photo(gallery.optString(0), gallery); else if (!detail) openProfile(item); });
        // Sorts chips that survive the place cleaning: one containing the online word becomes the
        // badge, with the last such chip winning; a pin-prefixed chip loses its prefix (a
        // surrogate pair, two chars) and is cleaned again; chips with the kilometre abbreviation
        // join the location line; the rest are details.
        JSONArray chips = item.optJSONArray("chips"); String online = ""; List<String> locations = new ArrayList<>(); List<String> details = new ArrayList<>(); if (chips != null) for (int i = 0; i < chips.length(); i++) { String chip = chips.optString(i); if (DatingPresentation.place(chip).isEmpty()) continue; if (chip.contains("Онлайн")) online = chip; else if (chip.startsWith("📍")) { String place = DatingPresentation.place(chip.substring(2).trim()); if (!place.isEmpty()) locations.add("📍 " + place); } else if (chip.contains("км")) locations.add(chip); else details.add(chip); }
        // The badge column holds the online badge and, for two or more photos, a gallery button. A
        // 72dp end margin keeps it clear of the 48dp more button, and setting topBadge makes
        // onMeasure reserve its height.
        LinearLayout statuses = UiKit.column(activity); if (!online.isEmpty()) { TextView badge = label(online, 12, true); badge.setTextColor(Color.WHITE); badge.setPadding(dp(10), dp(7), dp(10), dp(7)); badge.setBackground(UiKit.shape(activity, 0xBB14251F, 50, 0)); statuses.addView(badge); } if (gallery.length() > 1) { Button count = smallButton(gallery.length() + " фото", () -> { if (ready()) host.photo(gallery.optString(0), gallery); }); count.setTextColor(Color.WHITE); count.setTextSize(12); count.setContentDescription("Відкрити галерею: " + gallery.length() + " фото"); count.setBackground(UiKit.shape(activity, 0xA6101824, 24, 0)); LinearLayout.LayoutParams countLayout = new LinearLayout.LayoutParams(-2, -2); countLayout.topMargin = online.isEmpty() ? 0 : dp(6); statuses.addView(count, countLayout); } if (statuses.getChildCount() > 0) { FrameLayout.LayoutParams login = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START); login.setMargins(dp(10), dp(10), dp(72), 0); hero.addView(statuses, login); hero.topBadge = statuses; }
        // The overflow button opens showMore; its ripple draws on the tinted round background.
        Button more = smallButton("•••", () -> showMore(item, detail, gallery)); more.setContentDescription("Ще: написати, суперлайк та інші дії"); moreIcon(more, Color.WHITE); more.setBackground(new RippleDrawable(ColorStateList.valueOf(0x66FFFFFF), UiKit.shape(activity, 0xAA121820, 50, 0), null)); FrameLayout.LayoutParams overflow = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END); overflow.setMargins(0, dp(6), dp(6), 0); hero.addView(more, overflow);
        // Compact layout (detail view, or font scale of at least 1.4) puts the caption below the
        // photo in theme colours; otherwise the caption overlays the photo with a scrim, white
        // text and limited lines. Headline falls back to description and gets two lines in detail,
        // one in the deck.
        boolean compact = detail || scale() >= 1.4f; LinearLayout caption = UiKit.column(activity); caption.setPadding(dp(18), dp(compact ? 14 : 48), dp(18), dp(20)); if (!compact) caption.setBackground(new PhotoCaptionScrim(dp(48))); TextView name = label(DatingPresentation.name(item.optString("name")), 26, true); name.setTextColor(compact ? colors.text : Color.WHITE); if (!compact) { name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); } caption.addView(name); String city = String.join(" · ", locations); captionText(caption, city, 13, compact, 1); String text = item.optString("headline"); if (text.isEmpty()) text = item.optString("description"); captionText(caption, text, 13, compact, detail ? 2 : 1); if (!details.isEmpty()) captionText(caption, String.join(" · ", details), 12, compact, 1);
        // Only the overlay case assigns hero.caption, so compact photos keep the 120dp readable
        // minimum.
        if (compact) card.addView(hero, new LinearLayout.LayoutParams(-1, -2)); else { hero.caption = caption; hero.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)); card.addView(hero, new LinearLayout.LayoutParams(-1, -2)); } if (compact) { caption.setBackground(UiKit.shape(activity, colors.surface, 14, 0)); card.addView(caption, new LinearLayout.LayoutParams(-1, -2)); } circleActions(card, item.optJSONArray("forms")); personDetails(card, item, detail, gallery); return card; }
    /**
     * Detail-only extras: notice, a horizontal strip of 76 by 92dp thumbnails, each opening the
     * viewer at its own index, the about panel, and links.
     */
    void personDetails(LinearLayout card, JSONObject item, boolean detail, JSONArray gallery) { if (!detail) return; if (!item.optString("notice").isEmpty()) text(card, item.optString("notice"), 15, true); if (gallery.length() > 0) { LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(label("Фотографії", 19, true), new LinearLayout.LayoutParams(0, -2, 1)); TextView counter = label(gallery.length() + " фото", 13, false); counter.setTextColor(colors.muted); head.addView(counter); add(card, head); HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); LinearLayout strip = new LinearLayout(activity); for (int i = 0; i < gallery.length(); i++) { String source = gallery.optString(i); View image = host.image(source); UiKit.image(image, colors); image.setContentDescription("Відкрити фотографію " + (i + 1) + " з " + gallery.length()); image.setOnClickListener(view -> { if (ready()) host.photo(source, gallery); }); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(76), dp(92)); layout.setMarginEnd(dp(8)); strip.addView(image, layout); } scroll.addView(strip); add(card, scroll); } JSONArray about = item.optJSONArray("about"); if (about != null && about.length() > 0) { LinearLayout profileCard = ContentStyle.panel(activity, colors); ContentStyle.add(profileCard, label("Про себе", 19, true), 0, 10); profileCard.addView(NativeDatingBiography.create(activity, colors, about, host.nodes(about), host::alive)); add(card, profileCard); } links(card, item.optJSONArray("links")); }
    /**
     * Card used when a profile has no first photo: placeholder, name, cleaned chips and text, with
     * a tap target in the deck.
     */
    View missingPhoto(JSONObject item, boolean detail, JSONArray gallery) {
        LinearLayout content = UiKit.column(activity); content.setPadding(dp(16), dp(16), dp(16), dp(16)); content.setBackground(UiKit.shape(activity, colors.surface, 20, colors.border));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView placeholder = new ImageView(activity); placeholder.setImageDrawable(NativeIcons.get(activity, "profile", colors.muted)); placeholder.setPadding(dp(14), dp(14), dp(14), dp(14)); placeholder.setBackground(UiKit.shape(activity, colors.field, 50, 0)); placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(placeholder, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView missing = label("Без фото", 14, false); missing.setTextColor(colors.muted); missing.setPadding(dp(12), 0, dp(4), 0); header.addView(missing, new LinearLayout.LayoutParams(0, -2, 1));
        Button more = smallButton("•••", () -> showMore(item, detail, gallery)); more.setContentDescription("Ще: написати, суперлайк та інші дії"); moreIcon(more, colors.text); header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); content.addView(header);
        TextView name = label(DatingPresentation.name(item.optString("name")), 22, true); name.setPadding(0, dp(12), 0, dp(6)); content.addView(name);
        // All chips that the policy keeps are joined into one muted line, unlike the split used on
        // photo cards.
        JSONArray chips = item.optJSONArray("chips"); List<String> meta = new ArrayList<>(); if (chips != null) for (int i = 0; i < chips.length(); i++) { String value = chips.optString(i); if (!DatingPresentation.place(value).isEmpty()) meta.add(value); } if (!meta.isEmpty()) { TextView info = label(String.join(" · ", meta), 13, false); info.setTextColor(colors.muted); content.addView(info); }
        // The deck limits the body to three lines; detail shows it in full.
        String text = item.optString("headline"); if (text.isEmpty()) text = item.optString("description"); if (!text.isEmpty()) { TextView body = label(text, 14, false); body.setPadding(0, dp(8), 0, 0); if (!detail) { body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END); } content.addView(body); }
        // Only deck cards are tappable and carry the open hint; in detail the card stays inert.
        if (!detail) { content.setContentDescription("Відкрити анкету: " + DatingPresentation.name(item.optString("name"))); content.setOnClickListener(view -> { if (ready()) openProfile(item); }); TextView open = label("Відкрити анкету →", 13, true); open.setTextColor(colors.accent); open.setPadding(0, dp(12), 0, 0); content.addView(open); }
        return content;
    }
    /**
     * Adds one caption line, skipping empty values; line limits apply only on the overlay layout.
     */
    void captionText(LinearLayout card, String value, int size, boolean compact, int maximumLines) { if (value.isEmpty()) return; TextView view = label(value, size, false); view.setTextColor(compact ? colors.text : Color.WHITE); if (!compact) { view.setMaxLines(maximumLines); view.setEllipsize(TextUtils.TruncateAt.END); } LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.topMargin = dp(3); card.addView(view, layout); }

    /**
     * Puts the first pass, like and favourite forms into one row, in that fixed order. Each form
     * is copied through its string form before the circle flag is added, so the item's own form is
     * left unchanged; a copy that fails to parse skips that action, and the row is added only if
     * it has a child.
     */
    void circleActions(LinearLayout card, JSONArray forms) { if (forms == null) return; LinearLayout circles = new DatingActionRow(activity); for (String action : new String[] { "dating_pass", "dating_like", "dating_favorite" }) { JSONObject selected = null; for (int i = 0; i < forms.length(); i++) { JSONObject form = forms.optJSONObject(i); if (form != null && form.optString("datingAction").equals(action)) { selected = form; break; } } if (selected == null) continue; try { JSONObject circle = new JSONObject(selected.toString()).put("nativeDatingCircle", true); LinearLayout holder = UiKit.column(activity); holder.setGravity(Gravity.CENTER_HORIZONTAL); holder.setPadding(dp(3), dp(8), dp(3), dp(4)); View form = host.form(circle); holder.addView(form, new LinearLayout.LayoutParams(-1, -2)); circles.addView(holder, new LinearLayout.LayoutParams(0, -2, 1)); } catch (JSONException ignored) { } } if (circles.getChildCount() > 0) card.addView(circles, new LinearLayout.LayoutParams(-1, -2)); }

    /**
     * Collects secondary actions. The three circle actions are left out because the card already
     * shows them, page actions appear only outside detail, chips are listed as text, and a swipe
     * hint closes the menu.
     */
    void showMore(JSONObject item, boolean detail, JSONArray gallery) { if (!ready()) return; LinearLayout menu = UiKit.column(activity); if (!detail) text(menu, "Відкрити анкету", item.optString("route")); links(menu, item.optJSONArray("links")); if (detail && gallery.length() > 0) add(menu, smallButton("Усі фото · " + gallery.length(), () -> { if (ready()) host.photo(gallery.optString(0), gallery); })); JSONArray forms = item.optJSONArray("forms"); if (forms != null) for (int i = 0; i < forms.length(); i++) { JSONObject form = forms.optJSONObject(i); if (form == null || Arrays.asList("dating_pass", "dating_like", "dating_favorite").contains(form.optString("datingAction"))) continue; add(menu, host.form(form)); } if (!detail) forms(menu, pageActions); JSONArray chips = item.optJSONArray("chips"); if (chips != null) for (int i = 0; i < chips.length(); i++) { String chip = chips.optString(i); if (!DatingPresentation.place(chip).isEmpty()) text(menu, chip, 13, false); } text(menu, "Свайп вліво — наступна анкета, вправо — попередня. Вподобання ставляться кнопкою із серцем.", 13, false); dialog(DatingPresentation.name(item.optString("name")), menu); }
    /**
     * Shows the stored page actions in a titled dialog; it is reached only from the list-tab
     * button created when pageActions has entries.
     */
    void showPageActions() { LinearLayout menu = UiKit.column(activity); forms(menu, pageActions); dialog("Остання дія", menu); }

    /**
     * Wraps content in a padded scroll view and a themed dialog whose single close button only
     * dismisses it.
     */
    AlertDialog createDialog(String title, LinearLayout dialog) { dialog.setPadding(dp(16), dp(8), dp(16), dp(8)); ContentDialogScroll scroll = new ContentDialogScroll(activity); scroll.addView(dialog); return ThemeDialogs.builder(activity, colors).setTitle(title).setView(scroll).setNegativeButton("Закрити", null).create(); }
    /**
     * Refuses when a dialog is already showing, registers the dialog with the host before showing
     * it, and applies theme and size after show, once the window exists. Width is the smaller of
     * 600dp and the visible width minus 24dp, at least 1px: at density 3 on a 1080px frame this
     * gives min(1800, 1008) = 1008px.
     */
    void displayDialog(AlertDialog dialog) { if (!ready() || (activeDialog != null && activeDialog.isShowing())) return; activeDialog = dialog; host.dialog(dialog); dialog.show(); ThemeDialogs.apply(dialog, colors); Window dialogWindow = dialog.getWindow(); if (dialogWindow != null) { dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); Rect visible = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible); int screenWidth = visible.width() > 0 ? visible.width() : activity.getResources().getDisplayMetrics().widthPixels; int dialogWidth = Math.max(1, Math.min(dp(600), screenWidth - dp(24))); dialogWindow.setLayout(dialogWidth, -2); } }
    /**
     * Builds and shows a dialog only when another is not already showing; displayDialog repeats
     * the same check.
     */
    void dialog(String title, LinearLayout dialog) { if (!ready() || (activeDialog != null && activeDialog.isShowing())) return; displayDialog(createDialog(title, dialog)); }
    /**
     * Reads each tab's key from the route's tab parameter. A count field wins, clamped at zero;
     * otherwise non-discover tabs take trailing digits from the label, so a label ending in 5
     * yields 5. A zero count is hidden on the button but still spoken, and tapping the selected
     * tab does nothing.
     */
    void tabs(LinearLayout out, JSONArray values) { if (values == null || values.length() == 0) return; DatingTabStrip tabs = new DatingTabStrip(activity); for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i); if (item == null) continue; String tab = Uri.parse(item.optString("route")).getQueryParameter("tab"); String title = DatingPresentation.tabLabel(tab, item.optString("label")); String countValue = item.has("count") ? String.valueOf(Math.max(0, item.optInt("count"))) : ""; if (countValue.isEmpty() && tab != null && !tab.equals("discover")) { Matcher match = Pattern.compile("(\\d+)\\s*$").matcher(item.optString("label")); if (match.find()) countValue = match.group(1); } Button b = smallButton(title + (countValue.isEmpty() || countValue.equals("0") ? "" : "  " + countValue), () -> { if (!item.optBoolean("selected")) host.navigate(item.optString("route")); }); ContentStyle.tab(b, colors, item.optBoolean("selected")); b.setSelected(item.optBoolean("selected")); if (Build.VERSION.SDK_INT >= 30) b.setStateDescription(item.optBoolean("selected") ? "Вибрано" : "Не вибрано"); b.setContentDescription(title + (countValue.isEmpty() ? "" : ", " + countValue) + (item.optBoolean("selected") ? ", вибрано" : "")); tabs.addTab(b); } add(out, tabs); }
    /**
     * Themed text that cannot be selected, so taps still reach clickable parents.
     */
    TextView label(String value, int size, boolean bold) { TextView view = ThemeWidgets.text(activity, colors, value, size, bold); view.setTextIsSelectable(false); return view; }
    /**
     * Sets a 48dp minimum touch height with tight padding; both minimum setters are needed because
     * Button and View keep separate minimums.
     */
    void compactButton(Button button) { button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setPadding(dp(5), dp(6), dp(5), dp(6)); }
    /**
     * The action is wrapped in a ready check, so even buttons whose own callers skip the check do
     * nothing while busy.
     */
    Button smallButton(String value, Runnable action) { Button b = ThemeWidgets.button(activity, colors, value, () -> { if (ready()) action.run(); }); ContentStyle.button(b, colors, false); compactButton(b); return b; }
    /**
     * surface gives a view a rounded surface fill with a border-coloured ripple; scale is the
     * current font scale that decides compact captions.
     */
    void surface(View view) { view.setBackground(new RippleDrawable(ColorStateList.valueOf(colors.border), UiKit.shape(activity, colors.surface, 14, 0), null)); } float scale() { return activity.getResources().getConfiguration().fontScale; }

    /**
     * Adds discover page forms; an undo-swipe form whose fields are all hidden gets compact
     * spacing, and any non-hidden or missing field keeps the normal style.
     */
    void discoverForms(LinearLayout out, JSONArray values) { if (values == null) return; for (int i = 0; i < values.length(); i++) { JSONObject form = values.optJSONObject(i); if (form == null) continue; View view = host.form(form); boolean undo = form.optString("datingAction").equals("dating_undo_swipe") && form.optJSONArray("fields") != null; JSONArray fields = form.optJSONArray("fields"); if (fields != null) for (int f = 0; f < fields.length(); f++) { JSONObject field = fields.optJSONObject(f); if (field == null || !field.optString("type").equals("hidden")) undo = false; } if (undo) compactPageAction(view); add(out, view); } }
    /**
     * Walks the form's views, removing vertical padding and margins and compacting every button
     * found.
     */
    void compactPageAction(View view) { if (view instanceof Button) compactButton((Button) view); else if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; group.setPadding(group.getPaddingLeft(), 0, group.getPaddingRight(), 0); for (int i = 0; i < group.getChildCount(); i++) { View child = group.getChildAt(i); if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) { ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) child.getLayoutParams(); margin.topMargin = 0; margin.bottomMargin = 0; child.setLayoutParams(margin); } compactPageAction(child); } } }
    /**
     * Adds each form object through the host, skipping entries that are not objects.
     */
    void forms(LinearLayout out, JSONArray values) { if (values == null) return; for (int i = 0; i < values.length(); i++) { JSONObject form = values.optJSONObject(i); if (form != null) add(out, host.form(form)); } }
    /**
     * A link whose route targets the messages page is labelled with the "write" wording instead of
     * its own label.
     */
    void links(LinearLayout out, JSONArray values) { if (values == null) return; for (int i = 0; i < values.length(); i++) { JSONObject link = values.optJSONObject(i); if (link == null) continue; String route = Uri.parse(link.optString("route")).getQueryParameter("p"); text(out, "messages".equals(route) ? "Написати" : link.optString("label"), link.optString("route")); } }
    /**
     * Adds a navigation button only when the route is non-empty, so missing routes leave no dead
     * button.
     */
    void text(LinearLayout out, String value, String route) { if (!route.isEmpty()) add(out, smallButton(value, () -> host.navigate(route))); }
    /**
     * Adds text only when it is non-empty.
     */
    void text(LinearLayout out, String value, int size, boolean bold) { if (!value.isEmpty()) add(out, ThemeWidgets.text(activity, colors, value, size, bold)); }
    /**
     * Full width, wrap height and an 8dp bottom margin; fitDeck counts these margins when it works
     * out the space left.
     */
    void add(LinearLayout out, View view) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.bottomMargin = dp(8); out.addView(view, layout); }
}
