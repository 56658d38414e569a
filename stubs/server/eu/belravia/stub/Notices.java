/*
 * The replacement server's notices and pushes: the notices made from the mail area's messages and
 * the social area's notifications (friend requests, likes, comments …) for op
 * "notification-state", the actions of op "notification-action" (reply, message-read,
 * notification-read; each nonce is carried out once), and the pushes it sends to the device tokens
 * a user registered (op "device" in Accounts). The push service is the host's part: a run takes
 * the pushes for a token with pushes(token) and delivers them to the app as the system would.
 */
package eu.belravia.stub;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Notices implements StubServer.Area {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Carried-out actions by "user:nonce", with what they sent. */
    private final Map<String, JSONObject> done = new HashMap<>();
    /** Pushes waiting for the push service: {token, data}. */
    private final List<Object[]> outbox = new ArrayList<>();

    /** A user writes to another; the recipient's devices get a push. */
    public void send(int from, int to, String body) {
        synchronized (StubServer.class) {
            send(from, to, body, "");
        }
    }

    /** Another user acts on user's content or profile: a social notification, pushed to user. */
    public int event(int user, int actor, String category, String title, String line, String route)
            throws Exception {
        synchronized (StubServer.class) {
            Social social = StubServer.area(Social.class);
            social.notify(user, actor, category, title, line, route);
            return social.notifications.getJSONObject(social.notifications.length() - 1).getInt("id");
        }
    }

    /** Pushes a new social notification to its user's devices. */
    void eventAdded(JSONObject n) throws Exception {
        JSONObject notice = eventNotice(n);
        push(n.getInt("user"), Map.of("recipient_id", "" + n.getInt("user"), "kind", notice.getString("category"),
                "notification_id", "" + n.getInt("id"), "url", n.getString("route"),
                "title", notice.getString("title"), "body", notice.getString("body")));
    }

    /** The pushes sent to this device token since the last call, oldest first. */
    public List<Map<String, String>> pushes(String token) {
        synchronized (StubServer.class) {
            List<Map<String, String>> out = new ArrayList<>();
            outbox.removeIf(push -> token.equals(push[0]) && out.add(castData(push[1])));
            return out;
        }
    }

    /** The conversation of two users in the mail area, oldest first: {id, from, to, body, read, nonce}. */
    public List<JSONObject> conversation(int user, int peer) throws Exception {
        synchronized (StubServer.class) {
            List<JSONObject> out = new ArrayList<>();
            for (Mail.Message m : messages(user, peer))
                out.add(new JSONObject().put("id", m.id).put("from", m.from).put("to", m.to).put("body", m.body)
                        .put("read", m.read).put("nonce", m.requestId));
            return out;
        }
    }

    private static List<Mail.Message> messages(int user, int peer) {
        List<Mail.Message> out = new ArrayList<>();
        for (Mail.Message m : StubServer.area(Mail.class).messages.values())
            if ((m.from == user && m.to == peer) || (m.from == peer && m.to == user)) out.add(m);
        return out;
    }

    private static long millis(String time) {
        return LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castData(Object data) {
        return (Map<String, String>) data;
    }

    /** A message in the mail area (nonce as its send key, as mail-send keeps it); pushed to the recipient. */
    private Mail.Message send(int from, int to, String body, String nonce) {
        java.util.TreeMap<Integer, Mail.Message> messages = StubServer.area(Mail.class).messages;
        Mail.Message m = new Mail.Message();
        m.id = messages.isEmpty() ? 1 : messages.lastKey() + 1;
        m.from = from;
        m.to = to;
        m.body = body;
        m.requestId = nonce;
        m.time = LocalDateTime.now().format(TIME);
        messages.put(m.id, m);
        messageSent(m);
        return m;
    }

    /** Pushes a new message to its recipient's devices. */
    void messageSent(Mail.Message m) {
        push(m.to, Map.of("recipient_id", "" + m.to, "kind", "message", "sender_id", "" + m.from,
                "message_id", "" + m.id, "url", "/?p=messages&with=" + m.from,
                "title", StubServer.accounts().user(m.from).name, "body", m.body));
    }

    private void push(int to, Map<String, String> data) {
        Accounts.User user = StubServer.accounts().user(to);
        if (user == null || !user.notificationsEnabled) return;
        for (String token : user.devices) outbox.add(new Object[] {token, new LinkedHashMap<>(data)});
    }

    @Override public JSONObject op(Call call) throws Exception {
        boolean state = "notification-state".equals(call.op);
        if (!state && !"notification-action".equals(call.op)) return null;
        Accounts.User user = call.requireUser();
        JSONObject request = call.request;
        if (state) {
            boolean message = "message".equals(request.optString("kind"));
            return new JSONObject().put("notification", message ? messageNotice(user, request.optInt("peer"))
                    : eventNotice(event(user, request.optInt("notificationId"))));
        }
        call.requireCsrf();
        String nonce = request.optString("nonce"), action = request.optString("action");
        if (!nonce.matches("[0-9a-f]{32}")) throw new StubServer.Failure(400, "Некоректний запит.");
        JSONObject result = done.get(user.id + ":" + nonce);
        if (result == null) {
            result = new JSONObject();
            int peer = request.optInt("peer");
            switch (action) {
                case "reply": {
                    messageNotice(user, peer);
                    String body = request.optString("body").trim();
                    if (body.isEmpty()) throw new StubServer.Failure(422, "Напишіть повідомлення.");
                    if (body.codePointCount(0, body.length()) > Mail.MAX_TEXT)
                        throw new StubServer.Failure(422, "Максимум 3000 символів.");
                    Mail.Message m = send(user.id, peer, body, nonce);
                    result.put("sent", new JSONObject().put("id", m.id).put("sender", user.id)
                            .put("text", body).put("time", millis(m.time)));
                    break;
                }
                case "message-read":
                    messageNotice(user, peer);
                    for (Mail.Message m : messages(user.id, peer))
                        if (m.to == user.id && m.id <= request.optLong("through")) m.read = m.delivered = true;
                    break;
                case "notification-read":
                    event(user, request.optInt("notificationId")).put("read", true);
                    break;
                default:
                    throw new StubServer.Failure(400, "Невідома дія.");
            }
            done.put(user.id + ":" + nonce, result);
        }
        JSONObject reply = new JSONObject().put("notification", "notification-read".equals(action)
                ? eventNotice(event(user, request.optInt("notificationId")))
                : messageNotice(user, request.optInt("peer")));
        if (result.has("sent")) reply.put("sent", result.getJSONObject("sent"));
        return reply;
    }

    /** The conversation notice: the newest messages, the unread count, hidden once all is read. */
    private JSONObject messageNotice(Accounts.User user, int peer) throws Exception {
        Accounts.User other = StubServer.accounts().user(peer);
        if (other == null || peer == user.id) throw new StubServer.Failure(404, "Розмову не знайдено.");
        List<Mail.Message> conversation = messages(user.id, peer);
        JSONArray shown = new JSONArray();
        int unread = 0;
        for (Mail.Message m : conversation) if (m.to == user.id && !m.read) unread++;
        for (Mail.Message m : conversation.subList(Math.max(0, conversation.size() - 8), conversation.size()))
            shown.put(new JSONObject().put("id", m.id).put("sender", m.from).put("text", m.body)
                    .put("time", millis(m.time)));
        return new JSONObject().put("kind", "message").put("peer", peer)
                .put("through", conversation.isEmpty() ? 0 : conversation.get(conversation.size() - 1).id)
                .put("hidden", unread == 0).put("messages", shown).put("name", other.name)
                .put("avatar", other.avatar).put("route", "/?p=messages&with=" + peer)
                .put("canReply", true).put("count", unread);
    }

    private JSONObject event(Accounts.User user, int id) throws StubServer.Failure {
        JSONArray all = StubServer.area(Social.class).notifications;
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.optJSONObject(i);
            if (n.optInt("id") == id && n.optInt("user") == user.id) return n;
        }
        throw new StubServer.Failure(404, "Сповіщення не знайдено.");
    }

    /** A social notification as a notice; its category in the app's words (like, comment …). */
    static JSONObject eventNotice(JSONObject n) throws Exception {
        String category = n.getString("category");
        JSONArray lines = n.optJSONArray("lines");
        StringBuilder body = new StringBuilder();
        for (int i = 0; lines != null && i < lines.length(); i++) body.append(i > 0 ? "\n" : "").append(lines.getString(i));
        return new JSONObject().put("kind", "notification").put("notificationId", n.getInt("id"))
                .put("title", n.getString("title")).put("body", body.toString())
                .put("category", category.equals("likes") ? "like" : category.equals("comments") ? "comment" : category)
                .put("time", millis(n.getString("created"))).put("route", n.getString("route"))
                .put("hidden", n.optBoolean("read"));
    }
}
