/*
 * Checks one form value against HTML-style input rules and returns a Ukrainian error message, or
 * an empty string when the value passes. Blank and length checks run for every type; email and URL
 * checks add their own rules, then number, date, datetime-local and time values are parsed and
 * compared with min, max and step. The first failing rule wins, so later checks never run on a
 * value that already failed. Parse and arithmetic failures are turned into messages instead of
 * escaping the method.
 */
package eu.belravia.nativeapp;

import java.math.BigDecimal;
import java.net.URI;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public final class FormValidation {
  /**
   * All limits arrive as strings: min, max and step are parsed per type, and the length limits go
   * through lengthLimit, where an unparseable or missing limit disables that check.
   */
  public static String validate(
      String type,
      String value,
      boolean required,
      String min,
      String max,
      String minLength,
      String maxLength,
      String step,
      String base
  ) {
    String actual = value == null ? "" : value;
    // Whitespace-only input counts as empty, so an optional blank field passes with no further
    // checks while a required one fails.
    if (actual.trim().isEmpty()) return required ? "Заповніть обов’язкове поле" : "";
    if (lengthLimit(minLength) >= 0 && actual.length() < lengthLimit(minLength)) {
      return "Текст закороткий";
    }
    if (lengthLimit(maxLength) >= 0 && actual.length() > lengthLimit(maxLength)) {
      return "Текст задовгий";
    }
    // Accepts any trimmed value with exactly one '@', at least one non-space character on each
    // side and no whitespace, so "a@b" passes and "a@b@c" fails.
    if (type.equals("email") && !actual.trim().matches("[^\\s@]+@[^\\s@]+")) {
      return "Вкажіть коректну електронну адресу";
    }
    if (type.equals("url")) {
      try {
        URI link = new URI(actual.trim());
        // The link must be absolute, have a host, carry no user-info part, and use http or https
        // in any letter case; URI syntax errors fall to the catch below.
        if (!link.isAbsolute() || link.getHost() == null || link.getUserInfo() != null
            || (!"https".equalsIgnoreCase(link.getScheme())
            && !"http".equalsIgnoreCase(link.getScheme()))) {
          return "Вкажіть HTTP або HTTPS посилання";
        }
      } catch (Exception ignored) {
        return "Вкажіть коректне посилання";
      }
    }
    try {
      if (type.equals("number")) {
        BigDecimal number = number(actual.trim());
        if (number == null) return "Вкажіть коректне число";
        BigDecimal minimum = number(min);
        BigDecimal maximum = number(max);
        if (minimum != null && number.compareTo(minimum) < 0) {
          return "Мінімальне значення: " + min;
        }
        if (maximum != null && number.compareTo(maximum) > 0) {
          return "Максимальне значення: " + max;
        }
        // The step grid starts at min, else at base, else at zero; with min 1 and step 0.5, 2.5
        // passes, since (2.5 - 1) % 0.5 is 0, while 2.25 fails with remainder 0.25.
        BigDecimal interval = number(step);
        if (interval != null && interval.signum() > 0) {
          BigDecimal from = minimum != null ? minimum : number(base);
          if (from == null) from = BigDecimal.ZERO;
          if (number.subtract(from).remainder(interval).compareTo(BigDecimal.ZERO) != 0) {
            return "Допустимий крок: " + step;
          }
        }
      } else if (type.equals("date")) {
        LocalDate date = LocalDate.parse(actual);
        if (!min.isEmpty() && date.isBefore(LocalDate.parse(min))) {
          return "Дата має бути не раніше " + min;
        }
        if (!max.isEmpty() && date.isAfter(LocalDate.parse(max))) {
          return "Дата має бути не пізніше " + max;
        }
      } else if (type.equals("datetime-local")) {
        LocalDateTime date = LocalDateTime.parse(actual);
        if (!min.isEmpty() && date.isBefore(LocalDateTime.parse(min))) {
          return "Мінімальна дата й час: " + min;
        }
        if (!max.isEmpty() && date.isAfter(LocalDateTime.parse(max))) {
          return "Максимальна дата й час: " + max;
        }
      } else if (type.equals("time")) {
        LocalTime time = LocalTime.parse(actual);
        // When min is later than max the range wraps past midnight: with min 22:00 and max 06:00,
        // 23:00 and 05:00 pass but 12:00 is rejected.
        boolean overnight = !min.isEmpty()
            && !max.isEmpty()
            && LocalTime.parse(min).isAfter(LocalTime.parse(max));
        if (overnight) {
          if (time.isBefore(LocalTime.parse(min)) && time.isAfter(LocalTime.parse(max))) {
            return "Час поза дозволеним проміжком";
          }
        } else {
          if (!min.isEmpty() && time.isBefore(LocalTime.parse(min))) {
            return "Мінімальний час: " + min;
          }
          if (!max.isEmpty() && time.isAfter(LocalTime.parse(max))) {
            return "Максимальний час: " + max;
          }
        }
      }
    } catch (DateTimeException ignored) {
      return "Вкажіть коректну дату або час";
    } catch (ArithmeticException ignored) {
      return "Вкажіть коректне число";
    }
    return "";
  }

  /**
   * Returns -1 for null or non-integer text, which the callers treat as "no limit".
   */
  private static int lengthLimit(String value) {
    try {
      return Integer.parseInt(value);
    } catch (Exception ignored) {
      return -1;
    }
  }

  private static BigDecimal number(String value) {
    try {
      // Null, empty or over-128-character text, or a parse failure, yields null. A scale or
      // precision above 1000 also yields null, so such values read as "not a number".
      if (value == null || value.isEmpty() || value.length() > 128) return null;
      BigDecimal parsed = new BigDecimal(value);
      return Math.abs((long) parsed.scale()) <= 1000L && parsed.precision() <= 1000
          ? parsed
          : null;
    } catch (Exception ignored) {
      return null;
    }
  }
}
