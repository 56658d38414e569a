/*
 * Keeps inbox list state (query, unread filter, page, scroll position and rows as JSON text) in
 * memory, keyed by account and session epoch, with at most eight entries. get and put each require
 * a signed-in user whose stored userId and current session match the account and epoch. They also
 * require that the entry was created under the current SessionCoordinator instance. When any check
 * fails, get returns null and put stores nothing.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

import org.json.JSONArray;

final class NativeMailInboxState {
    private static final int MAX_ENTRIES = 8;
    private static final int MAX_RETAINED_ROWS = 1_000;
    /**
     * With access order set to true, every get moves its entry to the tail, so the head is always
     * the least recently used entry.
     */
    private static final LinkedHashMap<String, State> saved = new LinkedHashMap<>(8, 0.75f, true);

    static final class State {
        final String query;
        final int page;
        final String rows;
        final boolean more;
        final int scroll;
        final boolean unread;
        final boolean rowsRetained;
        /**
         * Captured when the state is built. A state made under an earlier session object is
         * refused by both get and put.
         */
        final SessionCoordinator owner = Api.session;

        State(String query, boolean unread, int page, boolean more, int scroll,
              JSONArray rows) {
            this.query = query == null ? "" : query;
            this.unread = unread;
            int safePage = Math.max(1, page);
            int safeScroll = Math.max(0, scroll);
            JSONArray safeRows = rows != null ? rows : new JSONArray();
            // A list of more than 1000 rows is not kept. It is stored as "[]" with page 1, no
            // further pages and scroll 0; for example, 1001 rows reset all four fields.
            rowsRetained = safeRows.length() <= MAX_RETAINED_ROWS;
            this.page = rowsRetained ? safePage : 1;
            this.more = rowsRetained && more;
            this.scroll = rowsRetained ? safeScroll : 0;
            this.rows = rowsRetained ? safeRows.toString() : "[]";
        }
    }

    private static String key(int account, long epoch) {
        return account + ":" + epoch;
    }

    static synchronized void clear() {
        saved.clear();
    }

    static synchronized State get(int account, long epoch) {
        SharedPreferences prefs = Api.prefs;
        SessionCoordinator session = Api.session;
        if (account <= 0 || prefs == null || session == null
            || !prefs.getBoolean("signedIn", false)
            || prefs.getInt("userId", 0) != account
            || session.account() != account || session.epoch() != epoch) return null;
        State state = saved.get(key(account, epoch));
        return state != null && state.owner == session ? state : null;
    }

    static synchronized void put(int account, long epoch, State state) {
        SharedPreferences prefs = Api.prefs;
        SessionCoordinator session = Api.session;
        if (account <= 0 || prefs == null || session == null
            || !prefs.getBoolean("signedIn", false)
            || prefs.getInt("userId", 0) != account
            || session.account() != account || session.epoch() != epoch
            || state == null || state.owner != session) return;
        saved.put(key(account, epoch), state);
        while (saved.size() > MAX_ENTRIES) saved.remove(saved.keySet().iterator().next());
    }
}
