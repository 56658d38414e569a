/*
 * Keeps push-notification state in one private SharedPreferences file and turns incoming push data
 * into Android notifications. The binding (token, installation id, account, generation) changes
 * under LOCK. invalidate and requestGeneration raise the generation, so an acknowledge that
 * carries an older generation or installation is refused. deliver accepts a payload only when
 * matches confirms its recipient and installation. Delivery records the event, checks outside the
 * lock whether the conversation is already on screen, renders a first notification, then renders
 * it again once an avatar arrives, directly or through a job that calls renderArtwork. Delivery
 * outcomes and registration stages are written to the same preferences for diagnostics.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class SharedPush {
    /**
     * Base channel ids. Each has a quieter twin whose id adds "-silent"; channel creates all four,
     * and channelFor and render choose among them by suffix.
     */
    public static final String CHANNEL = "belravia-shared-messages";
    public static final String CALL_CHANNEL = "belravia-shared-calls";
    private static final String PREFS = "shared-push-v1";
    /**
     * Package-visible monitor that guards read-modify-write sequences on the preferences and the
     * event stores. Java monitors are reentrant, so methods here that take it can call each other
     * while holding it.
     */
    static final Object LOCK = new Object();
    /**
     * Volatile so a write from the UI thread is seen by push and job threads. newToken reads it to
     * skip scheduling background registration while the app is visible.
     */
    private static volatile boolean foreground;

    public static void foreground(boolean visible) { foreground = visible; }
    public static boolean isForeground() { return foreground; }
    private SharedPush() {}
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    static long generation(Context c) {
        synchronized (LOCK) { return prefs(c).getLong("generation", 0L); }
    }
    static String installation(Context c) {
        synchronized (LOCK) { return prefs(c).getString("installation", ""); }
    }
    static String token(Context c) {
        synchronized (LOCK) { return prefs(c).getString("token", ""); }
    }
    static long account(Context c) {
        synchronized (LOCK) { return prefs(c).getLong("account", 0L); }
    }

    /**
     * Ignores any stage that is not 1 to 64 characters of lowercase letters, digits, '_' or '-',
     * so free text never reaches the log or diagnostics. The log line is written only when the
     * stage changes, but the time is refreshed on every accepted call.
     */
    static void stage(Context c, String stage) {
        if (stage == null || !stage.matches("[a-z0-9_-]{1,64}")) return;
        synchronized (LOCK) {
            if (!stage.equals(prefs(c).getString("stage", "")))
                Log.i("BelraviaPush", stage);
            prefs(c).edit().putString("stage", stage)
                .putLong("stage_time", System.currentTimeMillis()).apply();
        }
    }
    /**
     * Stages with no label from SharedTokenError are stored as "token_provider_error", except
     * "firebase_initialization_failed", which diagnostics labels by itself. For example, "abc" is
     * stored as "token_provider_error".
     */
    static void tokenFailure(Context c, String stage) {
        if (SharedTokenError.labelForStage(stage).isEmpty()
                && !"firebase_initialization_failed".equals(stage)) stage = "token_provider_error";
        synchronized (LOCK) {
            prefs(c).edit().putString("token_error", stage)
                .putLong("token_error_time", System.currentTimeMillis()).apply();
        }
    }

    static void firebase(Context c, boolean ready) {
        prefs(c).edit().putBoolean("firebase_ready", ready).apply();
    }

    /**
     * Runs when the token or account changes. The new generation makes any acknowledge still in
     * flight for the old one return false, and the fresh random installation id makes payloads
     * addressed to the old binding fail matches.
     */
    public static void invalidate(Context c) {
        SharedVisibleConversation.invalidate();
        synchronized (LOCK) {
            SharedPreferences p = prefs(c);
            long next = p.getLong("generation", 0L) + 1L;
            boolean ok =
                p.edit().putLong("generation", next).putLong("account", 0L)
                    .putString("installation", UUID.randomUUID().toString())
                    .putBoolean("bound", false)
                    .putInt("delivery_configured", 0)
                    .putString("delivery_code", "unknown")
                    .commit();
            // commit is synchronous, and a failure throws instead of leaving an old binding that
            // deliver would still accept.
            if (!ok) throw new IllegalStateException("Cannot persist push invalidation");
            SharedPushEvents.clear(c);
            SharedActionStore.clear(c);
            SharedMessageConversations.invalidate(c);
            SharedAvatarJob.cancel(c);
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Drops the shell's own notifications, including ones from the old binding; the
            // native app's notifications stay.
            if (nm != null) for (StatusBarNotification n : nm.getActiveNotifications())
                if ("belravia-shared".equals(n.getTag())) nm.cancel(n.getTag(), n.getId());
        }
    }

    /**
     * Tags a registration request. For example, a stored generation of 4 is committed as 5 and 5
     * is returned. If invalidate runs before the reply arrives, the generation becomes 6 and
     * acknowledge with 5 is refused.
     */
    static long requestGeneration(Context c) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(c);
            long next = p.getLong("generation", 0L) + 1L;
            if (!p.edit().putLong("generation", next).commit())
                throw new IllegalStateException("Cannot persist push generation");
            return next;
        }
    }

    /** Store the new token and an invalid binding before network work starts. */
    public static void newToken(Context c, String token) {
        // Null or empty tokens are ignored, and no stage is recorded for them.
        if (token == null || token.isEmpty()) return;
        synchronized (LOCK) {
            stage(c, "token_obtained");
            // The stage and the cleared token error are written even when the token is unchanged.
            // Only a different token resets the binding below.
            prefs(c).edit().remove("token_error").remove("token_error_time")
                .apply();
            if (token.equals(token(c))) return;
            // Called before the token is stored, so the new token is never paired with the
            // previous binding. Re-entering LOCK inside invalidate is allowed because the monitor
            // is reentrant.
            invalidate(c);
            prefs(c).edit().putString("token", token).commit();
            if (!foreground) SharedPushJob.schedule(c);
        }
    }

    /**
     * Accepts the server's registration reply only for a positive account and the current
     * generation and installation. Unknown delivery codes are stored as "unknown".
     */
    static boolean acknowledge(Context c, long generation, String installation,
        long account, int delivery, String code) {
        synchronized (LOCK) {
            if (account < 1 || generation(c) != generation
                || !installation(c).equals(installation)) return false;
            String valid = Arrays.asList(
                "configured", "server_key_missing", "server_key_unavailable",
                "project_mismatch", "server_transport_unavailable",
                "client_config_missing"
            ).contains(code) ? code : "unknown";
            boolean committed = prefs(c).edit()
                .putLong("account", account)
                .putBoolean("bound", true)
                .putInt("delivery_configured", delivery)
                .putString("delivery_code", valid)
                .commit();
            // A negative delivery value records the code as the stage, for example
            // "project_mismatch". Zero or positive records "registration_confirmed".
            if (committed)
                stage(c, delivery >= 0 ? "registration_confirmed" : valid);
            return committed;
        }
    }

    /**
     * Compares the payload's account text with the decimal form of the stored id. With 42 stored,
     * "42" matches but "042" does not, and nothing matches while the binding is unconfirmed or the
     * account is 0.
     */
    static boolean matches(Context c, String account, String installation) {
        synchronized (LOCK) {
            return prefs(c).getBoolean("bound", false) && account(c) > 0
                && Long.toString(account(c)).equals(account)
                && installation(c).equals(installation);
        }
    }

    static boolean bound(Context c) {
        synchronized (LOCK) {
            return prefs(c).getBoolean("bound", false) && account(c) > 0;
        }
    }
    static boolean deliveryUnavailable(Context c) {
        return prefs(c).getInt("delivery_configured", 0) < 0;
    }

    /**
     * Safe to call before every notification. Android treats re-creating an existing channel id as
     * an update, and the user's importance and sound choices stay in force.
     */
    public static void channel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel message = new NotificationChannel(
            CHANNEL, "Повідомлення Своїх", NotificationManager.IMPORTANCE_HIGH);
        message.setDescription("Повідомлення та події поточного акаунта Своїх");
        message.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(message);
        NotificationChannel silentMessage = new NotificationChannel(
            CHANNEL + "-silent", "Беззвучні повідомлення Своїх",
            NotificationManager.IMPORTANCE_LOW);
        silentMessage.setSound(null, null);
        silentMessage.enableVibration(false);
        silentMessage.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(silentMessage);
        NotificationChannel call = new NotificationChannel(
            CALL_CHANNEL, "Вхідні дзвінки Своїх",
            NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Сповіщення про нові вхідні дзвінки");
        call.enableVibration(true);
        call.setSound(RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        call.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(call);
        NotificationChannel silentCall = new NotificationChannel(
            CALL_CHANNEL + "-silent", "Беззвучні дзвінки Своїх",
            NotificationManager.IMPORTANCE_LOW);
        silentCall.setSound(null, null);
        silentCall.enableVibration(false);
        silentCall.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(silentCall);
    }

    /**
     * The array's first element is "call", so the kind is kept only when it is one of the four
     * listed values; anything else, null included, is stored as "unknown". The outcome string is
     * stored as given.
     */
    private static void received(Context c, String kind, String outcome) {
        prefs(c).edit().putLong("receive_time", System.currentTimeMillis())
            .putString("receive_kind", new String[] {
                "call", "call_end", "message", "notification"
            }[0].equals(kind)
                || "call_end".equals(kind)
                || "message".equals(kind)
                || "notification".equals(kind) ? kind : "unknown")
            .putString("receive_outcome", outcome)
            .apply();
    }

    public static void deliver(Context c, Map<String, String> data) {
        Context app = c.getApplicationContext();
        // Assigned inside the first locked block and final, so the lambdas below can capture it
        // after the lock is released.
        final eu.belravia.nativeapp.SharedPushEvents.Event event;
        synchronized (LOCK) {
            String kind = data.get("kind");
            String account = data.get("recipient_id");
            String installation = data.get("installation_id");
            if (account == null || installation == null
                || !matches(c, account, installation)) {
                received(c, kind, "wrong_binding"); return;
            }
            // A call end cancels the call for the bound account and installation and never creates
            // a notification.
            if ("call_end".equals(kind)) {
                SharedPushEvents.cancelCall(
                    c, data.get("call_id"), account(c), installation);
                received(c, kind, "call_ended"); return;
            }
            // Indexing the array picks "call", so this is true only for incoming calls. It selects
            // the outcome label below.
            boolean call = new String[] {
                "call", "call_end", "message", "notification"
            }[0].equals(kind);
            event = SharedPushEvents.remember(c, data);
            if (event == null) {
                received(c, kind, call ? "invalid_or_ended_call" : "invalid_event"); return;
            }
            if (event.dismissed) { received(c, kind, "dismissed_event"); return; }
            channel(c);
            // Checked against the event's own channel, so a silent event is blocked when only its
            // "-silent" channel is disabled.
            if (!SharedPermissions.notificationsAllowed(c, channelFor(event))) {
                received(c, kind, "permission_blocked"); return;
            }
        }
        // Check visibility without holding the lock, then verify the event again.
        SharedVisibleConversation.Proof proof =
            SharedVisibleConversation.proof(app, event);
        // The event may have been dismissed or replaced while the proof was computed without the
        // lock, so it is fetched again before acting.
        synchronized (LOCK) {
            SharedPushEvents.Event current =
                SharedPushEvents.getValid(c, event.key);
            if (current == null || current.dismissed) return;
            if (proof.valid()) {
                SharedPushEvents.dismiss(c, event.key);
                received(c, event.kind, "visible_conversation");
                return;
            }
            // alert is false only on this first render, which is the one place render may attach a
            // full-screen call intent.
            render(c, current, null, false);
        }
        // Messages and notifications with an allowed avatar path hand the artwork to a background
        // job, which calls renderArtwork. If enqueue fails, or for calls, the avatar is loaded
        // here.
        if (("message".equals(event.kind)
                || "notification".equals(event.kind))
                && SharedAvatar.allowedPath(event.avatarUrl) != null
                && SharedAvatarJob.enqueue(app, event.key)) return;
        // A null bitmap leaves the notification without an avatar. Messages go through
        // renderAvatar, which checks visibility again; other kinds re-render under the lock with
        // alert set to true, so no full-screen intent is added again.
        loadNotificationAvatar(app, event, bitmap -> {
            if (bitmap == null) return;
            if ("message".equals(event.kind)) {
                renderAvatar(app, event.key, bitmap);
                return;
            }
            synchronized (LOCK) {
                SharedPushEvents.Event current =
                    SharedPushEvents.getValid(app, event.key);
                if (current != null) render(app, current, bitmap, true);
            }
        });
    }
    /**
     * Entry point for the avatar job. currentJob reports whether this job is still the current one
     * for the key. Each branch shown here hands finishJob on or runs it once the job's work ends,
     * early exits included.
     */
    static void renderArtwork(Context c, String key, Bitmap bitmap,
            BooleanSupplier currentJob,
            Runnable finishJob) {
        SharedPushEvents.Event event = SharedPushEvents.getValid(c, key);
        if (event == null || event.dismissed || !currentJob.getAsBoolean()) {
            finishJob.run(); return;
        }
        if ("message".equals(event.kind)) {
            renderAvatar(c, key, bitmap, currentJob, finishJob);
        } else {
            try {
                synchronized (LOCK) {
                    SharedPushEvents.Event current =
                        SharedPushEvents.getValid(c, key);
                    // Only "notification" events get artwork here. Calls are left unchanged even
                    // if the job delivers a bitmap.
                    if (currentJob.getAsBoolean() && current != null
                            && !current.dismissed
                            && "notification".equals(current.kind)) {
                        render(c, current, bitmap, true);
                    }
                }
            } finally {
                finishJob.run();
            }
        }
    }

    /**
     * Used for direct loads, where there is no job to supersede or finish.
     */
    static void renderAvatar(Context c, String key, Bitmap bitmap) {
        renderAvatar(c, key, bitmap, () -> true, () -> {});
    }

    static void renderAvatar(Context c, String key, Bitmap bitmap,
            BooleanSupplier currentJob,
            Runnable finishJob) {
        SharedPushEvents.Event event = SharedPushEvents.getValid(c, key);
        if (event == null || event.dismissed || !"message".equals(event.kind)) {
            finishJob.run();
            return;
        }
        // Visibility is checked asynchronously before the message notification with its avatar is
        // shown. If the conversation is now open, the event is dismissed instead of being
        // re-rendered.
        SharedVisibleConversation.checkAsync(c, event, visible -> {
            try {
                if (!currentJob.getAsBoolean()) return;
                synchronized (LOCK) {
                    SharedPushEvents.Event current =
                        SharedPushEvents.getValid(c, key);
                    if (current == null || current.dismissed) return;
                    if (visible) {
                        SharedPushEvents.dismiss(c, key);
                        received(c, event.kind, "visible_conversation");
                    } else {
                        render(c, current, bitmap, true);
                    }
                }
            } finally {
                finishJob.run();
            }
        });
    }

    /**
     * Re-renders an event after its status changes. It uses alert set to true, so no full-screen
     * intent is added, and then fetches the avatar again as deliver does, because the rebuilt
     * notification has no large icon except a call's default portrait.
     */
    static void renderStatus(Context c, String key) {
        SharedPushEvents.Event event = SharedPushEvents.getValid(c, key);
        if (event == null || event.dismissed) return;
        Context app = c.getApplicationContext();
        SharedVisibleConversation.checkAsync(c, event, visible -> {
            synchronized (LOCK) {
                SharedPushEvents.Event current =
                    SharedPushEvents.getValid(c, key);
                if (current == null || current.dismissed) return;
                if (visible) {
                    SharedPushEvents.dismiss(c, key);
                    received(c, event.kind, "visible_conversation");
                    return;
                }
                render(c, current, null, true);
            }
            boolean avatarJob = ("message".equals(event.kind)
                    || "notification".equals(event.kind))
                && SharedAvatar.allowedPath(event.avatarUrl) != null
                && SharedAvatarJob.enqueue(app, event.key);
            if (!avatarJob) {
                loadNotificationAvatar(app, event, bitmap -> {
                    if (bitmap == null) return;
                    if ("message".equals(event.kind)) {
                        renderAvatar(app, key, bitmap);
                        return;
                    }
                    synchronized (LOCK) {
                        SharedPushEvents.Event current =
                            SharedPushEvents.getValid(app, key);
                        if (current != null) render(app, current, bitmap, true);
                    }
                });
            }
        });
    }

    /** Messages load a portrait avatar; other kinds use the regular avatar load. */
    private static void loadNotificationAvatar(Context c,
            SharedPushEvents.Event event, SharedAvatar.Callback callback) {
        if ("message".equals(event.kind)) {
            SharedAvatar.loadPortrait(c, event.avatarUrl, 256, callback);
        } else {
            SharedAvatar.load(c, event.avatarUrl, callback);
        }
    }

    /**
     * For example, a silent "call" event maps to CALL_CHANNEL plus "-silent", and any other kind
     * maps to CHANNEL.
     */
    private static String channelFor(SharedPushEvents.Event event) {
        return ("call".equals(event.kind) ? CALL_CHANNEL : CHANNEL)
            + (event.silent ? "-silent" : "");
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent with this
     * event's, and FLAG_IMMUTABLE keeps receivers from changing them. Only the "accept_call" verb
     * carries an action extra.
     */
    private static PendingIntent activityIntent(Context c, Class<?> cls,
            SharedPushEvents.Event event, String verb) {
        Intent intent = new Intent(c, cls)
            .setData(Uri.parse("belravia-shared://" + verb + "/" + event.key))
            .putExtra("sharedEventKey", event.key)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ("accept_call".equals(verb))
            intent.putExtra("sharedEventAction", verb);
        // Verbs have separate PendingIntent identities without keeping an extra.
        return PendingIntent.getActivity(c, event.notificationId, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void render(Context c,
            SharedPushEvents.Event event, Bitmap avatar, boolean alert) {
        // Callers may pass an event read before a dismissal. Checking again here avoids building a
        // notification that would be thrown away.
        if (event.dismissed
                || SharedPushEvents.getValid(c, event.key) == null
                || !SharedPermissions.notificationsAllowed(c, channelFor(event))) {
            return;
        }
        boolean call = new String[] { "call", "call_end", "message",
            "notification" }[0].equals(event.kind);
        String text = statusText(event.status, event.body, event.action);
        // Calls without a loaded avatar get SharedMessageNotification.portrait built from no image
        // and the sender name. Messages and notifications keep null until their avatar arrives.
        Bitmap displayAvatar = avatar != null
            ? avatar : call ? SharedMessageNotification.portrait(null, event.senderName) : null;
        // An event with a status (sending, error and so on) posts to the "-silent" variant, so
        // status updates do not ring again. An event that is already silent keeps its single
        // "-silent" suffix.
        Notification.Builder b = new Notification.Builder(c, channelFor(event)
            + (event.status.isEmpty() || event.silent ? "" : "-silent"))
            .setSmallIcon(SharedNotificationArt.smallIcon())
            .setContentTitle(event.senderName).setContentText(text)
            .setWhen(event.createdAt).setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(call ? Notification.CATEGORY_CALL
                : Notification.CATEGORY_MESSAGE);
        if (displayAvatar != null) b.setLargeIcon(displayAvatar);
        if (call) {
            PendingIntent full = activityIntent(c,
                SharedIncomingCallActivity.class, event, "incoming_call");
            PendingIntent answer = activityIntent(c, SharedScreen.class,
                event, "accept_call");
            PendingIntent decline = SharedActionReceiver.declineIntent(
                c, event.key);
            // The timeout removes the call notification at expiresAt. For example, 30000 ms left
            // gives a 30 s timeout, and an expired event still gets at least 1 ms.
            b.setContentIntent(full).setOngoing(true).setAutoCancel(false)
                .setTimeoutAfter(Math.max(1, event.expiresAt
                    - System.currentTimeMillis()));
            // A call with a status is shown as a plain, dismissable text, and only an "error" or
            // "uncertain" status offers retry.
            if (!event.status.isEmpty()) {
                b.setStyle(new Notification.BigTextStyle().bigText(
                    "sending".equals(event.status)
                        ? "Відхиляємо дзвінок…" : text))
                    .setOngoing(false);
                if ("error".equals(event.status)
                        || "uncertain".equals(event.status))
                    b.addAction(SharedActionReceiver.retryAction(c, event.key));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Person.Builder person = new Person.Builder()
                    .setName(event.senderName)
                    .setKey(Long.toString(event.senderId))
                    .setImportant(true);
                if (displayAvatar != null)
                    person.setIcon(Icon.createWithBitmap(displayAvatar));
                b.setStyle(Notification.CallStyle.forIncomingCall(person.build(),
                    decline, answer).setIsVideo(
                        "video".equals(event.callType)));
            } else {
                b.setStyle(new Notification.BigTextStyle().bigText(
                    "video".equals(event.callType)
                        ? "Вхідний відеодзвінок" : "Вхідний голосовий дзвінок"))
                    .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Відхилити", decline).build())
                    .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_call,
                        "Прийняти", answer).build());
            }
            // The initial-alert claim is consulted only on the first render of a call with no
            // status. After that come the silent and permission checks, and the full-screen intent
            // is used only when all of these pass.
            if (!alert && event.status.isEmpty()
                    && SharedPushEvents.claimInitialAlert(c, event.key)
                    && !event.silent
                    && SharedPermissions.fullScreenAllowed(c))
                b.setFullScreenIntent(full, true);
        } else {
            // Opening the notification leads to the event's target URL, with the binding and key
            // so the screen can check and dismiss the event. The delete intent reports swipes.
            Intent open = new Intent(c, SharedScreen.class)
                .setData(Uri.parse(event.targetUrl))
                .putExtra("sharedPushAccount", Long.toString(event.recipient))
                .putExtra("sharedPushInstallation", event.installation)
                .putExtra("sharedDismissEventKey", event.key)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.setContentIntent(PendingIntent.getActivity(c, event.notificationId,
                open, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setDeleteIntent(SharedActionReceiver.dismissIntent(c, event.key));
            // Message events with a sender use the message style. When the policy allows actions,
            // "error" and "uncertain" show retry, an empty status or "invalid_input" shows reply
            // and mark-read, and "sending" or "sent" shows no actions.
            if ("message".equals(event.kind) && event.senderId > 0) {
                SharedMessageNotification.apply(c, b, event, displayAvatar, text);
                if (SharedActionPolicy.messageTarget(
                        event.kind, event.senderId, event.threadType,
                        event.threadId, event.messageId)) {
                    if ("error".equals(event.status)
                            || "uncertain".equals(event.status)) {
                        b.addAction(SharedActionReceiver.retryAction(c, event.key));
                    } else if (event.status.isEmpty() || "invalid_input".equals(event.status)) {
                        b.addAction(SharedActionReceiver.replyAction(c, event.key));
                        b.addAction(SharedActionReceiver.markReadAction(c, event.key));
                    }
                }
            } else {
                SharedEventNotification.apply(c, b, event, displayAvatar, text);
            }
        }
        try {
            // A slow avatar result must not acknowledge a stale/dismissed event.
            SharedPushEvents.Event current =
                SharedPushEvents.getValid(c, event.key);
            if (current == null || current.dismissed
                    || !SharedPermissions.notificationsAllowed(c, channelFor(event))) return;
            // A null NotificationManager or a failing notify throws a RuntimeException. The catch
            // below records it as "notification_error" instead of ending the delivery thread.
            c.getSystemService(NotificationManager.class).notify(
                "belravia-shared", event.notificationId, b.build());
            received(c, event.kind, "submitted_to_android");
        } catch (RuntimeException next) {
            received(c, event.kind, "notification_error");
        }
    }

    /**
     * Mark-read actions have their own texts for "sending", "error" and "uncertain". Other
     * statuses fall through to the reply texts; for example, "mark-read" with "sent" gets the
     * generic sent text. An empty or unknown status shows the message body.
     */
    private static String statusText(String status, String body, String action) {
        if ("mark-read".equals(action)) {
            if ("sending".equals(status)) return "Позначаємо як прочитані…";
            if ("error".equals(status)) return "Не вдалося позначити як прочитані. Натисніть «Повторити».";
            if ("uncertain".equals(status)) return "Прочитання ще не підтверджено. Натисніть «Повторити».";
        }
        if ("action_expired".equals(status)) return "Час дії минув. Перевірте розмову.";
        if ("sending".equals(status)) return "Надсилаємо відповідь…";
        if ("sent".equals(status)) return "Успішно надіслано";
        if ("error".equals(status)) return "Не вдалося надіслати. Натисніть «Повторити».";
        if ("uncertain".equals(status)) return "Підтвердження ще немає. «Повторити» перевірить ту саму відповідь без дублювання.";
        if ("invalid_input".equals(status)) return "Відповідь має містити від 1 до 3000 символів.";
        return body;
    }

    /**
     * Posts a local notification with a fixed tag and id, so repeated tests replace each other,
     * and it expires after 20 seconds. It returns false when the message channel is blocked or
     * notify throws. It does not test server delivery.
     */
    public static boolean localTest(Context c) {
        channel(c);
        if (!SharedPermissions.notificationsAllowed(c, CHANNEL)) return false;
        Notification n = new Notification.Builder(c, CHANNEL)
            .setSmallIcon(SharedNotificationArt.smallIcon())
            .setContentTitle("Перевірка Своїх")
            .setLargeIcon(SharedNotificationArt.fallback("system", ""))
            .setContentText("Локальне сповіщення працює. Доставку із сервера перевіряють окремо.")
            .setStyle(new Notification.BigTextStyle().bigText(
                "Локальне сповіщення працює. Це тест дозволу Android, а не доставки FCM із сервера."))
            .setAutoCancel(true).setTimeoutAfter(20000).build();
        try {
            c.getSystemService(NotificationManager.class)
                .notify("belravia-local-test", 262760, n);
            return true;
        } catch (RuntimeException next) {
            return false;
        }
    }

    /**
     * Builds a multi-line report from the stored state. A positive delivery value means the server
     * configuration is ready, a negative one shows the stored code, and 0 means not yet checked.
     * The last-packet line appears only after receive_time has been written.
     */
    static String diagnostics(Context c) {
        SharedPreferences p = prefs(c);
        int delivery = p.getInt("delivery_configured", 0);
        String token = token(c);
        String stage = p.getString("token_error", "");
        String specific = "firebase_initialization_failed".equals(stage)
            ? "Firebase не вдалося ініціалізувати."
            : SharedTokenError.labelForStage(stage);
        StringBuilder b = new StringBuilder()
            .append(SharedGmsStatus.describe(c))
            .append("\nFirebase: ").append(p.getBoolean("firebase_ready", false)
                ? "ініціалізовано" : "не ініціалізовано")
            .append("\nТокен FCM: ").append(token.isEmpty() ? "ще немає" : "отриманий")
            .append(specific.isEmpty() ? "" : "\nПомилка токена: " + stage
                + " · " + time(p.getLong("token_error_time", 0)) + "\n" + specific)
            .append("\nРеєстрація акаунта: ").append(bound(c)
                ? "сервер підтвердив" : "не підтверджена")
            .append("\nКонфігурація сервера: ").append(delivery > 0
                ? "готова; це ще не тест доставки" : delivery < 0
                ? "недоступна (" + p.getString("delivery_code", "unknown") + ")"
                : "ще не перевірена")
            .append("\nКанал повідомлень: ").append(SharedPermissions.notificationsAllowed(c, CHANNEL) ? "дозволено" : "вимкнено")
            .append("\nКанал дзвінків: ").append(SharedPermissions.notificationsAllowed(c, CALL_CHANNEL) ? "дозволено" : "вимкнено")
            .append("\nПовноекранний виклик: ").append(SharedPermissions.fullScreenAllowed(c)
                ? "дозволено Android" : "лише сповіщення · налаштувати в дозволах")
            .append("\nОстанній етап: ").append(p.getString("stage", "ще не починали"))
            .append(" · ").append(time(p.getLong("stage_time", 0)))
            .append("\nОстанній пакет FCM: ").append(p.getLong("receive_time", 0) == 0
                ? "ще не отримували" : p.getString("receive_kind", "unknown")
                + " / " + ("submitted_to_android".equals(p.getString("receive_outcome", ""))
                    ? "передано Android" : p.getString("receive_outcome", "unknown"))
                + " · " + time(p.getLong("receive_time", 0)));
        return b.toString();
    }
    /**
     * 0 (never recorded) is shown as a dash instead of the epoch time.
     */
    private static String time(long millis) {
        return millis > 0 ? DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(new Date(millis)) : "—";
    }

    private static int icon(Context c) {
        int icon = c.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.ic_dialog_email;
    }

    private static String clean(String value, String fallback, int max) {
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.length() > max ? value.substring(0, max) : value;
    }
}
