/*
 * Maps a JSON preview reply into HomePreviewData. Error, redirect and version replies are resolved
 * to a status first; otherwise the items of the section named by kind become Rows, with field
 * names chosen per kind, and then go to HomePreviewData.select.
 */
package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomePreviewJson {
  static HomePreviewData parse(JSONObject root, String kind, String origin) {
    if (root == null) return HomePreviewData.unavailable(HomePreviewData.Status.UNSUPPORTED);
    // A present "ok" must be a real boolean: a string "true" gives UNSUPPORTED and false gives
    // ERROR. An absent "ok" is allowed.
    if (root.has("ok")) {
      if (!(root.opt("ok") instanceof Boolean)) {
        return HomePreviewData.unavailable(HomePreviewData.Status.UNSUPPORTED);
      }
      if (!root.optBoolean("ok")) {
        return HomePreviewData.unavailable(HomePreviewData.Status.ERROR);
      }
    }
    String redirect = ContentPolicy.plain(root.optString("redirect"));
    if (!redirect.isEmpty()) {
      // A redirect whose text contains "p=login" means sign-in is needed; any other redirect is
      // unsupported.
      return HomePreviewData.unavailable(
          redirect.contains("p=login")
              ? HomePreviewData.Status.SIGN_IN
              : HomePreviewData.Status.UNSUPPORTED);
    }
    JSONObject section = root.optJSONObject(kind);
    // The version must be the integer 1; "1" as a string or 1.0 fails.
    if (section == null || integer(section.opt("version")) != 1) {
      return HomePreviewData.unavailable(HomePreviewData.Status.UNSUPPORTED);
    }
    List<HomePreviewData.Row> rows = null;
    boolean jobs = "jobs".equals(kind);
    boolean publications = "publications".equals(kind);
    JSONArray values = section.optJSONArray("items");
    if (values != null) {
      rows = new ArrayList<>();
      for (int i = 0; i < values.length() && i < 250; i++) {
        JSONObject item = values.optJSONObject(i);
        // A null is kept in place of a non-object entry, so select counts it toward its 250-row
        // scan and then skips it.
        if (item == null) {
          rows.add(null);
          continue;
        }
        List<String> photos = new ArrayList<>();
        JSONArray photoValues = item.optJSONArray("photos");
        if (photoValues != null) {
          // Up to eight photos are read, keeping only string entries.
          for (int p = 0; p < photoValues.length() && p < 8; p++) {
            if (photoValues.opt(p) instanceof String) {
              photos.add(photoValues.optString(p));
            }
          }
        }
        // Publications use "meta" as the place line and "author" as the subtitle, jobs use
        // "salary" and "company", and other kinds use "price" and "typeLabel".
        rows.add(new HomePreviewData.Row(
            integer(item.opt("id")),
            item.optString("title"),
            item.optString(publications ? "meta" : "city"),
            publications ? "" : item.optString("countryLabel"),
            item.optString(jobs ? "salary" : "price"),
            item.optString("pricePeriodLabel"),
            item.optString(jobs ? "company" : publications ? "author" : "typeLabel"),
            item.optString("status"),
            item.optString("route"),
            photos));
      }
    }
    // Jobs carry their mode under "kind", other sections under "mode"; a missing "items" array
    // passes null rows, which select treats as unsupported.
    return HomePreviewData.select(kind, 1, section.optString(jobs ? "kind" : "mode"),
        rows, origin);
  }

  /**
   * Non-integer ids become 0 instead of the -1 used elsewhere.
   */
  private static long integer(Object value) {
    return value instanceof Integer || value instanceof Long
        ? ((Number) value).longValue()
        : 0L;
  }
}
