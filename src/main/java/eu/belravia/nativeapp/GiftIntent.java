/*
 * Ties a gift-send form to the server's reply: key names the per-account entry, acknowledged
 * accepts a response only when its nativeGiftReceipt echoes the account, nonce and submitted
 * fields, and fingerprint hashes the same normalised fields through SendKey. Message text is
 * trimmed and is_private defaults to "0" in both acknowledged and fingerprint, so the two compare
 * the same values.
 */
package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONObject;

final class GiftIntent {
  static String key(int account) {
    // A non-positive account gets an empty key.
    return account > 0 ? "gift-send:" + account : "";
  }

  static boolean acknowledged(
      JSONObject response,
      int account,
      String nonce,
      Map<String, String> fields
  ) {
    // getOrDefault yields null only when a key is present but mapped to null; such maps are
    // rejected rather than compared.
    if (response == null || nonce == null || fields == null || nonce.isEmpty()
        || fields.getOrDefault("target_id", "") == null
        || fields.getOrDefault("gift_code", "") == null
        || fields.getOrDefault("gift_message", "") == null
        || fields.getOrDefault("is_private", "") == null) return false;
    JSONObject receipt = response.optJSONObject("nativeGiftReceipt");
    // The response needs a literal true "ok", a positive integer receipt id, the same integer
    // account and the exact nonce string.
    if (receipt == null || account <= 0 || !Boolean.TRUE.equals(response.opt("ok"))
        || integer(receipt, "id") <= 0 || integer(receipt, "account") != account
        || !nonce.equals(receipt.opt("nonce"))) return false;
    // The receipt must echo every field: target compared as text, gift code exact, trimmed message
    // exact, and is_private against the integer "private", so "1" matches 1 but not true.
    return fields.getOrDefault("target_id", "").equals(String.valueOf(receipt.optInt("target")))
        && fields.getOrDefault("gift_code", "").equals(receipt.optString("gift"))
        && fields.getOrDefault("gift_message", "").trim().equals(
            receipt.optString("message"))
        && integer(receipt, "target") > 0
        && receipt.opt("gift") instanceof String
        && receipt.opt("message") instanceof String
        && fields.getOrDefault("is_private", "0").equals(
            String.valueOf(integer(receipt, "private")));
  }

  static String fingerprint(int account, Map<String, String> fields) {
    if (account <= 0 || fields == null
        || fields.getOrDefault("target_id", "") == null
        || fields.getOrDefault("gift_code", "") == null
        || fields.getOrDefault("gift_message", "") == null
        || fields.getOrDefault("is_private", "") == null) return "";
    return SendKey.fingerprint(
        String.valueOf(account),
        fields.getOrDefault("target_id", ""),
        fields.getOrDefault("gift_code", ""),
        fields.getOrDefault("gift_message", "").trim(),
        fields.getOrDefault("is_private", "0"));
  }

  /**
   * Only Integer or Long JSON values count; strings such as "5" or doubles such as 5.0 give -1,
   * which fails every positive or equality check above.
   */
  private static long integer(JSONObject object, String name) {
    if (object == null || name == null) return -1L;
    Object value = object.opt(name);
    return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1L;
  }
}
