/*
 * Tests the web shell activity SharedScreen under Robolectric, with a Page shadow that records
 * each script the shell evaluates so the test can play the page by answering the callbacks. Tests
 * sign in through Server, start the shell while declining its first-start dialogs and, for push
 * tests, finish the page's registration so SharedPush is bound to account 1. Pushes queued by the
 * site area then go to the messaging service, and the notices, dialogs, toasts and server state
 * that follow are checked. Page.RUN is static, so setUp clears it before each test.
 */
package eu.belravia.nativeapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import eu.belravia.stub.Notices;
import eu.belravia.stub.Shared;
import eu.belravia.stub.StubServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every WebView here uses the Page shadow, so no script runs and no callback fires until the test
 * calls Page.answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedScreenTest.Page.class)
public class SharedScreenTest {
    /** The page side of the shell's WebView: the scripts it was asked to run, answered by the test. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Each entry is {script, callback}, in the order the shell asked.
         */
        static final List<Object[]> RUN = new ArrayList<>();

        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            RUN.add(new Object[] {script, callback});
        }

        /**
         * Searches newest first so a re-run script matches its latest call; fails the test when
         * nothing matches.
         */
        static Object[] last(Predicate<String> which) {
            for (int i = RUN.size() - 1; i >= 0; i--) if (which.test((String) RUN.get(i)[0])) return RUN.get(i);
            throw new AssertionError("The shell ran no such script");
        }

        /**
         * The value is what evaluateJavascript would report, a JSON-encoded result, which is why
         * string answers go through JSONObject.quote.
         */
        @SuppressWarnings("unchecked")
        static void answer(Object[] run, String value) {
            ((ValueCallback<String>) run[1]).onReceiveValue(value);
        }
    }

    private static final String HOME = "https://app.example/";
    private Application app;
    private Shared site;

    @Before public void setUp() throws Exception {
        Server.fresh();
        app = RuntimeEnvironment.getApplication();
        site = StubServer.area(Shared.class);
        // Notification permission is granted up front so the shell's notices can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page.RUN.clear();
    }

    /** Starts the shell and answers its first-start dialogs with "Пізніше". */
    private static SharedScreen start() {
        SharedScreen screen = Robolectric.buildActivity(SharedScreen.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Declining one dialog can open the next, so the negative button is pressed on the latest
        // dialog until none is showing.
        for (AlertDialog d; (d = ShadowAlertDialog.getLatestAlertDialog()) != null && d.isShowing();) {
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        return screen;
    }

    private static <T> T find(View view, Class<T> type, String text) {
        // Depth-first, parent before children: a view matches when it has the type and either no
        // text is asked for, it is a TextView with exactly that text, or its content description
        // starts with it; a null description compares as "null".
        if (type.isInstance(view) && (text == null || view instanceof TextView
                && ((TextView) view).getText().toString().equals(text)
                || String.valueOf(view.getContentDescription()).startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static WebView web(SharedScreen screen) {
        return find(screen.getWindow().getDecorView(), WebView.class, null);
    }

    /** A navigation the page asks for, as WebView reports it to the client. */
    private static boolean navigate(WebView web, String url, boolean gesture) {
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // False means the WebView loads the address itself; true means the shell took it over or
        // refused it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 400 times, 25 ms apart, about ten seconds, idling the main looper so posted
        // callbacks run; the final assert fails on time-out.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the shell signed in as Olena, and binds push as the page's registration asset does. */
    private SharedScreen boundScreen() throws Exception {
        Server.signIn("olena@example.org", "olena-pass-1");
        SharedScreen screen = start();
        WebView web = web(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starting and finishing the home page makes the shell inject the registration asset.
        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME);
        shadowOf(getMainLooper()).idle();
        String registration = asset("shared-registration.js");
        Object[] run = Page.last(script -> script.startsWith(registration));
        String script = (String) run[0];
        // The script is the asset text followed by a call on a JSON argument; dropping one
        // character after the asset and two at the end leaves the JSON, so if it were f({...});
        // with asset f, {...} remains.
        JSONObject request = new JSONObject(script.substring(registration.length() + 1, script.length() - 2));
        // The request must carry the token FirebaseMessaging currently holds.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), request.getString("token"));
        // The page: the asset posts the request to the site, answers true, and keeps the reply's result.
        JSONObject reply = Api.request(new JSONObject(request.toString()).put("op", "push-register"));
        // Answering the registration script with true and idling a second lets the shell issue its
        // follow-up probe.
        Page.answer(run, "true");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The probe reads a window property named by the request's key; its answer holds the
        // server's push result with dirty set to false.
        String key = "window[\"" + request.getString("key");
        Page.answer(Page.last(probe -> probe.contains(key)),
                JSONObject.quote(new JSONObject().put("result", reply.getJSONObject("push"))
                        .put("dirty", false).toString()));
        assertTrue(SharedPush.bound(app));
        assertEquals(1, SharedPush.account(app));
        return screen;
    }

    private void deliver(List<Map<String, String>> pushes) throws Exception {
        assertEquals(1, pushes.size());
        SystemJobs.messaging().onMessageReceived(new RemoteMessage(pushes.get(0)));
    }

    private Notification notice() {
        StatusBarNotification[] active = app.getSystemService(NotificationManager.class).getActiveNotifications();
        // Null when none or more than one notice is active, so a stray second notice also fails
        // checks that expect one.
        return active.length == 1 ? active[0].getNotification() : null;
    }

    /** The newest line of the message notice's conversation. */
    private String lastMessage() {
        Notification notice = notice();
        // An empty string keeps await polling while no notice exists.
        if (notice == null) return "";
        List<Notification.MessagingStyle.Message> lines = Notification.MessagingStyle.Message
                .getMessagesFromBundleArray(notice.extras.getParcelableArray(Notification.EXTRA_MESSAGES));
        return lines.get(lines.size() - 1).getText().toString();
    }

    @Test public void startLoadsHomeAndKeepsUntrustedAddressesOut() {
        SharedScreen screen = start();
        WebView web = web(screen);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // A same-site address stays in the WebView.
        assertFalse(navigate(web, "https://app.example/?p=messages", false));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(navigate(web, "https://elsewhere.example/", false));
        // Refusing another host opens no new dialog.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/", null);
        // If such a page starts loading anyway, the shell shows this toast.
        assertEquals("Цю адресу не можна відкрити всередині застосунку.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void firstStartSettingsPermissionsAndDiagnosticsOpen() {
        // Built without start() so the first-start dialogs can be checked in order.
        SharedScreen screen = Robolectric.buildActivity(SharedScreen.class).setup().get();
        shadowOf(getMainLooper()).idle();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Дозволи застосунку", shadowOf(intro).getTitle().toString());
        intro.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Дзвінки на весь екран", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        View decor = screen.getWindow().getDecorView();
        // The native_settings=1 address, with a gesture, opens the settings page over the shell
        // instead of loading.
        assertTrue(navigate(web(screen), "https://app.example/?p=profile&section=app&native_settings=1", true));
        assertNotNull(find(decor, SharedSettingsPage.class, null));
        find(decor, View.class, "Дозволи телефона").performClick();
        assertNotNull(find(decor, SharedPermissionsPage.class, null));
        find(decor, View.class, "Камера").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Back closes only the permissions page, leaving settings open.
        screen.onBackPressed();
        assertNull(find(decor, SharedPermissionsPage.class, null));
        find(decor, View.class, "Стан застосунку").performClick();
        AlertDialog diagnostics = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Стан застосунку", shadowOf(diagnostics).getTitle().toString());
        // The diagnostics dialog's negative button posts a local test notice, confirmed by the
        // toast.
        diagnostics.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Надіслано місцеве тестове сповіщення"));
        screen.onBackPressed();
        assertNull(find(decor, SharedSettingsPage.class, null));
    }

    @Test public void shellPushBecomesNoticeAndItsReplyReachesTheServerOnce() throws Exception {
        boundScreen();
        site.message(2, "direct", 1, "Ти вже вдома?");
        deliver(site.pushes());
        Notification notice = notice();
        assertEquals("Ти вже вдома?", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification.Action reply = notice.actions[0];
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("reply", "Так, щойно прийшла");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(app, 0, typed);
        // The notice's newest line is expected to end with a newline and the sent reply.
        await(() -> lastMessage().endsWith("\nТак, щойно прийшла"));
        // The server holds user 1's earlier message and the reply exactly once.
        assertEquals(List.of("Так, буду.", "Так, щойно прийшла"), site.written(1, 2));
    }

    @Test public void declineFromTheIncomingCallScreenReachesTheServer() throws Exception {
        boundScreen();
        String call = site.call(2, 1, false);
        deliver(site.pushes());
        // The notice's content intent opens the incoming-call screen; its saved intent builds that
        // activity.
        Intent full = shadowOf(notice().contentIntent).getSavedIntent();
        SharedIncomingCallActivity screen =
                Robolectric.buildActivity(SharedIncomingCallActivity.class, full).setup().get();
        find(screen.getWindow().getDecorView(), View.class, "Відхилити").performClick();
        assertTrue(screen.isFinishing());
        // The screen finishes at once, while the server state and the notice removal follow
        // asynchronously.
        await(() -> "declined".equals(site.callState(call)) && notice() == null);
    }

    @Test public void callEndAndEventsOnTheServerReachTheShellsNotices() throws Exception {
        boundScreen();
        String call = site.call(2, 1, false);
        deliver(site.pushes());
        assertNotNull(notice());
        // Ending the call on the server pushes an update that removes the call notice.
        site.end(call, "cancelled");
        deliver(site.pushes());
        assertNull(notice());
        // The event is created through the Notices area, yet its push is read from the shared
        // site's queue.
        StubServer.area(Notices.class).event(1, 2, "likes", "Тарас вподобав(ла) ваш допис", "Прогулянка",
                "/?p=user&id=1#wall-post-1");
        deliver(site.pushes());
        assertEquals(Notification.CATEGORY_EVENT, notice().category);
        assertEquals("Тарас вподобав(ла) ваш допис", notice().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test public void updateCheckRefusesAnUpdateSignedWithAnotherKey() throws Exception {
        SharedScreen screen = start();
        assertTrue(navigate(web(screen), "https://app.example/?p=profile&section=app&native_settings=1", true));
        find(screen.getWindow().getDecorView(), View.class, "Перевірити оновлення").performClick();
        String refused = "Не вдалося завантажити або перевірити оновлення. Спробуйте ще раз.";
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && refused.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No file may remain in the cache's app-updates directory; a missing directory counts as
        // empty.
        String[] kept = new java.io.File(app.getCacheDir(), "app-updates").list();
        assertEquals(0, kept == null ? 0 : kept.length);
    }

    @Test public void googleSignInEndsInTheNoAccountMessage() throws Exception {
        SharedScreen screen = start();
        WebView web = web(screen);
        shadowOf(web).getWebViewClient().onPageStarted(web, HOME, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        String signIn = asset("shared-google-signin.js");
        String injected = (String) Page.last(script -> script.startsWith(signIn))[0];
        // The injected script's JSON argument names the marker address the page's Google button
        // goes to.
        String marker = new JSONObject(injected.substring(signIn.length() + 1, injected.length() - 2)).getString("marker");
        // The page: its Google button carries the form's csrf, and a tap goes to the marker.
        String html;
        try (InputStream in = new URL(HOME).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the 64-hex-digit data-csrf value from the home page's HTML.
        String csrf = html.replaceAll("(?s).*data-csrf=\"([0-9a-f]{64})\".*", "$1");
        assertTrue(navigate(web, marker, true));
        // The shell's probes are answered in order: the form's csrf, true for the challenge call,
        // then the raw challenge response.
        Page.answer(Page.last(script -> script.contains("JSON.stringify(s.form)")),
                JSONObject.quote(new JSONObject().put("csrf", csrf).toString()));
        Page.answer(Page.last(script -> script.contains("s.challenge()")), "true");
        HttpURLConnection challenge = (HttpURLConnection) new URL("https://app.example/auth-google-native.php").openConnection();
        challenge.setDoOutput(true);
        // The test posts the challenge itself, as the page would, with the same csrf.
        challenge.getOutputStream().write(("native_action=challenge&csrf=" + csrf).getBytes(StandardCharsets.UTF_8));
        String response = new String(challenge.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Page.answer(Page.last(script -> script.contains("JSON.stringify(s.response)")), JSONObject.quote(response));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google не запропонував акаунт."));
    }

    @Test public void readWithoutMarkReadFirstIsIgnored() throws Exception {
        SharedPush.newToken(app, "stub:token");
        // Sets up a configured push state directly, with no shell running.
        assertTrue(SharedPush.acknowledge(app, SharedPush.generation(app), SharedPush.installation(app), 1, 1,
                "configured"));
        SharedPushEvents.Event event = SharedPushEvents.remember(app, Map.of("kind", "message",
                "recipient_id", "1", "installation_id", SharedPush.installation(app), "sender_id", "2",
                "message_id", "9", "thread_type", "direct", "body", "Привіт"));
        // A bare read status leaves the event not dismissed.
        SharedPushEvents.actionStatus(app, event.key, "read");
        assertFalse(SharedPushEvents.getValid(app, event.key).dismissed);
        // Only after a sending status for mark-read does the next read dismiss it.
        SharedPushEvents.actionStatus(app, event.key, "sending", "mark-read");
        SharedPushEvents.actionStatus(app, event.key, "read");
        assertTrue(SharedPushEvents.getValid(app, event.key).dismissed);
    }
}
