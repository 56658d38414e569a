package eu.belravia.nativeapp;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Site-specific parts shared by the native screens: the profile masthead and the inbox row finish.
 */
final class NativeSiteUi {
    private NativeSiteUi() {}

    /**
     * Profile masthead: cover, avatar overlapping its lower edge, and the identity and actions
     * beside the avatar. The Masthead lays the three parts out from its tag (the body) and the
     * body's tag (the larger greeting layout).
     */
    static View profile(NativeProfileContent content, JSONObject node, boolean greeting) {
        Activity activity = content.activity;
        NativeProfileContent.Host host = content.host;
        NativeProfileContent.Masthead masthead = content.new Masthead();
        String cover = node.optString("cover"), avatar = node.optString("avatar");
        View coverView;
        if (cover.isEmpty()) {
            // Without a cover photo the host draws the cover art.
            coverView = new View(activity);
            coverView.setBackground(host.cover(node.optJSONObject("coverStyle")));
        } else {
            coverView = host.image(cover, false, node.optJSONObject("coverStyle"));
            coverView.setContentDescription("Обкладинка профілю. Відкрити");
            coverView.setOnClickListener(view -> content.openCover(cover, view));
        }
        masthead.cover = coverView;
        masthead.addView(coverView, new FrameLayout.LayoutParams(-1, content.dp(155)));
        View avatarView = host.image(avatar, true, node.optJSONObject("avatarStyle"));
        String avatarRoute = node.optString("avatarRoute");
        if (!avatar.isEmpty() || !avatarRoute.isEmpty()) {
            avatarView.setContentDescription("Фото профілю. Відкрити");
            avatarView.setOnClickListener(view -> content.openAvatar(avatarRoute, avatar, node, view));
        }
        masthead.avatar = avatarView;
        masthead.addView(avatarView, new FrameLayout.LayoutParams(content.dp(66), content.dp(66)));
        String edit = node.optString("editRoute");
        if (!edit.isEmpty()) {
            Button button = ContentStyle.iconButton(activity, content.colors, "edit",
                    "Редагувати профіль", () -> content.openEdit(edit));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(content.dp(48),
                    content.dp(48), Gravity.TOP | Gravity.END);
            params.setMargins(0, content.dp(10), content.dp(10), 0);
            masthead.addView(button, params);
        }
        LinearLayout body = UiKit.column(activity);
        JSONArray children = content.array(node, "profileChildren");
        String name = content.displayName(children, 0);
        if (greeting && !name.isEmpty()) {
            TextView hello = content.text("Вітаємо, " + name + "!", 14, false);
            hello.setTextColor(content.colors.muted);
            ContentStyle.add(body, hello, 0, 4);
        }
        content.identity(body, children, 0);
        content.actions(body, content.array(node, "actions"));
        body.setTag(greeting);
        masthead.setTag(body);
        masthead.addView(body, new FrameLayout.LayoutParams(-2, -2));
        return masthead;
    }

    /** Finish for a refreshed inbox row: the row and its parts are reachable as touch targets. */
    static void inboxRow(NativeMailInboxRow row, JSONObject data) {
        ContentAccessibility.prepare(row);
    }
}
