/*
 * Filters chat, message, change and send-receipt JSON so that only records tied to the signed-in
 * account and one exact peer get through. messages and changes build new arrays and never throw on
 * null input. receipt also requires that the request id matches and that the account sent the
 * message.
 */
package eu.belravia.nativeapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversation predicates that keep only data belonging to the signed account
 * and one exact peer.
 */
final class NativeMailScope {
    /**
     * Both keys must be present, so a missing myId cannot count as 0. Any account id of 0 or less
     * is rejected.
     */
    static boolean chat(JSONObject chat, int accountId, int peerId) {
        return chat != null && accountId > 0
            && chat.has("myId") && chat.has("peerId")
            && chat.optInt("myId") == accountId
            && chat.optInt("peerId") == peerId;
    }

    static boolean message(JSONObject message, int accountId, int peerId) {
        // A message must have a positive id and two distinct positive participants. It is then
        // accepted in either direction between the account and the peer.
        if (message == null || message.optInt("id") <= 0 || accountId <= 0 || peerId <= 0 || accountId == peerId) {
            return false;
        }
        int sender = NativeMailPolicy.sender(message);
        int recipient = NativeMailPolicy.recipient(message);
        return (sender == accountId && recipient == peerId) || (sender == peerId && recipient == accountId);
    }

    static JSONArray messages(JSONArray candidates, int accountId, int peerId) {
        JSONArray accepted = new JSONArray();
        if (candidates == null) return accepted;
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject message = candidates.optJSONObject(index);
            if (message(message, accountId, peerId)) accepted.put(message);
        }
        return accepted;
    }

    /**
     * A change needs a positive id. Erase actions are accepted without an embedded message; any
     * other change must embed an in-scope message with the same id.
     */
    static JSONArray changes(JSONArray candidates, int accountId, int peerId) {
        JSONArray accepted = new JSONArray();
        if (candidates == null) return accepted;
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject change = candidates.optJSONObject(index);
            if (change == null || change.optInt("id") <= 0) continue;
            JSONObject message = change.optJSONObject("message");
            if ("erase".equals(change.optString("action"))
                || (message(message, accountId, peerId) && change.optInt("id") == message.optInt("id"))) {
                accepted.put(change);
            }
        }
        return accepted;
    }

    /**
     * Requires ok, a non-empty request id that equals the echoed one, and an in-scope message
     * whose sender is the account itself.
     */
    static boolean receipt(JSONObject result, String requestId, int accountId, int peerId) {
        JSONObject message = result == null ? null : result.optJSONObject("message");
        return result != null && result.optBoolean("ok")
            && requestId != null && !requestId.isEmpty()
            && requestId.equals(result.optString("requestId"))
            && message(message, accountId, peerId)
            && NativeMailPolicy.sender(message) == accountId;
    }
}
