/*
 * Part of the replacement server: what the catalog areas (Shop, Dating, Housing, Groups, Jobs,
 * Gifts) share. It builds the screen envelope around a native module, forms, fields, links and tabs,
 * keeps each area's answered nonces so that a repeated request gets its first reply instead of a
 * second change, and serves the pictures those areas hold (seeded from stubs/data/catalog/ and
 * uploaded with posts) under /uploads/.
 */
package eu.belravia.stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogKit {
    /** Pictures by path: seeded files and uploads, shared by all catalog areas of one server run. */
    static final Map<String, byte[]> MEDIA = new HashMap<>();

    private CatalogKit() {}

    /** The seed file stubs/data/NAME.json as a JSON object. */
    static JSONObject seed(String name) {
        try {
            return new JSONObject(StubServer.seed(name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A screen whose one node is the native module of the given screen class. */
    static JSONObject screen(String title, String screen, JSONObject module) throws Exception {
        return Call.page(title, new JSONArray().put(new JSONObject().put("type", "native")
                .put("screen", screen).put("module", module.put("version", 1))));
    }

    static JSONObject link(String label, String route) throws Exception {
        return new JSONObject().put("label", label).put("route", route);
    }

    static JSONObject tab(String label, String route, boolean selected) throws Exception {
        return link(label, route).put("selected", selected);
    }

    static JSONObject hidden(String name, Object value) throws Exception {
        return new JSONObject().put("name", name).put("type", "hidden").put("value", String.valueOf(value));
    }

    static JSONObject field(String name, String type, String label, Object value) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("label", label)
                .put("value", value == null ? "" : String.valueOf(value));
    }

    static JSONObject select(String name, String label, String value, String... pairs) throws Exception {
        JSONArray options = new JSONArray();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            options.put(new JSONObject().put("value", pairs[i]).put("label", pairs[i + 1]));
        return field(name, "select", label, value).put("options", options);
    }

    static JSONObject checkbox(String name, String label, boolean checked) throws Exception {
        return field(name, "checkbox", label, "1").put("checked", checked);
    }

    /** A form posting to route, with the action field, the session's csrf and one button. */
    static JSONObject form(Call call, String route, String action, String button, JSONObject... fields)
            throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject field : fields) list.put(field);
        list.put(hidden("action", action)).put(hidden("csrf", call.session.csrf));
        return new JSONObject().put("type", "form").put("action", route).put("method", "post")
                .put("fields", list).put("buttons", new JSONArray().put(new JSONObject().put("text", button)));
    }

    /** A report form (jobAction = action) asking for the reason, with the hidden id of what is reported. */
    static JSONObject reportForm(Call call, String route, String action, JSONObject target) throws Exception {
        return form(call, route, action, "Надіслати скаргу", target, field("reason", "textarea", "Що не так", "").put("required", true))
                .put("jobAction", action);
    }

    /** Keeps a posted report with its reason and goes back to route. */
    static JSONObject report(Call call, JSONArray reports, JSONObject report, String route) throws Exception {
        if (call.field("reason").trim().length() < 5) throw new StubServer.Failure(422, "Опишіть проблему.").with("fieldErrors", new JSONObject().put("reason", "Щонайменше 5 символів."));
        reports.put(report.put("reason", call.field("reason").trim()));
        return Call.redirect(route).put("message", "Скаргу надіслано модераторам.");
    }

    static JSONArray alerts(Call call) throws Exception {
        String notice = call.query("notice");
        return notice.isEmpty() ? new JSONArray()
                : new JSONArray().put(new JSONObject().put("kind", "success").put("text", notice));
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A whole number from a form field, or -1 when it is not one. */
    static int number(String value) {
        return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
    }

    static boolean contains(JSONArray values, Object value) {
        for (int i = 0; values != null && i < values.length(); i++)
            if (String.valueOf(values.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    static void remove(JSONArray values, Object value) {
        for (int i = values.length() - 1; i >= 0; i--)
            if (String.valueOf(values.opt(i)).equals(String.valueOf(value))) values.remove(i);
    }

    static JSONObject find(JSONArray items, int id) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optInt("id") == id) return items.optJSONObject(i);
        return null;
    }

    static int nextId(JSONArray items) {
        int id = 0;
        for (int i = 0; i < items.length(); i++) id = Math.max(id, items.optJSONObject(i).optInt("id"));
        return id + 1;
    }

    static String name(int user) {
        Accounts.User account = StubServer.accounts().user(user);
        return account == null ? "" : account.name;
    }

    static String avatar(int user) {
        Accounts.User account = StubServer.accounts().user(user);
        return account == null || account.avatar.isEmpty() ? "/assets/avatar-neutral.svg" : account.avatar;
    }

    /** Stores an uploaded picture and answers its path, or throws when the part is not an image. */
    static String keep(Call.Upload upload, String prefix) throws StubServer.Failure {
        if (upload.bytes.length == 0) throw new StubServer.Failure(422, "Фото порожнє. Оберіть його знову.");
        if (upload.bytes.length > 5 * 1024 * 1024) throw new StubServer.Failure(422, "Фото має бути до 5 МБ.");
        if (!upload.mime.startsWith("image/")) throw new StubServer.Failure(422, "Додайте фото у форматі JPEG, PNG або WebP.");
        String path = "/uploads/" + prefix + "-" + Accounts.token(8) + (upload.mime.contains("png") ? ".png" : ".jpg");
        MEDIA.put(path, upload.bytes);
        return path;
    }

    /** Serves the /uploads/ pictures it holds on any host (seeded names from stubs/data/catalog/); passes on others. */
    static boolean media(com.sun.net.httpserver.HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/uploads/")) return false;
        byte[] bytes = MEDIA.get(path);
        if (bytes == null && path.matches("/uploads/[a-z0-9-]+\\.png")) bytes = StubServer.file("catalog/" + path.substring(9));
        if (bytes == null) return false;
        StubServer.send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        return true;
    }

    /** One area's answered requests by account and nonce, so that a resent request changes nothing twice. */
    static final class Replies {
        private final Map<String, String> answered = new HashMap<>();

        /** The nonce of a request that needs one: 32 lowercase hex characters. */
        static String nonce(Call call) throws StubServer.Failure {
            String nonce = call.field("native_nonce");
            if (!nonce.matches("[a-f0-9]{32}")) throw new StubServer.Failure(400, "Запит без ключа повтору. Оновіть сторінку.");
            return nonce;
        }

        JSONObject earlier(int account, String nonce) throws Exception {
            String reply = answered.get(account + ":" + nonce);
            return reply == null ? null : new JSONObject(reply);
        }

        JSONObject keep(int account, String nonce, JSONObject reply) {
            answered.put(account + ":" + nonce, reply.toString());
            return reply;
        }
    }
}
