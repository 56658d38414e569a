/*
 * Builds the Android views for a shop screen from a JSON payload, choosing the layout by its
 * "mode" field: login, missing item, product detail, catalog, cart, seller, or the orders list.
 * The Host supplies form, node and image views, plus navigation and the photo viewer. Every click
 * handler built here goes through safe, so it runs only while the host reports alive and not busy.
 * Long lists are added twelve cards at a time by append, and a "show more" button removes itself
 * and recurses. Optional blocks sit behind toggles made by expand, which start open when one of
 * their forms failed validation.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeShopScreen {
    /**
     * Callbacks the screen relies on; alive and busy gate every action through safe, and
     * catalogRoute lets the host swap the catalog link target, returning the given fallback unless
     * overridden.
     */
    interface Host {
        boolean alive();
        boolean busy();
        View form(JSONObject form);
        View nodes(JSONArray nodes);
        View image(String url);
        void navigate(String route);
        void photo(String start, JSONArray images);
        default String catalogRoute(String fallback) { return fallback; }
    }

    final Activity activity;
    final ThemePalette colors;
    final Host host;

    NativeShopScreen(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
    }

    /**
     * Returns true only for the seven mode strings that render handles by name; an empty or
     * unknown mode gives false.
     */
    static boolean supports(String mode) {
        return Arrays.asList("catalog", "detail", "cart", "seller", "orders", "missing", "login").contains(mode);
    }

    /**
     * Alerts come first, then modes are checked in order. Login and missing return early without
     * tabs, and detail, catalog and cart return after their own content. Seller falls through to
     * the shared orders tail, as do orders and any other mode, including an empty one. For
     * example, "seller" shows the editor, the own-products list, a buyer-orders heading, and then
     * the orders array.
     */
    View render(JSONObject data) {
        LinearLayout root = UiKit.column(activity);
        String mode = data.optString("mode");
        ContentFeedback.alerts(activity, colors, root, data.optJSONArray("alerts"));
        if (mode.equals("login")) {
            state(root, "Потрібен вхід", "Увійдіть, щоб користуватися кошиком, покупками й продажами.");
            link(root, "Увійти", "/?p=login");
            return root;
        }
        if (mode.equals("missing")) {
            state(root, "Товар недоступний", "Оголошення закрите або ще не схвалене.");
            link(root, "До каталогу", host.catalogRoute("/?p=shop"));
            return root;
        }
        tabs(root, data.optJSONArray("tabs"));
        if (mode.equals("detail")) {
            link(root, "← До каталогу", host.catalogRoute("/?p=shop"));
            text(root, data.optString("title"), 24, true);
            price(root, data.optString("price"));
            JSONArray photos = data.optJSONArray("photos");
            if (photos != null && photos.length() > 0) {
                // The first photo is shown 300dp tall and opens the viewer at that photo with the
                // whole array; the extra "all photos" button appears only when there are at least
                // two.
                image(root, photos.optString(0), 300, () -> host.photo(photos.optString(0), photos));
                if (photos.length() > 1) add(root, ThemeWidgets.button(activity, colors, "Усі фото · " + photos.length(), () -> safe(() -> host.photo(photos.optString(0), photos))));
            } else state(root, "Фото ще не додано", "");
            forms(root, data.optJSONArray("forms"));
            links(root, data.optJSONArray("links"));
            text(root, data.optString("message"), 15, false);
            section(root, "Отримання", data.optJSONArray("delivery"));
            section(root, "Опис і характеристики", data.optJSONArray("description"));
            section(root, "Продавець", data.optJSONArray("seller"));
            return root;
        }
        if (mode.equals("catalog")) {
            boolean favorites = favorites(data);
            // The default reset route keeps the favorites view when it is active, so clearing
            // filters does not leave favorites.
            String clear = data.optString("clearRoute", favorites ? "/?p=shop&favorites=1" : "/?p=shop");
            JSONArray filters = data.optJSONArray("filters");
            List<String> summary = summary(data, filters);
            // A non-empty summary is what marks the catalog as filtered; this flag drives the
            // subtitle, the reset links, the empty-state wording and the count on the filter
            // toggle.
            boolean filtered = !summary.isEmpty();
            text(root, favorites ? "Обрані товари" : "Товари", 23, true);
            text(root, filtered ? String.join(" · ", summary) : "Усі товари · без фільтрів", 14, false);
            JSONObject search = data.optJSONObject("search");
            if (search != null) add(root, host.form(search));
            if (filters != null && filters.length() > 0) {
                LinearLayout box = ThemeWidgets.card(activity, colors); forms(box, filters);
                if (filtered) link(box, "Скинути пошук і фільтри", clear);
                // The filter box starts expanded when any filter form has validationFailed, so its
                // errors are visible without a tap.
                expand(root, "Фільтри" + (filtered ? " · " + summary.size() : ""), box, failed(filters));
            }
            JSONArray categories = data.optJSONArray("categories");
            if (categories != null && categories.length() > 0) {
                LinearLayout box = UiKit.column(activity); links(box, categories);
                expand(root, "Категорії", box, false);
            }
            JSONArray items = data.optJSONArray("items");
            // resultCount wins over the array length and is clamped at zero: resultCount -3 shows
            // 0, and with no resultCount 30 items show 30.
            int found = data.has("resultCount") ? Math.max(0, data.optInt("resultCount")) : items == null ? 0 : items.length();
            text(root, "Знайдено: " + found, 15, true);
            if (items == null || items.length() == 0) {
                // Filtered takes precedence over favorites when choosing the empty-state title and
                // hint.
                state(root, filtered ? "За цими умовами товарів немає" : favorites ? "Обраних товарів поки немає" : "Оголошень поки немає", filtered ? "Змініть пошук або скиньте фільтри." : favorites ? "Збережіть товар із каталогу — він з’явиться тут." : "Нові товари з’являться після публікації.");
                if (filtered) link(root, "Скинути пошук і фільтри", clear); else if (favorites) link(root, "Знайти товари", "/?p=shop");
            } else {
                // This label is filled in by append with how many cards are shown out of the
                // total.
                TextView shown = ThemeWidgets.text(activity, colors, "", 14, false); add(root, shown); list(root, items, false, shown);
            }
            return root;
        }
        if (mode.equals("cart")) {
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                state(root, "Кошик порожній", "Оберіть товари в каталозі."); link(root, "Знайти товари", "/?p=shop"); return root;
            }
            list(root, items, false);
            LinearLayout checkout = ThemeWidgets.card(activity, colors);
            text(checkout, "Разом: " + data.optString("total"), 23, true);
            text(checkout, data.optString("message"), 14, false);
            if (!data.optString("checkoutNotice").isEmpty()) state(checkout, "Перевірте кошик", data.optString("checkoutNotice"));
            // checkoutReady defaults to true; false hides the checkout forms while the total and
            // notice still show.
            if (data.optBoolean("checkoutReady", true)) forms(checkout, data.optJSONArray("forms"));
            add(root, checkout); return root;
        }
        if (mode.equals("seller")) {
            LinearLayout editor = ThemeWidgets.card(activity, colors);
            text(editor, "Фото додаються посиланнями — до 8, кожне з нового рядка.", 14, false);
            forms(editor, data.optJSONArray("forms"));
            // The new-listing editor starts open when any of its forms failed validation.
            expand(root, "＋ Нове оголошення", editor, failed(data.optJSONArray("forms")));
            text(root, "Мої оголошення", 21, true);
            JSONArray products = data.optJSONArray("items");
            if (products == null || products.length() == 0) state(root, "Ще немає оголошень", "Додайте перший товар."); else list(root, products, true);
            text(root, "Замовлення покупців", 21, true);
        }
        // Shared tail reached by seller, orders and every mode not matched above.
        JSONArray orders = data.optJSONArray("orders");
        if (orders == null || orders.length() == 0) state(root, "Замовлень поки немає", mode.equals("orders") ? "Ваші покупки з’являться тут після оформлення кошика." : "Нові замовлення з’являться тут."); else list(root, orders, true);
        return root;
    }

    void list(LinearLayout root, JSONArray items, boolean body) {
        list(root, items, body, null);
    }

    void list(LinearLayout root, JSONArray items, boolean body, TextView shown) {
        // Each list gets its own column so that paging only adds to and removes from that box.
        LinearLayout box = UiKit.column(activity); add(root, box); append(box, items, 0, body, shown);
    }

    void append(LinearLayout box, JSONArray items, int start, boolean body) {
        append(box, items, start, body, null);
    }

    // Adds up to 12 cards, then a button that loads the next page.
    void append(LinearLayout box, JSONArray items, int start, boolean body, TextView shown) {
        // Clamps the page end to the array size: with 30 items and start 12, end is 24 and the
        // button reads "Показати ще · 6"; the next click runs with start 24, end 30, and adds no
        // button.
        int end = Math.min(start + 12, items.length());
        for (int i = start; i < end; i++) {
            // Null entries are skipped, but they still count toward the twelve slots and the shown
            // total.
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            LinearLayout card = ThemeWidgets.card(activity, colors);
            // Order cards come from host-rendered nodes plus a dial button; product cards are
            // built from fixed fields.
            if (body) {
                JSONArray nodes = item.optJSONArray("body"); if (nodes != null) add(card, host.nodes(nodes));
                // The dial button appears only for items with a positive orderId whose phone
                // intent could be built.
                Intent dial = orderDial(item);
                if (dial != null) add(card, ThemeWidgets.button(activity, colors, "Набрати номер одержувача", () -> safe(() -> {
                    // The activity may be finishing by the time the button is tapped, so starting
                    // an intent then is skipped.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try { activity.startActivity(dial); }
                    catch (ActivityNotFoundException | SecurityException ignored) {
                        Toast.makeText(activity, "На телефоні немає додатка для набору номера.", Toast.LENGTH_LONG).show();
                    }
                })));
            } else {
                String route = item.optString("route"); String url = item.optString("image");
                // Tapping the image opens the product route when one exists, or else a one-photo
                // viewer; with no image, a placeholder line appears only if a route exists.
                if (!url.isEmpty()) image(card, url, 190, () -> { if (!route.isEmpty()) host.navigate(route); else host.photo(url, new JSONArray().put(url)); }); else if (!route.isEmpty()) text(card, "Фото ще не додано", 13, false);
                text(card, item.optString("title"), 20, true); price(card, item.optString("price")); text(card, item.optString("condition"), 13, false);
                if (!item.optString("description").isEmpty()) add(card, ContentFeedback.expandable(activity, colors, item.optString("description"), "Згорнути опис"));
                // available defaults to true; an unavailable item shows a warning state with the
                // item's message or a default hint.
                if (!item.optBoolean("available", true)) state(card, "Товар недоступний", item.optString("message", "Приберіть його з кошика перед оформленням."));
                else text(card, item.optString("message"), 14, true);
                text(card, item.optString("location"), 14, false);
                if (!item.optString("deliveryLabel").isEmpty()) text(card, "Отримання: " + item.optString("deliveryLabel"), 14, true);
                link(card, "Переглянути товар", route);
                links(card, item.optJSONArray("links"));
            }
            // Both card kinds get the item's forms last, after their content.
            forms(card, item.optJSONArray("forms")); add(box, card);
        }
        if (shown != null) {
            shown.setText("Показано: " + end + " із " + items.length());
            // A polite live region lets screen readers announce the new count after each page
            // loads.
            shown.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        if (end < items.length()) {
            // The button starts with a no-op action and its listener is replaced, because the
            // handler needs a reference to the button itself.
            Button more = ThemeWidgets.button(activity, colors, "Показати ще · " + (items.length() - end), () -> {});
            more.setOnClickListener(v -> safe(() -> {
                // After the first click removes the button, a second queued click finds it
                // detached and returns, so a page is never added twice.
                if (more.getParent() != box) return;
                box.removeView(more); append(box, items, end, body, shown);
            })); add(box, more);
        }
    }

    void section(LinearLayout root, String title, JSONArray nodes) {
        // Null or empty node arrays produce no card at all.
        if (nodes == null || nodes.length() == 0) return;
        LinearLayout card = ThemeWidgets.card(activity, colors); text(card, title, 20, true); add(card, host.nodes(nodes)); add(root, card);
    }

    void forms(LinearLayout root, JSONArray forms) {
        if (forms == null) return;
        for (int i = 0; i < forms.length(); i++) {
            JSONObject f = forms.optJSONObject(i); if (f == null) continue; String action = f.optString("shopAction");
            View view = host.form(f);
            // Dispute, review and review-reply forms are folded behind a titled toggle that opens
            // when the form failed validation; other forms are added inline.
            if (action.equals("shop_dispute_open") || action.equals("shop_review_add") || action.equals("shop_review_reply")) expand(root, action.equals("shop_dispute_open") ? "Проблема із замовленням" : action.equals("shop_review_add") ? "Відгук про покупку" : "Відповідь на відгук", view, f.optBoolean("validationFailed"));
            else add(root, view);
        }
    }

    void expand(LinearLayout root, String title, View content, boolean open) {
        // Visibility is set before the caption first runs, so the arrow, selected state and
        // descriptions match the initial state.
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        Button toggle = ThemeWidgets.button(activity, colors, "", () -> {});
        Runnable caption = () -> {
            boolean show = content.getVisibility() == View.VISIBLE;
            toggle.setText(title + (show ? " ▴" : " ▾")); toggle.setSelected(show);
            toggle.setContentDescription(title + (show ? ", розгорнуто" : ", згорнуто"));
            // setStateDescription exists only from API 30, so older devices rely on the content
            // description alone.
            if (Build.VERSION.SDK_INT >= 30) toggle.setStateDescription(show ? "Розгорнуто" : "Згорнуто");
        }; caption.run();
        toggle.setOnClickListener(v -> safe(() -> { content.setVisibility(content.getVisibility() == View.GONE ? View.VISIBLE : View.GONE); caption.run(); }));
        add(root, toggle); add(root, content);
    }

    static Intent orderDial(JSONObject item) {
        // Returns null for a null item, a missing or non-positive orderId, or any exception while
        // building the phone intent.
        if (item == null || item.optInt("orderId") <= 0) return null;
        try { return NativeWorkIntents.phone(new JSONObject().put("phone", item.optString("recipientPhone"))); } catch (Exception ignored) { return null; }
    }

    boolean failed(JSONArray forms) {
        // True when any form object in the array has validationFailed; a null array gives false.
        if (forms != null) for (int i = 0; i < forms.length(); i++) { JSONObject f = forms.optJSONObject(i); if (f != null && f.optBoolean("validationFailed")) return true; }
        return false;
    }

    boolean favorites(JSONObject data) {
        // An explicit favorites key wins; otherwise a selected tab whose route
        // ShopRequest.favoriteCatalog accepts, against a fixed base URL, marks the favorites view.
        if (data.has("favorites")) return data.optBoolean("favorites");
        JSONArray tabs = data.optJSONArray("tabs");
        if (tabs != null) for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            if (tab != null && tab.optBoolean("selected")
                    && ShopRequest.favoriteCatalog(tab.optString("route"), "https://app.example")) return true;
        }
        return false;
    }

    List<String> summary(JSONObject data, JSONArray filters) {
        JSONArray values = data.optJSONArray("filterSummary");
        // A server-sent summary drops blank entries but keeps the others untrimmed; without one,
        // the summary is derived from the filter forms. An empty array gives an empty list, so the
        // catalog counts as unfiltered.
        if (values == null) return NativeHousingScreen.filterSummary(filters);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) if (!values.optString(i).trim().isEmpty()) out.add(values.optString(i));
        return out;
    }

    void tabs(LinearLayout root, JSONArray links) {
        // Null tab data adds no strip; null entries are skipped, and each tab navigates to its own
        // route.
        if (links == null) return; DatingTabStrip strip = new DatingTabStrip(activity);
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.optJSONObject(i); if (l == null) continue;
            Button b = ThemeWidgets.button(activity, colors, l.optString("label"), () -> safe(() -> host.navigate(l.optString("route"))));
            ContentStyle.tab(b, colors, l.optBoolean("selected")); strip.addTab(b);
        }
        add(root, strip);
    }

    void price(LinearLayout parent, String price) {
        // The price is formatted by ContentPolicy.price and drawn large in the link color.
        TextView label = ThemeWidgets.text(activity, colors, ContentPolicy.price(price, ""), 24, true);
        label.setTextColor(ThemeTokens.of(colors).link);
        add(parent, label);
    }

    void links(LinearLayout root, JSONArray links) {
        if (links != null) for (int i = 0; i < links.length(); i++) { JSONObject l = links.optJSONObject(i); if (l != null) link(root, l.optString("label"), l.optString("route")); }
    }

    void link(LinearLayout root, String label, String route) {
        // An empty route adds nothing, which lets optional links from absent fields vanish
        // quietly.
        if (!route.isEmpty()) add(root, ThemeWidgets.button(activity, colors, label, () -> safe(() -> host.navigate(route))));
    }

    void image(LinearLayout root, String url, int height, Runnable click) {
        View v = host.image(url);
        UiKit.image(v, colors);
        // Full width (-1 is MATCH_PARENT) at the given height in dp, with the click passed through
        // safe.
        v.setContentDescription("Відкрити фото товару"); v.setOnClickListener(w -> safe(click)); root.addView(v, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, height)));
    }

    void state(LinearLayout root, String title, String text) { add(root, ThemeWidgets.state(activity, colors, "market", title, text, false)); }
    /**
     * Empty strings add no view, so fields missing from the payload render nothing.
     */
    void text(LinearLayout root, String value, int size, boolean bold) { if (!value.isEmpty()) add(root, ThemeWidgets.text(activity, colors, value, size, bold)); }
    void add(LinearLayout root, View view) { UiKit.add(root, view); }
    /**
     * When the host is gone or busy, the action is dropped silently rather than queued.
     */
    void safe(Runnable run) { if (host.alive() && !host.busy()) run.run(); }
}
