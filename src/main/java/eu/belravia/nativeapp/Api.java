/*
 * Sends JSON requests to the site's native endpoint over HttpURLConnection, either as a plain body
 * or as multipart when files are attached, after the SessionCoordinator has checked the expected
 * account and csrf values. initialize must run before anything else: it sets the application
 * context, the prefs, the restored cookie store and the session that request, apply and
 * saveCookies all read. A reply's "state" updates prefs and the session through apply, but only
 * while the session has not moved on; the cookies are then sealed with the AES/GCM key and stored
 * again. RECEIVED tags each reply with an account and epoch so currentResponse can later tell
 * stale replies apart.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one connection to the site: JSON requests to {@code /native.php}, the session state the
 * replies carry, cookies kept across restarts, and the key that protects what is stored on the phone.
 */
final class Api {
    static final String ENDPOINT = SharedPolicy.ORIGIN + "/native.php";
    /**
     * Background pool of four threads; device runs its request on it so callers never block on the
     * network.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(4);
    static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    /**
     * These volatile statics are written by initialize and read without a lock by request and the
     * code that helps it, which may run on pool threads.
     */
    static volatile Context context;
    static volatile SharedPreferences prefs;
    static volatile SessionCoordinator session;
    static volatile PersistentCookieStore cookieStore;
    /**
     * Cached by key() under the class lock; initialize sets it to null so the next key() call
     * reads the key file again through the new context.
     */
    private static Key key;
    /** The account and session epoch each reply was received for; read by currentResponse. */
    private static final Map<JSONObject, long[]> RECEIVED = new WeakHashMap<>();

    /**
     * When the server rejects a request, response holds the parsed reply with "_httpStatus" added;
     * it is null when only a message is given.
     */
    static final class ServerError extends Exception {
        final JSONObject response;

        ServerError(String message) {
            this(message, null);
        }

        ServerError(String message, JSONObject response) {
            super(message);
            this.response = response;
        }
    }

    private Api() {}

    /** Safe to call from any component and thread; the first call sets everything up once. */
    static synchronized void initialize(Context from) {
        Context application = from.getApplicationContext();
        // One application object per process: only a new one (a fresh process) sets up again.
        if (session != null && context == application) return;
        context = application;
        // Dropping the cached key makes key() load it again from the new context's no-backup
        // directory.
        key = null;
        SharedPreferences store = context.getSharedPreferences("native", Context.MODE_PRIVATE);
        prefs = store;
        PersistentCookieStore cookies = new PersistentCookieStore();
        try {
            // A missing or short entry fails in decrypt, and a key other than the sealing one
            // fails the GCM check; both land in the catch below.
            JSONArray saved = new JSONArray(decrypt(store.getString("cookies", "")));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject item = saved.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                cookie.setPath(item.optString("path", "/"));
                if (!item.optString("domain").isEmpty()) cookie.setDomain(item.getString("domain"));
                cookie.setSecure(item.optBoolean("secure"));
                cookie.setHttpOnly(item.optBoolean("httpOnly"));
                cookie.setVersion(0);
                // The saved deadline goes back into the store, so a cookie keeps its original
                // expiry rather than a lifetime counted from now.
                cookies.restore(URI.create(SharedPolicy.ORIGIN + "/"), cookie, item.getLong("deadline"));
            }
        } catch (Exception ignored) {
            // Nothing saved yet, or saved under a key that is gone: start without cookies.
        }
        cookieStore = cookies;
        // Installed as the process-wide default, so every HttpURLConnection shares these cookies;
        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the host that sent
        // them.
        CookieHandler.setDefault(new CookieManager(cookies, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        // The session starts from the last account and csrf token that apply saved.
        session = new SessionCoordinator(store.getInt("userId", 0), store.getString("csrf", ""));
    }

    /** Reads UTF-8 text of at most maxBytes and closes the stream. */
    static String read(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // Checked after each chunk is added, so the buffer can grow up to 8191 bytes past
                // maxBytes before the read stops.
                if (out.size() > maxBytes) throw new IOException("Відповідь завелика.");
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The AES key, made once and kept in the app's no-backup files so that it survives a restart. */
    static synchronized Key key() throws Exception {
        if (key != null) return key;
        File file = new File(context.getNoBackupFilesDir(), "api.key");
        byte[] bytes = new byte[32];
        // Only a file of exactly 32 bytes is reused; any other length is overwritten with a new
        // random key, and text sealed under the old key then no longer decrypts.
        if (file.length() == bytes.length) {
            try (InputStream in = new FileInputStream(file)) {
                // A single read that returns fewer than 32 bytes is treated as a damaged file.
                if (in.read(bytes) != bytes.length) throw new IOException("key");
            }
        } else {
            new SecureRandom().nextBytes(bytes);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        }
        return key = new SecretKeySpec(bytes, "AES");
    }

    /** AES/GCM with a fresh IV; the result is the IV followed by the sealed text, in Base64. */
    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The provider picks the IV on init; decrypt reads the first 12 bytes back as the IV, so
        // the two must stay in step.
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws on text that this key did not seal or that was altered. */
    static String decrypt(String stored) throws Exception {
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        // 28 bytes is the shortest possible sealed text: a 12-byte IV plus a 16-byte (128-bit) tag
        // around empty plain text.
        if (data.length < 12 + 16) throw new IllegalArgumentException("Not sealed text");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * The prefs key for one mail draft, for example account 7 and peer 42 give "maildraft:7:42".
     */
    static String draftKey(int account, int peer) {
        return "maildraft:" + account + ":" + peer;
    }

    /** Site routes ("/?p=…", not "//host") and https addresses on the site's own origin. */
    static boolean internal(String url) {
        if (url == null) return false;
        // "/?p=home" counts as internal, while "//host/x" is protocol-relative and could point to
        // any host.
        if (url.startsWith("/")) return !url.startsWith("//");
        try {
            URI uri = new URI(url);
            // A match needs https, no user info, the origin's host compared without case, and
            // either no port or 443.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && URI.create(SharedPolicy.ORIGIN).getHost().equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            return false;
        }
    }

    /** A new request for the site screen at route; callers add expectedAccount, method and fields. */
    static JSONObject screen(String route) throws Exception {
        return new JSONObject().put("op", "screen").put("route", route);
    }

    static JSONObject request(JSONObject request) throws Exception {
        return request(request, null);
    }

    static JSONObject request(JSONObject request, Map<String, Uri> files) throws Exception {
        SessionCoordinator current = session;
        if (current == null) throw new IOException("Застосунок ще не готовий.");
        // Both checks happen before any connection is opened, so a request built for another
        // account or token never reaches the network.
        if (request.has("expectedAccount")) current.checkAccount(request.getInt("expectedAccount"));
        current.checkToken(request.optString("csrf", null));
        JSONArray fields = request.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null && "csrf".equals(field.optString("name")))
                current.checkToken(field.optString("value", null));
        }
        // The account and epoch are recorded before sending, so a switch that happens while the
        // request is in flight can be detected.
        long[] sent = {current.account(), current.epoch()};
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            if (files == null || files.isEmpty()) {
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            } else {
                multipart(connection, request, files);
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more the error stream is read, so the server's JSON error
            // body still comes through; a null stream becomes empty text, which fails to parse and
            // is reported with the status.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject reply;
            try {
                // 8 << 20 caps a reply at 8,388,608 bytes.
                reply = new JSONObject(stream == null ? "" : read(stream, 8 << 20));
            } catch (org.json.JSONException e) {
                throw new IOException("Сервер повернув некоректну відповідь (" + status + ").");
            }
            // A reply sent before another one switched the account speaks of a session that is gone.
            boolean changed = current == session && sent[1] == current.epoch()
                    && apply(reply.optJSONObject("state"));
            // Cookies are saved whether or not the state was applied, because the reply's
            // Set-Cookie headers are already in the store.
            saveCookies();
            // If this reply itself switched the session, it is tagged with the new account and
            // epoch, so currentResponse treats it as current.
            if (changed) sent = new long[] {current.account(), current.epoch()};
            synchronized (RECEIVED) {
                RECEIVED.put(reply, sent);
            }
            // A reply without "ok" counts as success. The tag is stored before the throw, so a
            // caller can still pass e.response to currentResponse.
            if (status >= 400 || !reply.optBoolean("ok", true)) {
                reply.put("_httpStatus", status);
                throw new ServerError(reply.optString("error", "Сервер відхилив запит."), reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static void multipart(HttpURLConnection connection, JSONObject request,
            Map<String, Uri> files) throws Exception {
        String boundary = "----belravia" + UUID.randomUUID().toString().replace("-", "");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked mode is used because the total size of the attached files is not known in
        // advance.
        connection.setChunkedStreamingMode(64 * 1024);
        try (OutputStream out = connection.getOutputStream()) {
            // The first part, named "request", carries the JSON; each file then follows as its own
            // part, named by its map key.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, Uri> file : files.entrySet()) {
                Uri uri = file.getValue();
                String mime = context.getContentResolver().getType(uri);
                out.write(("\r\n--" + boundary + "\r\n"
                        + UploadPart.headers(file.getKey(), displayName(uri), mime))
                        .getBytes(StandardCharsets.UTF_8));
                // App-local attachments are opened through ChatAttachmentStore, and any other URI
                // through the content resolver.
                try (InputStream in = ChatAttachmentStore.isLocal(uri) ? ChatAttachmentStore.open(uri)
                        : context.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("Файл недоступний.");
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
            }
            // The closing delimiter ends with "--" to mark the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
            // Not every provider answers queries; the path's last segment stands in.
        }
        return uri.getLastPathSegment();
    }

    /** Keeps the prefs and the session in step with the state the server reports. */
    private static boolean apply(JSONObject state) {
        if (state == null) return false;
        // Signed-out state is stored as userId 0, which is also the value that device and the
        // hosts' checks treat as no account.
        int userId = state.optBoolean("signedIn") ? state.optInt("userId") : 0;
        String csrf = state.optString("csrf", "");
        boolean wasSignedIn = prefs.getBoolean("signedIn", false);
        SharedPreferences.Editor editor = prefs.edit().putInt("userId", userId)
                .putBoolean("signedIn", userId > 0).putString("csrf", csrf)
                .putBoolean("notificationsEnabled", state.optBoolean("notificationsEnabled", true));
        // serverTheme is written only when the server sends "theme", so an older value stays in
        // place otherwise.
        if (state.has("theme")) editor.putString("serverTheme", state.optString("theme", "light"));
        editor.apply();
        // The result of observe becomes the flag request uses to tag the reply with the new
        // account and epoch.
        boolean changed = session.observe(userId, csrf);
        // After a sign-in, the stored push token is registered for the new account.
        String token = prefs.getString("fcmToken", "");
        // Registration needs a signed-in user, a change of session or a first sign-in, a stored
        // token, and notifications not turned off by the server.
        if (userId > 0 && (changed || !wasSignedIn) && !token.isEmpty()
                && state.optBoolean("notificationsEnabled", true)) device(false, token);
        return changed;
    }

    private static void saveCookies() {
        try {
            JSONArray saved = new JSONArray();
            for (PersistentCookieStore.Saved item : cookieStore.snapshot()) {
                saved.put(new JSONObject().put("name", item.cookie.getName())
                        .put("value", item.cookie.getValue()).put("path", item.cookie.getPath())
                        .put("domain", item.cookie.getDomain() == null ? "" : item.cookie.getDomain())
                        .put("secure", item.cookie.getSecure())
                        .put("httpOnly", item.cookie.isHttpOnly()).put("deadline", item.expires));
            }
            // The cookies are stored sealed with key(), in the same form initialize decrypts.
            prefs.edit().putString("cookies", encrypt(saved.toString())).apply();
        } catch (Exception ignored) {
            // The session still works in memory; it is saved again with the next reply.
        }
    }

    /** True only while the account and session epoch the reply was received for are still current. */
    static boolean currentResponse(JSONObject reply) {
        long[] received;
        synchronized (RECEIVED) {
            // A WeakHashMap lets each tag disappear once its reply is no longer referenced.
            received = reply == null ? null : RECEIVED.get(reply);
        }
        SessionCoordinator current = session;
        return received != null && current != null && received[0] == current.account()
                && received[1] == current.epoch();
    }

    /** Registers (or, with remove, forgets) this phone's push token for the signed-in account. */
    static void device(boolean remove, String token) {
        // The account is read when device is called, and the request carries it as
        // expectedAccount, so a later switch makes the session reject it.
        int account = prefs.getInt("userId", 0);
        if (account <= 0 || token == null || token.isEmpty()) return;
        IO.execute(() -> {
            try {
                request(new JSONObject().put("op", "device").put("expectedAccount", account)
                        .put("token", token).put("remove", remove));
            } catch (Exception ignored) {
                // Registered again with the next token change or sign-in.
            }
        });
    }
}
