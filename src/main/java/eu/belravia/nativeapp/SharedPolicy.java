/*
 * Keeps navigation within ORIGIN. trusted checks an absolute URL's scheme, host, port, user-info
 * and backslashes. route turns site paths into ORIGIN URLs and falls back to the root.
 * notificationRoute rebuilds push tap targets from a fixed set of page shapes and otherwise yields
 * the notifications page. notificationPushRoute picks between a click action and a data route, and
 * external admits the few schemes that may open outside the app.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class SharedPolicy {
    public static final String ORIGIN = "https://app.example";

    private SharedPolicy() {
    }

    /**
     * Any parse error gives false; the port must be absent or 443, and a backslash anywhere in the
     * raw string rejects it.
     */
    public static boolean trusted(String candidate) {
        try {
            URI uri = new URI(candidate);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "app.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && !candidate.contains("\\");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String route(String value) {
        if (value == null || value.length() > 8192) {
            return ORIGIN + "/";
        }
        // "/x" becomes ORIGIN + "/x", while "//host/x" is left as given; having no https scheme,
        // it then fails trusted and falls back to the root.
        if (value.startsWith("/") && !value.startsWith("//")) {
            value = ORIGIN + value;
        }
        return trusted(value) ? value : ORIGIN + "/";
    }

    public static String notificationRoute(String value) {
        try {
            // A bare query such as "?p=profile&id=5" gets a leading slash so that it resolves
            // against the root path.
            String candidate = route(value != null && value.startsWith("?") ? "/" + value : value);
            URI uri = new URI(candidate);
            if (uri.getRawFragment() != null) {
                return ORIGIN + "/?p=notifications";
            }
            if (!"/".equals(uri.getPath()) && !"/index.php".equals(uri.getPath())) {
                return ORIGIN + "/?p=notifications";
            }
            Map<String, String> query = new HashMap<>();
            // A URL without a query makes getRawQuery return null, and the resulting exception
            // lands in the catch, which gives the default route. Repeated names, e.g.
            // "p=messages&p=profile", are rejected.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                String name = URLDecoder.decode(parts[0], "UTF-8");
                String text = parts.length == 2
                        ? URLDecoder.decode(parts[1], "UTF-8")
                        : "";
                if (query.put(name, text) != null) {
                    return ORIGIN + "/?p=notifications";
                }
            }
            String page = query.get("p");
            if ("messages".equals(page)) {
                // group takes precedence over with. The id must be 1 to 13 digits without a
                // leading zero.
                String threadKey = query.containsKey("group") ? "group" : "with";
                String with = query.get(threadKey);
                if (with == null || !with.matches("[1-9][0-9]{0,12}")) {
                    return ORIGIN + "/?p=notifications";
                }
                String signature = query.get("sv_sig");
                // A signed link may carry only p, the thread key and sv_sig; the URL is rebuilt
                // from the parsed values, so any call parameter is dropped.
                if (signature != null) {
                    if (!signature.matches("v1\\.[1-9][0-9]{0,10}\\.[1-9][0-9]{0,10}\\.[a-f0-9]{64}")) {
                        return ORIGIN + "/?p=notifications";
                    }
                    for (String name : query.keySet()) {
                        if (!name.equals("p")
                                && !name.equals(threadKey)
                                && !name.equals("sv_sig")) {
                            return ORIGIN + "/?p=notifications";
                        }
                    }
                    return ORIGIN + "/?p=messages&" + threadKey + "="
                            + with + "&sv_sig=" + signature;
                }
                // Unsigned links keep call only when it is exactly 32 lowercase hex digits; every
                // other parameter is discarded.
                String call = query.get("call");
                return ORIGIN + "/?p=messages&" + threadKey + "=" + with
                        + (call != null && call.matches("[a-f0-9]{32}")
                                ? "&call=" + call
                                : "");
            }
            if ("notifications".equals(page)) {
                String open = query.get("open");
                String signature = query.get("sv_sig");
                // A size of 3 means the query holds exactly p, open and sv_sig and nothing else.
                if (query.size() == 3
                        && open != null && open.matches("[1-9][0-9]{0,12}")
                        && signature != null
                        && signature.matches("v1\\.[1-9][0-9]{0,10}\\.[1-9][0-9]{0,10}\\.[a-f0-9]{64}")) {
                    return ORIGIN + "/?p=notifications&open=" + open
                            + "&sv_sig=" + signature;
                }
                return ORIGIN + "/?p=notifications";
            }
            if ("profile".equals(page)) {
                String id = query.get("id");
                if (id != null && id.matches("[1-9][0-9]{0,12}")) {
                    return ORIGIN + "/?p=profile&id=" + id;
                }
            }
            return ORIGIN + "/?p=notifications";
        } catch (Exception ignored) {
            return ORIGIN + "/?p=notifications";
        }
    }

    public static String notificationPushRoute(
            String kind, String dataRoute, String clickAction) {
        // For notification pushes with a click action, only the signed open form is accepted;
        // anything else gives the plain list, and dataRoute is then ignored.
        if ("notification".equals(kind)
                && clickAction != null
                && !clickAction.isEmpty()) {
            String route = notificationRoute(clickAction);
            return route.startsWith(ORIGIN + "/?p=notifications&open=")
                    ? route
                    : ORIGIN + "/?p=notifications";
        }
        return notificationRoute(dataRoute);
    }

    public static boolean external(String candidate) {
        try {
            URI uri = new URI(candidate);
            String scheme = uri.getScheme();
            // Opaque URIs such as mailto and tel have no user-info, so only the scheme list
            // decides for them; an unparseable string gives false.
            return uri.getRawUserInfo() == null
                    && ("https".equalsIgnoreCase(scheme)
                    || "http".equalsIgnoreCase(scheme)
                    || "mailto".equalsIgnoreCase(scheme)
                    || "tel".equalsIgnoreCase(scheme)
                    || "geo".equalsIgnoreCase(scheme));
        } catch (Exception ignored) {
            return false;
        }
    }
}
