/*
 * Runs the app's single full-screen WebView for the site and brokers the native features the page
 * asks for: camera and microphone, location, file picking and photo capture, fullscreen video,
 * popups, downloads and outside links. A document generation counter rises on each page start;
 * asynchronous work captures it and its callbacks drop results once it has changed. Before a
 * reload, back navigation, update prompt or notification jump, an injected guard script reports
 * whether the page is "ok", "dirty", "busy", "call" or something else. Helper objects for sign-in,
 * call audio, updates, call handoff and push get the view, the trust check and the generation
 * through host callbacks, and the lifecycle methods pass resume, pause and close on to them.
 */
package eu.belravia.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the permissions host so onboarding can ask whether startup prompts may appear now and
 * can open the native permissions page.
 */
public final class SharedScreen extends Activity
    implements SharedPermissions.Host {
  /**
   * PICK is shared by the camera intent and the document picker, so onActivityResult handles both
   * the same way; MEDIA, GEO and CAMERA tell onRequestPermissionsResult which pending web request
   * the system answer belongs to.
   */
  private static final int PICK = 701, MEDIA = 702, GEO = 703, CAMERA = 704;
  /**
   * Never loaded: shouldOverrideUrlLoading swallows main-frame navigations whose URL equals this
   * string exactly and opens the native settings page instead, only on a user gesture from a
   * trusted page. revealNativeSettings also unhides links whose href equals it.
   */
  private static final String SETTINGS_URL =
      "https://app.example/?p=profile&section=app&native_settings=1";
  /**
   * Same exact-match interception as the settings URL, but it opens the system permissions screen
   * through SharedPermissions.
   */
  private static final String PERMISSIONS_URL =
      "https://app.example/?p=profile&section=app&native_permissions=1";
  /**
   * Exact-match interception that starts an update check on a gesture from a trusted page; the
   * page itself is never loaded.
   */
  private static final String UPDATES_URL =
      "https://app.example/?p=profile&section=app&native_updates=1";
  /**
   * Kept in a field so that resume and both pause calls pass the same host instance to
   * SharedVisibleConversation.
   */
  private final SharedVisibleConversation.Host
      visibleConversationHost = this::checkVisibleConversation;
  /**
   * The main WebView; set to null after onDestroy or after the render process dies, which makes
   * trusted() false from then on.
   */
  private WebView web;
  private FrameLayout root;
  /**
   * Rises by one in each onPageStarted. Code that waits on a callback captures it and compares it
   * later, so a reply that belongs to an earlier document is ignored.
   */
  private int generation;
  private boolean destroyed;
  /**
   * Token for the two-step back check: each back press takes a new value and cancelBackRequest
   * bumps it, so callbacks holding an older value do nothing.
   */
  private int backRequest;
  /**
   * True while a back check is waiting on the page; further back presses return early until it
   * clears.
   */
  private boolean backPending;
  /**
   * At most one pending web camera or microphone request; mediaGeneration records the document it
   * came from, so a request that outlives its page is denied.
   */
  private PermissionRequest media;
  private int mediaGeneration;
  /**
   * The single pending location prompt, its origin and the document it came from; finishGeo clears
   * all three before answering.
   */
  private GeolocationPermissions.Callback geo;
  private String geoOrigin;
  private int geoGeneration;
  /**
   * The single pending file-chooser callback and its document; capture and captureFile hold the
   * camera output URI and file until finishFiles runs.
   */
  private ValueCallback<Uri[]> files;
  private int fileGeneration;
  private Uri capture;
  private File captureFile;
  /**
   * The fullscreen custom view from the page, laid over everything else; non-null blocks menus,
   * refresh and several helper actions.
   */
  private android.view.View full;
  private WebChromeClient.CustomViewCallback fullCallback;
  /**
   * Every popup WebView made by onCreateWindow until destroyPopup removes and destroys it.
   */
  private final ArrayList<WebView> popups = new ArrayList<>();
  private SharedGoogleSignIn googleSignIn;
  private SharedCallAudio callAudio;
  private SharedAppUpdate appUpdate;
  private SharedCallHandoff callHandoff;
  private SharedPushController push;
  /**
   * A notification route waiting for the push helper to confirm the account. pendingPushDocument
   * is -1 until a document is assigned; after that, verification only counts in that same
   * generation.
   */
  private String pendingPushRoute;
  private long pendingPushAccount;
  private int pendingPushDocument = -1;
  /**
   * Bumped to void any pending notification navigation check, for example on pause or when the
   * target is cleared.
   */
  private int pushNavigationRequest;
  private boolean resumed;
  /**
   * True from a page start, or from a pull-to-refresh reload, until finishRefresh; blocks refresh
   * checks, sign-in, update prompts and notification navigation.
   */
  private boolean pageLoading;
  private SharedRefreshLayout refresh;
  /**
   * Text of the guard and visible-conversation assets; null when the asset could not be read,
   * which makes every guarded action refuse or report "page".
   */
  private String refreshScript;
  private String conversationScript;
  /**
   * Token and in-flight flag for pull-to-refresh checks; bumping the token makes late guard
   * replies fall through to "page".
   */
  private int refreshRequest;
  private boolean refreshPending;
  private SharedSettingsPage settingsPage;
  /**
   * Night mode the native page was built with; applyPhoneTheme rebuilds the page when the phone's
   * mode no longer matches.
   */
  private boolean settingsNight;
  private SharedPermissionsPage permissionsPage;
  private boolean permissionsNight;

  /**
   * Order matters: the theme is set before super.onCreate so the window starts with it, and the
   * root exists before configureInsets attaches its listener.
   */
  @Override public void onCreate(Bundle state) {
    setPhoneTheme();
    super.onCreate(state);
    if (getActionBar() != null) getActionBar().hide();
    getWindow().setSoftInputMode(
        android.view.WindowManager.LayoutParams
            .SOFT_INPUT_ADJUST_RESIZE);
    root = new FrameLayout(this);
    configureInsets();
    web = new WebView(this);
    // The refresh layout asks before starting a pull: checkStart runs the guard in point mode with
    // the touch position as fractions, and the gesture is eligible only for an "ok" answer;
    // refresh() then runs the full pullRefresh check.
    refresh = new SharedRefreshLayout(
        this, web, new SharedRefreshLayout.Host() {
          public void checkStart(float x, float y,
              SharedRefreshLayout.Eligibility eligibility) {
            checkRefresh(
                true, x, y, result -> eligibility.complete(
                                "ok".equals(result)));
          }

          public void refresh() {
            pullRefresh();
          }
        });
    root.addView(refresh, new FrameLayout.LayoutParams(-1, -1));
    // Reads the asset into a string 4 KB at a time; any failure leaves the script null, which
    // switches off refresh and guarded navigation rather than stopping startup.
    try (InputStream input =
             getAssets().open("shared-refresh-guard.js");
        ByteArrayOutputStream output =
            new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;)
        output.write(buffer, 0, read);
      refreshScript = output.toString("UTF-8");
    } catch (Exception error) {
      refreshScript = null;
    }
    try (InputStream input = getAssets().open(
             "shared-visible-conversation.js");
        ByteArrayOutputStream output =
            new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;)
        output.write(buffer, 0, read);
      conversationScript = output.toString("UTF-8");
    } catch (Exception error) {
      conversationScript = null;
    }
    // Theme colours are applied only after the content view is set, because applyPhoneTheme paints
    // the root and the WebView background.
    setContentView(root);
    applyPhoneTheme();
    // JavaScript and DOM storage are on; file access is off; mixed content is never allowed.
    // Multiple windows are supported so onCreateWindow fires, but scripts cannot open windows
    // without a gesture. Forced dark and algorithmic darkening are off on the versions that have
    // them, so the page keeps its own colours.
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(
        WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    if (Build.VERSION.SDK_INT >= 29)
      settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    if (Build.VERSION.SDK_INT >= 33)
      settings.setAlgorithmicDarkeningAllowed(false);
    // Cookies are accepted for the site but third-party cookies are refused for this WebView.
    android.webkit.CookieManager.getInstance().setAcceptCookie(true);
    android.webkit.CookieManager.getInstance()
        .setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());
    // Downloads are not fetched in-app: download() confirms and then hands the URL to another app
    // through external().
    web.setDownloadListener(
        (url, agent, disposition, mime, size)
            -> download(url, disposition, mime));
    // Enables the long-press menu that offers the native app menu on blank areas.
    registerForContextMenu(web);
    googleSignIn =
        new SharedGoogleSignIn(this, new SharedGoogleSignIn.Host() {
          public WebView view() {
            return web;
          }

          public boolean trusted() {
            return SharedScreen.this.trusted();
          }

          public int documentGeneration() {
            return generation;
          }

          // Sign-in may start only with no overlay, dialog-like request, onboarding, active call
          // or pending call handoff, and only on a resumed, fully loaded page.
          public boolean canStart() {
            return !destroyed && resumed && !pageLoading
                && full == null && settingsPage == null
                && permissionsPage == null && media == null
                && files == null && geo == null
                && !SharedPermissions.onboardingBusy(
                    SharedScreen.this)
                && (callAudio == null || !callAudio.isCallActive())
                && (callHandoff == null
                    || !callHandoff.pending());
          }
        });
    callAudio =
        new SharedCallAudio(this, new SharedCallAudio.Host() {
          public WebView view() {
            return web;
          }

          public boolean trusted() {
            return SharedScreen.this.trusted();
          }

          public int documentGeneration() {
            return generation;
          }
        });
    appUpdate =
        new SharedAppUpdate(this, new SharedAppUpdate.Host() {
          public boolean canPrompt() {
            return canPromptUpdate();
          }

          public void checkWork(
              android.webkit.ValueCallback<Boolean> callback) {
            checkUpdateWork(callback);
          }
        });
    callHandoff =
        new SharedCallHandoff(this, new SharedCallHandoff.Host() {
          public WebView view() {
            return web;
          }

          public boolean trusted() {
            return SharedScreen.this.trusted();
          }

          public int documentGeneration() {
            return generation;
          }
        });
    push = new SharedPushController(
        this, new SharedPushController.Host() {
          public WebView view() {
            return web;
          }

          public boolean trusted() {
            return SharedScreen.this.trusted();
          }

          public int documentGeneration() {
            return generation;
          }

          public String appVersion() {
            return version();
          }

          public JSONObject updateStatus() {
            return appUpdate == null
                ? new JSONObject()
                : appUpdate.snapshot();
          }

          // One verified account is passed on to sign-in, updates, the pending notification target
          // and call handoff in this order.
          public void verifiedAccount(long account) {
            if (googleSignIn != null)
              googleSignIn.verifiedAccount(account);
            if (appUpdate != null)
              appUpdate.verifiedAccount(account);
            verifiedPushTarget(account);
            if (callHandoff != null)
              callHandoff.accountVerified(account);
          }
        });
    // A call handoff intent takes priority; a push target is read from the launch intent only when
    // the intent is not a handoff.
    if (!callHandoff.capture(getIntent()))
      capturePushTarget(getIntent());
    // Posted so first-start onboarding runs after onCreate has returned and the root is attached.
    root.post(() -> SharedPermissions.onFirstStart(this));
    // When history is restored there is no new load to trigger onPageFinished, so the helpers are
    // told directly that the document is ready. If restoreState fails it returns null and the
    // route from the intent is loaded instead.
    if (state != null && web.restoreState(state) != null) {
      callHandoff.readyDocument();
      callAudio.pageFinished();
      if (push != null)
        push.pageFinished();
      callHandoff.beginWebVerification();
    } else
      web.loadUrl(intentRoute(getIntent()));
    // Reopens the native settings or permissions page that was open when state was saved; posted
    // so it runs after the restored views are in place.
    if (state != null)
      root.post(() -> {
        if (state.getBoolean("nativeSettingsOpen", false))
          menu();
        if (state.getBoolean("nativePermissionsOpen", false))
          SharedPermissions.show(this);
      });
  }

  /**
   * Uses the intent's data URI, mapped by SharedPolicy.route, only for plain link intents. Any
   * notification, push or event extra, or a missing data URI, yields the home page; for example a
   * launch with a sharedPushAccount extra loads the home URL and the push target is handled
   * separately.
   */
  private String intentRoute(Intent intent) {
    return intent != null
        && !intent.hasExtra("notificationAccount")
        && !intent.hasExtra("sharedPushAccount")
        && !intent.hasExtra("sharedEventKey")
        && intent.getData() != null
        ? SharedPolicy.route(intent.getData().toString())
        : "https://app.example/";
  }

  /**
   * Trust follows the main view's current URL, so it is false while web is null.
   */
  private boolean trusted() {
    return web != null && SharedPolicy.trusted(web.getUrl());
  }

  /**
   * Same blockers as sign-in, plus a busy sign-in, but the native settings page does not block an
   * update prompt.
   */
  private boolean canPromptUpdate() {
    return !destroyed && resumed && !pageLoading
        && (googleSignIn == null || !googleSignIn.busy())
        && full == null && permissionsPage == null && media == null
        && files == null && geo == null
        && !SharedPermissions.onboardingBusy(this)
        && (callAudio == null || !callAudio.isCallActive())
        && (callHandoff == null || !callHandoff.pending());
  }

  /**
   * Answers whether an update prompt may interrupt now. It snapshots the view, generation, URL and
   * push binding, runs the guard with the update flag, and reports true only if the guard said
   * "ok" within two seconds and every snapshot still matches.
   */
  private void checkUpdateWork(
      android.webkit.ValueCallback<Boolean> callback) {
    if (!canPromptUpdate() || !trusted()
        || refreshScript == null) {
      callback.onReceiveValue(false);
      return;
    }
    WebView snapshotView = web;
    int snapshotGeneration = generation;
    String expectedUrl = web.getUrl();
    long snapshotAccount = SharedPush.account(this);
    long snapshotPushGeneration = SharedPush.generation(this);
    String snapshotInstallation = SharedPush.installation(this);
    // elapsedRealtime is used so a wall-clock change cannot stretch or cut the two-second window.
    long deadline = SystemClock.elapsedRealtime() + 2000L;
    try {
      JSONObject options = new JSONObject()
                               .put("navigation", true)
                               .put("update", true)
                               .put("expectedUrl", expectedUrl);
      snapshotView.evaluateJavascript(
          guardedRefreshScript(options), result -> {
            // evaluateJavascript returns its value JSON-encoded, so the string result "ok" arrives
            // with its quotes and is compared that way.
            boolean safe =
                canPromptUpdate() && web == snapshotView
                && generation == snapshotGeneration && trusted()
                && Objects.equals(expectedUrl, web.getUrl())
                && SystemClock.elapsedRealtime() <= deadline
                && snapshotAccount == SharedPush.account(this)
                && snapshotPushGeneration
                       == SharedPush.generation(this)
                && Objects.equals(
                    snapshotInstallation,
                    SharedPush.installation(this))
                && "\"ok\"".equals(result);
            callback.onReceiveValue(safe);
          });
    } catch (Exception error) {
      callback.onReceiveValue(false);
    }
  }

  /**
   * Converts density-independent units to pixels; with density 2.75, dp(20) is round(55.0) = 55.
   */
  private int dp(int value) {
    return Math.round(
        value * getResources().getDisplayMetrics().density);
  }

  /**
   * True only while the activity lives, the page is trusted and the document is still the one
   * captured.
   */
  private boolean current(int captured) {
    return !destroyed && trusted() && generation == captured;
  }

  private boolean granted(String permission) {
    return checkSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  // Runs the page guard; a clean home editor's own fields do not count as unsaved input.
  private String guardedRefreshScript(JSONObject options) {
    // Wraps the asset so the identifier document inside it is the parameter of check; it can then
    // be run against the real document or a filtered proxy. Answers other than "ok" and "dirty"
    // pass through. When the home editor root exists, its hostState (or, without that API, its
    // data flags) can give "busy", "dirty" or "page"; malformed state gives "page". If the asset
    // said "dirty" while the editor is clean, it runs again with querySelectorAll hiding invisible
    // fields inside the editor, file inputs excepted. Any exception yields "page".
    return "(()=>{const config=" + options.toString()
        + ";const check=(document)=>" + refreshScript
        + "(config);const reason=check(document);"
        + "if(reason!=='ok'&&reason!=='dirty')return reason;"
        + "try{"
        + "const root=document.getElementById('home-settings79');"
        + "let editorClean=false;"
        + "if(root){const api=window.svHome79;"
        + "const state=api&&typeof api.hostState==='function'"
        + "?api.hostState():null;"
        + "if(api&&typeof api.hostState==='function'&&"
        + "(!state||!['active','dirty','busy','saving']"
        + ".every(key=>typeof state[key]==='boolean')))"
        + "return 'page';"
        + "if(state&&state.active){"
        + "if(state.busy||state.saving)return 'busy';"
        + "if(state.dirty)return 'dirty';editorClean=true;"
        + "}else{"
        + "if(root.dataset.h79Busy==='true')return 'busy';"
        + "if(root.dataset.h79Dirty==='true')return 'dirty';"
        + "if(root.dataset.h79Busy!=='false'||"
        + "root.dataset.h79Dirty!=='false')return 'page';}}"
        + "if(reason==='dirty'&&editorClean){"
        + "const visible=node=>!!node"
        + "&&!node.hidden&&node.getClientRects().length>0"
        + "&&getComputedStyle(node).visibility!=='hidden';"
        + "const scoped=new Proxy(document,{get(target,key){"
        + "const value=Reflect.get(target,key,target);"
        + "if(key==='querySelectorAll')return selector=>{"
        + "const nodes=value.call(target,selector);"
        + "if(selector==='input,textarea,select'||"
        + "selector==='[contenteditable=\"\"], "
        + "[contenteditable=\"true\"]')"
        + "return [...nodes].filter(node=>!root.contains(node)"
        + "||node.type==='file'||visible(node));"
        + "return nodes;};"
        + "return typeof value==='function'?value.bind(target):value;}});"
        + "return check(scoped);}"
        + "}catch(_){return 'page';}"
        + "return reason;})()";
  }

  /**
   * Invalidates any back check in flight and lets the next back press start a new one.
   */
  private void cancelBackRequest() {
    backRequest++;
    backPending = false;
  }

  /**
   * A back reply is used only if it is still the latest request for the same view, document and
   * URL, and canGoBack has not changed since the press.
   */
  private boolean currentBackRequest(
      WebView target, int capturedGeneration,
      String expectedUrl, int id, boolean couldGoBack) {
    return id == backRequest && !destroyed && resumed
        && web == target && generation == capturedGeneration
        && trusted()
        && Objects.equals(expectedUrl, web.getUrl())
        && couldGoBack == web.canGoBack();
  }

  /**
   * On API 30 and above the window draws edge to edge and the root pads itself: the bottom padding
   * is the larger of bar and keyboard height (bars 48 px, keyboard 800 px gives 800). Those inset
   * types are then consumed so children do not pad again. Older versions use fitsSystemWindows.
   */
  private void configureInsets() {
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener(
          (view, insets) -> {
            android.graphics.Insets bars = insets.getInsets(
                android.view.WindowInsets.Type.systemBars()
                | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets keyboard =
                insets.getInsets(
                    android.view.WindowInsets.Type.ime());
            view.setPadding(
                bars.left, bars.top, bars.right,
                Math.max(bars.bottom, keyboard.bottom));
            return new android.view.WindowInsets.Builder(
                insets)
                .setInsets(
                    android.view.WindowInsets.Type
                        .systemBars()
                    | android.view.WindowInsets.Type
                          .displayCutout()
                    | android.view.WindowInsets.Type.ime(),
                    android.graphics.Insets.NONE)
                .build();
          });
    } else
      root.setFitsSystemWindows(true);
  }

  private boolean phoneNight() {
    return (getResources().getConfiguration().uiMode
               & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Chooses the dark or light Material theme without an action bar from the phone's night flag.
   */
  @SuppressWarnings("deprecation")
  private void setPhoneTheme() {
    setTheme(phoneNight()
            ? android.R.style.Theme_Material_NoActionBar
            : android.R.style.Theme_Material_Light_NoActionBar);
  }

  @SuppressWarnings("deprecation")
  private void applyPhoneTheme() {
    setPhoneTheme();
    boolean night = phoneNight();
    int color = night ? 0xff151b20 : 0xfff4f5f8;
    Window window = getWindow();
    window.setBackgroundDrawable(
        new android.graphics.drawable.ColorDrawable(color));
    root.setBackgroundColor(color);
    if (web != null)
      web.setBackgroundColor(color);
    int scrim = android.view.WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_STATUS
        | android.view.WindowManager.LayoutParams
              .FLAG_TRANSLUCENT_NAVIGATION;
    window.clearFlags(scrim);
    window.addFlags(
        android.view.WindowManager.LayoutParams
            .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    if (Build.VERSION.SDK_INT >= 29) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= 28) {
      window.setNavigationBarDividerColor(0);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      window.setStatusBarColor(0);
      window.setNavigationBarColor(0);
      android.view.WindowInsetsController controller =
          window.getInsetsController();
      if (controller != null) {
        int mask = android.view.WindowInsetsController
                       .APPEARANCE_LIGHT_STATUS_BARS
            | android.view.WindowInsetsController
                  .APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(
            night ? 0 : mask, mask);
      }
    } else {
      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
      int flags = window.getDecorView().getSystemUiVisibility();
      int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
          | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      window.getDecorView().setSystemUiVisibility(
          night ? flags & ~lightBars : flags | lightBars);
    }
    if (refresh != null)
      refresh.setNight(night);
    // A native page built in the other mode is rebuilt; the permissions flag is read first because
    // closeSettings also closes the permissions page.
    if (settingsPage != null && settingsNight != night) {
      boolean reopenPermissions = permissionsPage != null;
      closeSettings();
      menu();
      if (reopenPermissions)
        showPhonePermissions();
    } else if (permissionsPage != null
        && permissionsNight != night) {
      closePhonePermissions();
      showPhonePermissions();
    }
    root.requestApplyInsets();
  }

  /**
   * Unhides the page's native settings and permissions links, only in the top frame of the
   * expected origin. A window key makes the observer install once per document; later calls just
   * rerun show. A link is touched only if it is an anchor whose href equals the expected URL; DOM
   * changes and page-change events are batched into one animation frame.
   */
  private void revealNativeSettings() {
    if (!trusted())
      return;
    String script = "(()=>{if(top!==window||location.origin!=="
        + "'https://app.example')return;const key='__belraviaNativeSettings271"
        + "';if(window[key]){window[key]();return;}let queued=false;const show="
        + "()=>{queued=false;document.querySelectorAll("
        + "'[data-belravia-native-settings],[data-belravia-native-permissions]')"
        + ".forEach(a=>{const expected=a.hasAttribute('data-belravia-native-permi"
        + "ssions')?" + JSONObject.quote(PERMISSIONS_URL) + ":"
        + JSONObject.quote(SETTINGS_URL) + ";if(a.tagName!=='A'||a.href!=="
        + "expected)return;if(a.hidden)a.hidden=false;"
        + "if(a.style.display==='none')a.style.removeProperty('display');});};"
        + "const schedule=()=>{if(!queued){queued=true;requestAnimationFrame(sh"
        + "ow);}};new MutationObserver(schedule).observe(document,{childList:tr"
        + "ue,subtree:true});window[key]=show;document.addEventListener("
        + "'svoyi:pagechange',schedule);show();})()";
    web.evaluateJavascript(script, null);
  }

  /**
   * Maps each requested resource to a runtime permission, video to CAMERA and any other to
   * RECORD_AUDIO, and asks only for those not yet held; the system answer returns through
   * onRequestPermissionsResult as MEDIA. A request from a stale document is denied.
   */
  private void requestMedia() {
    if (media != null && current(mediaGeneration)) {
      ArrayList<String> needed = new ArrayList<>();
      for (String resource : media.getResources()) {
        String permission = resource.equals(
                                PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            ? Manifest.permission.CAMERA
            : Manifest.permission.RECORD_AUDIO;
        if (!granted(permission))
          needed.add(permission);
      }
      if (needed.isEmpty())
        finishMedia();
      else
        requestPermissions(needed.toArray(new String[0]), MEDIA);
    } else
      denyMedia();
  }

  /**
   * Clears the field before answering so a request is answered once. It grants only the resources
   * whose permission is now held: asking for video and audio with only CAMERA granted grants video
   * alone; with neither, it denies.
   */
  private void finishMedia() {
    PermissionRequest request = media;
    media = null;
    if (request == null)
      return;
    if (!current(mediaGeneration)
        || !SharedPolicy.trusted(request.getOrigin().toString())) {
      request.deny();
      return;
    }
    ArrayList<String> approved = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
          && granted(Manifest.permission.CAMERA))
        approved.add(resource);
      if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
          && granted(Manifest.permission.RECORD_AUDIO))
        approved.add(resource);
    }
    if (approved.isEmpty())
      request.deny();
    else
      request.grant(approved.toArray(new String[0]));
  }

  private void denyMedia() {
    PermissionRequest request = media;
    media = null;
    if (request != null)
      request.deny();
  }

  /**
   * Clears the pending state first, then answers with retain false so WebView does not remember
   * the choice. Location is allowed only if the system allowed it and the policy accepts the
   * current document, trusted origin and granted permissions.
   */
  private void finishGeo(boolean systemAllowed) {
    GeolocationPermissions.Callback callback = geo;
    String origin = geoOrigin;
    geo = null;
    geoOrigin = null;
    if (callback != null) {
      callback.invoke(origin,
          systemAllowed
              && SharedPermissionPolicy.allowLocation(
                  current(geoGeneration),
                  SharedPolicy.trusted(origin),
                  granted(
                      Manifest.permission.ACCESS_COARSE_LOCATION),
                  granted(
                      Manifest.permission.ACCESS_FINE_LOCATION)),
          false);
    }
  }

  /**
   * Creates a uniquely named JPEG file in the capture provider's directory and passes its content
   * URI to the camera app with read and write grants; ClipData carries the URI so the grant
   * applies to the output. Any failure ends the chooser with no files and shows a toast.
   */
  private void camera() {
    if (files == null || !current(fileGeneration)) {
      finishFiles(null);
      return;
    }
    try {
      java.io.File directory =
          NativeMailCaptureProvider.directory(this);
      if (!directory.isDirectory() && !directory.mkdirs())
        throw new IllegalStateException();
      captureFile =
          new File(directory, "photo-" + java.util.UUID.randomUUID()
              .toString().replace("-", "") + ".jpg");
      capture = NativeMailCaptureProvider.uri(this, captureFile);
      Intent intent =
          new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
              .putExtra(MediaStore.EXTRA_OUTPUT, capture)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.setClipData(android.content.ClipData.newRawUri(
          "Фото", capture));
      startActivityForResult(intent, PICK);
    } catch (Exception error) {
      finishFiles(null);
      toast("Камера недоступна. Спробуйте вибрати готовий файл.");
    }
  }

  /**
   * The callback is cleared before it is called, so it can only be answered once. URI grants are
   * revoked, and the camera file is deleted only when nothing was returned.
   */
  private void finishFiles(Uri[] selected) {
    ValueCallback<Uri[]> callback = files;
    files = null;
    if (callback != null)
      callback.onReceiveValue(selected);
    if (capture != null)
      revokeUriPermission(
          capture,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (selected == null && captureFile != null)
      captureFile.delete();
    capture = null;
    captureFile = null;
  }

  /**
   * Handles both camera and picker results. A non-empty captured file wins; otherwise clip data is
   * read up to 16 items, or the single data URI. Picking 20 files returns the first 16. Any null
   * or non-content URI rejects the whole selection, and an empty selection returns null.
   */
  @Override protected void onActivityResult(
      int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != PICK)
      return;
    Uri[] results = null;
    if (result == RESULT_OK && current(fileGeneration)) {
      ArrayList<Uri> selected = new ArrayList<>();
      if (capture != null && captureFile != null
          && captureFile.length() > 0)
        selected.add(capture);
      else if (data != null) {
        if (data.getClipData() != null)
          for (int i = 0;
               i < Math.min(16, data.getClipData().getItemCount());
               i++)
            selected.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null)
          selected.add(data.getData());
      }
        for (Uri uri : selected)
          if (uri == null || !"content".equals(uri.getScheme())) {
            finishFiles(null);
            return;
          }
        results = selected.isEmpty()
            ? results
            : selected.toArray(new Uri[0]);
    }
    finishFiles(results);
  }

  /**
   * Onboarding, the permissions page and push see every result first; the request code then
   * decides which web request is finished. Location counts as allowed when either coarse or fine
   * permission is held.
   */
  @Override public void onRequestPermissionsResult(
      int code, String[] names, int[] grants) {
    super.onRequestPermissionsResult(code, names, grants);
    SharedPermissions
        .onRequestPermissionsResult(this, code, names, grants);
    if (permissionsPage != null)
      permissionsPage.refresh();
    if (push != null)
      push.permissionsChanged();
    if (code == MEDIA)
      finishMedia();
    else if (code == GEO)
      finishGeo(
          granted(Manifest.permission.ACCESS_COARSE_LOCATION)
          || granted(Manifest.permission.ACCESS_FINE_LOCATION));
    else if (code == CAMERA) {
      if (granted(Manifest.permission.CAMERA))
        camera();
      else
        finishFiles(null);
    }
  }

  /**
   * Answers every pending web request negatively so no WebView callback is left waiting.
   */
  private void cancelSensitiveRequests() {
    denyMedia();
    finishGeo(false);
    finishFiles(null);
  }

  /**
   * Removes the fullscreen view and restores the refresh layout, visible and enabled only if no
   * native page is open. The flags are cleared and the theme reapplied before the page's callback
   * is told the view is gone.
   */
  private void hideFull() {
    if (full != null) {
      root.removeView(full);
      full = null;
      if (refresh != null) {
        refresh.setVisibility(
            settingsPage == null && permissionsPage == null
                ? View.VISIBLE
                : View.INVISIBLE);
        refresh.setEnabled(resumed
            && settingsPage == null && permissionsPage == null
            && web != null && !destroyed);
      }
      getWindow().clearFlags(
          android.view.WindowManager.LayoutParams
              .FLAG_FULLSCREEN
          | android.view.WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
      applyPhoneTheme();
      WebChromeClient.CustomViewCallback callback =
          fullCallback;
      fullCallback = null;
      if (callback != null)
        callback.onCustomViewHidden();
    }
  }

  /**
   * Only links SharedPolicy accepts as external are offered. The dialog shows the host, or the
   * scheme when there is none, as with mailto links. The link opens as a browsable VIEW intent,
   * and a missing handler gives a toast.
   */
  private void external(String url) {
    if (!SharedPolicy.external(url)) {
      toast("Цей тип посилання не підтримується.");
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Відкрити зовнішнє посилання?")
        .setMessage(Uri.parse(url).getHost() != null
                ? Uri.parse(url).getHost()
                : Uri.parse(url).getScheme())
        .setPositiveButton("Відкрити", (ignored, choice) -> {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                               Uri.parse(url))
                              .addCategory(
                                  Intent.CATEGORY_BROWSABLE));
          } catch (Exception error) {
            toast("Немає застосунку для цього посилання.");
          }
        })
        .setNegativeButton("Скасувати", null)
        .show();
  }

  /**
   * remove returns false for a popup already handled, so the timeout and the post after a target
   * do not destroy it twice.
   */
  private void destroyPopup(WebView popup) {
    if (popups.remove(popup)) {
      popup.stopLoading();
      popup.destroy();
    }
  }

  /**
   * Loads a trusted URL into the main view only from a trusted page, after the user accepts losing
   * unsaved fields.
   */
  private void confirmRoute(String url) {
    if (!trusted() || !SharedPolicy.trusted(url))
      return;
    new AlertDialog.Builder(this)
        .setMessage("Відкрити посилання тут? Незбережені "
            + "поля поточної сторінки можуть бути втрачені.")
        .setPositiveButton("Відкрити", (ignored, choice) -> {
          if (web != null)
            web.loadUrl(url);
        })
        .setNegativeButton("Залишитися", null)
        .show();
  }

  /**
   * Guesses a file name and replaces path separators, reserved characters and control characters
   * with underscores. Names over 120 characters show only their last 120, so the extension stays
   * visible. On confirmation the document must still be current, and the URL then goes to
   * external.
   */
  private void download(String url, String disposition, String mime) {
    if (!trusted() || !SharedPolicy.trusted(url)) {
      toast("Завантаження підтримується лише із захищеного "
          + "сайту Своїх.");
      return;
    }
    String name = URLUtil.guessFileName(url, disposition, mime);
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    String visibleName = name.length() > 120
            ? name.substring(name.length() - 120)
            : name;
    int captured = generation;
    new AlertDialog.Builder(this)
        .setTitle("Зберегти файл?")
        .setMessage(visibleName)
        .setPositiveButton("Завантажити", (ignored, choice) -> {
          if (!current(captured))
            return;
          external(url);
        })
        .setNegativeButton("Скасувати", null)
        .show();
  }

  /**
   * Returns the installed version name, or a placeholder text if the package lookup throws.
   */
  private String version() {
    try {
      return getPackageManager()
          .getPackageInfo(getPackageName(), 0)
          .versionName;
    } catch (Exception error) {
      return "невідомо";
    }
  }

  /**
   * Builds a status text from app, system, WebView, network, permission and push details and shows
   * it at once with a waiting line. On a trusted page it then asks the page about its panels and
   * replaces the text, only if the dialog is still shown and the document unchanged.
   */
  private void diagnostics() {
    String webVersion =
        WebView.getCurrentWebViewPackage() != null
        ? WebView.getCurrentWebViewPackage().versionName
        : "невідомо";
    boolean online = false;
    try {
      android.net.ConnectivityManager manager =
          (android.net.ConnectivityManager)getSystemService(
              Context.CONNECTIVITY_SERVICE);
      android.net.NetworkCapabilities capabilities =
          manager.getNetworkCapabilities(
              manager.getActiveNetwork());
      // Online means the active network has a validated capability; any exception leaves it false.
      online =
          capabilities != null
          && capabilities.hasCapability(
              android.net.NetworkCapabilities
                  .NET_CAPABILITY_VALIDATED);
    } catch (Exception ignored) {
    }
    StringBuilder message =
        new StringBuilder("Свої ").append(version())
            .append("\nAndroid ")
            .append(Build.VERSION.RELEASE)
            .append(" · ")
            .append(Build.MANUFACTURER)
            .append(" ")
            .append(Build.MODEL)
            .append("\nWebView ")
            .append(webVersion)
            .append("\nІнтернет: ")
            .append(online ? "доступний" : "не підтверджено")
            .append("\nКамера: ")
            .append(granted(Manifest.permission.CAMERA)
                    ? "дозволено"
                    : "не надано")
            .append("\nМікрофон: ")
            .append(granted(Manifest.permission.RECORD_AUDIO)
                    ? "дозволено"
                    : "не надано")
            .append("\nГеолокація: ")
            .append(granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || granted(
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    ? "дозволено"
                    : "не надано")
            .append("\n\nСповіщення: ")
            .append(push == null
                    ? "перевіряємо"
                    : push.status())
            .append(".\n")
            .append(SharedPush.diagnostics(this));
    TextView details = new TextView(this);
    details.setText(message.toString()
        + "\n\nПеревіряємо панелі сайту…");
    details.setTextSize(15);
    details.setTextIsSelectable(true);
    int horizontal = dp(20);
    int vertical = dp(12);
    details.setPadding(
        horizontal, vertical, horizontal, vertical);
    ScrollView scroller = new ScrollView(this);
    scroller.setVerticalScrollBarEnabled(true);
    scroller.addView(details);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Scroll area height is min(420 dp, half the screen) but at least 180 dp; with density 3 and a
    // 2400 px screen that is min(1260, 1200) = 1200, then max(540, 1200) = 1200.
    int maximumHeight =
        Math.min(dp(420),
            getResources().getDisplayMetrics().heightPixels / 2);
    content.addView(scroller, new LinearLayout.LayoutParams(-1,
        Math.max(dp(180), maximumHeight)));
    final AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("Стан застосунку")
            .setView(content)
            .setPositiveButton("Готово", null)
            .setNegativeButton("Тест Android",
                (ignored, choice)
                    -> toast(SharedPush.localTest(this)
                            ? "Надіслано місцеве тестове "
                                + "сповіщення Android. Це "
                                + "не тест сервера."
                            : "Android не дозволив тестове "
                                + "сповіщення. Перевірте "
                                + "канал повідомлень."))
            .setNeutralButton("Дозволи Android",
                (ignored, choice) -> SharedPermissions.show(this))
            .show();
    if (!trusted()) {
      details.setText(message.toString()
          + "\n\nСторінка сайту ще не завантажилась.");
      return;
    }
    final int capturedGeneration = generation;
    // The script returns its data already stringified, so the callback value is a JSON string
    // containing JSON text.
    String script = "JSON.stringify((()=>{"
        + "const inspect=s=>{const n=document.querySelector(s);if(!n)return "
        + "{present:false,visible:false};const r=n.getBoundingClientRect(),c=g"
        + "etComputedStyle(n);return {present:true,"
        + "visible:c.display!=='none'&&c.visibility!=='hidden'&&r.width>0&&r."
        + "height>0&&r.bottom>0&&r.top<innerHeight};};"
        + "return {member:document.body.classList.contains('member-user'),"
        + "width:innerWidth,height:innerHeight,"
        + "bottom:inspect('.r44-bottom,.app-bottom-nav'),"
        + "side:inspect('#r44Sidebar,#appShellMenu,#siteNav')};})())";
    web.evaluateJavascript(script, value -> {
      if (!dialog.isShowing() || !current(capturedGeneration))
        return;
      try {
        // The first decode gives the inner JSON text and the second parses it; a non-string value
        // fails the cast and lands in the catch.
        JSONObject shell =
            new JSONObject((String) new JSONTokener(value).nextValue());
        JSONObject bottom = shell.optJSONObject("bottom");
        JSONObject side = shell.optJSONObject("side");
        StringBuilder shellText =
            new StringBuilder("\n\nСайт: ")
                .append(shell.optBoolean("member")
                        ? "вхід виконано"
                        : "гостьовий режим")
                .append("\nОбласть сторінки: ")
                .append(shell.optInt("width"))
                .append(" × ")
                .append(shell.optInt("height"))
                .append("\nНижня панель: ")
                .append(panelState(bottom))
                .append("\nБічне меню: ")
                .append(panelState(side));
        // A signed-in page missing either panel gets an extra note that the site has not yet
        // updated its shell after sign-in.
        if (shell.optBoolean("member")
            && ((bottom != null && !bottom.optBoolean("present"))
                || (side != null && !side.optBoolean("present")))) {
          shellText.append("\nСайт ще не оновив оболонку після "
              + "входу.");
        }
        details.setText(message.toString() + shellText.toString());
      } catch (Exception error) {
        details.setText(message.toString()
            + "\n\nСтан панелей поки недоступний.");
      }
    });
  }

  /**
   * A null or absent panel, a visible one, and one present but hidden each map to their own text.
   */
  private static String panelState(JSONObject state) {
    if (state == null || !state.optBoolean("present"))
      return "сайт не передав";
    if (state.optBoolean("visible"))
      return "видима";
    return "є на сторінці, зараз згорнута / прихована";
  }

  /**
   * Opens only when no native page or fullscreen view is shown. It cancels any pull check, hides
   * the refresh layout and the WebView from accessibility, closes the keyboard and records the
   * night mode the page is built with.
   */
  private void menu() {
    if (destroyed || web == null || settingsPage != null
        || permissionsPage != null || full != null)
      return;
    cancelRefreshCandidate();
    refresh.cancelGesture();
    refresh.setEnabled(false);
    refresh.setVisibility(View.INVISIBLE);
    web.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    android.view.inputmethod.InputMethodManager keyboard =
        (android.view.inputmethod.InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE);
    if (keyboard != null) {
      keyboard.hideSoftInputFromWindow(web.getWindowToken(), 0);
    }
    settingsNight = phoneNight();
    // Actions that load another section close the page first and then ask before loading; refresh
    // closes and confirms; browser hands the current URL to external only from a trusted page.
    settingsPage = new SharedSettingsPage(this,
        settingsNight, version(),
        new SharedSettingsPage.Actions() {
          public void closed() {
            closeSettings();
          }

          public void permissions() {
            SharedPermissions.show(SharedScreen.this);
          }

          public void panels() {
            closeSettings();
            confirmRoute(
                "https://app.example/?p=profile&section=panel");
          }

          public void center() {
            closeSettings();
            confirmRoute(
                "https://app.example/?p=profile&section=app");
          }

          public void diagnostics() {
            SharedScreen.this.diagnostics();
          }

          public void updates() {
            if (appUpdate != null)
              appUpdate.checkNow();
          }

          public void refresh() {
            closeSettings();
            confirmRefresh();
          }

          public void browser() {
            if (SharedScreen.this.trusted())
              SharedScreen.this.external(web.getUrl());
          }
        });
    root.addView(settingsPage, new FrameLayout.LayoutParams(-1, -1));
    settingsPage.requestFocus();
  }

  /**
   * Always closes the permissions page first, even with no settings page, then restores the
   * WebView to accessibility and the refresh layout unless fullscreen is shown.
   */
  private void closeSettings() {
    closePhonePermissions();
    if (settingsPage == null)
      return;
    root.removeView(settingsPage);
    settingsPage = null;
    if (web != null) {
      web.setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
    if (refresh != null) {
      refresh.setVisibility(full == null
              ? View.VISIBLE
              : View.INVISIBLE);
      refresh.setEnabled(resumed && full == null
          && web != null && !destroyed);
    }
  }

  /**
   * A second request only refreshes the open page. An open settings page is hidden and removed
   * from accessibility rather than closed, so closing the permissions page returns to it.
   */
  @Override public void showPhonePermissions() {
    if (destroyed || web == null || full != null)
      return;
    if (permissionsPage != null) {
      permissionsPage.refresh();
      return;
    }
    cancelRefreshCandidate();
    if (refresh != null) {
      refresh.cancelGesture();
      refresh.setEnabled(false);
      refresh.setVisibility(View.INVISIBLE);
    }
    web.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    android.view.inputmethod.InputMethodManager keyboard =
        (android.view.inputmethod.InputMethodManager)getSystemService(
            INPUT_METHOD_SERVICE);
    if (keyboard != null) {
      keyboard.hideSoftInputFromWindow(web.getWindowToken(), 0);
    }
    if (settingsPage != null) {
      settingsPage.setVisibility(View.INVISIBLE);
      settingsPage.setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    permissionsNight = phoneNight();
    permissionsPage = new SharedPermissionsPage(
        this, permissionsNight,
        () -> closePhonePermissions());
    root.addView(permissionsPage,
        new FrameLayout.LayoutParams(-1, -1));
    permissionsPage.requestFocus();
  }

  /**
   * With the settings page still underneath, focus returns to it and the WebView stays hidden;
   * only without it are the WebView and refresh layout restored.
   */
  private void closePhonePermissions() {
    if (permissionsPage == null)
      return;
    root.removeView(permissionsPage);
    permissionsPage = null;
    if (settingsPage != null) {
      settingsPage.setVisibility(View.VISIBLE);
      settingsPage.setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      settingsPage.requestFocus();
      return;
    }
    if (web != null) {
      web.setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
    if (refresh != null) {
      refresh.setVisibility(full == null
              ? View.VISIBLE
              : View.INVISIBLE);
      refresh.setEnabled(resumed && full == null
          && web != null && !destroyed);
    }
  }

  /**
   * Snapshots view, document and URL, asks the user, then runs the guard with a two-second limit.
   * "ok" or "dirty" reloads, since the user has already accepted losing fields; "call" and other
   * answers show a toast. Any change in between drops the reply silently.
   */
  private void confirmRefresh() {
    WebView target = web;
    if (target == null)
      return;
    int capturedGeneration = generation;
    String expectedUrl = target.getUrl();
    new AlertDialog.Builder(this)
        .setTitle("Оновити сторінку?")
        .setMessage("Незбережені поля можуть бути втрачені.")
        .setPositiveButton("Оновити", (ignored, choice) -> {
          if (destroyed || !resumed || web != target
              || generation != capturedGeneration || !trusted()
              || !Objects.equals(expectedUrl, web.getUrl()))
            return;
          if (pageLoading || refreshScript == null) {
            toast("Дочекайтеся завершення поточної дії й "
                + "повторіть оновлення.");
            return;
          }
          long deadline = SystemClock.elapsedRealtime() + 2000L;
          try {
            JSONObject options = new JSONObject()
                                     .put("navigation", true)
                                     .put("expectedUrl", expectedUrl);
            target.evaluateJavascript(
                guardedRefreshScript(options), result -> {
                  if (destroyed || !resumed || web != target
                      || generation != capturedGeneration
                      || !trusted()
                      || !Objects.equals(
                          expectedUrl, web.getUrl())
                      || SystemClock.elapsedRealtime() > deadline)
                    return;
                  if ("\"ok\"".equals(result)
                      || "\"dirty\"".equals(result))
                    target.reload();
                  else if ("\"call\"".equals(result))
                    toast("Сторінка не оновлюється під час "
                        + "дзвінка.");
                  else
                    toast("Дочекайтеся завершення збереження або "
                        + "поточної дії.");
                });
          } catch (Exception error) {
            toast("Не вдалося перевірити стан сторінки. "
                + "Спробуйте ще раз.");
          }
        })
        .setNegativeButton("Залишитися", null)
        .show();
  }

  /**
   * Pull checks need a resumed, trusted, loaded page, the guard script, no overlay, no pending web
   * request and no pending call handoff.
   */
  private boolean canCheckRefresh() {
    return !destroyed && resumed && trusted() && full == null
        && settingsPage == null && permissionsPage == null
        && !pageLoading && refreshScript != null
        && media == null && files == null && geo == null
        && (callHandoff == null
            || !callHandoff.pending());
  }

  /**
   * Always calls back with a string, using "page" whenever checking is not possible, the reply
   * arrives for another document, URL or request token, or the value does not decode to a string.
   * With start set, the touch position is sent as fractions of the view.
   */
  private void checkRefresh(boolean start,
      float xFraction, float yFraction,
      android.webkit.ValueCallback<String> callback) {
    if (!canCheckRefresh()) {
      callback.onReceiveValue("page");
      return;
    }
    int capturedGeneration = generation;
    int capturedRequest = refreshRequest;
    String expectedUrl = web.getUrl();
    try {
      JSONObject options = new JSONObject()
                               .put("point", start)
                               .put("xFraction", xFraction)
                               .put("yFraction", yFraction)
                               .put("expectedUrl", expectedUrl);
      web.evaluateJavascript(
          guardedRefreshScript(options), result -> {
            if (!canCheckRefresh()
                || generation != capturedGeneration
                || refreshRequest != capturedRequest
                || !Objects.equals(expectedUrl, web.getUrl())) {
              callback.onReceiveValue("page");
              return;
            }
            try {
              Object value =
                  new JSONTokener(result).nextValue();
              callback.onReceiveValue(
                  value instanceof String ? (String)value : "page");
            } catch (Exception error) {
              callback.onReceiveValue("page");
            }
          });
    } catch (Exception error) {
      callback.onReceiveValue("page");
    }
  }

  /**
   * Starts one check at a time under a new request token. An "ok" that still passes
   * canCheckRefresh marks the page as loading and reloads; other answers end the spinner, with
   * toasts for "dirty" and "call".
   */
  private void pullRefresh() {
    if (refreshPending || !canCheckRefresh()) {
      if (refresh != null)
        refresh.finish();
      return;
    }
    refreshPending = true;
    int request = ++refreshRequest;
    checkRefresh(false, 0f, 0f, result -> {
      if (request != refreshRequest)
        return;
      refreshPending = false;
      if ("ok".equals(result) && canCheckRefresh()) {
        pageLoading = true;
        refresh.setLoading(true);
        web.reload();
      } else {
        refresh.finish();
        if ("dirty".equals(result))
          toast("Спочатку збережіть або надішліть введений "
              + "текст і вкладення.");
        else if ("call".equals(result))
          toast("Сторінка не оновлюється під час дзвінка.");
      }
    });
    // If no reply has come 1500 ms later, the check is abandoned and the token bumped, so a late
    // reply is ignored.
    root.postDelayed(() -> {
      if (!destroyed && request == refreshRequest && refreshPending) {
        refreshPending = false;
        refreshRequest++;
        refresh.finish();
      }
    }, 1500L);
  }

  /**
   * Voids any pending pull check; a spinner shown for a check that has not reloaded is finished,
   * otherwise only the gesture is cancelled.
   */
  private void cancelRefreshCandidate() {
    refreshRequest++;
    if (refresh != null) {
      if (refreshPending && !pageLoading)
        refresh.finish();
      else
        refresh.cancelGesture();
    }
    refreshPending = false;
  }

  /**
   * Ends loading and any pull check and stops the spinner; called on page finish, errors, blocked
   * loads and refused unloads.
   */
  private void finishRefresh() {
    pageLoading = false;
    refreshPending = false;
    refreshRequest++;
    if (refresh != null)
      refresh.finish();
  }

  /**
   * Adds the app menu item only when the long press hit nothing with a known type, such as blank
   * page space, so link and image presses get WebView's own behaviour.
   */
  @Override public void onCreateContextMenu(
      ContextMenu menu, android.view.View view,
      ContextMenu.ContextMenuInfo info) {
    super.onCreateContextMenu(menu, view, info);
    if (web == null || web.getHitTestResult() == null
        || web.getHitTestResult().getType()
            != WebView.HitTestResult.UNKNOWN_TYPE) {
      return;
    }
    menu.add("Меню застосунку Своїх")
        .setOnMenuItemClickListener(item -> {
          menu();
          return true;
        });
  }

  @Override public boolean onKeyUp(int key, KeyEvent event) {
    if (key == KeyEvent.KEYCODE_MENU) {
      menu();
      return true;
    }
    return super.onKeyUp(key, event);
  }

  /**
   * setIntent comes first so later getIntent calls see this intent. Open native pages, pull checks
   * and any earlier push target are dropped. A call handoff intent is handled and returns; a push
   * intent becomes the new target; a plain link opens after confirmation unless it is already the
   * current URL.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (web == null)
      return;
    cancelRefreshCandidate();
    closeSettings();
    clearPushTarget();
    if (callHandoff != null) {
      callHandoff.reset();
      if (callHandoff.capture(intent)) {
        callHandoff.readyDocument();
        if (callHandoff.pending()) {
          if (push != null)
            push.resume();
          if (!pageLoading)
            callHandoff.beginWebVerification();
        }
        return;
      }
    }
    if (intent.hasExtra("sharedPushAccount")) {
      capturePushTarget(intent);
      // No page load follows this intent, so the target is tied to the document already shown and
      // must be verified there.
      pendingPushDocument = generation;
      if (push != null) {
        push.resume();
        push.freshProof();
      }
      return;
    }
    String route = intentRoute(intent);
    if (intent.getData() == null
        || intent.hasExtra("notificationAccount")
        || route.equals(web.getUrl())) return;
    new AlertDialog.Builder(this)
        .setMessage("Відкрити посилання? Незбережені поля "
            + "поточної сторінки можуть бути втрачені.")
        .setPositiveButton("Відкрити", (ignored, choice)
            -> web.loadUrl(route))
        .setNegativeButton("Залишитися", null).show();
  }

  /**
   * Bumping the navigation token also voids any notification navigation check already in flight.
   */
  private void clearPushTarget() {
    pendingPushRoute = null;
    pendingPushAccount = 0;
    pendingPushDocument = -1;
    pushNavigationRequest++;
  }

  /**
   * Accepts a target only when the intent's account and installation match the current push
   * binding. Under the push lock, the opened event is dismissed if it matches this account,
   * installation and route and is not a call. A non-numeric account or any other failure clears
   * the target.
   */
  private void capturePushTarget(Intent intent) {
    if (intent == null || !intent.hasExtra("sharedPushAccount"))
      return;
    String account =
        intent.getStringExtra("sharedPushAccount");
    String installation =
        intent.getStringExtra("sharedPushInstallation");
    if (account == null || installation == null
        || !SharedPush.matches(this, account, installation))
      return;
    try {
      pendingPushAccount = Long.parseLong(account);
      pendingPushRoute = SharedPolicy.notificationRoute(
          intent.getDataString());
      pendingPushDocument = -1;
      synchronized (SharedPush.LOCK) {
        SharedPushEvents.Event opened = SharedPushEvents.getValid(
            this,
            intent.getStringExtra("sharedDismissEventKey"));
        if (opened != null
            && opened.recipient == pendingPushAccount
            && opened.installation.equals(installation)
            && opened.targetUrl.equals(pendingPushRoute)
            && !"call".equals(opened.kind))
          SharedPushEvents.dismiss(this, opened.key);
      }
    } catch (Exception error) {
      clearPushTarget();
    }
  }

  /**
   * Runs once per target: the target is cleared before any outcome. It proceeds only for a
   * non-zero matching account verified in the document it was assigned to; account 0 shows a
   * sign-in hint. Nothing happens when the page is already at the route.
   */
  private void verifiedPushTarget(long account) {
    String route = pendingPushRoute;
    if (route == null)
      return;
    boolean sameDocument =
        account > 0 && account == pendingPushAccount
        && pendingPushDocument == generation
        && trusted();
    clearPushTarget();
    if (!sameDocument) {
      if (account == 0)
        toast("Увійдіть у відповідний акаунт, щоб "
            + "відкрити сповіщення.");
      return;
    }
    int captured = generation;
    long snapshotGeneration = SharedPush.generation(this);
    String expectedUrl = web.getUrl();
    int request = pushNavigationRequest;
    if (route.equals(expectedUrl))
      return;
    checkPushNavigation(route, account, captured,
        snapshotGeneration, expectedUrl, request, false);
  }

  /**
   * A notification navigation stays valid only while the page, document, URL, request token and
   * push binding all match what was captured.
   */
  private boolean currentPushNavigation(long account,
      int capturedGeneration, long capturedPushGeneration,
      String expectedUrl, int request) {
    return !destroyed && resumed && trusted() && !pageLoading
        && refreshScript != null
        && generation == capturedGeneration
        && pushNavigationRequest == request
        && Objects.equals(expectedUrl, web.getUrl())
        && SharedPush.generation(this)
               == capturedPushGeneration
        && SharedPush.bound(this)
        && SharedPush.account(this) == account;
  }

  /**
   * A conversation counts as observable only when the page is trusted, focused and actually shown
   * with no overlay, and the push binding still matches the event's account, generation and
   * installation.
   */
  private boolean canObserveConversation(
      SharedPushEvents.Event snapshot) {
    return !destroyed && resumed && !pageLoading && trusted()
        && conversationScript != null && hasWindowFocus()
        && full == null && settingsPage == null
        && permissionsPage == null && media == null
        && files == null && geo == null && web.isShown()
        && web.getWindowVisibility() == View.VISIBLE
        && SharedPush.bound(this)
        && SharedPush.account(this) == snapshot.recipient
        && SharedPush.generation(this)
               == snapshot.bindingGeneration
        && SharedPush.installation(this)
               .equals(snapshot.installation);
  }

  /**
   * Only "message" events are checked. The conversation script gets the event's account, thread
   * type and id; the answer is true only if the script returns true and every condition still
   * holds for the same document and URL when it replies.
   */
  private void checkVisibleConversation(
      SharedPushEvents.Event snapshot,
      android.webkit.ValueCallback<Boolean> callback) {
    if (!"message".equals(snapshot.kind)
        || !canObserveConversation(snapshot)) {
      callback.onReceiveValue(false);
      return;
    }
    final int capturedGeneration = generation;
    final String expectedUrl = web.getUrl();
    try {
      JSONObject options = new JSONObject()
               .put("account",
                   Long.toString(snapshot.recipient))
               .put("threadType", snapshot.threadType)
               .put("threadId",
                   Long.toString(snapshot.threadId))
               .put("expectedUrl", expectedUrl);
      web.evaluateJavascript(conversationScript
                  + "(" + options.toString() + ");",
              result -> callback.onReceiveValue(
                  "true".equals(result)
                  && canObserveConversation(snapshot)
                  && generation == capturedGeneration
                  && Objects.equals(
                      expectedUrl, web.getUrl())));
    } catch (RuntimeException | JSONException error) {
      callback.onReceiveValue(false);
    }
  }

  /**
   * Checks call state and overlays, then runs the guard with a two-second limit. "ok" navigates;
   * "dirty" asks the user, and accepting re-enters with the final flag set, so every check runs
   * again and "dirty" is then accepted. "call" and other answers only show a toast.
   */
  private void checkPushNavigation(String route,
      long account, int capturedGeneration,
      long capturedPushGeneration, String expectedUrl,
      int request, boolean callConfirmed) {
    if (!currentPushNavigation(account,
            capturedGeneration, capturedPushGeneration,
            expectedUrl, request)) return;
    if ((callAudio != null && callAudio.isCallActive())
        || (callHandoff != null && callHandoff.pending())) {
      toast("Завершіть дзвінок, щоб перейти до сповіщення.");
      return;
    }
    if (full != null || settingsPage != null
        || permissionsPage != null || media != null
        || files != null || geo != null) {
      toast("Завершіть поточну дію, щоб відкрити сповіщення.");
      return;
    }
    final long deadline = SystemClock.elapsedRealtime() + 2000L;
    try {
      JSONObject options = new JSONObject()
                               .put("navigation", true)
                               .put("expectedUrl", expectedUrl);
      web.evaluateJavascript(
          guardedRefreshScript(options), result -> {
            if (!currentPushNavigation(account,
                    capturedGeneration,
                    capturedPushGeneration,
                    expectedUrl, request)
                || SystemClock.elapsedRealtime() > deadline)
              return;
            if (callAudio != null && callAudio.isCallActive()
                || callHandoff != null && callHandoff.pending()) {
              toast("Завершіть дзвінок, щоб перейти до "
                  + "сповіщення.");
              return;
            }
            if (full != null || settingsPage != null
                || permissionsPage != null || media != null
                || files != null || geo != null)
              return;
            String state = "page";
            try {
              Object value =
                  new JSONTokener(result).nextValue();
              if (value instanceof String)
                state = (String)value;
            } catch (Exception ignored) {
            }
            if ("ok".equals(state)
                || callConfirmed && "dirty".equals(state)) {
              // Bumped before loading so any other check under the same token stops.
              pushNavigationRequest++;
              web.loadUrl(route);
            } else if ("dirty".equals(state)) {
              new AlertDialog.Builder(this)
                  .setTitle("Залишити незбережені зміни?")
                  .setMessage("На сторінці є текст, вкладення "
                      + "або запис, які ще не збережено. "
                      + "Відкрити сповіщення й залишити ці "
                      + "зміни?")
                  .setPositiveButton("Залишити й відкрити",
                      (ignored, choice)
                          -> checkPushNavigation(route,
                              account, capturedGeneration,
                              capturedPushGeneration,
                              expectedUrl, request, true))
                  .setNegativeButton("Залишитися", null).show();
            } else if ("call".equals(state))
              toast("Завершіть дзвінок, щоб перейти до "
                  + "сповіщення.");
            else
              toast("Дочекайтеся завершення завантаження "
                    + "сторінки й відкрийте сповіщення "
                    + "знову.");
          });
    } catch (Exception error) {
      toast("Не вдалося перевірити стан сторінки. "
          + "Відкрийте сповіщення знову.");
    }
  }

  /**
   * Back closes fullscreen, then the permissions page, then settings. On an untrusted page it goes
   * straight to backToPage. Otherwise the page may handle back itself through two scripts, and
   * native back happens only if the second returns false.
   */
  @Override public void onBackPressed() {
    cancelRefreshCandidate();
    if (full != null) {
      hideFull();
      return;
    }
    if (permissionsPage != null) {
      closePhonePermissions();
      return;
    }
    if (settingsPage != null) {
      closeSettings();
      return;
    }
    if (backPending || destroyed || web == null)
      return;
    if (!trusted()) {
      backToPage();
      return;
    }
    final WebView target = web;
    final int capturedGeneration = generation;
    final int capturedRequest = ++backRequest;
    final String expectedUrl = target.getUrl();
    final boolean captured = target.canGoBack();
    backPending = true;
    try {
      // First tags the current document, then lets the page handle back for that same document only.
      String guardedScript = ("(()=>{"
          + "try{"
          + "if(top!==window"
          + "||location.origin!=='https://app.example'"
          + "||location.href!==__SV_EXPECTED_URL__)return null;"
          + "if(typeof document.__belraviaNativeBackDocument!=='string')"
          + "Object.defineProperty(document,"
          + "'__belraviaNativeBackDocument',{value:Date.now().toString(36)"
          + "+Math.random().toString(36).slice(2)});"
          + "return document.__belraviaNativeBackDocument;"
          + "}catch(_){return null;}})()")
          .replace("__SV_EXPECTED_URL__",
              JSONObject.quote(expectedUrl));
      // The first script tags the document with a random id through defineProperty, which leaves
      // it read-only, and returns that id, or null outside the expected frame, origin or URL. A
      // null or non-string answer ends the check without action.
      target.evaluateJavascript(guardedScript, documentValue -> {
        if (!currentBackRequest(target, capturedGeneration,
                expectedUrl, capturedRequest, captured)) {
          // Clears the pending flag only if no newer request has taken over.
          if (capturedRequest == backRequest)
            backPending = false;
          return;
        }
        try {
          Object parsed = new JSONTokener(documentValue).nextValue();
          if (!(parsed instanceof String)) {
            backPending = false;
            return;
          }
          String scriptDocument = (String)parsed;
          // Returns true, meaning the page handled back, on any mismatch of URL or tag and on any
          // exception, so a document change cannot cause a double back. It first presses Escape
          // when a menu, emoji picker or quick panel is open and counts any closed one as handled.
          // In the home editor it then tries the editor's own back API, open dialogs, the inline
          // done button and the busy flag; with history present, it blocks leaving while unsaved
          // changes exist.
          String script = ("(()=>{"
            + "try{"
            + "if(top!==window"
            + "||location.origin!=='https://app.example'"
            + "||!document.body"
            + "||location.href!==__SV_EXPECTED_URL__"
            + "||document.__belraviaNativeBackDocument!==__SV_EXPECTED_DOCUMENT__)return true;"
            + "const state=()=>['r44-menu-open','app-menu-open','classic-nav-open']"
            + ".map(c=>document.body.classList.contains(c))"
            + ".concat([!!document.querySelector('.r44-emoji[open]'),"
            + "!!(document.querySelector('#messageQuickPanel')"
            + "&&!document.querySelector('#messageQuickPanel').hidden)]);"
            + "const before=state();if(before.some(Boolean)){"
            + "document.dispatchEvent(new KeyboardEvent('keydown',"
            + "{key:'Escape',bubbles:true}));const after=state();"
            + "if(before.some((v,i)=>v&&!after[i]))return true;}"
            + "const root=document.getElementById('home-settings79');"
            + "if(root){"
            + "const api=window.svHome79;"
            + "if(api&&typeof api.onHostBack==='function')"
            + "return api.onHostBack({canGoBack:__SV_CAN_GO_BACK__})!==false;"
            + "const dialog=root.querySelector('[data-h121-mode-dialog][open]')"
            + "||root.querySelector('[data-h125-drawer][open]');"
            + "if(dialog){dialog.close();return true;}"
            + "const frame=root.querySelector('[data-h79-frame]');"
            + "const done=frame&&frame.contentDocument&&frame.contentDocument"
            + ".querySelector('[data-h125-inline] [data-h125-done]');"
            + "if(done){done.click();return true;}"
            + "if(root.dataset.h79Busy==='true')return true;"
            + "if(__SV_CAN_GO_BACK__){"
            + "if(api&&typeof api.canLeave==='function')"
            + "return api.canLeave()!==true;"
            + "return root.dataset.h79Dirty!=='false';}}"
          + "return false;}catch(_){return true;}})()")
            .replace("__SV_CAN_GO_BACK__",
                Boolean.toString(captured))
            .replace("__SV_EXPECTED_URL__",
                JSONObject.quote(expectedUrl))
            .replace("__SV_EXPECTED_DOCUMENT__",
                JSONObject.quote(scriptDocument));
          target.evaluateJavascript(
              script, consumed -> {
                if (!currentBackRequest(target, capturedGeneration,
                        expectedUrl, capturedRequest, captured))
                  {
                    if (capturedRequest == backRequest)
                      backPending = false;
                    return;
                  }
                backPending = false;
                // Only a literal false from the page means it did not handle back.
                if ("false".equals(consumed))
                  backToPage();
              });
        } catch (Exception error) {
          if (capturedRequest == backRequest)
            backPending = false;
        }
      });
    } catch (RuntimeException error) {
      if (capturedRequest == backRequest) {
        backPending = false;
        toast("Не вдалося перевірити стан сторінки. "
            + "Спробуйте ще раз.");
      }
    }
  }

  /**
   * Goes back in WebView history when possible; otherwise asks before closing the activity.
   */
  private void backToPage() {
    if (web != null && web.canGoBack()) {
      web.goBack();
      return;
    }
    new AlertDialog.Builder(this)
        .setMessage("Закрити застосунок? Незбережені поля "
            + "можуть бути втрачені.")
        .setPositiveButton("Закрити",
            (ignored, choice) -> finish())
        .setNegativeButton("Залишитися", null)
        .show();
  }

  /**
   * Startup permission prompts wait for a resumed activity without fullscreen, pending web
   * requests, a busy sign-in, an active call or a pending handoff.
   */
  @Override public boolean canRequestStartupPermissions() {
    return !destroyed && resumed
        && (googleSignIn == null || !googleSignIn.busy())
        && full == null && media == null && files == null
        && geo == null
        && (callAudio == null || !callAudio.isCallActive())
        && (callHandoff == null
            || !callHandoff.pending());
  }

  /**
   * Marks the activity resumed before the helpers resume, so their checks of resumed pass; the
   * refresh layout is re-enabled only when no overlay is shown.
   */
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    SharedVisibleConversation.resume(visibleConversationHost);
    applyPhoneTheme();
    if (refresh != null) {
      refresh.setEnabled(full == null && settingsPage == null
          && permissionsPage == null && web != null);
    }
    if (web != null)
      web.onResume();
    if (push != null) push.resume();
    if (callAudio != null) callAudio.resume();
    if (appUpdate != null) appUpdate.resume();
    SharedPermissions.onFirstStart(this);
    if (permissionsPage != null)
      permissionsPage.refresh();
  }

  /**
   * resumed is cleared first, and back, refresh and notification checks are voided, so replies
   * arriving while paused do nothing. Cookies are flushed while pausing.
   */
  @Override protected void onPause() {
    resumed = false;
    cancelBackRequest();
    SharedVisibleConversation.pause(visibleConversationHost);
    pushNavigationRequest++;
    cancelRefreshCandidate();
    if (refresh != null) {
      refresh.cancelGesture();
      refresh.setEnabled(false);
    }
    if (push != null) push.pause();
    if (callAudio != null) callAudio.pause();
    if (appUpdate != null) appUpdate.pause();
    if (web != null) {
      web.onPause();
      android.webkit.CookieManager.getInstance().flush();
    }
    super.onPause();
  }

  /**
   * Records which native page was open so onCreate can reopen it, and saves the WebView history.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putBoolean("nativeSettingsOpen", settingsPage != null);
    state.putBoolean("nativePermissionsOpen", permissionsPage != null);
    if (web != null) web.saveState(state);
    super.onSaveInstanceState(state);
  }

  /**
   * A configuration change cancels any pull gesture and reapplies the theme, which also rebuilds
   * native pages when night mode changed.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    cancelRefreshCandidate();
    if (refresh != null) {
      refresh.cancelGesture();
    }
    applyPhoneTheme();
  }

  /**
   * Losing focus invalidates any cached visible-conversation result.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (!focused) {
      SharedVisibleConversation.invalidate();
    }
  }

  /**
   * destroyed is set first so pending callbacks stop. Helpers are closed, then pending web
   * requests are answered and fullscreen is closed. Popups are destroyed over a copy because
   * destroyPopup changes the list. Finally the WebView is detached, its clients removed and it is
   * destroyed.
   */
  @Override protected void onDestroy() {
    destroyed = true;
    cancelBackRequest();
    if (googleSignIn != null) {
      googleSignIn.close();
    }
    SharedVisibleConversation.pause(visibleConversationHost);
    refreshRequest++;
    refreshPending = false;
    closeSettings();
    if (refresh != null) {
      refresh.finish();
      refresh.setEnabled(false);
    }
    if (callHandoff != null)
      callHandoff.close();
    if (callAudio != null)
      callAudio.close();
    if (appUpdate != null)
      appUpdate.close();
    if (push != null)
      push.close();
    clearPushTarget();
    cancelSensitiveRequests();
    hideFull();
    for (WebView popup : new ArrayList<>(popups))
      destroyPopup(popup);
    if (web != null) {
      if (web.getParent() instanceof ViewGroup)
        ((ViewGroup)web.getParent()).removeView(web);
      web.stopLoading();
      web.setWebChromeClient(null);
      web.setWebViewClient(null);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Routes main-frame navigations, ties page lifecycle events to the generation counter and
   * helpers, and ends loading on errors.
   */
  private final class Client extends WebViewClient {
    /**
     * Subframe loads are allowed only for http and https; other schemes are blocked. For the main
     * frame, sign-in markers and the three native URLs are always swallowed and acted on only
     * under their own conditions. Trusted URLs load in place; other links are offered outside only
     * after a gesture.
     */
    @Override public boolean shouldOverrideUrlLoading(
        WebView view, WebResourceRequest request) {
      String requested = request.getUrl().toString();
      if (!request.isForMainFrame()) {
        String scheme = request.getUrl().getScheme();
        return !"https".equalsIgnoreCase(scheme)
            && !"http".equalsIgnoreCase(scheme);
      }
      if (SharedGoogleSignIn.isMarker(requested)) {
        if (googleSignIn != null)
          googleSignIn.start(requested, request.hasGesture());
        return true;
      }
      if (UPDATES_URL.equals(requested)) {
        if (request.hasGesture() && trusted() && !destroyed
            && appUpdate != null)
          appUpdate.checkNow();
        return true;
      }
      if (SETTINGS_URL.equals(requested)) {
        if (request.hasGesture() && trusted() && !destroyed)
          menu();
        return true;
      }
      if (PERMISSIONS_URL.equals(requested)) {
        if (request.hasGesture() && trusted() && !destroyed)
          SharedPermissions.show(SharedScreen.this);
        return true;
      }
      if (SharedPolicy.trusted(requested))
        return false;
      if (request.hasGesture())
        external(requested);
      return true;
    }

    /**
     * Starts a new document: back and conversation checks are voided before the generation rises.
     * Helpers hear of it after the bump, and pending web requests are cancelled. A URL that is not
     * trusted is stopped at once.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      SharedVisibleConversation.invalidate();
      cancelBackRequest();
      generation++;
      if (googleSignIn != null)
        googleSignIn.pageStarted();
      refreshRequest++;
      refreshPending = false;
      pageLoading = true;
      if (refresh != null)
        refresh.setLoading(true);
      if (callHandoff != null)
        callHandoff.pageStarted();
      if (callAudio != null)
        callAudio.pageStarted();
      // A target captured at launch has document -1 and takes this new generation; if a second
      // page starts before verification, the target is dropped.
      if (pendingPushRoute != null) {
        if (pendingPushDocument == -1)
          pendingPushDocument = generation;
        else
          clearPushTarget();
      }
      if (push != null)
        push.pageStarted();
      cancelSensitiveRequests();
      if (!SharedPolicy.trusted(url)) {
        view.stopLoading();
        finishRefresh();
        toast("Цю адресу не можна відкрити всередині застосунку.");
      }
    }

    /**
     * History changes, including ones that do not start a new page, void back checks and cached
     * conversation state and tell sign-in.
     */
    @Override public void doUpdateVisitedHistory(
        WebView view, String url, boolean reload) {
      if (view == web) {
        cancelBackRequest();
        SharedVisibleConversation.invalidate();
        if (googleSignIn != null)
          googleSignIn.historyChanged();
      }
    }

    /**
     * Loading ends only when the finished URL is the view's current URL, so an earlier step of a
     * redirect does not stop the spinner. Helpers are told only for a trusted page.
     */
    @Override public void onPageFinished(WebView view, String url) {
      if (web == view && Objects.equals(web.getUrl(), url))
        finishRefresh();
      if (SharedPolicy.trusted(url) && trusted()) {
        android.webkit.CookieManager.getInstance().flush();
        revealNativeSettings();
        if (googleSignIn != null)
          googleSignIn.pageFinished();
        if (push != null)
          push.pageFinished();
        if (callHandoff != null)
          callHandoff.beginWebVerification();
        if (callAudio != null)
          callAudio.pageFinished();
      }
    }

    /**
     * Certificate errors are always cancelled, never bypassed.
     */
    @Override public void onReceivedSslError(WebView view,
        SslErrorHandler handler, SslError error) {
      handler.cancel();
      finishRefresh();
      toast("Не вдалося перевірити захищене з’єднання із сайтом.");
    }

    @Override public void onReceivedError(WebView view,
        WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame()) {
        finishRefresh();
        toast("Сторінка недоступна. Перевірте інтернет. Оновлення — у меню застосунку.");
      }
    }

    @Override public void onReceivedHttpError(WebView view,
        WebResourceRequest request, WebResourceResponse response) {
      if (request.isForMainFrame())
        finishRefresh();
    }

    /**
     * A form is never resent; the refresh spinner is stopped and the user is told to navigate
     * instead.
     */
    @Override public void onFormResubmission(
        WebView view, Message dontResend, Message resend) {
      dontResend.sendToTarget();
      finishRefresh();
      toast("Надіслану форму повторно не відправляємо. Відкрийте потрібний розділ через меню.");
    }

    /**
     * Everything that refers to the dead view is reset or closed before it is destroyed and web
     * set to null. Returning true keeps the app process alive, and a non-cancellable dialog leaves
     * closing as the only way on.
     */
    @Override public boolean onRenderProcessGone(
        WebView view, RenderProcessGoneDetail detail) {
      finishRefresh();
      if (refresh != null)
        refresh.setEnabled(false);
      if (callHandoff != null)
        callHandoff.reset();
      if (callAudio != null)
        callAudio.pageStarted();
      if (push != null) {
        push.pageStarted();
        push.close();
      }
      clearPushTarget();
      cancelSensitiveRequests();
      hideFull();
      if (view.getParent() instanceof ViewGroup)
        ((ViewGroup)view.getParent()).removeView(view);
      if (googleSignIn != null)
        googleSignIn.close();
      view.destroy();
      web = null;
      if (refresh != null)
        refresh.setEnabled(false);
      new AlertDialog.Builder(SharedScreen.this)
          .setTitle("Сторінку зупинено")
          .setMessage("Android завершив процес сторінки. Незбережені поля могли бути втрачені. Відкрийте застосунок знову.")
          .setPositiveButton("Закрити", (ignored, choice) -> finish())
          .setCancelable(false)
          .show();
      return true;
    }
  }

  /**
   * Turns the page's permission, location, file, window, fullscreen and before-unload requests
   * into native prompts, with one of each kind pending at a time.
   */
  private final class Chrome extends WebChromeClient {
    /**
     * Handled on the UI thread. A request is denied when the page or origin is not trusted,
     * another one is pending, or it asks for anything besides audio or video capture.
     */
    @Override public void onPermissionRequest(
        PermissionRequest request) {
      SharedScreen.this.runOnUiThread(() -> {
        if (!trusted() || !SharedPolicy.trusted(request.getOrigin().toString())
            || media != null) {
          request.deny();
          return;
        }
        for (String resource : request.getResources())
          if (!resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
              && !resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny();
            return;
          }
        media = request;
        mediaGeneration = generation;
        requestMedia();
      });
    }

    /**
     * Drops the stored request only when it is the one being cancelled.
     */
    @Override public void onPermissionRequestCanceled(
        PermissionRequest request) {
      if (media == request) media = null;
    }

    /**
     * Denies without retention when untrusted or already pending; answers at once when a location
     * permission is already held, otherwise asks the system for both, and a failure to ask denies.
     */
    @Override public void onGeolocationPermissionsShowPrompt(
        String origin, GeolocationPermissions.Callback callback) {
      if (!trusted()
          || !SharedPolicy.trusted(origin) || geo != null) {
        callback.invoke(origin, false, false);
        return;
      }
      geo = callback;
      geoOrigin = origin;
      geoGeneration = generation;
      if (granted(Manifest.permission.ACCESS_COARSE_LOCATION)
          || granted(Manifest.permission.ACCESS_FINE_LOCATION))
        finishGeo(true);
      else
        try {
          requestPermissions(new String[] {
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION}, GEO);
        } catch (RuntimeException error) {
          finishGeo(false);
        }
    }

    @Override public void onGeolocationPermissionsHidePrompt() {
      finishGeo(false);
    }

    @Override public boolean onShowFileChooser(WebView view,
        ValueCallback<Uri[]> callback, FileChooserParams params) {
      if (!trusted() || files != null) {
        callback.onReceiveValue(null);
        return true;
      }
      files = callback;
      fileGeneration = generation;
      String[] types = params.getAcceptTypes();
      boolean imagesOnly =
          types != null && types.length > 0
          && Arrays.stream(types).allMatch(
              type -> type.startsWith("image/"));
      if (params.isCaptureEnabled() && imagesOnly) {
        if (granted(Manifest.permission.CAMERA))
          camera();
        else
          requestPermissions(new String[] {
              Manifest.permission.CAMERA}, CAMERA);
        return true;
      }
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
      ArrayList<String> safeTypes = new ArrayList<>();
      if (types != null)
        for (String type : types)
          if (type.matches(
              "[a-zA-Z0-9.+*-]+/[a-zA-Z0-9.+*-]+"))
            safeTypes.add(type);
      if (!safeTypes.isEmpty())
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
            safeTypes.toArray(new String[0]));
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
          params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
      try {
        startActivityForResult(intent, PICK);
      } catch (Exception error) {
        finishFiles(null);
        toast("Вибір файлів недоступний.");
      }
      return true;
    }

    /**
     * Only user-started windows from a trusted page get a popup. It runs with JavaScript off and
     * exists just to catch the first real URL it is sent to; that URL goes to confirmRoute when
     * trusted or to external otherwise, and the popup is then destroyed. Unused popups are
     * destroyed after ten seconds.
     */
    @Override public boolean onCreateWindow(WebView view,
        boolean dialog, boolean user, Message message) {
      if (!trusted() || !user) return false;
      WebView popup = new WebView(SharedScreen.this);
      popups.add(popup);
      popup.getSettings().setJavaScriptEnabled(false);
      popup.getSettings().setAllowFileAccess(false);
      popup.getSettings().setAllowContentAccess(false);
      popup.setWebViewClient(new WebViewClient() {
        private boolean handled;

        private void target(String url) {
          // about:blank is skipped and the handled flag makes only the first real URL count,
          // whether it arrives through override or page start.
          if (handled || "about:blank".equals(url)) return;
          handled = true;
          popup.stopLoading();
          if (SharedPolicy.trusted(url))
            confirmRoute(url);
          else
            external(url);
          popup.post(() -> destroyPopup(popup));
        }

        @Override public boolean shouldOverrideUrlLoading(
            WebView candidate, WebResourceRequest request) {
          target(request.getUrl().toString());
          return true;
        }

        @Override public void onPageStarted(
            WebView candidate, String url, Bitmap icon) {
          target(url);
        }
      });
      ((WebView.WebViewTransport)message.obj).setWebView(popup);
      message.sendToTarget();
      popup.postDelayed(() -> destroyPopup(popup), 10_000);
      return true;
    }

    /**
     * Refused when untrusted or already showing. Native pages are closed and refresh is hidden
     * before the view fills the window with fullscreen and keep-screen-on flags.
     */
    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
      if (!trusted() || full != null) {
        callback.onCustomViewHidden();
        return;
      }
      closeSettings();
      full = view;
      fullCallback = callback;
      cancelRefreshCandidate();
      refresh.setEnabled(false);
      refresh.setVisibility(View.INVISIBLE);
      root.addView(full, new FrameLayout.LayoutParams(-1, -1));
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
          | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onHideCustomView() { hideFull(); }

    /**
     * Always asks natively; staying, or dismissing the dialog, cancels the unload and also ends
     * any refresh spinner, since no reload will follow.
     */
    @Override public boolean onJsBeforeUnload(
        WebView view, String url, String message, JsResult result) {
      new AlertDialog.Builder(SharedScreen.this)
          .setTitle("Залишити сторінку?")
          .setMessage("На сторінці можуть бути незбережені зміни.")
          .setPositiveButton("Залишити", (ignored, choice) -> result.confirm())
          .setNegativeButton("Залишитися", (ignored, choice) -> {
            result.cancel();
            finishRefresh();
          })
          .setOnCancelListener(ignored -> {
            result.cancel();
            finishRefresh();
          })
          .show();
      return true;
    }
  }
}
