/*
 * Separates friendship controls from a JSON node tree: a form counts when it carries one of four
 * known actions and a positive target id that fits in an int, and a card or row counts when its
 * children are only such forms, similar groups, text and headings. The constructor sends each
 * top-level object through split, which appends matching nodes to primary as a side effect and
 * returns what is left for other. Both arrays are therefore complete once construction ends.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProfileFriendControls {
    /**
     * Action values that mark a form as a friendship control; any other action makes friendship
     * return false.
     */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "profile_friend_request", "profile_friend_accept",
            "profile_friend_decline", "profile_friend_cancel"
    ));
    /**
     * Filled in tree-walk order by split; other holds the pruned top-level nodes, and fully moved
     * nodes are left out of it.
     */
    final JSONArray primary = new JSONArray();
    final JSONArray other = new JSONArray();

    NativeProfileFriendControls(JSONArray source) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            JSONObject node = source.optJSONObject(i);
            if (node == null) continue;
            JSONObject rest = split(node, 0);
            if (rest != null) other.put(rest);
        }
    }

    /**
     * Reads only fields whose value is a String, and a later field with the same name overwrites
     * an earlier one. If either field is missing, its empty default fails the checks below.
     */
    boolean friendship(JSONObject node) {
        if (!"form".equals(node.optString("type"))) return false;
        JSONArray fields = node.optJSONArray("fields");
        if (fields == null) return false;
        String action = "";
        String target = "";
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null || !(f.opt("value") instanceof String)) continue;
            String name = f.optString("name");
            if (name.equals("action")) action = (String) f.opt("value");
            if (name.equals("target_id")) target = (String) f.opt("value");
        }
        // The pattern allows 1 to 10 digits with no leading zero, so "2147483648" passes it but
        // fails the bound below, while "2147483647" is accepted.
        if (!ACTIONS.contains(action) || !target.matches("[1-9][0-9]{0,9}")) return false;
        try {
            return Long.parseLong(target) <= 2147483647L;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * True only when every child is a friendship form, a nested group, text or heading, and at
     * least one friendship form appears somewhere. For example, card[heading, form] is true and
     * card[heading] is false. A null or non-object child rejects the whole group.
     */
    boolean contextualGroup(JSONObject node, int depth) {
        if (depth > 24
                || !Arrays.asList("card", "row").contains(node.optString("type"))) return false;
        JSONArray children = node.optJSONArray("children");
        if (children == null) return false;
        boolean friendship = false;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child == null) return false;
            if (friendship(child)) {
                friendship = true;
            } else if (contextualGroup(child, depth + 1)) {
                friendship = true;
            } else if (!Arrays.asList("text", "heading").contains(
                    child.optString("type"))) {
                return false;
            }
        }
        return friendship;
    }

    /**
     * Returns null when the node moved to primary, the same instance when nothing inside changed,
     * or a copy with pruned children. Beyond depth 24 the node is returned untouched.
     */
    JSONObject split(JSONObject node, int depth) {
        if (depth > 24) return node;
        if (friendship(node)) {
            primary.put(node);
            return null;
        }
        if (contextualGroup(node, depth)) {
            primary.put(node);
            return null;
        }
        JSONArray children = node.optJSONArray("children");
        if (children == null) return node;
        JSONArray remaining = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < children.length(); i++) {
            Object raw = children.opt(i);
            if (!(raw instanceof JSONObject)) {
                remaining.put(raw);
                continue;
            }
            JSONObject kept = split((JSONObject) raw, depth + 1);
            // Comparing identity catches both a removed child (null) and a child replaced by a
            // pruned copy.
            changed |= kept != raw;
            if (kept != null) remaining.put(kept);
        }
        if (!changed) return node;
        // An emptied card, row or details is dropped entirely; any other type is kept with an
        // empty children array.
        if (remaining.length() == 0 && Arrays.asList("card", "row", "details")
                .contains(node.optString("type"))) return null;
        try {
            // The string round-trip builds a separate object, so the source node, which primary
            // may still reference elsewhere, keeps its children; on a parse failure the unpruned
            // node is returned.
            return new JSONObject(node.toString()).put("children", remaining);
        } catch (JSONException ignored) {
            return node;
        }
    }
}
