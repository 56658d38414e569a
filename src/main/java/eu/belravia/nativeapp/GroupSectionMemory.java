/*
 * Remembers the last chosen section for each signed-in account and group in the shared Api.prefs
 * store. It restores or saves only when the account matches the stored userId and the section is
 * in the caller's allowed set. The number helpers turn loosely typed values into ids.
 */
package eu.belravia.nativeapp;

import java.util.Set;

final class GroupSectionMemory {
  /**
   * Only Integer or Long values in 0..Integer.MAX_VALUE pass; anything else, including strings and
   * doubles, gives -1.
   */
  static int nonNegative(Object value) {
    if (!(value instanceof Integer) && !(value instanceof Long)) return -1;
    long number = ((Number) value).longValue();
    return number < 0 || number > Integer.MAX_VALUE ? -1 : (int) number;
  }

  static int positive(Object value) {
    int number = nonNegative(value);
    // Zero and invalid input both become 0, so callers can test for a usable id with > 0.
    return number > 0 ? number : 0;
  }

  static String key(int account, int groupId) {
    // An empty key means "do not store": signed out, a different user, or a non-positive id.
    if (Api.prefs == null || !Api.prefs.getBoolean("signedIn", false)) return "";
    return Api.prefs != null && account > 0 && groupId > 0
        && Api.prefs.getInt("userId", 0) == account
        ? "group-section:" + account + ":" + groupId : "";
  }

  static String restore(int account, int groupId, Set<String> available) {
    if (available == null) return "";
    String storageKey = key(account, groupId);
    if (storageKey.isEmpty()) return "";
    String stored = Api.prefs.getString(storageKey, "");
    // A stored section that is no longer offered is deleted, so it is not tried again.
    if (!available.contains(stored)) {
      Api.prefs.edit().remove(storageKey).apply();
      return "";
    }
    return stored;
  }

  static void save(int account, int groupId, String section, Set<String> available) {
    if (section == null || available == null) return;
    String storageKey = key(account, groupId);
    if (storageKey.isEmpty() || !available.contains(section)) return;
    Api.prefs.edit().putString(storageKey, section).apply();
  }
}
