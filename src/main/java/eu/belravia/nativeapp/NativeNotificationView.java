/*
 * Builds Android views for notification nodes described by JSON: a scrollable row of category
 * chips, a group-request card, or a regular notification card. The Host supplies rendering of
 * nested nodes, navigation and avatar views, so this class only lays out views and wires up clicks
 * and accessibility text. A regular card shows at most four lines of body text and has a toggle
 * that appears only after layout has measured the real line count. Its action children stay hidden
 * behind a disclosure button.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeNotificationView {
    /**
     * Supplied by the caller: nodes renders a JSON array into one view, navigate follows a route
     * string, avatar builds an image view for a URL.
     */
    interface Host {
        View nodes(JSONArray nodes);
        void navigate(String route);
        View avatar(String url);
    }

    private final Activity activity;
    private final ThemePalette colors;
    private final Host host;

    NativeNotificationView(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
    }

    private int dp(int value) {
        return UiKit.dp(activity, value);
    }

    private TextView text(String value, int size, boolean bold) {
        return UiKit.text(activity, colors, value, size, bold);
    }

    /**
     * A missing or non-array value gives an empty array, so callers can loop and check length
     * without null checks.
     */
    private JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Chooses on "layout": "notificationCategories" gives chips, "notificationRequest" gives a
     * request card, and any other value gives a regular card.
     */
    View render(JSONObject node) {
        if (node.optString("layout").equals("notificationCategories")) return categories(node);
        LinearLayout card = UiKit.card(activity, colors);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        View avatar;
        if (!node.optString("avatar").isEmpty()) {
            avatar = host.avatar(node.optString("avatar"));
        } else {
            // Decorative bell placeholder when the notification has no avatar.
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(NativeIcons.get(activity, "bell", colors.accent));
            icon.setPadding(dp(12), dp(12), dp(12), dp(12));
            icon.setBackground(UiKit.shape(activity, colors.field, 24, 0));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            avatar = icon;
        }
        // The avatar or bell is a fixed 44 dp square with a 12 dp gap before the text column,
        // which takes the rest of the width through weight 1.
        row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)) {{ setMarginEnd(dp(12)); }});
        LinearLayout content = UiKit.column(activity);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (node.optString("layout").equals("notificationRequest")) {
            TextView label = text("Заявка до групи", 13, true);
            label.setTextColor(colors.accent);
            content.addView(label);
            if (!node.optString("description").isEmpty()) {
                TextView description = text(node.optString("description"), 15, false);
                description.setTextIsSelectable(false);
                UiKit.add(content, description);
                String route = node.optString("groupRoute");
                // The request row is clickable only when both a description and a group route are
                // present.
                if (!route.isEmpty()) {
                    row.setOnClickListener(view -> host.navigate(route));
                    row.setFocusable(true);
                    row.setContentDescription(node.optString("description") + ". Відкрити групу");
                }
            }
            // An empty time is replaced by a fixed prompt, so the line is never blank.
            TextView time = text(node.optString("time").isEmpty() ? "Потребує вашого рішення" : node.optString("time"), 12, false);
            time.setTextColor(colors.muted);
            UiKit.add(content, time);
            card.addView(row);
            // Nested content is rendered by the host below the row, inside the same card.
            UiKit.add(card, host.nodes(array(node, "contentChildren")));
            return card;
        }
        boolean unread = node.optBoolean("unread");
        if (unread) {
            TextView badge = text("● Непрочитане", 12, true);
            badge.setTextColor(colors.accent);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.bottomMargin = dp(7);
            content.addView(badge, badgeParams);
        }
        // The title is bold only when the notification is unread.
        TextView title = text(node.optString("title"), 16, unread);
        title.setTextIsSelectable(false);
        content.addView(title);
        JSONArray lines = array(node, "lines");
        StringBuilder body = new StringBuilder();
        // Lines are joined with a blank line between them, e.g. ["A","B"] gives "A\n\nB"; with no
        // lines, neither the body nor the expand button is added.
        for (int index = 0; index < lines.length(); index++) {
            if (index > 0) body.append("\n\n");
            body.append(lines.optString(index));
        }
        if (body.length() > 0) {
            TextView bodyView = text(body.toString(), 14, false);
            bodyView.setTextColor(colors.muted);
            bodyView.setTextIsSelectable(false);
            UiKit.add(content, bodyView);
            // Created with a no-op click action that is replaced below, and hidden until layout
            // shows the text is long.
            Button expand = UiKit.button(activity, colors, "Читати повністю", () -> { });
            expand.setVisibility(View.GONE);
            UiKit.add(content, expand);
            // A one-element array, so both lambdas can read and flip the same expanded state.
            boolean[] expanded = new boolean[1];
            expand.setOnClickListener(view -> {
                expanded[0] = !expanded[0];
                bodyView.setMaxLines(expanded[0] ? Integer.MAX_VALUE : 4);
                bodyView.setEllipsize(expanded[0] ? null : TextUtils.TruncateAt.END);
                expand.setText(expanded[0] ? "Згорнути" : "Читати повністю");
                expand.setContentDescription(expanded[0] ? "Згорнути текст сповіщення" : "Читати повний текст сповіщення");
            });
            // Show the expand button only when the full text needs more than four lines.
            bodyView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Subtracting compound padding gives the text area width; before the first layout
                // the width is 0 and nothing is measured.
                int width = bodyView.getWidth() - bodyView.getCompoundPaddingLeft() - bodyView.getCompoundPaddingRight();
                if (width <= 0) return;
                // Measured with the view's own paint, padding flag, break strategy and
                // hyphenation, so the count matches what the TextView would show with no line
                // limit.
                StaticLayout layout = StaticLayout.Builder.obtain(bodyView.getText(), 0, bodyView.length(), bodyView.getPaint(), width)
                        .setIncludePad(bodyView.getIncludeFontPadding())
                        .setBreakStrategy(bodyView.getBreakStrategy())
                        .setHyphenationFrequency(bodyView.getHyphenationFrequency())
                        .build();
                boolean collapsible = layout.getLineCount() > 4;
                // Six measured lines while collapsed give a limit of 4 with an ellipsis and a
                // visible button; three lines give no limit and a hidden button.
                int maxLines = collapsible && !expanded[0] ? 4 : Integer.MAX_VALUE;
                // Setting only on change keeps the listener from starting another layout pass on
                // every callback.
                if (bodyView.getMaxLines() != maxLines) {
                    bodyView.setMaxLines(maxLines);
                    bodyView.setEllipsize(maxLines == 4 ? TextUtils.TruncateAt.END : null);
                }
                int visibility = collapsible ? View.VISIBLE : View.GONE;
                if (expand.getVisibility() != visibility) expand.setVisibility(visibility);
            });
        }
        TextView time = text(node.optString("time"), 12, false);
        time.setTextColor(colors.muted);
        time.setTextIsSelectable(false);
        UiKit.add(content, time);
        // A regular row always navigates to its "route", even when that route is empty.
        row.setOnClickListener(view -> host.navigate(node.optString("route")));
        row.setFocusable(true);
        row.setContentDescription((unread ? "Непрочитане. " : "") + node.optString("title") + ". Відкрити сповіщення");
        card.addView(row);
        JSONArray actions = array(node, "actions");
        if (actions.length() > 0) {
            View children = host.nodes(actions);
            // Actions start hidden; the disclosure button toggles them and updates its spoken
            // label to match.
            children.setVisibility(View.GONE);
            ImageButton disclosure = new ImageButton(activity);
            disclosure.setImageDrawable(NativeIcons.get(activity, "more", colors.muted));
            disclosure.setBackground(UiKit.shape(activity, colors.field, 12, 0));
            disclosure.setContentDescription("Дії зі сповіщенням");
            disclosure.setPadding(dp(10), dp(10), dp(10), dp(10));
            disclosure.setOnClickListener(view -> {
                boolean show = children.getVisibility() != View.VISIBLE;
                children.setVisibility(show ? View.VISIBLE : View.GONE);
                disclosure.setContentDescription(show ? "Сховати дії" : "Дії зі сповіщенням");
            });
            LinearLayout.LayoutParams disclosureParams = new LinearLayout.LayoutParams(dp(44), dp(44));
            disclosureParams.setMarginStart(dp(5));
            // Added after the content column, so the button sits at the end of the row.
            row.addView(disclosure, disclosureParams);
            UiKit.add(card, children);
        }
        return card;
    }

    /**
     * Each chip label is the item title plus its first line, if any; items that are not objects
     * are skipped.
     */
    private View categories(JSONObject node) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(true);
        LinearLayout row = new LinearLayout(activity);
        JSONArray items = array(node, "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            JSONArray lines = array(item, "lines");
            String label = item.optString("title");
            if (lines.length() > 0) label += "\n" + lines.optString(0);
            // Each lambda captures its own item, so every chip navigates to its own route.
            Button chip = UiKit.button(activity, colors, label, () -> host.navigate(item.optString("route")));
            UiKit.styleButton(chip, colors, item.optBoolean("selected"));
            chip.setTextSize(13);
            chip.setSelected(item.optBoolean("selected"));
            chip.setContentDescription(label + (item.optBoolean("selected") ? ". Вибрана категорія" : ""));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(8));
            row.addView(chip, params);
            // Posted so it runs after layout, when getLeft is valid; it scrolls to 8 dp before the
            // selected chip, clamped at 0.
            if (item.optBoolean("selected")) chip.post(() -> scroll.smoothScrollTo(Math.max(0, chip.getLeft() - dp(8)), 0));
        }
        scroll.addView(row);
        return scroll;
    }
}
