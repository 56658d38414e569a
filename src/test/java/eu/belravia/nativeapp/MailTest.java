/*
 * Robolectric tests for the native mail screen of MainActivity, run for a signed-in account while
 * the tests read and change the stub server's mail area directly. Each test starts the activity on
 * a mail route and waits, idling the main looper and polling the Api.IO pool, until the screen has
 * loaded. It then acts through views found by tag or by button text, and checks the views, the
 * server's stored messages and attachments, and the prefs. Teardown destroys the activity and
 * waits for the pool to drain, so a late reply cannot reach the next test's account.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import eu.belravia.stub.Mail;
import eu.belravia.stub.StubServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Set only by start. tearDown checks it for null because the receipt test never starts an
     * activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before public void setUp() throws Exception {
        Server.fresh();
        Server.signIn("olena@example.org", "olena-pass-1");
    }

    /** Ends the activity and waits for its requests, so that no reply lands in another account's turn. */
    @After public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        settle();
    }

    static void settle() throws InterruptedException {
        // The cast assumes Api.IO is a ThreadPoolExecutor. The pool counts as idle only when no
        // task runs and none is queued, so a task queued between the two reads keeps the wait
        // going.
        java.util.concurrent.ThreadPoolExecutor io = (java.util.concurrent.ThreadPoolExecutor) Api.IO;
        until(() -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
    }

    /**
     * Polls the condition and idles the main looper between checks, so callbacks posted by
     * background work get to run. The fixed 15-second deadline turns a hang into a timed-out
     * failure.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric's paused main looper does not run posted tasks on its own. Without this
            // idle, a reply handed back from the pool would never reach the screen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Builds a new activity, navigates to the route and waits until loading is done and the mail
     * screen exists. Tests that restart within one test destroy the previous controller first.
     */
    void start(String route) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.navigate(route);
        until(() -> !main.loading && main.mailScreen != null);
    }

    <T extends View> T view(String tag) {
        // Searches by tag under the content frame only, so views inside dialogs (other windows)
        // are not found here. It returns null while the view is absent, which the until loops rely
        // on.
        return main.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    /**
     * Depth-first search for a Button whose full text equals the label. Returns the first match in
     * tree order, or null.
     */
    static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Flattens a subtree to text. A TextView gives its own text, a group joins its children each
     * followed by a newline, and any other view gives an empty string.
     */
    static String text(View root) {
        if (root instanceof TextView) return ((TextView) root).getText().toString();
        StringBuilder out = new StringBuilder();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            out.append(text(((ViewGroup) root).getChildAt(i))).append('\n');
        }
        return out.toString();
    }

    void type(String value) {
        EditText input = view("mail-input");
        input.setText(value);
    }

    /**
     * Counts stored messages with exactly this body across the whole mail area, whoever sent them,
     * so a duplicate delivery shows up as 2.
     */
    int bodies(String body) {
        int count = 0;
        for (Mail.Message m : StubServer.area(Mail.class).messages.values()) if (m.body.equals(body)) count++;
        return count;
    }

    @Test public void inboxListsConversationsWithUnreadBadge() throws Exception {
        start("/?p=messages");
        until(() -> view("mail-conversation:2") != null);
        String row = text(view("mail-conversation:2"));
        assertTrue(row, row.contains("Тарас Мельник") && row.contains("⚡ Завтра о десятій?"));
        assertTrue(text(view("mail-conversation:3")).contains("Надсилаю фото з вечора."));
        assertEquals("2", main.badges.get("messages").getText().toString());
    }

    @Test public void conversationOpensFromInboxAndMarksRead() throws Exception {
        start("/?p=messages");
        until(() -> view("mail-conversation:2") != null);
        view("mail-conversation:2").performClick();
        until(() -> view("mail-message:4") != null);
        assertEquals(2, main.peer);
        assertTrue(text(view("mail-message:2")).contains("Добре, дякую!"));
        assertTrue(text(view("mail-message:2")).contains("прочитано"));
        until(() -> StubServer.area(Mail.class).messages.get(4).read);
        until(() -> "1".equals(main.badges.get("messages").getText().toString()));
    }

    @Test public void textSentTwiceWithOneRequestIdShowsOnce() throws Exception {
        start("/?p=messages&with=2");
        // An earlier attempt reached the server, but its reply was lost.
        String body = "До зустрічі о десятій";
        // Prepares the pending send under key send:1:2 with the fingerprint for recipient 2, this
        // body, no priority and no file. It then sends directly with the returned nonce, so the
        // server already holds this request id before the screen sends.
        String nonce = PendingSend.prepare("send:1:2", NativeMailPolicy.fingerprint(2, body, false, null));
        Api.request(new JSONObject().put("op", "mail-send").put("expectedAccount", 1).put("recipient", 2)
                .put("body", body).put("priority", false).put("requestId", nonce)
                .put("csrf", Api.prefs.getString("csrf", "")));
        type(body);
        // The single stored body asserted below holds only if this send carries the same request
        // id as the earlier one.
        view("mail-send").performClick();
        until(() -> ((EditText) view("mail-input")).getText().length() == 0);
        assertEquals(1, bodies(body));
        int shown = 0;
        // Counts the message rows tagged with ids 1 to 10 whose text contains the body; exactly
        // one must show it.
        for (int id = 1; id <= 10; id++) if (view("mail-message:" + id) != null && text(view("mail-message:" + id)).contains(body)) shown++;
        assertEquals(1, shown);
        // After the confirmed send, both the draft for account 1 and peer 2 and the pending-send
        // entry must be empty.
        assertEquals("", Api.prefs.getString(Api.draftKey(1, 2), ""));
        assertEquals("", Api.prefs.getString("send:1:2", ""));
    }

    @Test public void aPendingSendThatNoLongerDecryptsDoesNotBlockSending() throws Exception {
        start("/?p=messages&with=2");
        // Sealed under a key this phone no longer has, as after a restore onto another phone.
        Api.prefs.edit().putString("send:1:2", android.util.Base64.encodeToString(new byte[40], android.util.Base64.NO_WRAP)).commit();
        type("Лист після відновлення");
        view("mail-send").performClick();
        // Waits for either the stored message or a non-empty status text. A refusal therefore ends
        // the wait early, and the status becomes the assertion's message instead of a bare
        // timeout.
        until(() -> bodies("Лист після відновлення") == 1 || !main.mailScreen.status.getText().toString().isEmpty());
        assertEquals(main.mailScreen.status.getText().toString(), 1, bodies("Лист після відновлення"));
    }

    @Test public void draftSurvivesRestartAndStaysWithItsAccount() throws Exception {
        start("/?p=messages&with=2");
        type("Недописаний лист");
        // The typed text must outlive the destroyed activity; the second start must read it back
        // into the input.
        controller.pause().stop().destroy();
        start("/?p=messages&with=2");
        assertEquals("Недописаний лист", ((EditText) view("mail-input")).getText().toString());
        // Another account on this phone does not get it.
        controller.pause().stop().destroy();
        // Lets the first account's requests finish before the sign-in switches accounts.
        settle();
        Server.signIn("taras@example.org", "taras-pass-2");
        // The second account opens the same pair of accounts from the other side and must find an
        // empty input.
        start("/?p=messages&with=1");
        assertEquals("", ((EditText) view("mail-input")).getText().toString());
    }

    @Test public void attachedFileIsSentWithTheMessage() throws Exception {
        start("/?p=messages&with=2");
        // The file is created where NativeMailCapture keeps captures, so NativeMailCaptureProvider
        // can give it a URI. Its bytes are arbitrary because only their round trip to the server
        // is checked.
        File file = NativeMailCapture.create(main, "photo", "jpg");
        byte[] bytes = "not really a jpeg, but a file".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        button(view("mail-screen"), "📎").performClick();
        // The attach button must start a document picker for a result. The test answers that
        // request itself with the provider URI.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri chosen = NativeMailCaptureProvider.uri(main, file);
        // The provider names and types it; its bytes come as a plain stream (this JVM's module
        // rules keep Robolectric from closing a ParcelFileDescriptor).
        shadowOf(main.getContentResolver()).registerInputStream(chosen, new java.io.FileInputStream(file));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        until(() -> view("mail-draft-file") != null);
        view("mail-send").performClick();
        // The send has finished once the draft file is cleared and no send is in flight.
        until(() -> main.mailScreen.draftFile == null && !main.mailScreen.sending);
        // lastEntry gives the message with the highest key in the mail area, which is taken as the
        // one just sent.
        Mail.Message sent = StubServer.area(Mail.class).messages.lastEntry().getValue();
        assertTrue(sent.attachment > 0);
        until(() -> view("mail-message:" + sent.id) != null);
        assertTrue(main.mailScreen.attachments.containsKey(sent.id));
        // The uploaded bytes must equal the file's bytes. Afterwards the source file must be
        // deleted and no stored attachment may remain for account 1 and peer 2.
        assertTrue(java.util.Arrays.equals(bytes, StubServer.area(Mail.class).attachments.get(sent.attachment).bytes));
        assertFalse(file.exists());
        assertNull(ChatAttachmentStore.load(1, 2));
    }

    @Test public void cameraPhotoAfterThePermissionBecomesTheDraftFile() throws Exception {
        start("/?p=messages&with=2");
        button(view("mail-screen"), "📷").performClick();
        // CAMERA comes first: without it the camera intent would be refused.
        assertEquals(MainActivity.MAIL_PERMISSION, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Robolectric shows no permission dialog, so the test grants CAMERA in the shadow and
        // delivers the result by hand; 0 is PERMISSION_GRANTED.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(MainActivity.MAIL_PERMISSION,
                new String[] {android.Manifest.permission.CAMERA}, new int[] {0});
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The camera intent carries the output URI. The test writes a real 40 by 30 JPEG to the
        // file behind it, as a camera app would.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        File photo = NativeMailCaptureProvider.file(main, output);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main.getContentResolver()).registerInputStream(output, new java.io.FileInputStream(photo));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        until(() -> view("mail-draft-file") != null);
        // The stored draft record must name image/jpeg, and the capture file must be gone.
        assertEquals("image/jpeg", ChatAttachmentStore.load(1, 2).getString("mime"));
        assertFalse(photo.exists());
    }

    @Test public void attachmentOpensAndExports() throws Exception {
        start("/?p=messages&with=3");
        until(() -> view("mail-message:5") != null);
        // Message 5 in the chat with account 3 has an attachment view whose first child is its
        // image.
        NativeMailAttachmentView file = main.mailScreen.attachments.get(5);
        NativeImage image = (NativeImage) ((ViewGroup) file).getChildAt(0);
        image.performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AttachmentViewer
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("vechir.png"));
        ShadowDialog.getLatestDialog().dismiss();
        // Export must start a create-document request titled with the file name. The test answers
        // with a content URI backed by an in-memory stream.
        button(file, "Зберегти файл…").performClick();
        until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("vechir.png", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents.example/vechir.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        byte[] expected = StubServer.file("avatar.png");
        // Waits for the full byte count and for AttachmentExport to report idle, so the stream is
        // complete before the bytes are compared with the server's file.
        until(() -> saved.size() == expected.length && !AttachmentExport.busy());
        assertTrue(java.util.Arrays.equals(expected, saved.toByteArray()));
    }

    @Test public void gifFromThisDialogGoesIntoTheDraft() throws Exception {
        start("/?p=messages&with=2");
        button(view("mail-screen"), "GIF").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker dialog fills in later, so the wait is for its add button to appear.
        until(() -> button(picker.getWindow().getDecorView(), "Додати цей GIF") != null);
        button(picker.getWindow().getDecorView(), "Додати цей GIF").performClick();
        // The chosen GIF goes into the input as a url-tagged link, and the picker must close.
        assertEquals("[url]https://app.example/mail/gifs/star.gif[/url]",
                ((EditText) view("mail-input")).getText().toString());
        assertFalse(picker.isShowing());
    }

    @Test public void callPageRingsInThePeersMail() throws Exception {
        start("/?p=messages&with=2");
        button(view("mail-screen"), "📞").performClick();
        assertTrue(main.mailCalls.isOpen());
        Dialog call = ShadowDialog.getLatestDialog();
        // find returns the first WebView in the call dialog. Its last loaded URL must start with
        // the call page for expectedAccount=1.
        String address = shadowOf(find(call.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        assertTrue(address, address.startsWith("https://app.example/native-call.php?expectedAccount=1&"));
        // The WebView loads nothing here: the page is fetched with the session's cookie instead.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        assertEquals(200, page.getResponseCode());
        // Reads up to 65536 bytes (1 << 16) of the page and looks for the ringing status in its
        // JSON.
        assertTrue(Api.read(page.getInputStream(), 1 << 16).contains("\"status\":\"ringing\""));
        button(call.getWindow().getDecorView(), "Згорнути").performClick();
        assertFalse(call.isShowing());
        // After the call is minimized, the other account opening its chat with account 1 must find
        // a call open in its mail.
        controller.pause().stop().destroy();
        settle();
        Server.signIn("taras@example.org", "taras-pass-2");
        start("/?p=messages&with=1");
        assertNotNull(main.mailCalls);
        assertTrue(main.mailCalls.isOpen());
    }

    @Test public void callRungWhileOnTheInboxOpensTheCall() throws Exception {
        start("/?p=messages");
        StubServer.area(Mail.class).ring(2, 1, false);
        // Advances the paused looper by one poll interval, so the inbox's next poll sees the ring
        // just set on the stub.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(NativeMailScreen.POLL_MS));
        until(() -> main.mailCalls != null && main.mailCalls.isOpen());
    }

    /**
     * Same depth-first walk as button, but by type. Returns the first match in pre-order, or null.
     */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void receiptOfAnotherRequestOrAccountIsRefused() throws Exception {
        JSONObject message = new JSONObject().put("id", 9).put("senderId", 1).put("recipientId", 2);
        // A receipt counts only when the request id, sender and recipient all match. The second
        // call changes the id, the third swaps sender and recipient, and the fourth names
        // recipient 3.
        JSONObject reply = new JSONObject().put("ok", true).put("requestId", "a".repeat(32)).put("message", message);
        assertTrue(NativeMailScope.receipt(reply, "a".repeat(32), 1, 2));
        assertFalse(NativeMailScope.receipt(reply, "b".repeat(32), 1, 2));
        assertFalse(NativeMailScope.receipt(reply, "a".repeat(32), 2, 1));
        assertFalse(NativeMailScope.receipt(reply, "a".repeat(32), 1, 3));
        // A chat reply with myId 2 and peerId 1 does not belong to account 1 chatting with 2.
        assertFalse(NativeMailScope.chat(new JSONObject().put("myId", 2).put("peerId", 1), 1, 2));
        // A reply received before an account switch is not current, so the screen drops it.
        JSONObject before = Api.request(new JSONObject().put("op", "mail-inbox").put("expectedAccount", 1));
        Server.signIn("taras@example.org", "taras-pass-2");
        // After the sign-in, the earlier reply is no longer current, and no inbox state is held
        // for account 1 under the new session epoch.
        assertFalse(Api.currentResponse(before));
        assertNull(NativeMailInboxState.get(1, Api.session.epoch()));
    }
}
