/*
 * One request to the replacement server's /native.php: the op and its JSON, the session its cookie
 * names, the screen route and its query, and a form's fields and files. respond() wraps a reply in
 * the envelope the app reads (ok, state) and sets the session cookie.
 */
package eu.belravia.stub;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Call {
    /** Thrown by requireUser when a signed-out visitor asks for what needs an account. */
    static final class SignIn extends RuntimeException {
        SignIn() {
            super(null, null, false, false);
        }
    }

    /** An uploaded file part. */
    public static final class Upload {
        public final String name, filename, mime;
        public final byte[] bytes;

        Upload(String name, String filename, String mime, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    public final JSONObject request;
    public final String op, route, page, method;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, List<String>> fields = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();
    public final Accounts.Session session;
    private final HttpExchange exchange;

    private Call(HttpExchange exchange, JSONObject request, Map<String, Upload> uploads) {
        this.exchange = exchange;
        this.request = request;
        op = request.optString("op");
        route = request.optString("route", "/");
        method = request.optString("method", "get").toLowerCase();
        int mark = route.indexOf('?');
        if (mark >= 0) for (String pair : route.substring(mark + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        page = query.getOrDefault("p", "home");
        JSONArray list = request.optJSONArray("fields");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject field = list.optJSONObject(i);
            if (field != null) fields.computeIfAbsent(field.optString("name"), k -> new ArrayList<>())
                    .add(field.optString("value"));
        }
        files.putAll(uploads);
        session = StubServer.accounts().session(cookie(exchange, "sid"));
    }

    static Call read(HttpExchange exchange) throws Exception {
        byte[] body = StubServer.body(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Upload> uploads = new LinkedHashMap<>();
        if (!type.startsWith("multipart/form-data")) {
            return new Call(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)), uploads);
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JSONObject request = null;
        for (byte[] part : split(body, boundary.getBytes(StandardCharsets.ISO_8859_1))) {
            int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (end < 0) continue;
            String headers = new String(part, 0, end, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, end + 4, part.length);
            String name = parameter(headers, "name"), filename = parameter(headers, "filename");
            if ("request".equals(name) && filename == null) {
                request = new JSONObject(new String(content, StandardCharsets.UTF_8));
            } else if (name != null) {
                String mime = "application/octet-stream";
                for (String line : headers.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) mime = line.substring(13).trim();
                uploads.put(name, new Upload(name, filename, mime, content));
            }
        }
        if (request == null) throw new StubServer.Failure(400, "Некоректний запит.");
        return new Call(exchange, request, uploads);
    }

    private static List<byte[]> split(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            parts.add(Arrays.copyOfRange(body, start, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String parameter(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) for (String header : headers) for (String pair : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1].replace("\"", "");
        }
        return null;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    public boolean post() {
        return "post".equals(method);
    }

    /** The first value of a form field, or "" when it is absent. */
    public String field(String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    public String query(String name) {
        return query.getOrDefault(name, "");
    }

    /** The signed-in user; a signed-out visitor is sent to the login form instead. */
    public Accounts.User requireUser() {
        if (session.user == null) throw new SignIn();
        return session.user;
    }

    /** A form post or an op that changes data must carry this session's csrf token. */
    public void requireCsrf() throws StubServer.Failure {
        String token = fields.containsKey("csrf") ? field("csrf") : request.optString("csrf");
        if (!session.csrf.equals(token))
            throw new StubServer.Failure(403, "Сесія застаріла. Оновіть сторінку й спробуйте ще раз.");
    }

    /** A screen: title and nodes. */
    public static JSONObject page(String title, JSONArray nodes) throws Exception {
        return new JSONObject().put("title", title).put("nodes", nodes);
    }

    public static JSONObject redirect(String route) throws Exception {
        return new JSONObject().put("redirect", route);
    }

    public static JSONObject payload(JSONObject payload) throws Exception {
        return new JSONObject().put("payload", payload.put("ok", payload.optBoolean("ok", true)));
    }

    void respond(JSONObject reply) throws Exception {
        int status = 200;
        if (reply == null) reply = new JSONObject();
        if (!reply.has("ok")) reply.put("ok", true);
        if ("screen".equals(op) && !reply.has("route")) reply.put("route", route);
        reply.put("state", StubServer.accounts().state(session));
        send(status, reply);
    }

    void fail(StubServer.Failure failure) throws Exception {
        JSONObject reply = new JSONObject(failure.extra.toString());
        send(failure.status, reply.put("ok", false).put("error", failure.getMessage())
                .put("state", StubServer.accounts().state(session)));
    }

    private void send(int status, JSONObject reply) throws Exception {
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session.id
                + "; Max-Age=31536000; Path=/; Secure; HttpOnly");
        StubServer.send(exchange, status, "application/json; charset=utf-8",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
