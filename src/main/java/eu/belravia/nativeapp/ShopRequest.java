/*
 * Helpers for shop form submissions and catalog URLs. fingerprint serializes the form fields in
 * key order, without csrf and native_nonce, and passes the result to SendKey.fingerprint. catalog
 * accepts a same-origin https URL on / or /index.php whose query holds only catalog keys, none
 * repeated, with p=shop. afterFavorite and favoriteCatalog build on catalog, and params parses any
 * query without those limits.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

final class ShopRequest {
    /**
     * The only query keys that catalog accepts.
     */
    private static final Set<String> CATALOG = new HashSet<>(Arrays.asList(
            "p", "q", "category", "country", "region", "city", "condition", "favorites"));

    /** Fingerprint of the sorted fields, leaving out the CSRF token and nonce. */
    static String fingerprint(Map<String, String> fields) {
        // The TreeMap sorts by key, so field insertion order does not change the fingerprint. A
        // null key or value throws NullPointerException.
        TreeMap<String, String> ordered = new TreeMap<>(fields);
        ordered.remove("csrf");
        ordered.remove("native_nonce");
        StringBuilder serialized = new StringBuilder();
        for (Map.Entry<String, String> field : ordered.entrySet()) {
            // Length prefixes keep the boundaries unambiguous: {a=bc} gives "1:a2:bc" while {ab=c}
            // gives "2:ab1:c".
            serialized.append(field.getKey().length()).append(':').append(field.getKey())
                    .append(field.getValue().length()).append(':').append(field.getValue());
        }
        return SendKey.fingerprint(serialized.toString());
    }

    /** After a favorite toggle, stays on the current catalog view when the favorites filter is unchanged. */
    static String afterFavorite(String current, String target, String source, String origin) {
        // Only toggles with source "shop_favorite" can keep the current page.
        if (!"shop_favorite".equals(source)) return target;
        try {
            URI base = URI.create(origin);
            Map<String, String> from = catalog(base.resolve(current), base);
            Map<String, String> to = catalog(base.resolve(target), base);
            // Both URLs must be catalog views. If both have the favorites key, or both lack it,
            // the current page is kept; otherwise the target is used. Example: current
            // /?p=shop&category=x and target /?p=shop&favorites=1 differ, so target is returned.
            // Any parse failure also gives the target.
            return from != null && to != null && from.containsKey("favorites") == to.containsKey("favorites")
                    ? current : target;
        } catch (Exception ignored) {
            return target;
        }
    }

    static boolean favoriteCatalog(String url, String origin) {
        try {
            URI base = URI.create(origin);
            Map<String, String> parameters = catalog(base.resolve(url), base);
            return parameters != null && parameters.containsKey("favorites");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Map<String, String> catalog(URI uri, URI origin) throws Exception {
        // Because && binds tighter than ||, the last clause rejects only paths that are neither
        // "/" nor "/index.php"; an empty path is also rejected.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getFragment() != null || !sameOrigin(uri, origin)
                || !"/".equals(uri.getPath()) && !"/index.php".equals(uri.getPath())) return null;
        Map<String, String> parameters = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        // A URL with no query is not a catalog view.
        if (raw == null) return null;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "";
            // An unknown or repeated key rejects the whole URL. URLDecoder turns '+' into a space
            // and throws on a malformed escape, which the callers catch.
            if (!CATALOG.contains(key) || parameters.putIfAbsent(key, value) != null) return null;
        }
        // p must be exactly "shop".
        return "shop".equals(parameters.get("p")) ? parameters : null;
    }

    /** Same scheme and host; an absent port and an explicit 443 count as equal. */
    static boolean sameOrigin(URI left, URI right) {
        return Objects.equals(left.getScheme(), right.getScheme())
                && Objects.equals(left.getHost(), right.getHost())
                && left.getPort() == right.getPort()
                || (left.getPort() == -1 || left.getPort() == 443)
                && (right.getPort() == -1 || right.getPort() == 443)
                && Objects.equals(left.getScheme(), right.getScheme())
                && Objects.equals(left.getHost(), right.getHost());
    }

    /**
     * Unlike catalog, any key is accepted and a repeated key keeps its last value. A URL without a
     * query gives an empty map.
     */
    static Map<String, String> params(URI uri) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return parameters;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            parameters.put(URLDecoder.decode(pair[0], "UTF-8"),
                    pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return parameters;
    }
}
