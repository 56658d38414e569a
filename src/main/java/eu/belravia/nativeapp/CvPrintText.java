/*
 * Splits text into lines that fit a width, asking a Measure callback how many leading characters
 * fit; source line breaks are kept and empty source lines stay empty.
 */
package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.List;

final class CvPrintText {
    interface Measure { int fit(String value, float maxWidth); }
    static List<String> wrap(String source, float width, Measure measure) {
        List<String> lines = new ArrayList<>();
        for (String original : source.split("\\r?\\n", -1)) {
            String remaining = original;
            if (remaining.isEmpty()) { lines.add(""); continue; }
            while (!remaining.isEmpty()) {
                int count = Math.min(remaining.length(), measure.fit(remaining, width));
                // A fit of zero still takes one code point, so the loop always advances.
                if (count <= 0) count = Character.charCount(remaining.codePointAt(0));
                // Never split a surrogate pair across lines.
                if (count < remaining.length() && Character.isHighSurrogate(remaining.charAt(count - 1))) count--;
                if (count <= 0) count = Character.charCount(remaining.codePointAt(0));
                // Breaks at the last space instead: for "ab cd" with a fit of 4, the space at
                // index 2 gives "ab", and leading spaces of the rest are dropped, leaving "cd".
                int space = remaining.lastIndexOf(' ', Math.max(0, count - 1));
                if (count < remaining.length() && space > 0) count = space;
                lines.add(remaining.substring(0, count));
                remaining = remaining.substring(count).replaceFirst("^ +", "");
            }
        }
        return lines;
    }
}
