/*
 * Formats chat timestamp strings and cleans action labels. parse accepts ISO local date-times with
 * either a space or 'T' before the time. time, dateTime and listTime format the result, and each
 * has its own fallback when parsing fails. actionLabel strips leading symbols from button text.
 */
package eu.belravia.nativeapp;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ChatDisplay {
  private ChatDisplay() {
  }

  /**
   * A null value throws inside the try, and so does an unparseable one; both come back as null,
   * which every caller treats as "not a date".
   */
  private static LocalDateTime parse(String value) {
    try {
      return LocalDateTime.parse(value.replace(' ', 'T'));
    } catch (Exception ignored) {
      return null;
    }
  }

  public static String time(String value) {
    LocalDateTime parsed = parse(value);
    return parsed == null
      ? ""
      : parsed.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

  /**
   * Unlike time and listTime, this returns the raw input when parsing fails, so the user still
   * sees something.
   */
  public static String dateTime(String value) {
    LocalDateTime parsed = parse(value);
    return parsed == null
      ? value
      : parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
  }

  /**
   * Values from the given day show only hours and minutes, and other days show day and month. No
   * year is shown, so entries from the same day in different years look alike.
   */
  public static String listTime(String value, LocalDate today) {
    LocalDateTime parsed = parse(value);
    if (parsed == null) return "";
    return parsed.format(DateTimeFormatter.ofPattern(
      parsed.toLocalDate().equals(today) ? "HH:mm" : "dd.MM"
    ));
  }

  public static String actionLabel(String text) {
    // Removes the leading run of characters that are neither letters nor digits, so "+ Add"
    // becomes "Add". If the text is all symbols, the original text is kept.
    String cleared = text.replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
    return cleared.isEmpty() ? text : cleared;
  }
}
