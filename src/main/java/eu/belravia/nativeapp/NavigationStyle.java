/*
 * Maps a navigation style id to its four item keys, and each key to a label and an in-app route.
 * IDS, NAMES and ITEMS are parallel by index, so a new style must be added at the same position in
 * all three. section() turns a page parameter back into an item key where a mapping exists.
 */
package eu.belravia.nativeapp;

public final class NavigationStyle {
	public static final String[] IDS = {"social", "universal", "community", "work", "housing", "communication", "nearby", "minimal"};
	public static final String[] NAMES = {"\u0421\u043e\u0446\u0456\u0430\u043b\u044c\u043d\u0430", "\u0423\u043d\u0456\u0432\u0435\u0440\u0441\u0430\u043b\u044c\u043d\u0430", "\u0421\u043f\u0456\u043b\u044c\u043d\u043e\u0442\u0430", "\u0420\u043e\u0431\u043e\u0442\u0430", "\u0416\u0438\u0442\u043b\u043e \u0442\u0430 \u043c\u0430\u0440\u043a\u0435\u0442", "\u0421\u043f\u0456\u043b\u043a\u0443\u0432\u0430\u043d\u043d\u044f", "\u041f\u043e\u0440\u0443\u0447", "\u041c\u0456\u043d\u0456\u043c\u0430\u043b\u044c\u043d\u0430"};
	private static final String[][] ITEMS = {
			{"home", "messages", "notifications", "profile"},
			{"home", "work", "housing", "menu"},
			{"feed", "groups", "events", "menu"},
			{"work", "people", "messages", "profile"},
			{"housing", "market", "messages", "menu"},
			{"messages", "notifications", "people", "menu"},
			{"people", "dating", "events", "menu"},
			{"home", "search", "profile", "menu"}
	};

	public static String[] items(String id) {
		// Unknown or null ids fall back to the first style; a copy is returned so callers can't
		// change the shared table.
		for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) return ITEMS[index].clone();
		return ITEMS[0].clone();
	}

	/**
	 * Unknown keys get the same label as "menu"; a null key throws.
	 */
	public static String label(String key) {
		switch (key) {
			case "home": return "\u0413\u043e\u043b\u043e\u0432\u043d\u0430"; case "feed": return "\u0421\u0442\u0440\u0456\u0447\u043a\u0430"; case "work": return "\u0420\u043e\u0431\u043e\u0442\u0430"; case "housing": return "\u0416\u0438\u0442\u043b\u043e";
			case "market": return "\u041c\u0430\u0440\u043a\u0435\u0442"; case "dating": return "\u0417\u043d\u0430\u0439\u043e\u043c\u0441\u0442\u0432\u0430"; case "groups": return "\u0413\u0440\u0443\u043f\u0438"; case "events": return "\u041f\u043e\u0434\u0456\u0457";
			case "people": return "\u041b\u044e\u0434\u0438"; case "messages": return "\u041f\u043e\u0432\u0456\u0434\u043e\u043c\u043b\u0435\u043d\u043d\u044f"; case "notifications": return "\u0421\u043f\u043e\u0432\u0456\u0449\u0435\u043d\u043d\u044f";
			case "search": return "\u041f\u043e\u0448\u0443\u043a"; case "profile": return "\u041f\u0440\u043e\u0444\u0456\u043b\u044c"; case "menu": return "\u0420\u043e\u0437\u0434\u0456\u043b\u0438"; default: return "\u0420\u043e\u0437\u0434\u0456\u043b\u0438";
		}
	}

	/**
	 * Most keys use the form /?p=<key>, for example groups → /?p=groups. market maps to /?p=shop
	 * and work to the home page with native=jobs. menu has no route (empty string), and unknown
	 * keys go to /.
	 */
	public static String route(String key) {
		switch (key) {
			case "home": return "/"; case "feed": case "groups": case "events": case "people": case "dating":
			case "messages": case "notifications": case "search": case "profile": case "housing": return "/?p=" + key;
			case "market": return "/?p=shop"; case "work": return "/?p=home&native=jobs"; case "menu": return "";
			default: return "/";
		}
	}

	public static String section(String page, boolean workFilter) {
		// A null or "home" page gives "work" when workFilter is set, otherwise "home". Four page
		// names are renamed, and any other page is returned unchanged.
		if (page == null || page.equals("home")) return workFilter ? "work" : "home";
		if (page.equals("user")) return "profile";
		if (page.equals("shop")) return "market";
		if (page.equals("job")) return "work";
		if (page.equals("group")) return "groups";
		return page;
	}
}
