/*
 * Builds Android views for social-style JSON nodes: profile, post and comment headers, statistic
 * rows, route tab strips, label/value fact lists and photo grids. render dispatches on the node's
 * "layout" string, and any value it does not recognise falls through to the person layout. Every
 * view relies on the caller's Host for nested child nodes, image views, navigation, name styling
 * and opening photos. Each click handler checks host.alive() before calling back, so taps after
 * the host is gone do nothing. Sizes go through dp, and missing arrays are read as empty through
 * array.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSocialView {
    /**
     * Callbacks the renderer delegates to. alive defaults to true, so a host that never goes away
     * need not override it.
     */
    interface Host {
        View nodes(JSONArray children);

        default boolean alive() {
            return true;
        }

        View image(String source, boolean avatar, JSONObject style);

        void navigate(String route);

        void name(TextView view, JSONObject style);

        void photo(JSONObject item, JSONArray items);
    }

    final Activity activity;
    final ThemePalette colors;
    final Host host;

    NativeSocialView(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
    }

    int dp(int value) {
        return UiKit.dp(activity, value);
    }

    /**
     * Returns a fresh empty array when the key is missing or not an array, so callers can loop
     * without null checks. The empty array is not stored back into node.
     */
    JSONArray array(JSONObject node, String name) {
        JSONArray result = node.optJSONArray(name);
        return result == null ? new JSONArray() : result;
    }

    TextView text(String value, int size, boolean strong) {
        return ThemeWidgets.text(activity, colors, value, size, strong);
    }

    /**
     * optString yields "" for a missing layout, so that case, "socialComment" and any unknown
     * value all render through person.
     */
    View render(JSONObject node) {
        switch (node.optString("layout")) {
            case "routeTabs":
                return tabs(node);
            case "statRow":
                return stats(node);
            case "photoGrid":
                return photos(node);
            case "factList":
                return facts(node);
            default:
                return person(node);
        }
    }

    /**
     * Cells stack vertically when ContentLayout.stacked reports so for the current width and font
     * scale, or when there are more than four items. Otherwise the cells share one row.
     */
    private View stats(JSONObject node) {
        LinearLayout row = new LinearLayout(activity);
        boolean stacked = ContentLayout.stacked(activity.getResources().getConfiguration().screenWidthDp, activity.getResources().getConfiguration().fontScale) || array(node, "items").length() > 4;
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        JSONArray items = array(node, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinearLayout cell = UiKit.column(activity);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(8), dp(10), dp(8), dp(10));
            cell.setMinimumHeight(dp(52));
            cell.setBackground(UiKit.shape(activity, colors.field, 12, 0));
            TextView value = text(item.optString("value"), 20, true);
            TextView label = text(item.optString("label"), 12, false);
            value.setGravity(Gravity.CENTER);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(colors.muted);
            value.setTextIsSelectable(false);
            label.setTextIsSelectable(false);
            cell.addView(value);
            UiKit.add(cell, label);
            // Only cells with a non-empty route become focusable and clickable. The route is read
            // from item again at click time.
            if (!item.optString("route").isEmpty()) {
                cell.setFocusable(true);
                cell.setOnClickListener(v -> { if (host.alive()) host.navigate(item.optString("route")); });
            }
            // In a row each cell has width 0 and weight 1, so three items get a third each. When
            // stacked, each cell fills the width. The 4dp gap goes after horizontal cells and
            // below stacked ones, so the last cell carries it too.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(stacked ? LinearLayout.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, stacked ? 0 : 1);
            params.setMargins(0, 0, stacked ? 0 : dp(4), stacked ? dp(4) : 0);
            row.addView(cell, params);
        }
        return row;
    }

    /**
     * Puts the avatar to the left of a weighted column that holds a name/meta heading and the
     * node's contentChildren. The "socialComment" layout uses a 32dp avatar instead of 42dp and a
     * 14sp name instead of 16sp, adds a filled bubble, and indents by 8dp when "reply" is true.
     */
    private View person(JSONObject node) {
        boolean comment = node.optString("layout").equals("socialComment");
        LinearLayout root = UiKit.column(activity);
        LinearLayout row = new LinearLayout(activity);
        LinearLayout copy = UiKit.column(activity);
        row.setGravity(Gravity.TOP);
        if (comment) {
            copy.setPadding(dp(12), dp(10), dp(12), dp(10));
            copy.setBackground(UiKit.shape(activity, colors.field, 14, 0));
            if (node.optBoolean("reply")) root.setPadding(dp(8), 0, 0, 0);
        }
        View avatar = host.image(node.optString("avatar"), true, node.optJSONObject("avatarStyle"));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(comment ? 32 : 42), dp(comment ? 32 : 42));
        avatarParams.setMarginEnd(dp(10));
        row.addView(avatar, avatarParams);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.TOP);
        LinearLayout identity = UiKit.column(activity);
        TextView name = text(node.optString("name"), comment ? 14 : 16, true);
        name.setTextIsSelectable(false);
        host.name(name, node.optJSONObject("style"));
        identity.addView(name);
        String route = node.optString("route");
        // A non-empty route makes both the name block and the avatar navigate. Only the name block
        // is made focusable and given a description here.
        if (!route.isEmpty()) {
            identity.setOnClickListener(v -> { if (host.alive()) host.navigate(route); });
            identity.setFocusable(true);
            identity.setContentDescription("Профіль: " + node.optString("name"));
            avatar.setOnClickListener(v -> { if (host.alive()) host.navigate(route); });
        }
        String meta = node.optString("meta");
        // For replies the meta text gets a prefix: meta "5 хв" becomes "Відповідь · 5 хв", and
        // empty meta becomes "Відповідь" alone.
        if (comment && node.optBoolean("reply")) meta = meta.isEmpty() ? "Відповідь" : "Відповідь · " + meta;
        if (!meta.isEmpty()) {
            TextView time = text(meta, 12, false);
            time.setTextColor(colors.muted);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParams.topMargin = dp(5);
            identity.addView(time, timeParams);
        }
        heading.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(heading);
        JSONArray remaining = array(node, "contentChildren");
        JSONArray body = new JSONArray();
        JSONArray actions = new JSONArray();
        // Children of type "form" or "details" go behind the toggle button, and all other children
        // render inline in their original order. Entries that are not objects are dropped.
        for (int i = 0; i < remaining.length(); i++) {
            JSONObject child = remaining.optJSONObject(i);
            if (child == null) continue;
            String type = child.optString("type");
            if (type.equals("form") || type.equals("details")) actions.put(child); else body.put(child);
        }
        if (body.length() > 0) UiKit.add(copy, host.nodes(body));
        // The actions are rendered once and start as GONE. The 48dp button in the heading switches
        // them between VISIBLE and GONE and updates its own description to match.
        if (actions.length() > 0) {
            View options = host.nodes(actions);
            options.setVisibility(View.GONE);
            ImageButton more = new ImageButton(activity);
            more.setImageDrawable(NativeIcons.get(activity, "more", colors.muted));
            more.setBackground(UiKit.shape(activity, colors.field, 12, 0));
            more.setPadding(dp(10), dp(10), dp(10), dp(10));
            more.setContentDescription(comment ? "Дії з коментарем" : "Дії з дописом");
            more.setOnClickListener(v -> {
                if (!host.alive()) return;
                boolean open = options.getVisibility() != View.VISIBLE;
                options.setVisibility(open ? View.VISIBLE : View.GONE);
                more.setContentDescription(open ? "Сховати дії" : comment ? "Дії з коментарем" : "Дії з дописом");
            });
            heading.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            copy.addView(options);
        }
        root.addView(row);
        return root;
    }

    /**
     * Builds a horizontally scrolling row of buttons. Each label comes from "title", falling back
     * to "text", and is passed through ChatDisplay.actionLabel.
     */
    private View tabs(JSONObject node) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        JSONArray items = array(node, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String label = ChatDisplay.actionLabel(item.optString("title", item.optString("text")));
            Button tab = ThemeWidgets.button(activity, colors, label, () -> { if (host.alive()) host.navigate(item.optString("route")); });
            ContentStyle.tab(tab, colors, item.optBoolean("selected"));
            tab.setTextSize(14);
            tab.setSelected(item.optBoolean("selected"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(7));
            row.addView(tab, params);
            // A tab's left offset is known only after layout, so the scroll is posted. Subtracting
            // the 7dp margin keeps the gap before the tab visible, and the result is clamped at 0
            // for the first tab.
            if (item.optBoolean("selected")) tab.post(() -> { if (host.alive()) scroll.smoothScrollTo(Math.max(0, tab.getLeft() - dp(7)), 0); });
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * Each item becomes a muted 12sp label above a 15sp value with a 4dp gap between them. Entries
     * that are not objects are skipped.
     */
    private View facts(JSONObject node) {
        LinearLayout root = UiKit.column(activity);
        JSONArray items = array(node, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            LinearLayout row = UiKit.column(activity);
            TextView label = text(ChatDisplay.actionLabel(item.optString("label")), 12, false);
            label.setTextColor(colors.muted);
            row.addView(label);
            TextView value = text(item.optString("value"), 15, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            row.addView(value, params);
            UiKit.add(root, row);
        }
        return root;
    }

    /**
     * Forces the frame's height to width / ratio, with a minimum of 1 pixel, and passes the width
     * spec through unchanged. For example, ratio 1.45 on a 290px width gives a 200px height.
     */
    static final class AspectFrame extends FrameLayout {
        private final float ratio;

        AspectFrame(Context context, float ratio) {
            super(context);
            this.ratio = ratio;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(width / ratio)), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Keeps only items with a non-blank "url", then appends them in batches of 12 (fullGallery) or
     * 4 (preview) as rows of ContentLayout.columns tiles. shown[0] holds how many items are
     * already added; it lives in an array so the lambda can update it.
     */
    private View photos(JSONObject node) {
        LinearLayout root = UiKit.column(activity);
        LinearLayout grid = UiKit.column(activity);
        JSONArray source = array(node, "items");
        JSONArray items = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && !item.optString("url").trim().isEmpty()) items.put(item);
        }
        boolean full = node.optBoolean("fullGallery");
        int columns = ContentLayout.columns(activity.getResources().getConfiguration().screenWidthDp, activity.getResources().getConfiguration().fontScale);
        int batch = full ? 12 : 4;
        int[] shown = {0};
        root.addView(grid);
        Button more = ThemeWidgets.button(activity, colors, "Ще фото", () -> {});
        TextView count = text("", 12, false);
        count.setTextColor(colors.muted);
        UiKit.add(root, count);
        if (full) UiKit.add(root, more);
        // Adds rows from shown[0] up to target. With 10 photos and 2 columns in preview mode,
        // target is 4, so two rows are added and the tile at index 3 gets a "+6" badge. The "more"
        // button is added to root only in full mode.
        Runnable append = () -> {
            int target = Math.min(shown[0] + batch, items.length());
            for (int i = shown[0]; i < target; i += columns) {
                LinearLayout line = new LinearLayout(activity);
                // When there is exactly one photo in total, it takes the full width at a 1.45:1
                // ratio. Otherwise every tile is square.
                int perLine = items.length() == 1 ? 1 : columns;
                for (int c = i; c < Math.min(i + perLine, target); c++) {
                    JSONObject item = items.optJSONObject(c);
                    AspectFrame frame = new AspectFrame(activity, perLine == 1 ? 1.45f : 1f);
                    frame.setBackground(UiKit.shape(activity, colors.field, 14, 0));
                    frame.setClipToOutline(true);
                    frame.addView(host.image(item.optString("url"), false, item.optJSONObject("style")), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    frame.setContentDescription("Фото " + (c + 1) + " з " + items.length() + ". " + item.optString("text") + ". Відкрити галерею");
                    frame.setFocusable(true);
                    frame.setOnClickListener(v -> { if (host.alive()) host.photo(item, items); });
                    // In preview mode, the last tile shown carries a "+N" badge counting the
                    // hidden photos. For example, 7 photos with a batch of 4 gives "+3".
                    if (!full && c == target - 1 && items.length() > target) {
                        TextView badge = ThemeWidgets.badge(activity, colors, "+" + (items.length() - target));
                        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
                        badgeParams.setMargins(dp(8), dp(8), dp(8), dp(8));
                        frame.addView(badge, badgeParams);
                    }
                    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(perLine == 1 ? LinearLayout.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, perLine == 1 ? 0 : 1);
                    // The first tile in a row gets a 3dp end margin when the row holds more than
                    // one tile, and every later tile gets a 3dp start margin.
                    frameParams.setMargins(c == i ? 0 : dp(3), 0, c == i && perLine > 1 ? dp(3) : 0, 0);
                    line.addView(frame, frameParams);
                }
                // With two tiles per row, an odd final photo is paired with an empty weighted
                // spacer so it keeps half the width instead of stretching.
                if (perLine == 2 && line.getChildCount() == 1) line.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lineParams.bottomMargin = dp(6);
                grid.addView(line, lineParams);
            }
            shown[0] = target;
            // In full mode, 20 photos after the first batch show "Показано 12 з 20 фото ·
            // натисніть для перегляду". Preview mode leaves out the "Показано … з" prefix.
            count.setText(items.length() == 0 ? "Немає доступних фотографій." : (full ? "Показано " + shown[0] + " з " : "") + items.length() + " фото · натисніть для перегляду");
            more.setVisibility(shown[0] < items.length() ? View.VISIBLE : View.GONE);
        };
        // Replaces the button's no-op callback. Each click appends the next batch, and append
        // hides the button once every photo is shown.
        more.setOnClickListener(v -> { if (host.alive()) append.run(); });
        append.run();
        return root;
    }
}
