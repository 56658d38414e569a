/*
 * The replacement server's side of the web shell (SharedScreen), seeded from stubs/data/shared.json:
 * the site's pages as plain HTML, the session probe and push registration the shell's asset posts,
 * notification actions (reply, mark read, call decline) answered once per nonce, the pushes the
 * site would hand to FCM for messages, calls, call ends and the social area's notifications (a run
 * takes them with pushes() and delivers them as the system would),
 * avatars on cdn.example, Google sign-in's challenge, and the update manifest with an APK that is
 * built and signed at run time with the run's own key (so the app's signer check refuses it).
 */
package eu.belravia.stub;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import jdk.security.jarsigner.JarSigner;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Shared implements StubServer.Area {
    static final class Message {
        final int id, from, thread;
        final String type;
        final String body;
        final Set<Integer> readBy = new LinkedHashSet<>();

        Message(int id, int from, String type, int thread, String body) {
            this.id = id;
            this.from = from;
            this.type = type;
            this.thread = thread;
            this.body = body;
        }
    }

    /** One app installation's push binding, as the shell registered it for a signed-in account. */
    static final class Binding {
        final int user;
        final String token;
        final long generation;

        Binding(int user, String token, long generation) {
            this.user = user;
            this.token = token;
            this.generation = generation;
        }
    }

    static final class CallState {
        final String id;
        final int from, to;
        final long expiresAt;
        String state = "ringing";

        CallState(String id, int from, int to, long expiresAt) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.expiresAt = expiresAt;
        }
    }

    private static final String PACKAGE = "eu.belravia.nativeapp";
    private static byte[] apk;
    private final JSONObject seed;
    private final Map<Integer, JSONObject> avatars = new HashMap<>();
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    private final Map<String, JSONObject> done = new HashMap<>();
    private final Map<String, CallState> calls = new LinkedHashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private final Map<String, String> googleForms = new HashMap<>();
    private final Map<String, String[]> googleStates = new HashMap<>();

    Shared() {
        try {
            seed = new JSONObject(StubServer.seed("shared"));
            JSONObject pictures = seed.getJSONObject("avatars");
            for (String id : pictures.keySet()) avatars.put(Integer.parseInt(id), pictures.getJSONObject(id));
            JSONArray list = seed.getJSONArray("groups");
            for (int i = 0; i < list.length(); i++) groups.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
            list = seed.getJSONArray("messages");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                boolean group = item.has("group");
                messages.add(new Message(messages.size() + 1, item.getInt("from"), group ? "group" : "direct",
                        group ? item.getInt("group") : item.getInt("to"), item.getString("body")));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- What other people do on the site, for a run to start: a message or a call to a user.

    /** Another user writes in a direct thread (thread = the addressee) or a group; pushes follow. */
    public int message(int from, String type, int thread, String body) throws Exception {
        synchronized (StubServer.class) {
            Message message = new Message(messages.size() + 1, from, type, thread, body);
            messages.add(message);
            for (int user : participants(type, thread, from)) {
                if (user == from) continue;
                Accounts.User sender = StubServer.accounts().user(from);
                boolean group = "group".equals(type);
                Map<String, String> data = new LinkedHashMap<>();
                data.put("kind", "message");
                data.put("sender_id", String.valueOf(from));
                data.put("sender_name", sender.name);
                data.put("message_id", String.valueOf(message.id));
                data.put("thread_type", type);
                data.put("thread_id", String.valueOf(group ? thread : from));
                if (group) data.put("group_title", groups.get(thread).getString("title"));
                data.put("title", group ? groups.get(thread).getString("title") : sender.name);
                data.put("body", body);
                data.put("sender_avatar", avatarUrl(from));
                data.put("url", "/?p=messages&" + (group ? "group=" + thread : "with=" + from));
                push(user, data);
            }
            return message.id;
        }
    }

    /** Another user calls; the call rings for 60 s. Returns the call id. */
    public String call(int from, int to, boolean video) throws Exception {
        synchronized (StubServer.class) {
            CallState call = new CallState(Accounts.token(16), from, to, System.currentTimeMillis() / 1000 + 60);
            calls.put(call.id, call);
            Map<String, String> data = new LinkedHashMap<>();
            data.put("kind", "call");
            data.put("call_id", call.id);
            data.put("caller_id", String.valueOf(from));
            data.put("caller_name", StubServer.accounts().user(from).name);
            data.put("expires_at", String.valueOf(call.expiresAt));
            data.put("call_kind", video ? "video" : "audio");
            data.put("sender_avatar", avatarUrl(from));
            data.put("url", "/?p=messages&with=" + from + "&call=" + call.id);
            push(to, data);
            return call.id;
        }
    }

    /** A call ends: the caller hangs up ("cancelled") or the user answers on another device ("answered"). */
    public void end(String id, String state) {
        synchronized (StubServer.class) {
            CallState call = calls.get(id);
            if (call == null || !"ringing".equals(call.state)) return;
            call.state = state;
            push(call.to, Map.of("kind", "call_end", "call_id", call.id));
        }
    }

    /** A social notification for a user (Social.notify), pushed with the avatar of who acted. */
    void event(JSONObject n) throws Exception {
        JSONObject notice = Notices.eventNotice(n);
        int from = n.getInt("from");
        push(n.getInt("user"), Map.of("kind", "notification", "sender_id", String.valueOf(from),
                "title", notice.getString("title"), "body", notice.getString("body"),
                "category", notice.getString("category"), "sender_avatar", avatarUrl(from),
                "url", notice.getString("route")));
    }

    /** The pushes handed to FCM since the last call, each addressed to one installation. */
    public List<Map<String, String>> pushes() {
        synchronized (StubServer.class) {
            List<Map<String, String>> out = new ArrayList<>(pushes);
            pushes.clear();
            return out;
        }
    }

    /** Bodies written by one user in the direct thread with another, oldest first. */
    public List<String> written(int from, int to) {
        synchronized (StubServer.class) {
            List<String> out = new ArrayList<>();
            for (Message m : messages) if (m.from == from && "direct".equals(m.type) && m.thread == to) out.add(m.body);
            return out;
        }
    }

    public String callState(String id) {
        synchronized (StubServer.class) {
            CallState call = calls.get(id);
            return call == null ? null : call.state;
        }
    }

    private void push(int user, Map<String, String> data) {
        for (Map.Entry<String, Binding> binding : bindings.entrySet()) {
            if (binding.getValue().user != user) continue;
            Map<String, String> copy = new LinkedHashMap<>(data);
            copy.put("recipient_id", String.valueOf(user));
            copy.put("installation_id", binding.getKey());
            pushes.add(copy);
        }
    }

    private List<Integer> participants(String type, int thread, int from) throws Exception {
        List<Integer> out = new ArrayList<>();
        if ("group".equals(type)) {
            JSONArray members = groups.get(thread).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) out.add(members.getInt(i));
        } else {
            out.add(from);
            out.add(thread);
        }
        return out;
    }

    private String avatarUrl(int user) throws Exception {
        JSONObject avatar = avatars.get(user);
        return avatar == null ? "" : "https://cdn.example/uploads/avatars/" + avatar.getString("file");
    }

    // ---- /native.php ops the shell posts.

    @Override public JSONObject op(Call call) throws Exception {
        if ("push-register".equals(call.op)) return register(call);
        if ("push-action".equals(call.op)) return action(call);
        return null;
    }

    private JSONObject register(Call call) throws Exception {
        JSONObject request = call.request;
        String installation = request.optString("installation");
        long generation = request.optLong("generation");
        String token = request.optString("token");
        Accounts.User user = call.session.user;
        JSONObject push = new JSONObject().put("installation", installation).put("generation", generation)
                .put("deliveryConfigured", JSONObject.NULL);
        if (user != null) push.put("uid", user.id);
        if (!installation.matches("[0-9a-f-]{36}") || generation < 1) {
            push.put("phase", "invalid").put("reason", "registration_invalid");
        } else if (user == null) {
            push.put("phase", "guest").put("reason", "session_guest");
        } else if (token.isEmpty()) {
            push.put("phase", "member");
        } else if (request.optBoolean("probe")) {
            Binding binding = bindings.get(installation);
            boolean same = binding != null && binding.user == user.id && binding.generation == generation
                    && binding.token.equals(token);
            push.put("phase", same ? "verified" : "invalid").put("reason", same ? "verified" : "binding_changed");
        } else {
            // A token registers one installation at a time: a new installation replaces the old one.
            bindings.values().removeIf(binding -> binding.token.equals(token));
            bindings.put(installation, new Binding(user.id, token, generation));
            push.put("phase", "bound").put("deliveryConfigured", true).put("deliveryCode", "configured");
        }
        return new JSONObject().put("push", push);
    }

    private static StubServer.Failure expired() throws Exception {
        return new StubServer.Failure(410, "Час дії минув. Перевірте розмову.").with("code", "action_expired");
    }

    /** A notification action, done once per nonce: a retry with the same nonce gets the same answer. */
    private JSONObject action(Call call) throws Exception {
        JSONObject request = call.request;
        Binding binding = bindings.get(request.optString("installation"));
        long recipient = request.optLong("recipient");
        if (binding == null || binding.user != recipient)
            throw new StubServer.Failure(403, "Пристрій не підключено до цього акаунта.");
        String nonce = request.optString("nonce");
        if (!nonce.matches("[0-9a-f]{32}")) throw new StubServer.Failure(400, "Некоректний запит.");
        JSONObject earlier = done.get(recipient + ":" + nonce);
        if (earlier != null) return new JSONObject(earlier.toString());
        String action = request.optString("action");
        JSONObject result = new JSONObject();
        if ("call-decline".equals(action)) {
            CallState state = calls.get(request.optString("callId"));
            if (state == null || state.to != recipient || !"ringing".equals(state.state)
                    || state.expiresAt <= System.currentTimeMillis() / 1000) throw expired();
            end(state.id, "declined");
            result.put("result", "declined");
        } else if ("reply".equals(action) || "mark-read".equals(action)) {
            String type = request.optString("threadType");
            int thread = request.optInt("threadId");
            long through = request.optLong("messageId");
            boolean inThread = false;
            for (Message m : messages) inThread |= m.id == through && inThread(m, type, thread, (int) recipient);
            if (!inThread) throw expired();
            if ("reply".equals(action)) {
                String body = request.optString("body");
                if (body.isEmpty() || body.length() > 3000)
                    throw new StubServer.Failure(422, "Відповідь має містити від 1 до 3000 символів.");
                result.put("result", "sent").put("messageId", message((int) recipient, type, thread, body));
            } else {
                for (Message m : messages)
                    if (m.id <= through && m.from != recipient && inThread(m, type, thread, (int) recipient))
                        m.readBy.add((int) recipient);
                result.put("result", "read");
            }
        } else {
            throw new StubServer.Failure(400, "Невідома дія.");
        }
        done.put(recipient + ":" + nonce, result);
        return new JSONObject(result.toString());
    }

    /** Whether a message belongs to the thread as the user sees it (direct: the other person's id). */
    private boolean inThread(Message m, String type, int thread, int user) throws Exception {
        if ("group".equals(type)) return "group".equals(m.type) && m.thread == thread
                && participants("group", thread, user).contains(user);
        return "direct".equals(m.type) && ((m.from == thread && m.thread == user) || (m.from == user && m.thread == thread));
    }

    // ---- Everything else the shell asks for over plain HTTP.

    @Override public boolean http(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replace(":443", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        synchronized (StubServer.class) {
            if ("cdn.example".equals(host) && path.startsWith("/uploads/avatars/")) return avatar(exchange, path);
            if ("updates.example".equals(host) && "/downloads/apps/android-latest.json".equals(path)) {
                byte[] file = apk();
                JSONObject release = seed.getJSONObject("release");
                String name = release.getString("versionName");
                send(exchange, 200, "application/json", release.put("packageName", PACKAGE)
                        .put("url", "https://test.updates.example/downloads/apps/Belravia-" + name + ".apk")
                        .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(file)))
                        .put("bytes", file.length).toString().getBytes(StandardCharsets.UTF_8));
                return true;
            }
            if ("test.updates.example".equals(host) && ("/downloads/apps/Belravia-"
                    + seed.getJSONObject("release").getString("versionName") + ".apk").equals(path)) {
                send(exchange, 200, "application/vnd.android.package-archive", apk());
                return true;
            }
            boolean probe = "/native.php".equals(path) && "GET".equals(method)
                    && "op=session".equals(exchange.getRequestURI().getRawQuery());
            boolean google = "/auth-google-native.php".equals(path) && "POST".equals(method);
            boolean site = ("/".equals(path) || "/index.php".equals(path)) && "GET".equals(method);
            if (!"app.example".equals(host) || !(probe || google || site)) return false;
            Accounts.Session session = StubServer.accounts().session(Call.cookie(exchange, "sid"));
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session.id + "; Path=/; Secure; HttpOnly");
            if (probe) {
                send(exchange, 200, "application/json", new JSONObject().put("ok", true)
                        .put("signedIn", session.user != null).toString().getBytes(StandardCharsets.UTF_8));
                return true;
            }
            if (google) return google(exchange, session);
            send(exchange, 200, "text/html; charset=utf-8", page(session, query(exchange.getRequestURI().getRawQuery()))
                    .getBytes(StandardCharsets.UTF_8));
            return true;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        StubServer.send(exchange, status, type, body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private boolean avatar(HttpExchange exchange, String path) throws Exception {
        for (Map.Entry<Integer, JSONObject> entry : avatars.entrySet()) {
            if (!path.equals("/uploads/avatars/" + entry.getValue().getString("file"))) continue;
            // One solid disc in the user's colour.
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.decode(entry.getValue().getString("color")));
            g.fillOval(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            send(exchange, 200, "image/png", out.toByteArray());
            return true;
        }
        send(exchange, 404, "text/plain", new byte[0]);
        return true;
    }

    // ---- Google sign-in: the form's csrf is on the page, challenge gives state and nonce.

    private boolean google(HttpExchange exchange, Accounts.Session session) throws Exception {
        Map<String, String> form = query(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
        String csrf = googleForms.get(session.id);
        if (csrf == null || !csrf.equals(form.get("csrf"))) {
            send(exchange, 403, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String action = String.valueOf(form.get("native_action"));
        if ("challenge".equals(action)) {
            String state = Accounts.token(32), nonce = Accounts.token(32);
            googleStates.put(state, new String[] {session.id, nonce});
            send(exchange, 200, "application/json", new JSONObject().put("ok", true)
                    .put("client_id", seed.getString("googleClientId")).put("state", state).put("nonce", nonce)
                    .toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        String[] started = googleStates.remove(String.valueOf(form.get("state")));
        boolean mine = started != null && started[0].equals(session.id);
        if ("finish".equals(action) && mine) {
            // Google's signature can't be checked here; the token must name this client and nonce.
            String[] parts = String.valueOf(form.get("id_token")).split("\\.");
            // Unlike a check of a Google ID token, which also needs the issuer to be Google's and
            // the exp time not to have passed, only aud and nonce are compared here, with an
            // account looked up by the email claim.
            JSONObject claims = parts.length == 3
                    ? new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    : new JSONObject();
            Accounts.User user = StubServer.accounts().byEmail(claims.optString("email"));
            if (user != null && started[1].equals(claims.optString("nonce"))
                    && seed.getString("googleClientId").equals(claims.optString("aud"))) {
                session.user = user;
                exchange.getResponseHeaders().set("Location", "/");
                send(exchange, 303, "text/plain", new byte[0]);
                return true;
            }
        }
        send(exchange, "cancel".equals(action) && mine ? 204 : 400, "text/plain", new byte[0]);
        return true;
    }

    // ---- The site's pages, as the shell shows them.

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String page(Accounts.Session session, Map<String, String> query) throws Exception {
        Accounts.User user = session.user;
        StringBuilder body = new StringBuilder();
        String links = "https://app.example/?p=profile&amp;section=app&amp;native_";
        body.append("<a hidden data-belravia-native-settings href=\"").append(links).append("settings=1\">")
                .append("Налаштування застосунку</a> <a hidden data-belravia-native-permissions href=\"")
                .append(links).append("permissions=1\">Дозволи телефона</a>");
        if (user == null) {
            String csrf = googleForms.computeIfAbsent(session.id, id -> Accounts.token(32));
            body.append("<h1>Свої</h1><p>Увійдіть, щоб бачити повідомлення.</p>")
                    .append("<button data-belravia-google data-csrf=\"").append(csrf).append("\">Увійти через Google</button>");
        } else if ("messages".equals(query.get("p"))) {
            boolean group = query.containsKey("group");
            String id = query.getOrDefault(group ? "group" : "with", "");
            int thread = id.matches("[0-9]{1,9}") ? Integer.parseInt(id) : 0;
            body.append("<h1>Повідомлення</h1><ul>");
            for (Message m : messages) if (inThread(m, group ? "group" : "direct", thread, user.id))
                body.append("<li>").append(html(StubServer.accounts().user(m.from).name + ": " + m.body)).append("</li>");
            body.append("</ul>");
        } else {
            body.append("<h1>Вітаємо, ").append(html(user.name)).append("</h1><ul>");
            for (Message m : messages) if (participants(m.type, m.thread, m.from).contains(user.id)) {
                int other = "group".equals(m.type) ? m.thread : m.from == user.id ? m.thread : m.from;
                body.append("<li><a href=\"/?p=messages&amp;").append("group".equals(m.type) ? "group=" : "with=")
                        .append(other).append("\">").append(html(m.body)).append("</a></li>");
            }
            body.append("</ul>");
        }
        return "<!doctype html><html lang=\"uk\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>Свої</title></head><body class=\""
                + (user == null ? "guest-user" : "member-user") + "\" data-account=\"" + (user == null ? 0 : user.id)
                + "\">" + body + "</body></html>";
    }

    // ---- The update: an APK of this package, built with aapt and signed with the run's key.

    private byte[] apk() throws Exception {
        synchronized (Shared.class) {
            if (apk == null) apk = build(seed.getJSONObject("release"));
            return apk;
        }
    }

    private static byte[] build(JSONObject release) throws Exception {
        Path dir = Files.createTempDirectory("stub-update");
        Path manifest = dir.resolve("AndroidManifest.xml"), base = dir.resolve("base.apk");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + PACKAGE + "\" android:versionCode=\"" + release.getInt("versionCode")
                + "\" android:versionName=\"" + release.getString("versionName") + "\"><application/></manifest>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", base.toString())
                .redirectErrorStream(true).start();
        aapt.getInputStream().readAllBytes();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The manifest alone is tiny; a filler asset brings the file over the updater's 100 kB floor.
        Path unsigned = dir.resolve("unsigned.apk");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(base));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(unsigned))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
            byte[] filler = new byte[120_000];
            new Random(release.getInt("versionCode")).nextBytes(filler);
            out.putNextEntry(new ZipEntry("assets/filler.bin"));
            out.write(filler);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        PrivateKey key = (PrivateKey) keys.getKey("stub", "changeit".toCharArray());
        X509Certificate certificate = (X509Certificate) keys.getCertificate("stub");
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
                .generateCertPath(List.of(certificate))).build();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream out = signed) {
            signer.sign(in, out);
        }
        return signed.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
