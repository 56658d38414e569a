/*
 * Part of the replacement server: housing (/?p=housing) and the search location page (/?p=nearby),
 * seeded from stubs/data/housing.json. The catalog is filtered (also by rent period), paged and
 * sorted from the listings kept here (and by distance from the place saved on /?p=nearby);
 * favourites, new listings with photos and coordinates, closing or reopening one's own listing and a
 * moderator's review of pending listings (&manage=1) change that data.
 */
package eu.belravia.stub;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Housing implements StubServer.Area {
    static final String[] TYPES = {"apartment", "Квартира", "room", "Кімната", "house", "Будинок", "bed", "Ліжко-місце"};
    static final String[] FILTERS = {"q", "type", "city", "max_price", "people", "pets", "furnished", "parking", "near", "radius", "period"};
    static final int PAGE = 10;
    final JSONArray listings, moderators;
    final JSONObject favorites, places;

    Housing() {
        JSONObject seed = CatalogKit.seed("housing");
        listings = seed.optJSONArray("listings");
        moderators = seed.optJSONArray("moderators");
        favorites = seed.optJSONObject("favorites");
        places = new JSONObject();
    }

    static String type(String key) {
        for (int i = 0; i < TYPES.length; i += 2) if (TYPES[i].equals(key)) return TYPES[i + 1];
        return "";
    }

    @Override public JSONObject screen(Call call) throws Exception {
        if (call.page.equals("nearby")) return nearby(call);
        if (!call.page.equals("housing")) return null;
        boolean personal = !call.query("new").isEmpty() || !call.query("mine").isEmpty() || !call.query("favorites").isEmpty()
                || !call.query("manage").isEmpty();
        if (call.session.user == null && (personal || call.post())) call.requireUser();
        int me = call.session.user == null ? 0 : call.session.user.id;
        if (call.post()) return post(call, me);
        if (!call.query("id").isEmpty()) return detail(call, me);
        if (!call.query("new").isEmpty()) return CatalogKit.screen("Додати житло", "housing", new JSONObject().put("mode", "create")
                .put("links", links(me)).put("forms", new JSONArray().put(addForm(call))));
        if (!call.query("mine").isEmpty()) return mine(call, me);
        if (!call.query("manage").isEmpty()) return manage(call, me);
        return catalog(call, me);
    }

    JSONArray links(int me) throws Exception {
        JSONArray links = new JSONArray().put(CatalogKit.link("Усе житло", "/?p=housing"));
        if (me > 0) links.put(CatalogKit.link("Обране", "/?p=housing&favorites=1")).put(CatalogKit.link("Мої оголошення", "/?p=housing&mine=1"))
                .put(CatalogKit.link("＋ Додати житло", "/?p=housing&new=1"));
        if (CatalogKit.contains(moderators, me)) links.put(CatalogKit.link("Модерація", "/?p=housing&manage=1"));
        return links;
    }

    /** Whether me reviews this listing: a moderator's, while it waits for review. */
    boolean reviews(int me, JSONObject l) {
        return CatalogKit.contains(moderators, me) && l.optString("status").equals("pending");
    }

    /** Kilometres from a saved place to a listing. */
    static long distance(JSONObject place, JSONObject l) {
        try {
            return Dating.distance(place, new JSONObject().put("lat", l.getDouble("latitude")).put("lng", l.getDouble("longitude")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray favoriteIds(int me) throws Exception {
        if (!favorites.has(String.valueOf(me))) favorites.put(String.valueOf(me), new JSONArray());
        return favorites.getJSONArray(String.valueOf(me));
    }

    JSONObject item(Call call, int me, JSONObject l, boolean detail) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : new String[] {"title", "price", "pricePeriodLabel", "city", "countryLabel", "people", "area", "pets", "furnished",
                "parking", "status", "photos"}) item.put(key, l.get(key));
        item.put("id", l.getInt("id")).put("route", "/?p=housing&id=" + l.getInt("id")).put("typeLabel", type(l.getString("type")))
                .put("excerpt", l.getString("description").length() > 90 ? l.getString("description").substring(0, 90) + "…" : l.getString("description"))
                .put("owner", CatalogKit.name(l.getInt("owner"))).put("verified", l.getInt("owner") < 3)
                .put("price", l.getInt("price") + " " + l.getString("currency"));
        JSONObject place = places.optJSONObject(String.valueOf(me));
        if (place != null) item.put("distance", distance(place, l));
        JSONArray forms = new JSONArray();
        if (reviews(me, l)) forms.put(status(call, l, "active", "Схвалити")).put(status(call, l, "rejected", "Відхилити"));
        else if (me > 0 && l.getInt("owner") != me) {
            boolean on = CatalogKit.contains(favoriteIds(me), l.getInt("id"));
            forms.put(CatalogKit.form(call, call.route, "housing_favorite", on ? "Прибрати з обраного" : "☆ Зберегти в обране",
                    CatalogKit.hidden("listing_id", l.getInt("id")), CatalogKit.hidden("favorite", on ? "0" : "1"))
                    .put("jobAction", "housing_favorite").put("favoriteState", on));
        } else if (me > 0 && !l.getString("status").equals("pending") && !l.getString("status").equals("rejected"))
            forms.put(status(call, l, l.getString("status").equals("active") ? "closed" : "active",
                    l.getString("status").equals("active") ? "Закрити оголошення" : "Опублікувати знову"));
        item.put("forms", forms);
        if (!detail) return item;
        item.put("availableFrom", l.getString("availableFrom")).put("deposit", l.getInt("deposit")).put("utilities", l.getInt("utilities"))
                .put("currency", l.getString("currency")).put("description", l.getString("description")).put("ownerAvatar", CatalogKit.avatar(l.getInt("owner")));
        if (me > 0 && l.getInt("owner") != me) item.put("messageRoute", "/?p=messages&with=" + l.getInt("owner"));
        if (l.getBoolean("showLocation") || l.getInt("owner") == me)
            item.put("location", new JSONObject().put("address", l.getString("address")).put("latitude", l.getDouble("latitude")).put("longitude", l.getDouble("longitude")));
        return item;
    }

    /** The form that sets a listing's status. */
    static JSONObject status(Call call, JSONObject l, String status, String button) throws Exception {
        return CatalogKit.form(call, call.route, "housing_status", button, CatalogKit.hidden("listing_id", l.getInt("id")), CatalogKit.hidden("status", status));
    }

    JSONObject catalog(Call call, int me) throws Exception {
        boolean onlyFavorites = !call.query("favorites").isEmpty();
        JSONObject place = places.optJSONObject(String.valueOf(me));
        List<JSONObject> found = new ArrayList<>();
        String q = call.query("q").trim().toLowerCase(), period = call.query("period");
        java.util.Set<String> periods = new java.util.LinkedHashSet<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject l = listings.getJSONObject(i);
            if (l.getString("status").equals("active")) periods.add(l.getString("pricePeriodLabel"));
            if (!period.isEmpty() && !l.getString("pricePeriodLabel").equals(period)) continue;
            if (!l.getString("status").equals("active") || onlyFavorites && !CatalogKit.contains(favoriteIds(me), l.getInt("id"))) continue;
            if (!q.isEmpty() && !(l.getString("title") + " " + l.getString("description")).toLowerCase().contains(q)) continue;
            if (!call.query("type").isEmpty() && !l.getString("type").equals(call.query("type"))) continue;
            if (!call.query("city").isEmpty() && !l.getString("city").equalsIgnoreCase(call.query("city").trim())) continue;
            if (CatalogKit.number(call.query("max_price")) > 0 && l.getInt("price") > CatalogKit.number(call.query("max_price"))) continue;
            if (CatalogKit.number(call.query("people")) > 0 && l.getInt("people") < CatalogKit.number(call.query("people"))) continue;
            if (call.query("pets").equals("1") && !l.getBoolean("pets") || call.query("furnished").equals("1") && !l.getBoolean("furnished")
                    || call.query("parking").equals("1") && !l.getBoolean("parking")) continue;
            if (call.query("near").equals("1") && place != null && CatalogKit.number(call.query("radius")) > 0
                    && distance(place, l) > CatalogKit.number(call.query("radius"))) continue;
            found.add(l);
        }
        boolean nearest = place != null && call.query("near").equals("1");
        if (nearest) found.sort(java.util.Comparator.comparingLong(l -> distance(place, l)));
        else found.sort(java.util.Comparator.comparingInt((JSONObject l) -> l.optInt("id")).reversed());
        int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE), page = Math.max(1, Math.min(pages, CatalogKit.number(call.query("hp"))));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) items.put(item(call, me, found.get(i), false));
        StringBuilder base = new StringBuilder("/?p=housing");
        for (String key : new String[] {"q", "type", "city", "max_price", "people", "pets", "furnished", "parking", "near", "radius", "favorites"})
            if (!call.query(key).isEmpty()) base.append('&').append(key).append('=').append(URLEncoder.encode(call.query(key), "UTF-8"));
        JSONArray tabs = new JSONArray().put(CatalogKit.tab("Усі", base.toString(), period.isEmpty()));
        for (String label : periods) tabs.put(CatalogKit.tab(label, base + "&period=" + URLEncoder.encode(label, "UTF-8"), label.equals(period)));
        if (!period.isEmpty()) base.append("&period=").append(URLEncoder.encode(period, "UTF-8"));
        JSONObject filter = CatalogKit.form(call, base.toString(), "housing_filter", "Показати житло",
                CatalogKit.field("q", "text", "Пошук", call.query("q")),
                CatalogKit.select("type", "Тип житла", call.query("type"), "", "Усі типи", TYPES[0], TYPES[1], TYPES[2], TYPES[3], TYPES[4], TYPES[5], TYPES[6], TYPES[7]),
                CatalogKit.field("city", "text", "Місто", call.query("city")),
                CatalogKit.field("max_price", "number", "Ціна до", call.query("max_price")),
                CatalogKit.field("people", "number", "Кількість людей", call.query("people")),
                CatalogKit.checkbox("pets", "Можна з тваринами", call.query("pets").equals("1")),
                CatalogKit.checkbox("furnished", "Мебльоване", call.query("furnished").equals("1")),
                CatalogKit.checkbox("parking", "Паркування", call.query("parking").equals("1")),
                CatalogKit.checkbox("near", "Поруч зі мною", call.query("near").equals("1")),
                CatalogKit.field("radius", "number", "Радіус, км", call.query("radius")),
                CatalogKit.hidden("favorites", onlyFavorites ? "1" : ""), CatalogKit.hidden("period", period));
        String pageBase = base + "&hp=";
        JSONObject module = new JSONObject().put("mode", "catalog").put("favorites", onlyFavorites).put("links", links(me))
                .put("alerts", CatalogKit.alerts(call)).put("catalogRoute", call.route).put("periodFilters", tabs).put("filters", new JSONArray().put(filter))
                .put("total", found.size()).put("sortLabel", nearest ? "Спочатку найближчі" : "Спочатку нові")
                .put("items", items).put("page", page).put("pages", pages)
                .put("previous", page > 1 ? pageBase + (page - 1) : "").put("next", page < pages ? pageBase + (page + 1) : "");
        JSONObject screen = CatalogKit.screen(onlyFavorites ? "Обране житло" : "Житло", "housing", module);
        return screen.put("housing", module);
    }

    JSONObject detail(Call call, int me) throws Exception {
        JSONObject l = CatalogKit.find(listings, CatalogKit.number(call.query("id")));
        if (l == null || !l.getString("status").equals("active") && l.getInt("owner") != me && !reviews(me, l))
            return CatalogKit.screen("Житло", "housing", new JSONObject().put("mode", "missing").put("catalogRoute", "/?p=housing"));
        JSONObject item = item(call, me, l, true);
        return CatalogKit.screen(l.getString("title"), "housing", new JSONObject().put("mode", "detail").put("alerts", CatalogKit.alerts(call))
                .put("catalogRoute", "/?p=housing").put("item", item).put("forms", item.remove("forms")));
    }

    JSONObject mine(Call call, int me) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = listings.length() - 1; i >= 0; i--)
            if (listings.getJSONObject(i).getInt("owner") == me) items.put(item(call, me, listings.getJSONObject(i), false));
        return CatalogKit.screen("Мої оголошення", "housing", new JSONObject().put("mode", "mine").put("links", links(me))
                .put("alerts", CatalogKit.alerts(call)).put("total", items.length()).put("items", items));
    }

    /** A moderator's queue: the listings waiting for review. */
    JSONObject manage(Call call, int me) throws Exception {
        if (!CatalogKit.contains(moderators, me)) throw new StubServer.Failure(403, "Недостатньо прав.");
        JSONArray items = new JSONArray();
        for (int i = 0; i < listings.length(); i++)
            if (reviews(me, listings.getJSONObject(i))) items.put(item(call, me, listings.getJSONObject(i), false));
        return CatalogKit.screen("Модерація житла", "housing", new JSONObject().put("mode", "manage").put("links", links(me))
                .put("alerts", CatalogKit.alerts(call)).put("total", items.length()).put("items", items));
    }

    static JSONObject addForm(Call call) throws Exception {
        return CatalogKit.form(call, "/?p=housing&new=1", "housing_add", "Опублікувати",
                CatalogKit.field("title", "text", "Заголовок", "").put("required", true),
                CatalogKit.select("type", "Тип житла", "apartment", TYPES[0], TYPES[1], TYPES[2], TYPES[3], TYPES[4], TYPES[5], TYPES[6], TYPES[7]),
                CatalogKit.field("price", "number", "Ціна за місяць, CZK", "").put("required", true).put("min", "1"),
                CatalogKit.field("city", "text", "Місто", "").put("required", true),
                CatalogKit.field("address", "text", "Адреса", "").put("requiredWhen", new JSONObject().put("field", "show_location").put("equals", "1")),
                CatalogKit.field("people", "number", "Кількість людей", "1").put("min", "1"),
                CatalogKit.field("area", "number", "Площа, м²", ""),
                CatalogKit.checkbox("pets", "Можна з тваринами", false), CatalogKit.checkbox("furnished", "Мебльоване", false),
                CatalogKit.checkbox("parking", "Паркування", false),
                CatalogKit.field("available_from", "date", "Вільне від", "").put("min", "").put("max", ""),
                CatalogKit.field("description", "textarea", "Опис", "").put("required", true),
                CatalogKit.field("latitude", "number", "Широта", "").put("step", "any"),
                CatalogKit.field("longitude", "number", "Довгота", "").put("step", "any"),
                CatalogKit.checkbox("show_location", "Показувати точне місце", false),
                CatalogKit.field("photos", "file", "Фото", "").put("accept", "image/*").put("multiple", true).put("maxFiles", 8))
                .put("jobAction", "housing_add").put("draftScope", "housing:new");
    }

    JSONObject nearby(Call call) throws Exception {
        int me = call.requireUser().id;
        if (call.post()) {
            call.requireCsrf();
            double lat, lng;
            try {
                lat = Double.parseDouble(call.field("latitude"));
                lng = Double.parseDouble(call.field("longitude"));
            } catch (NumberFormatException e) {
                throw new StubServer.Failure(422, "Визначте місце.").with("fieldErrors", new JSONObject().put("latitude", "Вкажіть координати."));
            }
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new StubServer.Failure(422, "Некоректні координати.");
            places.put(String.valueOf(me), new JSONObject().put("lat", lat).put("lng", lng));
            return Call.redirect("/?p=housing&near=1&radius=" + Math.max(1, CatalogKit.number(call.field("radius")))).put("message", "Місце для пошуку збережено.");
        }
        JSONObject place = places.optJSONObject(String.valueOf(me));
        return Call.page("Пошук поруч", new JSONArray()
                .put(new JSONObject().put("type", "heading").put("text", "Пошук житла поруч"))
                .put(new JSONObject().put("type", "text").put("text", place == null ? "Місце ще не збережене." : "Збережене місце: " + place.getDouble("lat") + ", " + place.getDouble("lng")))
                .put(CatalogKit.form(call, "/?p=nearby", "housing_location", "Шукати поруч",
                        CatalogKit.field("latitude", "number", "Широта", "").put("step", "any").put("required", true),
                        CatalogKit.field("longitude", "number", "Довгота", "").put("step", "any").put("required", true),
                        CatalogKit.field("radius", "number", "Радіус, км", "10")).put("jobAction", "housing_location")));
    }

    JSONObject post(Call call, int me) throws Exception {
        call.requireCsrf();
        String action = call.field("action");
        JSONObject l = CatalogKit.find(listings, CatalogKit.number(call.field("listing_id")));
        switch (action) {
            case "housing_filter": {
                StringBuilder route = new StringBuilder("/?p=housing");
                for (String key : FILTERS)
                    if (!call.field(key).trim().isEmpty() && !call.field(key).trim().equals("0"))
                        route.append('&').append(key).append('=').append(URLEncoder.encode(call.field(key).trim(), "UTF-8"));
                if (call.field("favorites").equals("1")) route.append("&favorites=1");
                return Call.redirect(route.toString());
            }
            case "housing_favorite": {
                if (l == null || !l.getString("status").equals("active")) throw new StubServer.Failure(404, "Оголошення недоступне.");
                boolean on = call.field("favorite").equals("1");
                CatalogKit.remove(favoriteIds(me), l.getInt("id"));
                if (on) favoriteIds(me).put(l.getInt("id"));
                return Call.redirect(!call.query("id").isEmpty() ? call.route : call.query("favorites").isEmpty() ? "/?p=housing" : "/?p=housing&favorites=1").put("message", on ? "Збережено в обране." : "Прибрано з обраного.");
            }
            case "housing_status": {
                if (l == null || l.getInt("owner") != me && !reviews(me, l)) throw new StubServer.Failure(404, "Оголошення не знайдено.");
                boolean review = reviews(me, l);
                l.put("status", call.field("status").equals("active") ? "active" : review ? "rejected" : "closed");
                return Call.redirect(review ? "/?p=housing&manage=1" : "/?p=housing&mine=1").put("message", "Статус оголошення змінено.");
            }
            case "housing_add": return add(call, me);
            default: throw new StubServer.Failure(400, "Невідома дія.");
        }
    }

    JSONObject add(Call call, int me) throws Exception {
        JSONObject errors = new JSONObject();
        int price = CatalogKit.number(call.field("price").trim()), people = Math.max(1, CatalogKit.number(call.field("people").trim()));
        if (call.field("title").trim().length() < 5) errors.put("title", "Заголовок має містити щонайменше 5 символів.");
        if (type(call.field("type")).isEmpty()) errors.put("type", "Оберіть тип житла.");
        if (price <= 0) errors.put("price", "Вкажіть ціну.");
        if (call.field("city").trim().isEmpty()) errors.put("city", "Вкажіть місто.");
        if (call.field("description").trim().length() < 10) errors.put("description", "Опишіть житло (щонайменше 10 символів).");
        double lat = 0, lng = 0;
        try {
            if (!call.field("latitude").isEmpty() || !call.field("longitude").isEmpty()) {
                lat = Double.parseDouble(call.field("latitude"));
                lng = Double.parseDouble(call.field("longitude"));
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            errors.put("latitude", "Некоректні координати.");
        }
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте оголошення.").with("fieldErrors", errors);
        JSONArray photos = new JSONArray();
        for (Call.Upload upload : call.files.values()) if (upload.name.matches("photos(\\[\\d+\\])?")) photos.put(CatalogKit.keep(upload, "housing"));
        int id = CatalogKit.nextId(listings);
        listings.put(new JSONObject().put("id", id).put("owner", me).put("title", call.field("title").trim()).put("type", call.field("type"))
                .put("price", price).put("currency", "CZK").put("pricePeriodLabel", "за місяць").put("city", call.field("city").trim())
                .put("countryLabel", "Чехія").put("people", people).put("area", Math.max(0, CatalogKit.number(call.field("area").trim())))
                .put("pets", call.field("pets").equals("1")).put("furnished", call.field("furnished").equals("1"))
                .put("parking", call.field("parking").equals("1")).put("status", "active").put("photos", photos)
                .put("availableFrom", call.field("available_from")).put("deposit", 0).put("utilities", 0)
                .put("description", call.field("description").trim()).put("address", call.field("address").trim())
                .put("latitude", lat).put("longitude", lng).put("showLocation", call.field("show_location").equals("1")));
        return Call.redirect("/?p=housing&id=" + id).put("message", "Оголошення опубліковано.").put("nativeDraftConfirmed", true)
                .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", "housing_add").put("scope", "housing:new"));
    }
}
