/*
 * Builds Android views for a profile screen from JSON nodes: a masthead frame, identity lines,
 * long text that can expand, a completion card, action lists and tiles, tabs, facts, stats and an
 * action bar. Node types it does not handle itself, plus images, name styling, photo viewing and
 * route changes, are passed to the Host callback interface. Every click that leads somewhere goes
 * through navigate, which checks host.alive() before acting. Layout choices depend on stacked(),
 * which reads the current screen width and font scale on each call.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProfileContent {
    /**
     * Callbacks this builder needs from its owner. alive() defaults to true, so a host that does
     * not override it never blocks clicks or navigation.
     */
    interface Host {
        View nodes(JSONArray nodes);
        View image(String source, boolean avatar, JSONObject style);
        Drawable cover(JSONObject style);
        void navigate(String route);
        void photo(String source, JSONObject cover);
        void name(TextView title, JSONObject style);
        default boolean alive() { return true; }
    }
    /**
     * Set once in the constructor and shared by every builder method; the activity is the context
     * for all views and for startActivity in navigate.
     */
    final Activity activity;
    final ThemePalette colors;
    final Host host;
    NativeProfileContent(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity; this.colors = colors; this.host = host;
    }
    int dp(float value) { return UiKit.dp(activity, value); }
    TextView text(String value, int sp, boolean bold) { return ContentStyle.text(activity, colors, value, sp, bold); }
    /**
     * Gives callers something to loop over without null checks. A missing field, or one that is
     * not an array, yields a new empty array; otherwise the node's own array is returned.
     */
    JSONArray array(JSONObject node, String field) {
        JSONArray value = node.optJSONArray(field);
        return value == null ? new JSONArray() : value;
    }
    /**
     * Reads the configuration on every call rather than caching it, so each built view follows the
     * width and font scale in effect when it is made.
     */
    boolean stacked() {
        return ContentLayout.stacked(activity.getResources().getConfiguration().screenWidthDp, activity.getResources().getConfiguration().fontScale);
    }
    /**
     * Makes the view focusable and readable by accessibility services under the given label. When
     * button is true the node reports the Button class name so it is announced as a button. This
     * replaces any accessibility delegate the view already had.
     */
    void control(View view, String label, boolean button) {
        view.setContentDescription(label);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (button) info.setClassName(Button.class.getName());
            }
        });
    }
    /**
     * Depth-first, pre-order search for the first heading, returned as plain text. The first
     * heading found ends the search even if its text is empty. Depth stops at 24. Example:
     * [{type:card, children:[{type:heading, text:A}]}] checks the card, recurses at depth 1 and
     * returns A.
     */
    String displayName(JSONArray nodes, int depth) {
        if (depth > 24 || nodes == null) return "";
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.optJSONObject(index);
            if (node == null) continue;
            if (node.optString("type").equals("heading")) return ContentPolicy.plain(node.optString("text"));
            String found = displayName(node.optJSONArray("children"), depth + 1);
            if (!found.isEmpty()) return found;
        }
        return "";
    }
    View copy(String value, int sp, String description) { return copy(value, sp, description, false); }
    /**
     * Short text comes back as a bare label. Longer text comes back as a column holding the label,
     * cut to 8 lines, and a toggle. full makes the text muted and not selectable. The -1 limit on
     * split keeps trailing empty pieces, so trailing newlines count as lines. Example: 9 lines of
     * 10 characters is only 99 characters, but 9 > 8, so the toggle is added.
     */
    View copy(String value, int sp, String description, boolean full) {
        final String text = ContentPolicy.plain(value); TextView label = text(text, sp, false);
        label.setTextIsSelectable(!full);
        if (full) label.setTextColor(ThemeTokens.of(colors).muted);
        String[] lines = text.split("\n", -1);
        if (text.length() <= 420 && lines.length <= 8) return label;
        LinearLayout box = UiKit.column(activity); box.addView(label);
        label.setMaxLines(8); label.setEllipsize(TextUtils.TruncateAt.END);
        // The button starts with an empty action and gets a real listener right after, because
        // that listener needs a reference to the toggle itself.
        Button toggle = ContentStyle.button(activity, colors, "Читати далі", false, () -> {});
        toggle.setOnClickListener(v -> {
            if (!host.alive()) return;
            // A max-lines value other than MAX_VALUE means the text is collapsed. The first tap
            // removes the limit and switches the button text to the caller's description. The next
            // tap restores 8 lines and the read-more text, then passes the label to
            // NativeDatingBiography.anchor.
            boolean collapsed = label.getMaxLines() != Integer.MAX_VALUE;
            label.setMaxLines(collapsed ? Integer.MAX_VALUE : 8);
            label.setEllipsize(collapsed ? null : TextUtils.TruncateAt.END);
            toggle.setText(collapsed ? description : "Читати далі");
            state(toggle, collapsed);
            if (!collapsed) NativeDatingBiography.anchor(label, host::alive);
        });
        state(toggle, false); ContentStyle.add(box, toggle, 6, 0); return box;
    }
    /**
     * Exposes the expanded state in two ways: a state description on API 30 and above, and on
     * every version a checkable node whose checked flag equals expanded. The new delegate replaces
     * any earlier one, so it must be set after control() if both are used.
     */
    void state(Button toggle, boolean expanded) {
        if (Build.VERSION.SDK_INT >= 30) toggle.setStateDescription(expanded ? "Розгорнуто" : "Згорнуто");
        toggle.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setCheckable(true); info.setChecked(expanded);
            }
        });
    }
    /**
     * A node with the name flag becomes a single title styled by the host. Otherwise its text
     * becomes 16sp copy that can expand.
     */
    View about(JSONObject node) {
        if (node.optBoolean("name")) {
            TextView title = text(node.optString("text"), 16, false);
            host.name(title, node.optJSONObject("style"));
            return title;
        }
        return copy(node.optString("text"), 16, "Згорнути опис профілю");
    }

    /**
     * copy() returns either the TextView itself or a column whose first child is that label, so in
     * both cases the description ends up on the text view.
     */
    void identityDescription(View view, String description) {
        if (view instanceof TextView) view.setContentDescription(description);
        else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)
            ((ViewGroup) view).getChildAt(0).setContentDescription(description);
    }
    /**
     * Starts from the title, falling back to text, then adds each non-empty plain line after ". ".
     * Example: lines ["3 new", ""] give "<label>. 3 new".
     */
    String actionDescription(JSONObject action) {
        StringBuilder builder = new StringBuilder(ChatDisplay.actionLabel(action.optString("title", action.optString("text"))));
        JSONArray items = array(action, "lines");
        for (int index = 0; index < items.length(); index++) {
            String value = ContentPolicy.plain(items.optString(index));
            if (!value.isEmpty()) builder.append(". ").append(value);
        }
        return builder.toString();
    }

    /**
     * Positions the cover, avatar and body children before each measure pass. Callers must set
     * cover and avatar. The frame's tag must be the body view, with FrameLayout params and a
     * Boolean tag, or the casts fail.
     */
    final class Masthead extends FrameLayout {
        View cover; View avatar;
        Masthead() { super(activity); }
        // The tag holds the body view, whose own tag selects the larger avatar layout.
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            Activity a = activity; Object tag = getTag();
            if (tag != null) {
                View body = (View) tag;
                FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) body.getLayoutParams();
                boolean headerVisible = (Boolean) body.getTag(); int width = MeasureSpec.getSize(widthSpec);
                // Compact defaults. A visible header overrides them; only without one does a width
                // over 720dp switch to the wide values. Example: compact at 400dp wide gives an
                // avatar top of 155-25=130dp, a body start of 15+66+12=93dp, a body width of
                // 400-93-15=292dp and a body top of 155+10=165dp.
                int coverHeight = UiKit.dp(a, 155); int avatarSize = UiKit.dp(a, 66);
                int avatarLift = UiKit.dp(a, 25); int coverEdge = UiKit.dp(a, 15);
                int gap = UiKit.dp(a, 12); int contentGap = UiKit.dp(a, 10);
                if (headerVisible) {
                    coverHeight = UiKit.dp(a, 180); avatarSize = UiKit.dp(a, 120);
                    avatarLift = UiKit.dp(a, 40); coverEdge = UiKit.dp(a, 16);
                } else if (width > UiKit.dp(a, 720)) {
                    coverHeight = UiKit.dp(a, 218); avatarSize = UiKit.dp(a, 108);
                    avatarLift = UiKit.dp(a, 35); coverEdge = UiKit.dp(a, 26);
                    gap = UiKit.dp(a, 22); contentGap = UiKit.dp(a, 16);
                }
                cover.getLayoutParams().height = coverHeight;
                FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) avatar.getLayoutParams();
                avatarParams.width = avatarParams.height = avatarSize;
                avatarParams.topMargin = coverHeight - avatarLift; avatarParams.setMarginStart(coverEdge);
                int bodyStart = coverEdge + avatarSize + gap; bodyParams.setMarginStart(bodyStart);
                // The floor of 1 keeps the body width positive when the frame is narrower than the
                // margins and avatar.
                bodyParams.width = Math.max(width - bodyStart - coverEdge, 1);
                bodyParams.topMargin = coverHeight + contentGap;
            }
            // Runs after the layout params change, so the children are measured with the new sizes
            // in this same pass.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    View header(JSONObject node, boolean greeting) { return NativeSiteUi.profile(this, node, greeting); }
    /**
     * Flattens identity nodes into root. Headings use 20sp at level 2 or below (level defaults to
     * 2) and 16sp otherwise. Text nodes flagged as names are styled by the host; other text
     * becomes muted full copy. Flat cards without an id are opened up in place. Anything else is
     * given to host.nodes as a one-element array. Depth stops at 24.
     */
    void identity(LinearLayout root, JSONArray nodes, int depth) {
        if (depth > 24) return;
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.optJSONObject(index); if (node == null) continue;
            String type = node.optString("type");
            if (type.equals("heading")) {
                TextView heading = text(node.optString("text"), node.optInt("level", 2) <= 2 ? 20 : 16, true);
                host.name(heading, node.optJSONObject("style")); ContentAccessibility.heading(heading);
                ContentStyle.add(root, heading, 3, 4);
            } else if (type.equals("text")) {
                if (node.optBoolean("name")) {
                    TextView name = text(node.optString("text"), 12, false);
                    host.name(name, node.optJSONObject("style")); ContentStyle.add(root, name, 0, 4);
                } else {
                    View value = copy(node.optString("text"), 12, "Згорнути опис профілю", true);
                    String layout = node.optString("layout");
                    // Status and location lines get a prefixed spoken description, so screen
                    // readers say what the value is.
                    if (layout.equals("profileStatus") || layout.equals("profileLocation"))
                        identityDescription(value, (layout.equals("profileStatus") ? "Статус: " : "Місто: ") +
                                ContentPolicy.plain(node.optString("text")));
                    ContentStyle.add(root, value, 0, 4);
                }
            } else if (type.equals("card") && node.optString("layout").equals("flat") && node.optString("id").isEmpty())
                identity(root, array(node, "children"), depth + 1);
            else ContentStyle.add(root, host.nodes(new JSONArray().put(node)), 0, 4);
        }
    }
    /**
     * Ignores null or empty routes, a missing host and a dead host. A route without native_share=1
     * goes straight to host.navigate. A share route goes ahead only if Api.internal accepts it and
     * p is user; in every other case the share is dropped without a message.
     */
    void navigate(String route) {
        if (route == null || host == null || !host.alive() || route.isEmpty()) return;
        try {
            Uri uri = Uri.parse(route);
            if (!"1".equals(uri.getQueryParameter("native_share"))) {
                host.navigate(route); return;
            }
            // Share links open the system chooser with the public profile address.
            final boolean profile = Api.internal(route) && "user".equals(uri.getQueryParameter("p"));
            if (!profile) return;
            String id = uri.getQueryParameter("id");
            // The id must be 1 to 10 digits with no leading zero: 42 passes, 042 and an 11-digit
            // value fail.
            if (id == null || !id.matches("[1-9][0-9]{0,9}")) return;
            // The shared address is rebuilt from the checked id alone, so no other query
            // parameters from the route are carried into it.
            Uri public_profile = Uri.parse("https://app.example").buildUpon()
                    .path("/").appendQueryParameter("p", "user").appendQueryParameter("id", id).build();
            Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, public_profile.toString());
            Intent chooser = new Intent(Intent.ACTION_CHOOSER).putExtra(Intent.EXTRA_INTENT, send);
            // alive is checked again just before launching, since parsing and building the intent
            // happen after the first check. A RuntimeException from any step, including no
            // activity able to handle the chooser, shows a toast instead.
            if (host.alive()) activity.startActivity(chooser);
        } catch (RuntimeException exception) {
            Toast.makeText(activity, "Не вдалося відкрити дію анкети. Спробуйте ще раз.", Toast.LENGTH_SHORT).show();
        }
    }
    void openCover(String cover, View view) {
        // The cover opens with null metadata, unlike the avatar, which passes its photo object.
        if (host.alive()) host.photo(cover, null);
    }
    /**
     * An avatar route takes priority and goes through navigate. Without one, the avatar image
     * opens with the node's photo object.
     */
    void openAvatar(String avatarRoute, String avatar, JSONObject node, View view) {
        if (!host.alive()) return;
        if (!avatarRoute.isEmpty()) navigate(avatarRoute);
        else host.photo(avatar, node.optJSONObject("photo"));
    }
    void openEdit(String edit) { navigate(edit); }
    /**
     * A value below zero counts as unavailable: the text shows not specified, no bar is added, and
     * the spoken description says the data is missing. Otherwise the bar is 0 to 100. The card
     * responds to clicks only when a route is present.
     */
    View completion(JSONObject action) {
        LinearLayout card = ContentStyle.panel(activity, colors); int value = DatingOwnProfile.integer(action.opt("progress"), 0, 100);
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Твоя анкета", 15, true);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView percent = text(value < 0 ? "Не вказано" : value + "%", 15, true);
        percent.setTextColor(colors.accent); row.addView(percent); card.addView(row);
        if (value >= 0) {
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100); bar.setProgress(value); bar.setProgressTintList(ColorStateList.valueOf(colors.accent));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(colors.border));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5));
            params.setMargins(0, dp(12), 0, dp(10)); card.addView(bar, params);
        }
        String message = action.optString("progressText");
        if (!message.isEmpty()) card.addView(ContentStyle.caption(activity, colors, message));
        card.setContentDescription(value < 0 ? "Заповнення анкети: дані недоступні. " + message : "Заповнення анкети: " + value + " відсотків. " + message);
        if (!action.optString("route").isEmpty()) card.setOnClickListener(v -> navigate(action.optString("route"))); return card;
    }
    /**
     * Tile mode puts link items into rows of two side by side, or one per row when stacked. A
     * non-link item first closes any open row, then is drawn by the host at full width. Example:
     * three links on a wide screen give a row of two, then a row with one button plus a spacer.
     */
    View actionList(JSONArray items, boolean tile) {
        LinearLayout root = tile ? UiKit.column(activity) : ContentStyle.panel(activity, colors);
        if (!tile) root.setPadding(dp(14), 0, dp(14), 0);
        if (tile) {
            LinearLayout row = null; int buttonsInRow = 0; boolean stacked = stacked();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index); if (item == null) continue;
                if (!item.optString("type").equals("link")) {
                    if (row != null) { ContentStyle.add(root, row, 0, 10); row = null; buttonsInRow = 0; }
                    ContentStyle.add(root, host.nodes(new JSONArray().put(item)), 0, 8); continue;
                }
                if (row == null) row = new LinearLayout(activity);
                LinearLayout button = ContentStyle.panel(activity, colors);
                button.addView(ContentStyle.icon(activity, colors, item.optString("icon"), 24));
                ContentStyle.add(button, text(ChatDisplay.actionLabel(item.optString("title", item.optString("text"))), 15, true), 12, 0);
                JSONArray lines = array(item, "lines");
                for (int line = 0; line < lines.length(); line++)
                    ContentStyle.add(button, ContentStyle.caption(activity, colors, lines.optString(line)), 5, 0);
                String route = item.optString("route");
                // A click needs both a route and no disabled flag. An item without a route but not
                // disabled still looks enabled, gets no click handler and is not announced as a
                // button.
                boolean enabled = !route.isEmpty() && !item.optBoolean("disabled");
                control(button, actionDescription(item), enabled); button.setEnabled(!item.optBoolean("disabled"));
                if (enabled) button.setOnClickListener(v -> navigate(route));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Only the first button in a side-by-side row gets the 10dp end gap, so the pair
                // has one gap between them.
                if (buttonsInRow == 0 && !stacked) params.setMarginEnd(dp(10));
                row.addView(button, params);
                if (++buttonsInRow == 2 || stacked) { ContentStyle.add(root, row, 0, 10); row = null; buttonsInRow = 0; }
            }
            if (row != null) {
                // The empty weighted spacer keeps a lone last button at half width, matching the
                // buttons in full rows.
                if (buttonsInRow == 1 && !stacked()) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                ContentStyle.add(root, row, 0, 0);
            }
            return root;
        }
        // List mode puts a divider before every item after the first. Link rows show an icon, a
        // bold title, caption lines and a trailing arrow; other items go to the host.
        boolean any = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); if (item == null) continue;
            if (any) ContentStyle.divider(root, colors, 38);
            any = true;
            if (!item.optString("type").equals("link")) {
                ContentStyle.add(root, host.nodes(new JSONArray().put(item)), 10, 10); continue;
            }
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(58)); row.setPadding(0, dp(12), 0, dp(12));
            row.addView(ContentStyle.icon(activity, colors, item.optString("icon"), 22));
            LinearLayout copy = UiKit.column(activity); copy.setPadding(dp(12), 0, dp(8), 0);
            copy.addView(text(ChatDisplay.actionLabel(item.optString("title", item.optString("text"))), 15, true));
            JSONArray lines = array(item, "lines");
            for (int line = 0; line < lines.length(); line++)
                ContentStyle.add(copy, ContentStyle.caption(activity, colors, lines.optString(line)), 4, 0);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(ContentStyle.icon(activity, colors, "arrow", 18));
            ContentStyle.ripple(row, colors, 0, 10, false);
            String route = item.optString("route");
            boolean enabled = !route.isEmpty() && !item.optBoolean("disabled");
            control(row, actionDescription(item), enabled); row.setEnabled(!item.optBoolean("disabled"));
            if (enabled) row.setOnClickListener(v -> navigate(route));
            root.addView(row);
        }
        return root;
    }
    /**
     * Each tab navigates to its route on click unless it is disabled. The selected look comes from
     * ContentStyle.tab.
     */
    View tabs(JSONObject card) {
        DatingTabStrip strip = new DatingTabStrip(activity);
        JSONArray items = array(card, "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); if (item == null) continue;
            Button tab = ContentStyle.button(activity, colors, ChatDisplay.actionLabel(item.optString("title", item.optString("text"))), false, () -> {
                if (!item.optBoolean("disabled")) navigate(item.optString("route"));
            });
            tab.setEnabled(!item.optBoolean("disabled")); ContentStyle.tab(tab, colors, item.optBoolean("selected")); strip.addTab(tab);
        }
        return strip;
    }
    /**
     * Each row has a caption label and a value that can expand. When stacked they are placed one
     * above the other; otherwise they sit side by side with weights 0.8 and 1.2. Dividers go
     * between items.
     */
    View facts(JSONObject card) {
        LinearLayout root = UiKit.column(activity); JSONArray items = array(card, "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); if (item == null) continue;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(stacked() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(10), 0, dp(10));
            TextView label = ContentStyle.caption(activity, colors, ChatDisplay.actionLabel(item.optString("label")));
            View value = copy(item.optString("value"), 15, "Згорнути відомості");
            if (stacked()) { row.addView(label); ContentStyle.add(row, value, 4, 0); }
            else { row.addView(label, new LinearLayout.LayoutParams(0, -2, .8f)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.2f); params.setMarginStart(dp(12)); row.addView(value, params); }
            root.addView(row); if (index + 1 < items.length()) ContentStyle.divider(root, colors, 0);
        }
        return root;
    }
    View stats(JSONObject card) {
        // The compact form is a horizontal scroller of at most 64 tiles. A tile shows the host
        // image when one is returned; otherwise it shows the trimmed value plus label as muted
        // text. The spoken description is the label alone for image tiles and that combined text
        // for text tiles.
        if (card.optBoolean("compact")) {
            Activity a = activity; HorizontalScrollView scroll = new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = UiKit.column(a); row.setOrientation(LinearLayout.HORIZONTAL); scroll.addView(row); JSONArray items = array(card, "items");
            for (int index = 0; index < 64 && index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index); if (item == null) continue;
                LinearLayout tile = UiKit.column(a); tile.setGravity(Gravity.CENTER); String route = item.optString("route"), image = item.optString("image"), description;
                View picture = image.isEmpty() ? null : host.image(image, false, null);
                if (picture != null) {
                    tile.addView(picture, new LinearLayout.LayoutParams(UiKit.dp(a, 54), UiKit.dp(a, 54))); description = item.optString("label");
                } else {
                    description = (item.optString("value") + " " + item.optString("label")).trim(); TextView tile_text = text(description, 12, false);
                    tile_text.setTextColor(colors.muted); tile_text.setTextIsSelectable(false); tile_text.setGravity(Gravity.CENTER); tile_text.setMinimumHeight(UiKit.dp(a, 44));
                    tile.addView(tile_text);
                }
                boolean enabled = !route.isEmpty() && !item.optBoolean("disabled");
                control(tile, description, enabled); if (enabled) { ContentStyle.ripple(tile, colors, 0, 9, false); tile.setOnClickListener(v -> navigate(route)); }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (index != 0) params.setMarginStart(UiKit.dp(a, 8)); row.addView(tile, params);
            }
            return scroll;
        }
        // The tiles stack vertically when the screen is stacked or there are more than 4 items;
        // otherwise they share the width equally with 1dp dividers between them. Both texts are
        // hidden from accessibility, so each tile is read once as label: value.
        LinearLayout row = UiKit.column(activity); JSONArray items = array(card, "items"); boolean vertical = stacked() || items.length() > 4;
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index); if (item == null) continue;
            LinearLayout tile = UiKit.column(activity); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(8), dp(10), dp(8), dp(10)); tile.setMinimumHeight(dp(58));
            TextView value = text(item.optString("value"), 22, true), label = text(item.optString("label"), 12, false); label.setTextColor(colors.muted);
            value.setGravity(Gravity.CENTER); label.setGravity(Gravity.CENTER); tile.addView(value); ContentStyle.add(tile, label, 5, 0);
            value.setTextIsSelectable(false); label.setTextIsSelectable(false);
            value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            String route = item.optString("route"); boolean enabled = !route.isEmpty() && !item.optBoolean("disabled");
            control(tile, item.optString("label") + ": " + item.optString("value"), enabled);
            tile.setEnabled(!item.optBoolean("disabled"));
            if (enabled) { ContentStyle.ripple(tile, colors, 0, 12, false); tile.setOnClickListener(v -> navigate(route)); }
            row.addView(tile, new LinearLayout.LayoutParams(vertical ? -1 : 0, -2, vertical ? 0 : 1));
            if (index + 1 < items.length() && !vertical) { View divider = new View(activity); divider.setBackgroundColor(colors.border); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(26)); params.gravity = Gravity.CENTER_VERTICAL; row.addView(divider, params); }
        }
        return row;
    }
    /**
     * NativeProfileFriendControls splits the nodes into its primary and other groups. From other,
     * the first two links with a route become compact buttons, the first created with the flag set
     * to true. The friend primary group is drawn by the host below them. Everything left goes
     * behind a collapsed toggle, labelled profile actions when there are no primary buttons and
     * other actions when there are.
     */
    void actions(LinearLayout root, JSONArray nodes) {
        if (nodes.length() == 0) return;
        NativeProfileFriendControls friend = new NativeProfileFriendControls(nodes);
        JSONArray primary = new JSONArray(), secondary = new JSONArray();
        for (int index = 0; index < friend.other.length(); index++) {
            JSONObject item = friend.other.optJSONObject(index); if (item == null) continue;
            if (item.optString("type").equals("link") && !item.optString("route").isEmpty() && primary.length() < 2) primary.put(item);
            else secondary.put(item);
        }
        AdaptiveActions actions = new AdaptiveActions(activity);
        for (int index = 0; index < primary.length(); index++) {
            JSONObject item = primary.optJSONObject(index);
            Button button = ContentStyle.button(activity, colors, ChatDisplay.actionLabel(item.optString("title", item.optString("text", "Відкрити"))), index == 0, () -> {
                if (!item.optBoolean("disabled")) navigate(item.optString("route"));
            });
            button.setMinHeight(UiKit.dp(activity, 44)); button.setMinimumHeight(UiKit.dp(activity, 44)); button.setTextSize(12);
            button.setPadding(UiKit.dp(activity, 10), UiKit.dp(activity, 6), UiKit.dp(activity, 10), UiKit.dp(activity, 6));
            button.setEnabled(!item.optBoolean("disabled")); actions.action(button);
        }
        if (primary.length() > 0) ContentStyle.add(root, actions, 10, 0);
        if (friend.primary.length() > 0) ContentStyle.add(root, host.nodes(friend.primary), 8, 0);
        if (secondary.length() > 0) {
            View details = host.nodes(secondary); details.setVisibility(View.GONE);
            String label = primary.length() == 0 ? "Дії профілю" : "Інші дії";
            Button toggle = ContentStyle.button(activity, colors, label, false, () -> {});
            toggle.setTextColor(colors.accent); ContentStyle.ripple(toggle, colors, 0, 12, false);
            toggle.setOnClickListener(v -> {
                if (!host.alive()) return;
                // visible is the new state: true when the details are currently hidden, so one tap
                // shows them and the next hides them again.
                boolean visible = details.getVisibility() != View.VISIBLE;
                details.setVisibility(visible ? View.VISIBLE : View.GONE);
                toggle.setText(visible ? "Сховати дії" : label); state(toggle, visible);
            }); state(toggle, false);
            ContentStyle.add(root, toggle, 8, 0); ContentStyle.add(root, details, 0, 0);
        }
    }
}
