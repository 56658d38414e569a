package eu.belravia.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Test helper: the system's side of JobScheduler. Robolectric's scheduler keeps only the JobInfo;
 * this one also keeps each enqueued JobWorkItem, and run() starts the job service with its
 * parameters and hands the items out through dequeueWork, as the system does.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class SystemJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final ArrayDeque<JobWorkItem> QUEUE = new ArrayDeque<>();

    @Implementation @Override public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        if (result == JobScheduler.RESULT_SUCCESS) synchronized (QUEUE) {
            QUEUE.add(work);
        }
        return result;
    }

    static void reset() {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
    }

    /** Runs the notification job until its work is done; answers how many items were waiting. */
    static int run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int waiting;
        synchronized (QUEUE) {
            waiting = QUEUE.size();
        }
        if (waiting == 0) return 0;
        NativeNotificationJobs service = Robolectric.setupService(NativeNotificationJobs.class);
        Binder callback = new Binder();
        callback.attachInterface(new IJobCallback.Default() {
            @Override public JobWorkItem dequeueWork(int jobId) {
                synchronized (QUEUE) {
                    return QUEUE.poll();
                }
            }

            @Override public boolean completeWork(int jobId, int workId) {
                return true;
            }
        }, IJobCallback.Stub.DESCRIPTOR);
        service.onStartJob(new JobParameters(callback, null, 22401, new PersistableBundle(), Bundle.EMPTY,
                null, 0, false, true, false, null, null, null));
        until(() -> shadowOf(service).getIsJobFinished());
        shadowOf(Looper.getMainLooper()).idle();
        return waiting;
    }

    /** The service the system hands Firebase's callbacks to: the one the manifest registers for them. */
    static FirebaseMessagingService messaging() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Assert.assertEquals(1, found.size());
        return (FirebaseMessagingService) Robolectric.setupService(
                Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class));
    }

    /** Waits (up to 20 s) for work on the app's background threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
}
