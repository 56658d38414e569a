/*
 * Decides whether an incoming message event belongs to the conversation shown by the foreground
 * host. resume and pause register the host behind a weak reference and bump the epoch, and
 * invalidate bumps it alone; any bump makes earlier answers stale. proof must run off the main
 * thread: it posts host.check to the main looper, waits up to 750 ms and wraps the answer in a
 * Proof whose valid() checks everything again. checkAsync runs proof on a single worker thread and
 * delivers the result on the main thread.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class SharedVisibleConversation {
    interface Host {
        void check(SharedPushEvents.Event event, ValueCallback<Boolean> callback);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicLong epoch = new AtomicLong();
    /**
     * A weak reference lets the host be collected; a cleared reference reads as no host.
     */
    private static volatile WeakReference<Host> current = new WeakReference<>(null);
    /**
     * One daemon worker with a queue of 16. When the queue is full, AbortPolicy makes execute
     * throw and checkAsync answers false.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            task -> {
                Thread thread = new Thread(task, "belravia-visible-thread");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private SharedVisibleConversation() {}

    static void resume(Host host) {
        epoch.incrementAndGet();
        current = new WeakReference<>(host);
    }

    static void pause(Host host) {
        // A pause from a host that is no longer current does nothing, so a late pause cannot clear
        // a newer host.
        if (current.get() == host) {
            epoch.incrementAndGet();
            current = new WeakReference<>(null);
        }
    }

    static void invalidate() {
        epoch.incrementAndGet();
    }

    static boolean matches(Context context, SharedPushEvents.Event event) {
        return proof(context, event).valid();
    }

    static Proof proof(Context context, SharedPushEvents.Event event) {
        Host host = current.get();
        long ticket = epoch.get();
        // On the main thread this returns false at once, because waiting on the latch there would
        // block the looper that has to run check.
        if (!"message".equals(event.kind) || !SharedPush.isForeground() || Looper.myLooper() == Looper.getMainLooper()
                || host == null) return new Proof(host, ticket, false);
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean matched = new AtomicBoolean(false);
        MAIN.post(() -> {
            // The host, epoch or foreground state may change between posting and running, so they
            // are checked again on the main thread.
            if (current.get() != host || epoch.get() != ticket || !SharedPush.isForeground()) {
                latch.countDown();
                return;
            }
            try {
                host.check(event, b -> {
                    // The answer counts only if the same host and epoch are still current when the
                    // callback arrives.
                    matched.set(Boolean.TRUE.equals(b) && current.get() == host && epoch.get() == ticket
                            && SharedPush.isForeground());
                    latch.countDown();
                });
            } catch (RuntimeException e) {
                // A throwing host releases the waiter at once, with matched still false.
                latch.countDown();
            }
        });
        try {
            // If 750 ms pass without an answer, the result is false; a later callback still sets
            // matched, but nothing reads it.
            return new Proof(host, ticket, latch.await(750, TimeUnit.MILLISECONDS) && matched.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Proof(host, ticket, false);
        }
    }

    static void checkAsync(Context context, SharedPushEvents.Event event, ValueCallback<Boolean> callback) {
        if (!"message".equals(event.kind) || !SharedPush.isForeground() || current.get() == null) {
            callback.onReceiveValue(false);
            return;
        }
        try {
            WORK.execute(() -> {
                Proof proof = proof(context, event);
                // Posted back so the callback always runs on the main thread.
                MAIN.post(() -> callback.onReceiveValue(proof.valid()));
            });
        } catch (RejectedExecutionException e) {
            callback.onReceiveValue(false);
        }
    }

    /** Check result that stays valid for at most a second while the same host and epoch are current. */
    static final class Proof {
        private final Host host;
        private final long ticket;
        private final boolean matched;
        private final long issuedAt = System.nanoTime();

        private Proof(Host host, long ticket, boolean matched) {
            this.host = host;
            this.ticket = ticket;
            this.matched = matched;
        }

        boolean valid() {
            long elapsed = System.nanoTime() - issuedAt;
            // A negative or over one second (1,000,000,000 ns) elapsed time fails, as does any
            // change of host, epoch or foreground state since the proof was made.
            return matched && elapsed >= 0 && elapsed <= 1_000_000_000L && host != null
                    && current.get() == host && epoch.get() == ticket && SharedPush.isForeground();
        }
    }
}
