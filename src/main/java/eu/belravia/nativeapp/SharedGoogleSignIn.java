/*
 * Runs a native Google sign-in that a page in the WebView starts by navigating to a marker URL.
 * pageFinished injects a bundled script with a fresh per-page key and marker. start reads a form
 * token from the page object and triggers its challenge, then poll checks every 150 ms for the
 * server's state and nonce. choose asks Credential Manager for a Google ID token bound to that
 * nonce, and submit posts it to the endpoint through the WebView. Each async callback first checks
 * current(ticket), and problem, invalidate and the navigation hooks bump the serial so stale
 * callbacks do nothing.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SharedGoogleSignIn {
    /**
     * documentGeneration is compared with the value saved at injection and at start, so the host
     * must change it whenever a new document loads.
     */
    interface Host {
        WebView view();
        boolean trusted();
        int documentGeneration();
        boolean canStart();
    }

    private static final String CLIENT = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String ENDPOINT = "https://app.example/auth-google-native.php";
    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String script;
    /**
     * key, marker and url belong to one injected page; csrf and state belong to one attempt and
     * are cleared by submit and invalidate.
     */
    private String key, marker, url, csrf, state;
    /**
     * serial is the attempt counter; raising it makes every callback holding an older ticket a
     * no-op.
     */
    private int document, serial;
    /**
     * deadline bounds polling on the monotonic clock; lastVerifiedAccount keeps the previous id
     * given to verifiedAccount, with 0 meaning none.
     */
    private long deadline, lastVerifiedAccount;
    private boolean busy, closed;
    private CredentialManager manager;
    private CancellationSignal cancellation;

    /**
     * If reading the asset or creating the manager throws, script becomes null, so pageFinished
     * never injects, key stays null and start can never begin an attempt.
     */
    SharedGoogleSignIn(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        String loaded;
        try (InputStream input = activity.getAssets().open("shared-google-signin.js");
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
            loaded = out.toString(StandardCharsets.UTF_8.name());
            manager = CredentialManager.create(activity);
        } catch (Exception exception) {
            loaded = null;
        }
        script = loaded;
    }

    boolean busy() {
        return busy;
    }

    /**
     * The query is not checked here, so matching the exact ticket is left to start.
     */
    static boolean isMarker(String source) {
        try {
            URI uri = new URI(source);
            return SharedPolicy.trusted(source) && "/__native-google-signin".equals(uri.getPath());
        } catch (Exception exception) {
            return false;
        }
    }

    void pageFinished() {
        if (closed || script == null || !host.trusted() || busy) return;
        // Repeated finish events for the same generation and URL keep the existing key, so a
        // marker the page already holds stays valid.
        if (key != null && document == host.documentGeneration() &&
                Objects.equals(url, host.view().getUrl())) return;
        document = host.documentGeneration();
        url = host.view().getUrl();
        // A fresh random key per injection, "__belraviaGoogle_" plus 32 hex characters. The marker
        // carries the same 32 hex characters as its ticket, and start needs an exact match.
        key = "__belraviaGoogle_" + UUID.randomUUID().toString().replace("-", "");
        marker = "https://app.example/__native-google-signin?ticket=" +
                key.substring("__belraviaGoogle_".length());
        try {
            JSONObject options = new JSONObject().put("key", key).put("marker", marker);
            // The asset text is followed by a call with the options object, so it must end in a
            // function expression; on failure key and marker are dropped and start rejects every
            // marker.
            host.view().evaluateJavascript(script + "(" + options + ");", null);
        } catch (Exception exception) {
            key = null; marker = null;
        }
    }

    void start(String sourceUrl, boolean trustedTouch) {
        if (closed || busy) return;
        // A tap during a running attempt is ignored, while any other failed check resets the page
        // object and starts nothing.
        if (!trustedTouch || !host.canStart() || !host.trusted() || key == null ||
                !Objects.equals(marker, sourceUrl))
            { resetPage(); return; }
        busy = true;
        int ticket = ++serial;
        // Re-capturing generation and URL here means any later navigation makes current fail.
        document = host.documentGeneration(); url = host.view().getUrl();
        // The 16 second budget covers only polling for the server response; choose sets a
        // separate, longer timeout.
        deadline = SystemClock.elapsedRealtime() + 16_000;
        String expression = prefix() + "const s=window[" + JSONObject.quote(key) +
                "];return s&&s.busy?JSON.stringify(s.form):null;})()";
        host.view().evaluateJavascript(expression, raw -> {
            if (!current(ticket)) return;
            try {
                csrf = parse(raw).getString("csrf");
                // csrf must be exactly 64 lowercase hex characters; anything else falls into the
                // catch.
                if (!csrf.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
                String challenge = prefix() + "const s=window[" +
                        JSONObject.quote(key) + "];return !!(s&&s.challenge());})()";
                host.view().evaluateJavascript(challenge, result -> {
                    if (!current(ticket)) return;
                    // The page expression coerces with !!, so only the JSON text "true" counts as
                    // a started challenge.
                    if (!"true".equals(result)) {
                        problem(ticket,
                                "Не вдалося почати вхід. Оновіть сторінку.");
                        return;
                    }
                    poll(ticket);
                });
            } catch (Exception exception) {
                problem(ticket, "Не вдалося почати вхід. Оновіть сторінку.");
            }
        });
    }

    /**
     * Opens an arrow function that returns null unless it runs in the top frame of the expected
     * origin; each caller closes it with "})()".
     */
    private String prefix() {
        return "(()=>{if(top!==window||location.origin!=='https://app.example')return null;";
    }

    /**
     * All checks must hold: not closed, still busy, same ticket, host still approves, same
     * generation, a view exists and the URL is unchanged since start.
     */
    private boolean current(int ticket) {
        return !closed && busy && serial == ticket && host.trusted() &&
                document == host.documentGeneration() && host.view() != null &&
                Objects.equals(url, host.view().getUrl());
    }

    /**
     * evaluateJavascript returns JSON text, and the page returns JSON.stringify output, so the
     * value is decoded twice: first to a string, then to an object; null or a non-string result
     * throws.
     */
    private static JSONObject parse(String value) throws Exception {
        Object parsed = new JSONTokener(value == null ? "null" : value).nextValue();
        if (!(parsed instanceof String)) throw new IllegalArgumentException();
        return new JSONObject((String) parsed);
    }

    private void poll(int ticket) {
        if (!current(ticket)) return;
        // At 150 ms per round this allows roughly a hundred polls before giving up.
        if (SystemClock.elapsedRealtime() > deadline) {
            problem(ticket,
                    "Не вдалося зв’язатися із сайтом. Перевірте інтернет і спробуйте ще раз.");
            return;
        }
        String expression = prefix() + "const s=window[" + JSONObject.quote(key) +
                "];return s&&s.response?JSON.stringify(s.response):null;})()";
        host.view().evaluateJavascript(expression, raw -> {
            if (!current(ticket)) return;
            // null means the page has no response yet (or the origin check failed), so the check
            // is retried after 150 ms on the main handler.
            if (raw == null || "null".equals(raw)) {
                handler.postDelayed(() -> poll(ticket), 150);
                return;
            }
            try {
                JSONObject response = parse(raw);
                // The response must have ok true and name this app's client id, or the attempt
                // fails.
                if (!response.optBoolean("ok") ||
                        !CLIENT.equals(response.optString("client_id")))
                    throw new IllegalArgumentException();
                state = response.getString("state");
                String nonce = response.getString("nonce");
                if (!state.matches("[a-f0-9]{64}") || !nonce.matches("[a-f0-9]{64}"))
                    throw new IllegalArgumentException();
                choose(ticket, nonce);
            } catch (Exception exception) {
                problem(ticket,
                        "Не вдалося підготувати вхід через Google. Спробуйте ще раз.");
            }
        });
    }

    private void choose(int ticket, String nonce) {
        if (!current(ticket)) return;
        // A new signal per attempt, so invalidate can cancel the pending credential request.
        cancellation = new CancellationSignal();
        try {
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(CLIENT)
                    .setNonce(nonce).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option).build();
            // Results are delivered through runOnUiThread, so fields are only touched on the main
            // thread.
            manager.getCredentialAsync(activity, request, cancellation,
                    activity::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse,
                            GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse response) {
                    if (!current(ticket)) return;
                    try {
                        Credential credential = response.getCredential();
                        if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential
                                .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) throw new IllegalArgumentException();
                        GoogleIdTokenCredential result =
                                GoogleIdTokenCredential.createFrom(credential.getData());
                        String token = result.getIdToken();
                        // The token is capped at 32,768 characters and must be three base64url
                        // segments joined by dots.
                        if (token.length() > 32_768 || !token.matches(
                                "[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
                            throw new IllegalArgumentException();
                        submit(ticket, token);
                    } catch (Exception exception) {
                        problem(ticket,
                                "Google не підтвердив вхід. Спробуйте ще раз.");
                    }
                }
                @Override public void onError(GetCredentialException exception) {
                    if (!current(ticket)) return;
                    // User cancellation gets its own message; other errors log only the exception
                    // class name.
                    if (exception instanceof GetCredentialCancellationException) {
                        problem(ticket, "Вхід скасовано.");
                        return;
                    }
                    Log.i("BelraviaGoogle", "provider_error_" +
                            exception.getClass().getSimpleName());
                    boolean none = exception instanceof NoCredentialException;
                    problem(ticket, none
                            ? "Google не запропонував акаунт. Перевірте акаунт Google " +
                            "на телефоні. Якщо він є — потрібна перевірка налаштувань " +
                            "входу додатка."
                            : "Не вдалося відкрити вхід Google. Перевірте сервіси " +
                            "Google Play та спробуйте ще раз.");
                }
            });
            // Overall 240 second limit for the account picker; invalidate removes this callback,
            // and after submit the bumped serial makes it do nothing.
            handler.postDelayed(() -> {
                if (current(ticket))
                    problem(ticket, "Час входу минув. Натисніть Google ще раз.");
            }, 240_000);
        } catch (Exception exception) {
            problem(ticket, "Вхід Google зараз недоступний. Спробуйте ще раз.");
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported by Java, so the catch is not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    private void submit(int ticket, String token) {
        if (!current(ticket)) return;
        // csrf and state are hex and the token is base64url with dots, so URLEncoder leaves all
        // three unchanged.
        String body = "native_action=finish&csrf=" + encode(csrf) + "&state=" +
                encode(state) + "&id_token=" + encode(token);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // The view is taken before the state is cleared, and the serial is raised before posting,
        // so pending polls and timeouts fail current.
        WebView target = host.view();
        cancellation = null; busy = false; serial++;
        csrf = null; state = null;
        resetPage();
        target.postUrl(ENDPOINT, data);
    }

    private void problem(int ticket, String message) {
        if (!current(ticket)) return;
        // cancelServerAttempt must run before invalidate, because invalidate clears the csrf and
        // state it sends.
        cancelServerAttempt();
        invalidate(false);
        resetPage();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void cancelServerAttempt() {
        // Before poll has stored state there is no server attempt to cancel.
        if (!host.trusted() || csrf == null || state == null) return;
        String body = "native_action=cancel&csrf=" + encode(csrf) +
                "&state=" + encode(state);
        // The fetch runs inside the page so it sends the site's same-origin cookies; redirects and
        // network errors are swallowed.
        String script = prefix() +
                "fetch('/auth-google-native.php',{method:'POST'," +
                "credentials:'same-origin',cache:'no-store'," +
                "redirect:'error',headers:{'Content-Type':" +
                "'application/x-www-form-urlencoded'},body:" +
                JSONObject.quote(body) + "}).catch(()=>{});return true;})()";
        host.view().evaluateJavascript(script, null);
    }

    private void resetPage() {
        if (!host.trusted() || key == null) return;
        host.view().evaluateJavascript(prefix() + "const s=window[" +
                JSONObject.quote(key) + "];if(s)s.reset();return true;})()", null);
    }

    /**
     * With page true the key, marker and URL are also dropped, so the next pageFinished injects
     * afresh.
     */
    private void invalidate(boolean page) {
        serial++; busy = false; csrf = null; state = null;
        CancellationSignal current = cancellation;
        if (current != null) { cancellation = null; current.cancel(); }
        // Removes every pending poll and timeout posted on this handler.
        handler.removeCallbacksAndMessages(null);
        if (page) { key = null; marker = null; url = null; }
    }

    /**
     * For in-page URL changes, such as history updates, a URL differing from the injected one
     * resets the old page object, drops the key and injects again.
     */
    void historyChanged() {
        if (!host.trusted() || key == null ||
                Objects.equals(url, host.view().getUrl())) return;
        resetPage(); invalidate(true); pageFinished();
    }

    void pageStarted() {
        invalidate(true);
    }

    void close() {
        // closed blocks any later injection or start; invalidate ends any running attempt.
        closed = true; invalidate(true);
    }

    void verifiedAccount(long id) {
        // Clearing happens only on a change from a positive id to 0: 42 then 0 clears, while 0
        // then 0 does not.
        boolean forgotten = lastVerifiedAccount > 0 && id == 0;
        lastVerifiedAccount = id;
        // lastVerifiedAccount is already updated here, so a clear skipped while busy or closed is
        // not retried later.
        if (!forgotten || closed || manager == null || busy) return;
        // The verified account went away: clear the stored credential state.
        manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
                activity::runOnUiThread,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override public void onResult(Void result) {}
            @Override public void onError(ClearCredentialException exception) {}
        });
    }
}
