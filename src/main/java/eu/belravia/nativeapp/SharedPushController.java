/*
 * Keeps the push-notification registration of the page loaded in a WebView in step with a Firebase
 * token. Lifecycle calls from the owning screen start or stop a one-second tick. The tick injects
 * a registration script from the app assets with a JSON request, then reads the page's answer back
 * from a window property named by a per-instance key. Durable token, generation and binding data
 * live in SharedPush, and each answer moves the local state. Whenever a snapshot of permissions
 * and push state changes, it is pushed to the page as a frozen object. While paused with a token
 * but no binding, work is handed to SharedPushJob.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The handler, the evaluateJavascript callbacks and a Task listener added without an executor all
 * run on the main thread, so these fields are shared without locking.
 */
final class SharedPushController {
    /**
     * documentGeneration identifies the loaded page; callbacks compare it with a snapshot so that
     * answers meant for a replaced page are dropped.
     */
    interface Host {
        WebView view();
        int documentGeneration();
        boolean trusted();
        String appVersion();
        void verifiedAccount(long userId);
        JSONObject updateStatus();
    }

    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Random for each instance; it names the window slot where the script stores its result and
     * where poll reads and clears it.
     */
    private final String key = "__belraviaPush_" + UUID.randomUUID().toString().replace("-", "");
    private String script;
    private boolean ready;
    private boolean inFlight;
    private boolean tokenRequest;
    private boolean active;
    private boolean closed;
    private int tokenAttempt;
    private int tokenFailures;
    private long nextTokenAt;
    private long requestGeneration;
    private int document;
    private long started;
    private long nextCheck;
    /**
     * Holds "checking", "error", "signin" or "ready"; publish shows it only while notifications
     * are allowed and no binding exists.
     */
    private String state = "checking";
    private String lastInfo = "";

    SharedPushController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        SharedPush.channel(activity);
        // The script is read whole as UTF-8; if reading fails, script stays null, check returns at
        // once and the state stays "error".
        try (InputStream input = activity.getAssets().open("shared-registration.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            script = output.toString("UTF-8");
        } catch (Exception e) {
            state = "error";
        }
    }

    /**
     * A new document must prove its account again, so the stored binding is invalidated and
     * lastInfo is cleared so the next publish reaches the new page.
     */
    void pageStarted() {
        SharedPushJob.cancel(activity);
        ready = false;
        inFlight = false;
        document = host.documentGeneration();
        SharedPush.invalidate(activity);
        state = "checking";
        lastInfo = "";
    }

    /**
     * Runs only when host.trusted() is true: it starts the token request, shows the current info,
     * sends a check, and schedules the background job if the screen is already paused.
     */
    void pageFinished() {
        if (!host.trusted()) return;
        ready = true;
        nextCheck = 0L;
        ensureToken();
        publish();
        check();
        handoffIfPaused();
    }

    void resume() {
        active = true;
        SharedPush.foreground(true);
        SharedPushJob.cancel(activity);
        // Removing the tick before posting it keeps a repeated resume from starting a second
        // one-second loop.
        handler.removeCallbacks(tick);
        publish();
        ensureToken();
        nextCheck = 0L;
        handler.post(tick);
    }

    void pause() {
        active = false;
        SharedPush.foreground(false);
        handler.removeCallbacks(tick);
        handoffIfPaused();
    }

    /**
     * Handoff needs a paused screen, a finished page, no binding yet and a stored token.
     */
    private void handoffIfPaused() {
        if (!active && ready && !SharedPush.bound(activity) && !SharedPush.token(activity).isEmpty()) {
            SharedPushJob.schedule(activity);
        }
    }

    void close() {
        closed = true;
        pause();
        if (!SharedPush.bound(activity) && !SharedPush.token(activity).isEmpty()) {
            SharedPushJob.schedule(activity);
        }
    }

    /**
     * Drops the binding and any pending request so that the next check sends a fresh request
     * generation.
     */
    void freshProof() {
        SharedPush.invalidate(activity);
        inFlight = false;
        nextCheck = 0L;
        state = "checking";
        check();
    }

    void permissionsChanged() {
        publish();
        if (active) {
            ensureToken();
            nextCheck = 0L;
            check();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || !active) return;
            poll();
            handler.postDelayed(this, 1000L);
        }
    };

    private void ensureToken() {
        if (tokenRequest || closed || SystemClock.elapsedRealtime() < nextTokenAt) return;
        tokenRequest = true;
        // The attempt number ties the timeout and the listener to this request; whichever finishes
        // second sees a changed tokenAttempt and does nothing.
        final int attempt = ++tokenAttempt;
        SharedPush.stage(activity, "token_request");
        // If no answer comes within 20000 ms, the request counts as failed, and bumping
        // tokenAttempt makes a late Firebase answer get ignored.
        handler.postDelayed(() -> {
            if (!closed && tokenRequest && tokenAttempt == attempt) {
                tokenRequest = false;
                tokenAttempt++;
                tokenFailure("token_timeout");
            }
        }, 20000L);
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            SharedPush.firebase(activity, true);
            messaging.getToken().addOnCompleteListener(task -> {
                if (closed || attempt != tokenAttempt) return;
                tokenRequest = false;
                if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                    tokenFailures = 0;
                    // A good token is not asked for again for 300000 ms, which is five minutes.
                    nextTokenAt = SystemClock.elapsedRealtime() + 300000L;
                    SharedPush.newToken(activity, task.getResult());
                    nextCheck = 0L;
                    if (ready) check();
                    handoffIfPaused();
                } else {
                    tokenFailure(SharedTokenError.classify(task.getException()).stage());
                }
            });
        } catch (RuntimeException e) {
            tokenRequest = false;
            SharedPush.firebase(activity, false);
            tokenFailure("firebase_initialization_failed");
        }
    }

    private void tokenFailure(String stage) {
        // The failure count is capped at 6. The delay doubles from 15000 ms: one failure waits 15
        // s, two wait 30 s, three wait 60 s, four wait 120 s, and five or more wait 240 s, because
        // the shift stops at 4.
        tokenFailures = Math.min(tokenFailures + 1, 6);
        nextTokenAt = SystemClock.elapsedRealtime() +
                Math.min(300000L, (1L << Math.min(tokenFailures - 1, 4)) * 15000L);
        // An earlier stored token keeps the state as it was; only having no token at all turns it
        // to "error".
        if (SharedPush.token(activity).isEmpty()) state = "error";
        SharedPush.tokenFailure(activity, stage);
        SharedPush.stage(activity, stage);
        publish();
        handoffIfPaused();
    }

    /**
     * An answer counts only if the page, its document generation and the SharedPush generation are
     * all unchanged since the request was sent.
     */
    private boolean current(int snapshot, long generation) {
        return !closed && ready && host.trusted() && host.documentGeneration() == snapshot &&
                SharedPush.generation(activity) == generation;
    }

    private void check() {
        if (closed || !active || !ready || !host.trusted() || script == null) return;
        // A request still pending for the same generation is not sent twice; one sent for an older
        // generation is dropped and replaced.
        if (inFlight && requestGeneration == SharedPush.generation(activity)) return;
        inFlight = false;
        try {
            int snapshot = host.documentGeneration();
            boolean verify = SharedPush.bound(activity);
            // A bound install is probed at its current generation, and an unbound one asks
            // SharedPush for a request generation.
            long generation = verify ? SharedPush.generation(activity) : SharedPush.requestGeneration(activity);
            JSONObject request = new JSONObject()
                    .put("key", key)
                    .put("installation", SharedPush.installation(activity))
                    .put("generation", generation)
                    .put("token", SharedPush.token(activity))
                    .put("probe", verify)
                    .put("boundAccount", SharedPush.account(activity));
            document = snapshot;
            requestGeneration = generation;
            started = SystemClock.elapsedRealtime();
            inFlight = true;
            // A returned "true" only means the script accepted the request; the registration
            // answer arrives later through poll, and any other result sets a 15000 ms retry.
            host.view().evaluateJavascript(script + "(" + request.toString() + ");", result -> {
                if (current(snapshot, generation) && !"true".equals(result)) {
                    inFlight = false;
                    state = "error";
                    nextCheck = SystemClock.elapsedRealtime() + 15000L;
                    publish();
                }
            });
        } catch (Exception e) {
            inFlight = false;
            state = "error";
            nextCheck = SystemClock.elapsedRealtime() + 15000L;
            publish();
        }
    }

    private void poll() {
        if (SharedPush.token(activity).isEmpty()) ensureToken();
        if (!ready || !host.trusted()) return;
        publish();
        // A request sent for a generation that has since changed is dropped so that a new check
        // can go out at once.
        if (inFlight && requestGeneration != SharedPush.generation(activity)) {
            inFlight = false;
            nextCheck = 0L;
        }
        // With no answer after 16000 ms, the binding is invalidated and the next try waits 15000
        // ms.
        if (inFlight && SystemClock.elapsedRealtime() - started > 16000L) {
            inFlight = false;
            SharedPush.invalidate(activity);
            state = "error";
            nextCheck = SystemClock.elapsedRealtime() + 15000L;
            publish();
        }
        int snapshot = host.documentGeneration();
        long generation = SharedPush.generation(activity);
        // Reads and clears the page-side registration result stored under the per-instance key.
        String probe = "(()=>{if(location.origin!=='https://app.example'||top!==window)return null;" +
                "const s=window[" + JSONObject.quote(key) + "];if(!s)return null;" +
                "const r={result:s.result,dirty:s.dirty};s.result=null;s.dirty=false;" +
                "return JSON.stringify(r);})()";
        host.view().evaluateJavascript(probe, json -> {
            if (!current(snapshot, generation)) return;
            try {
                // evaluateJavascript hands back the JS value as JSON, so a stored result arrives
                // as a quoted string, while null decodes to a non-String and only leads to a check
                // that is due.
                Object value = new JSONTokener(json).nextValue();
                if (!(value instanceof String)) {
                    if (!inFlight && SystemClock.elapsedRealtime() >= nextCheck) check();
                    return;
                }
                JSONObject probeState = new JSONObject((String) value);
                JSONObject response = probeState.optJSONObject("result");
                // An answer is used only while a request is pending for the generation read at
                // poll time.
                if (response != null && inFlight && requestGeneration == generation) {
                    inFlight = false;
                    String phase = response.optString("phase");
                    long account = response.optLong("uid", 0L);
                    if ("bound".equals(phase)) {
                        // Delivery holds only if the answer echoes this generation and SharedPush
                        // accepts it. deliveryConfigured maps null to 0, true to 1 and false to
                        // -1.
                        boolean delivery = response.optLong("generation", -1L) == generation &&
                                SharedPush.acknowledge(activity, generation,
                                        response.optString("installation"), account,
                                        response.isNull("deliveryConfigured") ? 0 :
                                                response.optBoolean("deliveryConfigured") ? 1 : -1,
                                        response.optString("deliveryCode", "unknown"));
                        if (delivery) {
                            state = "ready";
                            host.verifiedAccount(account);
                        } else {
                            SharedPush.invalidate(activity);
                            state = "error";
                        }
                    } else if ("verified".equals(phase) &&
                            account > 0 && account == SharedPush.account(activity) &&
                            SharedPush.bound(activity)) {
                        state = "ready";
                        host.verifiedAccount(account);
                    } else if ("guest".equals(phase) || "invalid".equals(phase)) {
                        SharedPush.invalidate(activity);
                        state = "signin";
                        SharedPush.stage(activity, response.optString("reason", "session_guest"));
                        host.verifiedAccount(0L);
                    } else if ("member".equals(phase) && account > 0) {
                        if (SharedPush.bound(activity)) SharedPush.invalidate(activity);
                        state = tokenRequest ? "checking" : "error";
                        host.verifiedAccount(account);
                    } else {
                        SharedPush.invalidate(activity);
                        state = "error";
                        SharedPush.stage(activity,
                                response.optString("reason", "registration_response_error"));
                    }
                    handoffIfPaused();
                    nextCheck = SystemClock.elapsedRealtime() + 15000L;
                    publish();
                }
                // The page marks dirty when it wants a new check, which clears the 15000 ms wait.
                if (probeState.optBoolean("dirty")) nextCheck = 0L;
                if (!inFlight && SystemClock.elapsedRealtime() >= nextCheck) check();
            } catch (Exception e) {
                if (!inFlight) {
                    state = "error";
                    nextCheck = SystemClock.elapsedRealtime() + 15000L;
                    publish();
                }
            }
        });
    }

    /**
     * The checks run in order: app permission, then the channel, then the binding, then state, so
     * the first problem found sets the user-facing text.
     */
    String status() {
        if (!SharedPermissions.notificationsAppAllowed(activity)) return "Дозвіл Android на сповіщення вимкнено";
        if (!SharedPermissions.notificationsAllowed(activity)) return "Канал повідомлень вимкнено в Android; дозвіл застосунку надано";
        if (SharedPush.bound(activity)) {
            if (SharedPush.deliveryUnavailable(activity))
                return "Акаунт підключено, але конфігурація доставки сервера недоступна";
            return "Сервер підтвердив реєстрацію; фактична доставка перевіряється окремо";
        }
        if ("signin".equals(state)) return "Увійдіть у свій акаунт на сайті";
        if ("error".equals(state)) return "Не вдалося підтвердити підключення; перевіримо автоматично";
        return "Перевіряємо акаунт і підключення сповіщень";
    }

    private void publish() {
        if (closed || !host.trusted()) return;
        boolean system = SharedPermissions.notificationsAllowed(activity);
        boolean application = SharedPermissions.notificationsAppAllowed(activity);
        // "blocked" wins when notifications are off; a binding gives "ready", or "error" when
        // server delivery is unavailable; otherwise state is used.
        String value = system ? SharedPush.bound(activity) ?
                (SharedPush.deliveryUnavailable(activity) ? "error" : "ready") : state : "blocked";
        try {
            String info = new JSONObject()
                    .put("platform", "android")
                    .put("version", host.appVersion())
                    .put("runtime", "Android WebView")
                    .put("signedNavigation", true)
                    .put("notificationNavigationVersion", 1)
                    .put("push", value)
                    .put("notificationsPermission", application ? "granted" : "denied")
                    .put("permissions", SharedPermissions.snapshot(activity))
                    .put("permissionsRoute",
                            "https://app.example/?p=profile&section=app&native_permissions=1")
                    .put("updatesRoute",
                            "https://app.example/?p=profile&section=app&native_updates=1")
                    .put("updates", host.updateStatus())
                    .toString();
            // Comparing with lastInfo sends the object and the hostchange event only when some
            // field has changed.
            if (!info.equals(lastInfo)) {
                lastInfo = info;
                host.view().evaluateJavascript("if(location.origin==='https://app.example'&&top===window){" +
                        "window.belraviaHostInfo=Object.freeze(" + info + ");" +
                        "window.dispatchEvent(new Event('belravia:hostchange'));}", null);
            }
        } catch (Exception ignored) {
        }
    }
}
