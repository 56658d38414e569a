/*
 * Validates an avatar path against one fixed HTTPS host, returns a cached bitmap when one exists,
 * and otherwise runs a Request on a two-thread pool. The Request opens a TLS socket, sends a
 * hand-built HTTP/1.1 GET and parses the response under strict limits. It then decodes the body
 * either into a notification bitmap of at most 256 pixels a side or into a square portrait crop.
 * Each Request has one deadline, shared by socket timeouts, decode checkpoints and a main-thread
 * timeout runnable. Whichever of the worker or the timeout calls finish first delivers the result,
 * and the other one's bitmap is recycled. Results are cached in a shared access-ordered map
 * guarded by synchronizing on CACHE, and every callback is posted to the main looper, where null
 * means failure.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Downloads a validated message or portrait avatar artwork with a deadline-bound
 * TLS connection and delivers a scaled ARGB_8888 bitmap on the UI thread.
 */
public final class SharedAvatar {
    private static final String HOST = "cdn.example";
    private static final String ORIGIN = "https://" + HOST;
    /**
     * Caps the response body at 524,288 bytes in all three body-reading modes: chunked,
     * content-length and read-to-EOF.
     */
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * Images whose header bounds exceed 4096 on either side are rejected before any pixels are
     * decoded.
     */
    private static final int MAX_DIMENSION = 4096;
    private static final int DISPLAY_SIZE = 256;
    /**
     * Counts the bytes of the status, header, chunk-size and trailer lines of one response
     * together, because line shares a single counter across calls.
     */
    private static final int MAX_HEADERS = 16 * 1024;
    /**
     * Byte cap enforced by trimCache alongside the 8-entry limit. For example, a 768x768 ARGB_8888
     * bitmap needs at least 768*768*4 = 2,359,296 bytes, so only three such portraits fit in
     * 8,388,608.
     */
    private static final long MAX_CACHE_BYTES = 8L * 1024 * 1024;
    /**
     * Used both for the Request deadline and for the main-thread timeout, so connecting, reading
     * and decoding together must finish within five seconds.
     */
    private static final long TOTAL_MS = 5_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads and an 8-slot queue. When both threads are busy and the queue is full,
     * AbortPolicy throws RejectedExecutionException, which load turns into an immediate null
     * result.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            2, 2, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8),
            runnable -> {
                Thread thread = new Thread(runnable, "BelraviaAvatar");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Access order (true) makes get move an entry to the tail. removeEldestEntry then drops the
     * least recently used entry once a ninth one is added.
     */
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 8;
        }
    };

    public interface Callback {
        void onBitmap(Bitmap bitmap);
    }

    private SharedAvatar() {
    }

    /**
     * Notification variant: a portraitSize of 0 selects the whole-image decode bounded by 256
     * pixels.
     */
    public static void load(Context context, String path, Callback callback) {
        load(context, path, 0, callback);
    }

    /**
     * target maps any requested size to 256, 512 or 768, so portrait cache keys and decodes come
     * in only those three sizes.
     */
    public static void loadPortrait(Context context, String path, int requestedSize, Callback callback) {
        load(context, path, SharedAvatarQuality.target(requestedSize), callback);
    }

    private static void load(Context context, String path, int portraitSize, Callback callback) {
        // Without a callback no result could be delivered, so nothing is fetched or posted.
        if (callback == null) return;
        String allowedPath = allowedPath(path);
        if (allowedPath == null) {
            MAIN.post(() -> callback.onBitmap(null));
            return;
        }
        // The key combines the canonical path with the decode mode. The same image decoded for a
        // notification and for portraits of different sizes is therefore cached separately, e.g.
        // path + "|portrait512".
        String cacheKey = allowedPath + (portraitSize == 0 ? "|notification256" : "|portrait" + portraitSize);
        Bitmap cached;
        synchronized (CACHE) {
            cached = CACHE.get(cacheKey);
            // A cached bitmap that was recycled elsewhere can no longer be drawn, so it is evicted
            // and the image is fetched again.
            if (cached != null && cached.isRecycled()) {
                CACHE.remove(cacheKey);
                cached = null;
            }
        }
        if (cached != null) {
            Bitmap result = cached;
            MAIN.post(() -> callback.onBitmap(result));
            return;
        }
        Request request = new Request(allowedPath, cacheKey, portraitSize, callback);
        // The timeout is posted before the task is queued, so even a request still waiting in the
        // queue completes at the deadline; finish removes the timeout.
        MAIN.postDelayed(request.timeout, TOTAL_MS);
        try {
            WORK.execute(request);
        } catch (RejectedExecutionException ignored) {
            // finish posts null, removes the timeout already posted and marks the request done.
            request.finish(null);
        }
    }

    /**
     * One fetch-and-decode attempt. The done flag lets only the first of the worker, the timeout
     * or the rejection path deliver a callback.
     */
    private static final class Request implements Runnable {
        final String path;
        final String cacheKey;
        final int portraitSize;
        final Callback callback;
        /**
         * Set when the request is built, before queuing, so time spent waiting in the pool queue
         * counts against the five seconds.
         */
        final long deadline = SystemClock.elapsedRealtime() + TOTAL_MS;
        final AtomicBoolean done = new AtomicBoolean();
        final Runnable timeout = () -> finish(null);
        /**
         * Volatile so that finish, running on the main thread, can close the socket a worker is
         * blocked on and make its pending connect or read fail at once.
         */
        volatile Socket socket;

        Request(String path, String cacheKey, int portraitSize, Callback callback) {
            this.path = path;
            this.cacheKey = cacheKey;
            this.portraitSize = portraitSize;
            this.callback = callback;
        }

        /**
         * Returns the milliseconds left, clipped to perReadLimit, for use as a socket timeout or,
         * with 1, as a plain checkpoint. It throws once the request is done or expired, which
         * aborts the worker. Because left is positive here, the result is at least 1 and never the
         * 0 that setSoTimeout reads as no timeout. For example, with 800 ms left, remaining(1_500)
         * returns 800.
         */
        int remaining(int perReadLimit) throws IOException {
            long left = deadline - SystemClock.elapsedRealtime();
            if (done.get() || left <= 0) throw new IOException("Avatar request expired");
            return (int) Math.min(left, perReadLimit);
        }

        void finish(Bitmap bitmap) {
            // A bitmap that arrives after the deadline is recycled and null is delivered instead,
            // so late results are neither returned nor cached.
            if (bitmap != null && SystemClock.elapsedRealtime() >= deadline) {
                bitmap.recycle();
                bitmap = null;
            }
            // The losing caller recycles its own bitmap because the winner has already delivered a
            // result.
            if (!done.compareAndSet(false, true)) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            // Cancels the pending timeout, drops the task if it is still queued, and closes the
            // socket to unblock a worker that is still reading.
            MAIN.removeCallbacks(timeout);
            WORK.remove(this);
            closeSocket();
            if (bitmap != null) {
                // Cache writes hold the same lock as the reads in load, since they run on other
                // threads.
                synchronized (CACHE) {
                    CACHE.put(cacheKey, bitmap);
                    trimCache();
                }
            }
            Bitmap result = bitmap;
            MAIN.post(() -> callback.onBitmap(result));
        }

        void closeSocket() {
            Socket current = socket;
            if (current != null) {
                try { current.close(); } catch (IOException ignored) {}
            }
        }

        /**
         * Downloads the body, checks its header bounds, then decodes along the notification or the
         * portrait path. Any failure recycles partial bitmaps, and finish always runs last.
         */
        @Override
        public void run() {
            Bitmap source = null;
            Bitmap output = null;
            try {
                byte[] body = fetch();
                // Checkpoint after the download: stops before decoding if the deadline passed or
                // the timeout already finished the request.
                remaining(1);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The bounds-only decode reads dimensions and MIME type without allocating pixels,
                // so oversized or unsupported images are rejected cheaply. Undecodable data leaves
                // the width below 1 and fails the check as well.
                BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > MAX_DIMENSION || bounds.outHeight > MAX_DIMENSION
                        || !rasterType(bounds.outMimeType)) throw new IOException("Unsupported avatar image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (portraitSize <= 0) {
                    // Doubles the sample size until both ceiling-divided sides fit in 256. For
                    // example, 1000x600 gives 500x300 at 2, then 250x150 at 4, so the loop stops
                    // at 4.
                    options.inSampleSize = 1;
                    while ((bounds.outWidth + options.inSampleSize - 1) / options.inSampleSize > DISPLAY_SIZE
                            || (bounds.outHeight + options.inSampleSize - 1) / options.inSampleSize > DISPLAY_SIZE) {
                        options.inSampleSize *= 2;
                    }
                    remaining(1);
                    source = BitmapFactory.decodeByteArray(body, 0, body.length, options);
                    // If the decoded bitmap still exceeds 256, it is scaled to fit while keeping
                    // its aspect ratio. For example, 300x200 gives a scale of 0.853 and an output
                    // of 256x171.
                    if (source != null && (source.getWidth() > DISPLAY_SIZE || source.getHeight() > DISPLAY_SIZE)) {
                        float scale = Math.min((float) DISPLAY_SIZE / source.getWidth(), (float) DISPLAY_SIZE / source.getHeight());
                        output = Bitmap.createScaledBitmap(source,
                                Math.max(1, Math.round(source.getWidth() * scale)),
                                Math.max(1, Math.round(source.getHeight() * scale)), true);
                        // createScaledBitmap may return its input unchanged, so the source is
                        // recycled only when a new bitmap was made.
                        if (output != source) {
                            source.recycle();
                            source = null;
                        }
                    } else {
                        output = source;
                        // Nulling source hands ownership to output, so the error path never
                        // recycles the same bitmap twice.
                        source = null;
                    }
                } else {
                    SharedAvatarQuality.Plan plan = SharedAvatarQuality.plan(
                            bounds.outWidth, bounds.outHeight, portraitSize);
                    if (plan == null) throw new IOException("Invalid portrait dimensions");
                    options.inSampleSize = plan.sampleSize;
                    // Turning off density scaling makes the region's decoded size depend only on
                    // the sample size, which the dimension check below relies on.
                    options.inScaled = false;
                    BitmapRegionDecoder decoder = null;
                    try {
                        remaining(1);
                        decoder = BitmapRegionDecoder.newInstance(body, 0, body.length, false);
                        if (decoder == null) throw new IOException("Unsupported portrait region");
                        // WebP crops start at even offsets; PNG/JPEG keep exact offsets.
                        int left = "image/webp".equals(bounds.outMimeType) ? plan.left & ~1 : plan.left;
                        int top = "image/webp".equals(bounds.outMimeType) ? plan.top & ~1 : plan.top;
                        Rect crop = new Rect(left, top, left + plan.side, top + plan.side);
                        source = decoder.decodeRegion(crop, options);
                    } finally {
                        // The decoder is released even when decodeRegion throws.
                        if (decoder != null) decoder.recycle();
                    }
                    // The decoded square must lie between outputSize and the ceiling of
                    // side/sampleSize. For example, with side 1000, sample 2 and output 256, only
                    // 256 to 500 pixels are accepted.
                    if (source == null || source.getWidth() < plan.outputSize
                            || source.getHeight() < plan.outputSize
                            || source.getWidth() > plan.decodedUpperBound
                            || source.getHeight() > plan.decodedUpperBound) {
                        throw new IOException("Unexpected portrait decode dimensions");
                    }
                    remaining(1);
                    // Scale to the exact square output size.
                    if (source.getWidth() == plan.outputSize && source.getHeight() == plan.outputSize) {
                        output = source;
                        source = null;
                    } else {
                        output = Bitmap.createScaledBitmap(
                                source, plan.outputSize, plan.outputSize, true);
                        if (output != source) {
                            source.recycle();
                            source = null;
                        }
                    }
                }
            } catch (Exception | OutOfMemoryError ignored) {
                // Any failure, including running out of memory, recycles both partial bitmaps and
                // leaves output null so that finish delivers null.
                if (source != null) source.recycle();
                if (output != null) output.recycle();
                output = null;
            } finally {
                // Closes the socket as soon as the work ends, instead of waiting for finish.
                closeSocket();
            }
            // Called on failure too, so the callback gets null unless the timeout has already
            // delivered.
            finish(output);
        }

        /**
         * Creates and publishes the plain socket before connecting so finish can abort the
         * connect. It then wraps the connected socket in TLS with autoClose set and performs one
         * GET.
         */
        byte[] fetch() throws Exception {
            remaining(1);
            Socket plain = new Socket();
            socket = plain;
            plain.setSoLinger(false, 0);
            // The connect may take at most 1.5 seconds, or less if less time remains.
            plain.connect(new InetSocketAddress(HOST, 443), remaining(1_500));
            remaining(1);
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, HOST, 443, true);
            try {
                SSLParameters parameters = tls.getSSLParameters();
                // HTTPS endpoint identification makes the handshake verify the certificate against
                // HOST, and the SNI entry sends that same name.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                parameters.setServerNames(Collections.singletonList(new SNIHostName(HOST)));
                tls.setSSLParameters(parameters);
                // Bounds each handshake read at 1.5 seconds or the time left.
                tls.setSoTimeout(remaining(1_500));
                tls.startHandshake();
                remaining(1);
                // The path comes from allowedPath's fixed upload patterns, so it has no spaces or
                // line breaks. Identity encoding and Connection: close let the body end at EOF
                // when no length or chunking is given.
                String request = "GET " + path + " HTTP/1.1\r\n"
                        + "Host: " + HOST + "\r\n"
                        + "Accept: image/jpeg,image/png,image/webp\r\n"
                        + "Accept-Encoding: identity\r\n"
                        + "Connection: close\r\n\r\n";
                tls.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                tls.getOutputStream().flush();
                return readResponse(tls, tls.getInputStream());
            } finally {
                // Closes both layers; an IOException from the TLS close is ignored.
                plain.close();
                try { tls.close(); } catch (IOException ignored) {}
            }
        }

        /**
         * Reads the status line and the headers into a map with lowercased names, then checks type
         * and encoding. The body is read as chunked, by content length, or until EOF. bytesRead is
         * one shared counter for every line read from this response.
         */
        byte[] readResponse(Socket socket, InputStream input) throws IOException {
            int[] bytesRead = {0};
            String status = line(socket, input, bytesRead);
            // Only HTTP/1.0 or HTTP/1.1 with status 200 passes, e.g. "HTTP/1.1 200 OK". Redirects
            // and other statuses fail.
            if (!status.matches("HTTP/1\\.[01] 200(?: .*)?")) throw new IOException("Avatar HTTP status");
            Map<String, String> headers = new LinkedHashMap<>();
            for (int parsed = 0; ; parsed++) {
                String header = line(socket, input, bytesRead);
                if (header.isEmpty()) break;
                int colon = header.indexOf(':');
                // Allows at most 64 header lines, each with a non-empty name of letters, digits
                // and hyphens before the colon.
                if (parsed >= 64 || colon < 1 || !header.substring(0, colon).matches("[A-Za-z0-9-]+")) {
                    throw new IOException("Avatar HTTP headers");
                }
                String name = header.substring(0, colon).toLowerCase(Locale.ROOT);
                String value = header.substring(colon + 1).trim();
                // A repeated framing or content header is rejected instead of one copy being
                // chosen; any other repeated header keeps its last value.
                if (headers.containsKey(name) && (name.equals("content-length")
                        || name.equals("transfer-encoding")
                        || name.equals("content-type")
                        || name.equals("content-encoding"))) throw new IOException("Ambiguous avatar headers");
                headers.put(name, value);
            }
            String contentType = headers.get("content-type");
            // Compares only the media type before any parameters, e.g. "image/png; charset=x"
            // becomes "image/png".
            if (contentType == null || !rasterType(contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Avatar MIME type");
            }
            String encoding = headers.get("content-encoding");
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("Avatar encoding");
            }
            String transfer = headers.get("transfer-encoding");
            String length = headers.get("content-length");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (transfer != null) {
                // Only plain chunked transfer is allowed, and never together with Content-Length.
                if (length != null || !"chunked".equalsIgnoreCase(transfer)) throw new IOException("Avatar transfer encoding");
                while (true) {
                    String sizeText = line(socket, input, bytesRead);
                    // Chunk sizes have one to eight hex digits with no extensions, so the value
                    // always fits in a long.
                    if (!sizeText.matches("[0-9a-fA-F]{1,8}")) throw new IOException("Avatar chunk size");
                    long size = Long.parseLong(sizeText, 16);
                    if (size == 0) break;
                    // Checks against the budget still left. For example, after 500,000 bytes, any
                    // chunk larger than 24,288 fails.
                    if (size > MAX_BYTES - body.size()) throw new IOException("Avatar too large");
                    readBytes(socket, input, body, (int) size);
                    // Each chunk's data must be followed directly by an empty CRLF line.
                    if (!line(socket, input, bytesRead).isEmpty()) throw new IOException("Avatar chunk ending");
                }
                // Trailer lines are read until a blank line and count toward MAX_HEADERS.
                while (!line(socket, input, bytesRead).isEmpty()) {
                    // Trailer lines are skipped.
                }
            } else if (length != null) {
                // At most ten digits, so parsing into a long cannot overflow; zero lengths are
                // rejected as well.
                if (!length.matches("[0-9]{1,10}")) throw new IOException("Avatar length");
                long advertised = Long.parseLong(length);
                if (advertised < 1 || advertised > MAX_BYTES) throw new IOException("Avatar too large");
                readBytes(socket, input, body, (int) advertised);
            } else {
                byte[] buffer = new byte[8192];
                int read;
                while (true) {
                    socket.setSoTimeout(remaining(1_200));
                    // Asks for at most one byte more than the cap allows. With a full body of
                    // 524,288 bytes, any further byte read raises the size error below.
                    read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - body.size()));
                    if (read < 0) break;
                    if (read > MAX_BYTES - body.size()) throw new IOException("Avatar too large");
                    body.write(buffer, 0, read);
                }
            }
            // An empty body fails in every mode, e.g. a chunked body whose first chunk size is 0.
            if (body.size() == 0) throw new IOException("Empty avatar");
            return body.toByteArray();
        }

        /**
         * Reads exactly remainingCount bytes, resetting the socket timeout before each read; EOF
         * before the count is reached is an error.
         */
        void readBytes(Socket socket, InputStream input, ByteArrayOutputStream body, int remainingCount) throws IOException {
            byte[] buffer = new byte[8192];
            while (remainingCount > 0) {
                socket.setSoTimeout(remaining(1_200));
                int read = input.read(buffer, 0, Math.min(remainingCount, buffer.length));
                if (read < 0) throw new IOException("Truncated avatar");
                body.write(buffer, 0, read);
                remainingCount -= read;
            }
        }

        /**
         * Reads one CRLF-terminated line byte by byte and counts every byte, CR and LF included,
         * against MAX_HEADERS. A CR not followed by LF fails, and a bare LF or a tab is rejected
         * as a non-printable character.
         */
        String line(Socket socket, InputStream input, int[] bytesRead) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                socket.setSoTimeout(remaining(1_200));
                int value = input.read();
                bytesRead[0]++;
                // EOF in the middle of a line is reported through this same exception.
                if (bytesRead[0] > MAX_HEADERS || value < 0) throw new IOException("Avatar headers too large");
                if (value == '\r') {
                    socket.setSoTimeout(remaining(1_200));
                    if (++bytesRead[0] > MAX_HEADERS || input.read() != '\n') {
                        throw new IOException("Avatar line ending");
                    }
                    return text.toString();
                }
                if (value < 32 || value > 126) throw new IOException("Avatar header character");
                text.append((char) value);
            }
        }
    }

    /**
     * Runs with the CACHE lock held. It sums the allocation sizes of live bitmaps, then removes
     * entries from the least recently used end until the total is 8 MiB or less. Removed bitmaps
     * are not recycled, and the newest entry goes too if it alone exceeds the cap.
     */
    private static void trimCache() {
        long retained = 0;
        for (Bitmap bitmap : CACHE.values()) {
            if (!bitmap.isRecycled()) retained += bitmap.getAllocationByteCount();
        }
        Iterator<Map.Entry<String, Bitmap>> iterator = CACHE.entrySet().iterator();
        while (retained > MAX_CACHE_BYTES && iterator.hasNext()) {
            Bitmap bitmap = iterator.next().getValue();
            if (!bitmap.isRecycled()) retained -= bitmap.getAllocationByteCount();
            iterator.remove();
        }
    }

    /**
     * Relative paths are resolved against ORIGIN; absolute URIs must name the fixed host over
     * https. Only the raw path is returned, and only when it matches an avatar or site-preview
     * pattern. For example, "uploads/avatars/<36 hex>.png" becomes "/uploads/avatars/<36
     * hex>.png", while any query, fragment, user info or other port gives null.
     */
    static String allowedPath(String value) {
        if (value == null || value.length() > 512 || value.indexOf('\\') >= 0) return null;
        try {
            URI uri = new URI(value);
            if (!uri.isAbsolute()) {
                // Rejects protocol-relative forms such as "//other/x", which would otherwise carry
                // their own host.
                if (uri.getRawAuthority() != null || value.startsWith("//")) return null;
                uri = new URI(ORIGIN + (value.startsWith("/") ? "" : "/") + value);
            }
            // A port of -1 means none was given; otherwise only 443 is accepted.
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            return path != null && (
                    path.matches("/uploads/avatars/[a-f0-9]{36}\\.(jpg|png|webp)")
                            || path.matches("/uploads/site-previews/[a-f0-9]{64}\\.webp")) ? path : null;
        } catch (Exception ignored) {
            // Malformed URI syntax yields null just like a rejected path.
            return null;
        }
    }

    /**
     * Exact lowercase matches only; callers lowercase the Content-Type value before checking it.
     */
    private static boolean rasterType(String type) {
        return "image/jpeg".equals(type) || "image/png".equals(type) || "image/webp".equals(type);
    }
}
