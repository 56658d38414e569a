/*
 * The replacement server's notices and pushes: messages and site events (friend requests, likes,
 * comments) seeded from stubs/data/notices.json, the notices made from them for op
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
    /** Messages {id, from, to, time (ms), read, body, nonce?}; joined to the mail area's once it lands. */
    private final List<JSONObject> messages = new ArrayList<>();
    /** Events {id, user, actor, type, time (ms), route, text?, read}. */
    private final List<JSONObject> events = new ArrayList<>();
    /** Carried-out actions by "user:nonce", with what they sent. */
    private final Map<String, JSONObject> done = new HashMap<>();
    /** Pushes waiting for the push service: {token, data}. */
    private final List<Object[]> outbox = new ArrayList<>();

    Notices() {
        try {
            JSONObject seed = new JSONObject(StubServer.seed("notices"));
            for (String list : new String[] {"messages", "events"}) {
                JSONArray items = seed.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("time", LocalDateTime.parse(item.getString("time"), TIME)
                            .atZone(ZoneId.of("Europe/Kyiv")).toInstant().toEpochMilli());
                    item.put("read", item.optBoolean("read"));
                    ("messages".equals(list) ? messages : events).add(item);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user writes to another; the recipient's devices get a push. */
    public JSONObject send(int from, int to, String body) throws Exception {
        synchronized (StubServer.class) {
            return send(from, to, body, "");
        }
    }

    /** Something happened to user's content or profile (type friend_request, like, comment …). */
    public JSONObject event(int user, int actor, String type, String route, String text) throws Exception {
        synchronized (StubServer.class) {
            JSONObject event = new JSONObject().put("id", events.size() + 1).put("user", user)
                    .put("actor", actor).put("type", type).put("route", route).put("text", text)
                    .put("time", System.currentTimeMillis()).put("read", false);
            events.add(event);
            JSONObject notice = eventNotice(event);
            push(user, Map.of("recipient_id", "" + user, "kind", type, "notification_id", "" + event.getInt("id"),
                    "url", route, "title", notice.getString("title"), "body", notice.getString("body")));
            return event;
        }
    }

    /** The pushes sent to this device token since the last call, oldest first. */
    public List<Map<String, String>> pushes(String token) {
        synchronized (StubServer.class) {
            List<Map<String, String>> out = new ArrayList<>();
            outbox.removeIf(push -> token.equals(push[0]) && out.add(castData(push[1])));
            return out;
        }
    }

    /** The conversation of two users, oldest first. */
    public List<JSONObject> conversation(int user, int peer) {
        synchronized (StubServer.class) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : messages) {
                int from = m.optInt("from"), to = m.optInt("to");
                if ((from == user && to == peer) || (from == peer && to == user)) out.add(m);
            }
            return out;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castData(Object data) {
        return (Map<String, String>) data;
    }

    private JSONObject send(int from, int to, String body, String nonce) throws Exception {
        JSONObject message = new JSONObject().put("id", messages.isEmpty() ? 1
                        : messages.get(messages.size() - 1).getLong("id") + 1)
                .put("from", from).put("to", to).put("time", System.currentTimeMillis())
                .put("read", false).put("body", body).put("nonce", nonce);
        messages.add(message);
        Accounts.User sender = StubServer.accounts().user(from);
        push(to, Map.of("recipient_id", "" + to, "kind", "message", "sender_id", "" + from,
                "message_id", "" + message.getLong("id"), "url", "/?p=messages&with=" + from,
                "title", sender.name, "body", body));
        return message;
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
                    if (body.codePointCount(0, body.length()) > 3000)
                        throw new StubServer.Failure(422, "Максимум 3000 символів.");
                    JSONObject m = send(user.id, peer, body, nonce);
                    result.put("sent", new JSONObject().put("id", m.getLong("id")).put("sender", user.id)
                            .put("text", body).put("time", m.getLong("time")));
                    break;
                }
                case "message-read":
                    messageNotice(user, peer);
                    for (JSONObject m : conversation(user.id, peer))
                        if (m.getInt("to") == user.id && m.getLong("id") <= request.optLong("through"))
                            m.put("read", true);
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
        List<JSONObject> conversation = conversation(user.id, peer);
        JSONArray shown = new JSONArray();
        int unread = 0;
        for (JSONObject m : conversation) if (m.getInt("to") == user.id && !m.getBoolean("read")) unread++;
        for (JSONObject m : conversation.subList(Math.max(0, conversation.size() - 8), conversation.size()))
            shown.put(new JSONObject().put("id", m.getLong("id")).put("sender", m.getInt("from"))
                    .put("text", m.getString("body")).put("time", m.getLong("time")));
        return new JSONObject().put("kind", "message").put("peer", peer)
                .put("through", conversation.isEmpty() ? 0 : conversation.get(conversation.size() - 1).getLong("id"))
                .put("hidden", unread == 0).put("messages", shown).put("name", other.name)
                .put("avatar", other.avatar).put("route", "/?p=messages&with=" + peer)
                .put("canReply", true).put("count", unread);
    }

    private JSONObject event(Accounts.User user, int id) throws StubServer.Failure {
        for (JSONObject event : events)
            if (event.optInt("id") == id && event.optInt("user") == user.id) return event;
        throw new StubServer.Failure(404, "Сповіщення не знайдено.");
    }

    private JSONObject eventNotice(JSONObject event) throws Exception {
        Accounts.User actor = StubServer.accounts().user(event.getInt("actor"));
        boolean she = "female".equals(actor.gender);
        String type = event.getString("type"), body;
        switch (type) {
            case "friend_request": body = "хоче додати вас у друзі."; break;
            case "like": body = (she ? "вподобала" : "вподобав") + " ваш допис."; break;
            case "comment": body = (she ? "прокоментувала" : "прокоментував") + " ваш допис: «"
                    + event.optString("text") + "»"; break;
            case "group_invite": body = "запрошує вас до групи «" + event.optString("text") + "»."; break;
            default: body = event.optString("text");
        }
        return new JSONObject().put("kind", "notification").put("notificationId", event.getInt("id"))
                .put("title", actor.name).put("body", actor.name + " " + body).put("category", type)
                .put("time", event.getLong("time")).put("route", event.getString("route"))
                .put("hidden", event.getBoolean("read"));
    }
}
