/*
 * Holds the messages of one conversation keyed by ascending id, together with a set of erased ids,
 * and merges server batches into them. merge chooses between the stored and incoming copy by
 * content version. It never clears read or delivered once set, takes reactions from the higher
 * reaction revision, and applies change entries that either erase an id or merge a single message.
 * statuses marks this account's outgoing messages read or delivered up to given ids. The static
 * helpers read fields under camelCase or snake_case names and build day labels, nonces and send
 * fingerprints.
 */
package eu.belravia.nativeapp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMailPolicy {
    /**
     * Sorted by id, so first and last return the lowest and highest ids.
     */
    final TreeMap<Integer, JSONObject> messages = new TreeMap<>();
    /**
     * Once an id is erased here, later merges skip it even if the server sends it again.
     */
    final Set<Integer> erased = new HashSet<>();

    boolean merge(JSONArray incoming, JSONArray changes) {
        boolean changed = false;
        if (incoming != null) for (int index = 0; index < incoming.length(); index++) {
            JSONObject incomingMessage = incoming.optJSONObject(index);
            // Entries that are not objects, or whose id is missing or not positive, are ignored.
            if (incomingMessage == null || incomingMessage.optInt("id") <= 0) continue;
            int id = incomingMessage.optInt("id");
            if (erased.contains(id)) continue;
            JSONObject current = messages.get(id);
            try {
                // An incoming copy wins a tie; an older one loses. For example, current at version
                // 3 and incoming at version 2 keeps current.
                JSONObject selected = current != null && version(incomingMessage) < version(current)
                    ? current : incomingMessage;
                // The chosen object is copied through its string form, so the map never holds the
                // caller's object.
                JSONObject next = new JSONObject(selected.toString());
                if (current != null) {
                    // Read and delivered only ever change from false to true across merges.
                    if (read(current)) next.put("read", true);
                    if (delivered(current)) next.put("delivered", true);
                }
                // Reactions come from the incoming copy when it has them and its revision is not
                // lower. For example, incoming revision 4 against current revision 5 keeps
                // current's reactions.
                JSONObject facts = incomingMessage.has("reactions")
                    && (current == null || incomingMessage.optLong("reactionRevision")
                        >= current.optLong("reactionRevision"))
                    ? incomingMessage : current;
                if (facts != null && facts.has("reactions")) {
                    next.put("reactions", facts.get("reactions"));
                    next.put("reactionRevision", facts.optLong("reactionRevision"));
                }
                // canReact is taken from the incoming copy only when its version is not below the
                // chosen copy's. Otherwise current's value fills the field when it is missing.
                if (incomingMessage.has("canReact")
                    && version(incomingMessage) >= version(next)) {
                    next.put("canReact", incomingMessage.optBoolean("canReact"));
                } else if (current != null && current.has("canReact")
                    && !next.has("canReact")) {
                    next.put("canReact", current.optBoolean("canReact"));
                }
                // A change is detected by comparing the serialized old and new objects.
                if (current == null || !current.toString().equals(next.toString())) changed = true;
                messages.put(id, next);
            } catch (JSONException ignored) {
            }
        }
        // A change without an id reads as id 0.
        if (changes != null) for (int index = 0; index < changes.length(); index++) {
            JSONObject change = changes.optJSONObject(index);
            if (change == null) continue;
            int id = change.optInt("id");
            if ("erase".equals(change.optString("action"))) {
                erased.add(id);
                changed |= messages.remove(id) != null;
            } else {
                JSONObject message = change.optJSONObject("message");
                if (message != null) {
                    JSONArray array = new JSONArray();
                    array.put(message);
                    // A single-message change goes through the same merge, so erased ids and
                    // version rules still apply.
                    changed |= merge(array, null);
                }
            }
        }
        return changed;
    }

    /**
     * Updates stored objects in place, for messages sent by the account only. For example, readId
     * 10 marks every own message with id 10 or lower as read.
     */
    boolean statuses(int account, int readId, int deliveredId) {
        boolean changed = false;
        for (JSONObject message : messages.values()) {
            if (sender(message) != account) continue;
            try {
                int id = message.optInt("id");
                if (id <= readId && !read(message)) {
                    message.put("read", true);
                    changed = true;
                }
                if (id <= deliveredId && !delivered(message)) {
                    message.put("delivered", true);
                    changed = true;
                }
            } catch (JSONException ignored) {
            }
        }
        return changed;
    }

    int first() {
        // An empty conversation gives 0 for both first and last.
        return messages.isEmpty() ? 0 : messages.firstKey();
    }

    int last() {
        return messages.isEmpty() ? 0 : messages.lastKey();
    }

    static int sender(JSONObject message) {
        return message.optInt("senderId", message.optInt("sender_id"));
    }

    static int recipient(JSONObject message) {
        return message.optInt("recipientId", message.optInt("recipient_id"));
    }

    static int version(JSONObject message) {
        return message.optInt("contentVersion", message.optInt("content_version"));
    }

    static boolean deleted(JSONObject message) {
        return MailNulls.deleted(message);
    }

    static boolean read(JSONObject message) {
        // When "read" is absent, the flag falls back to is_read being 1.
        return message.optBoolean("read", message.optInt("is_read") == 1);
    }

    static boolean delivered(JSONObject message) {
        return MailNulls.delivered(message);
    }

    static String time(JSONObject message) {
        return message.optString("time", message.optString("created_at"));
    }

    static String kind(JSONObject message) {
        // Checks kind, then messageKind, then message_kind, and defaults to "text".
        return message.optString("kind", message.optString("messageKind",
            message.optString("message_kind", "text")));
    }

    static String day(JSONObject message) {
        String value = time(message);
        // Takes the first ten characters of the timestamp as the day key; a shorter value gives
        // "".
        return value.length() >= 10 ? value.substring(0, 10) : "";
    }

    static String dayLabel(String key) {
        try {
            // Formats the day with the full Ukrainian month name. A key that fails to parse is
            // returned unchanged.
            return LocalDate.parse(key).format(
                DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("uk")));
        } catch (Exception ignored) {
            return key;
        }
    }

    static boolean unchanged(long submitted, long current, String sent,
                             String now, String sentFile, String nowFile) {
        // A send counts as unchanged only when the counter, the text and the file all match; null
        // equals null.
        return submitted == current
            && Objects.equals(sent, now)
            && Objects.equals(sentFile, nowFile);
    }

    static String nonce() {
        // A random UUID with hyphens removed, giving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String fingerprint(int recipient, String body, boolean priority,
                              JSONObject attachment) {
        // Without an attachment, the media fields become "", "", "", "text" and "0", so text-only
        // sends still fingerprint consistently.
        return SendKey.fingerprint(String.valueOf(recipient), body,
            String.valueOf(priority), attachment == null ? "" : attachment.optString("sha256"),
            attachment == null ? "" : attachment.optString("name"),
            attachment == null ? "" : attachment.optString("mime"),
            attachment == null ? "text" : attachment.optString("messageKind", "text"),
            attachment == null ? "0" : String.valueOf(attachment.optLong("durationMs")));
    }
}
