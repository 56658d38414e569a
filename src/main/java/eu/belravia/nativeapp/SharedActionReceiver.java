package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Notification actions of shell push events: reply, mark read, retry, dismiss and call decline.
 * Each action is stored with a nonce before it is sent, so a retry sends the same action and the
 * server can answer it without doing it twice. Network work runs on one background thread.
 */
public final class SharedActionReceiver extends BroadcastReceiver {
    private static final String REPLY = "reply";
    private static final String ENDPOINT = SharedPolicy.ORIGIN + "/native.php";
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BelraviaSharedAction");
        thread.setDaemon(true);
        return thread;
    });

    static PendingIntent declineIntent(Context c, String eventKey) {
        return intent(c, "call-decline", eventKey, false);
    }

    static PendingIntent dismissIntent(Context c, String eventKey) {
        return intent(c, "dismiss", eventKey, false);
    }

    @SuppressWarnings("deprecation")
    static Notification.Action retryAction(Context c, String eventKey) {
        return new Notification.Action.Builder(android.R.drawable.ic_menu_rotate,
                "Повторити", intent(c, "retry", eventKey, false)).build();
    }

    @SuppressWarnings("deprecation")
    static Notification.Action replyAction(Context c, String eventKey) {
        return new Notification.Action.Builder(android.R.drawable.ic_menu_send,
                "Відповісти", intent(c, "reply", eventKey, true))
                .addRemoteInput(new RemoteInput.Builder(REPLY).setLabel("Відповідь").build())
                .build();
    }

    @SuppressWarnings("deprecation")
    static Notification.Action markReadAction(Context c, String eventKey) {
        return new Notification.Action.Builder(android.R.drawable.ic_menu_view,
                "Прочитано", intent(c, "mark-read", eventKey, false)).build();
    }

    /**
     * The verb and key live in the data URI, so every action of every event has its own
     * PendingIntent. Only the reply intent is mutable, because Android fills in the typed text.
     */
    private static PendingIntent intent(Context c, String verb, String eventKey, boolean mutable) {
        Intent intent = new Intent(c, SharedActionReceiver.class)
                .setData(Uri.parse("belravia-shared-action://" + verb + "/" + eventKey))
                .putExtra("sharedEventKey", eventKey);
        return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE));
    }

    /** True once the decline is stored and queued; the screen stays open on false. */
    static boolean enqueueDecline(Context c, String eventKey) {
        return start(c.getApplicationContext(), eventKey, "call-decline", "", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String verb = intent.getData() == null ? "" : intent.getData().getHost();
        String key = intent.getStringExtra("sharedEventKey");
        if ("dismiss".equals(verb)) {
            SharedPushEvents.dismiss(app, key);
            return;
        }
        // The broadcast stays open until the request has ended.
        PendingResult pending = goAsync();
        boolean queued = false;
        if ("retry".equals(verb)) {
            queued = retry(app, key, pending);
        } else if ("reply".equals(verb)) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence body = input == null ? null : input.getCharSequence(REPLY);
            queued = start(app, key, "reply", body == null ? "" : body.toString(), pending);
        } else if ("mark-read".equals(verb) || "call-decline".equals(verb)) {
            queued = start(app, key, verb, "", pending);
        }
        if (!queued) pending.finish();
    }

    /**
     * Stores the action as running, shows it as sending and queues the request. An invalid reply
     * only shows its status.
     */
    private static boolean start(Context c, String key, String action, String body,
            PendingResult pending) {
        synchronized (SharedPush.LOCK) {
            SharedPushEvents.Event event = SharedPushEvents.getValid(c, key);
            if (event == null || event.dismissed) return false;
            boolean call = "call-decline".equals(action);
            if (call ? !"call".equals(event.kind) : !SharedActionPolicy.messageTarget(event.kind,
                    event.senderId, event.threadType, event.threadId, event.messageId)) return false;
            if ("reply".equals(action) && !SharedActionPolicy.reply(body)) {
                SharedPushEvents.actionStatus(c, key, "invalid_input", "reply");
                return false;
            }
            String nonce = UUID.randomUUID().toString().replace("-", "");
            if (!SharedActionStore.put(c, key,
                    new SharedActionStore.Record("running", action, nonce, body))) return false;
            SharedPushEvents.actionStatus(c, key, "sending", action);
        }
        WORK.execute(() -> send(c, key, pending));
        return true;
    }

    /** Sends the stored action again, with its nonce, while it has not been confirmed. */
    private static boolean retry(Context c, String key, PendingResult pending) {
        synchronized (SharedPush.LOCK) {
            SharedActionStore.Record record = SharedActionStore.get(c, key);
            if (record == null || !"running".equals(record.state)
                    || SharedPushEvents.getValid(c, key) == null) return false;
            SharedPushEvents.actionStatus(c, key, "sending", record.action);
        }
        WORK.execute(() -> send(c, key, pending));
        return true;
    }

    private static void send(Context c, String key, PendingResult pending) {
        try {
            send(c, key);
        } finally {
            if (pending != null) pending.finish();
        }
    }

    private static void send(Context c, String key) {
        SharedPushEvents.Event event;
        SharedActionStore.Record record;
        synchronized (SharedPush.LOCK) {
            event = SharedPushEvents.getValid(c, key);
            record = SharedActionStore.get(c, key);
        }
        if (event == null || record == null || !"running".equals(record.state)) return;
        String outcome = post(event, record);
        synchronized (SharedPush.LOCK) {
            if (!"done".equals(outcome)) {
                SharedPushEvents.actionStatus(c, key, outcome, record.action);
            } else if ("reply".equals(record.action)) {
                SharedPushEvents.completeReply(c, key, record.nonce);
            } else {
                SharedActionStore.state(c, key, "sent");
                SharedPushEvents.actionStatus(c, key,
                        "mark-read".equals(record.action) ? "read" : "declined");
            }
        }
    }

    /**
     * Returns "done", "action_expired", "error" when the server surely did nothing, or "uncertain"
     * when the request may have reached it.
     */
    private static String post(SharedPushEvents.Event event, SharedActionStore.Record record) {
        HttpsURLConnection connection = null;
        boolean sent = false;
        try {
            JSONObject request = new JSONObject()
                    .put("op", "push-action")
                    .put("action", record.action)
                    .put("nonce", record.nonce)
                    .put("recipient", event.recipient)
                    .put("installation", event.installation);
            if ("call-decline".equals(record.action)) {
                request.put("callId", event.callId);
            } else {
                request.put("threadType", event.threadType).put("threadId", event.threadId)
                        .put("messageId", event.messageId);
                if ("reply".equals(record.action)) request.put("body", record.body);
            }
            byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(data.length);
            connection.connect();
            try (OutputStream output = connection.getOutputStream()) {
                sent = true;
                output.write(data);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1;) body.write(buffer, 0, read);
                }
            }
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            if (status == 200 && reply.optBoolean("ok")) return "done";
            if ("action_expired".equals(reply.optString("code"))) return "action_expired";
            return status >= 500 ? "uncertain" : "error";
        } catch (IOException | RuntimeException | org.json.JSONException error) {
            return sent ? "uncertain" : "error";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
