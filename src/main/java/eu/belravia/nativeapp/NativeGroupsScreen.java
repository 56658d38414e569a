/*
 * Builds Android view trees for the groups section from JSON module objects sent by the server.
 * render picks a layout from the module's "mode": most modes get a list with a title, navigation
 * buttons, a folded filter panel, city and category panels and group cards, while "detail" gets a
 * header plus switchable tab panels. Shared widgets come from a NativeHousingScreen built on the
 * same activity, palette and host; the Host supplies person views, comment trees, forms, images,
 * navigation and anchor registration. Collapsible parts go through fold, which stores an "open"
 * Runnable in the content view's tag, and click handlers check host.alive() before touching views.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state beyond the four final references set in the constructor, so each render call
 * builds a fresh, independent view tree.
 */
final class NativeGroupsScreen {

    interface Host extends NativeHousingScreen.Host {
        View person(String name, String avatar, int id);
        View nodes(JSONArray comments);
        void likers(int id);
        /**
         * Registers a view under a string key; this class uses per-post keys, per-post comment
         * keys and fixed section keys for the detail tabs.
         */
        void anchor(String key, View view);
    }

    final Activity activity;
    final Host host;
    final ThemePalette colors;
    final NativeHousingScreen ui;

    NativeGroupsScreen(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.host = host;
        this.colors = colors;
        // The helper gets the same activity, palette and host, so widgets built through ui share
        // this screen's theme and host callbacks.
        this.ui = new NativeHousingScreen(activity, colors, host);
    }

    /**
     * Matching is exact and case-sensitive, so "Detail" or an empty mode returns false.
     */
    static boolean supports(String module) {
        return Arrays.asList("catalog", "mine", "create", "invites", "manage", "detail", "missing").contains(module);
    }

    void add(LinearLayout parent, View child) { ui.add(parent, child); }
    void text(LinearLayout parent, String value, int sp) { add(parent, ui.text(value, sp, true)); }
    void forms(LinearLayout parent, JSONArray items) { ui.forms(parent, items); }
    /**
     * Returns the header button so callers such as post can restyle it or replace its click
     * listener.
     */
    Button fold(LinearLayout parent, String title, View content) {
        LinearLayout section = ui.column();
        // Content starts hidden, so every folded section is built collapsed.
        content.setVisibility(View.GONE);
        // The button needs a real click action that refers back to the button itself, so it starts
        // with a no-op and gets its listener once apply exists.
        Button button = ui.button(title + " ▾", () -> {});
        Consumer<Boolean> apply = open -> {
            // A late call after the host is gone leaves the views untouched.
            if (!host.alive()) return;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            button.setText(title + (open ? " ▴" : " ▾"));
            button.setSelected(open);
            button.setContentDescription(title + (open ? ". Розгорнуто" : ". Згорнуто"));
        };
        // The toggle reads the current visibility instead of keeping a flag, so an expand made
        // through the content tag leaves the next tap consistent.
        button.setOnClickListener(view ->
            apply.accept(content.getVisibility() != View.VISIBLE));
        // Stores an "open" action on the content view so other code holding that view can expand
        // it; post later replaces this tag with its own.
        content.setTag((Runnable) () -> apply.accept(true));
        // Running apply once sets the arrow, selected state and content description to the
        // collapsed state together.
        apply.accept(false);
        add(section, button);
        add(section, content);
        // The section's tag points at the folded content, so code holding the outer section can
        // reach the inner view.
        section.setTag(content);
        add(parent, section);
        return button;
    }
    /**
     * An empty URL adds nothing. The width -1 is MATCH_PARENT and the height is given in dp, so
     * 120 becomes ui.dp(120) pixels.
     */
    void image(LinearLayout parent, String value, int height, Runnable open) {
        if (value.isEmpty()) return;
        View image = host.image(value);
        parent.addView(image, new LinearLayout.LayoutParams(-1, ui.dp(height)));
        // The image is clickable only when an open action is given.
        if (open != null) image.setOnClickListener(view -> {
            if (host.alive()) open.run();
        });
    }

    /**
     * Alerts go first in every mode; "detail" and "missing" return early, "create" stops after the
     * navigation buttons, and the other modes continue through filters, cities, categories and the
     * item list.
     */
    View render(JSONObject module) {
        LinearLayout root = ui.column();
        ContentFeedback.alerts(activity, colors, root, module.optJSONArray("alerts"));
        String view = module.optString("mode");
        // Detail builds its own header and tabs, so none of the list parts below apply to it.
        if (view.equals("detail")) { detail(root, module); return root; }
        if (view.equals("missing")) {
            ui.link(root, "← Усі групи", host.catalogRoute("/?p=groups"));
            ui.section(root, "Група недоступна", "Її не знайдено або доступ обмежений.");
            return root;
        }
        // Picks the heading from the mode; any mode not named here, including "catalog", gets the
        // final community heading.
        text(root, view.equals("mine") ? "Мої групи"
                : view.equals("create") ? "Створити групу"
                : view.equals("invites") ? "Запрошення"
                : view.equals("manage") ? "Модерація груп" : "Спільноти українців", 27);
        // Only the catalog mode shows the artwork banner, 174 dp tall.
        if (view.equals("catalog")) root.addView(Artwork.image(activity, colors, "groups"),
            new LinearLayout.LayoutParams(-1, ui.dp(174)));
        JSONArray links = module.optJSONArray("links");
        // Each non-null link becomes a button that navigates to its route; a null or missing links
        // array leaves the row empty but still adds it.
        LinearLayout nav = new LinearLayout(activity);
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null) nav.addView(ui.button(link.optString("label"),
                () -> host.navigate(link.optString("route"))));
        }
        // Wrapping the row in a horizontal scroller lets many link buttons stay on one line
        // instead of being squeezed.
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(nav);
        add(root, scroll);
        // Create mode shows only its forms under the navigation.
        if (view.equals("create")) { forms(root, module.optJSONArray("forms")); return root; }
        JSONArray filterItems = module.optJSONArray("filters");
        // The filter panel appears only when filter items exist. The fold title carries the number
        // of summary entries, so two active filters read as the title plus " · 2".
        if (filterItems != null && filterItems.length() > 0) {
            LinearLayout panel = ui.card();
            LinearLayout content = ui.column();
            List<String> summary = NativeHousingScreen.filterSummary(filterItems);
            // Forms are rendered into the column before fold hides it, so the fields exist but
            // start collapsed.
            forms(content, filterItems);
            fold(panel, "Пошук і фільтри" + (summary.isEmpty() ? "" : " · " + summary.size()), content);
            ui.muted(panel, summary.isEmpty() ? "Усі міста · усі інтереси" : String.join(" · ", summary));
            // The reset link appears only when some filter is summarised, and it keeps the user in
            // the "mine" list when that mode is active.
            if (!summary.isEmpty()) ui.link(panel, "Скинути фільтри", view.equals("mine") ? "/?p=groups&mine=1" : "/?p=groups");
            add(root, panel);
        }
        JSONArray cities = module.optJSONArray("cities");
        // Null city entries are skipped. Each card shows the city's image and a link labelled with
        // its name and group count, and both lead to the same route.
        if (cities != null && cities.length() > 0) {
            LinearLayout content = ui.column();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                if (city == null) continue;
                LinearLayout card = ui.card();
                image(card, city.optString("image"), 120, () -> host.navigate(city.optString("route")));
                ui.link(card, city.optString("name") + " · " + city.optInt("count") + " груп",
                    city.optString("route"));
                add(content, card);
            }
            fold(root, "Групи за містами", content);
        }
        JSONArray categories = module.optJSONArray("categories");
        // Each non-null category becomes a plain link inside a folded panel.
        if (categories != null && categories.length() > 0) {
            LinearLayout content = ui.column();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) ui.link(content, category.optString("label"),
                    category.optString("route"));
            }
            fold(root, "Групи за інтересами", content);
        }
        JSONArray items = module.optJSONArray("items");
        // A missing or empty items array shows a message instead of cards, and invites mode gets
        // its own wording.
        if (items == null || items.length() == 0) ui.section(root, "Поки немає груп",
            view.equals("invites") ? "Нових запрошень немає."
                : "Спробуйте інші фільтри або створіть спільноту.");
        else for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) add(root, groupCard(item, view));
        }
        // Manage mode adds a link to message moderation under the cards.
        if (view.equals("manage")) ui.link(root, "Скарги на повідомлення", "/?p=admin&cat=moderation");
        return root;
    }

    /**
     * Builds one group card: image, category and privacy line, name, place, counts, description,
     * moderation info, membership state, a view link and any forms the group carries.
     */
    View groupCard(JSONObject group, String view) {
        LinearLayout card = ui.card();
        image(card, group.optString("image"), 158,
            () -> host.navigate(group.optString("route")));
        // The privacy label appears only when the key exists; any value other than "closed" reads
        // as an open group, and a missing key gives an empty label.
        String privacy = group.has("privacy")
            ? (group.optString("privacy").equals("closed") ? "Закрита група" : "Відкрита група")
            : "";
        ui.muted(card, NativeJobsScreen.join(group.optString("category"), privacy));
        text(card, group.optString("name"), 21);
        String where = NativeJobsScreen.join(group.optString("city"), group.optString("country"));
        // The location line is added only when the joined city and country text is non-empty.
        if (!where.isEmpty()) add(card, UiKit.meta(activity, colors, "location", where));
        // Invite cards leave out the member and post counts.
        if (!view.equals("invites")) add(card, UiKit.meta(activity, colors, "people",
            group.optInt("members") + " учасників · " + group.optInt("posts") + " дописів"));
        String description = group.optString("description");
        if (!description.isEmpty()) add(card, ContentFeedback.expandable(activity, colors,
            description, "Згорнути опис групи"));
        // Manage mode adds the group's status and report count, e.g. status "hidden" with 3
        // reports becomes that status followed by the report count 3.
        if (view.equals("manage")) ui.muted(card, group.optString("status") + " · скарг: "
            + group.optInt("reports"));
        membership(card, group.optString("membership"));
        ui.link(card, "Переглянути групу", group.optString("route"));
        forms(card, group.optJSONArray("forms"));
        return card;
    }

    /**
     * Only "active" and "pending" add a line; any other value, including empty, adds nothing.
     */
    void membership(LinearLayout card, String value) {
        if (value.equals("active")) ui.muted(card, "✓ Ви учасник групи");
        else if (value.equals("pending")) ui.muted(card, "Запит очікує схвалення");
    }

    /**
     * Builds the group page into root: a back link, a header card, a join, leave and report
     * section, then a row of tab buttons over five possible panels with the last chosen tab
     * restored.
     */
    void detail(LinearLayout root, JSONObject module) {
        JSONObject group = module.optJSONObject("item");
        // Without an item the page holds only the alerts render already added.
        if (group == null) return;
        ui.link(root, "← Усі групи", host.catalogRoute("/?p=groups"));
        LinearLayout header = ui.card();
        image(header, group.optString("image"), 172,
            () -> host.photo(group.optString("image"), new JSONArray().put(group.optString("image"))));
        // Unlike groupCard, a missing privacy value falls to the open-group label here.
        ui.muted(header, NativeJobsScreen.join(group.optString("category"),
            group.optString("privacy").equals("closed") ? "Закрита група" : "Відкрита група"));
        text(header, group.optString("name"), 24);
        add(header, UiKit.meta(activity, colors, "people", group.optInt("members") + " учасників · "
            + group.optInt("posts") + " дописів"));
        String place = NativeJobsScreen.join(group.optString("city"), group.optString("country"));
        if (!place.isEmpty()) add(header, UiKit.meta(activity, colors, "location", place));
        membership(header, group.optString("membership"));
        add(root, header);

        // Entry forms go into a detached column first, so its child count decides between a folded
        // section and, for signed-out users, a login link.
        LinearLayout entry = ui.column();
        forms(entry, module.optJSONArray("forms"));
        if (entry.getChildCount() > 0) fold(root, "Вступ, вихід і скарга", entry);
        else if (!module.optBoolean("signedIn")) ui.link(root, "Увійти, щоб приєднатися", "/?p=login");

        LinearLayout posts = ui.column(), members = ui.column(), media = ui.column(),
            about = ui.column(), settings = ui.column();
        boolean canSeePosts = module.optBoolean("canSeePosts");
        JSONArray postItems = module.optJSONArray("posts");
        // Collects the image of every post that has one; this list becomes the gallery each post
        // image opens in.
        JSONArray photos = new JSONArray();
        if (postItems != null) for (int i = 0; i < postItems.length(); i++) {
            JSONObject item = postItems.optJSONObject(i);
            // A null entry yields an empty URL and is skipped, like a post without an image.
            String url = item == null ? "" : item.optString("image");
            if (!url.isEmpty()) photos.put(url);
        }
        // Without post access the discussion panel shows only a notice, whose text depends on
        // whether the user is banned.
        if (!canSeePosts) ui.section(posts, "Доступ обмежений",
            module.optBoolean("banned")
                ? "Вас заблоковано у цій групі. Публікації та медіа приховані."
                : "Публікації стануть доступні після схвалення вступу.");
        else {
            LinearLayout composerContent = ui.column();
            forms(composerContent, module.optJSONArray("composer"));
            // The composer is folded only when its forms produced at least one view.
            if (composerContent.getChildCount() > 0) fold(posts, "Написати допис", composerContent);
            if (postItems == null || postItems.length() == 0) ui.section(posts, "Обговорення",
                "У групі ще немає публікацій.");
            else for (int i = 0; i < postItems.length(); i++) {
                JSONObject object = postItems.optJSONObject(i);
                // Each post gets the post-image gallery and the group id, which its full-comments
                // link uses.
                if (object != null) add(posts, post(object, photos, group.optInt("id")));
            }
        }
        JSONArray mediaItems = module.optJSONArray("media");
        if (canSeePosts && mediaItems != null) {
            // Assigning a new array instead of clearing the old one keeps the gallery already
            // handed to post image viewers, while the media tab switches to the media list.
            photos = new JSONArray();
            for (int i = 0; i < mediaItems.length(); i++) {
                JSONObject object = mediaItems.optJSONObject(i);
                String url = object == null ? "" : object.optString("url");
                if (!url.isEmpty()) photos.put(url);
            }
            // The "shown of total" line appears only when the total is at least the number of
            // loaded photos: 12 loaded of 40 prints it, while a total of 0 with 3 loaded prints
            // nothing.
            int total = GroupSectionMemory.nonNegative(module.opt("mediaCount"));
            if (total >= photos.length()) ui.muted(media,
                "Показано " + photos.length() + " із " + total + " фото групи");
        }
        // With access but no media array, photos still holds the post images, so the media tab
        // shows those.
        if (!canSeePosts) ui.section(media, "Медіа недоступне", "Доступ відповідає правилам групи.");
        else if (photos.length() == 0) ui.section(media, "Фото",
            "Фото з'являться після перших публікацій.");
        else for (int i = 0; i < photos.length(); i++) {
            String image = photos.optString(i);
            // A separate local is needed because photos is reassigned above and cannot be captured
            // by the lambda.
            JSONArray array = photos;
            image(media, image, 220, () -> host.photo(image, array));
        }
        // The member list comes first and any invite forms follow it in the same panel.
        members(members, module.optJSONArray("members"));
        forms(members, module.optJSONArray("invite"));
        text(about, "Про групу", 23);
        ui.muted(about, group.optString("description"));
        // The place line is always added, even when country or city is empty.
        ui.muted(about, group.optString("country") + " · " + group.optString("city"));
        ui.link(about, "Власник: " + group.optString("owner"), group.optString("ownerRoute"));
        ui.link(about, "Події", "/?p=events");
        // Settings holds admin forms and, when present, the blocked list; it becomes a tab only if
        // something was added.
        forms(settings, module.optJSONArray("settings"));
        JSONArray blocked = module.optJSONArray("blocked");
        if (blocked != null && blocked.length() > 0) {
            text(settings, "Заблоковані учасники", 22);
            people(settings, blocked);
        }
        LinearLayout nav = new LinearLayout(activity), content = ui.column();
        List<Button> buttons = new ArrayList<>();
        // These lists are mutable and index-aligned: entry i of panels, titles and ids describe
        // the same tab, and settings may be appended as the fifth.
        List<LinearLayout> panels = new ArrayList<>(Arrays.asList(posts, members, media, about));
        List<String> tabTitles = new ArrayList<>(Arrays.asList(
            "Обговорення", "Учасники", "Медіа", "Про групу"));
        List<String> tabIds = new ArrayList<>(Arrays.asList("discussion", "people", "media", "about"));
        // A null prefs store gives user id 0, and the click guard below compares against this
        // captured value.
        int userId = Api.prefs == null ? 0 : Api.prefs.getInt("userId", 0);
        int groupId = GroupSectionMemory.positive(group.opt("id"));
        if (settings.getChildCount() > 0) {
            panels.add(settings);
            tabTitles.add("Налаштування");
            tabIds.add("settings");
        }
        for (int i = 0; i < panels.size(); i++) {
            int selected = i;
            // A tap saves the chosen tab id for this user and group, then shows only that panel
            // and styles only its button as selected.
            Button button = ui.button(tabTitles.get(i), () -> {
                // Tabs react only while the account that rendered the screen is still signed in.
                if (!host.alive() || Api.prefs == null || Api.prefs.getInt("userId", 0) != userId) return;
                GroupSectionMemory.save(userId, groupId, tabIds.get(selected), new HashSet<>(tabIds));
                for (int index = 0; index < panels.size(); index++) {
                    panels.get(index).setVisibility(index == selected ? View.VISIBLE : View.GONE);
                    ThemeWidgets.styleButton(buttons.get(index), colors, index == selected);
                    buttons.get(index).setSelected(index == selected);
                }
            });
            buttons.add(button);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(-2, -2);
            buttonLp.setMarginEnd(ui.dp(7));
            nav.addView(button, buttonLp);
            LinearLayout panel = panels.get(i);
            // Only the first panel starts visible; the others wait for their tab.
            panel.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            content.addView(panel);
        }
        // Anchor keys follow panel order, so the fifth key is used only when the settings tab
        // exists; panels never exceed five, keeping the index in range.
        String[] sectionAnchors = {"group-discussion", "group-member-management", "group-media",
            "group-about", "group-settings"};
        for (int i = 0; i < panels.size(); i++) {
            int selected = i;
            // Each panel's tag clicks its own tab button, so code that expands an anchored view
            // switches to the right tab.
            panels.get(i).setTag((Runnable) () -> buttons.get(selected).performClick());
            host.anchor(sectionAnchors[i], panels.get(i));
            // The members panel is also registered under a second key, and the settings panel
            // under a blocked-members key.
            if (i == 1) host.anchor("group-participants", panels.get(i));
            if (i == 4) host.anchor("group-blocked-members", panels.get(i));
        }
        // The first tab is styled as selected before restore, so it stays correct when nothing is
        // restored.
        ThemeWidgets.styleButton(buttons.get(0), colors, true);
        buttons.get(0).setSelected(true);
        // An empty result keeps the first tab; otherwise the restored id is clicked through the
        // normal handler, which also saves it again.
        String restoredSection = GroupSectionMemory.restore(userId, groupId,
            new HashSet<>(tabIds));
        if (!restoredSection.isEmpty())
            buttons.get(tabIds.indexOf(restoredSection)).performClick();
        // The tab row scrolls sideways like the list navigation and sits above the panel content.
        HorizontalScrollView navScroll = new HorizontalScrollView(activity);
        navScroll.setHorizontalScrollBarEnabled(false);
        navScroll.addView(nav);
        add(root, navScroll);
        add(root, content);
    }

    /**
     * Builds one post card and registers it under a per-post key. Forms are sorted by their
     * jobAction: likes go into the stats row, comment forms go under the comments, and the rest go
     * into a hidden actions menu.
     */
    View post(JSONObject post, JSONArray photos, int groupId) {
        LinearLayout card = ui.card(), actions = ui.column(), comments = ui.column(),
            social = ui.column();
        host.anchor("post-" + post.optInt("id"), card);
        JSONArray forms = post.optJSONArray("forms");
        List<JSONObject> extraForms = new ArrayList<>();
        if (forms != null) for (int i = 0; i < forms.length(); i++) {
            JSONObject object = forms.optJSONObject(i);
            if (object == null) continue;
            String action = object.optString("jobAction");
            // The like form is restyled into a compact control that shows the post's like count
            // and liked state.
            if (action.equals("group_like")) {
                View form = host.form(object);
                SocialActionUi.compactLikeForm(activity, colors, form, post.optInt("likes"),
                    post.optBoolean("liked"));
                add(social, form);
            } else if (action.equals("group_comment")) extraForms.add(object);
            else { if (action.equals("group_post_edit")) text(actions, "Редагувати допис", 18);
                else if (action.equals("group_report")) text(actions, "Поскаржитися", 18);
                add(actions, host.form(object)); }
        }
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.TOP);
        header.addView(host.person(post.optString("name"), post.optString("avatar"),
            post.optInt("userId")), new LinearLayout.LayoutParams(0, -2, 1));
        // The menu button appears only when some action form exists, and the actions start hidden.
        if (actions.getChildCount() > 0) {
            actions.setVisibility(View.GONE);
            ImageButton more = new ImageButton(activity);
            more.setImageDrawable(NativeIcons.get(activity, "more", colors.muted));
            more.setBackground(UiKit.shape(activity, colors.field, 12, 0));
            more.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
            more.setContentDescription("Дії з дописом");
            more.setOnClickListener(view -> {
                if (!host.alive()) return;
                // Each tap flips the actions' visibility and updates the button's spoken label to
                // match.
                boolean open = actions.getVisibility() != View.VISIBLE;
                actions.setVisibility(open ? View.VISIBLE : View.GONE);
                more.setContentDescription(open ? "Сховати дії" : "Дії з дописом");
            });
            // The menu button is a fixed 48 dp square beside the author view, which takes the
            // remaining width through weight 1.
            header.addView(more, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        }
        add(card, header);
        // The time line adds an edited mark when the post's "edited" flag is true.
        ui.muted(card, ChatDisplay.dateTime(post.optString("time")) +
            (post.optBoolean("edited") ? " · змінено" : ""));
        add(card, actions);
        add(card, ContentFeedback.expandable(activity, colors, post.optString("body"),
            "Згорнути допис"));
        // Tapping the post image opens the viewer at that image within the gallery passed in.
        image(card, post.optString("image"), 220,
            () -> host.photo(post.optString("image"), photos));
        LinearLayout stats = SocialActionUi.row(activity);
        // The like form joins the stats row only when one was found.
        if (social.getChildCount() > 0) SocialActionUi.add(stats, social);
        SocialActionUi.add(stats, SocialActionUi.preview(activity, colors,
            post.optJSONArray("likerPreview"), post.optInt("likes"), host::alive,
            item -> {
                NativeImage image = new NativeImage(activity, true);
                image.palette(colors);
                UiKit.image(image, colors);
                String url = item.optString("avatar");
                if (!url.isEmpty()) image.load(url);
                return image;
            }, () -> host.likers(post.optInt("id"))));
        add(card, stats);
        add(comments, host.nodes(post.optJSONArray("comments")));
        // Posts with more than 50 comments get a link to the full comment view, scrolled to this
        // post: 51 shows the link, 50 does not.
        if (post.optInt("commentCount") > 50) ui.link(comments, "Усі коментарі",
            "/?p=group&id=" + groupId + "&comments=" + post.optInt("id")
                + "#post-" + post.optInt("id"));
        for (JSONObject form : extraForms) {
            text(comments, "Ваш коментар", 16);
            add(comments, host.form(form));
        }
        // fold supplies the collapsed section and its button; the next lines restyle that button
        // as a count with an arrow.
        Button toggle = fold(card, "Коментарі · " + post.optInt("commentCount"), comments);
        SocialActionUi.style(activity, colors, toggle, "comment",
            "Коментарі. " + post.optInt("commentCount") + ". Згорнуто",
            post.optInt("commentCount") + " ▾", false);
        // This replaces fold's listener, because fold's version would reset the text to the title
        // form instead of the comment-count style.
        toggle.setOnClickListener(view -> {
            if (!host.alive()) return;
            boolean open = comments.getVisibility() != View.VISIBLE;
            comments.setVisibility(open ? View.VISIBLE : View.GONE);
            SocialActionUi.style(activity, colors, toggle, "comment", "Коментарі. "
                + post.optInt("commentCount") + (open ? ". Розгорнуто" : ". Згорнуто"),
                post.optInt("commentCount") + (open ? " ▴" : " ▾"), open);
        });
        // The open action only clicks when comments are closed, so an anchor jump never collapses
        // an already open thread.
        comments.setTag((Runnable) () -> {
            if (host.alive() && comments.getVisibility() != View.VISIBLE) toggle.performClick();
        });
        // A post flagged with open comments is expanded while the card is built, through the same
        // click path so its styling matches.
        if (post.optBoolean("commentsOpen")) toggle.performClick();
        host.anchor("group-comments-" + post.optInt("id"), comments);
        return card;
    }

    /**
     * Any role not listed, including empty, is shown with the plain member label.
     */
    static String roleLabel(String role) {
        return role.equals("owner") ? "Власник"
                : role.equals("admin") ? "Адміністратор"
                : role.equals("moderator") ? "Модератор" : "Учасник";
    }

    /**
     * Lists the loaded members with a client-side name search and role and state dropdowns;
     * nothing is fetched again when filtering.
     */
    void members(LinearLayout root, JSONArray items) {
        if (items == null || items.length() == 0) {
            ui.muted(root, "Список учасників поки порожній.");
            return;
        }
        EditText search = new EditText(activity);
        search.setHint("Ім'я учасника");
        search.setSingleLine(true);
        search.setContentDescription("Пошук серед завантажених учасників");
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        ThemeWidgets.input(search, colors);
        add(root, search);
        // cards, names, cardRoles and cardStates stay index-aligned per member. The value lists
        // line up with their dropdown labels, and "" at position 0 means no filter.
        List<String> roleValues = new ArrayList<>(Collections.singletonList(""));
        List<String> roleLabels = new ArrayList<>(Collections.singletonList("Усі ролі"));
        List<View> cards = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> cardRoles = new ArrayList<>();
        List<String> cardStates = new ArrayList<>();
        List<String> stateValues = new ArrayList<>(Collections.singletonList(""));
        List<String> stateLabels = new ArrayList<>(Collections.singletonList("Усі стани"));
        LinearLayout list = ui.column();
        for (int i = 0; i < items.length(); i++) {
            JSONObject member = items.optJSONObject(i);
            // Entries that are null or have no positive id are skipped and never reach the
            // filters.
            if (member == null || member.optInt("id") <= 0) continue;
            String role = member.optString("role");
            // Any unknown or empty role is treated as "member", so it matches the member dropdown
            // option.
            if (!Arrays.asList("owner", "admin", "moderator").contains(role)) role = "member";
            // Role options are added in first-seen order without duplicates, so the dropdown only
            // offers roles present in the list.
            if (!roleValues.contains(role)) {
                roleValues.add(role);
                roleLabels.add(roleLabel(role));
            }
            LinearLayout row = ui.card();
            add(row, host.person(member.optString("name"), member.optString("avatar"),
                member.optInt("id")));
            ui.muted(row, roleLabel(role) + (member.optString("status").equals("pending")
                ? " · Заявка на вступ" : ""));
            ui.muted(row, member.optString("reason"));
            forms(row, member.optJSONArray("forms"));
            add(list, row);
            cards.add(row);
            // Names are lowercased with Locale.ROOT, like the query, so matching ignores case.
            names.add(member.optString("name").toLowerCase(Locale.ROOT));
            cardRoles.add(role);
            String status = member.optString("status");
            cardStates.add(status);
            // Only "pending" and "active" become state options; members with other statuses still
            // appear under "all states".
            if (Arrays.asList("pending", "active").contains(status)
                    && !stateValues.contains(status)) {
                stateValues.add(status);
                stateLabels.add(status.equals("pending")
                    ? "Заявки на вступ" : "Активні учасники");
            }
        }
        Spinner filter = new Spinner(activity);
        filter.setContentDescription("Фільтр учасників за роллю");
        filter.setAdapter(new ArrayAdapter<>(activity,
            android.R.layout.simple_spinner_dropdown_item, roleLabels));
        ThemeWidgets.spinner(filter, colors);
        add(root, filter);
        Spinner stateFilter = new Spinner(activity);
        stateFilter.setContentDescription("Фільтр учасників за станом");
        stateFilter.setAdapter(new ArrayAdapter<>(activity,
            android.R.layout.simple_spinner_dropdown_item, stateLabels));
        ThemeWidgets.spinner(stateFilter, colors);
        add(root, stateFilter);
        TextView count = ui.text("", 13, false);
        count.setTextColor(colors.muted);
        add(root, count);
        // Resetting the text and the selections fires the watcher and dropdown listeners, which
        // rerun the filter.
        Button clear = ui.button("Очистити пошук учасників", () -> {
            search.setText("");
            filter.setSelection(0);
            stateFilter.setSelection(0);
        });
        add(root, clear);
        add(root, list);
        Runnable apply = () -> {
            if (!host.alive()) return;
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            // The position is clamped to the list range, so -1 (no selection) reads as the "all"
            // entry at index 0.
            String role = roleValues.get(Math.max(0, Math.min(filter.getSelectedItemPosition(),
                roleValues.size() - 1)));
            String status = stateValues.get(Math.max(0, Math.min(stateFilter.getSelectedItemPosition(),
                stateValues.size() - 1)));
            int shown = 0;
            for (int i = 0; i < cards.size(); i++) {
                // An empty query matches every name, since every string contains "". For example,
                // query "ol" with role "admin" shows only admins whose lowercased name contains
                // "ol".
                boolean visible = names.get(i).contains(query)
                    && (role.isEmpty() || role.equals(cardRoles.get(i)))
                    && (status.isEmpty() || status.equals(cardStates.get(i)));
                cards.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) shown++;
            }
            // The count covers loaded members only, and a hint is added when nothing matches.
            count.setText("Показано: " + shown + " із " + cards.size()
                + " завантажених учасників" + (shown == 0 ? ". Спробуйте інше ім'я або роль." : ""));
            // Clear is enabled only while a search text, role or state filter is active.
            clear.setEnabled(!query.isEmpty() || !role.isEmpty() || !status.isEmpty());
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every text change reruns the filter at once.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { apply.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { apply.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { apply.run(); }
        });
        stateFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) { apply.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { apply.run(); }
        });
        // One run at build time sets the count and the clear button before any user input.
        apply.run();
    }

    /**
     * Shows plain member cards without search or filters and without an id check; the role mapping
     * matches roleLabel, with the same pending suffix as members.
     */
    void people(LinearLayout root, JSONArray items) {
        if (items == null || items.length() == 0) {
            ui.muted(root, "Список учасників поки порожній.");
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = ui.card();
            add(card, host.person(item.optString("name"), item.optString("avatar"),
                item.optInt("id")));
            String role = item.optString("role");
            ui.muted(card, (role.equals("owner") ? "Власник"
                : role.equals("admin") ? "Адміністратор"
                : role.equals("moderator") ? "Модератор" : "Учасник")
                + (item.optString("status").equals("pending") ? " · Заявка на вступ" : ""));
            ui.muted(card, item.optString("reason"));
            forms(card, item.optJSONArray("forms"));
            add(root, card);
        }
    }
}
