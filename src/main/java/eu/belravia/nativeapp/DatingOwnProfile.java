/*
 * Reads the account's own Dating profile and formats it for display. Every numeric read goes
 * through integer(), which yields -1 for missing, non-integer or out-of-range values. Each
 * formatter returns "" for a null profile. owned() returns the profile only when its id equals a
 * positive session user, so passing its result to the other helpers gives empty output for anyone
 * else's profile.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;

/** Normalizes the account's own Dating profile object. */
final class DatingOwnProfile {
    private DatingOwnProfile() {}
    static int integer(Object value, int minimum, int maximum) {
        // Only Integer or Long pass, so "5" or a Double such as 5.0 yield -1. The range is checked
        // on the long before narrowing, so 3000000000 yields -1 rather than a wrapped int.
        if (!(value instanceof Integer) && !(value instanceof Long)) return -1;
        long number = ((Number) value).longValue();
        return number < minimum || number > maximum ? -1 : (int) number;
    }
    static int id(JSONObject profile) { return profile == null ? -1 : integer(profile.opt("id"), 1, Integer.MAX_VALUE); }
    static JSONObject owned(JSONObject data, int sessionUser) {
        JSONObject own = data == null ? null : data.optJSONObject("own");
        return sessionUser > 0 && id(own) == sessionUser ? own : null;
    }
    static int completion(JSONObject own) { return own == null ? -1 : integer(own.opt("completion"), 0, 100); }
    static String summary(JSONObject own) {
        if (own == null) return "";
        int value = completion(own); String result = value < 0 ? "" : value + "% заповнено";
        // "enabled" must be a real Boolean. For example, completion 80 with enabled false gives
        // "80% заповнено · Анкету приховано", and a missing flag leaves only the percentage.
        if (own.opt("enabled") instanceof Boolean && !own.optBoolean("enabled")) result += (result.isEmpty() ? "" : " · ") + "Анкету приховано";
        return result;
    }
    static String allowance(JSONObject own) {
        if (own == null) return "";
        int count = integer(own.opt("photoCount"), 0, Integer.MAX_VALUE), limit = integer(own.opt("photoLimit"), 1, Integer.MAX_VALUE);
        // The limit's minimum of 1 turns a zero limit into -1, which blocks the text. Count 6 with
        // limit 6 gives "6 із 6".
        return count < 0 || limit <= 0 ? "" : count + " із " + limit;
    }
    static boolean full(JSONObject own) {
        int count = own == null ? -1 : integer(own.opt("photoCount"), 0, Integer.MAX_VALUE), limit = own == null ? -1 : integer(own.opt("photoLimit"), 1, Integer.MAX_VALUE);
        // A count above the limit also counts as full.
        return count >= 0 && limit > 0 && count >= limit;
    }
    static String location(JSONObject own) {
        // A missing or non-Boolean flag gives "" rather than either message.
        if (own == null || !(own.opt("hasLocation") instanceof Boolean)) return "";
        return own.optBoolean("hasLocation") ? "Місце визначене. Радіус використовує збережене місце." : "Місце ще не визначене. Радіус не обмежує відстань до анкет.";
    }
}
