/*
 * Runs queued avatar-render work items one at a time on the main thread. enqueue adds an item
 * carrying an event key to one fixed job, and onStartJob hands off to next. next dequeues an item,
 * checks its event, and loads a portrait for messages or a notification bitmap for notifications.
 * It then continues through complete or stops through finish. running and epoch form a token that
 * every asynchronous step captures; once finish, onStopJob or onDestroy changes them, stale
 * callbacks do nothing. A failed load ends the job with retry while the delivery count is below
 * three.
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
import android.os.Handler;
import android.os.Looper;

/** Owns a network-constrained queue of message-avatar render work. */
public final class SharedAvatarJob extends JobService {
    /**
     * Every item is enqueued under this one ID, so all items share a single job.
     */
    private static final int JOB_ID = 274761;
    private final Handler main = new Handler(Looper.getMainLooper());
    private JobParameters running;
    /**
     * Incremented on start, finish, stop and destroy, which invalidates every callback captured
     * earlier.
     */
    private long epoch;

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    static boolean enqueue(Context context, String eventKey) {
        // Accepts exactly 36 characters of lowercase hex digits and hyphens.
        if (eventKey == null || !eventKey.matches("[a-f0-9-]{36}")) return false;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return false;
        // Tries an expedited job on API 31 and later, then retries once as a regular job if that
        // fails.
        boolean expedite = Build.VERSION.SDK_INT >= 31;
        return schedule(context, scheduler, eventKey, expedite)
                || (expedite && schedule(context, scheduler, eventKey, false));
    }

    private static boolean schedule(Context context, JobScheduler scheduler,
            String eventKey, boolean expedite) {
        try {
            JobInfo.Builder builder = new JobInfo.Builder(
                    JOB_ID, new ComponentName(context, SharedAvatarJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            if (expedite && Build.VERSION.SDK_INT >= 31) builder.setExpedited(true);
            JobWorkItem item = new JobWorkItem(new Intent()
                    .putExtra("sharedEventKey", eventKey));
            return scheduler.enqueue(builder.build(), item) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException ignored) {
            // Any runtime exception from building or enqueuing the job is reported as false.
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning true keeps the job alive while work continues asynchronously through the
        // posted next.
        running = parameters;
        long run = ++epoch;
        main.post(() -> next(parameters, run));
        return true;
    }

    private boolean active(JobParameters parameters, long run) {
        return running == parameters && epoch == run;
    }

    private void next(JobParameters parameters, long run) {
        if (!active(parameters, run)) return;
        JobWorkItem work;
        try {
            work = parameters.dequeueWork();
        } catch (RuntimeException ignored) {
            // If dequeuing fails, the job ends with retry.
            finish(parameters, run, true);
            return;
        }
        if (work == null) {
            // With no work left, the job ends without retry.
            finish(parameters, run, false);
            return;
        }
        String eventKey = work.getIntent().getStringExtra("sharedEventKey");
        SharedPushEvents.Event event = SharedPushEvents.getValid(this, eventKey);
        int deliveries = work.getDeliveryCount();
        // Items delivered more than three times, with missing or dismissed events, of another
        // kind, or with a rejected avatar path are completed without loading anything.
        if (deliveries > 3 || event == null || event.dismissed
                || !("message".equals(event.kind)
                || "notification".equals(event.kind))
                || SharedAvatar.allowedPath(event.avatarUrl) == null) {
            complete(parameters, run, work);
            return;
        }
        SharedAvatar.Callback callback = bitmap -> {
            if (!active(parameters, run)) return;
            // A failed load on delivery one or two ends the job with retry so the item comes back.
            // On a later delivery the item is completed without artwork.
            if (bitmap == null && work.getDeliveryCount() < 3) {
                finish(parameters, run, true);
                return;
            }
            if (bitmap != null) {
                // Receives an activity check and a completion action so it can stop or finish the
                // item according to this run's token.
                SharedPush.renderArtwork(this, eventKey, bitmap,
                        () -> active(parameters, run),
                        () -> complete(parameters, run, work));
            } else {
                complete(parameters, run, work);
            }
        };
        if ("message".equals(event.kind)) {
            SharedAvatar.loadPortrait(this, event.avatarUrl, 256, callback);
        } else {
            SharedAvatar.load(this, event.avatarUrl, callback);
        }
    }

    private void complete(JobParameters parameters, long run, JobWorkItem work) {
        if (!active(parameters, run)) return;
        try {
            parameters.completeWork(work);
        } catch (RuntimeException ignored) {
            finish(parameters, run, true);
            return;
        }
        // Moving to the next item is posted rather than called directly, which avoids re-entering
        // next from the completion callback.
        main.post(() -> next(parameters, run));
    }

    private void finish(JobParameters parameters, long run, boolean retry) {
        if (!active(parameters, run)) return;
        // Cleared before jobFinished so any callback still pending fails its active check.
        running = null;
        epoch++;
        jobFinished(parameters, retry);
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Only the current parameters are invalidated; returning true asks for the job to be
        // rescheduled.
        if (running == parameters) {
            running = null;
            epoch++;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        running = null;
        epoch++;
        // Drops any posted next steps along with other pending main-thread callbacks.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
