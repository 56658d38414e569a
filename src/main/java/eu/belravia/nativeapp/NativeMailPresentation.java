/*
 * Formats text for the mail screens. It matches and highlights search terms literally and without
 * regard to case, builds Ukrainian day labels, m:ss durations and attachment labels, and builds
 * and splits [quote] blocks. Message text goes through RichMessage.parse before display or
 * quoting.
 */
package eu.belravia.nativeapp;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeMailPresentation {
    private static Matcher matcher(String text, String query) {
        // The trimmed query is quoted, so regex characters match literally. UNICODE_CASE extends
        // case-insensitive matching to Cyrillic.
        return Pattern.compile(Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE
            | Pattern.UNICODE_CASE).matcher(text == null ? "" : text);
    }

    static boolean matches(String text, String query) {
        // A null or blank query matches every text.
        return query == null || query.trim().isEmpty() || matcher(text, query).find();
    }

    static CharSequence highlight(String text, String query, int color) {
        SpannableString content = new SpannableString(text == null ? "" : text);
        if (query == null || query.trim().isEmpty()) return content;
        Matcher match = matcher(content.toString(), query);
        // Each match gets its own background span. The query is known to be non-blank here, so no
        // match is empty.
        while (match.find()) content.setSpan(new BackgroundColorSpan(color),
            match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    static String day(String key, LocalDate today) {
        try {
            LocalDate date = LocalDate.parse(key);
            // Today and the day before get words. A date in the current year omits the year; any
            // other date includes it.
            if (date.equals(today)) return "Сьогодні";
            if (date.equals(today.minusDays(1))) return "Учора";
            return date.format(DateTimeFormatter.ofPattern(
                date.getYear() == today.getYear() ? "d MMMM" : "d MMMM yyyy", new Locale("uk")));
        } catch (Exception ignored) {
            return key;
        }
    }
    static String duration(long milliseconds) {
        // A negative duration is clamped to zero, and seconds are padded to two digits: 125000 ms
        // gives "2:05".
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String attachmentLabel(JSONObject attachment) {
        if (attachment == null) return "";
        String kind = attachment.optString("messageKind", "text");
        // For example, durationMs 65000 gives "Голосове повідомлення · 1:05".
        if ("voice".equals(kind)) return "Голосове повідомлення · "
            + duration(attachment.optLong("durationMs"));
        if ("round_video".equals(kind)) return "Кругле відео · "
            + duration(attachment.optLong("durationMs"));
        return attachment.optString("name");
    }

    static String leadingQuote(String text) {
        if (text == null || !text.startsWith("[quote]")) return "";
        // 7 is the length of "[quote]", so the search for the closing tag starts after the opening
        // tag.
        int open = 7;
        int close = text.indexOf("[/quote]", open);
        // A quote with no closing tag yields "" instead of a partial block.
        if (close < 0) return "";
        int end = close + "[/quote]".length();
        // One line break after the closing tag, \n or \r\n, belongs to the quote. For example,
        // "[quote]a[/quote]\nb" gives "[quote]a[/quote]\n".
        if (end < text.length()) {
            if (text.charAt(end) == '\n') end++;
            else if (text.charAt(end) == '\r' && end + 1 < text.length()
                && text.charAt(end + 1) == '\n') end += 2;
        }
        return text.substring(0, end);
    }

    static String plain(JSONObject message) {
        if (message == null) return "";
        return RichMessage.parse(message.optString("body", message.optString("preview")))
            .text;
    }

    static String quote(String body) {
        // Produces the same shape that leadingQuote cuts off: the tags plus a trailing newline.
        return "[quote]" + RichMessage.parse(body == null ? "" : body).text + "[/quote]\n";
    }

    static String quoteSource(JSONObject message) {
        if (message == null) return "";
        String body = RichMessage.parse(message.optString("body")).text;
        // Body text is preferred. A blank body falls back to the attachment label.
        if (!body.trim().isEmpty()) return body;
        JSONObject attachment = message.optJSONObject("attachment");
        if (attachment == null) return "";
        try {
            // Works on a copy, so the message's own attachment is left unchanged. The kind and
            // duration come from the message, because the label depends on them; if copying fails,
            // the original attachment is labelled instead.
            attachment = new JSONObject(attachment.toString())
                .put("messageKind", NativeMailPolicy.kind(message))
                .put("durationMs", message.optLong("durationMs",
                    message.optLong("media_duration_ms")));
        } catch (Exception ignored) {
        }
        return attachmentLabel(attachment);
    }
}
