/*
 * Holds static rules for content screens: side padding, image height, action stacking and list
 * position clamping. It also covers text cleanup, price and capacity labels, whether a route may
 * keep its scroll position, and error titles chosen by exception type.
 */
package eu.belravia.nativeapp;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public final class ContentPolicy {
  private ContentPolicy() {
  }

  public static int sidePadding(int screenDp) {
    // The minimum is 14 below 360 and 18 otherwise, and the padding grows to centre a 720-wide
    // column: a width of 1000 gives 140.
    return Math.max(screenDp < 360 ? 14 : 18, (screenDp - 720) / 2);
  }

  public static boolean stackActions(
    int widthDp,
    int requiredWidthDp,
    float fontScale
  ) {
    return widthDp < 300
      || fontScale >= 1.4f
      || requiredWidthDp > widthDp;
  }

  public static int imageHeight(
    int width,
    float ratio,
    int minimum,
    int maximum
  ) {
    // A non-finite or non-positive ratio becomes 1.5. A width of 300 then gives 200 before
    // clamping.
    float safeRatio = Float.isFinite(ratio) && ratio > 0
      ? ratio
      : 1.5f;
    return Math.max(minimum, Math.min(
      maximum,
      Math.round(Math.max(0, width) / safeRatio)
    ));
  }

  public static int clampPosition(int value, int count) {
    // An empty count gives 0; a value of 7 with a count of 5 gives 4.
    return count > 0 ? Math.max(0, Math.min(value, count - 1)) : 0;
  }

  public static String plain(String value) {
    // Treats the literal text "null" as empty and turns NUL characters into spaces before
    // trimming.
    return value == null || value.equals("null")
      ? ""
      : value.replace('\0', ' ').trim();
  }

  public static String price(
    String value,
    String unit
  ) {
    String price = plain(value);
    String period = plain(unit);
    if (price.isEmpty()) return "Ціну не вказано";
    // A price that already has a slash or contains the unit, ignoring case, is returned as is.
    if (period.isEmpty()
      || price.contains("/")
      || price.toLowerCase(Locale.ROOT).contains(
          period.toLowerCase(Locale.ROOT)
        )) {
      return price;
    }
    // A unit starting with "за " is joined with a space, for example "500 за ніч"; any other unit
    // is joined with " / ", giving "500 / місяць".
    return price + (period.startsWith("за ") ? " " : " / ") + period;
  }

  public static String housingPeople(int value) {
    return value > 0 ? "До " + value + " ос." : "";
  }

  public static boolean keepPosition(String route) {
    // Routes longer than 2048 characters, or containing any marker in any letter case, do not keep
    // their position.
    if (route == null || route.length() > 2048) return false;
    String normalized = route.toLowerCase(Locale.ROOT);
    for (
      String marker : new String[] {
        "p=login", "p=register", "token=", "password=", "secret=",
        "code=", "p=checkout", "p=payment", "native=settings"
      }
    ) {
      if (normalized.contains(marker)) return false;
    }
    return true;
  }

  public static String routeKey(String route) {
    if (route == null) return "";
    int fragment = route.indexOf('#');
    // Drops everything from the first '#', so "a#b" becomes "a".
    return fragment < 0 ? route : route.substring(0, fragment);
  }

  /**
   * Timeouts and failures to reach the host get specific titles; anything else, including null,
   * gets the generic one.
   */
  public static String errorTitle(Throwable throwable) {
    if (throwable instanceof SocketTimeoutException) {
      return "Сервер відповідає повільно";
    }
    if (throwable instanceof UnknownHostException
        || throwable instanceof ConnectException) {
      return "Не вдалося з’єднатися";
    }
    return "Не вдалося виконати дію";
  }
}
