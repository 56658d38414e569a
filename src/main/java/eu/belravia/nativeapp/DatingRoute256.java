package eu.belravia.nativeapp;

import java.net.URI;
import java.util.Map;

/** Dating tab names and the profile and return routes the Dating screen accepts. */
final class DatingRoute256 {
    private DatingRoute256() {}

    /** A known tab name, or "discover" for anything else (null included). */
    static String tab(String value) { return value != null && DatingScreenPolicy.TABS.contains(value) ? value : "discover"; }

    /**
     * True only for a positive id and a route that, resolved against origin, stays on that origin
     * and is exactly ?p=dating&view=id with an optional known from tab.
     */
    static boolean profileRoute(int id, String route, String origin) {
        if (id <= 0 || route == null || route.isEmpty()) return false;
        try {
            URI base = new URI(origin), uri = base.resolve(route); String path = uri.getRawPath();
            if (!base.getScheme().equalsIgnoreCase(String.valueOf(uri.getScheme())) || !base.getHost().equalsIgnoreCase(String.valueOf(uri.getHost()))
                    || base.getPort() != uri.getPort() || path != null && !path.isEmpty() && !path.equals("/") || uri.getRawQuery() == null) return false;
            Map<String, String> query = DatingRoute.query(uri);
            // A repeated key would be collapsed by query(), so the pair count must match.
            if (query.size() != uri.getRawQuery().split("&").length || !"dating".equals(query.get("p")) || !String.valueOf(id).equals(query.get("view"))) return false;
            for (String key : query.keySet()) if (!key.equals("p") && !key.equals("view") && !key.equals("from")) return false;
            return !query.containsKey("from") || DatingScreenPolicy.TABS.contains(query.get("from"));
        } catch (Exception ignored) { return false; }
    }

    /** The feed of the tab the route came from. */
    static String returnRoute(String route) { return "/?p=dating&tab=" + DatingScreenPolicy.sourceTab(route); }
}
