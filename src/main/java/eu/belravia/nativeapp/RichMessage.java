/*
 * Parses bracket markup such as [b]…[/b] or [url]…[/url] into plain text plus typed ranges over
 * it, and picks GIF links from the result. parse hands the source to parsePart, which strips each
 * matched tag pair, recurses into styling tags and records a range for each non-empty pair, using
 * findClose to find the closing tag. Tags without a close, and url tags whose content fails
 * safeUrl, stay in the text as written.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RichMessage {
    /**
     * Offsets are into Result.text with end exclusive; kind is the lowercased tag name, and url
     * holds the link for url ranges and is empty for the others.
     */
    public static final class Range {
        public final String kind;
        public final int start;
        public final int end;
        public final String url;
        Range(String kind, int start, int end, String url) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }

    public static final class Result {
        public final String text;
        public final List<Range> ranges;

        Result(String text, List<Range> ranges) {
            this.text = text;
            this.ranges = Collections.unmodifiableList(ranges);
        }
    }

    private static final Pattern OPEN =
            Pattern.compile("\\[(b|i|u|s|quote|code|url)\\]", Pattern.CASE_INSENSITIVE);

    public static Result parse(String source) {
        StringBuilder text = new StringBuilder();
        List<Range> ranges = new ArrayList<>();
        parsePart(source == null ? "" : source, text, ranges, 0);
        return new Result(text.toString(), ranges);
    }

    private static void parsePart(String source, StringBuilder out,
                                  List<Range> ranges, int depth) {
        // Beyond 16 nested levels the remaining source is copied with its tags, which bounds
        // recursion.
        if (depth > 16) {
            out.append(source);
            return;
        }
        int cursor = 0;
        Matcher matcher = OPEN.matcher(source);
        while (matcher.find(cursor)) {
            String tag = matcher.group(1).toLowerCase(Locale.ROOT);
            int end = findClose(source, matcher.end(), tag);
            if (end < 0) {
                out.append(source, cursor, matcher.end());
                cursor = matcher.end();
                continue;
            }
            out.append(source, cursor, matcher.start());
            String raw = source.substring(matcher.end(), end);
            int start = out.length();
            // "[/" + tag + "]" is tag.length() + 3 characters long
            if (tag.equals("url") && !safeUrl(raw)) {
                out.append(source, matcher.start(), end + tag.length() + 3);
                cursor = end + tag.length() + 3;
                continue;
            }
            // Content of code and url is copied unparsed, so tags inside it stay as text.
            if (tag.equals("code") || tag.equals("url")) {
                out.append(raw);
            } else {
                // Inner ranges are added before their parent: "[b]hi [i]x[/i][/b]" gives text "hi
                // x", an i range 3..4, then b 0..4.
                parsePart(raw, out, ranges, depth + 1);
            }
            // An empty pair such as "[b][/b]" leaves neither text nor range.
            if (out.length() > start) {
                ranges.add(new Range(tag, start, out.length(),
                        tag.equals("url") ? raw : ""));
            }
            cursor = end + tag.length() + 3;
        }
        out.append(source, cursor, source.length());
    }

    private static int findClose(String source, int start, String tag) {
        Pattern token = Pattern.compile("\\[(/?)" + tag + "\\]",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = token.matcher(source);
        // Only the same tag nests: "[b][b]x[/b][/b]" closes at the second [/b], while code and url
        // end at their first close.
        int depth = 1;
        matcher.region(start, source.length());
        while (matcher.find()) {
            if (matcher.group(1).equals("/")) {
                if (--depth == 0) return matcher.start();
            } else if (!tag.equals("code") && !tag.equals("url")) {
                depth++;
            }
        }
        return -1;
    }

    public static boolean gifUrl(String source) {
        try {
            URI uri = new URI(source);
            // Beyond safeUrl, the link must use https, have a path ending in .gif in any case, and
            // contain no square brackets.
            return safeUrl(source) && !source.contains("[") && !source.contains("]")
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getPath() != null
                    && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".gif");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static List<String> gifs(Result message) {
        List<String> value = new ArrayList<>();
        for (Range range : message.ranges) {
            // url ranges come in text order, so the first four distinct GIF links not contained in
            // any quote range are kept.
            if (!range.kind.equals("url") || !gifUrl(range.url)) continue;
            boolean inQuote = false;
            for (Range other : message.ranges) {
                if (other.kind.equals("quote") && other.start <= range.start
                        && other.end >= range.end) {
                    inQuote = true;
                    break;
                }
            }
            if (!inQuote && !value.contains(range.url) && value.size() < 4) {
                value.add(range.url);
            }
        }
        return Collections.unmodifiableList(value);
    }

    public static boolean safeUrl(String source) {
        try {
            URI uri = new URI(source);
            // Accepts only http or https with a host and no user info; malformed URIs and line
            // breaks give false.
            return ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && !source.contains("\n")
                    && !source.contains("\r");
        } catch (Exception ignored) {
            return false;
        }
    }

}
