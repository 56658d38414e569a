/*
 * Runs one background attempt at push registration. It loads the session page in an off-screen
 * WebView, injects the bundled registration script into it, and polls the script's shared result
 * slot until the server reports the installation as bound. The stored token, installation and
 * generation are read under SharedPush.LOCK at the start and rechecked at every step. If they
 * change, or the app comes to the foreground, the attempt stops without rescheduling. Each attempt
 * gets a number from the run counter. Finishing, stopping or destroying bumps that counter, so
 * callbacks from an older attempt find active() false and do nothing.
 */
package eu.belravia.nativeapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/** One bounded background attempt to reconcile push registration state. */
public final class SharedPushJob extends JobService {
    /**
     * Fixed job id, so schedule replaces any pending job and cancel can target it.
     */
    private static final int JOB_ID = 261760;
    private static final String SESSION_URL =
            "https://app.example/native.php?op=session";
    private static final String REGISTER_URL =
            "https://app.example/native.php";
    /**
     * Hard cap on one attempt. It is also the initial backoff for the exponential retries.
     */
    private static final long MAX_RUN_MS = 30_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private JobParameters running;
    /**
     * Bumped by onStartJob, finish, onStopJob and onDestroy. A queued lambda is live only while
     * its captured attempt still equals this value.
     */
    private long run;
    private String key;
    private String installation;
    private String token;
    private long generation;
    /**
     * Set once the script is injected. After that, no further navigation is accepted and
     * JavaScript stays on.
     */
    private boolean injected;

    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SharedPushJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(MAX_RUN_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    /**
     * Invalidates and tears down any previous attempt before taking the new parameters. It posts
     * both the work and a timeout that finishes with a retry if the attempt is still live after
     * MAX_RUN_MS. Returning true keeps the job open until finish calls jobFinished.
     */
    @Override public boolean onStartJob(JobParameters params) {
        running = null;
        run++;
        cleanup();
        running = params;
        final long attempt = ++run;
        main.post(() -> start(attempt));
        main.postDelayed(() -> {
            if (active(attempt)) finish(true);
        }, MAX_RUN_MS);
        return true;
    }

    private void start(long attempt) {
        if (!active(attempt)) return;
        // The foreground check is repeated inside the lock because the foreground state can change
        // between the two reads.
        if (SharedPush.isForeground()) { finish(false); return; }
        try {
            synchronized (SharedPush.LOCK) {
                if (SharedPush.isForeground()) { finish(false); return; }
                token = SharedPush.token(this);
                installation = SharedPush.installation(this);
                // An empty token or installation, or an installation that is already bound, leaves
                // nothing to do, so the job ends without a retry.
                if (token.isEmpty() || installation.isEmpty() || SharedPush.bound(this)) {
                    finish(false);
                    return;
                }
                generation = SharedPush.requestGeneration(this);
            }
            String registrationScript = registrationScript();
            // A random global name for the script's state. Only code handed this config can locate
            // the result slot that poll reads.
            key = "__belraviaPushJob_" + UUID.randomUUID().toString().replace("-", "");
            JSONObject config = new JSONObject()
                    .put("key", key).put("installation", installation).put("token", token)
                    .put("generation", generation).put("probe", false);

            web = new WebView(this);
            WebSettings settings = web.getSettings();
            // JavaScript stays off until onPageFinished has checked that the session page loaded,
            // so nothing runs during navigation.
            settings.setJavaScriptEnabled(false);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setGeolocationEnabled(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSafeBrowsingEnabled(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onPermissionRequest(PermissionRequest request) {
                    request.deny();
                }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, false, false);
                }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (!active(attempt)) return true;
                    // Only the initial GET of the exact session URL in the main frame may load,
                    // and only before injection. Any other navigation invalidates the attempt.
                    if (request.isForMainFrame() && !injected && SESSION_URL.equals(request.getUrl().toString())
                            && "GET".equals(request.getMethod())) return false;
                    invalid(attempt);
                    return true;
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!active(attempt)) return true;
                    if (!injected && SESSION_URL.equals(url)) return false;
                    invalid(attempt);
                    return true;
                }
                // This callback runs off the main thread, so invalid is posted back to the main
                // handler. Only the session GET and sub-frame POSTs to the register endpoint reach
                // the network. Everything else gets an empty 403.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    boolean session = SESSION_URL.equals(url) && "GET".equals(request.getMethod());
                    boolean registration = !request.isForMainFrame() && REGISTER_URL.equals(url)
                            && "POST".equals(request.getMethod());
                    if (session || registration) return null;
                    if (request.isForMainFrame()) main.post(() -> invalid(attempt));
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (!active(attempt)) return;
                    // A page start after injection, or on another URL, means the page changed
                    // under the script.
                    if (injected || !SESSION_URL.equals(url)) invalid(attempt);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    if (!active(attempt) || injected || !ready(attempt)) return;
                    if (!SESSION_URL.equals(url)) { invalid(attempt); return; }
                    injected = true;
                    view.getSettings().setJavaScriptEnabled(true);
                    // The wrapper refuses to run inside a frame, on another URL, or on a non-JSON
                    // body. The body must parse with ok === true before the registration function
                    // is called with the config.
                    String script = "(function(){if(window.top!==window||location.href!=="
                            + JSONObject.quote(SESSION_URL)
                            + "||document.contentType!=='application/json')return 'invalid';try{var raw=JSON.parse(document.body.textContent);"
                            + "if(!raw||raw.ok!==true)return 'invalid';}catch(e){return 'invalid';}return (" + registrationScript
                            + ")(" + config.toString() + ")?'started':'invalid';})()";
                    view.evaluateJavascript(script, result -> {
                        if (!ready(attempt)) return;
                        // evaluateJavascript returns the value JSON-encoded, so the string result
                        // arrives wrapped in quotes.
                        if (!"\"started\"".equals(result)) invalid(attempt); else poll(attempt);
                    });
                }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                    invalid(attempt);
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // A main-frame network error is treated as transient and retried through
                    // backoff.
                    if (request.isForMainFrame() && active(attempt)) finish(true);
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (!request.isForMainFrame() || !active(attempt)) return;
                    // Server errors, 408 and 429 are retried. Any other HTTP error, such as 403,
                    // invalidates the stored registration state.
                    if (response.getStatusCode() >= 500 || response.getStatusCode() == 408
                            || response.getStatusCode() == 429) finish(true);
                    else invalid(attempt);
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (active(attempt)) finish(true);
                    // Returning true tells the WebView the lost renderer was handled, so the app
                    // process is not killed.
                    return true;
                }
            });
            // no-store, together with LOAD_NO_CACHE, makes the session check come from the server
            // each time.
            web.loadUrl(SESSION_URL, Collections.singletonMap("Cache-Control", "no-store"));
        } catch (Exception ignored) {
            if (active(attempt)) finish(true);
        }
    }

    /**
     * Reads the script's result slot every 250 ms until it holds a result. Only the MAX_RUN_MS
     * timeout ends a wait that never resolves.
     */
    private void poll(long attempt) {
        if (!ready(attempt)) return;
        String script = "(function(){if(window.top!==window||location.href!=="
                + JSONObject.quote(SESSION_URL)
                + ")return JSON.stringify({phase:'invalid'});var s=window[" + JSONObject.quote(key)
                + "];if(!s)return null;if(s.dirty)return JSON.stringify({phase:'invalid'});return s.result?JSON.stringify(s.result):null;})()";
        web.evaluateJavascript(script, value -> {
            if (!ready(attempt)) return;
            try {
                if (value == null || "null".equals(value)) {
                    main.postDelayed(() -> poll(attempt), 250L);
                    return;
                }
                // The script returns JSON.stringify output, and evaluateJavascript encodes it
                // again. The first decode must yield a String, which is then parsed as the result
                // object.
                Object decoded = new JSONTokener(value).nextValue();
                if (!(decoded instanceof String)) { invalid(attempt); return; }
                JSONObject result = new JSONObject((String) decoded);
                String phase = result.optString("phase", "");
                if ("guest".equals(phase) || "invalid".equals(phase)) { invalid(attempt); return; }
                if ("error".equals(phase)) {
                    // A reported error is recorded through SharedPush.stage and retried. The
                    // reason defaults to background_registration_error.
                    SharedPush.stage(this, result.optString("reason", "background_registration_error"));
                    finish(true);
                    return;
                }
                // A bound result counts only if it echoes the generation and installation this
                // attempt sent.
                if (!"bound".equals(phase) || result.optLong("generation", -1) != generation
                        || !installation.equals(result.optString("installation", ""))) {
                    invalid(attempt);
                    return;
                }
                long uid = result.optLong("uid", 0L);
                // The upper bound is JavaScript's largest safe integer. Larger ids may have lost
                // precision in the page.
                if (uid < 1L || uid > 9007199254740991L) { invalid(attempt); return; }
                synchronized (SharedPush.LOCK) {
                    if (SharedPush.isForeground()) { finish(false); return; }
                    // Rechecked under the lock just before acknowledging, so a state change made
                    // while the script ran is never acknowledged.
                    if (!current() || !SESSION_URL.equals(web.getUrl())) { finish(false); return; }
                    boolean acknowledged = SharedPush.acknowledge(this, generation, installation, uid,
                            result.isNull("deliveryConfigured") ? 0
                                    : (result.optBoolean("deliveryConfigured") ? 1 : -1),
                            result.optString("deliveryCode", "unknown"));
                    // The job retries only if acknowledge returns false.
                    finish(!acknowledged);
                }
            } catch (Exception ignored) {
                if (active(attempt)) finish(true);
            }
        });
    }

    /**
     * True only while the values captured by start still match what SharedPush currently stores.
     * Any change makes this attempt stale. Before start reads them, token is null, so this is
     * false.
     */
    private boolean current() {
        synchronized (SharedPush.LOCK) {
            return token != null && installation != null && generation == SharedPush.generation(this)
                    && installation.equals(SharedPush.installation(this))
                    && token.equals(SharedPush.token(this));
        }
    }

    private boolean active(long attempt) { return running != null && run == attempt; }

    /**
     * Gate for every callback after loading. A foreground app or a stale state ends the attempt
     * quietly. A WebView that has left the session URL invalidates the stored state.
     */
    private boolean ready(long attempt) {
        if (!active(attempt)) return false;
        if (SharedPush.isForeground()) { finish(false); return false; }
        if (!current()) { finish(false); return false; }
        if (web == null || !SESSION_URL.equals(web.getUrl())) { invalid(attempt); return false; }
        return true;
    }

    /**
     * Invalidates the stored state only when it still matches this attempt, so a newer
     * registration is left alone. A runtime failure while invalidating still ends the job.
     */
    private void invalid(long attempt) {
        if (!active(attempt)) return;
        try {
            synchronized (SharedPush.LOCK) {
                if (SharedPush.isForeground()) { finish(false); return; }
                if (current()) SharedPush.invalidate(this);
            }
        } catch (RuntimeException ignored) {
        }
        finish(false);
    }

    /**
     * Copies the asset in 4 KiB chunks. It throws once more than 64 KiB has been read, which start
     * turns into a retry.
     */
    private String registrationScript() throws Exception {
        try (InputStream input = getAssets().open("shared-registration.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > 65536) throw new IllegalStateException("Registration asset too large");
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * The first call wins. Once running is null, later calls return immediately. A retry is
     * dropped when the app is in the foreground, or when captured state no longer matches storage,
     * because that attempt could not succeed.
     */
    private void finish(boolean reschedule) {
        JobParameters params = running;
        if (params == null) return;
        if (SharedPush.isForeground() || (token != null && !current())) reschedule = false;
        running = null;
        run++;
        cleanup();
        jobFinished(params, reschedule);
    }

    private void cleanup() {
        // Removes every pending post on this handler, including the timeout and queued polls.
        main.removeCallbacksAndMessages(null);
        WebView view = web;
        web = null;
        injected = false;
        key = installation = token = null;
        generation = 0L;
        if (view == null) return;
        try {
            view.stopLoading();
            view.setWebChromeClient(null);
            // A plain client replaces this one so late callbacks cannot reach this attempt's
            // logic. destroy still runs if the earlier calls throw.
            view.setWebViewClient(new WebViewClient());
            view.removeAllViews();
        } catch (RuntimeException ignored) {
        } finally {
            try { view.destroy(); } catch (RuntimeException ignored) { }
        }
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Asks for a retry only if an attempt was running and its captured state is still current.
        boolean reschedule = running != null && !SharedPush.isForeground() && current();
        running = null;
        run++;
        cleanup();
        return reschedule;
    }

    @Override public void onDestroy() {
        running = null;
        run++;
        cleanup();
        super.onDestroy();
    }
}
