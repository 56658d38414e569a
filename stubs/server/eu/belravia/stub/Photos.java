/*
 * Part of the replacement server: likes of single photos in the photo viewer (/?p=photo_like: a GET
 * reads the state, a POST sets it), the liker lists of photos (/?p=likers&kind=photo, pages of 20),
 * gifts (/?p=gifts: the gifts a user got, and sending one with the receipt the app checks, seeded
 * from stubs/data/gifts.json), and the pictures the catalog areas hold, under /uploads/.
 */
package eu.belravia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Photos implements StubServer.Area {
    static final int PAGE = 20;
    /** Users who like each photo, by "owner|path". */
    final JSONObject likes;
    final JSONArray gifts, sent;
    private final CatalogKit.Replies replies = new CatalogKit.Replies();

    Photos() {
        JSONObject seed = CatalogKit.seed("gifts");
        likes = seed.optJSONObject("photoLikes");
        gifts = seed.optJSONArray("catalog");
        sent = seed.optJSONArray("sent");
    }

    @Override public boolean http(com.sun.net.httpserver.HttpExchange exchange) throws Exception {
        return CatalogKit.media(exchange);
    }

    /** One page of a liker list: {items:[{id,name,avatar}], total, page, more}. */
    static JSONObject page(Call call, JSONArray users) throws Exception {
        int page = Math.max(1, CatalogKit.number(call.query("page")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(users.length(), page * PAGE); i++)
            items.put(new JSONObject().put("id", users.getInt(i)).put("name", CatalogKit.name(users.getInt(i))).put("avatar", CatalogKit.avatar(users.getInt(i))));
        return Call.payload(new JSONObject().put("items", items).put("total", users.length()).put("page", page).put("more", users.length() > page * PAGE));
    }

    @Override public JSONObject screen(Call call) throws Exception {
        switch (call.page) {
            case "photo_like": return like(call);
            case "likers": return call.query("kind").equals("photo") ? page(call, users(call)) : null;
            case "gifts": return call.post() ? send(call) : gifts(call);
            default: return null;
        }
    }

    JSONArray users(Call call) throws Exception {
        int owner = CatalogKit.number(call.query("owner").isEmpty() ? call.query("id") : call.query("owner"));
        String path = call.query("path");
        if (StubServer.accounts().user(owner) == null || !path.startsWith("/") && !path.startsWith("https://"))
            throw new StubServer.Failure(404, "Фото не знайдено.");
        String key = owner + "|" + path;
        if (!likes.has(key)) likes.put(key, new JSONArray());
        return likes.getJSONArray(key);
    }

    JSONObject like(Call call) throws Exception {
        int me = call.requireUser().id;
        JSONArray users = users(call);
        if (call.post()) {
            call.requireCsrf();
            CatalogKit.remove(users, me);
            if (call.field("liked").equals("1")) users.put(me);
        }
        return Call.payload(new JSONObject().put("liked", CatalogKit.contains(users, me)).put("count", users.length()));
    }

    JSONObject gift(String code) throws Exception {
        for (int i = 0; i < gifts.length(); i++) if (gifts.getJSONObject(i).getString("code").equals(code)) return gifts.getJSONObject(i);
        return null;
    }

    JSONObject gifts(Call call) throws Exception {
        int me = call.requireUser().id, to = CatalogKit.number(call.query("to"));
        int owner = to > 0 ? to : me;
        if (StubServer.accounts().user(owner) == null) throw new StubServer.Failure(404, "Користувача не знайдено.");
        JSONArray nodes = new JSONArray().put(new JSONObject().put("type", "heading").put("text", owner == me ? "Мої подарунки" : "Подарунки · " + CatalogKit.name(owner)));
        for (int i = sent.length() - 1; i >= 0; i--) {
            JSONObject s = sent.getJSONObject(i);
            if (s.getInt("target") != owner || s.getBoolean("private") && owner != me && s.getInt("from") != me) continue;
            nodes.put(new JSONObject().put("type", "card").put("children", new JSONArray()
                    .put(new JSONObject().put("type", "text").put("text", gift(s.getString("gift")).getString("label")).put("bold", true))
                    .put(new JSONObject().put("type", "text").put("text", "Від: " + CatalogKit.name(s.getInt("from")) + (s.getBoolean("private") ? " · приватно" : "")))
                    .put(new JSONObject().put("type", "text").put("text", s.getString("message")))));
        }
        if (to > 0 && to != me) {
            JSONArray options = new JSONArray();
            for (int i = 0; i < gifts.length(); i++)
                options.put(new JSONObject().put("value", gifts.getJSONObject(i).getString("code")).put("label", gifts.getJSONObject(i).getString("label")));
            nodes.put(CatalogKit.form(call, "/?p=gifts&to=" + to, "gift_send", "Надіслати подарунок", CatalogKit.hidden("target_id", to),
                    CatalogKit.field("gift_code", "select", "Подарунок", gifts.getJSONObject(0).getString("code")).put("options", options),
                    CatalogKit.field("gift_message", "textarea", "Побажання", "").put("maxLength", 300),
                    CatalogKit.checkbox("is_private", "Бачите лише ви двоє", false)).put("giftAction", "gift_send"));
        }
        return Call.page("Подарунки", nodes);
    }

    JSONObject send(Call call) throws Exception {
        int me = call.requireUser().id;
        call.requireCsrf();
        String nonce = CatalogKit.Replies.nonce(call);
        JSONObject earlier = replies.earlier(me, nonce);
        if (earlier != null) return earlier;
        int target = CatalogKit.number(call.field("target_id"));
        String message = call.field("gift_message").trim();
        if (StubServer.accounts().user(target) == null || target == me) throw new StubServer.Failure(404, "Отримувача не знайдено.");
        if (gift(call.field("gift_code")) == null) throw new StubServer.Failure(422, "Оберіть подарунок.").with("fieldErrors", new JSONObject().put("gift_code", "Оберіть подарунок."));
        if (message.length() > 300) throw new StubServer.Failure(422, "Побажання задовге.").with("fieldErrors", new JSONObject().put("gift_message", "До 300 символів."));
        boolean hidden = call.field("is_private").equals("1");
        int id = CatalogKit.nextId(sent);
        sent.put(new JSONObject().put("id", id).put("from", me).put("target", target).put("gift", call.field("gift_code")).put("message", message).put("private", hidden));
        return replies.keep(me, nonce, Call.redirect("/?p=gifts&to=" + target).put("message", "Подарунок надіслано.")
                .put("nativeGiftReceipt", new JSONObject().put("id", id).put("account", me).put("nonce", nonce).put("target", target)
                        .put("gift", call.field("gift_code")).put("message", message).put("private", hidden ? 1 : 0)));
    }
}
