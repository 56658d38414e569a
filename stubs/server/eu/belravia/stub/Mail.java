/*
 * The replacement server's mail: conversations between the seeded users, in memory, seeded from
 * stubs/data/mail.json. Screen route p=messages (the inbox, or with=<peer> one conversation) and the
 * ops mail-inbox, mail-messages, mail-send (idempotent on the sender's requestId), mail-read,
 * mail-typing, attachment-info and message-gifs. Over http: attachment files (/mail/file/<id>, only
 * for the two people of their conversation), the GIFs it holds in stubs/data/gifs
 * (/mail/gifs/<name>.gif) and the calls page (/native-call.php), whose calls ring in the callee's
 * mail replies.
 */
package eu.belravia.stub;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Mail implements StubServer.Area {
    static final int ROWS = 20, MESSAGES = 30, GIFS = 6, MAX_TEXT = 3000;
    static final long MAX_FILE = 10L * 1024 * 1024;
    static final String ORIGIN = "https://app.example";
    private static final Pattern GIF = Pattern.compile("\\[url\\](https://[^\\[\\]\\s]+\\.gif)\\[/url\\]",
            Pattern.CASE_INSENSITIVE);

    public static final class Message {
        public int id, from, to, attachment;
        public String body = "", time, kind = "text", requestId = "";
        public boolean priority, read, delivered;
        public long durationMs;
    }

    public static final class Attachment {
        public int id, from, to;
        public String name, mime;
        public byte[] bytes;
    }

    /** A call started from the calls page: ringing for its callee until answered or ended. */
    static final class Ring {
        String id, kind, status;
        int from, to;
    }

    public final TreeMap<Integer, Message> messages = new TreeMap<>();
    public final Map<Integer, Attachment> attachments = new HashMap<>();
    /** "from:to" → the time typing shows until. */
    final Map<String, Long> typing = new HashMap<>();
    final Map<Integer, Long> seen = new HashMap<>();
    final List<Ring> rings = new ArrayList<>();

    Mail() {
        try {
            JSONObject seed = new JSONObject(StubServer.seed("mail"));
            JSONArray files = seed.getJSONArray("attachments");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                Attachment file = new Attachment();
                file.id = item.getInt("id");
                file.name = item.getString("name");
                file.mime = item.getString("mime");
                file.bytes = StubServer.file(item.getString("file"));
                attachments.put(file.id, file);
            }
            JSONArray list = seed.getJSONArray("messages");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Message m = new Message();
                m.id = item.getInt("id");
                m.from = item.getInt("from");
                m.to = item.getInt("to");
                m.time = item.getString("time");
                m.body = item.optString("body");
                m.read = m.delivered = item.optBoolean("read");
                m.priority = item.optBoolean("priority");
                m.attachment = item.optInt("attachment");
                Attachment file = attachments.get(m.attachment);
                if (file != null) {
                    file.from = m.from;
                    file.to = m.to;
                }
                messages.put(m.id, m);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Messages to user that user has not read yet. */
    public int unread(int user) {
        int count = 0;
        for (Message m : messages.values()) if (m.to == user && !m.read) count++;
        return count;
    }

    // ---- screens and ops

    @Override public JSONObject screen(Call call) throws Exception {
        if (!"messages".equals(call.page)) return null;
        Accounts.User me = call.requireUser();
        seen.put(me.id, System.currentTimeMillis());
        String with = call.query("with");
        if (with.isEmpty()) {
            return Call.page("Повідомлення", new JSONArray().put(new JSONObject().put("type", "mail")
                    .put("mode", "inbox").put("inbox", inbox(me, "", false, 1))));
        }
        Accounts.User peer = peer(me, with.matches("\\d{1,9}") ? Integer.parseInt(with) : 0);
        return Call.page(peer.name, new JSONArray().put(conversation(me, peer, 0, 0)
                .put("type", "mail").put("mode", "chat")));
    }

    @Override public JSONObject op(Call call) throws Exception {
        switch (call.op) {
            case "mail-inbox": case "mail-messages": case "mail-send": case "mail-read": case "mail-typing":
            case "attachment-info": case "message-gifs":
                break;
            default:
                return null;
        }
        Accounts.User me = call.requireUser();
        JSONObject request = call.request;
        if (request.has("expectedAccount") && request.optInt("expectedAccount") != me.id)
            throw new StubServer.Failure(409, "Акаунт змінився. Відкрийте розділ знову.");
        seen.put(me.id, System.currentTimeMillis());
        // Every mail reply carries the calls that ring for this account, the inbox's included.
        return reply(call, me, request).put("calls", calls(me));
    }

    private JSONObject reply(Call call, Accounts.User me, JSONObject request) throws Exception {
        switch (call.op) {
            case "mail-inbox":
                return new JSONObject().put("inbox", inbox(me, request.optString("query"),
                        request.optBoolean("unread"), Math.max(1, request.optInt("page", 1))));
            case "mail-messages":
                return conversation(me, peer(me, request.optInt("peer")), request.optInt("before"),
                        request.optInt("after"));
            case "mail-send":
                call.requireCsrf();
                return send(call, me);
            case "mail-read": {
                call.requireCsrf();
                Accounts.User peer = peer(me, request.optInt("peer"));
                int through = request.optInt("through");
                for (Message m : messages.values()) {
                    if (m.from == peer.id && m.to == me.id && m.id <= through) m.read = m.delivered = true;
                }
                return new JSONObject().put("readThrough", through).put("unread", unread(me.id));
            }
            case "mail-typing": {
                call.requireCsrf();
                Accounts.User peer = peer(me, request.optInt("peer"));
                typing.put(me.id + ":" + peer.id, request.optBoolean("active") ? System.currentTimeMillis() + 6000 : 0L);
                return new JSONObject();
            }
            case "attachment-info": {
                Attachment file = attachments.get(request.optInt("id"));
                if (file == null || (file.from != me.id && file.to != me.id))
                    throw new StubServer.Failure(404, "Вкладення не знайдено.");
                return new JSONObject().put("attachment", new JSONObject().put("id", file.id)
                        .put("url", ORIGIN + "/mail/file/" + file.id).put("size", file.bytes.length)
                        .put("mime", file.mime).put("name", file.name).put("kind", kind(file.mime)));
            }
            default:
                return gifs(me, peer(me, request.optInt("peer")), request.optString("query").trim(),
                        request.optInt("before"));
        }
    }

    private Accounts.User peer(Accounts.User me, int id) throws StubServer.Failure {
        Accounts.User peer = StubServer.accounts().user(id);
        if (peer == null || peer.id == me.id) throw new StubServer.Failure(404, "Співрозмовника не знайдено.");
        return peer;
    }

    private JSONObject inbox(Accounts.User me, String query, boolean unreadOnly, int page) throws Exception {
        Map<Integer, Message> last = new HashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        int total = 0;
        for (Message m : messages.values()) {
            if (m.from != me.id && m.to != me.id) continue;
            int other = m.from == me.id ? m.to : m.from;
            last.put(other, m);
            if (m.to == me.id) m.delivered = true;
            if (m.to == me.id && !m.read) {
                unread.merge(other, 1, Integer::sum);
                total++;
            }
        }
        List<Message> order = new ArrayList<>(last.values());
        order.sort((a, b) -> b.id - a.id);
        String needle = query.toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        int skip = (page - 1) * ROWS, matched = 0;
        for (Message m : order) {
            int other = m.from == me.id ? m.to : m.from;
            Accounts.User peer = StubServer.accounts().user(other);
            if (peer == null) continue;
            String preview = m.body.isEmpty() && m.attachment > 0 ? "📎 " + attachments.get(m.attachment).name : m.body;
            if (!needle.isEmpty() && !peer.name.toLowerCase(Locale.ROOT).contains(needle)
                    && !preview.toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (unreadOnly && !unread.containsKey(other)) continue;
            if (matched++ < skip || rows.length() == ROWS) continue;
            rows.put(new JSONObject().put("peerId", other).put("name", peer.name).put("avatar", peer.avatar)
                    .put("time", m.time).put("body", preview).put("senderId", m.from).put("priority", m.priority)
                    .put("unread", unread.getOrDefault(other, 0)).put("presence", presence(other)));
        }
        return new JSONObject().put("rows", rows).put("page", page).put("more", matched > page * ROWS)
                .put("unread", total);
    }

    private JSONObject presence(int user) throws Exception {
        Long at = seen.get(user);
        boolean online = at != null && System.currentTimeMillis() - at < 120_000;
        return new JSONObject().put("online", online).put("hidden", at == null)
                .put("label", online ? "у мережі" : at == null ? "" : "нещодавно");
    }

    private JSONObject conversation(Accounts.User me, Accounts.User peer, int before, int after) throws Exception {
        List<Message> all = new ArrayList<>();
        int readId = 0, deliveredId = 0;
        for (Message m : messages.values()) {
            if (!(m.from == me.id && m.to == peer.id) && !(m.from == peer.id && m.to == me.id)) continue;
            if (m.to == me.id) m.delivered = true;
            if (m.from == me.id && m.read) readId = m.id;
            if (m.from == me.id && m.delivered) deliveredId = m.id;
            all.add(m);
        }
        int end = all.size(), start;
        if (after > 0) {
            start = end;
            while (start > 0 && all.get(start - 1).id > after) start--;
        } else {
            if (before > 0) while (end > 0 && all.get(end - 1).id >= before) end--;
            start = Math.max(0, end - MESSAGES);
        }
        JSONArray list = new JSONArray();
        for (Message m : all.subList(start, end)) list.put(json(m));
        Long until = typing.get(peer.id + ":" + me.id);
        JSONObject chat = new JSONObject().put("myId", me.id).put("peerId", peer.id).put("name", peer.name)
                .put("avatar", peer.avatar).put("presence", presence(peer.id)).put("maxFileSize", MAX_FILE)
                .put("calls", calls(me));
        return new JSONObject().put("chat", chat).put("messages", list).put("changes", new JSONArray())
                .put("readId", readId).put("deliveredId", deliveredId).put("more", after <= 0 && start > 0)
                .put("typing", until != null && until > System.currentTimeMillis());
    }

    /** The call that rings for me, if any. */
    private JSONObject calls(Accounts.User me) throws Exception {
        JSONObject calls = new JSONObject().put("account", me.id);
        for (Ring ring : rings) {
            if (ring.to == me.id && "ringing".equals(ring.status)) calls.put("incoming", new JSONObject()
                    .put("id", ring.id).put("from", ring.from).put("kind", ring.kind));
        }
        return calls;
    }

    /** Ends the calls, ringing or active, in which the user takes part. */
    void endCalls(int user) {
        rings.removeIf(ring -> ring.from == user || ring.to == user);
    }

    /** Rings callee from caller, as the caller's calls page does; answers the call's id. */
    public String ring(int from, int to, boolean video) {
        synchronized (StubServer.class) {
            return start(from, to, video).id;
        }
    }

    private Ring start(int from, int to, boolean video) {
        rings.removeIf(old -> old.from == from);
        Ring ring = new Ring();
        ring.id = Accounts.token(16);
        ring.from = from;
        ring.to = to;
        ring.kind = video ? "video" : "audio";
        ring.status = "ringing";
        rings.add(ring);
        return ring;
    }

    private JSONObject json(Message m) throws Exception {
        JSONObject item = new JSONObject().put("id", m.id).put("senderId", m.from).put("recipientId", m.to)
                .put("body", m.body).put("time", m.time).put("priority", m.priority).put("read", m.read)
                .put("delivered", m.delivered).put("contentVersion", 1).put("kind", m.kind);
        Attachment file = attachments.get(m.attachment);
        if (file != null) {
            String kind = kind(file.mime);
            item.put("attachmentId", file.id).put("attachment", new JSONObject().put("id", file.id)
                    .put("name", file.name).put("mime", file.mime).put("media", new JSONObject()
                            .put("kind", kind.equals("audio") || kind.equals("video") ? kind : "")));
            if (m.durationMs > 0) item.put("durationMs", m.durationMs);
        }
        return item;
    }

    private static String kind(String mime) {
        return mime.startsWith("image/") ? "image" : mime.equals("application/pdf") ? "pdf"
                : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "file";
    }

    private JSONObject send(Call call, Accounts.User me) throws Exception {
        JSONObject request = call.request;
        Accounts.User peer = peer(me, request.optInt("recipient"));
        String id = request.optString("requestId");
        if (!id.matches("[a-f0-9]{32}")) throw new StubServer.Failure(422, "Некоректний ключ надсилання.");
        // The same request again (a retry after a lost reply) gets the message it already made.
        for (Message m : messages.values()) {
            if (m.from == me.id && m.requestId.equals(id)) {
                return new JSONObject().put("requestId", id).put("message", json(m));
            }
        }
        String body = request.optString("body");
        Call.Upload upload = call.files.get("file");
        if (body.trim().isEmpty() && upload == null)
            throw new StubServer.Failure(422, "Напишіть повідомлення або додайте файл.");
        if (body.codePointCount(0, body.length()) > MAX_TEXT)
            throw new StubServer.Failure(422, "Повідомлення довше за " + MAX_TEXT + " символів.");
        Message m = new Message();
        if (upload != null) {
            if (upload.bytes.length == 0 || upload.bytes.length > MAX_FILE)
                throw new StubServer.Failure(422, "Файл порожній або перевищує 10 МБ.");
            String sha = request.optString("sha256");
            if (!sha.isEmpty() && !sha.equals(sha256(upload.bytes)))
                throw new StubServer.Failure(422, "Файл пошкоджено під час надсилання. Спробуйте ще раз.");
            m.kind = request.optString("messageKind", "text");
            m.durationMs = request.optLong("durationMs");
            long limit = "voice".equals(m.kind) ? 300_000 : "round_video".equals(m.kind) ? 60_000 : -1;
            if (!m.kind.matches("text|voice|round_video") || limit > 0 && (m.durationMs < 250 || m.durationMs > limit))
                throw new StubServer.Failure(422, "Тривалість запису не підтримується.");
            Attachment file = new Attachment();
            file.id = attachments.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            file.from = me.id;
            file.to = peer.id;
            file.name = request.optString("name", String.valueOf(upload.filename));
            file.mime = request.optString("mime", upload.mime);
            file.bytes = upload.bytes;
            attachments.put(file.id, file);
            m.attachment = file.id;
        }
        m.id = messages.isEmpty() ? 1 : messages.lastKey() + 1;
        m.from = me.id;
        m.to = peer.id;
        m.body = body;
        m.priority = request.optBoolean("priority");
        m.requestId = id;
        m.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        messages.put(m.id, m);
        StubServer.area(Notices.class).messageSent(m);
        typing.remove(me.id + ":" + peer.id);
        return new JSONObject().put("requestId", id).put("message", json(m));
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** GIF links of one conversation, newest first, paged by message id. */
    private JSONObject gifs(Accounts.User me, Accounts.User peer, String query, int before) throws Exception {
        JSONArray items = new JSONArray();
        int cursor = 0;
        boolean more = false;
        for (Message m : messages.descendingMap().values()) {
            if (!(m.from == me.id && m.to == peer.id) && !(m.from == peer.id && m.to == me.id)) continue;
            if (before > 0 && m.id >= before) continue;
            if (!query.isEmpty() && !m.body.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            Matcher link = GIF.matcher(m.body);
            if (!link.find()) continue;
            if (items.length() >= GIFS) {
                more = true;
                break;
            }
            do items.put(new JSONObject().put("url", link.group(1))); while (link.find());
            cursor = m.id;
        }
        return new JSONObject().put("gifs", new JSONObject().put("items", items).put("before", cursor)
                .put("hasMore", more));
    }

    // ---- http: files, GIFs and the calls page

    @Override public boolean http(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/mail/gifs/[a-z]+\\.gif")) {
            byte[] gif = StubServer.file("gifs/" + path.substring(11));
            if (gif == null) StubServer.send(exchange, 404, "text/plain", new byte[0]);
            else StubServer.send(exchange, 200, "image/gif", gif);
            return true;
        }
        if (!path.matches("/mail/file/\\d{1,9}") && !"/native-call.php".equals(path)) return false;
        Accounts.User me = StubServer.accounts().session(Call.cookie(exchange, "sid")).user;
        synchronized (StubServer.class) {
            if (path.startsWith("/mail/file/")) {
                Attachment file = attachments.get(Integer.parseInt(path.substring(11)));
                if (me == null) StubServer.send(exchange, 401, "text/plain", new byte[0]);
                else if (file == null || (file.from != me.id && file.to != me.id))
                    StubServer.send(exchange, 404, "text/plain", new byte[0]);
                else StubServer.send(exchange, 200, file.mime, file.bytes);
            } else {
                calls(exchange, me);
            }
        }
        return true;
    }

    private void calls(HttpExchange exchange, Accounts.User me) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        if (me == null) {
            page(exchange, 401, "Сесія змінилася.", "");
            return;
        }
        if (!String.valueOf(me.id).equals(query.get("expectedAccount"))) {
            page(exchange, 409, "Акаунт змінився.", "");
            return;
        }
        String end = query.getOrDefault("end", "");
        if (!end.isEmpty()) {
            rings.removeIf(ring -> ring.id.equals(end) && (ring.from == me.id || ring.to == me.id));
            StubServer.send(exchange, 204, "text/plain", new byte[0]);
            return;
        }
        Ring ring = null;
        String peer = query.getOrDefault("peer", "");
        if (!peer.isEmpty()) {
            Accounts.User callee = StubServer.accounts().user(peer.matches("\\d{1,9}") ? Integer.parseInt(peer) : 0);
            if (callee == null || callee.id == me.id) {
                page(exchange, 404, "Співрозмовника не знайдено.", "");
                return;
            }
            ring = start(me.id, callee.id, "video".equals(query.get("kind")));
        } else {
            for (Ring candidate : rings) if (candidate.to == me.id && "ringing".equals(candidate.status)) ring = candidate;
            if (ring != null) ring.status = "active";
        }
        JSONObject snapshot = new JSONObject().put("version", 1).put("uid", me.id).put("id", "").put("status", "")
                .put("kind", "audio").put("owned", false).put("outgoing", false).put("pending", false)
                .put("remoteVideo", false).put("name", "").put("label", "Немає активних дзвінків");
        if (ring != null) {
            Accounts.User other = StubServer.accounts().user(ring.from == me.id ? ring.to : ring.from);
            snapshot.put("id", ring.id).put("status", ring.status).put("kind", ring.kind).put("owned", true)
                    .put("outgoing", ring.from == me.id).put("name", other.name)
                    .put("label", "ringing".equals(ring.status) ? "Виклик…" : "Розмова");
        }
        page(exchange, 200, snapshot.getString("label"), "window.belraviaCalls={snapshot:" + snapshot + "};"
                + "function end(){var s=window.belraviaCalls.snapshot;if(!s.id||s.status==='ended')return;"
                + "s.status='ended';s.label='Дзвінок завершено';fetch('/native-call.php?expectedAccount='+s.uid"
                + "+'&end='+s.id,{credentials:'same-origin'});document.getElementById('s').textContent=s.label;}"
                + "document.getElementById('end').onclick=end;addEventListener('pagehide',end);");
    }

    private static void page(HttpExchange exchange, int status, String text, String script) throws Exception {
        String html = "<!doctype html><html lang=\"uk\"><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Дзвінки</title>"
                + "<p id=\"s\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + (script.isEmpty() ? "" : "<button id=\"end\">Завершити</button><script>" + script + "</script>")
                + "</html>";
        StubServer.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
