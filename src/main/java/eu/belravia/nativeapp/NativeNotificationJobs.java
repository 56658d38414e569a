/*
 * Queues background work for notifications and runs it through JobScheduler. Each unit of work is
 * a JSON record stored in NotificationStore under "work:<token>", and the scheduled job carries
 * only that token. enqueueAction (user actions on a notification) and enqueuePush (incoming push
 * data) write the record and call schedule. onStartJob then drains the job's items on one shared
 * thread, and process reads each record back, calls Api and reports the outcome through
 * NativeNotifications. Action records move from pending to done or failed, and a retry action can
 * resubmit a failed one; sync records are removed once processed.
 */
package eu.belravia.nativeapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeNotificationJobs extends JobService {
    /**
     * Job IDs: FAST is used for expedited jobs on API 31+ and NORMAL for the fallback job; each
     * enqueue call adds a work item to the job with that ID.
     */
    private static final int FAST = 22401;
    private static final int NORMAL = 22402;
    /**
     * A single thread, so process calls never overlap, even when two jobs run at the same time.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Elapsed-realtime of the last recoverPending pass; 0 means it has not run yet.
     */
    private static long lastRecovery;
    /**
     * Cancel flag for each active job, set by onStopJob and checked by that job's worker loop.
     */
    private final Map<JobParameters, AtomicBoolean> running = new ConcurrentHashMap<>();

    /**
     * Synchronized, so two quick taps cannot both create or resubmit the same work record.
     */
    static synchronized void enqueueAction(Context context, String key, String text) throws Exception {
        JSONObject action = NotificationStore.get("action:" + key);
        if (!NotificationStore.current(action)) return;
        if (action.optString("action").equals("dismiss")) { NativeNotifications.dismiss(context, action.optString("key")); return; }
        JSONObject notice = NotificationStore.get("notice:" + action.optString("key"));
        if (!NotificationStore.current(notice)) return;
        // The token falls back to the action key when the action names no work record.
        String token = action.optString("work", key);
        JSONObject work = NotificationStore.get("work:" + token);
        String current = notice.optString("work");
        // When the notice already has work attached, only a retry of that same token whose record
        // failed may go on: notice work "abc", retry for work "abc", status failed → continue; any
        // other case stops here.
        if (!current.isEmpty()) {
            boolean retryFailed = action.optString("action").equals("retry")
                    && current.equals(token)
                    && work != null
                    && work.optString("status").equals("failed");
            if (!retryFailed) return;
        }
        // An existing record is reused only when the action names it and it failed; otherwise the
        // request is a duplicate and is dropped.
        if (work != null && (!action.has("work") || !work.optString("status").equals("failed"))) return;
        if (work == null) {
            work = new JSONObject(action.toString())
                    .put("mode", "action")
                    .put("status", "pending")
                    .put("nonce", UUID.randomUUID().toString().replace("-", ""));
            if (action.optString("action").equals("reply")) {
                // A blank reply stores nothing and schedules nothing.
                if (text == null || text.trim().isEmpty()) return;
                // Counts code points rather than UTF-16 units, so a character outside the BMP
                // counts once; an over-limit reply is handed to rejectedReply and not stored.
                if (text.codePointCount(0, text.length()) > NativeMailScreen.MAX_TEXT) {
                    NativeNotifications.rejectedReply(context, action, text, "Максимум 3000 символів. Виправте збережену чернетку.");
                    return;
                }
                work.put("body", text.trim());
            }
        }
        // Also resets a failed record that is being retried.
        work.put("status", "pending");
        NotificationStore.put("work:" + token, work);
        NativeNotifications.pending(context, work, token);
        if (!schedule(context, token)) {
            // Mark the work as failed so a retry action can resubmit it.
            work.put("status", "failed");
            NotificationStore.put("work:" + token, work);
            NativeNotifications.failed(context, work, token, "Не вдалося запустити дію. Спробуйте ще раз.");
        }
    }

    static synchronized void recoverPending(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Throttled to one pass every 30 s: a call at 10 000 ms followed by one at 35 000 ms is
        // skipped, because the gap is 25 000 ms.
        if (lastRecovery > 0L && now - lastRecovery < 30_000L) return;
        lastRecovery = now;
        for (String key : NotificationStore.pendingActions())
            if (!schedule(context, key)) {
                JSONObject work = NotificationStore.get("work:" + key);
                if (!NotificationStore.current(work)) continue;
                // Exceptions are swallowed so one bad record cannot stop the loop over the others.
                try {
                    work.put("status", "failed");
                    NotificationStore.put("work:" + key, work);
                    NativeNotifications.failed(context, work, key, "Дію не вдалося відновити. Натисніть «Повторити».");
                } catch (Exception ignored) { }
            }
    }

    @Override public boolean onStopJob(JobParameters params) {
        AtomicBoolean cancel = running.remove(params);
        if (cancel != null) cancel.set(true);
        // Returning true asks the system to reschedule; the flag makes the worker skip
        // completeWork and jobFinished, so unfinished items stay queued.
        return true;
    }

    private static void process(Context c, String token) {
        JSONObject work = NotificationStore.get("work:" + token);
        // A record that is no longer current is deleted without any network call.
        if (!NotificationStore.current(work)) { NotificationStore.remove("work:" + token); return; }
        if (work.optString("mode").equals("sync")) {
            JSONObject data = work.optJSONObject("data");
            Map<String, String> values = new HashMap<>();
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) { String key = keys.next(); values.put(key, data.optString(key)); }
            }
            try {
                JSONObject request = NativeNotifications.snapshotRequest(values, work.optInt("account"));
                if (request == null) {
                    NativeNotifications.fallback(c, values);
                } else {
                    JSONObject snapshot = Api.request(request);
                    // A plain Exception, not ServerError, so the catch below still shows the
                    // fallback notice.
                    if (snapshot.optJSONObject("notification") == null) throw new Exception("Оновіть серверні файли додатка.");
                    if (NotificationStore.current(work) && Api.currentResponse(snapshot) && snapshot.optJSONObject("notification") != null)
                        NativeNotifications.apply(c, snapshot.getJSONObject("notification"), null, null, true);
                }
            } catch (Exception e) {
                // ServerError shows nothing extra; any other failure shows the local fallback
                // notice built from the push data.
                if (!(e instanceof Api.ServerError)) { if (NotificationStore.current(work)) NativeNotifications.fallback(c, values); }
            } finally {
                // Sync records are one-shot: they are removed whatever the outcome.
                NotificationStore.remove("work:" + token);
            }
            return;
        }
        // Only pending action records are sent, so done or failed items are not submitted again.
        if (!work.optString("status").equals("pending")) return;
        try {
            JSONObject request = new JSONObject()
                    .put("op", "notification-action")
                    .put("expectedAccount", work.optInt("account"))
                    .put("csrf", Api.prefs.getString("csrf", ""))
                    .put("action", work.optString("action"))
                    .put("peer", work.optInt("peer"))
                    .put("through", work.optLong("through"))
                    .put("notificationId", work.optInt("notificationId"))
                    .put("body", work.optString("body"))
                    .put("nonce", work.optString("nonce"));
            JSONObject result = Api.request(request);
            // If the record or response is stale, nothing is changed and the status stays pending.
            if (!NotificationStore.current(work) || !Api.currentResponse(result)) return;
            JSONObject notification = result.optJSONObject("notification");
            if (notification == null) throw new Api.ServerError("Оновіть серверні файли додатка.");
            // Saved as done before apply runs, so a later retry for this token is refused by
            // enqueueAction.
            work.put("status", "done").put("completed", System.currentTimeMillis());
            NotificationStore.put("work:" + token, work);
            NativeNotifications.apply(c, notification, result.optJSONObject("sent"), work, false);
            c.sendBroadcast(new Intent("eu.belravia.testapp01.NOTIFICATION_CHANGED").setPackage(c.getPackageName()).putExtra("account", work.optInt("account")));
        } catch (Exception e) {
            if (!NotificationStore.current(work)) return;
            try {
                work.put("status", "failed");
                NotificationStore.put("work:" + token, work);
            } catch (Exception ignored) { }
            // A ServerError's own message is shown as is; any other error gets the generic network
            // message.
            NativeNotifications.failed(c, work, token, e instanceof Api.ServerError ? e.getMessage() : "Не вдалося підтвердити дію. Перевірте інтернет і натисніть «Повторити».");
        }
    }

    static void enqueuePush(Context c, Map<String, String> data) {
        // Push data is dropped when the user is signed out or has notifications turned off.
        if (c == null || data == null || Api.prefs == null || !Api.prefs.getBoolean("signedIn", false) || !Api.prefs.getBoolean("notificationsEnabled", true)) return;
        int intended = NotificationHistory.positive(data.get("recipient_id"));
        // A positive recipient that differs from the signed-in user is ignored.
        if (intended > 0 && intended != Api.prefs.getInt("userId", 0)) return;
        try {
            String token = UUID.randomUUID().toString();
            JSONObject work = NotificationStore.stamp(new JSONObject().put("mode", "sync").put("data", new JSONObject(data)));
            NotificationStore.put("work:" + token, work);
            // If scheduling fails, the record is removed and the fallback notice is shown at once.
            if (!schedule(c, token)) { NotificationStore.remove("work:" + token); NativeNotifications.fallback(c, data); }
        } catch (Exception ignored) {
            try { NativeNotifications.fallback(c, data); } catch (RuntimeException ignoredToo) { }
        }
    }

    /**
     * Returns false on any scheduling failure, which callers turn into a failed record or a
     * fallback notice.
     */
    private static boolean schedule(Context c, String token) {
        try {
            JobScheduler scheduler = c.getSystemService(JobScheduler.class);
            ComponentName component = new ComponentName(c, NativeNotificationJobs.class);
            Intent intent = new Intent().putExtra("token", token);
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    JobInfo expedited = new JobInfo.Builder(FAST, component).setExpedited(true).build();
                    // If the expedited job is refused or throws, the code falls through to the
                    // normal job.
                    if (scheduler.enqueue(expedited, new JobWorkItem(intent)) == JobScheduler.RESULT_SUCCESS) return true;
                } catch (RuntimeException ignored) { }
            }
            // A deadline of 0 asks the system to run the job as soon as it can.
            JobInfo normal = new JobInfo.Builder(NORMAL, component).setOverrideDeadline(0).build();
            return scheduler.enqueue(normal, new JobWorkItem(intent)) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Sets up Api before process reads Api.prefs or sends requests.
        Api.initialize(this);
        AtomicBoolean cancel = new AtomicBoolean();
        running.put(params, cancel);
        try {
            // Returning true keeps the job alive while the executor drains items until dequeueWork
            // returns null or the job is cancelled.
            EXEC.execute(() -> {
                try {
                    while (!cancel.get()) {
                        JobWorkItem work = params.dequeueWork();
                        if (work == null) return;
                        process(getApplicationContext(), work.getIntent().getStringExtra("token"));
                        if (!cancel.get()) params.completeWork(work);
                    }
                } finally {
                    running.remove(params);
                    // Skipped after cancellation, because onStopJob has already told the system to
                    // reschedule.
                    if (!cancel.get()) jobFinished(params, false);
                }
            });
            return true;
        } catch (RuntimeException ignored) {
            cancel.set(true);
            running.remove(params);
            // If the executor rejects the task, the job reports that no work is running.
            return false;
        }
    }
}
