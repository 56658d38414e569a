/*
 * Builds the user-facing text and routes for the dating screen: empty-state titles and messages
 * per tab, a one-line filter summary, pager position labels, onboarding step names, and the
 * back-button label taken from a profile address's "from" query parameter. Each tab-keyed method
 * first passes its input through DatingRoute.tab, and any result that matches no named case gets
 * the discover wording. Numeric filters are cleaned with ContentPolicy.plain and parsed, and a
 * value out of range or unparseable is left out of the summary instead of raising an error.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DatingScreenPolicy {
    static final Set<String> TABS = new HashSet<>(Arrays.asList("discover", "matches", "likes", "favorites", "views"));

    private DatingScreenPolicy() {}

    static String tab(String value) { return DatingRoute.tab(value); }

    static String emptyTitle(String value) {
        switch (tab(value)) {
            case "matches": return "Взаємних симпатій поки немає";
            case "likes": return "Нових лайків поки немає";
            case "favorites": return "В обраному поки порожньо";
            case "views": return "Переглядів поки немає";
            default: return "За цими параметрами анкет немає";
        }
    }

    static String emptyMessage(String value) {
        switch (tab(value)) {
            case "matches": return "Пари з’являються після взаємного вподобання. Перейдіть до добірки, щоб познайомитися.";
            case "likes": return "Тут відображатимуться доступні вам вподобання.";
            case "favorites": return "Натисніть зірочку біля анкети, щоб зберегти її тут.";
            case "views": return "Тут з’являтимуться доступні перегляди вашої анкети знайомств.";
            default: return "Змініть місто чи інші параметри пошуку та спробуйте ще раз.";
        }
    }

    /**
     * Server text wins whenever it still has content after ContentPolicy.plain; otherwise the
     * tab's own empty-state message is shown.
     */
    static String message(String server, String value) {
        String text = ContentPolicy.plain(server);
        return text.isEmpty() ? emptyMessage(value) : text;
    }

    static String city(Map<String, String> fields, String fallback) {
        // The fallback is used only when the "city" key is absent; a present key with an empty
        // value is not replaced by the fallback.
        return DatingPresentation.place(ContentPolicy.plain(fields.containsKey("city") ? fields.get("city") : fallback));
    }

    /**
     * Parts come in a fixed order (country, gender, goal, then age, then radius) joined with " ·
     * ", and the result is an empty string when nothing qualifies; for example, only age_from "25"
     * and radius "30" give "Вік: від 25 · Радіус у фільтрі: 30 км".
     */
    static String filterSummary(Map<String, String> values, Map<String, String> labels) {
        List<String> parts = new ArrayList<>();
        for (String key : new String[]{"country", "gender", "goal"}) {
            String value = ContentPolicy.plain(values.get(key)); String label = ContentPolicy.plain(labels.get(key));
            // A select filter shows its label, not its raw value, and only when both the value and
            // the label are non-empty.
            if (!value.isEmpty() && !label.isEmpty()) parts.add(label);
        }
        String from = age(values.get("age_from")); String to = age(values.get("age_to"));
        // Both bounds give "from–to", only a lower bound gives "від from", and only an upper bound
        // gives "до to".
        if (!from.isEmpty() || !to.isEmpty()) parts.add("Вік: " + (!from.isEmpty() && !to.isEmpty() ? from + "–" + to : !from.isEmpty() ? "від " + from : "до " + to));
        // Radius is kept only for 1 to 500 km, so "0", "600" or text is dropped.
        String radius = positive(values.get("radius"), 500);
        if (!radius.isEmpty()) parts.add("Радіус у фільтрі: " + radius + " км");
        return String.join(" · ", parts);
    }

    private static String age(String value) {
        // Only ages from 18 to 99 survive; "17" and "120" both become empty.
        String v = positive(value, 99); return !v.isEmpty() && Integer.parseInt(v) >= 18 ? v : "";
    }

    private static String positive(String value, int max) {
        // Parsing also normalises the number, so "007" becomes "7"; any exception during parsing
        // yields an empty string, which callers treat as absent.
        try { int n = Integer.parseInt(ContentPolicy.plain(value)); return n > 0 && n <= max ? String.valueOf(n) : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Clamps the supplied step into 1 to max(1, count): supplied 7 with count 4 gives 4, supplied
     * 0 gives 1, and count 0 still gives 1.
     */
    static int step(int supplied, int count) { return Math.max(1, Math.min(Math.max(1, count), supplied)); }
    /**
     * The label is 1-based and uses the index after ContentPolicy.clampPosition has clamped it.
     */
    static String position(int index, int count) { return count <= 0 ? "Анкет немає" : "Анкета " + (ContentPolicy.clampPosition(index, count) + 1) + " / " + count; }
    /**
     * Steps are 1-based; step 0 or below maps to the first name and anything above 4 to the last.
     */
    static String stepName(int step) { return new String[]{"Про мене","Кого шукаю","Інтереси та приватність","Фотографії"}[Math.max(0, Math.min(3, step - 1))]; }

    static boolean profileRoute(int id, String route, String origin) {
        return DatingRoute.profileRoute(id, route, origin);
    }

    static String returnRoute(String source) {
        return DatingRoute.returnRoute(source);
    }

    /**
     * Returns "discover" when there is no query, when URI parsing or decoding throws, or when
     * "from" appears more than once; "/?p=dating&view=5&from=likes" gives "likes". A missing
     * "from" passes null to tab, and "from" with no "=" passes an empty string.
     */
    static String sourceTab(String address) {
        try {
            URI uri = new URI(address); String raw = uri.getRawQuery(); if (raw == null) return "discover";
            String from = null; for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2); String key = URLDecoder.decode(parts[0], "UTF-8");
                if (key.equals("from")) { if (from != null) return "discover"; from = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : ""; }
            }
            return tab(from);
        } catch (Exception ignored) { return "discover"; }
    }

    static String returnLabel(String address) {
        switch (sourceTab(address)) {
            case "matches": return "До пар";
            case "likes": return "До лайків";
            case "favorites": return "До обраного";
            case "views": return "До гостей";
            default: return "До добірки";
        }
    }

    private static boolean isProfileParam(String key) { return Arrays.asList("p", "view", "from").contains(key); }

    /**
     * The form's tab is normalised by tab before it is placed in the route.
     */
    static String resetRoute(String formTab) {
        return "/?p=dating&tab=" + tab(formTab);
    }
}
