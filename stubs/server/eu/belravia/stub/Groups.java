/*
 * Part of the replacement server: groups (/?p=groups, /?p=group&id=…), seeded from
 * stubs/data/groups.json. The catalog, one's own groups and a group's page are built from the groups,
 * memberships and posts kept here; joining (a request in a closed group), leaving, reporting,
 * approving members, posting with a photo, commenting, liking and creating or editing a group change
 * that data. Posts and comments answer with the receipt the app checks (nativeGroupReceipt). It also
 * answers the liker lists of group posts (/?p=likers&kind=group).
 */
package eu.belravia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Groups implements StubServer.Area {
    static final String[] CATEGORIES = {"cities", "Міста і країни", "work", "Робота", "family", "Сім'я та діти", "hobby", "Хобі"};
    final JSONArray groups, members, posts, reports = new JSONArray();
    private final CatalogKit.Replies replies = new CatalogKit.Replies();

    Groups() {
        JSONObject seed = CatalogKit.seed("groups");
        groups = seed.optJSONArray("groups");
        members = seed.optJSONArray("members");
        posts = seed.optJSONArray("posts");
    }

    static String category(String key) {
        for (int i = 0; i < CATEGORIES.length; i += 2) if (CATEGORIES[i].equals(key)) return CATEGORIES[i + 1];
        return "";
    }

    JSONObject member(int group, int user) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.getInt("group") == group && m.getInt("user") == user) return m;
        }
        return null;
    }

    String status(int group, int user) throws Exception {
        JSONObject m = member(group, user);
        return m == null ? "" : m.getString("status");
    }

    int count(int group, String what) throws Exception {
        int n = 0;
        JSONArray list = what.equals("members") ? members : posts;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.getInt("group") == group && (!what.equals("members") || o.getString("status").equals("active"))) n++;
        }
        return n;
    }

    @Override public JSONObject screen(Call call) throws Exception {
        if (call.page.equals("likers") && call.query("kind").equals("group")) return likers(call);
        if (!call.page.equals("groups") && !call.page.equals("group")) return null;
        boolean personal = !call.query("mine").isEmpty() || !call.query("create").isEmpty();
        if (call.session.user == null && (personal || call.post())) call.requireUser();
        int me = call.session.user == null ? 0 : call.session.user.id;
        if (call.post()) return post(call, me);
        if (call.page.equals("group")) return detail(call, me);
        if (!call.query("create").isEmpty()) return CatalogKit.screen("Створити групу", "groups", new JSONObject().put("mode", "create")
                .put("links", links(me)).put("forms", new JSONArray().put(groupForm(call, null))));
        return catalog(call, me);
    }

    static JSONArray links(int me) throws Exception {
        JSONArray links = new JSONArray().put(CatalogKit.link("Усі групи", "/?p=groups"));
        if (me > 0) links.put(CatalogKit.link("Мої групи", "/?p=groups&mine=1")).put(CatalogKit.link("＋ Створити групу", "/?p=groups&create=1"));
        return links;
    }

    JSONObject groupForm(Call call, JSONObject group) throws Exception {
        String[] c = CATEGORIES;
        JSONObject form = CatalogKit.form(call, group == null ? "/?p=groups&create=1" : "/?p=group&id=" + group.getInt("id"),
                group == null ? "group_create" : "group_update", group == null ? "Створити групу" : "Зберегти",
                CatalogKit.hidden("group_id", group == null ? "" : group.getInt("id")),
                CatalogKit.field("name", "text", "Назва", group == null ? "" : group.getString("name")).put("required", true),
                CatalogKit.select("category", "Категорія", group == null ? c[0] : group.getString("category"), c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]),
                CatalogKit.select("privacy", "Доступ", group == null ? "open" : group.getString("privacy"), "open", "Відкрита", "closed", "Закрита"),
                CatalogKit.field("city", "text", "Місто", group == null ? "" : group.getString("city")),
                CatalogKit.field("country", "text", "Країна", group == null ? "" : group.getString("country")),
                CatalogKit.field("description", "textarea", "Опис", group == null ? "" : group.getString("description")));
        return form.put("jobAction", group == null ? "group_create" : "group_update")
                .put("draftScope", group == null ? "group:new" : "group:" + group.getInt("id"));
    }

    JSONObject card(Call call, int me, JSONObject g) throws Exception {
        int id = g.getInt("id");
        JSONArray forms = new JSONArray();
        if (me > 0 && status(id, me).isEmpty()) forms.put(CatalogKit.form(call, "/?p=group&id=" + id, "group_join",
                g.getString("privacy").equals("closed") ? "Подати заявку" : "Приєднатися", CatalogKit.hidden("group_id", id)).put("jobAction", "group_join"));
        return new JSONObject().put("id", id).put("image", g.getString("image")).put("route", "/?p=group&id=" + id).put("privacy", g.getString("privacy"))
                .put("category", category(g.getString("category"))).put("name", g.getString("name")).put("city", g.getString("city"))
                .put("country", g.getString("country")).put("members", count(id, "members")).put("posts", count(id, "posts"))
                .put("description", g.getString("description")).put("membership", status(id, me)).put("forms", forms);
    }

    JSONObject catalog(Call call, int me) throws Exception {
        boolean mine = !call.query("mine").isEmpty();
        String q = call.query("q").trim().toLowerCase(), city = call.query("city").trim(), cat = call.query("category");
        JSONArray items = new JSONArray(), cities = new JSONArray(), categories = new JSONArray();
        java.util.Map<String, Integer> byCity = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> cityImage = new java.util.HashMap<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            byCity.merge(g.getString("city"), 1, Integer::sum);
            cityImage.putIfAbsent(g.getString("city"), g.getString("image"));
            if (mine && status(g.getInt("id"), me).isEmpty() || !city.isEmpty() && !g.getString("city").equalsIgnoreCase(city)
                    || !cat.isEmpty() && !g.getString("category").equals(cat)
                    || !q.isEmpty() && !(g.getString("name") + " " + g.getString("description")).toLowerCase().contains(q)) continue;
            items.put(card(call, me, g));
        }
        for (java.util.Map.Entry<String, Integer> entry : byCity.entrySet())
            cities.put(new JSONObject().put("name", entry.getKey()).put("count", entry.getValue()).put("image", cityImage.get(entry.getKey()))
                    .put("route", "/?p=groups&city=" + java.net.URLEncoder.encode(entry.getKey(), "UTF-8")));
        for (int i = 0; i < CATEGORIES.length; i += 2) categories.put(CatalogKit.link(CATEGORIES[i + 1], "/?p=groups&category=" + CATEGORIES[i]));
        String[] c = CATEGORIES;
        JSONObject filter = CatalogKit.form(call, call.route, "group_filter", "Показати групи", CatalogKit.field("q", "text", "Назва або опис", call.query("q")),
                CatalogKit.field("city", "text", "Місто", city),
                CatalogKit.select("category", "Інтерес", cat, "", "Усі інтереси", c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]),
                CatalogKit.hidden("mine", mine ? "1" : ""));
        return CatalogKit.screen(mine ? "Мої групи" : "Групи", "groups", new JSONObject().put("mode", mine ? "mine" : "catalog").put("links", links(me))
                .put("alerts", CatalogKit.alerts(call)).put("filters", new JSONArray().put(filter)).put("cities", mine ? new JSONArray() : cities)
                .put("categories", mine ? new JSONArray() : categories).put("items", items));
    }

    JSONObject detail(Call call, int me) throws Exception {
        int id = CatalogKit.number(call.query("id"));
        JSONObject g = CatalogKit.find(groups, id);
        if (g == null) return CatalogKit.screen("Групи", "groups", new JSONObject().put("mode", "missing"));
        String status = status(id, me), route = "/?p=group&id=" + id;
        JSONObject self = member(id, me);
        boolean active = status.equals("active"), owner = self != null && self.getString("role").equals("owner");
        boolean banned = status.equals("banned"), canSee = !banned && (active || g.getString("privacy").equals("open"));
        JSONArray forms = new JSONArray(), composer = new JSONArray(), list = new JSONArray(), media = new JSONArray(), people = new JSONArray(), settings = new JSONArray();
        if (me > 0 && !owner && !banned) {
            if (status.isEmpty()) forms.put(card(call, me, g).getJSONArray("forms").getJSONObject(0));
            else forms.put(CatalogKit.form(call, route, "group_leave", active ? "Вийти з групи" : "Скасувати заявку", CatalogKit.hidden("group_id", id)).put("jobAction", "group_leave"));
            forms.put(CatalogKit.reportForm(call, route, "group_report", CatalogKit.hidden("group_id", id)));
        }
        if (active) composer.put(CatalogKit.form(call, route, "group_post", "Опублікувати", CatalogKit.hidden("group_id", id),
                CatalogKit.field("body", "textarea", "Текст допису", "").put("required", true).put("maxLength", 5000),
                CatalogKit.field("image", "file", "Фото", "").put("accept", "image/*")).put("jobAction", "group_post").put("draftScope", "group:" + id + ":post:new"));
        int open = CatalogKit.number(call.query("comments"));
        for (int i = posts.length() - 1; i >= 0 && canSee; i--) {
            JSONObject p = posts.getJSONObject(i);
            if (p.getInt("group") != id) continue;
            list.put(post(call, me, p, active, owner, p.getInt("id") == open));
            if (!p.getString("image").isEmpty()) media.put(new JSONObject().put("url", p.getString("image")));
        }
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.getInt("group") != id || m.getString("status").equals("banned") || m.getString("status").equals("pending") && !owner) continue;
            JSONArray actions = new JSONArray();
            if (owner && m.getString("status").equals("pending"))
                actions.put(CatalogKit.form(call, route, "group_member_approve", "Прийняти", CatalogKit.hidden("group_id", id), CatalogKit.hidden("user_id", m.getInt("user"))));
            people.put(new JSONObject().put("id", m.getInt("user")).put("name", CatalogKit.name(m.getInt("user"))).put("avatar", CatalogKit.avatar(m.getInt("user")))
                    .put("role", m.getString("role")).put("status", m.getString("status")).put("forms", actions));
        }
        if (owner) settings.put(groupForm(call, g));
        JSONObject item = card(call, me, g).put("owner", CatalogKit.name(g.getInt("owner"))).put("ownerRoute", "/?p=user&id=" + g.getInt("owner"));
        item.remove("forms");
        return CatalogKit.screen(g.getString("name"), "groups", new JSONObject().put("mode", "detail").put("alerts", CatalogKit.alerts(call))
                .put("item", item).put("forms", forms).put("signedIn", me > 0).put("canSeePosts", canSee).put("banned", banned)
                .put("composer", composer).put("posts", list).put("media", media).put("mediaCount", media.length())
                .put("members", canSee ? people : new JSONArray()).put("settings", settings));
    }

    JSONObject post(Call call, int me, JSONObject p, boolean active, boolean owner, boolean open) throws Exception {
        int id = p.getInt("id"), group = p.getInt("group");
        String route = "/?p=group&id=" + group;
        JSONArray likes = p.getJSONArray("likes"), preview = new JSONArray(), comments = new JSONArray(), forms = new JSONArray();
        for (int i = 0; i < Math.min(3, likes.length()); i++)
            preview.put(new JSONObject().put("id", likes.getInt(i)).put("name", CatalogKit.name(likes.getInt(i))).put("avatar", CatalogKit.avatar(likes.getInt(i))));
        for (int i = 0; i < p.getJSONArray("comments").length(); i++) {
            JSONObject c = p.getJSONArray("comments").getJSONObject(i);
            comments.put(new JSONObject().put("type", "card").put("children", new JSONArray()
                    .put(new JSONObject().put("type", "text").put("text", CatalogKit.name(c.getInt("user"))).put("bold", true))
                    .put(new JSONObject().put("type", "text").put("text", c.getString("body")))
                    .put(new JSONObject().put("type", "text").put("text", c.getString("time")).put("size", 12))));
        }
        boolean liked = CatalogKit.contains(likes, me);
        if (active) {
            forms.put(CatalogKit.form(call, route, "group_like", liked ? "♥" : "♡", CatalogKit.hidden("group_id", group), CatalogKit.hidden("post_id", id),
                    CatalogKit.hidden("liked", liked ? "0" : "1")).put("jobAction", "group_like"));
            forms.put(CatalogKit.form(call, route, "group_comment", "Коментувати", CatalogKit.hidden("group_id", group), CatalogKit.hidden("post_id", id),
                    CatalogKit.hidden("parent_id", 0), CatalogKit.field("body", "textarea", "Коментар", "").put("required", true).put("maxLength", 1200))
                    .put("jobAction", "group_comment").put("draftScope", "group:" + group + ":post:" + id + ":comment:new"));
        }
        if (p.getInt("user") == me) forms.put(CatalogKit.form(call, route, "group_post_edit", "Зберегти зміни", CatalogKit.hidden("group_id", group),
                CatalogKit.hidden("post_id", id), CatalogKit.field("body", "textarea", "Текст допису", p.getString("body")).put("required", true))
                .put("jobAction", "group_post_edit").put("draftScope", "group:" + group + ":post:" + id + ":edit"));
        if (p.getInt("user") == me || owner) forms.put(CatalogKit.form(call, route, "group_post_delete", "Видалити допис",
                CatalogKit.hidden("group_id", group), CatalogKit.hidden("post_id", id)).put("jobAction", "group_post_delete"));
        return new JSONObject().put("id", id).put("userId", p.getInt("user")).put("name", CatalogKit.name(p.getInt("user"))).put("avatar", CatalogKit.avatar(p.getInt("user")))
                .put("time", p.getString("time")).put("edited", p.optBoolean("edited")).put("body", p.getString("body")).put("image", p.getString("image"))
                .put("likes", likes.length()).put("liked", liked).put("likerPreview", preview).put("comments", comments)
                .put("commentCount", comments.length()).put("commentsOpen", open).put("forms", forms);
    }

    JSONObject likers(Call call) throws Exception {
        JSONObject p = CatalogKit.find(posts, CatalogKit.number(call.query("id")));
        JSONObject g = p == null ? null : CatalogKit.find(groups, p.getInt("group"));
        int me = call.session.user == null ? 0 : call.session.user.id;
        if (g == null || g.getString("privacy").equals("closed") && !status(g.getInt("id"), me).equals("active"))
            throw new StubServer.Failure(404, "Допис недоступний.");
        return Photos.page(call, p.getJSONArray("likes"));
    }

    JSONObject post(Call call, int me) throws Exception {
        call.requireCsrf();
        String action = call.field("action");
        if (action.equals("group_filter")) {
            StringBuilder route = new StringBuilder("/?p=groups");
            for (String key : new String[] {"mine", "q", "city", "category"})
                if (!call.field(key).trim().isEmpty()) route.append('&').append(key).append('=').append(java.net.URLEncoder.encode(call.field(key).trim(), "UTF-8"));
            return Call.redirect(route.toString());
        }
        if (action.equals("group_create")) return save(call, me, null);
        JSONObject g = CatalogKit.find(groups, CatalogKit.number(call.field("group_id")));
        if (g == null) throw new StubServer.Failure(404, "Групу не знайдено.");
        int id = g.getInt("id");
        String route = "/?p=group&id=" + id;
        JSONObject self = member(id, me);
        boolean active = self != null && self.getString("status").equals("active"), owner = active && self.getString("role").equals("owner");
        switch (action) {
            case "group_join":
                if (self != null) throw new StubServer.Failure(409, "Ви вже в цій групі або подали заявку.");
                boolean closed = g.getString("privacy").equals("closed");
                members.put(new JSONObject().put("group", id).put("user", me).put("role", "member").put("status", closed ? "pending" : "active"));
                return Call.redirect(route).put("message", closed ? "Заявку надіслано." : "Ви приєдналися до групи.");
            case "group_leave":
                if (self == null || owner) throw new StubServer.Failure(409, "Власник не може вийти з групи.");
                members.remove(indexOf(self));
                return Call.redirect(route).put("message", "Ви вийшли з групи.");
            case "group_member_approve": {
                JSONObject other = member(id, CatalogKit.number(call.field("user_id")));
                if (!owner || other == null) throw new StubServer.Failure(403, "Недостатньо прав.");
                other.put("status", "active");
                return Call.redirect(route + "#group-participants").put("message", "Учасника прийнято.");
            }
            case "group_update":
                if (!owner) throw new StubServer.Failure(403, "Недостатньо прав.");
                return save(call, me, g);
            case "group_report": return CatalogKit.report(call, reports, new JSONObject().put("group", id).put("user", me), route);
            default: break;
        }
        if (!active) throw new StubServer.Failure(403, "Дія доступна лише учасникам групи.");
        JSONObject p = CatalogKit.find(posts, CatalogKit.number(call.field("post_id")));
        if (!action.equals("group_post") && (p == null || p.getInt("group") != id)) throw new StubServer.Failure(404, "Допис не знайдено.");
        switch (action) {
            case "group_post": case "group_comment": return publish(call, me, g, p, action);
            case "group_like":
                CatalogKit.remove(p.getJSONArray("likes"), me);
                if (call.field("liked").equals("1")) p.getJSONArray("likes").put(me);
                return Call.redirect(route + "#post-" + p.getInt("id"));
            case "group_post_edit": {
                if (p.getInt("user") != me) throw new StubServer.Failure(403, "Можна змінювати лише власні дописи.");
                if (call.field("body").trim().length() < 2) throw new StubServer.Failure(422, "Допис закороткий.").with("fieldErrors", new JSONObject().put("body", "Щонайменше 2 символи."));
                p.put("body", call.field("body").trim()).put("edited", true);
                return Call.redirect(route + "#post-" + p.getInt("id")).put("message", "Допис змінено.").put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", "group:" + id + ":post:" + p.getInt("id") + ":edit"));
            }
            case "group_post_delete":
                if (p.getInt("user") != me && !owner) throw new StubServer.Failure(403, "Недостатньо прав.");
                posts.remove(indexOf(posts, p));
                return Call.redirect(route).put("message", "Допис видалено.");
            default: throw new StubServer.Failure(400, "Невідома дія.");
        }
    }

    int indexOf(JSONObject member) throws Exception {
        return indexOf(members, member);
    }

    static int indexOf(JSONArray list, JSONObject item) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.get(i) == item) return i;
        return -1;
    }

    JSONObject publish(Call call, int me, JSONObject g, JSONObject p, String action) throws Exception {
        String nonce = CatalogKit.Replies.nonce(call);
        JSONObject earlier = replies.earlier(me, nonce);
        if (earlier != null) return earlier;
        String body = call.field("body").trim();
        int group = g.getInt("id"), parent = Math.max(0, CatalogKit.number(call.field("parent_id")));
        if (body.length() < (action.equals("group_post") ? 2 : 1) || body.length() > (action.equals("group_post") ? 5000 : 1200))
            throw new StubServer.Failure(422, "Перевірте текст.").with("fieldErrors", new JSONObject().put("body", "Напишіть текст."));
        JSONObject receipt = new JSONObject().put("account", me).put("nonce", nonce).put("action", action).put("groupId", group);
        String scope, anchor;
        if (action.equals("group_post")) {
            Call.Upload upload = call.files.get("image");
            int id = CatalogKit.nextId(posts);
            posts.put(new JSONObject().put("id", id).put("group", group).put("user", me).put("body", body)
                    .put("image", upload == null ? "" : CatalogKit.keep(upload, "group")).put("time", CatalogKit.now())
                    .put("likes", new JSONArray()).put("comments", new JSONArray()));
            receipt.put("postId", id).put("commentId", 0).put("parentId", 0);
            scope = "group:" + group + ":post:new";
            anchor = "#post-" + id;
        } else {
            JSONArray comments = p.getJSONArray("comments");
            if (parent > 0 && CatalogKit.find(comments, parent) == null) throw new StubServer.Failure(404, "Коментар не знайдено.");
            int id = 1;
            for (int i = 0; i < posts.length(); i++) id = Math.max(id, CatalogKit.nextId(posts.getJSONObject(i).getJSONArray("comments")));
            comments.put(new JSONObject().put("id", id).put("user", me).put("parent", parent).put("body", body).put("time", CatalogKit.now()));
            receipt.put("postId", p.getInt("id")).put("commentId", id).put("parentId", parent);
            scope = "group:" + group + ":post:" + p.getInt("id") + ":comment:" + (parent > 0 ? "reply:" + parent : "new");
            anchor = "&comments=" + p.getInt("id") + "#group-comments-" + p.getInt("id");
        }
        return replies.keep(me, nonce, Call.redirect("/?p=group&id=" + group + anchor)
                .put("message", action.equals("group_post") ? "Допис опубліковано." : "Коментар додано.")
                .put("nativeRequestConfirmed", true).put("nativeGroupReceipt", receipt).put("nativeDraftConfirmed", true)
                .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", scope)));
    }

    JSONObject save(Call call, int me, JSONObject g) throws Exception {
        String name = call.field("name").trim();
        JSONObject errors = new JSONObject();
        if (name.length() < 3) errors.put("name", "Назва має містити щонайменше 3 символи.");
        if (category(call.field("category")).isEmpty()) errors.put("category", "Оберіть категорію.");
        if (!call.field("privacy").equals("open") && !call.field("privacy").equals("closed")) errors.put("privacy", "Оберіть доступ.");
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте дані групи.").with("fieldErrors", errors);
        boolean created = g == null;
        if (created) {
            g = new JSONObject().put("id", CatalogKit.nextId(groups)).put("owner", me).put("image", "/uploads/group-3.png");
            groups.put(g);
            members.put(new JSONObject().put("group", g.getInt("id")).put("user", me).put("role", "owner").put("status", "active"));
        }
        g.put("name", name).put("category", call.field("category")).put("privacy", call.field("privacy"))
                .put("city", call.field("city").trim()).put("country", call.field("country").trim()).put("description", call.field("description").trim());
        String action = created ? "group_create" : "group_update";
        return Call.redirect("/?p=group&id=" + g.getInt("id")).put("message", created ? "Групу створено." : "Зміни збережено.").put("nativeDraftConfirmed", true)
                .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", created ? "group:new" : "group:" + g.getInt("id")));
    }
}
