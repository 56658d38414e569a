/*
 * Checks a comment's reaction data from JSON against a fixed list of six emoji and, when every
 * field fits, packs it into a Value that summary turns into display text. Only read in this file
 * builds a Value. summary expects counts to hold an entry for every EMOJI key, as read guarantees.
 */
package eu.belravia.nativeapp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;

import org.json.JSONObject;

final class NativeCommentReactionPolicy {
    /**
     * The order of this list fixes both the key order in counts and the order of the summary text.
     */
    static final List<String> EMOJI = Collections.unmodifiableList(Arrays.asList("\u2764\ufe0f", "\ud83d\ude02", "\ud83d\udc4d", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\udd25"));

    /**
     * In a Value built by read, counts follows EMOJI order, total equals the sum of counts, and
     * own is either empty or a key whose count is positive.
     */
    static final class Value {
        final int total;
        final String own;
        final long revision;
        final LinkedHashMap<String, Integer> counts;

        Value(int total, String own, long revision, LinkedHashMap<String, Integer> counts) {
            this.total = total;
            this.own = own;
            this.revision = revision;
            this.counts = counts;
        }
    }

    // -1 for anything that is not an Integer or Long
    static long integer(Object value) {
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1L;
    }

    // Null unless every known emoji has a count, no unknown keys appear, the counts sum to the total
    // and the user's own reaction (if any) is counted.
    static Value read(JSONObject item) {
        if (item == null) return null;
        long total = integer(item.opt("count"));
        long revision = integer(item.opt("revision"));
        Object ownValue = item.opt("reaction");
        JSONObject breakdown = item.optJSONObject("reactions");
        // Values above Integer.MAX_VALUE are rejected so the later int casts cannot overflow. A
        // reaction that is not a string, JSON null included, rejects the item.
        if (total < 0 || total > Integer.MAX_VALUE || revision < 0
                || !(ownValue instanceof String) || breakdown == null) return null;
        String own = (String) ownValue;
        if (!own.isEmpty() && !EMOJI.contains(own)) return null;
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        long sum = 0L;
        for (String emoji : EMOJI) {
            long count = integer(breakdown.opt(emoji));
            if (count < 0 || count > Integer.MAX_VALUE) return null;
            counts.put(emoji, (int) count);
            sum += count;
        }
        // A key outside EMOJI rejects the data even when the known counts already add up to the
        // total.
        Iterator<String> keys = breakdown.keys();
        while (keys.hasNext()) if (!EMOJI.contains(keys.next())) return null;
        // Example: a count of 3 with the first emoji at 2, the third at 1 and the rest at 0 passes
        // with own empty or set to either of those two, but fails if own is the second emoji,
        // whose count is 0.
        if (sum != total || (!own.isEmpty() && counts.get(own) == 0)) return null;
        return new Value((int) total, own, revision, counts);
    }

    static String summary(Value value) {
        StringJoiner text = new StringJoiner(" · ");
        for (String emoji : EMOJI)
            if (value.counts.get(emoji) > 0) text.add(emoji + " " + value.counts.get(emoji));
        return text.length() == 0 ? "Ще немає емоцій" : text.toString();
    }
}
