/*
 * Caps an editable field at a number of Unicode code points, so a surrogate pair counts once.
 * filter works out how many code points fit around the replaced range and lets input that fits
 * through unchanged. Otherwise it fires the optional overflow callback and keeps only the leading
 * part that fits, with its spans.
 */
package eu.belravia.nativeapp;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/** Limits IME and replacement input to a maximum number of Unicode code points. */
final class NativeMailTextFilter implements InputFilter {
    final int maximum; final Runnable overflow;
    NativeMailTextFilter(int maximum) { this(maximum, null); }
    NativeMailTextFilter(int maximum, Runnable overflow) {
        this.maximum = Math.max(0, maximum); this.overflow = overflow;
    }
    static int count(CharSequence value) {
        return value != null ? Character.codePointCount(value, 0, value.length()) : 0;
    }
    /**
     * Counts the code points kept outside the replaced range from start to end. For example, with
     * maximum 10 and a current text of 8 code points where 2 are being replaced, 10 - 6 leaves 4
     * allowed.
     */
    static int remaining(CharSequence current, int start, int end, int maximum) {
        return Math.max(0, maximum - Character.codePointCount(current, 0, start)
                - Character.codePointCount(current, end, current.length()));
    }
    @Override public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                                         Spanned destination, int replacementStart, int replacementEnd) {
        int allowed = remaining(destination, replacementStart, replacementEnd, maximum);
        // Returning null tells the framework to accept the source as given.
        if (Character.codePointCount(source, sourceStart, sourceEnd) <= allowed) return null;
        if (overflow != null) overflow.run();
        if (allowed <= 0) return "";
        // cut is the char index just after the allowed number of code points, so a surrogate pair
        // is never split.
        int cut = Character.offsetByCodePoints(source, sourceStart, allowed);
        if (source instanceof Spanned) {
            SpannableString kept = new SpannableString(source.subSequence(sourceStart, cut).toString());
            TextUtils.copySpansFrom((Spanned) source, sourceStart, cut, null, kept, 0);
            return kept;
        }
        return source.subSequence(sourceStart, cut);
    }
}
