/*
 * Sends typing-on and typing-off signals for one signed-in account and peer, merging bursts so
 * only the newest wanted state is written. claim finds or creates the shared queue for a session,
 * epoch, account and peer, and gives the latest caller a Lease that displaces any earlier screen.
 * Each request bumps a revision and starts at most one drain task on the executor; drain writes
 * the state and loops while newer requests keep arriving. When drain goes idle or a lease closes,
 * cleanup drops the scope once no screen holds it and no drain is running.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Coalesces typing signals to the newest state per logged-in peer scope. */
final class NativeMailTypingQueue {
    private static final class Shared {
        final Key key;
        final NativeMailTypingQueue queue;
        Lease screen;
        Shared(Key key, Executor executor) {
            this.key = key;
            // The initial gate refuses active and no writer is set; each lease request supplies
            // its own gate and writer.
            queue = new NativeMailTypingQueue(executor, key::current, () -> false, null);
            // Setting idle makes drain drop the gate and writer when it finishes, and then try to
            // remove this scope.
            queue.idle = () -> cleanup(this);
        }
    }

    private static final Map<Key, Shared> scopes = new HashMap<>();

    static final class Lease {
        final Shared shared; final BooleanSupplier activeAllowed;
        final NativeMailTypingQueue.Writer writer; boolean released;
        Lease(Shared shared, BooleanSupplier activeAllowed, Writer writer) {
            this.shared = shared; this.activeAllowed = activeAllowed; this.writer = writer;
        }
        void request(boolean active) {
            synchronized (shared) {
                // Only the newest claimant of the scope may request, and only while the key still
                // matches the signed-in session.
                if (!released && shared.screen == this && shared.key.current())
                    shared.queue.request(active, activeAllowed, writer);
            }
        }
        void close() {
            synchronized (shared) {
                if (released) return;
                if (shared.screen == this) {
                    // The closing screen sends a final inactive signal through its own writer
                    // before giving up the scope.
                    shared.queue.request(false, activeAllowed, writer); shared.screen = null;
                }
                released = true;
            }
            // cleanup runs after the shared lock is released because it takes scopes first and
            // then shared; calling it inside would reverse that lock order.
            cleanup(shared);
        }
    }

    private static final class Key {
        final SessionCoordinator session; final long epoch; final int account, peer;
        Key(SessionCoordinator session, long epoch, int account, int peer) {
            this.session = session; this.epoch = epoch; this.account = account; this.peer = peer;
        }
        @Override public int hashCode() {
            // identityHashCode matches equals, which compares session by reference.
            return Objects.hash(System.identityHashCode(session), epoch, account, peer);
        }
        @Override public boolean equals(Object value) {
            if (!(value instanceof Key)) return false;
            Key k = (Key) value;
            return session == k.session && epoch == k.epoch && account == k.account && peer == k.peer;
        }
        boolean current() {
            // A key is current only for the exact session object and epoch that Api holds now, and
            // only while the stored signed-in user id equals account.
            if (session == null || account <= 0 || peer <= 0 || session != Api.session
                    || session.epoch() != epoch) return false;
            SharedPreferences values = Api.prefs;
            return values != null && values.getBoolean("signedIn", false) && account == values.getInt("userId", 0);
        }
    }

    /** Writes the newest typing flag for its owner. */
    interface Writer { void write(boolean active) throws Exception; }

    final Executor executor; final BooleanSupplier owner;
    private BooleanSupplier activeAllowed; private Writer writer;
    private boolean wanted, running; private long revision; private Runnable idle;

    /** Creates a queue that runs its writes on the given executor. */
    NativeMailTypingQueue(Executor executor, BooleanSupplier owner, BooleanSupplier activeAllowed, Writer writer) {
        this.executor = executor; this.owner = owner;
        this.activeAllowed = activeAllowed; this.writer = writer;
    }

    /** Requests a typing state with the current gate and writer. */
    synchronized void request(boolean active) { request(active, activeAllowed, writer); }

    static Lease claim(Executor executor, SessionCoordinator session, long epoch, int account,
                       int peer, BooleanSupplier allowed, Writer writer) {
        Key key = new Key(session, epoch, account, peer);
        synchronized (scopes) {
            // Stale keys are pruned on every claim, so scopes from earlier sessions or accounts do
            // not pile up.
            scopes.entrySet().removeIf(it -> !it.getKey().current());
            Shared shared = scopes.get(key);
            if (shared == null) {
                shared = new Shared(key, executor); scopes.put(key, shared);
            }
            Lease lease = new Lease(shared, allowed, writer);
            // A new lease displaces any earlier one; after that, the old lease's request does
            // nothing and its close only marks it released.
            synchronized (shared) { shared.screen = lease; }
            return lease;
        }
    }

    private static void cleanup(Shared shared) {
        synchronized (scopes) {
            synchronized (shared) {
                // The scope is removed only when no lease holds it, no drain is running, and the
                // map still points the key at this same instance.
                if (shared.screen == null && !shared.queue.running()
                        && scopes.get(shared.key) == shared) scopes.remove(shared.key);
            }
        }
    }

    static int scopeCount() {
        synchronized (scopes) { return scopes.size(); }
    }

    private void drain() {
        for (;;) {
            long mine; boolean active; BooleanSupplier allowed; Writer write;
            synchronized (this) {
                mine = revision; active = wanted;
                allowed = activeAllowed; write = writer;
            }
            try {
                // Writer failures are swallowed. An active state is written only while the gate
                // allows it, and nothing is written once the owner check fails.
                if (owner.getAsBoolean() && write != null && (!active || allowed.getAsBoolean())) write.write(active);
            } catch (Exception ignored) {}
            Runnable done = null;
            synchronized (this) {
                // A request that arrived during the write makes the loop write again with the
                // newer state; for example, true followed by false mid-write gives one more write
                // of false.
                if (mine != revision) continue;
                running = false;
                // With idle set, the gate and writer are dropped so the queue holds no callbacks
                // after it finishes, and idle runs outside the lock.
                if (idle != null) { activeAllowed = null; writer = null; done = idle; }
            }
            if (done != null) done.run();
            return;
        }
    }

    private synchronized boolean running() { return running; }

    private void request(boolean active, BooleanSupplier allowed, Writer write) {
        synchronized (this) {
            // Requests are ignored outright while the owner check fails.
            if (!owner.getAsBoolean()) return;
            activeAllowed = allowed; writer = write;
            wanted = active; revision++;
            // Only one drain is scheduled at a time; if the executor rejects it, running is reset
            // so a later request can try again.
            if (!running) { running = true; try { executor.execute(this::drain); }
                catch (RuntimeException error) { running = false; } }
        }
    }
}
