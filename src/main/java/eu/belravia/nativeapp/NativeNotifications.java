/*
 * Posts and updates Android notifications for chat messages and site events, keeping one JSON
 * record per notification in NotificationStore under "notice:<key>" and a per-conversation read
 * watermark under "read:<key>". Push data is queued through show. fallback posts a provisional,
 * unverified notice straight from the push fields. apply merges a fetched notice into the stored
 * one, honours dismissals and watermarks, renders it, and then withdraws matching provisional
 * notices. pending, failed and rejectedReply record reply or mark-read progress and re-render, and
 * render also rebuilds a per-channel, per-account group summary. The methods that change stored
 * notices are synchronized on the class, and the avatar download callback takes the same lock
 * before touching the cache or re-rendering.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeNotifications {
    /**
     * Channel ids, also used as the prefix of group names. Every "message" kind goes to MESSAGES
     * and every other kind goes to EVENTS.
     */
    static final String MESSAGES = "messages", EVENTS = "events";
    /**
     * Opaque ARGB accent used to tint notifications and to draw the category glyphs.
     */
    private static final int ACCENT = 0xFF176F65;
    /**
     * Round peer avatars keyed by avatar URL. sizeOf is not overridden, so the limit of 24 counts
     * entries rather than bytes.
     */
    private static final LruCache<String,Bitmap> AVATARS = new LruCache<>(24);
    /**
     * Avatar URLs whose download is in flight, so the same image is never fetched twice at once.
     * It is read and changed only under the class lock.
     */
    private static final Set<String> FETCHING = new HashSet<>();

    /**
     * Registers both channels, with high importance for personal messages and default importance
     * for site events. Channels must exist before render posts to them on Android 8 and later.
     */
    static void channels(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(MESSAGES, "Особисті повідомлення", NotificationManager.IMPORTANCE_HIGH));
        m.createNotificationChannel(new NotificationChannel(EVENTS, "Сповіщення сайту", NotificationManager.IMPORTANCE_DEFAULT));
    }
    /**
     * Nothing is posted here; the push payload is handed to the job queue, which is expected to
     * call fallback or apply later.
     */
    static void show(Context c, Map<String,String> data) { NativeNotificationJobs.enqueuePush(c, data); }
    /**
     * Builds the identity shared by notices, read watermarks and dismissals: "m:<user>:<peer>" for
     * messages and "e:<user>:<notificationId>" otherwise. For example, user 7 with peer 42 gives
     * "m:7:42", the same string fallback and chatRead build, so their watermarks line up.
     */
    static String key(JSONObject n) {
        return (n.optString("kind").equals("message") ? "m:" + Api.prefs.getInt("userId", 0) + ":" + n.optInt("peer")
            : "e:" + Api.prefs.getInt("userId", 0) + ":" + n.optInt("notificationId"));
    }

    /**
     * Shows a provisional notice built only from push fields, with verified=false, so it gets no
     * reply or mark-read actions until apply replaces it.
     */
    static synchronized void fallback(Context c, Map<String,String> data) {
        int account = Api.prefs.getInt("userId", 0);
        // Drops the push unless it is addressed to the stored user, that user is signed in, and
        // notifications are enabled. A userId of 0 or less means no account.
        if (account <= 0 || NotificationHistory.positive(data.get("recipient_id")) != account
            || !Api.prefs.getBoolean("signedIn", false) || !Api.prefs.getBoolean("notificationsEnabled", true)) return;
        // Routes that fail Api.internal are refused outright, not rewritten, so a provisional
        // notice can only open an internal page.
        String route = data.getOrDefault("url", "/?p=notifications");
        if (!Api.internal(route)) return;
        int peer = NotificationHistory.positive(data.get("sender_id"));
        // Without sender_id, the peer comes from the route's "with" parameter, so
        // "/?p=messages&with=42" gives peer 42.
        if (peer == 0) peer = NotificationHistory.positive(Uri.parse(route).getQueryParameter("with"));
        long messageId = 0;
        // A missing or malformed message_id leaves 0, which turns off the message watermark below.
        try { messageId = Long.parseLong(data.getOrDefault("message_id", "0")); } catch (NumberFormatException ignored) {}
        // Message watermarking needs the "message" kind plus both a peer and a message id;
        // otherwise the push is treated as a plain event.
        boolean messageWatermark = data.getOrDefault("kind", "").equals("message") && peer > 0 && messageId > 0;
        int notificationId = NotificationHistory.positive(data.get("notification_id"));
        // Built in the same format as key(), so dismissal and read state recorded for the verified
        // notice also suppress the provisional one. It is empty when neither a message nor a
        // notification id is known.
        String source = messageWatermark ? "m:" + account + ":" + peer
            : notificationId > 0 ? "e:" + account + ":" + notificationId : "";
        if (NotificationStore.wasDismissed(source, messageId)) return;
        if (messageWatermark) {
            JSONObject existing = NotificationStore.get("notice:" + source);
            // Skips pushes already covered. For example, if the conversation is read through 120,
            // a push for message 118 posts nothing, and so does one at or below the through value
            // of a current verified notice.
            if (messageId <= readThrough(source) || (NotificationStore.current(existing) && existing.optBoolean("verified")
                && messageId <= existing.optLong("through"))) return;
        }
        try {
            // The provisional notice is always of kind "notification", so even a message push is
            // rendered on the EVENTS channel with the plain text layout.
            JSONObject n = NotificationStore.stamp(new JSONObject().put("kind", "notification")
                .put("notificationId", NotificationHistory.positive(data.get("notification_id")))
                .put("title", data.getOrDefault("title", "Нове сповіщення"))
                .put("body", plain(data.getOrDefault("body", "")))
                .put("route", route).put("category", data.getOrDefault("kind", "notification"))
                .put("verified", false).put("time", System.currentTimeMillis())
                .put("sourceKey", source).put("through", messageWatermark ? messageId : 0));
            // Stored and tagged under a separate "fallback:" key, so it can sit beside the
            // verified notice until apply cancels it. For example, account 7 and peer 42 give
            // "fallback:7:m:42"; without ids, the tag or "test" is used.
            String fallbackKey = "fallback:" + account + ":" + (messageWatermark ? "m:" + peer
                : "e:" + data.getOrDefault("notification_id", data.getOrDefault("tag", "test")));
            n.put("key", fallbackKey);
            NotificationStore.put("notice:" + fallbackKey, n);
            // Rendered with sound, because a provisional notice is the first appearance of this
            // push.
            render(c, n, true);
        } catch (Exception ignored) {}
    }

    /**
     * Reads stored message rows into history entries. A null array gives an empty list, and items
     * that are not objects are skipped.
     */
    private static List<NotificationHistory.Entry> entries(JSONArray array) {
        ArrayList<NotificationHistory.Entry> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) out.add(new NotificationHistory.Entry(o.optLong("id"), o.optInt("sender"),
                o.optString("text"), o.optLong("time")));
        }
        return out;
    }
    /**
     * Writes entries back in the same field layout that entries() reads, so rows survive the round
     * trip through the store.
     */
    private static JSONArray array(List<NotificationHistory.Entry> entries) throws JSONException {
        JSONArray out = new JSONArray();
        for (NotificationHistory.Entry e : entries) out.put(new JSONObject().put("id", e.id)
            .put("sender", e.sender).put("text", e.text).put("time", e.time));
        return out;
    }
    /**
     * Merges a verified notice n into the stored one and renders it. sent is a reply the user just
     * sent, and dispatch carries a read watermark from the server. playAlert may be lowered here
     * when nothing new arrived.
     */
    static synchronized void apply(Context c, JSONObject n, JSONObject sent, JSONObject dispatch,
            boolean playAlert) throws Exception {
        if (!Api.prefs.getBoolean("signedIn", false) || !Api.prefs.getBoolean("notificationsEnabled", true)) return;
        // Works on a copy made through a string round trip, so the caller's object is never
        // modified.
        JSONObject stamped = NotificationStore.stamp(new JSONObject(n.toString()));
        String key = key(stamped);
        JSONObject previous = NotificationStore.get("notice:" + key);
        // A stored record that is no longer current is treated as if absent, so none of its
        // history, name or work state carries over.
        if (previous != null && !NotificationStore.current(previous)) previous = null;
        boolean message = stamped.optString("kind").equals("message");
        long read = readThrough(key);
        if (NotificationStore.wasDismissed(key, stamped.optLong("through"))) return;
        // For messages, a dispatch can only raise the stored read watermark, because of the max,
        // never lower it.
        if (dispatch != null && message) {
            read = Math.max(read, dispatch.optLong("through"));
            NotificationStore.put("read:" + key, new JSONObject().put("through", read));
        }
        // A just-sent reply is always shown, even for a hidden or already read conversation.
        if ((stamped.optBoolean("hidden") || (message && stamped.optLong("through") <= read)) && sent == null) {
            // A hidden or already-read notice is left alone while a reply or read action is still
            // in progress, unless a dispatch settles it. Otherwise it is removed from both the
            // store and the shade.
            if (previous != null && !previous.optString("work").isEmpty() && dispatch == null) return;
            cancel(c, key);
            return;
        }
        if (message) {
            // New rows are merged onto the stored conversation with a limit of 8, so the history
            // keeps growing across updates instead of being replaced.
            List<NotificationHistory.Entry> previousEntries = previous == null ? new ArrayList<>()
                : entries(previous.optJSONArray("messages"));
            List<NotificationHistory.Entry> incoming = entries(stamped.optJSONArray("messages"));
            // The sent reply joins the incoming rows so it appears in the conversation at once.
            if (sent != null) incoming.addAll(entries(new JSONArray().put(sent)));
            stamped.put("messages", array(NotificationHistory.merge(previousEntries, incoming, 8)));
            long previousThrough = previous == null ? 0 : previous.optLong("through");
            // The through value never moves backwards, even when an older snapshot arrives after a
            // newer one.
            stamped.put("through", Math.max(previousThrough, stamped.optLong("through")));
            // A snapshot without a peer name keeps the previous identity, avatar, route and reply
            // permission rather than blanking them.
            if (stamped.optString("name").isEmpty() && previous != null) {
                stamped.put("name", previous.optString("name")).put("avatar", previous.optString("avatar"))
                    .put("route", previous.optString("route")).put("canReply", previous.optBoolean("canReply"));
            }
            if (sent != null) stamped.put("status", "Відповідь надіслано"
                + (stamped.optInt("count") > 0 ? " · Непрочитаних: " + stamped.optInt("count") : ""));
            // Silences the update when no newer message arrived. For example, previous through 120
            // with incoming through 120 stays quiet.
            if (stamped.optLong("through") <= previousThrough) playAlert = false;
        }
        // Carries an in-progress, failed or rejected draft into the new record. A dispatch skips
        // this, so dispatched updates drop that state.
        if (previous != null && (!previous.optString("work").isEmpty() || previous.optBoolean("invalidDraft"))
                && dispatch == null) {
            stamped.put("work", previous.optString("work")).put("status", previous.optString("status"))
                .put("failed", previous.optBoolean("failed")).put("invalidDraft", previous.optBoolean("invalidDraft"))
                .put("draft", previous.optString("draft"));
        }
        // Marking the notice verified is what lets render add reply and mark-read actions.
        stamped.put("hidden", false).put("key", key).put("verified", true);
        NotificationStore.put("notice:" + key, stamped);
        NotificationStore.prune();
        render(c, stamped, playAlert);
        // Runs after render: the first render uses any cached avatar, and fetchAvatar re-renders
        // once a missing one is downloaded.
        fetchAvatar(c, stamped);
        NotificationManager m = c.getSystemService(NotificationManager.class);
        // Withdraws provisional notices for the same route and source. For messages, only those
        // not ahead of this notice go, so a fallback through 130 stays beside a verified notice
        // through 125.
        for (StatusBarNotification active : m.getActiveNotifications()) {
            String tag = active.getTag();
            if (tag == null || !tag.startsWith("fallback:")) continue;
            JSONObject fallback = NotificationStore.get("notice:" + tag);
            if (fallback != null && fallback.optString("route").equals(stamped.optString("route"))
                && (!fallback.has("sourceKey") || fallback.optString("sourceKey").equals(key))
                && (!message || fallback.optLong("through") <= stamped.optLong("through"))) cancel(c, tag);
        }
    }
    /**
     * Marks an action as in flight under token, clears earlier failure flags, and keeps the typed
     * body as the draft. While work is set, render shows the draft line and offers no actions.
     */
    static synchronized void pending(Context c, JSONObject action, String token) throws Exception {
        JSONObject n = NotificationStore.get("notice:" + action.optString("key"));
        if (!NotificationStore.current(n)) return;
        n.put("work", token).put("failed", false).put("invalidDraft", false).put("draft", action.optString("body"))
            .put("status", action.optString("action").equals("reply") ? "Надсилання…" : "Позначаємо прочитаним…");
        NotificationStore.put("notice:" + n.optString("key"), n); render(c, n, false);
    }
    /**
     * Records a failed action while keeping its token and draft, so render can offer a retry that
     * carries the same work.
     */
    static synchronized void failed(Context c, JSONObject action, String token, String text) {
        try {
            JSONObject n = NotificationStore.get("notice:" + action.optString("key"));
            if (!NotificationStore.current(n)) return;
            n.put("work", token).put("failed", true).put("draft", action.optString("body")).put("status", text);
            NotificationStore.put("notice:" + n.optString("key"), n); render(c, n, false);
        } catch (Exception ignored) {}
    }
    /**
     * Ignored while other work is running. invalidDraft makes render pre-fill the reply box with
     * the rejected text and label the action as editing.
     */
    static synchronized void rejectedReply(Context c, JSONObject action, String body, String text) throws Exception {
        JSONObject n = NotificationStore.get("notice:" + action.optString("key"));
        if (!NotificationStore.current(n) || !n.optString("work").isEmpty()) return;
        n.put("work", "").put("failed", true).put("invalidDraft", true).put("draft", body).put("status", text);
        NotificationStore.put("notice:" + n.optString("key"), n); render(c, n, false);
    }
    /**
     * Looks up the stored action record and marks its notice failed with an empty token. Because
     * of that empty token, render shows the draft as unsent but adds no retry action.
     */
    static synchronized void actionError(Context c, String actionId, String text) {
        JSONObject action = NotificationStore.get("action:" + actionId);
        if (NotificationStore.current(action)) failed(c, action, "", text);
    }

    /**
     * The per-action data URI keeps these broadcasts distinct even though every one uses request
     * code 0, because Intent equality compares data. FLAG_UPDATE_CURRENT then only refreshes an
     * existing match.
     */
    private static PendingIntent action(Context c, String id, boolean text) {
        Intent i = new Intent(c, NotificationActionReceiver.class).setAction("eu.belravia.testapp01.NOTIFICATION_ACTION")
            .setData(Uri.parse("belravia-notification://action/" + id));
        // Reply actions must stay mutable so the system can attach the typed text.
        int flags = (text ? Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0
            : PendingIntent.FLAG_IMMUTABLE) | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(c, 0, i, flags);
    }
    /**
     * Wraps a stored action id, from NotificationStore.action, in a notification button. Text
     * actions collect input under the "notification_reply" result key.
     */
    private static Notification.Action action(Context c, JSONObject n, String name, String label,
            boolean text) throws Exception {
        Notification.Action.Builder builder = new Notification.Action.Builder(null, label,
            action(c, NotificationStore.action(n, name), text));
        if (text) {
            RemoteInput.Builder input = new RemoteInput.Builder("notification_reply").setLabel("Повідомлення…");
            // A rejected draft is offered back as the only choice, and on Android 10 and later it
            // can be edited before sending.
            if (n.optBoolean("invalidDraft") && !n.optString("draft").isEmpty()) {
                input.setChoices(new CharSequence[]{n.optString("draft")});
                if (Build.VERSION.SDK_INT >= 29) input.setEditChoicesBeforeSending(
                    RemoteInput.EDIT_CHOICES_BEFORE_SENDING_ENABLED);
            }
            builder.addRemoteInput(input.build()).setAllowGeneratedReplies(false);
        }
        if (Build.VERSION.SDK_INT >= 28) builder.setSemanticAction(text ? Notification.Action.SEMANTIC_ACTION_REPLY
            : Notification.Action.SEMANTIC_ACTION_MARK_AS_READ);
        // On Android 12 and later, the device must be unlocked before the action fires.
        if (Build.VERSION.SDK_INT >= 31) builder.setAuthenticationRequired(true);
        return builder.build();
    }
    /**
     * Removes the rich-text markup so the shade shows only plain text.
     */
    private static String plain(String input) { return RichMessage.parse(input).text; }
    /**
     * Shared builder settings: the full content is private, the lock screen gets a public version
     * with only a generic title, and auto-cancel is off, so only code removes the notice.
     */
    private static Notification.Builder base(Context c, String channel) {
        Notification.Builder b = new Notification.Builder(c, channel)
            .setSmallIcon(channel.equals(MESSAGES) ? R.drawable.ic_messages : R.drawable.ic_bell)
            .setColor(ACCENT).setVisibility(Notification.VISIBILITY_PRIVATE).setShowWhen(true).setAutoCancel(false);
        b.setPublicVersion(new Notification.Builder(c, channel)
            .setSmallIcon(channel.equals(MESSAGES) ? R.drawable.ic_messages : R.drawable.ic_bell)
            .setContentTitle(channel.equals(MESSAGES) ? "Нове повідомлення" : "Нове сповіщення")
            .setVisibility(Notification.VISIBILITY_PUBLIC).build());
        if (Build.VERSION.SDK_INT >= 29) b.setAllowSystemGeneratedContextualActions(false);
        return b;
    }
    /**
     * Builds and posts the notification for a stored notice under tag key and id 0, then refreshes
     * that channel's summary. Stale records are skipped.
     */
    private static void render(Context c, JSONObject n, boolean playAlert) throws Exception {
        if (!NotificationStore.current(n)) return;
        String key = n.optString("key");
        boolean message = n.optString("kind").equals("message");
        long now = System.currentTimeMillis(); boolean repairedTwin = false;
        JSONArray rows = n.optJSONArray("messages");
        // When displayTime changes any timestamp, the adjusted notice is written back, so later
        // renders and merges start from the same values.
        if (message && rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue; long raw = row.optLong("time");
            long repeated = NotificationHistory.displayTime(raw, now);
            if (raw != repeated) { row.put("time", repeated); repairedTwin = true; }
        } else if (!message) { long raw = n.optLong("time");
            long repeated = NotificationHistory.displayTime(raw, now);
            if (raw != repeated) { n.put("time", repeated); repairedTwin = true; } }
        if (repairedTwin) NotificationStore.put("notice:" + key, n);
        String channel = message ? MESSAGES : EVENTS;
        // Each channel and account gets its own group, and GROUP_ALERT_CHILDREN keeps the summary
        // silent. onlyAlertOnce mutes re-posts unless playAlert is set.
        Notification.Builder b = NativeNotifications.base(c, channel).setContentIntent(open(c, n))
            .setOnlyAlertOnce(!playAlert).setGroup(channel + ":" + n.optInt("account"))
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN).setCategory(message
                ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_SOCIAL);
        String status = n.optString("status"), title, body;
        boolean working = !n.optString("work").isEmpty();
        String oversight = "Відкрити";
        if (message) {
            // Only a cached avatar is used; a missing one simply leaves no large icon until
            // fetchAvatar re-renders.
            Bitmap avatar = AVATARS.get(n.optString("avatar"));
            if (avatar != null) b.setLargeIcon(avatar);
            Notification.MessagingStyle style; Person user = null;
            // Person objects exist only from Android 9; older versions name senders with plain
            // strings.
            if (Build.VERSION.SDK_INT >= 28) {
                style = new Notification.MessagingStyle(new Person.Builder().setName("Ви")
                    .setKey("self:" + n.optInt("account")).build()).setGroupConversation(false);
                Person.Builder person = new Person.Builder().setName(n.optString("name"))
                    .setKey("user:" + n.optInt("peer"));
                if (avatar != null) person.setIcon(Icon.createWithBitmap(avatar));
                user = person.build();
            } else style = new Notification.MessagingStyle("Ви");
            List<NotificationHistory.Entry> shown = NativeNotifications.entries(n.optJSONArray("messages"));
            for (NotificationHistory.Entry row : shown) {
                // Rows sent by this account get a null sender, which MessagingStyle shows as the
                // user.
                boolean mine = row.sender == n.optInt("account");
                String display = plain(row.text);
                if (Build.VERSION.SDK_INT >= 28) style.addMessage(new Notification.MessagingStyle.Message(
                    display, row.time, mine ? null : user));
                else style.addMessage(display, row.time, mine ? null : n.optString("name"));
            }
            // Adds a synthetic last line showing the draft's state: rejected, unconfirmed, or
            // still sending. It is timestamped now, so it sorts after the real messages.
            if ((working || n.optBoolean("invalidDraft")) && !n.optString("draft").isEmpty()) {
                String prefix = n.optBoolean("invalidDraft") ? "Чернетка (не надіслано): "
                    : n.optBoolean("failed") ? "Не підтверджено: " : "Надсилання: ";
                String draft = prefix + n.optString("draft");
                if (Build.VERSION.SDK_INT >= 28) style.addMessage(new Notification.MessagingStyle.Message(
                    draft, System.currentTimeMillis(), (Person) null));
                else style.addMessage(draft, System.currentTimeMillis(), (CharSequence) null);
            }
            // The subtext shows the action status when there is one, and the unread count
            // otherwise.
            b.setStyle(style).setContentTitle(n.optString("name")).setNumber(n.optInt("count"))
                .setSubText(status.isEmpty() ? NotificationHistory.count(n.optInt("count")) : status);
            // The shown time is the newest row's time, not the time of posting.
            if (!shown.isEmpty()) b.setWhen(shown.get(shown.size() - 1).time);
            // Reply and mark-read actions appear only on verified, idle notices, so provisional
            // fallback notices get none.
            if (!working && n.optBoolean("verified")) {
                if (n.optBoolean("canReply")) b.addAction(action(c, n, "reply", n.optBoolean("invalidDraft")
                    ? "Редагувати відповідь" : "Відповісти", true));
                if (n.optInt("count") > 0) b.addAction(action(c, n, "message-read",
                    "Позначити як прочитане", false));
            }
        } else {
            title = n.optString("title", "Нове сповіщення"); body = plain(n.optString("body"));
            b.setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setWhen(n.optLong("time", System.currentTimeMillis()))
                .setSubText(status.isEmpty() ? category(n.optString("category")) : status)
                .setLargeIcon(categoryIcon(c, n.optString("category"))).setNumber(1);
            // The Open button is shown only while idle. Mark-read also needs a verified notice
            // with a positive notification id.
            if (!working) { b.addAction(new Notification.Action.Builder(null, oversight, open(c, n)).build());
                if (n.optBoolean("verified") && n.optInt("notificationId") > 0)
                    b.addAction(action(c, n, "notification-read", "Позначити як прочитане", false)); }
        }
        // A failed action that still has a work token gets a retry button. The token is copied
        // onto the retry's action record so the receiver can resume that same work.
        if (working && n.optBoolean("failed")) {
            String action = NotificationStore.action(n, "retry");
            JSONObject row = NotificationStore.get("action:" + action);
            row.put("work", n.optString("work")); NotificationStore.put("action:" + action, row);
            Notification.Action.Builder retry = new Notification.Action.Builder(null, "Повторити",
                action(c, action, false));
            if (Build.VERSION.SDK_INT >= 31) retry.setAuthenticationRequired(true);
            b.addAction(retry.build());
            b.addAction(new Notification.Action.Builder(null, message ? "Відкрити чат" : oversight,
                open(c, n)).build());
        }
        // Swiping the notification away fires the dismiss action, which is expected to record the
        // dismissal and not just remove the card.
        b.setDeleteIntent(action(c, NotificationStore.action(n, "dismiss"), false));
        // summary() reads these extras back from active notifications. A message notice with count
        // 0 is left out of the summary.
        Bundle extras = new Bundle();
        extras.putString("noticeTitle", message ? n.optString("name") : n.optString("title"));
        extras.putInt("noticeCount", message ? n.optInt("count") : 1);
        extras.putInt("noticeAccount", n.optInt("account"));
        b.addExtras(extras);
        // A SecurityException from posting is swallowed, so the stored record remains even when
        // nothing appears.
        try { c.getSystemService(NotificationManager.class).notify(key, 0, b.build());
            summary(c, channel, n.optInt("account")); }
        catch (SecurityException ignored) {}
    }
    /**
     * Maps a server category to its label; any unknown type gets the generic label.
     */
    private static String category(String type) {
        switch (type) {
            case "friend_request": case "friends": case "friend": return "Друзі";
            case "like": return "Вподобання";
            case "invitation": case "job": case "application": return "Робота";
            case "group": case "groups": case "group_invite": return "Групи";
            case "admin": return "Адміністрація";
            case "security": return "Безпека";
            case "message": return "Повідомлення";
            case "comment": case "reply": return "Коментарі";
            case "events": return "Події";
            case "system": return "Системні";
            case "gift": return "Подарунки";
            default: return "Сповіщення";
        }
    }
    /**
     * Draws a 96-pixel tinted disc with the category glyph inset to the 24–72 square, 48 pixels
     * wide. Unknown types fall back to the bell glyph.
     */
    private static Bitmap categoryIcon(Context c, String type) {
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFE3EFEB);
        canvas.drawCircle(48, 48, 48, p);
        String name = type.equals("message") ? "messages" : type.startsWith("group") ? "groups"
            : type.startsWith("friend") ? "people" : type.equals("job") || type.equals("application") ? "work"
            : type.equals("security") || type.equals("admin") ? "admin" : type.equals("system") ? "settings"
            : type.equals("events") ? "events" : "bell";
        Drawable icon = NativeIcons.get(c, name, ACCENT); icon.setBounds(24, 24, 72, 72); icon.draw(canvas); return b;
    }
    /**
     * Rebuilds the group summary from the notifications actually showing. For example, two chats
     * with 3 and 2 unread give a two-line summary with a total of 5; with fewer than two members,
     * the summary is removed.
     */
    private static void summary(Context c, String channel, int account) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        String group = channel + ":" + account, summaryKey = "summary:" + group;
        ArrayList<StatusBarNotification> active = new ArrayList<>();
        for (StatusBarNotification sbn : m.getActiveNotifications()) if (group.equals(sbn.getNotification().getGroup())
            && !summaryKey.equals(sbn.getTag()) && sbn.getNotification().extras.getInt("noticeCount") > 0) active.add(sbn);
        if (active.size() < 2) { m.cancel(summaryKey, 0); return; }
        // Newest first, so the first inbox lines are the most recent conversations.
        active.sort((first, second) -> Long.compare(second.getPostTime(), first.getPostTime()));
        Notification.InboxStyle style = new Notification.InboxStyle(); int messages = 0;
        for (StatusBarNotification sbn : active) { int count = sbn.getNotification().extras.getInt("noticeCount");
            messages += count; style.addLine(sbn.getNotification().extras.getString("noticeTitle", "")
                + (channel.equals(MESSAGES) ? " · " + NotificationHistory.count(count) : "")); }
        try {
            JSONObject n = NotificationStore.stamp(new JSONObject().put("key", summaryKey)
                .put("route", channel.equals(MESSAGES) ? "/?p=messages" : "/?p=notifications"));
            Notification.Builder b = base(c, channel)
                .setContentTitle(channel.equals(MESSAGES) ? "Діалогів: " + active.size() : "Нових сповіщень: " + active.size())
                .setContentText(channel.equals(MESSAGES) ? "Непрочитаних повідомлень: " + messages
                    : "Відкрийте, щоб переглянути").setStyle(style).setGroup(group).setGroupSummary(true)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN).setOnlyAlertOnce(true)
                .setNumber(messages).setContentIntent(open(c, n));
            m.notify(summaryKey, 0, b.build());
        } catch (Exception ignored) {}
    }
    /**
     * Records the dismissal before removing the record, so a later push for the same content can
     * be refused by wasDismissed.
     */
    static synchronized void dismiss(Context c, String key) {
        try { NotificationStore.dismissed(NotificationStore.get("notice:" + key)); } catch (Exception ignored) {}
        cancel(c, key);
    }
    /**
     * Removes the record and the visible notice, then refreshes the summary for that channel and
     * account. If no record existed, the summary is left as it is.
     */
    private static synchronized void cancel(Context c, String key) {
        JSONObject n = NotificationStore.get("notice:" + key); NotificationStore.remove("notice:" + key);
        c.getSystemService(NotificationManager.class).cancel(key, 0);
        if (n != null) summary(c, n.optString("kind").equals("message") ? MESSAGES : EVENTS,
            n.optInt("account"));
    }
    /**
     * Returns 0 when nothing is recorded, so every positive message id counts as unread.
     */
    private static long readThrough(String key) { JSONObject r = NotificationStore.get("read:" + key);
        return r == null ? 0 : r.optLong("through"); }
    /**
     * Records that the user read a chat through a message id, moving forward only. It also removes
     * a notice that is fully covered and idle; for example, read through 150 clears a notice
     * through 140.
     */
    static synchronized void chatRead(Context c, int account, int peer, long through) {
        if (account != Api.prefs.getInt("userId", 0) || through <= 0) return;
        String key = "m:" + account + ":" + peer;
        try { if (through <= readThrough(key)) return;
            NotificationStore.put("read:" + key, new JSONObject().put("through", through));
            JSONObject n = NotificationStore.get("notice:" + key);
            if (n != null && n.optLong("through") <= through && n.optString("work").isEmpty()) cancel(c, key);
        } catch (Exception ignored) {}
    }
    /**
     * Cancels every notification on both channels, including summaries, and empties the avatar
     * cache. The store is cleared only when preferences are loaded.
     */
    static synchronized void clearAll(Context c) {
        if (Api.prefs != null) NotificationStore.clear();
        NotificationManager m = c.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : m.getActiveNotifications()) if (MESSAGES.equals(n.getNotification().getChannelId())
            || EVENTS.equals(n.getNotification().getChannelId())) m.cancel(n.getTag(), n.getId());
        AVATARS.evictAll();
    }
    /**
     * Downloads and rounds a peer avatar for a message notice in the background, then caches it
     * and re-renders the notice. Fetches already cached or in flight are skipped.
     */
    private static void fetchAvatar(Context c, JSONObject n) {
        String url = n.optString("avatar");
        if (!n.optString("kind").equals("message") || url.isEmpty() || AVATARS.get(url) != null
                || FETCHING.contains(url)) return;
        // Avatars are only loaded over https from the site's own host.
        Uri image = Uri.parse(url); int port = image.getPort();
        if (!"https".equals(image.getScheme()) || !Uri.parse("https://test.app.example").getHost().equals(image.getHost())
            || (port != -1 && port != 443)) return;
        // Account, session and key are captured now, so the result can be checked against the
        // signed-in state once the download finishes.
        FETCHING.add(url); int account = n.optInt("account"); String session = n.optString("session");
        String key = n.optString("key");
        Api.IMAGES.execute(() -> { Bitmap out = null; HttpURLConnection connection = null; try {
            // Redirects are not followed, so the host check above still applies to the actual
            // response. Both timeouts are 2 seconds.
            connection = (HttpURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000); connection.setReadTimeout(2000);
            if (connection.getResponseCode() == 200) try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) { if (bytes.size() + read > 2_097_152) return;
                    bytes.write(buffer, 0, read); }
                byte[] raw = bytes.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first decode reads only the image size, without allocating pixels.
                bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                    // Doubles the sample size until the longest side fits 256. For example, a
                    // 1000×800 image uses 4 and decodes to about 250×200.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 256)
                        options.inSampleSize *= 2;
                    Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                    // Crops the centre square and paints it through a circle shader. For example,
                    // 250×200 gives size 200 with a 25-pixel horizontal offset.
                    if (decoded != null) { int size = Math.min(decoded.getWidth(), decoded.getHeight());
                        decoded = Bitmap.createBitmap(decoded, (decoded.getWidth() - size) / 2,
                            (decoded.getHeight() - size) / 2, size, size); out = Bitmap.createBitmap(size, size,
                            Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(out); Paint paint = new Paint(
                            Paint.ANTI_ALIAS_FLAG); paint.setShader(new BitmapShader(decoded,
                            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint); }
                } } } catch (Exception | OutOfMemoryError ignored) {} finally {
                // Under the class lock, the URL always leaves the fetch set. The bitmap is cached
                // and the notice re-rendered only if the same account and session are still
                // active.
                if (connection != null) connection.disconnect(); synchronized (NativeNotifications.class) {
                FETCHING.remove(url); if (out != null && account == Api.prefs.getInt("userId", 0)
                    && session.equals(NotificationStore.session())) {
                    AVATARS.put(url, out); JSONObject latest = NotificationStore.get("notice:" + key);
                    if (NotificationStore.current(latest)) try { render(c, latest, false); }
                        catch (Exception ignored) {} } } } }); }
    /**
     * Launches without a notification account extra are allowed. Notification launches need a
     * signed-in user with the same account and the same non-empty session.
     */
    static boolean allowsOpen(Intent intent) {
        if (intent == null) return false;
        if (!intent.hasExtra("notificationAccount")) return true;
        int account = intent.getIntExtra("notificationAccount", 0);
        if (account <= 0 || Api.prefs == null || !Api.prefs.getBoolean("signedIn", false)
            || account != Api.prefs.getInt("userId", 0)) return false;
        String stored = intent.getStringExtra("session");
        return stored != null && !stored.isEmpty() && stored.equals(NotificationStore.session());
    }
    /**
     * Opens an internal route in MainActivity, falling back to the notifications page for anything
     * else. The per-key action keeps each notice's intent distinct, and the account and session
     * extras are what allowsOpen checks.
     */
    private static PendingIntent open(Context c, JSONObject n) {
        String route = n.optString("route", "/?p=notifications");
        if (!Api.internal(route)) route = "/?p=notifications";
        Intent i = new Intent(c, MainActivity.class).setAction("notification.open." + n.optString("key"))
            .setData(Uri.parse(route)).putExtra("notificationAccount", n.optInt("account"));
        i.putExtra("session", n.optString("session"));
        return PendingIntent.getActivity(c, 0, i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Builds the "notification-state" request used to fetch a verified snapshot for a push. It
     * returns null when the push is for another recipient, has a non-internal route, or lacks the
     * ids the request needs. Unlike fallback, a missing recipient is accepted here.
     */
    static JSONObject snapshotRequest(Map<String, String> data, int account) throws JSONException {
        if (data == null || account <= 0) return null;
        int recipient = NotificationHistory.positive(data.get("recipient_id"));
        if (recipient > 0 && recipient != account) return null;
        String route = data.getOrDefault("url", "/?p=notifications");
        if (!Api.internal(route)) return null;
        JSONObject request = new JSONObject().put("op", "notification-state").put("expectedAccount", account);
        if (data.getOrDefault("kind", "").equals("message")) {
            int peer = NotificationHistory.positive(data.get("sender_id"));
            if (peer == 0) peer = NotificationHistory.positive(Uri.parse(route).getQueryParameter("with"));
            // Unlike fallback, the message id is read through positive, so for example a push with
            // sender_id 42 and message_id 130 asks for peer 42 through 130.
            int through = NotificationHistory.positive(data.get("message_id"));
            return peer == 0 || through == 0 ? null : request.put("kind", "message").put("peer", peer)
                .put("through", through);
        }
        int note = NotificationHistory.positive(data.get("notification_id"));
        return note == 0 ? null : request.put("kind", "notification").put("notificationId", note);
    }
}
