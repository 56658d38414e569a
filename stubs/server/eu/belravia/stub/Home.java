/*
 * The replacement server's home: the start screen, the search, and a plain screen for every section
 * the app's drawer lists, from stubs/data/home.json. It is the last area in StubServer.AREAS, so an
 * area that serves a section itself answers before it does.
 */
package eu.belravia.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Home implements StubServer.Area {
    final String intro;
    final List<JSONObject> sections = new ArrayList<>();

    Home() {
        try {
            JSONObject seed = new JSONObject(StubServer.seed("home"));
            intro = seed.getString("intro");
            JSONArray list = seed.getJSONArray("sections");
            for (int i = 0; i < list.length(); i++) sections.add(list.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public JSONObject screen(Call call) throws Exception {
        if (call.page.equals("home") && call.query("native").isEmpty()) return home(call);
        if (call.page.equals("search")) return search(call);
        for (JSONObject section : sections) {
            String route = section.getString("route");
            if (route.equals("/?p=" + call.page) || route.equals("/?p=" + call.page + "&native=" + call.query("native")))
                return section(call, section);
        }
        return null;
    }

    private static JSONObject node(String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("text", text);
    }

    private static JSONObject link(String text, String route) throws Exception {
        return node("link", text).put("route", route);
    }

    private JSONObject home(Call call) throws Exception {
        Accounts.User user = call.session.user;
        JSONArray nodes = new JSONArray()
                .put(node("heading", user == null ? "Ласкаво просимо" : "Вітаємо, " + user.name.split(" ")[0] + "!"))
                .put(node("text", intro));
        if (user == null) {
            nodes.put(node("button", "Увійти").put("route", "/?p=login"))
                    .put(link("Створити акаунт", "/?p=register"));
        }
        nodes.put(new JSONObject().put("type", "homePreviews"));
        for (JSONObject section : sections) {
            if (section.optBoolean("account") && user == null) continue;
            nodes.put(new JSONObject().put("type", "card").put("children", new JSONArray()
                    .put(node("heading", section.getString("title")))
                    .put(node("text", section.getString("text")))
                    .put(link("Відкрити", section.getString("route")))));
        }
        return Call.page("Головна", nodes);
    }

    private JSONObject section(Call call, JSONObject section) throws Exception {
        if (section.optBoolean("account")) call.requireUser();
        JSONArray others = new JSONArray();
        for (JSONObject other : sections) {
            if (other != section && (!other.optBoolean("account") || call.session.user != null))
                others.put(link(other.getString("title"), other.getString("route")));
        }
        return Call.page(section.getString("title"), new JSONArray()
                .put(node("heading", section.getString("title")))
                .put(node("text", section.getString("text")))
                .put(node("heading", "Інші розділи"))
                .put(new JSONObject().put("type", "list").put("items", others)));
    }

    /** People by name and sections by title or text; a posted search form goes to its results page. */
    private JSONObject search(Call call) throws Exception {
        if (call.post()) {
            return Call.redirect("/?p=search&q=" + URLEncoder.encode(call.field("q").trim(), StandardCharsets.UTF_8));
        }
        String query = call.query("q").trim();
        String needle = query.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        if (!needle.isEmpty()) {
            for (Accounts.User user : StubServer.accounts().users.values()) {
                if (user.name.toLowerCase(Locale.ROOT).contains(needle))
                    found.put(link(user.name, "/?p=user&id=" + user.id));
            }
            for (JSONObject section : sections) {
                if ((section.getString("title") + " " + section.getString("text")).toLowerCase(Locale.ROOT).contains(needle))
                    found.put(link(section.getString("title"), section.getString("route")));
            }
        }
        JSONArray nodes = new JSONArray().put(new JSONObject().put("type", "form").put("action", "/?p=search")
                .put("fields", new JSONArray().put(new JSONObject().put("name", "q").put("type", "text")
                        .put("label", "Що шукаєте?").put("value", query).put("required", true)))
                .put("buttons", new JSONArray().put(new JSONObject().put("text", "Шукати"))));
        if (!needle.isEmpty()) {
            nodes.put(node("text", found.length() == 0 ? "Нічого не знайдено." : "Знайдено: " + found.length()))
                    .put(new JSONObject().put("type", "list").put("items", found));
        }
        return Call.page("Пошук", nodes);
    }
}
