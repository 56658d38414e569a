/*
 * Carries the accept-call action from a notification into the loaded web page. capture validates
 * the intent's push event and stores the call's id, recipient, caller, expiry and a fresh window
 * key. The host then reports page and account events through readyDocument, pageStarted,
 * accountVerified or beginWebVerification. Once started, poll runs a script in the host WebView
 * that starts the page's answer function once and then rereads its stored outcome every 250 ms
 * until it is done or a deadline passes. reset bumps the attempt counter so that stale callbacks
 * and posted polls drop out, and fail always resets before showing a toast.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SharedCallHandoff {
    /**
     * Supplied by the owning screen. documentGeneration identifies the loaded page, so a changed
     * value means the page is no longer the one this handoff was bound to.
     */
    interface Host {
        boolean trusted();
        WebView view();
        int documentGeneration();
    }

    private final Activity activity;
    private final Host host;
    /**
     * Posts delayed polls to the main thread; reset removes all of them with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter: each poll and script callback captures its value and stops if it has
     * changed, so any reset cancels work already in flight.
     */
    private long attempt;
    private String callId;
    /**
     * expiresAt is wall-clock milliseconds from the event, while deadline uses elapsedRealtime so
     * clock changes don't move it.
     */
    private long recipient, caller, expiresAt, deadline;
    /**
     * -1 means no page generation has been bound yet.
     */
    private int document = -1;
    private String key;
    private boolean started, closed;

    SharedCallHandoff(Activity activity, Host host) { this.activity = activity; this.host = host; }

    /**
     * Returns true for every accept_call intent, valid or not, so the caller treats it as handled;
     * false only for other intents.
     */
    boolean capture(Intent intent) {
        if (intent == null || !"accept_call".equals(intent.getStringExtra("sharedEventAction"))) return false;
        reset();
        SharedPushEvents.Event event = SharedPushEvents.getValid(activity, intent.getStringExtra("sharedEventKey"));
        if (event == null || !"call".equals(event.kind) || event.callId == null || !event.callId.matches("[a-f0-9]{32}")) {
            notice("Цей дзвінок уже завершився або акаунт змінився.");
        } else if (event.recipient < 1 || event.senderId < 1 || event.expiresAt <= System.currentTimeMillis()) {
            reset();
            notice("Дзвінок уже завершився.");
        } else {
            callId = event.callId;
            recipient = event.recipient;
            caller = event.senderId;
            expiresAt = event.expiresAt;
            // A random window property name per capture, so the script never reads an outcome left
            // by an earlier handoff.
            key = "__belraviaAnswer_" + UUID.randomUUID().toString().replace("-", "");
        }
        return true;
    }

    void readyDocument() {
        if (callId != null && document == -1) document = host.documentGeneration();
    }

    boolean pending() { return callId != null; }

    /**
     * The first page start while pending binds the generation; any later one means the page
     * navigated away, so the handoff fails.
     */
    void pageStarted() {
        if (callId == null) return;
        if (document == -1) document = host.documentGeneration();
        else fail("Сторінка змінилася. Відкрийте поточний дзвінок у застосунку.");
    }

    void accountVerified(long account) {
        if (closed || callId == null || started) return;
        readyDocument();
        if (account != recipient) fail("Увійдіть в акаунт, на який надійшов дзвінок.");
        else beginWebVerification();
    }

    void beginWebVerification() {
        if (closed || callId == null || started) return;
        readyDocument();
        if (!current() || System.currentTimeMillis() >= expiresAt) {
            fail("Дзвінок уже завершився або сторінка змінилася.");
            return;
        }
        started = true;
        // 12 s to find the page's answer function; the first string result extends this to 60 s
        // (see the callback).
        deadline = SystemClock.elapsedRealtime() + 12_000;
        // Incrementing attempt first makes any poll chain still queued from before stop at its
        // attempt check.
        poll(++attempt, false);
    }

    private boolean current() {
        return !closed && callId != null && host.trusted() && host.view() != null
                && document == host.documentGeneration();
    }

    private void poll(long active, boolean answering) {
        if (active != attempt || callId == null || closed) return;
        if (!current()) { fail("Дзвінок уже завершився або сторінка змінилася."); return; }
        // Expiry is only enforced before the page has begun answering; after that, only the
        // deadline can end polling.
        if (!answering && System.currentTimeMillis() >= expiresAt) {
            fail("Дзвінок уже завершився."); return;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            fail(answering ? "Не вдалося підтвердити прийняття. Перевірте стан дзвінка на екрані."
                    : "Екран дзвінка ще не завантажився. Спробуйте прийняти дзвінок на сторінці.");
            return;
        }
        try {
            JSONObject args = new JSONObject().put("callId", callId).put("expectedAccount", recipient)
                    .put("callerId", caller).put("expiresAt", expiresAt / 1000);
            // Off the top frame or the expected origin, the script reports account_changed.
            // Without the answer function it returns null. On its first successful run it stores a
            // pending marker under the key and starts the answer. Every run returns that stored
            // object as a JSON string.
            String script = "(()=>{if(top!==window||location.origin!=='https://app.example')return JSON.stringify("
                    + "{done:true,ok:false,code:'account_changed'});const k=" + JSONObject.quote(key)
                    + ";if(!window[k]){if(!window.belraviaCalls||typeof window.belraviaCalls.answerIncomingFromNative!=='function')return null;"
                    + "window[k]={done:false};Promise.resolve().then(()=>window.belraviaCalls.answerIncomingFromNative("
                    + args.toString() + ")).then(r=>{window[k]={done:true,ok:!!(r&&r.ok===true),code:"
                    + "r&&typeof r.code==='string'?r.code:'unavailable'};}).catch(()=>{window[k]={done:true,ok:false,"
                    + "code:'network_error'};});}return JSON.stringify(window[k]);})()";
            host.view().evaluateJavascript(script, raw -> {
                if (active != attempt || callId == null || closed) return;
                if (!current()) { fail("Дзвінок уже завершився або сторінка змінилася."); return; }
                try {
                    // raw is the JSON encoding of the script's return value, so a result arrives
                    // as a quoted string that must be parsed twice. A null return parses to
                    // JSONObject.NULL, is not a String, and is retried after 250 ms.
                    Object value = raw == null ? null : new JSONTokener(raw).nextValue();
                    if (!(value instanceof String)) { handler.postDelayed(() -> poll(active, answering), 250); return; }
                    JSONObject result = new JSONObject((String) value);
                    // Only while not yet answering does each result push the deadline 60 s ahead;
                    // once answering is true, that window is fixed.
                    if (!answering) deadline = SystemClock.elapsedRealtime() + 60_000;
                    if (!result.optBoolean("done")) { handler.postDelayed(() -> poll(active, true), 250); return; }
                    // Success clears all state without a toast.
                    if (result.optBoolean("ok")) { reset(); return; }
                    // A missing code yields an empty string and falls through to the generic
                    // failure message.
                    String code = result.optString("code");
                    if ("account_changed".equals(code)) fail("Акаунт змінився. Дзвінок не прийнято.");
                    else if ("media_error".equals(code))
                        fail("Не вдалося увімкнути мікрофон або камеру. Перевірте дозволи застосунку.");
                    else if ("expired".equals(code) || "state_changed".equals(code) || "unavailable".equals(code))
                        fail("Цей дзвінок уже недоступний.");
                    else if ("busy".equals(code)) fail("У вас уже є інший активний дзвінок.");
                    else fail("Не вдалося підтвердити прийняття. Перевірте стан дзвінка на екрані.");
                } catch (Exception ignored) { fail("Не вдалося перевірити стан дзвінка."); }
            });
        } catch (Exception ignored) { fail("Не вдалося відкрити дзвінок."); }
    }

    private void fail(String message) { reset(); notice(message); }
    private void notice(String message) {
        // Toasts are skipped once the handoff is closed or the activity is finishing.
        if (!closed && !activity.isFinishing())
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the call but leaves closed and deadline as they are; deadline is set again before
     * each new poll chain.
     */
    void reset() {
        ++attempt;
        handler.removeCallbacksAndMessages(null);
        callId = key = null;
        recipient = caller = expiresAt = 0;
        document = -1;
        started = false;
    }

    /**
     * closed is never cleared, so every entry point ignores later calls.
     */
    void close() { closed = true; reset(); }
}
