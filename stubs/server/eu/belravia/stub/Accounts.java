/*
 * The replacement server's accounts: users seeded from stubs/data/accounts.json, sessions named by
 * the sid cookie with their csrf tokens, the login, registration and sign-out forms, the state every
 * reply carries, and the push tokens registered with op "device".
 */
package eu.belravia.stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts implements StubServer.Area {
    public static final class User {
        public final int id;
        public final String email;
        public String name, password, avatar, theme, gender;
        public boolean notificationsEnabled = true;
        /** Push tokens registered for this user. */
        public final java.util.Set<String> devices = new java.util.LinkedHashSet<>();

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }

        public JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("name", name).put("avatar", avatar);
        }
    }

    public static final class Session {
        public final String id, csrf;
        public User user;

        Session(String id, String csrf) {
            this.id = id;
            this.csrf = csrf;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    Accounts() {
        try {
            JSONArray seed = new JSONObject(StubServer.seed("accounts")).getJSONArray("users");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject item = seed.getJSONObject(i);
                User user = new User(item.getInt("id"), item.getString("email"));
                user.name = item.getString("name");
                user.password = item.getString("password");
                user.gender = item.optString("gender", "");
                user.avatar = item.optString("avatar", "");
                user.theme = item.optString("theme", "light");
                users.put(user.id, user);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String token(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The session the cookie names, or a new signed-out one. */
    synchronized Session session(String id) {
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            session = new Session(token(16), token(16));
            sessions.put(session.id, session);
        }
        return session;
    }

    public User user(int id) {
        return users.get(id);
    }

    public User byEmail(String email) {
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email.trim())) return user;
        return null;
    }

    JSONObject state(Session session) throws Exception {
        User user = session.user;
        return new JSONObject().put("signedIn", user != null).put("userId", user == null ? 0 : user.id)
                .put("csrf", session.csrf).put("user", user == null ? JSONObject.NULL : user.json())
                .put("notificationsEnabled", user == null || user.notificationsEnabled)
                .put("theme", user == null ? "light" : user.theme)
                .put("unread", user == null ? JSONObject.NULL : new JSONObject()
                        .put("messages", StubServer.area(Mail.class).unread(user.id))
                        .put("notifications", StubServer.area(Social.class).unread(user.id)));
    }

    @Override public JSONObject op(Call call) throws Exception {
        if (!"device".equals(call.op)) return null;
        User user = call.requireUser();
        String token = call.request.optString("token");
        if (token.isEmpty()) throw new StubServer.Failure(400, "Немає токена пристрою.");
        if (call.request.optBoolean("remove")) user.devices.remove(token);
        else user.devices.add(token);
        return new JSONObject().put("registered", user.devices.contains(token));
    }

    /** Avatars on the avatar host: /avatars/<id>.png for a user that has one. */
    @Override public boolean http(com.sun.net.httpserver.HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/avatars/\\d+\\.png")) return false;
        User user = users.get(Integer.parseInt(path.replaceAll("\\D", "")));
        if (user == null || !user.avatar.endsWith(path)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StubServer.send(exchange, 200, "image/png", StubServer.file("avatar.png"));
        }
        return true;
    }

    @Override public JSONObject screen(Call call) throws Exception {
        switch (call.page) {
            case "login": return login(call);
            case "register": return register(call);
            case "logout": return logout(call);
            default: return null;
        }
    }

    private static String next(Call call) {
        String target = call.query("return");
        return target.startsWith("/") && !target.startsWith("//") ? target : "/";
    }

    private static JSONObject field(String name, String type, String label) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("label", label).put("required", true);
    }

    private static JSONObject form(Call call, String action, String button, JSONObject... fields)
            throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject field : fields) list.put(field);
        list.put(new JSONObject().put("name", "csrf").put("type", "hidden").put("value", call.session.csrf));
        return new JSONObject().put("type", "form").put("action", action).put("fields", list)
                .put("buttons", new JSONArray().put(new JSONObject().put("text", button)));
    }

    private JSONObject login(Call call) throws Exception {
        if (call.post()) {
            call.requireCsrf();
            User user = byEmail(call.field("email"));
            if (user == null || !user.password.equals(call.field("password")))
                throw new StubServer.Failure(422, "Неправильна пошта або пароль.")
                        .with("fieldErrors", new JSONObject().put("password", "Неправильна пошта або пароль."));
            call.session.user = user;
            return Call.redirect(next(call));
        }
        JSONObject email = field("email", "email", "Пошта").put("autocomplete", "email");
        JSONObject password = field("password", "password", "Пароль").put("autocomplete", "current-password");
        return Call.page("Вхід", new JSONArray()
                .put(new JSONObject().put("type", "heading").put("text", "Вхід"))
                .put(form(call, call.route, "Увійти", email, password))
                .put(new JSONObject().put("type", "link").put("text", "Створити акаунт").put("route", "/?p=register")));
    }

    private JSONObject register(Call call) throws Exception {
        if (call.post()) {
            call.requireCsrf();
            String email = call.field("email").trim(), name = call.field("name").trim();
            String password = call.field("password");
            JSONObject errors = new JSONObject();
            if (name.isEmpty()) errors.put("name", "Вкажіть ім'я.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Вкажіть правильну пошту.");
            else if (byEmail(email) != null) errors.put("email", "Ця пошта вже зареєстрована.");
            if (password.length() < 8) errors.put("password", "Пароль має містити щонайменше 8 символів.");
            if (errors.length() > 0)
                throw new StubServer.Failure(422, "Перевірте поля форми.").with("fieldErrors", errors);
            int id = 1;
            for (int existing : users.keySet()) id = Math.max(id, existing + 1);
            User user = new User(id, email);
            user.name = name;
            user.password = password;
            user.avatar = "";
            user.theme = "light";
            user.gender = "";
            users.put(id, user);
            call.session.user = user;
            return Call.redirect("/");
        }
        return Call.page("Реєстрація", new JSONArray()
                .put(new JSONObject().put("type", "heading").put("text", "Реєстрація"))
                .put(form(call, "/?p=register", "Зареєструватися", field("name", "text", "Ім'я"),
                        field("email", "email", "Пошта"),
                        field("password", "password", "Пароль").put("minLength", 8))));
    }

    private JSONObject logout(Call call) throws Exception {
        if (!call.post()) return Call.redirect("/");
        call.requireCsrf();
        // Signing out ends the account's calls, ringing or active, as if it had ended them.
        User me = call.session.user;
        if (me != null) StubServer.area(Mail.class).endCalls(me.id);
        call.session.user = null;
        return Call.redirect("/?p=login");
    }
}
