/*
 * Shows a call page from the site's origin in a full-screen WebView dialog, tied to the signed-in
 * account and session epoch read when it opens. open and incoming go through showSurface, which
 * builds the page address and creates the dialog. It then clears the WebView cookie jar, copies
 * secure site cookies into it one at a time, and only then loads the page. A once-a-second poll
 * reads the page's call snapshot and passes it to updateState, which drives screen-wake,
 * audio-output, retry and fullscreen state. A generation counter, raised on each open and close,
 * lets every delayed callback and client event drop itself once its surface is stale, while page
 * media requests wait in pendingPermission until onPermissionsResult or foreground resolves them.
 */
package eu.belravia.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NativeMailCalls {
    /**
     * Request code passed to requestPermissions; the owning activity must forward its permission
     * result to onPermissionsResult, which ignores any other code.
     */
    static final int REQUEST_MEDIA = 2713;

    /**
     * Parsed once so trustedOrigin can compare hosts against it; only its host is read.
     */
    private static final URI TRUSTED_ORIGIN = URI.create(SharedPolicy.ORIGIN);
    /**
     * Path of the call page; trustedSurface requires this exact path, so any other path on the
     * same host is refused for navigation, media permissions and fullscreen.
     */
    private static final String SURFACE = "/native-call.php";

    private final Activity activity;
    private final ThemePalette colors;
    /**
     * All delayed work (poll, load timeout, permission wait, close deadlines) is posted here, so
     * removeCallbacksAndMessages(null) in close and destroyNow cancels it in one call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private WebView web;
    private ProgressBar progress;
    private TextView status;
    private FrameLayout fullscreen;
    private AlertDialog audioChooser;
    private LinearLayout callBody;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * User id captured by showSurface; sameAccount compares the current preferences against it.
     */
    private int account;
    /**
     * Raised by showSurface and close; callbacks capture the value current when they start, and
     * valid rejects them once it moves on, e.g. a poll started at 3 stops after close raises it to
     * 4.
     */
    private int generation;
    /**
     * Raised by each beginLoading, so a 30-second timeout left from an earlier attempt is ignored
     * after a retry.
     */
    private int loadAttempt;
    private long sessionEpoch;
    private String address;
    /**
     * Cleared by pauseForBackground and set by foreground; permission grants, restore, retry and
     * fullscreen all require it.
     */
    private boolean resumed = true;
    private boolean minimized;
    private View.OnLayoutChangeListener miniLayout;
    private View miniRoot;
    private Button returnCall;
    private Button audioOutput;
    private Button permissionSettings;
    private NativeCallAudioRoute audioRoute;
    private NativeCallState callState;
    /**
     * At most one page media request waits here while Android asks the user; pendingResources and
     * permissionAnswered belong to it and are reset together by clearPermission.
     */
    private PermissionRequest pendingPermission;
    private String[] pendingResources;
    private boolean permissionAnswered;
    private boolean loading;
    private boolean pageFailed;
    private boolean permissionNotice;
    private Button retryCall;
    /**
     * True only after a failure marked transient, which is the only case in which retry reloads.
     */
    private boolean retryEligible;
    /**
     * Set by close while the page gets time to release media; isOpen and valid treat the surface
     * as gone, and destroyNow clears it last.
     */
    private boolean shuttingDown;

    NativeMailCalls(Activity activity, ThemePalette colors) {
        this.activity = activity;
        this.colors = colors;
    }

    /**
     * Peer ids below 1 are refused here; only incoming opens the page without a peer.
     */
    void open(int peer, boolean video) {
        if (peer < 1) {
            toast("Оберіть співрозмовника для дзвінка.");
            return;
        }
        showSurface(peer, video);
    }

    /**
     * Passing peer 0 means showSurface appends no peer or kind parameters, so the page opens
     * without a call target.
     */
    void incoming() {
        showSurface(0, false);
    }

    /**
     * A surface that still exists but is closing counts as not open, so showSurface reaches its
     * shuttingDown branch instead of restoring it.
     */
    boolean isOpen() {
        return web != null && !shuttingDown;
    }

    private void showSurface(int peer, boolean video) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The signed-in flag and a positive user id are both required; the same id becomes the
        // account the surface is bound to.
        if (!Api.prefs.getBoolean("signedIn", false) || Api.prefs.getInt("userId", 0) < 1) {
            toast("Увійдіть у свій акаунт, щоб телефонувати.");
            return;
        }
        // An existing surface is reused: restore shows it again if still eligible, and the
        // requested peer and kind are dropped.
        if (isOpen()) {
            restore();
            return;
        }
        if (shuttingDown) {
            toast("Завершуємо попередній дзвінок. Спробуйте за мить.");
            return;
        }
        account = Api.prefs.getInt("userId", 0);
        sessionEpoch = Api.session.epoch();
        resumed = true;
        minimized = false;
        // The account and epoch are captured before the generation is raised, so every callback
        // started below checks against this pair.
        final int mine = ++generation;
        // For account 42, peer 7 and video the address becomes the call path with
        // expectedAccount=42, the theme key, peer=7 and kind=video; for peer 0 only the first two
        // parameters are added.
        Uri.Builder url = Uri.parse(SharedPolicy.ORIGIN + SURFACE)
                .buildUpon()
                .appendQueryParameter("expectedAccount", Integer.toString(account))
                .appendQueryParameter("theme", colors.key);
        if (peer > 0) {
            url.appendQueryParameter("peer", Integer.toString(peer))
                    .appendQueryParameter("kind", video ? "video" : "audio");
        }
        address = url.build().toString();
        // createDialog constructs a WebView, which throws a RuntimeException when no WebView
        // provider is usable; destroyNow then discards whatever was half built.
        try {
            createDialog();
        } catch (RuntimeException e) {
            destroyNow();
            toast("Android WebView недоступний. Оновіть Android System WebView.");
            return;
        }
        // The 30-second timeout starts before the cookie work, so a cookie chain that never
        // completes still ends in the timeout failure.
        beginLoading(mine);
        final CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setAcceptThirdPartyCookies(web, false);
        // The whole WebView jar is emptied first so only cookies copied from Api.cookieStore are
        // present; the page load waits for installCookies to finish the chain.
        manager.removeAllCookies(done -> {
            // If the surface closed or the account changed before clearing finished, nothing is
            // installed and nothing loads.
            if (!valid(mine)) {
                return;
            }
            installCookies(manager, siteCookies(), 0, mine);
        });
        // Poll the page's call state once a second while this surface is current.
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stale poll closes a surface that still has a WebView, e.g. after the account
                // changed, and does not reschedule itself.
                if (!valid(mine)) {
                    if (web != null) {
                        close();
                    }
                    return;
                }
                // The WebView is captured so a script result arriving after the surface was
                // replaced is dropped.
                final WebView owner = web;
                // The script runs only on the exact call page; on any other page the poll just
                // reschedules.
                if (trustedSurface(owner.getUrl())) {
                    // Returns the page's snapshot object as JSON, or a fallback object with
                    // version 0, the configured uid and a legacyActive flag.
                    owner.evaluateJavascript(
                            "JSON.stringify(window.belraviaCalls && window.belraviaCalls.snapshot || "
                            + "{version:0,uid:window.BelraviaCallsConfig && window.BelraviaCallsConfig.uid,"
                            + "legacyActive:!!(window.belraviaCallActive || window.belraviaCalls && window.belraviaCalls.active)})",
                            result -> {
                                if (!valid(mine) || web != owner) {
                                    return;
                                }
                                // updateState runs first and, for a null state, clears
                                // keep-screen-on; the branch below sets it again when legacyAwake
                                // accepts the raw result for this account.
                                NativeCallState state = NativeCallState.parse(result, account);
                                updateState(state);
                                if (state == null && !pageFailed && NativeCallState.legacyAwake(result, account)) {
                                    if (dialog != null && dialog.getWindow() != null) {
                                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    if (returnCall != null) {
                                        returnCall.setKeepScreenOn(true);
                                        returnCall.setText("◉ Повернутися до дзвінка");
                                    }
                                }
                            });
                }
                // Rescheduled only after a valid run, so polling continues once a second until the
                // generation changes or the account check fails.
                ui.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Builds the header, status line, hidden feedback buttons, progress bar and WebView, and must
     * run before web is used. The clients created here capture the current WebView and generation,
     * so events from an older surface are ignored.
     */
    private void createDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key reaches the key listener below, which minimizes instead
        // of dismissing.
        dialog.setCancelable(false);

        LinearLayout body = new LinearLayout(activity);
        callBody = body;
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(colors.background);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(dp(12), dp(6), dp(8), dp(6));
        head.setBackgroundColor(colors.surface);
        TextView title = ContentStyle.text(activity, colors, "Дзвінки", 18, true);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            title.setAccessibilityHeading(true);
        }
        head.addView(title, new LinearLayout.LayoutParams(-1, -2));
        AdaptiveActions headActions = new AdaptiveActions(activity);
        headActions.action(button("Згорнути", this::minimize));
        headActions.action(button("Закрити", this::close));
        head.addView(headActions, new LinearLayout.LayoutParams(-1, -2));
        body.addView(head);

        status = ContentStyle.text(activity, colors, "", 13, false);
        status.setPadding(dp(16), dp(8), dp(16), dp(8));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        AdaptiveActions feedback = new AdaptiveActions(activity);
        feedback.setPadding(dp(12), 0, dp(12), dp(6));
        // Retry, permission-settings and audio-output buttons start hidden; failed,
        // resolvePermission and updateState reveal them when they apply.
        retryCall = button("Повторити підключення", this::retry);
        retryCall.setVisibility(View.GONE);
        feedback.action(retryCall);
        permissionSettings = button("Дозволи додатка", this::openPermissionSettings);
        permissionSettings.setVisibility(View.GONE);
        feedback.action(permissionSettings);
        audioOutput = button("Звук: системний вихід", this::toggleAudioOutput);
        audioOutput.setVisibility(View.GONE);
        feedback.action(audioOutput);
        body.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
        audioRoute = new NativeCallAudioRoute(activity);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        body.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        web = new WebView(activity);
        web.setBackgroundColor(colors.background);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        WebSettings settings = web.getSettings();
        // JavaScript is needed for the page and the state poll; DOM storage, file and content
        // access, mixed content, popups and saved form data are off, no cache is used, and media
        // may play without a user gesture so call audio can start.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSafeBrowsingEnabled(true);

        final WebView pageOwner = web;
        final int pageGeneration = generation;
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the frame can move only to the call
                // page path on the trusted origin.
                return !trustedSurface(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                return !trustedSurface(urlString);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests to any other host, scheme or port get an empty 403 response; returning
                // null lets the WebView load trusted ones normally.
                return trustedOrigin(request.getUrl().toString()) ? null : blocked();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
                return trustedOrigin(urlString) ? null : blocked();
            }

            @Override
            public void onPageFinished(WebView view, String finished) {
                // Ignores stale surfaces and any finished page other than the call page itself.
                if (!owns(pageOwner, pageGeneration) || view != pageOwner || !trustedSurface(finished)) {
                    return;
                }
                loading = false;
                progress.setVisibility(View.GONE);
                // An error or permission message already on screen is kept instead of the default
                // hint.
                if (!pageFailed && !permissionNotice) {
                    status.setText("Мікрофон і камера вмикаються після початку або прийняття дзвінка.");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; a main-frame error is reported as transient, so
                // the retry button appears.
                if (!owns(pageOwner, pageGeneration) || view != pageOwner || !request.isForMainFrame()) {
                    return;
                }
                failed("Не вдалося відкрити сервіс дзвінків. Перевірте інтернет.", true);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                if (!owns(pageOwner, pageGeneration) || view != pageOwner || !request.isForMainFrame()) {
                    return;
                }
                // 401, 409, 403 and 404 each get their own message, and any other code a generic
                // one; only codes of 500 and above allow retry, so a 503 shows the retry button
                // while a 404 does not.
                int code = response.getStatusCode();
                failed(code == 401 ? "Сесія змінилася. Увійдіть у свій акаунт повторно."
                        : code == 409 ? "Акаунт змінився. Відкрийте дзвінок з пошти знову."
                        : code == 403 ? "Дзвінок недоступний через налаштування пошти або блокування."
                        : code == 404 ? "Потрібно встановити оновлення сервісу дзвінків на сайт."
                        : "Сервіс дзвінків тимчасово недоступний.", code >= 500);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The certificate error is always cancelled, even for a stale view, and the
                // resulting failure is not retryable.
                handler.cancel();
                if (owns(pageOwner, pageGeneration) && view == pageOwner) failed("Захищене з’єднання не підтверджене. Дзвінок недоступний.");
            }
        });

        final WebView permissionOwner = web;
        final int permissionGeneration = generation;
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handle permission requests on the main thread.
                ui.post(() -> {
                    if (web == permissionOwner
                            && generation == permissionGeneration && !shuttingDown) {
                        requestMedia(request);
                        return;
                    }
                    request.deny();
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                ui.post(() -> {
                    // Only the request currently parked is cleared, and it is not denied because
                    // the page already withdrew it.
                    if (web == permissionOwner && generation == permissionGeneration
                            && pendingPermission == request) {
                        clearPermission(false);
                    }
                });
            }

            @Override
            public void onProgressChanged(WebView view, int value) {
                if (!owns(permissionOwner, permissionGeneration) || view != permissionOwner || progress == null
                        || pageFailed) return;
                // Progress is shown below 100 and hidden at 100; after a failure the bar is left
                // alone.
                progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen is allowed only while the dialog is shown and resumed, on the call
                // page, and when the latest state has controls and remote video; otherwise the
                // page is told at once that its view is hidden.
                if (!owns(permissionOwner, permissionGeneration) || minimized || !resumed
                        || !trustedSurface(permissionOwner.getUrl()) || callState == null
                        || !callState.controls() || !callState.remoteVideo) {
                    callback.onCustomViewHidden();
                    return;
                }
                showFullscreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (owns(permissionOwner, permissionGeneration)) hideFullscreen(false);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
                // No new windows are ever created.
                return false;
            }
        });
        // Downloads never start; the user only sees a toast.
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                toast("Файли відкривайте з переписки."));
        // Zero height with weight 1 makes the WebView take all space left below the header.
        body.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));

        dialog.setContentView(body);
        // On key release, back leaves fullscreen if shown and otherwise minimizes, so it never
        // ends the call. Back presses are also consumed, so the dialog takes no default action.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (fullscreen != null) {
                    hideFullscreen(true);
                } else {
                    minimize();
                }
                return true;
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        dialog.show();
        // Window styling is applied after show(); if the dialog has no window it is skipped.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(colors.background));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setStatusBarColor(colors.surface);
            window.setNavigationBarColor(colors.surface);
        }
    }

    /**
     * Turns unexpired, secure cookies stored for the call page URL into cookie strings; e.g. name
     * sid, value abc and no path gives "sid=abc; Path=/; Secure; SameSite=Lax", plus "; HttpOnly"
     * when flagged. With no cookie store the list is empty and the page loads without cookies.
     */
    private List<String> siteCookies() {
        List<String> values = new ArrayList<>();
        if (Api.cookieStore == null) {
            return values;
        }
        List<HttpCookie> cookies = Api.cookieStore.get(URI.create(SharedPolicy.ORIGIN + SURFACE));
        for (HttpCookie cookie : cookies) {
            if (cookie.hasExpired() || !cookie.getSecure()) {
                continue;
            }
            String name = cookie.getName();
            String value = cookie.getValue();
            // A cookie whose name or value fails clean is skipped rather than altered.
            if (!clean(name) || !clean(value)) continue;
            String path = cookie.getPath();
            // A missing path, one not starting with "/", or one with forbidden characters falls
            // back to "/".
            if (path == null || !path.startsWith("/") || !clean(path)) path = "/";
            values.add(name + "=" + value + "; Path=" + path + "; Secure; SameSite=Lax"
                    + (cookie.isHttpOnly() ? "; HttpOnly" : ""));
        }
        return values;
    }

    /**
     * Rejects null, empty and any value containing ';', CR, LF or NUL, which would split the
     * cookie string or end it early.
     */
    private static boolean clean(String value) {
        return value != null && !value.isEmpty() && value.indexOf(';') < 0
                && value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.indexOf('\0') < 0;
    }

    /**
     * Sets one cookie per call and recurses from its completion callback, so cookies go in list
     * order and the page loads only after the last one; an empty list flushes and loads at once.
     * Validity is checked again at each step.
     */
    private void installCookies(CookieManager manager, List<String> values, int index, int mine) {
        if (!valid(mine)) return;
        if (index >= values.size()) {
            manager.flush();
            web.loadUrl(address);
            return;
        }
        manager.setCookie(SharedPolicy.ORIGIN + SURFACE, values.get(index),
                done -> installCookies(manager, values, index + 1, mine));
    }

    /**
     * Maps each requested web resource to an Android permission: audio capture to RECORD_AUDIO,
     * video capture to CAMERA, and anything else denies the whole request. If nothing is missing
     * the request is granted at once; otherwise it is parked and Android is asked for the missing
     * permissions.
     */
    private void requestMedia(PermissionRequest request) {
        // Denied outright unless the surface is shown, resumed, on the same account, and both the
        // requesting origin and the current page are trusted.
        if (web == null || shuttingDown || minimized || !resumed || !sameAccount() || !trustedOrigin(request.getOrigin().toString())
                || !trustedSurface(web.getUrl())) {
            request.deny();
            return;
        }
        String[] resources = request.getResources();
        List<String> missing = new ArrayList<>();
        for (String resource : resources) {
            String permission;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                // Without MODIFY_AUDIO_SETTINGS the request is denied and a non-retryable failure
                // is shown; no runtime prompt is made.
                if (activity.checkSelfPermission("android.permission.MODIFY_AUDIO_SETTINGS")
                        != PackageManager.PERMISSION_GRANTED) {
                    request.deny();
                    String message = "Оновіть додаток: для дзвінків бракує системного дозволу на аудіо.";
                    failed(message);
                    toast(message);
                    return;
                }
                permission = Manifest.permission.RECORD_AUDIO;
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.CAMERA;
            } else {
                request.deny();
                return;
            }
            // Duplicates collapse: audio plus audio adds RECORD_AUDIO once.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        // An empty resource array passes the loop unchanged and is denied here.
        if (resources.length == 0) {
            request.deny();
            return;
        }
        // Only one request can wait, so an older parked request is denied before this one is
        // granted or parked.
        if (pendingPermission != null) clearPermission(true);
        if (missing.isEmpty()) {
            clearPermissionNotice();
            request.grant(resources);
            return;
        }
        pendingPermission = request;
        // The array is cloned so resolvePermission grants exactly the resources seen here.
        pendingResources = resources.clone();
        permissionAnswered = false;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_MEDIA);
    }

    /**
     * The results array is not read; resolvePermission checks each permission again. When the
     * activity is paused, the check waits one second for foreground, and if still paused the
     * request is denied and the surface closed.
     */
    void onPermissionsResult(int code, String[] permissions, int[] results) {
        if (code != REQUEST_MEDIA || pendingPermission == null) {
            return;
        }
        permissionAnswered = true;
        if (resumed) {
            resolvePermission();
        } else {
            ui.postDelayed(() -> {
                // foreground may already have resolved the request in the meantime, leaving
                // nothing pending.
                if (pendingPermission == null || !permissionAnswered) return;
                if (resumed) resolvePermission();
                else {
                    clearPermission(true);
                    close();
                }
            }, 1000);
        }
    }

    /**
     * Grants all parked resources only if the surface is still eligible and every mapped
     * permission is now granted. The parked state is cleared before answering; on denial the
     * status line explains which access is missing.
     */
    private void resolvePermission() {
        if (pendingPermission == null || !permissionAnswered) return;
        PermissionRequest request = pendingPermission;
        String[] resources = pendingResources;
        boolean allowed = web != null && resumed && !minimized && !shuttingDown
                && sameAccount() && trustedOrigin(request.getOrigin().toString())
                && trustedSurface(web.getUrl());
        for (String resource : resources) {
            // Any resource other than audio is treated as camera; requestMedia parks nothing else.
            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            allowed &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        clearPermission(false);
        if (allowed) {
            clearPermissionNotice();
            request.grant(resources);
        } else {
            request.deny();
            // No notice is shown once the surface is gone, the account changed or a close is under
            // way.
            if (web == null || !sameAccount() || shuttingDown) return;
            boolean camera = false;
            boolean microphone = false;
            boolean permanent = false;
            for (String resource : resources) {
                String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
                camera |= Manifest.permission.CAMERA.equals(permission);
                microphone |= Manifest.permission.RECORD_AUDIO.equals(permission);
                // Marked permanent when Android offers no rationale for a still-missing
                // permission, in which case the settings button is shown; with both camera and
                // microphone missing the message names both.
                permanent |= !activity.shouldShowRequestPermissionRationale(permission);
            }
            String missing = camera && microphone ? "мікрофон і камеру"
                    : camera ? "камеру" : "мікрофон";
            permissionNotice = true;
            if (status != null) {
                status.setText("Немає дозволу на " + missing + ". "
                        + (permanent ? "Дозвіл можна ввімкнути в налаштуваннях додатка."
                        : "Натисніть початок або прийняття дзвінка, щоб дозволити доступ."));
            }
            if (permissionSettings != null) {
                permissionSettings.setVisibility(permanent ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Resets the parked request; denyPending is true for callers abandoning it, while
     * resolvePermission and page cancellation pass false because the request is answered
     * elsewhere.
     */
    private void clearPermission(boolean denyPending) {
        PermissionRequest old = pendingPermission;
        pendingPermission = null;
        pendingResources = null;
        permissionAnswered = false;
        if (denyPending && old != null) {
            old.deny();
        }
    }

    /**
     * Does nothing unless a permission notice is showing; the default hint is restored only when
     * the page has not failed.
     */
    private void clearPermissionNotice() {
        if (!permissionNotice) return;
        permissionNotice = false;
        if (permissionSettings != null) permissionSettings.setVisibility(View.GONE);
        if (status != null && !pageFailed) {
            status.setText("Мікрофон і камера вмикаються після початку або прийняття дзвінка.");
        }
    }

    /**
     * Must be called when the activity resumes: a changed account closes the surface, and a
     * permission result received while paused is resolved now.
     */
    void foreground() {
        resumed = true;
        if (web != null && !sameAccount()) {
            close();
            return;
        }
        if (permissionAnswered) resolvePermission();
    }

    /**
     * The system permission prompt can pause the activity, so a parked request keeps the surface
     * open; otherwise going to the background closes it.
     */
    void pauseForBackground() {
        resumed = false;
        if (pendingPermission != null) {
            // Keep the request until Android reports the user's choice.
            return;
        }
        if (web != null) {
            close();
        }
    }

    private void closeAudioChooser() {
        if (audioChooser != null) {
            audioChooser.dismiss();
            audioChooser = null;
        }
    }

    /**
     * Denies any parked permission, leaves fullscreen and hides the dialog while the WebView keeps
     * running, then shows a floating return button on the activity. The button is created once and
     * reused; if the decor view is not a FrameLayout there is nowhere to put it, so the dialog is
     * restored.
     */
    private void minimize() {
        closeAudioChooser();
        if (!isOpen()) return;
        clearPermission(true);
        hideFullscreen(true);
        minimized = true;
        dialog.hide();
        if (returnCall != null) {
            fitMini();
            updateState(callState);
            returnCall.setVisibility(View.VISIBLE);
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (!(root instanceof FrameLayout)) {
            restore();
            return;
        }
        returnCall = button("◉ Повернутися до дзвінка", this::restore);
        returnCall.setSingleLine(false);
        returnCall.setMaxLines(3);
        returnCall.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        // Placeholder margins; fitMini replaces them with values that include system insets.
        placement.setMargins(dp(8), dp(88), dp(8), 0);
        ((FrameLayout) root).addView(returnCall, placement);
        miniRoot = root;
        // Relayouts of the activity refit the button, e.g. after rotation.
        miniLayout = (ignored, a, b, c, d, e, f, g, h) -> fitMini();
        root.addOnLayoutChangeListener(miniLayout);
        fitMini();
        updateState(callState);
        returnCall.setVisibility(View.VISIBLE);
    }

    private void restore() {
        // Does nothing while closing, after an account change or while paused; the button is
        // hidden, not removed, so the next minimize reuses it.
        if (!isOpen() || dialog == null || !sameAccount() || !resumed) return;
        minimized = false;
        if (returnCall != null) returnCall.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Denies permissions, leaves fullscreen and releases audio first, then raises the generation
     * with shuttingDown set so every captured callback goes stale. A trusted page gets a pagehide
     * event and is destroyed 350 ms after the script returns, or at the 1200 ms deadline,
     * whichever comes first.
     */
    void close() {
        if (shuttingDown) return;
        clearPermission(true);
        hideFullscreen(false);
        if (audioRoute != null) audioRoute.close();
        WebView current = web;
        if (current == null) {
            destroyNow();
            return;
        }
        shuttingDown = true;
        final int closingGeneration = ++generation;
        // Cancels the poll and timeouts; only the deadlines posted below survive.
        ui.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.hide();
        removeReturnButton();
        // A page other than the call page gets no event and is torn down at once.
        if (!trustedSurface(current.getUrl())) {
            destroyNow();
            return;
        }
        // Let the page release its media before the WebView is destroyed;
        // the later delayed call is a hard limit.
        current.evaluateJavascript("window.dispatchEvent(new Event('pagehide')); true;", result -> {
            if (web != current || !shuttingDown || generation != closingGeneration) return;
            ui.postDelayed(() -> finishClosing(current, closingGeneration), 350);
        });
        ui.postDelayed(() -> finishClosing(current, closingGeneration), 1200);
    }

    /**
     * Whichever deadline fires second finds web already null after destroyNow and returns.
     */
    private void finishClosing(WebView expected, int expectedGeneration) {
        if (web != expected || !shuttingDown || generation != expectedGeneration) return;
        destroyNow();
    }

    /**
     * Tears everything down synchronously and resets per-surface fields. generation, loadAttempt,
     * account and address are kept, so leftover callbacks still fail their checks.
     */
    private void destroyNow() {
        closeAudioChooser();
        clearPermission(true);
        hideFullscreen(false);
        if (audioRoute != null) {
            audioRoute.close();
            audioRoute = null;
        }
        ui.removeCallbacksAndMessages(null);
        removeReturnButton();
        WebView old = web;
        // web is cleared before destruction, so callbacks running during teardown see no surface.
        web = null;
        if (old != null) {
            old.stopLoading();
            old.setWebChromeClient(null);
            old.setWebViewClient(null);
            ViewGroup parent = (ViewGroup) old.getParent();
            if (parent != null) parent.removeView(old);
            old.destroy();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        try {
            // The jar is emptied so cookies copied for the call page do not outlive the surface.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (RuntimeException e) {
            // Without a WebView provider there is no cookie jar, so nothing was copied into it.
        }
        status = null;
        progress = null;
        audioOutput = null;
        permissionSettings = null;
        retryCall = null;
        callBody = null;
        callState = null;
        retryEligible = false;
        permissionNotice = false;
        loading = false;
        minimized = false;
        // Cleared last, so a new open is accepted only after teardown is complete.
        shuttingDown = false;
    }

    /**
     * Detaches the relayout listener and removes the floating button, clearing its keep-screen-on
     * flag.
     */
    private void removeReturnButton() {
        if (miniRoot != null && miniLayout != null) {
            miniRoot.removeOnLayoutChangeListener(miniLayout);
        }
        miniRoot = null;
        miniLayout = null;
        if (returnCall == null) return;
        returnCall.setKeepScreenOn(false);
        ViewGroup parent = (ViewGroup) returnCall.getParent();
        if (parent != null) parent.removeView(returnCall);
        returnCall = null;
    }

    private boolean valid(int mine) {
        // Checks that the generation is current, a WebView exists, no close is under way and the
        // account and epoch still match.
        return mine == generation && web != null && !shuttingDown && sameAccount();
    }

    private boolean owns(WebView owner, int mine) {
        // Adds the requirement that the event comes from the WebView captured when the client was
        // made.
        return web == owner && valid(mine);
    }

    /**
     * False after sign-out, when no account was captured, when the user id differs, or when the
     * session epoch changed since open.
     */
    private boolean sameAccount() {
        return Api.prefs.getBoolean("signedIn", false)
                && account > 0 && Api.prefs.getInt("userId", 0) == account
                && Api.session.epoch() == sessionEpoch;
    }

    /**
     * Accepts only https URLs without user info whose host matches ORIGIN's host ignoring case, on
     * the default port or 443; e.g. the same host on port 8443 fails. Null or unparsable strings
     * throw inside URI.create and return false.
     */
    private static boolean trustedOrigin(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && TRUSTED_ORIGIN.getHost().equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The path must equal SURFACE exactly; a query string is allowed, but a trailing slash fails.
     */
    private static boolean trustedSurface(String value) {
        if (!trustedOrigin(value)) return false;
        try {
            return SURFACE.equals(URI.create(value).getPath());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Empty 403 body returned for every blocked request.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void failed(String message) {
        failed(message, false);
    }

    /**
     * Marks the page failed and decides retry eligibility; updateState(null) then drops the call
     * state, releases audio and hides call controls.
     */
    private void failed(String message, boolean transientFailure) {
        loading = false;
        pageFailed = true;
        retryEligible = transientFailure;
        if (status != null) status.setText(message);
        if (progress != null) progress.setVisibility(View.GONE);
        if (retryCall != null) retryCall.setVisibility(transientFailure ? View.VISIBLE : View.GONE);
        updateState(null);
    }

    /**
     * Resets failure and notice flags and schedules a 30-second timeout that fails only if the
     * surface, the attempt and the loading flag are all unchanged.
     */
    private void beginLoading(int mine) {
        final int attempt = ++loadAttempt;
        loading = true;
        pageFailed = false;
        retryEligible = false;
        permissionNotice = false;
        if (retryCall != null) retryCall.setVisibility(View.GONE);
        if (permissionSettings != null) permissionSettings.setVisibility(View.GONE);
        if (progress != null) progress.setVisibility(View.VISIBLE);
        if (status != null) status.setText("Підключаємо захищений сервіс дзвінків…");
        ui.postDelayed(() -> {
            if (valid(mine) && attempt == loadAttempt && loading) {
                failed("Сервер дзвінків не відповів. Перевірте інтернет та повторіть спробу.", true);
            }
        }, 30000);
    }

    /**
     * Reloads only after a retryable failure, while shown and resumed, and when the last state
     * shows no live or pending call. Cookies are not copied again; the jar from the first load is
     * reused.
     */
    private void retry() {
        if (!valid(generation) || !resumed || minimized || !pageFailed || !retryEligible
                || address == null || (callState != null && (callState.live() || callState.pending))) return;
        clearPermission(true);
        beginLoading(generation);
        web.stopLoading();
        web.loadUrl(address);
    }

    /**
     * Works only while the settings button is visible; if no settings screen can be opened, the
     * status line gives manual directions.
     */
    private void openPermissionSettings() {
        if (!valid(generation) || !resumed || minimized
                || permissionSettings == null || permissionSettings.getVisibility() != View.VISIBLE) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException e) {
            if (status != null) status.setText("Відкрийте налаштування пристрою → Додатки → Свої → Дозволи.");
        }
    }

    /**
     * Applies a snapshot or null. The audio chooser closes when controls are lost or the call id
     * changes; audio routing and fullscreen end when the previous call ends or its id changes.
     * e.g. id "a" then "b" closes all three before the new state is stored.
     */
    private void updateState(NativeCallState state) {
        if (state == null || !state.controls() || (callState != null && !callState.id.equals(state.id))) {
            closeAudioChooser();
        }
        if (callState != null && (state == null || !callState.id.equals(state.id))) {
            if (audioRoute != null) audioRoute.close();
            if (fullscreen != null) hideFullscreen(true);
        }
        callState = state;
        // Keep-screen-on follows keepAwake, except after a page failure.
        boolean awake = state != null && state.keepAwake() && !pageFailed;
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            if (awake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (returnCall != null) {
            updateMiniText(state);
            returnCall.setKeepScreenOn(awake);
        }
        boolean controls = state != null && state.controls() && !pageFailed;
        if (!controls && audioRoute != null) audioRoute.close();
        if (audioOutput != null) {
            audioOutput.setVisibility(controls ? View.VISIBLE : View.GONE);
            // The output button shows with controls but is enabled only while the route reports
            // itself available.
            audioOutput.setEnabled(controls && audioRoute != null && audioRoute.available());
            if (audioRoute != null) audioOutput.setText(audioRoute.label());
        }
        if (!controls && fullscreen != null) hideFullscreen(true);
        // A live or pending call hides retry, matching retry's own refusal in that case.
        if (state != null && (state.live() || state.pending) && retryCall != null) {
            retryCall.setVisibility(View.GONE);
        }
    }

    /**
     * If every route is the speaker or earpiece, including an empty list, the output toggles
     * directly. With other devices and at least two routes, a chooser dialog is shown; a single
     * non-built-in route does nothing.
     */
    private void toggleAudioOutput() {
        if (!valid(generation) || !resumed || minimized || callState == null
                || !callState.controls() || audioRoute == null) return;
        List<NativeCallAudioRoute.Route> routes = audioRoute.routes();
        boolean builtInOnly = true;
        for (NativeCallAudioRoute.Route route : routes) {
            if (!route.id.equals("speaker") && !route.id.equals("earpiece")) builtInOnly = false;
        }
        if (builtInOnly) {
            if (!audioRoute.toggle()) toast("Перемикання між телефоном і гучномовцем недоступне на цьому пристрої.");
            if (audioOutput != null) audioOutput.setText(audioRoute.label());
            return;
        }
        if (routes.size() < 2) return;
        closeAudioChooser();
        // Generation and call id are captured so a choice made after the call changed is dismissed
        // without switching.
        int mine = generation;
        String callId = callState.id;
        String[] labels = new String[routes.size()];
        int selected = -1;
        for (int i = 0; i < routes.size(); i++) {
            labels[i] = routes.get(i).label;
            if (routes.get(i).selected) selected = i;
        }
        audioChooser = new AlertDialog.Builder(activity)
                .setTitle("Аудіовихід")
                .setSingleChoiceItems(labels, selected, (ignored, index) -> {
                    if (!valid(mine) || !resumed || minimized || callState == null
                            || !callState.controls() || !callId.equals(callState.id)) {
                        ignored.dismiss();
                        return;
                    }
                    if (!audioRoute.select(routes.get(index).id)) {
                        toast("Цей аудіопристрій уже недоступний.");
                    }
                    if (audioOutput != null) audioOutput.setText(audioRoute.label());
                    ignored.dismiss();
                })
                .setNegativeButton("Скасувати", (ignored, which) -> {})
                .create();
        AlertDialog owner = audioChooser;
        // The field is cleared only if it still holds this dialog, so a newer chooser is not lost.
        owner.setOnDismissListener(ignored -> {
            if (audioChooser == owner) audioChooser = null;
        });
        owner.show();
    }

    /**
     * Falls back to the display width before the root is laid out. Margins are 8 dp per side plus
     * the side insets, with 88 dp plus the top inset at the top. If dp(8) comes to 16 px, a 1080
     * px root with no side insets gives a 1048 px width, never below dp(48).
     */
    private void fitMini() {
        if (returnCall == null || miniRoot == null) return;
        int maxWidth = miniRoot.getWidth();
        if (maxWidth <= 0) {
            maxWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) returnCall.getLayoutParams();
        WindowInsets insets = miniRoot.getRootWindowInsets();
        int top = dp(88) + (insets == null ? 0 : insets.getSystemWindowInsetTop());
        int right = dp(8) + (insets == null ? 0 : insets.getSystemWindowInsetRight());
        int left = dp(8) + (insets == null ? 0 : insets.getSystemWindowInsetLeft());
        maxWidth = Math.max(dp(48), maxWidth - left - right);
        if (returnCall.getMaxWidth() != maxWidth) returnCall.setMaxWidth(maxWidth);
        // Layout params are set only when they change, since this runs from a layout listener and
        // setting them requests another layout.
        if (params.topMargin != top || params.rightMargin != right || params.leftMargin != left) {
            params.topMargin = top;
            params.rightMargin = right;
            params.leftMargin = left;
            returnCall.setLayoutParams(params);
        }
        updateMiniText(callState);
    }

    /**
     * Splits the label at its first newline: the first line is shortened at its end and the second
     * in its middle, each to the button's text width. The full text always goes to the content
     * description, and text is set only when it changes.
     */
    private void updateMiniText(NativeCallState state) {
        if (returnCall == null) return;
        String full = state == null ? "☎ Відкрити дзвінки" : state.miniLabel();
        int textWidth = Math.max(1, returnCall.getMaxWidth()
                - returnCall.getCompoundPaddingLeft() - returnCall.getCompoundPaddingRight());
        CharSequence shown;
        int separator = full.indexOf('\n');
        if (separator < 0) {
            shown = TextUtils.ellipsize(full, returnCall.getPaint(), textWidth, TextUtils.TruncateAt.END);
        } else {
            String top = full.substring(0, separator);
            String bottom = full.substring(separator + 1);
            shown = TextUtils.ellipsize(top, returnCall.getPaint(), textWidth, TextUtils.TruncateAt.END)
                    + "\n" + TextUtils.ellipsize(bottom, returnCall.getPaint(), textWidth, TextUtils.TruncateAt.MIDDLE);
        }
        if (!TextUtils.equals(returnCall.getText(), shown)) returnCall.setText(shown);
        if (!TextUtils.equals(returnCall.getContentDescription(), full)) {
            returnCall.setContentDescription(full);
        }
    }

    private void showFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one overlay at a time; without a dialog window, or when its decor is not a
        // FrameLayout, the page is told at once that the view is hidden.
        if (fullscreen != null || dialog == null || dialog.getWindow() == null) {
            callback.onCustomViewHidden();
            return;
        }
        View decor = dialog.getWindow().getDecorView();
        if (!(decor instanceof FrameLayout)) {
            callback.onCustomViewHidden();
            return;
        }
        fullscreen = new FrameLayout(activity);
        fullscreen.setBackgroundColor(Color.BLACK);
        fullscreenCallback = callback;
        fullscreen.addView(view, new FrameLayout.LayoutParams(-1, -1));
        Button back = button("Повернутися до дзвінка", () -> hideFullscreen(true));
        back.setSingleLine(false);
        back.setMaxWidth(Math.max(dp(48), activity.getResources().getDisplayMetrics().widthPixels - dp(16)));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        p.setMargins(dp(8), dp(8), dp(8), dp(8));
        fullscreen.addView(back, p);
        // The call body is hidden behind the black overlay but keeps its layout.
        if (callBody != null) callBody.setVisibility(View.INVISIBLE);
        ((FrameLayout) decor).addView(fullscreen,
                new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Fields are cleared before the callback runs, so a nested onHideCustomView returns early.
     * exitPage asks the page to leave fullscreen; callers pass false when the page ended
     * fullscreen itself or during teardown.
     */
    private void hideFullscreen(boolean exitPage) {
        if (fullscreen == null) return;
        FrameLayout old = fullscreen;
        fullscreen = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        old.removeAllViews();
        if (callBody != null) callBody.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden();
        if (exitPage && web != null && !shuttingDown && sameAccount()
                && trustedSurface(web.getUrl())) {
            web.evaluateJavascript(
                    "if(document.fullscreenElement)document.exitFullscreen().catch(function(){});",
                    null);
        }
    }

    private Button button(String label, Runnable action) {
        return ContentStyle.button(activity, colors, label, false, action);
    }

    private int dp(int value) {
        return UiKit.dp(activity, value);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
