package eu.belravia.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last notification action of each push event in private preferences, so a retry sends
 * the same action with the same nonce. Callers hold SharedPush.LOCK for read-modify-write.
 */
final class SharedActionStore {
    private static final String PREFS = "shared-push-actions-v1";

    private SharedActionStore() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void clear(Context c) {
        prefs(c).edit().clear().commit();
    }

    /** Null when nothing is stored for the key or the stored value does not parse. */
    static Record get(Context c, String key) {
        if (key == null) return null;
        try {
            String value = prefs(c).getString(key, null);
            return value == null ? null : new Record(new JSONObject(value));
        } catch (JSONException e) {
            return null;
        }
    }

    /** True only once the record is on disk. */
    static boolean put(Context c, String key, Record record) {
        try {
            return prefs(c).edit().putString(key, new JSONObject()
                    .put("state", record.state).put("action", record.action)
                    .put("nonce", record.nonce).put("body", record.body)
                    .toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    static void state(Context c, String key, String state) {
        Record record = get(c, key);
        if (record == null) return;
        record.state = state;
        put(c, key, record);
    }

    static final class Record {
        String state;
        String action;
        String nonce;
        String body;

        Record(String state, String action, String nonce, String body) {
            this.state = state;
            this.action = action;
            this.nonce = nonce;
            this.body = body;
        }

        private Record(JSONObject o) {
            this(o.optString("state"), o.optString("action"), o.optString("nonce"),
                    o.optString("body"));
        }
    }
}
