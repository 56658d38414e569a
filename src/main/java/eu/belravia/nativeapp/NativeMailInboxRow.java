/*
 * Builds one inbox row for a conversation and refills it from a server row in JSON form. The
 * constructor lays out the fixed children: a label column holding a title and time line, a preview
 * and a presence line, followed by an unread badge. The avatar is created later in update and
 * placed at index 0. update reads each field under a primary name with a fallback name, shows a
 * draft in the accent colour in place of the last message, and highlights search matches. Clicks
 * on the row or the avatar navigate only while the row has a parent and the active supplier
 * returns true.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeMailInboxRow extends LinearLayout {
    private final Activity activity;
    private final ThemePalette theme;
    private final int account;
    final int peer;
    private final NativeMailScreen.Host host;
    private final BooleanSupplier active;
    private final Consumer<View> release;
    private final TextView title;
    private final TextView time;
    private final TextView preview;
    private final TextView presence;
    private final TextView badge;
    private View avatar;
    private String avatarUrl;

    NativeMailInboxRow(Activity activity, ThemePalette theme, int account, int peer,
                       NativeMailScreen.Host host, BooleanSupplier active, Consumer<View> release) {
        super(activity);
        this.activity = activity;
        this.theme = theme;
        this.account = account;
        this.peer = peer;
        this.host = host;
        this.active = active;
        this.release = release;
        // The tag carries the peer id, so this row can be found by its conversation.
        setTag("mail-conversation:" + peer);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(12), dp(12), dp(12));
        setBackground(UiKit.shape(activity, theme.surface, 18, theme.border));
        LinearLayout labels = UiKit.column(activity);
        labels.setPadding(dp(12), 0, dp(8), 0);
        LinearLayout top = new LinearLayout(activity);
        title = UiKit.text(activity, theme, "", 16, true);
        title.setTextIsSelectable(false);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0, WRAP_CONTENT (-2) height and weight 1 let the title fill the space left over,
        // while the time keeps its natural width at the end of the line.
        top.addView(title, new LayoutParams(0, -2, 1));
        time = UiKit.text(activity, theme, "", 11, false);
        time.setTextIsSelectable(false);
        time.setTextColor(theme.muted);
        top.addView(time);
        labels.addView(top);
        preview = UiKit.text(activity, theme, "", 13, false);
        preview.setTextIsSelectable(false);
        preview.setTextColor(theme.muted);
        preview.setMaxLines(2);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(0, dp(5), 0, 0);
        labels.addView(preview);
        presence = UiKit.text(activity, theme, "", 11, false);
        // Tagged per peer, so the presence line can be looked up on its own.
        presence.setTag("mail-inbox-presence:" + peer);
        presence.setTextIsSelectable(false);
        presence.setPadding(0, dp(4), 0, 0);
        labels.addView(presence);
        addView(labels, new LayoutParams(0, -2, 1));
        badge = ThemeWidgets.badge(activity, theme, "");
        addView(badge);
        setOnClickListener(view -> {
            // A click on a detached row, or one that arrives while active is false, does nothing.
            if (getParent() != null && active.getAsBoolean()) host.navigate("/?p=messages&with=" + peer);
        });
    }

    void update(JSONObject row) {
        // No query highlighting and no draft: the preview shows the last message.
        update(row, "", "", false);
    }

    void update(JSONObject row, String query, String draftPreview, boolean fileOnly) {
        String name = row.optString("name", row.optString("peer_name"));
        String nextAvatar = row.optString("avatar");
        // The avatar is rebuilt only on the first update or when the URL changes. The old view is
        // removed and passed to the release callback before it is replaced.
        if (avatar == null || !nextAvatar.equals(avatarUrl)) {
            if (avatar != null) {
                removeView(avatar);
                release.accept(avatar);
            }
            avatarUrl = nextAvatar;
            avatar = host.avatar(nextAvatar, peer);
            avatar.setOnClickListener(view -> {
                if (getParent() != null && active.getAsBoolean()) host.navigate("/?p=user&id=" + peer);
            });
            // Index 0 puts the avatar before the label column and the badge.
            addView(avatar, 0, new LayoutParams(dp(52), dp(52)));
        }
        avatar.setContentDescription("Профіль: " + name);
        title.setText(NativeMailPresentation.highlight(name, query,
            ThemeTokens.of(theme).highlight));
        time.setText(ChatDisplay.listTime(row.optString("time", row.optString("created_at")), LocalDate.now()));
        String snippet = row.optString("body", row.optString("preview"));
        int sender = row.optInt("senderId", row.optInt("sender_id"));
        // Prefixes stack in order, so a priority message sent by this account reads "⚡ Ви: text".
        if (sender == account) snippet = "Ви: " + snippet;
        if (row.optBoolean("priority")) snippet = "⚡ " + snippet;
        // A draft replaces the last message. A file-only draft with no text shows "Чернетка:
        // Вкладення".
        boolean drafted = !draftPreview.isEmpty() || fileOnly;
        String display = drafted
            ? "Чернетка: " + (draftPreview.isEmpty() ? "Вкладення" : RichMessage.parse(draftPreview).text)
            : RichMessage.parse(snippet).text;
        preview.setText(NativeMailPresentation.highlight(display, query,
            ThemeTokens.of(theme).highlight));
        preview.setTextColor(drafted ? theme.accent : theme.muted);
        JSONObject peerPresence = row.optJSONObject("presence");
        // The label is shown only when presence is not hidden and "visible" is either absent or
        // true. For {"online":true,"hidden":true}, the label is empty, so the line is set to "● "
        // but then hidden as GONE.
        String label = peerPresence != null && !peerPresence.optBoolean("hidden")
            && (!peerPresence.has("visible") || peerPresence.optBoolean("visible"))
            ? peerPresence.optString("label") : "";
        presence.setText((peerPresence != null && peerPresence.optBoolean("online") ? "● " : "")
            + label);
        presence.setTextColor(peerPresence != null && peerPresence.optBoolean("online")
            ? theme.accent : theme.muted);
        presence.setVisibility(label.isEmpty() ? GONE : VISIBLE);
        // A negative count is clamped to 0, and 150 is shown as "99+".
        int unread = Math.max(0, row.optInt("unread"));
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        badge.setVisibility(unread > 0 ? VISIBLE : GONE);
        // The spoken description uses the real count, not "99+".
        setContentDescription(name + ", " + unread + " непрочитаних"
            + (drafted ? ", є чернетка" : "")
            + (label.isEmpty() ? "" : ", " + label));
        NativeSiteUi.inboxRow(this, row);
    }

    private int dp(int value) {
        return UiKit.dp(activity, value);
    }
}
