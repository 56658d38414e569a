/*
 * Part of the replacement server: the dating section (/?p=dating), seeded from stubs/data/dating.json.
 * Tabs discover, matches, likes, favorites and views are computed from the profiles and the likes,
 * passes, favourites and visits kept here; a profile view records a visit; the editor saves the own
 * profile and its photos; like, pass and favourite answer with the receipt the app checks
 * (nativeDatingReceipt, with the matched peer and route when a like makes a pair).
 */
package eu.belravia.stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Dating implements StubServer.Area {
    static final String[] TABS = {"discover", "Для вас", "matches", "Пари", "likes", "Лайки", "favorites", "Обране", "views", "Гості"};
    final JSONArray profiles;
    /** Pairs [from, to]. */
    final JSONArray likes, passes, favorites, views;
    final int photoLimit;
    /** The last like or pass of each user, for undo: user → [target, kind]. */
    private final java.util.Map<Integer, String[]> last = new java.util.HashMap<>();
    private final CatalogKit.Replies replies = new CatalogKit.Replies();

    Dating() {
        JSONObject seed = CatalogKit.seed("dating");
        profiles = seed.optJSONArray("profiles");
        likes = seed.optJSONArray("likes");
        passes = seed.optJSONArray("passes");
        favorites = seed.optJSONArray("favorites");
        views = seed.optJSONArray("views");
        photoLimit = seed.optInt("photoLimit");
    }

    static boolean pair(JSONArray pairs, int from, int to) throws Exception {
        for (int i = 0; i < pairs.length(); i++)
            if (pairs.getJSONArray(i).getInt(0) == from && pairs.getJSONArray(i).getInt(1) == to) return true;
        return false;
    }

    static void set(JSONArray pairs, int from, int to, boolean on) throws Exception {
        for (int i = pairs.length() - 1; i >= 0; i--)
            if (pairs.getJSONArray(i).getInt(0) == from && pairs.getJSONArray(i).getInt(1) == to) pairs.remove(i);
        if (on) pairs.put(new JSONArray().put(from).put(to));
    }

    @Override public JSONObject screen(Call call) throws Exception {
        if (!call.page.equals("dating")) return null;
        if (call.session.user == null) {
            if (call.post()) call.requireUser();
            return CatalogKit.screen("Знайомства", "dating", new JSONObject().put("mode", "login")
                    .put("message", "Увійдіть, щоб переглядати анкети та ставити вподобання."));
        }
        int me = call.session.user.id;
        if (call.post()) return post(call, me);
        if (!call.query("mine").isEmpty()) return editor(call, me);
        if (!call.query("view").isEmpty()) return detail(call, me);
        return catalog(call, me);
    }

    JSONObject own(int me) throws Exception {
        JSONObject profile = CatalogKit.find(profiles, me);
        if (profile == null) return null;
        int filled = 0;
        for (String key : new String[] {"headline", "about", "city", "goal", "interests"}) if (!profile.optString(key).isEmpty()) filled++;
        if (profile.getJSONArray("photos").length() > 0) filled++;
        return new JSONObject().put("id", me).put("completion", filled * 100 / 6).put("enabled", profile.getBoolean("enabled"))
                .put("photoCount", profile.getJSONArray("photos").length()).put("photoLimit", photoLimit)
                .put("hasLocation", profile.has("lat"));
    }

    JSONArray tabs(int me, String selected) throws Exception {
        JSONArray tabs = new JSONArray();
        for (int i = 0; i < TABS.length; i += 2) {
            JSONObject tab = CatalogKit.tab(TABS[i + 1], "/?p=dating&tab=" + TABS[i], TABS[i].equals(selected));
            if (i > 0) tab.put("count", list(me, TABS[i], new JSONObject()).size());
            tabs.put(tab);
        }
        return tabs;
    }

    /** The profiles a tab shows to me, with the discover filters applied. */
    List<JSONObject> list(int me, String tab, JSONObject filter) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject mine = CatalogKit.find(profiles, me);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            int id = p.getInt("id");
            if (id == me || !p.getBoolean("enabled")) continue;
            boolean show;
            switch (tab) {
                case "matches": show = pair(likes, me, id) && pair(likes, id, me); break;
                case "likes": show = pair(likes, id, me) && !pair(likes, me, id); break;
                case "favorites": show = pair(favorites, me, id); break;
                case "views": show = pair(views, id, me); break;
                default:
                    show = !pair(likes, me, id) && !pair(passes, me, id)
                            && (filter.optString("city").isEmpty() || p.getString("city").equalsIgnoreCase(filter.optString("city").trim()))
                            && (filter.optString("gender").isEmpty() || p.getString("gender").equals(filter.optString("gender")))
                            && (filter.optString("goal").isEmpty() || p.getString("goal").equals(filter.optString("goal")))
                            && p.getInt("age") >= Math.max(18, CatalogKit.number(filter.optString("age_from")))
                            && (CatalogKit.number(filter.optString("age_to")) < 18 || p.getInt("age") <= CatalogKit.number(filter.optString("age_to")))
                            && (CatalogKit.number(filter.optString("radius")) <= 0 || mine == null || !mine.has("lat") || !p.has("lat")
                                || distance(mine, p) <= CatalogKit.number(filter.optString("radius")));
            }
            if (show) out.add(p);
        }
        return out;
    }

    static long distance(JSONObject a, JSONObject b) throws Exception {
        double x = Math.toRadians(b.getDouble("lng") - a.getDouble("lng")) * Math.cos(Math.toRadians((a.getDouble("lat") + b.getDouble("lat")) / 2));
        double y = Math.toRadians(b.getDouble("lat") - a.getDouble("lat"));
        return Math.round(Math.sqrt(x * x + y * y) * 6371);
    }

    static String goal(String goal) {
        return goal.equals("serious") ? "Серйозні стосунки" : goal.equals("friends") ? "Дружба" : goal.equals("chat") ? "Спілкування" : "";
    }

    JSONObject item(Call call, int me, JSONObject p, String tab) throws Exception {
        int id = p.getInt("id");
        JSONArray photos = new JSONArray(), chips = new JSONArray().put("📍 " + p.getString("city"));
        for (int i = 0; i < p.getJSONArray("photos").length(); i++)
            photos.put(new JSONObject().put("url", p.getJSONArray("photos").getJSONObject(i).getString("url")));
        JSONObject mine = CatalogKit.find(profiles, me);
        if (mine != null && mine.has("lat") && p.has("lat")) chips.put(distance(mine, p) + " км");
        if (p.optBoolean("online")) chips.put("Онлайн");
        if (!goal(p.getString("goal")).isEmpty()) chips.put(goal(p.getString("goal")));
        String route = "/?p=dating&view=" + id + "&from=" + tab, at = call.route;
        boolean liked = pair(likes, me, id), favorite = pair(favorites, me, id);
        JSONArray about = new JSONArray().put(new JSONObject().put("type", "text").put("text", p.getString("about")));
        if (!p.optString("interests").isEmpty())
            about.put(new JSONObject().put("type", "text").put("text", "Інтереси: " + p.getString("interests")));
        return new JSONObject().put("id", id).put("route", route).put("name", p.getString("name") + ", " + p.getInt("age"))
                .put("photos", photos).put("chips", chips).put("headline", p.getString("headline")).put("about", about)
                .put("notice", pair(likes, id, me) && liked ? "У вас взаємна симпатія" : "")
                .put("links", new JSONArray().put(CatalogKit.link("Написати", "/?p=messages&with=" + id)))
                .put("forms", new JSONArray()
                        .put(quick(call, at, "dating_pass", "Пропустити", id, "1"))
                        .put(quick(call, at, "dating_like", liked ? "Скасувати вподобання" : "Подобається", id, liked ? "0" : "1"))
                        .put(quick(call, at, "dating_favorite", favorite ? "Прибрати з обраного" : "В обране", id, favorite ? "0" : "1")));
    }

    static JSONObject quick(Call call, String route, String action, String button, int target, String state) throws Exception {
        return CatalogKit.form(call, route, action, button, CatalogKit.hidden("target_id", target), CatalogKit.hidden("native_state", state))
                .put("datingAction", action);
    }

    JSONObject catalog(Call call, int me) throws Exception {
        String tab = call.query("tab");
        if (!java.util.Arrays.asList("matches", "likes", "favorites", "views").contains(tab)) tab = "discover";
        JSONObject filter = new JSONObject();
        for (String key : new String[] {"city", "gender", "goal", "age_from", "age_to", "radius"}) filter.put(key, call.query(key));
        JSONArray items = new JSONArray();
        for (JSONObject p : list(me, tab, filter)) items.put(item(call, me, p, tab));
        JSONObject module = new JSONObject().put("mode", "catalog").put("tab", tab).put("tabs", tabs(me, tab)).put("items", items)
                .put("alerts", CatalogKit.alerts(call)).put("links", new JSONArray().put(CatalogKit.link("Моя анкета", "/?p=dating&mine=1&step=1")));
        JSONObject own = own(me);
        if (own != null) module.put("own", own);
        if (tab.equals("discover")) {
            module.put("filters", new JSONArray().put(CatalogKit.form(call, "/?p=dating&tab=discover", "dating_filter", "Показати анкети",
                    CatalogKit.field("city", "text", "Місто", filter.getString("city")),
                    CatalogKit.select("gender", "Кого шукаю", filter.getString("gender"), "", "Усіх", "female", "Жінок", "male", "Чоловіків"),
                    CatalogKit.select("goal", "Мета", filter.getString("goal"), "", "Будь-яка", "serious", goal("serious"), "friends", goal("friends"), "chat", goal("chat")),
                    CatalogKit.field("age_from", "number", "Вік від", filter.getString("age_from")),
                    CatalogKit.field("age_to", "number", "Вік до", filter.getString("age_to")),
                    CatalogKit.field("radius", "number", "Радіус, км", filter.getString("radius")),
                    CatalogKit.hidden("tab", tab)).put("datingAction", "dating_filter")));
            String[] undo = last.get(me);
            if (undo != null) module.put("forms", new JSONArray().put(CatalogKit.form(call, call.route, "dating_undo_swipe", "Повернути останню анкету",
                    CatalogKit.hidden("target_id", undo[0])).put("datingAction", "dating_undo_swipe")));
        }
        return CatalogKit.screen("Знайомства", "dating", module);
    }

    JSONObject detail(Call call, int me) throws Exception {
        int id = CatalogKit.number(call.query("view"));
        JSONObject p = CatalogKit.find(profiles, id);
        if (p == null || id == me || !p.getBoolean("enabled"))
            return CatalogKit.screen("Знайомства", "dating", new JSONObject().put("mode", "missing")
                    .put("message", id == me ? "Це ваша анкета. Відкрийте її в редакторі." : "Анкету приховано або видалено."));
        if (!pair(views, me, id)) set(views, me, id, true);
        String from = call.query("from");
        if (!java.util.Arrays.asList("matches", "likes", "favorites", "views").contains(from)) from = "discover";
        return CatalogKit.screen(p.getString("name"), "dating", new JSONObject().put("mode", "detail").put("tabs", tabs(me, from))
                .put("alerts", CatalogKit.alerts(call)).put("item", item(call, me, p, from))
                .put("links", new JSONArray().put(CatalogKit.link("Написати", "/?p=messages&with=" + id))));
    }

    JSONObject editor(Call call, int me) throws Exception {
        JSONObject p = CatalogKit.find(profiles, me);
        int step = Math.max(1, Math.min(4, CatalogKit.number(call.query("step"))));
        JSONArray steps = new JSONArray();
        String[] names = {"Про мене", "Кого шукаю", "Інтереси та приватність", "Фотографії"};
        for (int i = 1; i <= 4; i++) steps.put(CatalogKit.tab(names[i - 1], "/?p=dating&mine=1&step=" + i, i == step));
        String route = "/?p=dating&mine=1&step=" + step;
        JSONObject v = p == null ? new JSONObject().put("photos", new JSONArray()) : p;
        JSONArray forms = new JSONArray(), photos = new JSONArray();
        if (step == 1) forms.put(save(call, route, step, CatalogKit.field("headline", "text", "Коротко про себе", v.optString("headline")),
                CatalogKit.field("age", "number", "Вік", v.optInt("age", 18)).put("min", "18").put("max", "99"),
                CatalogKit.select("gender", "Стать", v.optString("gender"), "female", "Жінка", "male", "Чоловік"),
                CatalogKit.field("city", "text", "Місто", v.optString("city")),
                CatalogKit.field("about", "textarea", "Про себе", v.optString("about"))));
        if (step == 2) forms.put(save(call, route, step,
                CatalogKit.select("goal", "Мета знайомства", v.optString("goal"), "serious", goal("serious"), "friends", goal("friends"), "chat", goal("chat"))));
        if (step == 3) forms.put(save(call, route, step, CatalogKit.field("interests", "text", "Інтереси", v.optString("interests")),
                CatalogKit.checkbox("enabled", "Показувати мою анкету", v.optBoolean("enabled", true))));
        if (step == 4) {
            if (v.getJSONArray("photos").length() < photoLimit)
                forms.put(CatalogKit.form(call, route, "dating_photo_add", "Додати фото",
                        CatalogKit.field("photo", "file", "Фото", "").put("accept", "image/*").put("required", true)));
            for (int i = 0; i < v.getJSONArray("photos").length(); i++) {
                JSONObject photo = v.getJSONArray("photos").getJSONObject(i);
                JSONArray actions = new JSONArray().put(CatalogKit.form(call, route, "dating_photo_delete", "Прибрати фото", CatalogKit.hidden("photo_id", photo.getInt("id"))));
                if (i > 0) actions.put(CatalogKit.form(call, route, "dating_photo_main", "Зробити головним", CatalogKit.hidden("photo_id", photo.getInt("id"))));
                photos.put(new JSONObject().put("id", photo.getInt("id")).put("url", photo.getString("url")).put("forms", actions));
            }
        }
        JSONObject module = new JSONObject().put("mode", "editor").put("step", step).put("steps", steps).put("forms", forms)
                .put("photos", photos).put("alerts", CatalogKit.alerts(call));
        JSONObject own = own(me);
        if (own != null) module.put("own", own);
        return CatalogKit.screen("Моя анкета", "dating", module);
    }

    static JSONObject save(Call call, String route, int step, JSONObject... fields) throws Exception {
        JSONObject[] all = java.util.Arrays.copyOf(fields, fields.length + 1);
        all[fields.length] = CatalogKit.hidden("step", step);
        return CatalogKit.form(call, route, "dating_profile_save", "Зберегти", all).put("draftScope", String.valueOf(step - 1));
    }

    JSONObject post(Call call, int me) throws Exception {
        call.requireCsrf();
        String action = call.field("action");
        switch (action) {
            case "dating_like": case "dating_pass": case "dating_favorite": return quickAction(call, me, action);
            case "dating_undo_swipe": {
                String[] undo = last.remove(me);
                if (undo != null) set("like".equals(undo[1]) ? likes : passes, me, Integer.parseInt(undo[0]), false);
                return Call.redirect(call.route).put("message", undo == null ? "Немає дії для повернення." : "Анкету повернуто.");
            }
            case "dating_filter": {
                StringBuilder route = new StringBuilder("/?p=dating&tab=discover");
                for (String key : new String[] {"city", "gender", "goal", "age_from", "age_to", "radius"})
                    if (!call.field(key).trim().isEmpty()) route.append('&').append(key).append('=').append(java.net.URLEncoder.encode(call.field(key).trim(), "UTF-8"));
                return Call.redirect(route.toString()).put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", "dating:filters"));
            }
            case "dating_location": {
                JSONObject p = profile(me);
                double lat = Double.parseDouble(call.field("latitude")), lng = Double.parseDouble(call.field("longitude"));
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new StubServer.Failure(422, "Некоректні координати.");
                p.put("lat", lat).put("lng", lng);
                return Call.redirect(call.query("return").startsWith("/?p=dating") ? call.query("return") : "/?p=dating&tab=discover")
                        .put("message", "Місце оновлено.");
            }
            case "dating_profile_save": return saveProfile(call, me);
            case "dating_photo_add": {
                JSONObject p = profile(me);
                Call.Upload upload = call.files.get("photo");
                if (upload == null) throw new StubServer.Failure(422, "Оберіть фото.").with("fieldErrors", new JSONObject().put("photo", "Оберіть фото."));
                if (p.getJSONArray("photos").length() >= photoLimit) throw new StubServer.Failure(422, "Ліміт фотографій заповнений.");
                int id = 1;
                for (int i = 0; i < profiles.length(); i++) id = Math.max(id, CatalogKit.nextId(profiles.getJSONObject(i).getJSONArray("photos")));
                p.getJSONArray("photos").put(new JSONObject().put("id", id).put("url", CatalogKit.keep(upload, "dating")));
                return Call.redirect("/?p=dating&mine=1&step=4").put("message", "Фото додано.");
            }
            case "dating_photo_delete": case "dating_photo_main": {
                JSONArray photos = profile(me).getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) if (photos.getJSONObject(i).getInt("id") == CatalogKit.number(call.field("photo_id"))) {
                    JSONObject photo = (JSONObject) photos.remove(i);
                    if (action.equals("dating_photo_main")) {
                        JSONArray reordered = new JSONArray().put(photo);
                        for (int j = 0; j < photos.length(); j++) reordered.put(photos.get(j));
                        profile(me).put("photos", reordered);
                    }
                    return Call.redirect("/?p=dating&mine=1&step=4").put("message", action.equals("dating_photo_main") ? "Головне фото змінено." : "Фото прибрано.");
                }
                throw new StubServer.Failure(404, "Фото не знайдено.");
            }
            default: throw new StubServer.Failure(400, "Невідома дія.");
        }
    }

    /** The own profile, made empty and hidden on first save. */
    JSONObject profile(int me) throws Exception {
        JSONObject p = CatalogKit.find(profiles, me);
        if (p == null) {
            p = new JSONObject().put("id", me).put("name", CatalogKit.name(me).split(" ")[0]).put("age", 18).put("gender", "")
                    .put("goal", "").put("city", "").put("headline", "").put("about", "").put("interests", "")
                    .put("photos", new JSONArray()).put("enabled", false);
            profiles.put(p);
        }
        return p;
    }

    JSONObject saveProfile(Call call, int me) throws Exception {
        int step = CatalogKit.number(call.field("step"));
        JSONObject p = profile(me), errors = new JSONObject();
        if (step == 1) {
            int age = CatalogKit.number(call.field("age"));
            if (age < 18 || age > 99) errors.put("age", "Вкажіть вік від 18 до 99.");
            if (call.field("city").trim().isEmpty()) errors.put("city", "Вкажіть місто.");
            if (!java.util.Arrays.asList("female", "male").contains(call.field("gender"))) errors.put("gender", "Оберіть стать.");
            if (errors.length() == 0) p.put("age", age).put("city", call.field("city").trim()).put("gender", call.field("gender"))
                    .put("headline", call.field("headline").trim()).put("about", call.field("about").trim());
        } else if (step == 2) {
            if (goal(call.field("goal")).isEmpty()) errors.put("goal", "Оберіть мету.");
            else p.put("goal", call.field("goal"));
        } else if (step == 3) {
            p.put("interests", call.field("interests").trim()).put("enabled", call.field("enabled").equals("1"));
        } else throw new StubServer.Failure(400, "Невідомий крок анкети.");
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте поля анкети.").with("fieldErrors", errors);
        return Call.redirect("/?p=dating&mine=1&step=" + (step + 1)).put("message", "Анкету збережено.").put("nativeDraftConfirmed", true)
                .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", "dating_profile_save").put("scope", String.valueOf(step - 1)));
    }

    JSONObject quickAction(Call call, int me, String action) throws Exception {
        String nonce = CatalogKit.Replies.nonce(call);
        JSONObject earlier = replies.earlier(me, nonce);
        if (earlier != null) return earlier;
        int target = CatalogKit.number(call.field("target_id"));
        String state = call.field("native_state");
        JSONObject p = CatalogKit.find(profiles, target);
        if (p == null || target == me || !p.getBoolean("enabled")) throw new StubServer.Failure(404, "Анкету приховано або видалено.");
        if (!state.equals("1") && !(state.equals("0") && !action.equals("dating_pass"))) throw new StubServer.Failure(400, "Некоректний стан дії.");
        boolean on = state.equals("1"), matched = false;
        String message;
        if (action.equals("dating_favorite")) {
            set(favorites, me, target, on);
            message = on ? "Анкету додано в обране." : "Анкету прибрано з обраного.";
        } else if (action.equals("dating_pass")) {
            set(passes, me, target, true);
            set(likes, me, target, false);
            last.put(me, new String[] {String.valueOf(target), "pass"});
            message = "Анкету пропущено.";
        } else {
            matched = on && !pair(likes, me, target) && pair(likes, target, me);
            set(likes, me, target, on);
            if (on) {
                set(passes, me, target, false);
                last.put(me, new String[] {String.valueOf(target), "like"});
            }
            message = matched ? "У вас нова пара!" : on ? "Вподобання надіслано." : "Вподобання скасовано.";
        }
        String tab = java.util.Arrays.asList("matches", "likes", "favorites", "views").contains(call.query("tab")) ? call.query("tab") : "discover";
        JSONObject reply = Call.redirect(call.query("view").isEmpty() ? "/?p=dating&tab=" + tab : call.route)
                .put("message", message).put("nativeRequestConfirmed", true)
                .put("nativeDatingReceipt", new JSONObject().put("account", me).put("action", action).put("nonce", nonce)
                        .put("targetId", target).put("desired", on ? 1 : 0));
        if (matched) reply.getJSONObject("nativeDatingReceipt").put("matchedPeerId", target)
                .put("matchedRoute", "/?p=dating&view=" + target + "&from=matches");
        return replies.keep(me, nonce, reply);
    }
}
