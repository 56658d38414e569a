/*
 * Accepts a server result as confirming a saved form draft only when it carries the confirmed
 * flag, the account is at least 1, the receipt names the same account and action, and the key
 * equals the scope that FormDraftPolicy.scope rebuilds from the receipt.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;

final class DraftReceipt {
    static boolean acknowledged(JSONObject result, int account, String action, String key) {
        if (!result.optBoolean("nativeDraftConfirmed") || account < 1) return false;
        JSONObject receipt = result.optJSONObject("nativeDraftReceipt");
        // The default of -1 means a receipt without an account never matches, since valid accounts
        // are at least 1.
        return receipt != null && receipt.optInt("account", -1) == account
                && action.equals(receipt.optString("action"))
                && !key.isEmpty()
                && key.equals(FormDraftPolicy.scope(account, action, receipt.optString("scope")));
    }
}
