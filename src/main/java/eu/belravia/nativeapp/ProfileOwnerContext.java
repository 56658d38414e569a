/*
 * Finds the single user whose profile a screen shows by walking its JSON nodes, and builds a key
 * from the account and that user. scan returns the agreed positive id, or 0 when no header
 * appears. It returns -1 for a header without a usable id, for conflicting ids, or for nesting
 * past 20 levels. owner reports -1 as 0.
 */
package eu.belravia.nativeapp;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileOwnerContext {
    static int owner(JSONArray screen, int account) {
        return Math.max(0, scan(screen, account, 0));
    }

    private static int scan(JSONArray nodes, int account, int depth) {
        if (nodes == null) return 0;
        if (depth > 20) return -1;
        int peer = 0;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) continue;
            String layout = node.optString("layout");
            int candidate = 0;
            if (layout.equals("profileHeader") || layout.equals("cabinetHeader")
                    || node.optString("type").equals("profileHeader")) {
                JSONObject style = node.optJSONObject("avatarStyle");
                Object rawId = style == null ? null : style.opt("userId");
                // Only integral JSON numbers count, and a cabinet header must carry the account's
                // own id.
                if (rawId instanceof Integer || rawId instanceof Long) {
                    long value = ((Number) rawId).longValue();
                    if (value > 0 && value <= Integer.MAX_VALUE
                            && (!layout.equals("cabinetHeader") || value == account)) {
                        candidate = (int) value;
                    }
                }
                if (candidate == 0) return -1;
            } else if (node.optString("type").equals("card") && layout.equals("flat")) {
                candidate = scan(node.optJSONArray("children"), account, depth + 1);
            }
            if (candidate < 0) return -1;
            if (candidate > 0) {
                // Headers with ids 7 and 7 give 7; ids 7 and 9 give -1, which owner turns into 0.
                if (peer > 0 && peer != candidate) return -1;
                peer = candidate;
            }
        }
        return peer;
    }

    static String key(int account, int owner) {
        return account > 0 && owner > 0
                ? "account:" + account + ":peer:" + owner : "";
    }
}
