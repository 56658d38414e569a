/*
 * The replacement server's social part, seeded from stubs/data/social.json: profiles and their
 * sections, walls (posts, photos, likes, comments and replies, reports), comment reactions,
 * avatar-photo comments, friends, photos, notifications, publications with the home previews, and the
 * entertainment index with its media files (stubs/data/media-*). Everything is kept in memory and
 * every reply is built from that state.
 */
package eu.belravia.stub;

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Social implements StubServer.Area {
    static final String[] EMOJI = {"\u2764\ufe0f", "\ud83d\ude02", "\ud83d\udc4d", "\ud83d\ude2e",
            "\ud83d\ude22", "\ud83d\udd25"};
    static final int PAGE = 5, COMMENTS = 10;
    final JSONObject seed, profiles;
    final JSONArray friends, requests, notifications, publications, media;
    public final List<JSONObject> posts = new ArrayList<>(), comments = new ArrayList<>(),
            avatarComments = new ArrayList<>(), reports = new ArrayList<>();
    /** scope:id → user → emoji, and each target's revision. */
    final Map<String, Map<Integer, String>> reactions = new HashMap<>();
    final Map<String, Long> revisions = new HashMap<>();
    /** account:request id → the post or comment it created, so a repeated send creates nothing. */
    final Map<String, Integer> created = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    int nextId = 100;

    Social() {
        try {
            seed = new JSONObject(StubServer.seed("social"));
            profiles = seed.getJSONObject("profiles");
            friends = seed.getJSONArray("friends");
            requests = seed.getJSONArray("requests");
            notifications = seed.getJSONArray("notifications");
            publications = seed.getJSONArray("publications");
            media = seed.getJSONArray("media");
            for (String list : new String[]{"posts", "comments", "avatarComments"}) {
                JSONArray items = seed.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) (list.equals("posts") ? posts
                        : list.equals("comments") ? comments : avatarComments).add(items.getJSONObject(i));
            }
            JSONArray seeded = seed.getJSONArray("reactions");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject r = seeded.getJSONObject(i);
                reactions.computeIfAbsent(r.getString("scope") + ":" + r.getInt("id"), k -> new LinkedHashMap<>())
                        .put(r.getInt("user"), r.getString("reaction"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static JSONObject node(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    static JSONObject text(String value) throws Exception {
        return node("text").put("text", value);
    }

    static JSONObject link(String text, String route) throws Exception {
        return node("link").put("text", text).put("route", route);
    }

    static JSONObject form(Call call, String action, String button, String... fields) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < fields.length; i += 2) list.put(new JSONObject().put("name", fields[i])
                .put("type", "hidden").put("value", fields[i + 1]));
        list.put(new JSONObject().put("name", "csrf").put("type", "hidden").put("value", call.session.csrf));
        return node("form").put("action", action).put("fields", list)
                .put("buttons", new JSONArray().put(new JSONObject().put("text", button)));
    }

    Accounts.User user(int id) {
        return StubServer.accounts().user(id);
    }

    String name(int id) {
        Accounts.User user = user(id);
        return user == null ? "Користувач" : user.name;
    }

    String avatar(int id) {
        Accounts.User user = user(id);
        return user == null ? "" : user.avatar;
    }

    JSONObject person(int id) throws Exception {
        return new JSONObject().put("id", id).put("name", name(id)).put("avatar", avatar(id));
    }

    JSONObject profile(int id) {
        JSONObject found = profiles.optJSONObject(String.valueOf(id));
        if (found != null) return found;
        try {
            found = new JSONObject().put("city", "").put("country", "").put("status", "").put("about", "")
                    .put("facts", new JSONArray()).put("photos", new JSONArray()).put("wall", "friends")
                    .put("progress", 0);
            profiles.put(String.valueOf(id), found);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Who may see an avatar's comments: its owner and the owner's friends. */
    boolean canSeeAvatar(int owner, int viewer) {
        return owner == viewer || friends(owner, viewer);
    }

    boolean friends(int a, int b) {
        for (int i = 0; i < friends.length(); i++) {
            JSONArray pair = friends.optJSONArray(i);
            if (pair != null && (pair.optInt(0) == a && pair.optInt(1) == b
                    || pair.optInt(0) == b && pair.optInt(1) == a)) return true;
        }
        return false;
    }

    List<Integer> friendsOf(int id) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < friends.length(); i++) {
            JSONArray pair = friends.optJSONArray(i);
            if (pair.optInt(0) == id) out.add(pair.optInt(1));
            else if (pair.optInt(1) == id) out.add(pair.optInt(0));
        }
        return out;
    }

    int request(int from, int to) {
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.optJSONObject(i);
            if (r.optInt("from") == from && r.optInt("to") == to) return i;
        }
        return -1;
    }

    static int length(String value) {
        return value.codePointCount(0, value.length());
    }

    static String now() {
        return java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    static JSONObject find(List<JSONObject> list, int id) {
        for (JSONObject item : list) if (item.optInt("id") == id) return item;
        return null;
    }

    static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    static void remove(JSONArray ids, int id) {
        for (int i = ids.length() - 1; i >= 0; i--) if (ids.optInt(i) == id) ids.remove(i);
    }

    int integer(Call call, String name) throws StubServer.Failure {
        String value = call.fields.containsKey(name) ? call.field(name) : call.query(name);
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new StubServer.Failure(400, "Некоректний запит.");
        }
    }

    /** Adds a notice for the owner of what another user acted on. */
    void notify(int to, int from, String category, String title, String line, String route) throws Exception {
        if (to == from || user(to) == null) return;
        notifications.put(new JSONObject().put("id", nextId++).put("user", to).put("category", category)
                .put("from", from).put("title", title).put("lines", new JSONArray().put(line))
                .put("route", route).put("created", now()).put("read", false));
        StubServer.area(Notices.class).eventAdded(notifications.getJSONObject(notifications.length() - 1));
        StubServer.area(Shared.class).event(notifications.getJSONObject(notifications.length() - 1));
    }

    /** Unread notices of a user, for whoever shows a count. */
    public int unread(int user) {
        int count = 0;
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.optJSONObject(i);
            if (n.optInt("user") == user && !n.optBoolean("read")) count++;
        }
        return count;
    }

    // ---- dispatch ----

    @Override public boolean http(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/uploads/photos/") && path.endsWith(".png")) {
            StubServer.send(exchange, 200, "image/png", StubServer.file("photo.png"));
            return true;
        }
        if (path.startsWith("/uploads/wall/")) {
            byte[] bytes = uploads.get(path);
            StubServer.send(exchange, bytes == null ? 404 : 200, path.endsWith(".png") ? "image/png"
                    : "image/jpeg", bytes == null ? new byte[0] : bytes);
            return true;
        }
        if (path.startsWith("/media/")) {
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.getJSONObject(i);
                if (path.equals("/media/" + item.getString("file"))) {
                    StubServer.send(exchange, 200, item.getString("mime"), StubServer.file(item.getString("file")));
                    return true;
                }
            }
        }
        return false;
    }

    @Override public JSONObject screen(Call call) throws Exception {
        switch (call.page) {
            case "wall": return wall(call);
            case "user": return "comment_reactions".equals(call.query("ajax")) ? reactions(call)
                    : profilePage(call, call.query("id").isEmpty() ? call.requireUser().id : integer(call, "id"), false);
            case "profile": return profilePage(call, call.requireUser().id, true);
            case "friends": return friendsPage(call);
            case "photos": return photosPage(call);
            case "avatar": return avatarPage(call);
            case "notifications": return notificationsPage(call);
            case "feed": return "home-preview".equals(call.query("native")) ? publicationsPreview(call) : feed(call);
            case "entertainment": return entertainment(call);
            default: return null;
        }
    }

    // ---- wall ----

    boolean canPublish(int owner, int viewer) {
        return owner == viewer || friends(owner, viewer) || "all".equals(profile(owner).optString("wall"));
    }

    JSONObject post(JSONObject post, int viewer) throws Exception {
        int author = post.getInt("author");
        JSONArray likes = post.getJSONArray("likes"), preview = new JSONArray();
        for (int i = 0; i < likes.length() && i < 3; i++) preview.put(person(likes.getInt(i)));
        int count = 0;
        for (JSONObject c : comments) if (c.getInt("post") == post.getInt("id")) count++;
        return new JSONObject().put("id", post.getInt("id")).put("user_id", author).put("name", name(author))
                .put("avatar", avatar(author)).put("created_at", post.getString("created"))
                .put("body", post.getString("body")).put("image_path", post.optString("image"))
                .put("pinned", post.optBoolean("pinned")).put("liked", contains(likes, viewer))
                .put("likes", likes.length()).put("likerPreview", preview).put("comments_count", count)
                .put("can_edit", author == viewer)
                .put("can_delete", author == viewer || post.getInt("owner") == viewer);
    }

    JSONObject comment(JSONObject comment, int viewer) throws Exception {
        int author = comment.getInt("author"), parent = comment.optInt("parent");
        JSONObject parentComment = parent > 0 ? find(comments, parent) : null;
        JSONObject post = find(posts, comment.getInt("post"));
        return new JSONObject().put("id", comment.getInt("id")).put("user_id", author).put("name", name(author))
                .put("avatar", avatar(author)).put("created_at", comment.getString("created"))
                .put("parent_id", parent)
                .put("parent_name", parentComment == null ? "" : name(parentComment.getInt("author")))
                .put("body", comment.getString("body")).put("can_edit", author == viewer)
                .put("can_delete", author == viewer || post != null && post.getInt("owner") == viewer)
                .put("reaction", reaction("wall_comment", comment.getInt("id"), viewer));
    }

    /** The owner's posts in wall order: pinned first, then newest first. */
    List<JSONObject> wallPosts(int owner) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject post : posts) if (post.optInt("owner") == owner) list.add(post);
        list.sort((a, b) -> a.optBoolean("pinned") != b.optBoolean("pinned")
                ? (a.optBoolean("pinned") ? -1 : 1) : Integer.compare(b.optInt("id"), a.optInt("id")));
        return list;
    }

    JSONObject wallState(JSONObject payload, int owner, int viewer) throws Exception {
        return payload.put("request_keys", true).put("can_publish", canPublish(owner, viewer))
                .put("has_more", wallPosts(owner).size() > PAGE);
    }

    JSONObject wall(Call call) throws Exception {
        Accounts.User viewer = call.requireUser();
        int owner = integer(call, "owner");
        if (user(owner) == null) throw new StubServer.Failure(404, "Стіну не знайдено.");
        if (call.post()) return Call.payload(mutate(call, owner, viewer.id));
        if ("likers".equals(call.query("view"))) {
            JSONObject post = find(posts, integer(call, "post_id"));
            if (post == null || post.getInt("owner") != owner)
                throw new StubServer.Failure(404, "Допис видалено або він недоступний.");
            JSONArray people = new JSONArray(), likes = post.getJSONArray("likes");
            for (int i = 0; i < likes.length(); i++) people.put(person(likes.getInt(i)));
            return Call.payload(new JSONObject().put("people", people));
        }
        if ("comments".equals(call.query("view"))) {
            JSONObject post = find(posts, integer(call, "post_id"));
            if (post == null || post.getInt("owner") != owner)
                throw new StubServer.Failure(404, "Допис видалено або він недоступний.");
            int after = integer(call, "after"), target = integer(call, "target");
            JSONArray list = new JSONArray();
            int last = 0;
            boolean more = false;
            for (JSONObject c : comments) {
                if (c.getInt("post") != post.getInt("id") || c.getInt("id") <= after) continue;
                if (list.length() >= COMMENTS && target <= last) {
                    more = true;
                    break;
                }
                list.put(comment(c, viewer.id));
                last = c.getInt("id");
            }
            return Call.payload(new JSONObject().put("comments", list).put("comments_after", last)
                    .put("comments_more", more));
        }
        int before = integer(call, "before"), focus = integer(call, "focus");
        JSONArray page = new JSONArray();
        int last = 0;
        boolean more = false, focused = false;
        for (JSONObject post : wallPosts(owner)) {
            boolean pinned = post.optBoolean("pinned");
            if (before > 0 && (pinned || post.getInt("id") >= before)) continue;
            if (page.length() >= PAGE && !pinned) {
                more = true;
                break;
            }
            page.put(post(post, viewer.id));
            focused |= post.getInt("id") == focus;
            if (!pinned) last = post.getInt("id");
        }
        JSONObject target = find(posts, focus);
        if (!focused && before == 0 && target != null && target.getInt("owner") == owner)
            page.put(post(target, viewer.id));
        return Call.payload(new JSONObject().put("posts", page).put("next_before", more ? last : 0)
                .put("has_more", more).put("request_keys", true)
                .put("can_publish", canPublish(owner, viewer.id)));
    }

    JSONObject mutate(Call call, int owner, int viewer) throws Exception {
        call.requireCsrf();
        String action = call.field("wall_action"), body = call.field("body").trim();
        int postId = integer(call, "post_id"), commentId = integer(call, "comment_id");
        JSONObject post = find(posts, postId);
        if (!action.equals("publish") && (post == null || post.getInt("owner") != owner))
            throw new StubServer.Failure(404, "Допис видалено або він недоступний.");
        JSONObject reply = new JSONObject();
        boolean create = action.equals("publish") || action.equals("comment");
        String key = viewer + ":" + call.field("wall_request_id");
        if (create) {
            if (!call.field("wall_request_id").matches("[a-f0-9]{32}")
                    || !call.field("wall_request_account").equals(String.valueOf(viewer)))
                throw new StubServer.Failure(400, "Запит без ключа надсилання.");
            reply.put("request_id", call.field("wall_request_id"));
        }
        switch (action) {
            case "publish": {
                if (!canPublish(owner, viewer)) throw new StubServer.Failure(403, "Власник обмежив публікації на своїй стіні.");
                Integer done = created.get(key);
                if (done == null) {
                    if (length(body) < 2 || length(body) > 5000)
                        throw new StubServer.Failure(422, "Від 2 до 5000 символів");
                    String image = "";
                    Call.Upload file = call.files.get("post_image");
                    if (file != null) {
                        if (file.bytes.length == 0 || file.bytes.length > 5242880)
                            throw new StubServer.Failure(422, "Фото має бути до 5 МБ.");
                        boolean png = file.bytes.length > 3 && file.bytes[1] == 'P' && file.bytes[2] == 'N';
                        boolean jpeg = (file.bytes[0] & 0xff) == 0xff && (file.bytes[1] & 0xff) == 0xd8;
                        if (!png && !jpeg) throw new StubServer.Failure(422, "Файл не є фото.");
                        image = "/uploads/wall/" + nextId + (png ? ".png" : ".jpg");
                        uploads.put(image, file.bytes);
                    }
                    post = new JSONObject().put("id", nextId++).put("owner", owner).put("author", viewer)
                            .put("body", body).put("created", now()).put("pinned", false).put("image", image)
                            .put("likes", new JSONArray());
                    posts.add(post);
                    created.put(key, post.getInt("id"));
                    notify(owner, viewer, "comments", name(viewer) + " написав(ла) на вашій стіні", body,
                            "/?p=user&id=" + owner + "#wall-post-" + post.getInt("id"));
                } else post = find(posts, done);
                if (post == null) throw new StubServer.Failure(404, "Допис видалено.");
                reply.put("changed_post_id", post.getInt("id"));
                break;
            }
            case "comment": {
                Integer done = created.get(key);
                if (done == null) {
                    if (length(body) < 1 || length(body) > 1200)
                        throw new StubServer.Failure(422, "Від 1 до 1200 символів");
                    int parent = integer(call, "parent_id");
                    JSONObject parentComment = parent > 0 ? find(comments, parent) : null;
                    if (parent > 0 && (parentComment == null || parentComment.getInt("post") != postId))
                        throw new StubServer.Failure(404, "Коментар видалено.");
                    JSONObject c = new JSONObject().put("id", nextId++).put("post", postId).put("author", viewer)
                            .put("parent", parent).put("body", body).put("created", now());
                    comments.add(c);
                    created.put(key, c.getInt("id"));
                    notify(parentComment != null ? parentComment.getInt("author") : post.getInt("author"), viewer,
                            "comments", name(viewer) + " прокоментував(ла)", body, "/?p=user&id=" + owner
                                    + "&wall_comment=" + c.getInt("id") + "#wall-post-" + postId);
                }
                break;
            }
            case "like": {
                JSONArray likes = post.getJSONArray("likes");
                remove(likes, viewer);
                if (call.field("liked").equals("1")) {
                    likes.put(viewer);
                    notify(post.getInt("author"), viewer, "likes", name(viewer) + " вподобав(ла) ваш допис",
                            post.getString("body"), "/?p=user&id=" + owner + "#wall-post-" + postId);
                }
                break;
            }
            case "edit_post": {
                if (post.getInt("author") != viewer) throw new StubServer.Failure(403, "Редагувати може лише автор.");
                if (length(body) < 2 || length(body) > 5000) throw new StubServer.Failure(422, "Від 2 до 5000 символів");
                post.put("body", body);
                break;
            }
            case "delete_post": {
                if (post.getInt("author") != viewer && owner != viewer)
                    throw new StubServer.Failure(403, "Видалити може автор або власник стіни.");
                posts.remove(post);
                comments.removeIf(c -> c.optInt("post") == postId);
                reply.put("deleted_post_id", postId);
                return wallState(reply.put("posts", new JSONArray()), owner, viewer);
            }
            case "report": {
                String reason = call.field("reason").trim();
                if (length(reason) < 5 || length(reason) > 400) throw new StubServer.Failure(422, "Від 5 до 400 символів");
                reports.add(new JSONObject().put("post", postId).put("comment", commentId).put("user", viewer)
                        .put("reason", reason));
                break;
            }
            case "edit_comment":
            case "delete_comment": {
                JSONObject c = find(comments, commentId);
                if (c == null || c.getInt("post") != postId) throw new StubServer.Failure(404, "Коментар видалено.");
                if (action.equals("edit_comment")) {
                    if (c.getInt("author") != viewer) throw new StubServer.Failure(403, "Редагувати може лише автор.");
                    if (length(body) < 1 || length(body) > 1200) throw new StubServer.Failure(422, "Від 1 до 1200 символів");
                    c.put("body", body);
                } else {
                    if (c.getInt("author") != viewer && owner != viewer)
                        throw new StubServer.Failure(403, "Видалити може автор або власник стіни.");
                    comments.removeIf(item -> item.optInt("id") == commentId || item.optInt("parent") == commentId);
                }
                break;
            }
            default:
                throw new StubServer.Failure(400, "Невідома дія.");
        }
        if (!reply.has("changed_post_id")) reply.put("changed_post_id", postId);
        post = find(posts, reply.getInt("changed_post_id"));
        return wallState(reply.put("posts", new JSONArray().put(post(post, viewer))), owner, viewer);
    }

    // ---- comment reactions ----

    /** The comment a reaction target names, if it exists and the viewer may see it. */
    boolean target(String scope, int id) {
        return "wall_comment".equals(scope) ? find(comments, id) != null
                : "avatar_comment".equals(scope) && find(avatarComments, id) != null;
    }

    JSONObject reaction(String scope, int id, int viewer) throws Exception {
        JSONObject item = new JSONObject().put("scope", scope).put("id", id);
        if (!target(scope, id)) return item.put("unavailable", true);
        Map<Integer, String> all = reactions.getOrDefault(scope + ":" + id, new LinkedHashMap<>());
        JSONObject counts = new JSONObject();
        for (String emoji : EMOJI) counts.put(emoji, 0);
        JSONArray preview = new JSONArray();
        for (Map.Entry<Integer, String> entry : all.entrySet()) {
            counts.put(entry.getValue(), counts.getInt(entry.getValue()) + 1);
            if (preview.length() < 3) preview.put(person(entry.getKey()));
        }
        return item.put("can_like", viewer > 0).put("preview", preview).put("count", all.size())
                .put("reaction", all.getOrDefault(viewer, "")).put("reactions", counts)
                .put("revision", revisions.getOrDefault(scope + ":" + id, 0L));
    }

    JSONObject reactions(Call call) throws Exception {
        Accounts.User viewer = call.requireUser();
        if (call.post()) {
            call.requireCsrf();
            String scope = call.field("scope");
            int id = integer(call, "id");
            if (!target(scope, id)) throw new StubServer.Failure(404, "Коментар видалено або він недоступний.");
            String key = scope + ":" + id;
            Map<Integer, String> all = reactions.computeIfAbsent(key, k -> new LinkedHashMap<>());
            String chosen = call.fields.containsKey("reaction") ? call.field("reaction")
                    : call.field("liked").equals("1") ? EMOJI[0] : "";
            if (!chosen.isEmpty() && !java.util.Arrays.asList(EMOJI).contains(chosen))
                throw new StubServer.Failure(422, "Невідома реакція.");
            all.remove(viewer.id);
            if (!chosen.isEmpty()) all.put(viewer.id, chosen);
            revisions.put(key, revisions.getOrDefault(key, 0L) + 1);
            return Call.payload(new JSONObject().put("item", reaction(scope, id, viewer.id)));
        }
        if ("likers".equals(call.query("view"))) {
            if (!target(call.query("scope"), integer(call, "id")))
                throw new StubServer.Failure(404, "Коментар видалено або він недоступний.");
            JSONArray people = new JSONArray();
            for (Map.Entry<Integer, String> entry : reactions.getOrDefault(call.query("scope") + ":"
                    + integer(call, "id"), new LinkedHashMap<>()).entrySet())
                people.put(person(entry.getKey()).put("reaction", entry.getValue()));
            return Call.payload(new JSONObject().put("people", people));
        }
        JSONArray targets, items = new JSONArray();
        try {
            targets = new JSONArray(call.query("targets"));
        } catch (Exception e) {
            throw new StubServer.Failure(400, "Некоректний запит.");
        }
        for (int i = 0; i < targets.length() && i < 100; i++) {
            JSONArray t = targets.optJSONArray(i);
            if (t != null) items.put(reaction(t.optString(0), t.optInt(1), viewer.id));
        }
        return Call.payload(new JSONObject().put("items", items));
    }

    // ---- profiles ----

    JSONObject section(String key, String title, boolean open, JSONArray children, String... anchors)
            throws Exception {
        JSONArray list = new JSONArray();
        for (String anchor : anchors) list.put(anchor);
        return node("details").put("profileSection", true).put("profileSectionVersion", 1).put("sectionKey", key)
                .put("sectionTitle", title).put("id", "profile-" + key).put("anchors", list).put("open", open)
                .put("children", children);
    }

    JSONObject friendForm(Call call, int viewer, int owner) throws Exception {
        String route = "/?p=user&id=" + owner;
        if (friends(viewer, owner)) return null;
        if (request(viewer, owner) >= 0)
            return form(call, route, "Скасувати заявку", "action", "profile_friend_cancel", "target_id", "" + owner);
        if (request(owner, viewer) >= 0)
            return node("card").put("children", new JSONArray()
                    .put(text(name(owner) + " хоче додати вас у друзі"))
                    .put(form(call, route, "Прийняти", "action", "profile_friend_accept", "target_id", "" + owner))
                    .put(form(call, route, "Відхилити", "action", "profile_friend_decline", "target_id", "" + owner)));
        return form(call, route, "Додати в друзі", "action", "profile_friend_request", "target_id", "" + owner);
    }

    JSONObject personNode(int id, String meta, JSONArray content) throws Exception {
        return node("social").put("layout", "person").put("name", name(id)).put("avatar", avatar(id))
                .put("avatarStyle", new JSONObject().put("userId", id)).put("route", "/?p=user&id=" + id)
                .put("meta", meta).put("contentChildren", content == null ? new JSONArray() : content);
    }

    /** What the photo viewer needs to like a photo of owner's: {owner, path}. */
    static JSONObject owned(int owner, String path) throws Exception {
        return new JSONObject().put("owner", owner).put("path", path);
    }

    JSONObject photoGrid(int owner, boolean full) throws Exception {
        JSONArray photos = profile(owner).getJSONArray("photos"), items = new JSONArray();
        for (int i = 0; i < photos.length(); i++) items.put(new JSONObject(photos.getJSONObject(i).toString())
                .put("style", new JSONObject().put("userId", owner)).put("photo", owned(owner, photos.getJSONObject(i).getString("url"))));
        return node("social").put("layout", "photoGrid").put("fullGallery", full).put("items", items);
    }

    JSONObject profilePage(Call call, int id, boolean own) throws Exception {
        Accounts.User viewer = call.requireUser();
        if (call.post()) return friendAction(call, viewer.id, "/?p=user&id=" + id);
        if (user(id) == null) throw new StubServer.Failure(404, "Профіль не знайдено.");
        JSONObject data = profile(id);
        boolean self = id == viewer.id;
        String place = data.optString("city") + (data.optString("country").isEmpty() ? "" : " · " + data.optString("country"));
        JSONArray identity = new JSONArray().put(node("heading").put("level", 1).put("text", name(id)));
        if (!data.optString("status").isEmpty())
            identity.put(text(data.optString("status")).put("layout", "profileStatus"));
        if (!data.optString("city").isEmpty()) identity.put(text(place).put("layout", "profileLocation"));
        JSONArray actions = new JSONArray();
        if (!self) {
            actions.put(link("Написати", "/?p=messages&with=" + id));
            JSONObject friendship = friendForm(call, viewer.id, id);
            if (friendship != null) actions.put(friendship);
        } else actions.put(link("Редагувати профіль", "/?p=profile&section=about"));
        actions.put(link("Поділитися профілем", "/?p=user&id=" + id + "&native_share=1"));
        actions.put(link("Фото", "/?p=photos&id=" + id));
        JSONObject header = node("profileHeader").put("layout", own ? "cabinetHeader" : "profileHeader")
                .put("cover", "").put("avatar", avatar(id)).put("avatarStyle", new JSONObject().put("userId", id))
                .put("avatarRoute", canSeeAvatar(id, viewer.id) ? "/?p=avatar&id=" + id : null).put("editRoute", self ? "/?p=profile&section=about" : "")
                .put("photo", new JSONObject().put("url", avatar(id)).put("photo", owned(id, avatar(id))))
                .put("profileChildren", identity).put("actions", actions);
        int postCount = wallPosts(id).size();
        JSONArray nodes = new JSONArray().put(node("card").put("layout", "flat").put("children", new JSONArray().put(header)));
        nodes.put(node("social").put("layout", "profileStats").put("items", new JSONArray()
                .put(new JSONObject().put("value", "" + friendsOf(id).size()).put("label", "Друзі").put("route", "/?p=friends&id=" + id))
                .put(new JSONObject().put("value", "" + data.getJSONArray("photos").length()).put("label", "Фото").put("route", "/?p=photos&id=" + id))
                .put(new JSONObject().put("value", "" + postCount).put("label", "Дописи").put("route", "/?p=user&id=" + id + "#wall"))));
        if (own) nodes.put(node("social").put("layout", "profileCompletion").put("progress", data.optInt("progress"))
                .put("progressText", "Додайте місто й фото, щоб вас легше знаходили").put("route", "/?p=profile&section=about"));
        String open = call.query("section");
        JSONArray about = new JSONArray().put(node("social").put("layout", "profileFacts").put("items", new JSONArray(data.getJSONArray("facts").toString())
                .put(new JSONObject().put("label", "Місто").put("value", place))));
        if (!data.optString("about").isEmpty()) about.put(text(data.optString("about")));
        JSONArray friendList = new JSONArray();
        for (int friend : friendsOf(id)) friendList.put(personNode(friend, profile(friend).optString("city"), null));
        nodes.put(section("posts", "Дописи", open.isEmpty() || open.equals("posts"), new JSONArray().put(node("wall")
                .put("enabled", true).put("owner", id).put("route", "/?p=wall&owner=" + id)), "wall"));
        nodes.put(section("about", "Про мене", open.equals("about"), about));
        nodes.put(section("photos", "Фото", open.equals("photos"), new JSONArray().put(photoGrid(id, false))));
        nodes.put(section("friends", "Друзі", open.equals("friends"), friendList));
        if (!self) nodes.put(section("gifts", "Подарунки", open.equals("gifts"),
                new JSONArray().put(link("Надіслати подарунок", "/?p=gifts&to=" + id))));
        return Call.page(name(id), nodes);
    }

    JSONObject friendAction(Call call, int viewer, String back) throws Exception {
        call.requireCsrf();
        int target = integer(call, "target_id");
        if (user(target) == null || target == viewer) throw new StubServer.Failure(404, "Користувача не знайдено.");
        String action = call.field("action"), message;
        switch (action) {
            case "profile_friend_request":
                if (!friends(viewer, target) && request(viewer, target) < 0) {
                    requests.put(new JSONObject().put("from", viewer).put("to", target));
                    notify(target, viewer, "friends", name(viewer) + " хоче додати вас у друзі", "", "/?p=friends&tab=requests");
                }
                message = "Заявку надіслано.";
                break;
            case "profile_friend_cancel":
                if (request(viewer, target) >= 0) requests.remove(request(viewer, target));
                message = "Заявку скасовано.";
                break;
            case "profile_friend_accept":
            case "profile_friend_decline":
                if (request(target, viewer) < 0) throw new StubServer.Failure(404, "Заявку вже розглянуто.");
                requests.remove(request(target, viewer));
                if (action.endsWith("accept")) friends.put(new JSONArray().put(viewer).put(target));
                message = action.endsWith("accept") ? "Тепер ви друзі." : "Заявку відхилено.";
                break;
            default:
                throw new StubServer.Failure(400, "Невідома дія.");
        }
        return Call.redirect(back).put("message", message);
    }

    JSONObject tabs(String selected, String... items) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < items.length; i += 2) list.put(new JSONObject().put("title", items[i])
                .put("route", items[i + 1]).put("selected", items[i + 1].equals(selected)));
        return node("social").put("layout", "routeTabs").put("items", list);
    }

    JSONObject friendsPage(Call call) throws Exception {
        Accounts.User viewer = call.requireUser();
        if (call.post()) return friendAction(call, viewer.id, "/?p=friends&tab=requests");
        int id = call.query("id").isEmpty() ? viewer.id : integer(call, "id");
        if (user(id) == null) throw new StubServer.Failure(404, "Профіль не знайдено.");
        boolean incoming = id == viewer.id && "requests".equals(call.query("tab"));
        JSONArray nodes = new JSONArray();
        int waiting = 0;
        for (int i = 0; i < requests.length(); i++) if (requests.getJSONObject(i).getInt("to") == viewer.id) waiting++;
        if (id == viewer.id) nodes.put(tabs(incoming ? "/?p=friends&tab=requests" : "/?p=friends",
                "Друзі", "/?p=friends", "Заявки · " + waiting, "/?p=friends&tab=requests"));
        nodes.put(node("social").put("layout", "statRow").put("items", new JSONArray()
                .put(new JSONObject().put("value", "" + friendsOf(id).size()).put("label", "Друзі").put("route", "/?p=friends&id=" + id))
                .put(new JSONObject().put("value", "" + waiting).put("label", "Заявки")
                        .put("route", id == viewer.id ? "/?p=friends&tab=requests" : ""))));
        if (incoming) {
            for (int i = 0; i < requests.length(); i++) {
                JSONObject r = requests.getJSONObject(i);
                if (r.getInt("to") != viewer.id) continue;
                int from = r.getInt("from");
                nodes.put(personNode(from, "Хоче додати вас у друзі", new JSONArray()
                        .put(form(call, "/?p=friends", "Прийняти", "action", "profile_friend_accept", "target_id", "" + from))
                        .put(form(call, "/?p=friends", "Відхилити", "action", "profile_friend_decline", "target_id", "" + from))));
            }
        } else for (int friend : friendsOf(id)) nodes.put(personNode(friend, profile(friend).optString("city"), null));
        if (nodes.length() == (id == viewer.id ? 2 : 1)) nodes.put(text(incoming ? "Нових заявок немає." : "Друзів поки немає."));
        return Call.page(incoming ? "Заявки в друзі" : "Друзі: " + name(id), nodes);
    }

    JSONObject photosPage(Call call) throws Exception {
        call.requireUser();
        int id = integer(call, "id");
        if (user(id) == null) throw new StubServer.Failure(404, "Профіль не знайдено.");
        JSONObject data = profile(id);
        JSONArray facts = new JSONArray().put(new JSONObject().put("label", "Власник").put("value", name(id)))
                .put(new JSONObject().put("label", "Фото").put("value", "" + data.getJSONArray("photos").length()));
        return Call.page("Фото: " + name(id), new JSONArray().put(photoGrid(id, true))
                .put(node("social").put("layout", "factList").put("items", facts)));
    }

    // ---- avatar comments ----

    JSONObject record(JSONObject c, int viewer, int owner) throws Exception {
        int author = c.getInt("author"), parent = c.optInt("parent");
        JSONObject to = parent > 0 ? find(avatarComments, parent) : null;
        JSONObject out = new JSONObject().put("id", c.getInt("id")).put("userId", author)
                .put("parentId", parent).put("body", c.getString("body")).put("name", name(author))
                .put("avatar", avatar(author)).put("time", c.getString("created"))
                .put("reaction", reaction("avatar_comment", c.getInt("id"), viewer));
        if (to != null) out.put("replyToId", parent).put("replyToName", name(to.getInt("author")));
        return out;
    }

    JSONObject avatarPage(Call call) throws Exception {
        Accounts.User viewer = call.requireUser();
        int owner = integer(call, "id");
        if (user(owner) == null) throw new StubServer.Failure(404, "Профіль не знайдено.");
        String route = "/?p=avatar&id=" + owner;
        boolean canSee = canSeeAvatar(owner, viewer.id);
        if (call.post()) {
            call.requireCsrf();
            if (!canSee) throw new StubServer.Failure(403, "Коментарі фото недоступні.");
            String body = call.field("body").trim();
            int parent = integer(call, "parent_id");
            if ("avatar_comment_delete".equals(call.field("action"))) {
                JSONObject c = find(avatarComments, integer(call, "comment_id"));
                if (c == null || c.getInt("owner") != owner || c.getInt("author") != viewer.id && owner != viewer.id)
                    throw new StubServer.Failure(403, "Коментар недоступний.");
                avatarComments.removeIf(item -> item == c || item.optInt("parent") == c.optInt("id"));
                return Call.redirect(route).put("message", "Коментар видалено.");
            }
            if (length(body) < 1 || length(body) > 1200)
                throw new StubServer.Failure(422, "Від 1 до 1200 символів").with("fieldErrors",
                        new JSONObject().put("body", "Від 1 до 1200 символів"));
            JSONObject to = parent > 0 ? find(avatarComments, parent) : null;
            if (parent > 0 && (to == null || to.getInt("owner") != owner)) throw new StubServer.Failure(404, "Коментар видалено.");
            int root = to == null ? 0 : to.optInt("parent") > 0 ? to.getInt("parent") : parent;
            JSONObject c = new JSONObject().put("id", nextId++).put("owner", owner).put("author", viewer.id)
                    .put("parent", root).put("body", body).put("created", now());
            if (to != null) c.put("replyTo", parent);
            avatarComments.add(c);
            notify(owner, viewer.id, "comments", name(viewer.id) + " прокоментував(ла) ваше фото", body,
                    route + "&target=" + c.getInt("id"));
            return Call.redirect(route + "&target=" + c.getInt("id")).put("message", "Коментар додано.");
        }
        JSONObject thread = node("avatarComments").put("version", 1).put("ownerId", owner).put("canSee", canSee)
                .put("canComment", canSee).put("targetId", integer(call, "target"));
        JSONArray threads = new JSONArray();
        int total = 0;
        for (JSONObject c : avatarComments) {
            if (c.getInt("owner") != owner) continue;
            total++;
            if (c.optInt("parent") > 0) continue;
            JSONObject rec = record(c, viewer.id, owner);
            JSONArray replies = new JSONArray();
            for (JSONObject r : avatarComments) if (r.optInt("parent") == c.getInt("id")) {
                JSONObject reply = record(r, viewer.id, owner).put("parentId", c.getInt("id"));
                JSONObject to = find(avatarComments, r.optInt("replyTo", c.getInt("id")));
                if (to != null) reply.put("replyToId", to.getInt("id")).put("replyToName", name(to.getInt("author")));
                if (r.getInt("author") == viewer.id || owner == viewer.id) reply.put("forms", new JSONArray()
                        .put(form(call, route, "Видалити", "action", "avatar_comment_delete", "comment_id", "" + r.getInt("id"))));
                replies.put(reply);
            }
            JSONArray forms = new JSONArray().put(replyForm(call, route, c.getInt("id")));
            if (c.getInt("author") == viewer.id || owner == viewer.id)
                forms.put(form(call, route, "Видалити", "action", "avatar_comment_delete", "comment_id", "" + c.getInt("id")));
            threads.put(rec.put("replies", replies).put("replyCount", replies.length()).put("forms", forms));
        }
        thread.put("total", total).put("threads", threads).put("forms", new JSONArray().put(replyForm(call, route, 0)));
        return Call.page("Фото профілю", new JSONArray().put(node("image").put("src", avatar(owner)).put("avatar", true))
                .put(canSee ? thread : thread.put("threads", new JSONArray()).put("forms", new JSONArray())));
    }

    JSONObject replyForm(Call call, String route, int parent) throws Exception {
        JSONObject form = form(call, route, parent > 0 ? "Відповісти" : "Коментувати", "action", "avatar_comment",
                "parent_id", "" + parent);
        form.getJSONArray("fields").put(0, new JSONObject().put("name", "body").put("type", "textarea")
                .put("label", parent > 0 ? "Відповідь" : "Коментар").put("required", true).put("maxLength", 1200))
                .put(new JSONObject().put("name", "action").put("type", "hidden").put("value", "avatar_comment"));
        return form;
    }

    // ---- notifications ----

    static final String[][] CATEGORIES = {{"", "Усі"}, {"likes", "Вподобання"}, {"comments", "Коментарі"},
            {"friends", "Друзі"}, {"groups", "Групи"}};

    JSONObject notificationsPage(Call call) throws Exception {
        Accounts.User viewer = call.requireUser();
        if (call.post()) {
            call.requireCsrf();
            String action = call.field("action");
            int id = integer(call, "id");
            boolean found = false;
            for (int i = notifications.length() - 1; i >= 0; i--) {
                JSONObject n = notifications.getJSONObject(i);
                if (n.getInt("user") != viewer.id || action.equals("notification_read_all") == false && n.getInt("id") != id) continue;
                found = true;
                if (action.equals("notification_delete")) notifications.remove(i);
                else if (action.equals("notification_read") || action.equals("notification_read_all")) n.put("read", true);
                else if (action.equals("group_request_accept") || action.equals("group_request_decline")) {
                    n.put("read", true).put("request", false).put("title", n.getString("title") + " · "
                            + (action.endsWith("accept") ? "прийнято" : "відхилено"));
                } else throw new StubServer.Failure(400, "Невідома дія.");
            }
            if (!found && !action.equals("notification_read_all")) throw new StubServer.Failure(404, "Сповіщення не знайдено.");
            return Call.redirect("/?p=notifications").put("message", action.equals("notification_delete")
                    ? "Сповіщення видалено." : "Готово.");
        }
        String category = call.query("category");
        JSONArray chips = new JSONArray(), nodes = new JSONArray();
        for (String[] c : CATEGORIES) {
            int unread = 0;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject n = notifications.getJSONObject(i);
                if (n.getInt("user") == viewer.id && !n.optBoolean("read") && (c[0].isEmpty() || c[0].equals(n.optString("category")))) unread++;
            }
            chips.put(new JSONObject().put("title", c[1]).put("lines", new JSONArray().put(unread + " нових"))
                    .put("route", "/?p=notifications" + (c[0].isEmpty() ? "" : "&category=" + c[0]))
                    .put("selected", c[0].equals(category)));
        }
        nodes.put(node("notification").put("layout", "notificationCategories").put("items", chips));
        nodes.put(form(call, "/?p=notifications", "Позначити все прочитаним", "action", "notification_read_all"));
        int shown = 0;
        for (int i = notifications.length() - 1; i >= 0; i--) {
            JSONObject n = notifications.getJSONObject(i);
            if (n.getInt("user") != viewer.id || !category.isEmpty() && !category.equals(n.optString("category"))) continue;
            shown++;
            String id = "" + n.getInt("id");
            if (n.optBoolean("request")) {
                nodes.put(node("notification").put("layout", "notificationRequest").put("avatar", avatar(n.optInt("from")))
                        .put("description", n.getString("title")).put("groupRoute", n.optString("groupRoute"))
                        .put("time", n.getString("created")).put("contentChildren", new JSONArray()
                                .put(form(call, "/?p=notifications", "Прийняти", "action", "group_request_accept", "id", id))
                                .put(form(call, "/?p=notifications", "Відхилити", "action", "group_request_decline", "id", id))));
                continue;
            }
            JSONArray actions = new JSONArray();
            if (!n.optBoolean("read"))
                actions.put(form(call, "/?p=notifications", "Позначити прочитаним", "action", "notification_read", "id", id));
            actions.put(form(call, "/?p=notifications", "Видалити", "action", "notification_delete", "id", id));
            nodes.put(node("notification").put("avatar", avatar(n.optInt("from"))).put("unread", !n.optBoolean("read"))
                    .put("title", n.getString("title")).put("lines", n.optJSONArray("lines"))
                    .put("time", n.getString("created")).put("route", n.getString("route")).put("actions", actions));
        }
        if (shown == 0) nodes.put(text("Сповіщень немає."));
        return Call.page("Сповіщення", nodes);
    }

    // ---- publications and previews ----

    JSONObject publicationsPreview(Call call) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = publications.length() - 1; i >= 0 && items.length() < 3; i--) {
            JSONObject p = publications.getJSONObject(i);
            if (!"published".equals(p.optString("status"))) continue;
            items.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                    .put("meta", p.getString("created").substring(0, 10)).put("author", name(p.getInt("author")))
                    .put("status", "published").put("route", "/?p=feed&comments=" + p.getInt("id"))
                    .put("photos", p.optJSONArray("photos")));
        }
        // The same route is the home's "all publications" link, so it is also the feed's page.
        JSONObject page = items.length() > 0 ? feed(call) : Call.page("Стрічка", new JSONArray());
        return page.put("publications", new JSONObject().put("version", 1).put("mode", "catalog")
                .put("items", items));
    }

    JSONObject feed(Call call) throws Exception {
        int only = integer(call, "comments");
        JSONArray nodes = new JSONArray();
        for (int i = publications.length() - 1; i >= 0; i--) {
            JSONObject p = publications.getJSONObject(i);
            if (!"published".equals(p.optString("status")) || only > 0 && p.getInt("id") != only) continue;
            JSONArray content = new JSONArray().put(node("heading").put("level", 3).put("text", p.getString("title")))
                    .put(text(p.getString("body")));
            JSONArray photos = p.optJSONArray("photos");
            for (int j = 0; photos != null && j < photos.length(); j++)
                content.put(node("image").put("src", photos.getString(j)));
            if (only == 0) content.put(link("Коментарі", "/?p=feed&comments=" + p.getInt("id") + "#post-" + p.getInt("id")));
            nodes.put(personNode(p.getInt("author"), p.getString("created"), content).put("id", "post-" + p.getInt("id")));
        }
        if (nodes.length() == 0) throw new StubServer.Failure(404, "Публікацію не знайдено.");
        return Call.page(only > 0 ? "Публікація" : "Стрічка", nodes);
    }

    // ---- entertainment ----

    JSONObject entertainment(Call call) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            items.put(node("card").put("children", new JSONArray()
                    .put(node("heading").put("level", 3).put("text", m.getString("text")))
                    .put(node("media").put("kind", m.getString("kind"))
                            .put("url", "https://media.example/media/" + m.getString("file")).put("text", m.getString("text")))));
        }
        JSONArray external = seed.getJSONArray("external");
        for (int i = 0; i < external.length(); i++)
            items.put(node("external").put("url", external.getJSONObject(i).getString("url"))
                    .put("text", external.getJSONObject(i).getString("text")));
        return Call.page("Розваги", new JSONArray().put(node("entertainment").put("items", items)));
    }
}
