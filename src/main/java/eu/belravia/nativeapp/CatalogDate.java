package eu.belravia.nativeapp;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Server dates in catalog screens, shown as dd.MM.yyyy; text that is not a date is shown as sent. */
final class CatalogDate {
    private CatalogDate() {}

    static String day(String value) {
        try { return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception ignored) { return value; }
    }

    static String time(String value) { return ChatDisplay.dateTime(value); }
}
