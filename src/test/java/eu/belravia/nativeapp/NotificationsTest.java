/*
 * Drives push handling end to end against StubServer: pushes queued for the phone "olena-phone" go
 * to the messaging service, the jobs they schedule run through SystemJobs, and the posted notices
 * and their actions are checked. Taps go through PendingIntents, the main looper and another
 * SystemJobs pass, and their effect is read back from the server's stored conversation. setUp
 * registers the phone's token and signs in as user 1 before any push is sent.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import eu.belravia.stub.Notices;
import eu.belravia.stub.StubServer;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SystemJobs is installed as a shadow; its run and until calls are how each test lets scheduled
 * work finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemJobs.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private FirebaseMessagingService messaging;
    private Notices notices;

    /**
     * The wait holds until the server lists "olena-phone" among user 1's devices and no Api.IO
     * task is running, so later pushes are addressed to this phone and no sign-in request is still
     * in flight.
     */
    @Before public void setUp() throws Exception {
        Server.fresh();
        SystemJobs.reset();
        notices = StubServer.area(Notices.class);
        messaging = SystemJobs.messaging();
        messaging.onNewToken("olena-phone");
        Server.signIn("olena@example.org", "olena-pass-1");
        SystemJobs.until(() -> StubServer.accounts().user(1).devices.contains("olena-phone")
                && ((ThreadPoolExecutor) Api.IO).getActiveCount() == 0);
    }

    /** Hands the server's pushes for this phone to the app as the system would; runs their jobs. */
    private int deliver() throws Exception {
        for (Map<String, String> push : notices.pushes("olena-phone"))
            messaging.onMessageReceived(new RemoteMessage(push));
        // Its result is what SystemJobs.run() returns; tests expect 1 after one accepted message
        // push and 0 when the pushes are dropped.
        return SystemJobs.run();
    }

    /**
     * Notices are looked up by string tag with id 0, such as "m:1:2"; null means nothing is posted
     * under that tag.
     */
    private static Notification notice(String key) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(key, 0);
    }

    /**
     * Titles are CharSequences, so contentEquals compares their text; a missing action fails the
     * test, so a bare call works as an assertion.
     */
    private static Notification.Action action(Notification notice, String title) {
        for (Notification.Action action : notice.actions) if (title.contentEquals(action.title)) return action;
        throw new AssertionError("no action " + title);
    }

    private void tap(PendingIntent intent, Intent fillIn) throws Exception {
        // The fill-in intent carries any typed reply; idling the main looper delivers the
        // broadcast, and the run executes the work its receiver scheduled.
        intent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        SystemJobs.run();
    }

    /** Taras writes; Olena answers from the notice with text. */
    private Notification.Action reply(String text, Runnable offline) throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        deliver();
        Notification.Action reply = action(notice("m:1:2"), "Відповісти");
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NotificationActionReceiver.REPLY, text);
        // The text is stored under NotificationActionReceiver.REPLY, the key the reply action's
        // RemoteInput is built with.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The offline hook runs after the notice is posted but before the tap, so only the reply's
        // own request is affected.
        offline.run();
        tap(reply.actionIntent, typed);
        return reply;
    }

    private long sent(String text) throws Exception {
        // Counts server messages in the 1–2 conversation with exactly this body, so a duplicate
        // send shows as more than 1.
        return notices.conversation(1, 2).stream().filter(m -> text.equals(m.optString("body"))).count();
    }

    @Test public void messagePushBecomesNoticeWithTheMessage() throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        assertEquals(1, deliver());
        Notification notice = notice("m:1:2");
        assertEquals("Тарас Мельник", notice.extras.getString(Notification.EXTRA_TITLE));
        android.os.Parcelable[] messages = notice.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        assertEquals("Ти вже вдома?", ((Bundle) messages[messages.length - 1]).getCharSequence("text").toString());
        // The notice count is 2 here; the dismissal test expects 3 after one more message.
        assertEquals(2, notice.number);
        action(notice, "Відповісти");
    }

    @Test public void replyFromTheNoticeSendsOnce() throws Exception {
        Notification.Action reply = reply("Так, щойно прийшла", () -> { });
        // A second tap of the same reply intent, with no text, must not produce another message.
        tap(reply.actionIntent, new Intent());
        assertEquals(1, sent("Так, щойно прийшла"));
        assertEquals("Відповідь надіслано · Непрочитаних: 2",
                notice("m:1:2").extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test public void markReadClearsTheCount() throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        deliver();
        // Mark-read needs no fill-in; afterwards the notice is gone and no message addressed to
        // user 1 is left unread on the server.
        tap(action(notice("m:1:2"), "Позначити як прочитане").actionIntent, null);
        assertNull(notice("m:1:2"));
        assertTrue(notices.conversation(1, 2).stream().allMatch(m -> m.optBoolean("read") || m.optInt("to") != 1));
    }

    @Test public void eventPushBecomesNoticeAndReadClearsIt() throws Exception {
        // The returned event id becomes part of the notice tag "e:1:<id>".
        int id = notices.event(1, 3, "comments", "Ірина Бойко прокоментувала ваш допис", "Гарно!",
                "/?p=user&id=1#wall-post-1");
        deliver();
        Notification notice = notice("e:1:" + id);
        assertEquals("Ірина Бойко прокоментувала ваш допис", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Гарно!", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Коментарі", notice.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        tap(action(notice, "Позначити як прочитане").actionIntent, null);
        assertNull(notice("e:1:" + id));
    }

    @Test public void openGoesToTheRoute() throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        deliver();
        notice("m:1:2").contentIntent.send();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The route is set asynchronously, so each poll idles the looper until it equals the
        // messages route for user 2.
        SystemJobs.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "/?p=messages&with=2".equals(main.route);
        });
    }

    @Test public void theWebShellsPageStartLeavesTheNativeNoticesShown() throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        deliver();
        SharedScreen shell = Robolectric.buildActivity(SharedScreen.class).setup().get();
        // Descends through first children from the content view until it reaches the WebView.
        android.view.View web = shell.findViewById(android.R.id.content);
        while (!(web instanceof WebView)) web = ((ViewGroup) web).getChildAt(0);
        // A page start in the web shell must leave the notice from the native push path in place.
        shadowOf((WebView) web).getWebViewClient().onPageStarted((WebView) web, "https://app.example/?p=groups", null);
        assertEquals("Тарас Мельник", notice("m:1:2").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void dismissedNoticeStaysAwayUntilANewerMessage() throws Exception {
        notices.send(2, 1, "Ти вже вдома?");
        // The same push is kept so it can be delivered again after the notice is swiped away.
        RemoteMessage push = new RemoteMessage(notices.pushes("olena-phone").get(0));
        messaging.onMessageReceived(push);
        SystemJobs.run();
        tap(notice("m:1:2").deleteIntent, null);
        // Redelivering the already-handled push must not bring the dismissed notice back.
        messaging.onMessageReceived(push);
        SystemJobs.run();
        assertNull(notice("m:1:2"));
        notices.send(2, 1, "Агов?");
        deliver();
        // A newer message does repost it, with the count at 3.
        assertEquals(3, notice("m:1:2").number);
    }

    @Test public void pushForAnotherRecipientOrWhenSignedOutIsDropped() throws Exception {
        // Listing this phone under user 2 makes the server push user 2's message here while the
        // app is signed in as user 1.
        StubServer.accounts().user(2).devices.add("olena-phone");
        notices.send(1, 2, "Для Тараса");
        assertEquals(0, deliver());
        // Signs out through the site's logout form, with the csrf saved in Api.prefs.
        Api.request(Api.screen("/?p=logout").put("method", "post").put("fields", new JSONArray()
                .put(new JSONObject().put("name", "csrf").put("value", Api.prefs.getString("csrf", "")))));
        notices.send(2, 1, "Ти вже вдома?");
        assertEquals(0, deliver());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void retryReusesItsNonce() throws Exception {
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An empty keystore gives a trust manager that trusts no certificate, so HTTPS connections
        // using this context fail and the reply cannot reach the server.
        KeyStore none = KeyStore.getInstance("PKCS12");
        none.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(none);
        SSLContext offline = SSLContext.getInstance("TLS");
        offline.init(null, trust.getTrustManagers(), null);
        try {
            // The failing factory is installed only around the tap and restored in finally, so the
            // retry and later tests reach the network again.
            reply("Так, щойно прийшла", () -> HttpsURLConnection.setDefaultSSLSocketFactory(offline.getSocketFactory()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
        assertEquals(0, sent("Так, щойно прийшла"));
        PendingIntent retry = action(notice("m:1:2"), "Повторити").actionIntent;
        // The retry intent's data ends in an action id; that action's record names a work record
        // holding the nonce of the failed send.
        String id = shadowOf(retry).getSavedIntent().getData().getLastPathSegment();
        String nonce = NotificationStore.get("work:" + NotificationStore.get("action:" + id).getString("work"))
                .getString("nonce");
        tap(retry, null);
        List<JSONObject> replies = notices.conversation(1, 2);
        assertEquals(1, sent("Так, щойно прийшла"));
        // The single message that arrives carries the stored nonce rather than a new one.
        assertEquals(nonce, replies.get(replies.size() - 1).getString("nonce"));
    }
}
