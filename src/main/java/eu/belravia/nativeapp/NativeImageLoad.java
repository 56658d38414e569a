/*
 * Tracks the resources of one cancellable image fetch so another thread can cancel it and release
 * them. A worker registers its Future, connection, stream and decoded Drawable through
 * synchronized setters that refuse, by throwing or returning false, once the load is cancelled or
 * the current check fails. cancel takes every registered resource under the lock, interrupts the
 * Future and hands the rest to a daemon pool, so the caller never waits on closing I/O. claim
 * moves the decoded image to the consumer, after which cancel no longer disposes it.
 */
package eu.belravia.nativeapp;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

final class NativeImageLoad {
    /**
     * Shared by every instance; daemon threads keep pending cleanup from holding the process open.
     */
    private static final ExecutorService CLEANUP = Executors.newFixedThreadPool(3, work -> {
        Thread thread = new Thread(work, "native-photo-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    private final BooleanSupplier current;
    private Future<?> future;
    private HttpURLConnection connection;
    private InputStream stream;
    private Drawable decoded;
    /**
     * Set once by cancel and never reset, so a cancelled load stays invalid.
     */
    private boolean cancelled;

    NativeImageLoad(BooleanSupplier current) { this.current = current; }
    synchronized boolean valid() { return !cancelled && current.getAsBoolean(); }
    void check() throws InterruptedIOException {
        // Interruption counts too, which is how Future.cancel(true) reaches a worker between
        // blocking steps.
        if (!valid() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Photo request cancelled");
        }
    }

    synchronized void future(Future<?> value) {
        // Covers the race where cancel ran before the submitted task's Future was handed over.
        if (cancelled) value.cancel(true);
        else future = value;
    }

    synchronized void connection(HttpURLConnection value) throws InterruptedIOException {
        if (!valid()) throw new InterruptedIOException("Photo request cancelled");
        connection = value;
    }

    synchronized void stream(InputStream value) throws InterruptedIOException {
        if (!valid()) throw new InterruptedIOException("Photo request cancelled");
        stream = value;
    }

    private static void closeSilently(InputStream value) { close(value); }
    /**
     * Identity checks stop a late clear from dropping a newer resource registered in its place.
     */
    synchronized void clearConnection(HttpURLConnection value) { if (connection == value) connection = null; }
    synchronized void clearStream(InputStream value) { if (stream == value) stream = null; }

    synchronized boolean decoded(Drawable value) {
        if (!valid()) return false;
        decoded = value;
        return true;
    }

    synchronized boolean claim(Drawable value) {
        // Only the exact Drawable stored by decoded can be claimed, and only while valid; clearing
        // the field passes ownership to the caller.
        if (decoded != value || !valid()) return false;
        decoded = null;
        return true;
    }

    void cancel() {
        Future<?> queued;
        HttpURLConnection http;
        InputStream input;
        Drawable abandoned;
        // Fields are emptied under the lock and released outside it, so setters are never blocked
        // by disconnect or close.
        synchronized (this) {
            if (cancelled) return;
            cancelled = true;
            queued = future;
            future = null;
            http = connection;
            connection = null;
            input = stream;
            stream = null;
            abandoned = decoded;
            decoded = null;
        }
        if (queued != null) queued.cancel(true);
        if (http == null && input == null && abandoned == null) return;
        CLEANUP.execute(() -> {
            try {
                dispose(abandoned);
            } catch (RuntimeException error) {
                MailDiagnostics.record(error, false);
            }
            // Releases network resources so a loader blocked in I/O can finish.
            disconnectOwned(http);
            close(input);
        });
    }

    static void dispose(Drawable image) {
        if (image == null) return;
        // AnimatedImageDrawable exists only from API 28, hence the version guard before the
        // instanceof test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && image instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) image).stop();
        }
        image.setCallback(null);
        if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    private static void close(InputStream input) {
        if (input == null) return;
        try { input.close(); } catch (IOException | RuntimeException ignored) {}
    }

    public static void disconnectConnection(HttpURLConnection connection) {
        connection.disconnect();
    }

    static void disconnectOwned(HttpURLConnection connection) {
        if (connection != null) {
            try {
                disconnectConnection(connection);
            } catch (RuntimeException error) {
                MailDiagnostics.record(error, false);
            }
        }
    }

}
