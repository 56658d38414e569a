/*
 * Builds an Android view for a photo's comment thread from a JSON payload: top-level comments as
 * cards, each with a collapsible column of replies, plus reply buttons, composer forms, reactions
 * and page links. Each render pass bumps a generation counter and records every shown comment
 * object by id, and every click handler, reveal and liveness check captures that generation and
 * object. A handler therefore does nothing once the view has been re-rendered, closed, the host
 * reports it is no longer alive, or the stored user id no longer equals the account given at
 * construction.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarComments {
    /**
     * Extends the reaction host, so one implementation serves both this class and the reaction
     * views it creates; the two-argument form overload falls back to the one-argument form and
     * drops the liveness check unless the host overrides it.
     */
    interface Host extends NativeCommentReactionView.Host {
        View form(JSONObject form);
        default View form(JSONObject form, BooleanSupplier alive) { return form(form); }
        default void anchor(String kind, View row, Runnable reveal) {}
        void navigate(String route);
    }

    final Activity activity;
    final ThemePalette colors;
    final Host host;
    final int account;
    /**
     * Comment objects shown by the current pass, keyed by id; current compares by identity, so a
     * new object for the same id counts as changed.
     */
    final Map<Integer, JSONObject> rows = new HashMap<>();
    /**
     * Reveal actions by comment id, which render consults to open the replies holding the targetId
     * comment.
     */
    final Map<Integer, Runnable> reveals = new HashMap<>();
    /**
     * Reaction views made in the current pass, kept so they can be closed when the pass is
     * replaced or this object is closed.
     */
    final List<NativeCommentReactionView> reactions = new ArrayList<>();
    /**
     * generation starts at zero and only grows; closed is never reset, so after close every later
     * render shows the unavailable state.
     */
    LinearLayout root; int generation; boolean closed;

    NativeAvatarComments(Activity a, ThemePalette p, Host h, int account) {
        activity = a; colors = p; host = h; this.account = account;
    }

    /**
     * Checked by every deferred action; an account switch makes the stored userId differ from
     * account, so old handlers stop acting.
     */
    boolean active() {
        return !closed && host.alive() && Api.prefs != null
                && Api.prefs.getInt("userId", 0) == account;
    }

    void close() {
        // Bumping generation as well as setting closed makes every handler captured by an earlier
        // pass fail its generation check.
        closed = true;
        generation++; rows.clear(); reveals.clear();
        for (NativeCommentReactionView reaction : reactions) reaction.close();
        reactions.clear();
    }

    // True while this render pass is still shown and the record with this id is unchanged.
    boolean current(int mine, int id, JSONObject expected) {
        // Example: a reply button made in pass 3 for record R still works while generation is 3
        // and rows maps the id to R itself; after the next render generation is 4 and the click is
        // ignored.
        return active() && generation == mine && rows.get(id) == expected;
    }

    View render(JSONObject thread) {
        // Clears the previous pass first so its reveals, rows and reaction views cannot leak into
        // this one.
        generation++; rows.clear(); reveals.clear();
        for (NativeCommentReactionView reaction : reactions) reaction.close();
        reactions.clear();
        root = UiKit.column(activity);
        int mine = generation;
        // The thread is shown only when version is exactly 1, ownerId is positive, canSee is true
        // and this object is still active; otherwise a single unavailable-state message is
        // returned.
        if (thread == null || GroupSectionMemory.positive(thread.opt("version")) != 1
                || GroupSectionMemory.positive(thread.opt("ownerId")) <= 0
                || !thread.optBoolean("canSee") || !active()) {
            root.addView(ThemeWidgets.state(activity, colors, "people",
                    "Коментарі фото недоступні",
                    "Доступ відповідає правилам профілю.", false));
            return root;
        }
        TextView heading = ThemeWidgets.text(activity, colors,
                "Коментарі фото", 22, true);
        UiKit.add(root, heading);
        int nativeTotal = GroupSectionMemory.nonNegative(thread.opt("total"));
        // The total line is added only when nonNegative yields zero or more.
        if (nativeTotal >= 0) UiKit.add(root, ThemeWidgets.text(activity, colors,
                "Усього доступних коментарів: " + nativeTotal, 13, false));
        // The whole thread is registered as an anchor with a no-op reveal, since it is always
        // visible once rendered.
        host.anchor("avatar-comments", root, () -> {});
        // Thread-level composers depend only on the pass still being current, not on any single
        // comment record.
        if (thread.optBoolean("canComment")) forms(root, thread.optJSONArray("forms"),
                () -> active() && generation == mine);
        int showing = 0;
        JSONArray threads = thread.optJSONArray("threads");
        if (threads != null) for (int index = 0; index < threads.length(); index++) {
            JSONObject parent = threads.optJSONObject(index);
            if (!valid(parent, 0)) continue;
            int id = GroupSectionMemory.positive(parent.opt("id"));
            // Duplicate ids are skipped, so the first occurrence wins; this also drops a reply
            // whose id equals an already shown comment.
            if (rows.containsKey(id)) continue;
            rows.put(id, parent);
            LinearLayout parentView = ThemeWidgets.card(activity, colors);
            UiKit.add(root, parentView);
            renderRecord(parentView, parent, mine, () -> {}); showing++;
            LinearLayout replies = UiKit.column(activity);
            replies.setPadding(UiKit.dp(activity, 12), 0, 0, 0);
            int loaded = 0;
            JSONArray nested = parent.optJSONArray("replies");
            if (nested != null) for (int reply = 0; reply < nested.length(); reply++) {
                JSONObject child = nested.optJSONObject(reply);
                if (!valid(child, id)) continue;
                int childId = GroupSectionMemory.positive(child.opt("id"));
                if (rows.containsKey(childId)) continue;
                rows.put(childId, child);
                // A reply's reveal opens its parent's replies column, so jumping to a reply inside
                // a collapsed column makes it visible.
                renderRecord(replies, child, mine,
                        () -> { if (current(mine, id, parent)) replies.setVisibility(View.VISIBLE); });
                loaded++;
            }
            int advertised = GroupSectionMemory.nonNegative(parent.opt("replyCount"));
            // The toggle and replies column appear only when at least one reply loaded or the
            // parent advertises replies.
            if (loaded > 0 || advertised > 0) {
                int count = loaded;
                // Label example: advertised 5 and 3 loaded shows 5; advertised 0 and 2 loaded
                // falls to the loaded form showing 2.
                Button toggle = ThemeWidgets.button(activity, colors,
                        advertised >= count ? "Відповіді · " + advertised
                                : "Відповіді · завантажено " + count,
                        () -> { if (current(mine, id, parent))
                            replies.setVisibility(replies.getVisibility() == View.VISIBLE
                                    ? View.GONE : View.VISIBLE); });
                UiKit.add(parentView, toggle); UiKit.add(parentView, replies);
                // Initial visibility comes from repliesOpen; the toggle then flips between VISIBLE
                // and GONE.
                replies.setVisibility(parent.optBoolean("repliesOpen")
                        ? View.VISIBLE : View.GONE);
                // Reply page links are gated on the parent record being unchanged, unlike the
                // thread-level links below, which pass id 0.
                routes(replies, parent, mine, id, parent);
                int replyPage = GroupSectionMemory.positive(parent.opt("replyPage"));
                if (replyPage > 0) UiKit.add(replies, ThemeWidgets.text(activity, colors,
                        "Сторінка відповідей: " + replyPage + " · завантажено " + count,
                        12, false));
            }
        }
        if (showing == 0) UiKit.add(root, ThemeWidgets.text(activity, colors,
                "Немає доступних коментарів на цій сторінці.", 14, false));
        routes(root, thread, mine, 0, null);
        int targetId = GroupSectionMemory.positive(thread.opt("targetId"));
        // Runs after all rows exist so the target's reveal is already registered; a targetId not
        // shown in this pass is ignored.
        if (targetId > 0 && reveals.containsKey(targetId)) reveals.get(targetId).run();
        return root;
    }

    /**
     * expectedParent 0 accepts top-level comments whose parentId is missing, JSON null, or
     * reported as zero; otherwise parentId must equal that parent. body must be a JSON string, not
     * a number.
     */
    boolean valid(JSONObject item, int expectedParent) {
        if (item == null || GroupSectionMemory.positive(item.opt("id")) <= 0
                || GroupSectionMemory.positive(item.opt("userId")) <= 0
                || !(item.opt("body") instanceof String)) return false;
        Object parent = item.opt("parentId");
        return expectedParent == 0
                ? (parent == null || parent == JSONObject.NULL
                    || GroupSectionMemory.nonNegative(parent) == 0)
                : GroupSectionMemory.positive(parent) == expectedParent;
    }

    void renderRecord(LinearLayout container, JSONObject record, int mine, Runnable reveal) {
        int id = GroupSectionMemory.positive(record.opt("id"));
        String replyRoute = record.optString("replyRoute");
        LinearLayout row = UiKit.column(activity);
        row.setPadding(UiKit.dp(activity, 10), UiKit.dp(activity, 10),
                UiKit.dp(activity, 10), UiKit.dp(activity, 10));
        row.setBackground(UiKit.shape(activity, colors.field, 14, 0));
        UiKit.add(container, row);
        // Wraps the supplied reveal in the staleness check; the same runnable goes to the row tag,
        // the reveals map and the host anchor.
        Runnable current = () -> { if (current(mine, id, record)) reveal.run(); };
        row.setTag(current); reveals.put(id, current);
        host.anchor("avatar-comment-" + id, row, current);
        View avatar = host.avatar(record);
        // With an avatar, the name sits beside a 40dp image and takes the remaining width; without
        // one, the name stands alone.
        if (avatar != null) {
            LinearLayout line = new LinearLayout(activity);
            line.addView(avatar, new LinearLayout.LayoutParams(
                    UiKit.dp(activity, 40), UiKit.dp(activity, 40)));
            TextView name = ThemeWidgets.text(activity, colors,
                    record.optString("name"), 15, true);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layout.setMarginStart(UiKit.dp(activity, 8));
            line.addView(name, layout); UiKit.add(row, line);
        } else UiKit.add(row, ThemeWidgets.text(activity, colors,
                record.optString("name"), 15, true));
        // The reply-to line needs both a positive replyToId and a non-empty replyToName.
        if (GroupSectionMemory.positive(record.opt("replyToId")) > 0
                && !record.optString("replyToName").isEmpty())
            UiKit.add(row, ThemeWidgets.text(activity, colors,
                    "Відповідь: " + record.optString("replyToName"), 12, false));
        UiKit.add(row, ThemeWidgets.text(activity, colors,
                record.optString("time"), 12, false));
        UiKit.add(row, ContentFeedback.expandable(activity, colors,
                record.optString("body"), "Згорнути коментар"));
        JSONObject state = record.optJSONObject("reaction");
        // A reaction view is built only when the state's scope is avatar_comment and its id
        // matches this comment; the state is rewrapped as scope, target and reaction for the
        // reaction view.
        if (state != null && "avatar_comment".equals(state.optString("scope"))
                && GroupSectionMemory.positive(state.opt("id")) == id)
            try {
                JSONObject compatible = new JSONObject()
                        .put("scope", "avatar_comment").put("target", id)
                        .put("reaction", state);
                NativeCommentReactionView reaction = new NativeCommentReactionView(
                        activity, colors, new NativeCommentReactionView.Host() {
                            // Ties the reaction view's liveness to this exact record and pass, so
                            // it goes inert after a re-render; the other methods delegate to the
                            // outer host.
                            public boolean alive() { return NativeAvatarComments.this.current(mine, id, record); }
                            public boolean accept(JSONObject source) { return NativeAvatarComments.this.host.accept(source); }
                            public void dialog(AlertDialog dialog) { NativeAvatarComments.this.host.dialog(dialog); }
                            public View avatar(JSONObject user) { return NativeAvatarComments.this.host.avatar(user); }
                            public boolean failed(Exception error) { return NativeAvatarComments.this.host.failed(error); }
                            public void likers(String scope, int target) { NativeAvatarComments.this.host.likers(scope, target); }
                        }, compatible, account);
                reactions.add(reaction); UiKit.add(row, reaction.root);
            } catch (JSONException ignored) {}
        if (!replyRoute.isEmpty()) UiKit.add(row, ThemeWidgets.button(activity, colors,
                "Відповісти", () -> { if (current(mine, id, record)) host.navigate(replyRoute); }));
        forms(row, record.optJSONArray("forms"), () -> current(mine, id, record));
    }

    /**
     * Null arrays, null entries and null composers from the host are skipped; each composer gets
     * the caller's liveness check.
     */
    void forms(LinearLayout container, JSONArray replies, BooleanSupplier alive) {
        if (replies == null) return;
        for (int index = 0; index < replies.length(); index++) {
            JSONObject form = replies.optJSONObject(index);
            if (form == null) continue;
            View composer = host.form(form, alive);
            if (composer != null) UiKit.add(container, composer);
        }
    }

    void routes(LinearLayout container, JSONObject owner, int mine, int id, JSONObject record) {
        // Adds up to two buttons, previous then next, each only when its route is non-empty.
        for (String key : new String[]{"previousRoute", "nextRoute"}) {
            String route = owner.optString(key);
            if (route.isEmpty()) continue;
            UiKit.add(container, ThemeWidgets.button(activity, colors,
                    key.equals("previousRoute") ? "Попередня сторінка" : "Наступна сторінка",
                    () -> { if (active() && generation == mine
                            && (id == 0 || current(mine, id, record))) host.navigate(route); }));
        }
    }

    /**
     * Collects the view and all descendants in depth-first pre-order; for a root with children A
     * (holding C) and B the result is root, A, C, B.
     */
    static List<View> all(View root) {
        List<View> result = new ArrayList<>(); result.add(root);
        if (root instanceof ViewGroup) for (int index = 0;
                index < ((ViewGroup) root).getChildCount(); index++)
            result.addAll(all(((ViewGroup) root).getChildAt(index)));
        return result;
    }
}
