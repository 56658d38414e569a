/*
 * Static helpers for the three home-preview kinds pick each kind's catalogue route, filter rows by
 * status, format place and price text, and rebuild a row's link into a fixed detail route. Status,
 * city, country and amount pass through ContentPolicy.plain before any comparison. current
 * compares a captured snapshot of generation, account and epoch with the live values.
 */
package eu.belravia.nativeapp;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class HomePreviewPolicy {
	static final String JOBS = "jobs", HOUSING = "housing", PUBLICATIONS = "publications";
	static final int LIMIT = 3;

	/**
	 * Any kind other than jobs or publications, including null or unknown kinds, falls through to
	 * the housing catalogue.
	 */
	static String catalogue(String kind) {
		return JOBS.equals(kind) ? "/?p=home&native=jobs" : PUBLICATIONS.equals(kind) ? "/?p=feed&native=home-preview" : "/?p=housing";
	}

	/**
	 * True only while active and all three start values still equal the live ones; a single
	 * changed field marks a loaded result as stale.
	 */
	static boolean current(int startGeneration, int generation, int startAccount, int account, long startEpoch, long epoch, boolean active) {
		return active && startGeneration == generation && startAccount == account && startEpoch == epoch;
	}

	static boolean known(String kind) {
		return JOBS.equals(kind) || HOUSING.equals(kind) || PUBLICATIONS.equals(kind);
	}

	/** Whether a preview row's status counts as visible for its kind. */
	static boolean published(String kind, String status) {
		// Publications need exactly "published"; housing accepts empty or "active"; jobs accept
		// empty or "published", so a job with "active" is hidden. Unknown kinds are always false.
		final String value = ContentPolicy.plain(status);
		return known(kind) && (PUBLICATIONS.equals(kind) ? "published".equals(value)
				: value.isEmpty() || ("active".equals(value) && !JOBS.equals(kind)) ||
				("published".equals(value) && JOBS.equals(kind)));
	}

	static String place(String city, String country) {
		final String left = ContentPolicy.plain(city), right = ContentPolicy.plain(country);
		// An empty city gives the country alone; an empty or identical country gives the city;
		// otherwise the result is "city · country".
		return left.isEmpty() ? right : right.isEmpty() || left.equals(right) ? left : left + " · " + right;
	}

	static String money(String kind, String amount, String period) {
		if (PUBLICATIONS.equals(kind)) return "";
		final String value = ContentPolicy.plain(amount);
		// An empty amount yields a kind-specific not-stated label; jobs show the raw amount, and
		// housing goes through ContentPolicy.price with the period.
		return value.isEmpty() ? (JOBS.equals(kind) ? "Оплату не вказано" : "Ціну не вказано")
				: JOBS.equals(kind) ? value : ContentPolicy.price(value, period);
	}

	/** Builds the same-origin detail route for the selected preview item, or "" if the link does not match it. */
	static String detailRoute(String value, String kind, long id, String site) {
		// Unknown kinds, non-positive ids, and blank or over-2048-character links are rejected
		// before any parsing.
		if (!known(kind) || id <= 0 || value == null || value.trim().isEmpty() || value.length() > 2048) return "";
		try {
			// Relative links resolve against the site, so "?p=job&id=7" becomes an absolute URL on
			// the site's host.
			final URI origin = URI.create(site), resolved = origin.resolve(value.trim());
			if (!"https".equalsIgnoreCase(resolved.getScheme()) || resolved.getUserInfo() != null ||
					!Objects.equals(origin.getHost(), resolved.getHost()) || (resolved.getPort() != -1 && resolved.getPort() != 443) ||
					(!"/".equals(resolved.getPath()) && !"/index.php".equals(resolved.getPath()))) return "";
			final Map<String, String> values = new HashMap<>();
			// A missing query splits as "", giving one empty key; a repeated key rejects the whole
			// link.
			for (String pair : (resolved.getRawQuery() == null ? "" : resolved.getRawQuery()).split("&")) {
				final String[] part = pair.split("=", 2);
				final String key = URLDecoder.decode(part[0], StandardCharsets.UTF_8.name());
				if (values.containsKey(key)) return "";
				values.put(key, URLDecoder.decode(part.length == 2 ? part[1] : "", StandardCharsets.UTF_8.name()));
			}
			final String page = JOBS.equals(kind) ? "job" : PUBLICATIONS.equals(kind) ? "feed" : "housing";
			// "/?p=job&id=7" with id 7 passes; publications compare comments instead of id. A
			// missing value defaults to "0", which never matches because id > 0, and a non-numeric
			// value throws into the catch.
			if (!page.equals(values.get("p")) || Long.parseLong(values.getOrDefault(PUBLICATIONS.equals(kind) ? "comments" : "id", "0")) != id) return "";
			// The route is rebuilt from page and id alone, so no other query values from the link
			// carry over.
			return PUBLICATIONS.equals(kind) ? "/?p=feed&comments=" + id + "#post-" + id : "/?p=" + page + "&id=" + id;
		} catch (Exception invalidRoute) {
			return "";
		}
	}
}
