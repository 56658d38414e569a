/*
 * Remembers the profile section last open for each account and viewed user in Api.prefs, keyed
 * from a context string of the form account:A:peer:P. Sections outside the caller's available set
 * are never saved or returned.
 */
package eu.belravia.nativeapp;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProfileSectionMemory {
    private ProfileSectionMemory() {}

    static String key(String context) {
        if (context == null || Api.prefs == null) return "";
        Matcher match = Pattern.compile("account:([1-9][0-9]{0,9}):peer:"
                + "([1-9][0-9]{0,9})").matcher(context);
        if (!match.matches()) return "";
        try {
            long account = Long.parseLong(match.group(1));
            long peer = Long.parseLong(match.group(2));
            // Up to ten digits can exceed int range, so values are parsed as long and checked; a
            // context for an account other than the stored userId yields no key.
            if (account > Integer.MAX_VALUE || peer > Integer.MAX_VALUE
                    || account != Api.prefs.getInt("userId", 0)) return "";
            return "profile-section:" + account + ":" + peer;
        } catch (Exception ignored) {
            return "";
        }
    }

    static String restore(String context, Set<String> available) {
        String key = key(context);
        if (key.isEmpty()) return "";
        String section = Api.prefs.getString(key, "");
        // A stored section that is no longer offered is also deleted.
        if (!section.isEmpty() && !available.contains(section)) {
            Api.prefs.edit().remove(key).apply();
            return "";
        }
        return section;
    }

    static void save(String context, String section, Set<String> available) {
        String key = key(context);
        if (!key.isEmpty() && available.contains(section)) {
            Api.prefs.edit().putString(key, section).apply();
        }
    }
}
