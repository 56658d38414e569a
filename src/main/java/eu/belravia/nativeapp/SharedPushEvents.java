/*
 * Keeps a small JSON-backed store of incoming push events (calls, messages and other
 * notifications) in private SharedPreferences, together with per-thread read watermarks and a
 * short-lived map of ended call ids. remember turns a raw push payload into a stored Event,
 * filtering by recipient, installation and binding generation, deduplicating, and pruning expired
 * entries. Later callers look events up by key, mark them alerted, dismissed, read or replied, or
 * remove them, cancelling the matching system notification. Every public or package entry point
 * holds SharedPush.LOCK so each read-modify-commit sequence on the shared JSON strings runs as one
 * unit.
 */
package eu.belravia.nativeapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedPushEvents {
    private static final String PREFS = "shared-push-events-v1";
    /**
     * Cap shared by the event list, the watermark list and the ended-call map; each is trimmed
     * from its front to stay near this size.
     */
    private static final int LIMIT = 32;

    private SharedPushEvents() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing "events" string reads as an empty array, and a corrupt one is also treated as
     * empty rather than thrown, so the next save overwrites it.
     */
    private static JSONArray read(Context c) {
        try {
            return new JSONArray(prefs(c).getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONArray readWatermarks(Context c) {
        try {
            return new JSONArray(prefs(c).getString("readWatermarks", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Absent fields become 0 or an empty string through the opt getters, so a malformed entry
     * yields a watermark that validFor can reject.
     */
    private static SharedActionPolicy.ReadWatermark watermark(JSONObject object) {
        return new SharedActionPolicy.ReadWatermark(object.optLong("recipient"),
                object.optString("installation"), object.optLong("bindingGeneration"),
                object.optString("threadType"), object.optLong("threadId"),
                object.optLong("messageId"), object.optLong("createdAt"),
                object.optLong("expiresAt"));
    }

    /**
     * Reports whether any still-valid watermark covers this message, pruning watermarks that fail
     * validFor for the current account, installation and generation along the way. Storage is
     * rewritten only when something was dropped or trimmed, so a plain lookup costs no write.
     */
    private static boolean alreadyRead(Context c, String type, long thread, long message) {
        long now = System.currentTimeMillis();
        JSONArray source = readWatermarks(c);
        JSONArray kept = new JSONArray();
        boolean match = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object == null) {
                continue;
            }
            SharedActionPolicy.ReadWatermark item = watermark(object);
            if (!item.validFor(SharedPush.account(c), SharedPush.installation(c),
                    SharedPush.generation(c), now)) {
                continue;
            }
            // No early exit on a match: the loop must finish so every valid watermark is kept.
            match |= item.covers(type, thread, message);
            kept.put(object);
        }
        while (kept.length() > LIMIT) {
            kept.remove(0);
        }
        if (kept.length() != source.length()) {
            prefs(c).edit().putString("readWatermarks", kept.toString()).commit();
        }
        return match;
    }

    private static boolean save(Context c, JSONArray values) {
        return prefs(c).edit().putString("events", values.toString()).commit();
    }

    /**
     * An event counts only while unexpired and while its generation, recipient and installation
     * still agree with SharedPush's current binding; an entry left over from an earlier generation
     * fails even if unexpired.
     */
    private static boolean valid(Context c, Event event) {
        return event.expiresAt > System.currentTimeMillis()
                && event.bindingGeneration == SharedPush.generation(c)
                && SharedPush.matches(c, Long.toString(event.recipient), event.installation);
    }

    /**
     * Returns the first stored entry whose key matches, or null when that entry fails valid; later
     * duplicates are never examined.
     */
    public static Event getValid(Context c, String key) {
        synchronized (SharedPush.LOCK) {
            // Keys are produced by UUID.randomUUID().toString(), which is 36 lowercase hex and
            // dash characters, so anything else is rejected before storage is read.
            if (key == null || !key.matches("[a-f0-9-]{36}")) {
                return null;
            }
            JSONArray values = read(c);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null || !key.equals(value.optString("key"))) {
                    continue;
                }
                Event event = new Event(value);
                return valid(c, event) ? event : null;
            }
            return null;
        }
    }

    /**
     * Builds and stores an Event from a push payload and returns it, returns an already stored
     * equivalent event instead of adding a duplicate, or returns null when the payload is rejected
     * or the commit fails.
     */
    static Event remember(Context c, Map<String, String> data) {
        synchronized (SharedPush.LOCK) {
        String kind = data.get("kind");
        String recipient = data.get("recipient_id");
        String installation = data.get("installation_id");
        if (!SharedPush.matches(c, recipient, installation)) {
            return null;
        }
        boolean call = "call".equals(kind);
        String callId = value(data, "call_id", 32);
        long now = System.currentTimeMillis();
        // Call pushes carry expires_at in seconds, converted to milliseconds; a missing or bad
        // value becomes 0 and fails the check below. Other kinds live 86,400,000 ms, one day from
        // now.
        long expiresAt = call ? number(data.get("expires_at")) * 1000L : now + 86_400_000L;
        // A call is accepted only with a 32-char lowercase hex id, a deadline in the next two
        // minutes, and an id not recorded by cancelCall in the last five minutes. Example:
        // expires_at of now plus 180 seconds is over the 120,000 ms window and is dropped.
        if (call && (!callId.matches("[a-f0-9]{32}") || expiresAt <= now
                || expiresAt > now + 120_000L || ended(c, callId))) {
            return null;
        }
        // Calls prefer caller_id and fall back to sender_id when it is missing or not positive.
        long senderId = number(data.get(call ? "caller_id" : "sender_id"));
        if (senderId < 1) {
            senderId = number(data.get("sender_id"));
        }
        long messageId = number(data.get("message_id"));
        String threadType = "group".equals(data.get("thread_type")) ? "group" : "direct";
        long threadId = number(data.get("thread_id"));
        // A direct thread with no usable thread id is keyed by the sender, so thread_id absent and
        // sender_id "42" gives threadId 42.
        if (threadId < 1 && "direct".equals(threadType)) {
            threadId = senderId;
        }
        // Only message pushes consult the watermarks; a covered message is still stored, but with
        // dismissed set to true.
        boolean readBefore = !call && "message".equals(kind)
                && alreadyRead(c, threadType, threadId, messageId);
        String title = clean(data.get("title"), call
                ? "Вхідний дзвінок Свої" : "Свої", 140);
        // Sender name falls back to caller_name for calls and then to the title, so it is never
        // empty.
        String senderName = clean(data.get("sender_name"),
                call ? clean(data.get("caller_name"), title, 140) : title, 140);
        String avatar = value(data, "sender_avatar", 1024);
        if (avatar.isEmpty()) {
            avatar = value(data, "avatar_url", 1024);
        }
        if (avatar.isEmpty()) {
            avatar = value(data, "icon", 1024);
        }
        // Three values joined by spaces; with all three missing the result is two spaces, not an
        // empty string.
        String artType = value(data, "notification_type", 80) + " "
                + value(data, "type", 80) + " " + value(data, "category", 80);
        String targetUrl = value(data, "url", 2048);
        if (targetUrl.isEmpty()) {
            targetUrl = value(data, "target_url", 2048);
        }

        // Rebuilds the list while scanning it: expired or rebound entries are dropped and their
        // notifications cancelled.
        JSONArray values = read(c);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            JSONObject object = values.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Event existing = new Event(object);
            if (!valid(c, existing)) {
                cancel(c, existing.notificationId);
                continue;
            }
            // Calls dedupe on call id alone; messages need a positive message id plus equal
            // sender, thread type and thread id. A duplicate returns the stored event unchanged.
            if (call && "call".equals(existing.kind) && callId.equals(existing.callId)) {
                return existing;
            }
            if (!call && messageId > 0 && messageId == existing.messageId
                    && senderId == existing.senderId
                    && threadType.equals(existing.threadType)
                    && threadId == existing.threadId) {
                return existing;
            }
            kept.put(object);
        }
        // Uses >= so one slot is free for the new event, leaving at most LIMIT entries after the
        // put; each evicted front entry also has its notification cancelled.
        while (kept.length() >= LIMIT) {
            JSONObject oldest = kept.optJSONObject(0);
            if (oldest != null) {
                cancel(c, oldest.optInt("notificationId"));
            }
            kept.remove(0);
        }

        try {
            String key = UUID.randomUUID().toString();
            // A recipient_id that does not parse as a long throws here, and the catch below turns
            // that into null.
            JSONObject event = new JSONObject()
                    .put("key", key)
                    .put("kind", call ? "call" : "message".equals(kind) ? "message" : "notification")
                    .put("installation", installation)
                    .put("recipient", Long.parseLong(recipient))
                    .put("bindingGeneration", SharedPush.generation(c))
                    .put("senderId", senderId)
                    .put("messageId", messageId)
                    .put("artType", artType)
                    .put("senderName", senderName)
                    .put("avatarUrl", avatar)
                    .put("callId", callId)
                    .put("callType", "video".equals(data.get("call_kind")) || "video".equals(data.get("call_type"))
                                    || "video".equals(data.get("mode")) ? "video" : "audio")
                    .put("threadType", threadType)
                    .put("threadId", threadId)
                    .put("dismissed", readBefore)
                    .put("groupTitle", clean(data.get("group_title"), "Група", 140))
                    .put("targetUrl", SharedPolicy.notificationPushRoute(kind, targetUrl,
                            value(data, "notification_open_url", 2048)))
                    .put("status", "")
                    .put("title", title)
                    .put("body", clean(data.get("body"), call
                            ? "Вхідний дзвінок" : "Нове сповіщення", 700))
                    .put("createdAt", now)
                    .put("expiresAt", expiresAt)
                    .put("notificationId", key.hashCode() & Integer.MAX_VALUE)
                    .put("silent", "1".equals(data.get("silent")) || "true".equalsIgnoreCase(data.get("silent")));
            kept.put(event);
            // The Event is built from the same JSON that was saved, so callers see exactly the
            // stored values.
            return save(c, kept) ? new Event(event) : null;
        } catch (Exception ignored) {
            return null;
        }
        }
    }

    /**
     * Lets only one caller raise the first alert for an event: true is returned only when the
     * entry was valid, not yet flagged alerted, and the flag was committed.
     */
    static boolean claimInitialAlert(Context c, String key) {
        synchronized (SharedPush.LOCK) {
            if (getValid(c, key) == null) {
                return false;
            }
            JSONArray values = read(c);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null || !key.equals(value.optString("key"))) {
                    continue;
                }
                if (value.optBoolean("alerted")) {
                    return false;
                }
                try {
                    value.put("alerted", true);
                } catch (JSONException e) {
                    return false;
                }
                return save(c, values);
            }
            return false;
        }
    }

    /**
     * Removes the entry with this key and cancels its notification whether or not it is still
     * valid; with a null key nothing matches, but null slots are still dropped and the list
     * resaved.
     */
    public static void cancelKey(Context c, String key) {
        synchronized (SharedPush.LOCK) {
            JSONArray kept = new JSONArray();
            JSONArray values = read(c);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) {
                    continue;
                }
                if (key != null && key.equals(value.optString("key"))) {
                    cancel(c, value.optInt("notificationId"));
                } else {
                    kept.put(value);
                }
            }
            save(c, kept);
        }
    }

    /**
     * Marks a non-call event dismissed; the notification is cancelled only after the flag is
     * committed, so a failed write leaves it visible.
     */
    public static void dismiss(Context c, String key) {
        synchronized (SharedPush.LOCK) {
            Event event = getValid(c, key);
            if (event == null || "call".equals(event.kind)) {
                return;
            }
            JSONArray values = read(c);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null || !key.equals(value.optString("key"))) {
                    continue;
                }
                try {
                    value.put("dismissed", true);
                } catch (JSONException ignored) {
                    return;
                }
                if (save(c, values)) {
                    cancel(c, event.notificationId);
                }
                return;
            }
        }
    }

    /**
     * Removes every stored event for this call id, recipient and installation, cancelling their
     * notifications, then records the id as ended.
     */
    public static void cancelCall(Context c, String callId, long recipientId, String installation) {
        synchronized (SharedPush.LOCK) {
        if (callId == null || !callId.matches("[a-f0-9]{32}")) {
            return;
        }
        if (!SharedPush.matches(c, Long.toString(recipientId), installation)) {
            return;
        }
        JSONArray values = read(c);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) {
                continue;
            }
            if (callId.equals(value.optString("callId"))
                    && recipientId == value.optLong("recipient")
                    && installation.equals(value.optString("installation"))) {
                cancel(c, value.optInt("notificationId"));
            } else {
                kept.put(value);
            }
        }
        save(c, kept);
        // Remember ended calls for a short while so late pushes for them are ignored.
        try {
            // Ended ids map to a deadline five minutes ahead; expired ones are removed first, then
            // keys are removed in the order the iterator yields them until there is room for one
            // more.
            JSONObject ended = new JSONObject(prefs(c).getString("ended", "{}"));
            long now = System.currentTimeMillis();
            ArrayList<String> remove = new ArrayList<>();
            Iterator<String> iterator = ended.keys();
            while (iterator.hasNext()) {
                String item = iterator.next();
                if (ended.optLong(item) < now) {
                    remove.add(item);
                }
            }
            for (String item : remove) {
                ended.remove(item);
            }
            while (ended.length() >= LIMIT) {
                Iterator<String> oldest = ended.keys();
                if (!oldest.hasNext()) {
                    break;
                }
                ended.remove(oldest.next());
            }
            ended.put(callId, now + 300_000L);
            prefs(c).edit().putString("ended", ended.toString()).commit();
        } catch (JSONException ignored) {
        }
        }
    }

    /**
     * True while the stored deadline is in the future; an unknown id reads as 0 and a corrupt map
     * as not ended.
     */
    private static boolean ended(Context c, String callId) {
        try {
            JSONObject values = new JSONObject(prefs(c).getString("ended", "{}"));
            return values.optLong(callId) > System.currentTimeMillis();
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Cancels the notification of every stored event before wiping the whole preferences file,
     * which also drops watermarks and ended call ids.
     */
    public static void clear(Context c) {
        synchronized (SharedPush.LOCK) {
            JSONArray values = read(c);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null) {
                    cancel(c, value.optInt("notificationId"));
                }
            }
            prefs(c).edit().clear().commit();
        }
    }

    /**
     * Handles a mark-read action: dismisses every valid stored message for the same recipient,
     * installation and generation that readCovers places under the read point, and records a read
     * watermark for the thread. Runs inside actionStatus's lock.
     */
    private static void dismissRead(Context c, Event read) {
        if (!"mark-read".equals(read.action) || !SharedActionPolicy.messageTarget(
                read.kind, read.senderId, read.threadType, read.threadId, read.messageId)) {
            return;
        }
        JSONArray values = read(c);
        ArrayList<Integer> cancelled = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) {
                continue;
            }
            Event item = new Event(value);
            if (!valid(c, item) || !"message".equals(item.kind)
                    || item.recipient != read.recipient
                    || item.bindingGeneration != read.bindingGeneration
                    || !item.installation.equals(read.installation)
                    || !SharedActionPolicy.readCovers(read.threadType, read.threadId,
                    read.messageId, item.threadType, item.threadId, item.messageId)) {
                continue;
            }
            try {
                value.put("dismissed", true);
                // Only the event the action came from gets status read; the others are just
                // dismissed.
                if (item.key.equals(read.key)) {
                    value.put("status", "read");
                }
                cancelled.add(item.notificationId);
            } catch (JSONException ignored) {
            }
        }

        JSONArray marks = readWatermarks(c);
        JSONArray nextMarks = new JSONArray();
        long now = System.currentTimeMillis();
        // Older watermarks for the same thread are merged, keeping the highest message id.
        // Example: reading message 100 where thread 7 already had 120 stores 120, so the mark
        // never moves back.
        long through = read.messageId;
        for (int i = 0; i < marks.length(); i++) {
            JSONObject object = marks.optJSONObject(i);
            if (object == null) {
                continue;
            }
            SharedActionPolicy.ReadWatermark mark = watermark(object);
            if (!mark.validFor(read.recipient, read.installation,
                    read.bindingGeneration, now)) {
                continue;
            }
            if (read.threadType.equals(mark.type) && read.threadId == mark.thread) {
                through = Math.max(through, mark.through);
            } else {
                nextMarks.put(object);
            }
        }
        // Trimmed before the new mark is added, so at most LIMIT remain.
        while (nextMarks.length() >= LIMIT) {
            nextMarks.remove(0);
        }
        try {
            nextMarks.put(new JSONObject()
                    .put("recipient", read.recipient)
                    .put("installation", read.installation)
                    .put("bindingGeneration", read.bindingGeneration)
                    .put("threadType", read.threadType)
                    .put("threadId", read.threadId)
                    .put("messageId", through)
                    .put("createdAt", now)
                    .put("expiresAt", now + 86_400_000L));
        } catch (JSONException e) {
            return;
        }

        // Events and watermarks commit together, and notifications are cancelled only if that
        // commit succeeds.
        if (prefs(c).edit()
                .putString("events", values.toString())
                .putString("readWatermarks", nextMarks.toString())
                .commit()) {
            for (int id : cancelled) {
                cancel(c, id);
            }
        }
    }

    /**
     * Marks an event's reply as sent, but only for a valid event whose action record is a running
     * reply with the same nonce and a body SharedActionPolicy.reply accepts. The event is saved
     * before the record moves to sent and the status is rendered, and false is returned if the key
     * matched nothing or the save failed.
     */
    static boolean completeReply(Context c, String key, String nonce) {
        synchronized (SharedPush.LOCK) {
            Event event = getValid(c, key);
            SharedActionStore.Record record = SharedActionStore.get(c, key);
            if (event == null || record == null
                    || !"running".equals(record.state)
                    || !"reply".equals(record.action)
                    || !record.nonce.equals(nonce)
                    || !SharedActionPolicy.reply(record.body)) {
                return false;
            }
            JSONArray values = read(c);
            boolean changed = false;
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null || !key.equals(value.optString("key"))) {
                    continue;
                }
                try {
                    value.put("status", "sent")
                            .put("action", "reply")
                            .put("replyBody", record.body)
                            .put("replyAt", System.currentTimeMillis());
                    changed = true;
                } catch (JSONException e) {
                    return false;
                }
            }
            if (!changed || !save(c, values)) {
                return false;
            }
            SharedActionStore.state(c, key, "sent");
            SharedPush.renderStatus(c, key);
            return true;
        }
    }

    public static void actionStatus(Context c, String key, String status) {
        actionStatus(c, key, status, "");
    }

    public static void actionStatus(Context c, String key, String status, String action) {
        synchronized (SharedPush.LOCK) {
        // Unknown statuses are ignored so only this fixed set is ever stored.
        if (!Arrays.asList("sending", "sent", "read", "error", "uncertain",
                "declined", "call_ended", "invalid_input", "action_expired").contains(status)) {
            return;
        }
        Event current = getValid(c, key);
        if (current == null) {
            return;
        }
        // read and the two call statuses go to their own handlers and do not store the status
        // string.
        if ("read".equals(status)) {
            dismissRead(c, current);
            return;
        }
        if ("declined".equals(status) || "call_ended".equals(status)) {
            // For an event without a 32-char hex call id, cancelCall returns at once and nothing
            // changes.
            cancelCall(c, current.callId, current.recipient, current.installation);
            return;
        }
        JSONArray values = read(c);
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null || !key.equals(value.optString("key"))) {
                continue;
            }
            try {
                value.put("status", status);
                // The action is recorded only when SharedActionPolicy.messageAction accepts it or
                // it is call-decline; the status is set either way.
                if (SharedActionPolicy.messageAction(action)
                        || "call-decline".equals(action)) {
                    value.put("action", action);
                }
            } catch (JSONException ignored) {
            }
        }
        // The status is rendered only after the new state is committed.
        if (save(c, values)) {
            SharedPush.renderStatus(c, key);
        }
        }
    }

    /**
     * NotificationManager.cancel matches both tag and id, so only notifications posted under this
     * tag are removed.
     */
    private static void cancel(Context c, int id) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel("belravia-shared", id);
        }
    }

    /**
     * Anything unparsable, null, zero or negative becomes 0, so callers test for < 1 or > 0 to
     * mean missing.
     */
    private static long number(String value) {
        try {
            long parsed = Long.parseLong(value);
            return parsed > 0 ? parsed : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String value(Map<String, String> data, String key, int max) {
        return clean(data.get(key), "", max);
    }

    private static String clean(String value, String fallback, int max) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String clean = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /**
     * Read-only snapshot of one stored entry; changes are made to the JSON in storage, never
     * through this object.
     */
    public static final class Event {
        public final String key;
        public final String kind;
        public final String installation;
        public final String senderName;
        public final String avatarUrl;
        public final String callId;
        public final String callType;
        public final String targetUrl;
        public final String status;
        public final String title;
        public final String body;
        public final String artType;
        public final String replyBody;
        public final long replyAt;
        public final String action;
        public final boolean dismissed;
        public final String threadType;
        public final String groupTitle;
        public final long threadId;
        public final long recipient;
        public final long bindingGeneration;
        public final long senderId;
        public final long messageId;
        public final long expiresAt;
        public final long createdAt;
        public final int notificationId;
        public final boolean silent;

        /**
         * Missing fields read as empty strings, 0 or false, except callType, which defaults to
         * audio, and threadType, which defaults to direct.
         */
        private Event(JSONObject o) {
            key = o.optString("key");
            kind = o.optString("kind");
            installation = o.optString("installation");
            senderName = o.optString("senderName");
            avatarUrl = o.optString("avatarUrl");
            callId = o.optString("callId");
            callType = o.optString("callType", "audio");
            targetUrl = o.optString("targetUrl");
            status = o.optString("status");
            title = o.optString("title");
            body = o.optString("body");
            artType = o.optString("artType");
            replyBody = o.optString("replyBody");
            replyAt = o.optLong("replyAt");
            action = o.optString("action");
            dismissed = o.optBoolean("dismissed");
            threadType = o.optString("threadType", "direct");
            groupTitle = o.optString("groupTitle");
            threadId = o.optLong("threadId");
            recipient = o.optLong("recipient");
            bindingGeneration = o.optLong("bindingGeneration");
            senderId = o.optLong("senderId");
            messageId = o.optLong("messageId");
            expiresAt = o.optLong("expiresAt");
            createdAt = o.optLong("createdAt");
            notificationId = o.optInt("notificationId");
            silent = o.optBoolean("silent");
        }
    }
}
