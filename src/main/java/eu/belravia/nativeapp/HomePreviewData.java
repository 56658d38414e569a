/*
 * Turns parsed catalog rows into a capped, de-duplicated list of display items with a status for
 * the home screen preview. select applies the kind and version gate and the mode, filters each row
 * through the route, title and publication checks, picks an image, and formats place and money via
 * HomePreviewPolicy. Item and Row are immutable carriers; Row is the raw input and Item the
 * cleaned output.
 */
package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomePreviewData {
  /**
   * READY has items; EMPTY means the server sent no rows; SIGN_IN and ERROR come from login or
   * failure replies; UNSUPPORTED covers unknown formats and lists where no row was usable.
   */
  enum Status { READY, EMPTY, SIGN_IN, UNSUPPORTED, ERROR }

  static final class Item {
    final long id;
    final String title;
    final String place;
    final String money;
    final String subtitle;
    final String image;
    final String route;

    Item(long id, String title, String place, String money, String subtitle,
         String image, String route) {
      this.id = id;
      this.title = title;
      this.place = place;
      this.money = money;
      this.subtitle = subtitle;
      this.image = image;
      this.route = route;
    }
  }

  final Status status;
  final List<Item> items;

  HomePreviewData(Status status, List<Item> items) {
    this.status = status;
    // Copied into an unmodifiable list, so later changes to the caller's list do not show here.
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  static HomePreviewData unavailable(Status status) {
    return new HomePreviewData(status, Collections.<Item>emptyList());
  }

  static final class Row {
    final long id;
    final String title;
    final String city;
    final String country;
    final String amount;
    final String period;
    final String subtitle;
    final String status;
    final String route;
    final List<String> photos;

    Row(long id, String title, String city, String country, String amount,
        String period, String subtitle, String status, String route,
        List<String> photos) {
      this.id = id;
      this.title = title;
      this.city = city;
      this.country = country;
      this.amount = amount;
      this.period = period;
      this.subtitle = subtitle;
      this.status = status;
      this.route = route;
      // A null photo list becomes empty, so select can loop over it without a null check.
      this.photos = photos == null
          ? Collections.<String>emptyList()
          : new ArrayList<>(photos);
    }
  }

  static HomePreviewData select(String kind, int version, String mode,
                                List<Row> rows, String origin) {
    if (!HomePreviewPolicy.known(kind) || version != 1) {
      return unavailable(Status.UNSUPPORTED);
    }
    if ("loginRequired".equals(mode)) return unavailable(Status.SIGN_IN);
    if (!"catalog".equals(mode) || rows == null) {
      return unavailable(Status.UNSUPPORTED);
    }
    List<Item> selected = new ArrayList<>();
    Set<Long> ids = new HashSet<>();
    // Scans at most 250 rows and stops once HomePreviewPolicy.LIMIT items are kept.
    for (int i = 0; i < rows.size() && i < 250 && selected.size() < HomePreviewPolicy.LIMIT; i++) {
      Row row = rows.get(i);
      if (row == null) continue;
      String route = HomePreviewPolicy.detailRoute(row.route, kind, row.id, origin);
      String title = ContentPolicy.plain(row.title);
      // An id is recorded only after a row passes every check, so a rejected row does not block a
      // later row with the same id, while a second accepted copy is skipped.
      if (route.isEmpty() || title.isEmpty() || ids.contains(row.id)
          || !HomePreviewPolicy.published(kind, row.status)) continue;
      ids.add(row.id);
      String image = "";
      // Jobs never get an image; other kinds take the first photo that both passes
      // PhotoSource.photo and has a non-empty https form.
      if (!"jobs".equals(kind)) {
        for (String photo : row.photos) {
          String safe = MediaPolicy.https(photo, origin);
          if (PhotoSource.photo(photo) && !safe.isEmpty()) { image = safe; break; }
        }
      }
      selected.add(new Item(row.id, title,
          HomePreviewPolicy.place(row.city, row.country),
          HomePreviewPolicy.money(kind, row.amount, row.period),
          ContentPolicy.plain(row.subtitle), image, route));
    }
    // Rows that were all filtered out give UNSUPPORTED, not EMPTY; for example, three unpublished
    // rows yield UNSUPPORTED with no items.
    Status status = !selected.isEmpty() ? Status.READY
        : rows.isEmpty() ? Status.EMPTY : Status.UNSUPPORTED;
    return new HomePreviewData(status, selected);
  }
}
