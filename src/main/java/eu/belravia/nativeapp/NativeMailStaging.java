/*
 * Guards one attachment stream so it can be cancelled until a commit step takes over. A caller
 * attaches the stream and then calls commit with the work to finish. cancel sets the flag that
 * getAsBoolean, attach and commit all check, then closes the attached stream on a background pool.
 * Once a commit has started or finished, cancel returns false and changes nothing.
 */
package eu.belravia.nativeapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Makes a scoped attachment stream cancellable until it is committed. */
final class NativeMailStaging implements BooleanSupplier {
    /**
     * Closes run off the caller's thread on up to four daemon threads, so a slow close blocks
     * neither the lock nor the caller and never keeps the process alive.
     */
    private static final ExecutorService CLOSERS =
            Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "mail-stage-close"); thread.setDaemon(true); return thread;
            });
    final BooleanSupplier owner;
    interface Commit { void run() throws Exception; }
    private InputStream input; private boolean cancelled, committing, committed;
    NativeMailStaging(BooleanSupplier owner) { this.owner = owner; }
    @Override public synchronized boolean getAsBoolean() { return !cancelled && owner.getAsBoolean(); }
    synchronized void attach(InputStream value) throws IOException {
        // A stream offered after cancellation, or once the owner reports false, is closed here
        // instead of being kept.
        if (!getAsBoolean()) { value.close(); throw new IOException("Додавання вкладення скасовано."); }
        input = value;
    }
    synchronized void detach(InputStream value) { if (input == value) input = null; }
    boolean cancel() {
        InputStream closing;
        synchronized (this) {
            if (committed || committing) return false;
            cancelled = true;
            closing = input; input = null;
        }
        // The stream is taken out under the lock but closed outside it, so a blocking close cannot
        // stall attach, detach or commit.
        if (closing != null) CLOSERS.execute(() -> { try { closing.close(); } catch (Exception ignored) {} });
        return true;
    }
    synchronized boolean cancelled() { return cancelled; }
    /** Runs the commit once unless cancelled; cancellation is refused while it runs. */
    void commit(Commit value) throws Exception {
        synchronized (this) {
            if (committed || committing || !getAsBoolean())
                throw new IOException("Додавання вкладення скасовано.");
            committing = true;
        }
        // committing is cleared even when run throws, so a failed commit can be retried or
        // cancelled; committed is set only after run returns normally.
        try { value.run(); synchronized (this) { committed = true; input = null; } }
        finally { synchronized (this) { committing = false; } }
    }
}
