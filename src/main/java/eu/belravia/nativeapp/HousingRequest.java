/*
 * Accepts a housing catalogue route only when it is https on the site's host and port and points
 * at "/" or "/index.php". It must also have no fragment or user info and a query made only of
 * known filter keys, each once, with p set to housing. afterFavorite applies this check to both
 * URLs to decide whether a favourite toggle keeps the request page or follows the location.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Checks housing catalogue routes and picks where to go after a favorite toggle. */
final class HousingRequest {
  /**
   * Allowed query keys; any other key rejects the route.
   */
  private static final Set<String> FILTERS = new HashSet<>(Arrays.asList("p", "q", "type",
      "country", "city", "currency", "max_price", "people", "area", "pets", "furnished",
      "parking", "near", "radius", "favorites", "hp"));

  static String afterFavorite(String request, String location, String kind, String site) {
    if (!"housing_favorite".equals(kind)) return location;
    try {
      final URI root = URI.create(site), source = root.resolve(request), navigation = root.resolve(location);
      final Map<String, String> before = catalog(source, root), after = catalog(navigation, root);
      // The request is kept only when both are catalogue routes and the toggle neither added nor
      // dropped the favorites filter. For example, "/?p=housing&q=x" followed by
      // "/?p=housing&favorites=1" follows the location.
      return before != null && after != null &&
          before.containsKey("favorites") == after.containsKey("favorites") ? request : location;
    } catch (Exception ignored) {
      return location;
    }
  }

  /** Keeps the route only if it is a same-origin housing catalogue URL with a query. */
  static String catalogRoute(String candidate, String fallback, String site) {
    try {
      final URI root = URI.create(site);
      return catalog(root.resolve(candidate), root) != null ? candidate : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static Map<String, String> catalog(URI uri, URI root) throws Exception {
    if (uri.getUserInfo() != null || uri.getFragment() != null || !sameOrigin(uri, root) ||
        (!"/".equals(uri.getPath()) && !"/index.php".equals(uri.getPath()))) return null;
    final Map<String, String> values = new LinkedHashMap<>();
    final String query = uri.getRawQuery();
    // A route with no query is rejected, so a bare "/" never counts as a catalogue.
    if (query == null) return null;
    for (String pair : query.split("&")) {
      final String[] part = pair.split("=", 2);
      final String key = URLDecoder.decode(part[0], "UTF-8");
      final String value = part.length > 1 ? URLDecoder.decode(part[1], "UTF-8") : "";
      if (!FILTERS.contains(key) || values.putIfAbsent(key, value) != null) return null;
    }
    if (!"housing".equals(values.get("p"))) return null;
    // hp must be one to six digits within 1..100000, so "0" or "100001" rejects the route.
    if (values.containsKey("hp") && (!values.get("hp").matches("[0-9]{1,6}") ||
        Long.parseLong(values.get("hp")) < 1 || Long.parseLong(values.get("hp")) > 100000L))
      return null;
    return values;
  }

  private static boolean sameOrigin(URI first, URI second) {
    final int left = first.getPort() == -1 ? 443 : first.getPort(),
        right = second.getPort() == -1 ? 443 : second.getPort();
    return "https".equalsIgnoreCase(first.getScheme()) && "https".equalsIgnoreCase(second.getScheme()) &&
        first.getHost() != null && second.getHost() != null &&
        first.getHost().equalsIgnoreCase(second.getHost()) && left == right;
  }
}
