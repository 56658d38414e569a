/*
 * Keeps notification state as encrypted JSON records in the shared preferences, under one key
 * prefix: dismissal records that suppress repeat notices, action records created for notification
 * buttons, and work records read back as pending actions. Records carry an account and a session
 * id, and current() accepts a record only while that account is signed in and the session id still
 * matches, so clear() invalidates everything by wiping the prefix and issuing a fresh session id.
 * get() and put() capture Api.prefs, Api.session and its epoch before decrypting or encrypting and
 * give up if any changed meanwhile. prune() bounds the record count by age and size.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted phone-scoped local dismissal memory and its session-bound public action vocabulary. */
final class NotificationStore {
    /**
     * Every stored key starts with this prefix, which is how clear() and prune() find them; ids
     * passed to get() and put() leave it out.
     */
    private static final String PREFIX = "nativeNotification:";

    static synchronized void remove(String key) {
        Api.prefs.edit().remove(PREFIX + key).commit();
    }

    static synchronized void clear() {
        SharedPreferences.Editor edit = Api.prefs.edit();
        for (String key: Api.prefs.getAll().keySet()) if (key.startsWith(PREFIX)) edit.remove(key);
        // The new random session id goes out in the same commit, so a record that still carries
        // the previous id fails current().
        edit.putString(PREFIX + "session", UUID.randomUUID().toString()).commit();
    }

    /**
     * Copies the notice fields (a missing one becomes 0 or an empty string), the stored csrf value
     * and the creation time into an encrypted action:<uuid> record, and returns that uuid. The
     * record is not stamped, so its account and session are whatever the notice carried.
     */
    static synchronized String action(JSONObject notice, String action) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject action_ = new JSONObject().put("account", notice.optInt("account"))
            .put("session", notice.optString("session")).put("key", notice.optString("key")).put("action", action)
            .put("peer", notice.optInt("peer")).put("through", notice.optLong("through"))
            .put("notificationId", notice.optInt("notificationId"))
            .put("csrf", Api.prefs.getString("csrf", "")).put("created", System.currentTimeMillis());
        // put() throws if the account context changed during encryption, so no id is returned for
        // a record that was not written.
        put("action:" + id, action_);
        return id;
    }

    static synchronized void dismissed(JSONObject notice) throws Exception {
        // Notices from another account or an older session leave no dismissal behind.
        if (!current(notice)) return;
        // sourceKey wins over key when present.
        String key = notice.optString("sourceKey", notice.optString("key"));
        if (key.isEmpty()) return;
        JSONObject old = get("dismiss:" + key);
        // The stored mark never moves backwards: an old mark of 50 and a notice at 30 keep 50.
        long through = Math.max(notice.optLong("through"), old == null ? 0L : old.optLong("through"));
        // stamp() adds the current account and session and throws IllegalArgumentException when
        // nobody is signed in.
        put("dismiss:" + key, stamp(new JSONObject().put("through", through)
            .put("created", System.currentTimeMillis())));
    }

    static synchronized boolean wasDismissed(String key, long through) {
        JSONObject value = get("dismiss:" + key);
        // Keys starting with "e:" stay suppressed whatever the value; other keys only when through
        // is positive and not past the mark. With a mark of 50, through 40 is suppressed, while 60
        // and 0 are not.
        return current(value) && (key.startsWith("e:")
            || (through > 0 && through <= value.optLong("through")));
    }

    /** Keeps encrypted state bounded. */
    static synchronized void prune() {
        // The cutoff is one day before now.
        long now = System.currentTimeMillis(), cutoff = now - 24L * 60 * 60 * 1000;
        android.content.SharedPreferences.Editor edit = Api.prefs.edit();
        for (String key: new ArrayList<>(Api.prefs.getAll().keySet())) {
            if (key.startsWith(PREFIX + "dismiss:")) {
                JSONObject value = get(key.substring(PREFIX.length()));
                // Dismissals go when they no longer match the current account and session, or were
                // created more than seven days ago (the one-day cutoff minus six more days).
                if (!current(value) || value.optLong("created") < cutoff - 6L * 24 * 60 * 60 * 1000)
                    edit.remove(key);
            } else if (key.startsWith(PREFIX + "action:")) {
                JSONObject value = get(key.substring(PREFIX.length()));
                // Action records go when unreadable, or when older than a day and no notice:<key>
                // record exists for them.
                if (value == null || (value.optLong("created") < cutoff
                        && get("notice:" + value.optString("key")) == null)) edit.remove(key);
            } else if (key.startsWith(PREFIX + "work:")) {
                JSONObject value = get(key.substring(PREFIX.length()));
                // Work records go only once done and completed over a day ago; unreadable work
                // records are left alone.
                if (value != null && value.optString("status").equals("done")
                        && value.optLong("completed") < cutoff) edit.remove(key);
            }
        }
        java.util.List<String> dismissals = new ArrayList<>();
        for (String key: Api.prefs.getAll().keySet()) if (key.startsWith(PREFIX + "dismiss:")) dismissals.add(key);
        // Orders dismissals oldest first by creation time, with unreadable ones counting as 0, so
        // the loop below drops the oldest until 256 remain.
        dismissals.sort((a, b) -> {
            JSONObject left = get(a.substring(PREFIX.length())), right = get(b.substring(PREFIX.length()));
            return Long.compare(left == null ? 0 : left.optLong("created"),
                right == null ? 0 : right.optLong("created"));
        });
        while (dismissals.size() > 256) edit.remove(dismissals.remove(0));
        // All removals are applied together and asynchronously.
        edit.apply();
    }

    /**
     * Returns work ids without the prefix, for current records whose mode is action and whose
     * status is pending.
     */
    static synchronized java.util.List<String> pendingActions() {
        java.util.List<String> result = new ArrayList<>();
        for (String key: Api.prefs.getAll().keySet()) {
            if (!key.startsWith(PREFIX + "work:")) continue;
            JSONObject value = get(key.substring(PREFIX.length()));
            if (current(value) && value.optString("mode").equals("action")
                    && value.optString("status").equals("pending"))
                result.add(key.substring((PREFIX + "work:").length()));
        }
        return result;
    }

    /** Local suppression is meaningful only for the currently selected phone account/session. */
    static boolean current(JSONObject value) {
        // Requires a signed-in state, notifications not turned off (enabled by default), a
        // positive userId equal to the record account, and a non-empty session equal to session(),
        // which may create one on first use.
        SharedPreferences prefs = Api.prefs;
        if (value == null || prefs == null || !prefs.getBoolean("signedIn", false)
                || !prefs.getBoolean("notificationsEnabled", true)) return false;
        int account = prefs.getInt("userId", 0);
        if (account <= 0 || value.optInt("account") != account) return false;
        String stored = value.optString("session");
        return !stored.isEmpty() && stored.equals(session());
    }

    /**
     * Every failure, including a bad id, missing context, decryption or JSON error, or a context
     * change, yields null.
     */
    static synchronized JSONObject get(String id) {
        try {
            // Re-check the Api fields after decryption so a value read in one account
            // context is not returned once that context has changed.
            final android.content.SharedPreferences initialPrefs = Api.prefs;
            final SessionCoordinator initialSession = Api.session;
            if (id == null || id.isEmpty() || initialPrefs == null || initialSession == null) return null;
            final long epoch = initialSession.epoch();
            String value = initialPrefs.getString(PREFIX + id, "");
            if (value == null || value.isEmpty()) return null;
            final String stored = Api.decrypt(value);
            final JSONObject decoded = new JSONObject(stored);
            // Compared after decryption, so a value read under one account is not returned once
            // prefs, session object or epoch have changed.
            if (Api.prefs != initialPrefs || Api.session != initialSession
                    || epoch != initialSession.epoch()) return null;
            return decoded;
        } catch (Exception x) { return null; }
    }

    /**
     * Throws IOException on missing input, on a context change during encryption, or when the
     * commit fails.
     */
    static synchronized void put(String id, JSONObject value) throws Exception {
        // Read the Api context once and refuse to write if it changed during encryption.
        final android.content.SharedPreferences initialPrefs = Api.prefs;
        final SessionCoordinator initialSession = Api.session;
        if (id == null || value == null || id.isEmpty() || initialPrefs == null
                || initialSession == null) throw new IOException("Не вдалося зберегти дію.");
        final long epoch = initialSession.epoch();
        final String encrypted = Api.encrypt(value.toString());
        if (Api.prefs != initialPrefs || Api.session != initialSession
                || epoch != initialSession.epoch()) throw new IOException("Не вдалося зберегти дію.");
        android.content.SharedPreferences.Editor edit = initialPrefs.edit();
        edit.putString(PREFIX + id, encrypted);
        if (!edit.commit()) throw new IOException("Не вдалося зберегти дію.");
    }

    /** A stable random session id for the stored notification state, replaced by clear(). */
    static synchronized String session() {
        // Creates and commits a new random id when none is stored; if that commit fails the key is
        // removed again and an empty id is returned, which current() and stamp() treat as no
        // session.
        try {
            android.content.SharedPreferences prefs = Api.prefs;
            if (prefs == null) return "";
            String id = prefs.getString(PREFIX + "session", "");
            if (id == null || id.isEmpty()) {
                SharedPreferences.Editor edit = prefs.edit();
                id = UUID.randomUUID().toString();
                edit.putString(PREFIX + "session", id);
                if (!edit.commit()) {
                    SharedPreferences.Editor rollback = prefs.edit();
                    rollback.remove(PREFIX + "session");
                    rollback.apply();
                    return "";
                }
            }
            // If the preferences object was swapped meanwhile, the id belongs to another context
            // and is not returned.
            return Api.prefs == prefs ? id : "";
        } catch (RuntimeException x) { return ""; }
    }

    /**
     * Adds account and session to the given object itself and returns it.
     */
    static JSONObject stamp(JSONObject value) throws JSONException {
        android.content.SharedPreferences prefs = Api.prefs;
        if (value == null || prefs == null || !prefs.getBoolean("signedIn", false))
            throw new IllegalArgumentException("Не вдалося зберегти дію.");
        int account = prefs.getInt("userId", 0); String session = session();
        // The checks run again after session(), which may have written, so a sign-out or account
        // switch in between throws instead of stamping.
        if (account <= 0 || session.isEmpty() || Api.prefs != prefs
                || !prefs.getBoolean("signedIn", false) || prefs.getInt("userId", 0) != account)
            throw new IllegalArgumentException("Не вдалося зберегти дію.");
        return value.put("account", account).put("session", session);
    }
}
