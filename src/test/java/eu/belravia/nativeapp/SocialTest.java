/*
 * Robolectric tests that launch MainActivity against the replacement server and drive the social
 * screens: walls with photos, likes, profile tabs, home previews, notifications and media
 * playback. Before each test the server is reset and a seed account signed in, then the activity
 * is set up; after each test it is torn down. The helpers find views by exact visible text or by
 * content-description prefix, and `await` keeps running the main looper until a condition holds.
 * Several tests also read the server's state through `social()` or `Api` to check that the change
 * reached the server.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import eu.belravia.stub.Social;
import eu.belravia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The social screens from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Built anew for each test in `start` and destroyed in `stop`; `main` is the activity it
     * controls, and every view lookup starts from `main.content`.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * The server is reset and the session signed in before the activity is built, so the first
     * screen it loads already sees that account.
     */
    @Before public void start() throws Exception {
        Server.fresh();
        Server.signIn("olena@example.org", "olena-pass-1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 400 times, idling the main looper before each check so that posted callbacks run
     * first, and sleeping 25 ms between tries. That gives about 10 s of sleeping before it throws
     * `AssertionError`.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first and pre-order: the root itself is tested first, then each child subtree in index
     * order. The first match wins, and null means no view in the tree passed.
     */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * EditText is excluded so that text typed into an input never counts as shown text. `isShown`
     * also requires every ancestor to be visible, and the whole text must equal `value`.
     */
    View text(String value) {
        return find(main.content, v -> v instanceof TextView && !(v instanceof EditText) && v.isShown()
                && ((TextView) v).getText().toString().equals(value));
    }

    /**
     * A prefix match, so `described("Переглянути: ")` finds any item whose description starts with
     * those words, whatever follows.
     */
    View described(String prefix) {
        return find(main.content, v -> v.isShown() && v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(prefix));
    }

    /**
     * Fails through `await`'s timeout if `shown` never appears after navigating. Otherwise it
     * returns that view.
     */
    View open(String route, String shown) throws Exception {
        main.navigate(route);
        await(() -> text(shown) != null);
        return text(shown);
    }

    static Social social() {
        return StubServer.area(Social.class);
    }

    /** Publishes body with the stand-in photo on the own wall through the composer. */
    void publishWithPhoto(String body) throws Exception {
        open("/?p=user&id=1", "Опублікувати");
        File png = new File(main.getCacheDir(), "picked.png");
        Files.write(png.toPath(), StubServer.file("photo.png"));
        text("Додати фото").performClick();
        main.onActivityResult(MainActivity.FILE_PICKER, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Both conditions are needed so that publish is not pressed while the photo is still being
        // attached.
        await(() -> text("Фото додано до чернетки") != null && !main.wall.selectingPhoto);
        ((EditText) find(main.content, v -> v instanceof EditText)).setText(body);
        text("Опублікувати").performClick();
        await(() -> !main.wall.writing);
        await(() -> text(body) != null);
    }

    /** A shown text of the newest dialog that equals value. */
    static View dialogText(String value) {
        // Null when no dialog has been created yet, which keeps an `await` polling instead of
        // failing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().equals(value));
    }

    @Test public void publishedPostWithPhotoIsOnTheWall() throws Exception {
        publishWithPhoto("Новий допис із фото");
        JSONObject post = social().posts.get(social().posts.size() - 1);
        assertEquals("Новий допис із фото", post.getString("body"));
        assertTrue(post.getString("image").startsWith("/uploads/wall/"));
        // The default of "" lets both a removed key and an emptied value pass, so the publish
        // draft counts as cleared after a successful post.
        assertEquals("", Api.prefs.getString("wall:1:1:publish", ""));
    }

    @Test public void wallPhotoLoadsAndAProfilePhotoIsLikedInTheViewer() throws Exception {
        publishWithPhoto("Допис із фото");
        // The cast expects the view described "Фото допису" to be a NativeImage; the test then
        // waits for it to finish loading without an error.
        NativeImage posted = (NativeImage) described("Фото допису");
        await(() -> !posted.isLoading());
        assertTrue(!posted.hasLoadError());
        main.navigate("/?p=photos&id=1");
        await(() -> described("Фото 1 з 2") != null);
        // Opens the first of two profile photos, then the like control inside the viewer's dialog,
        // whose count must go from 0 to 1. The likers list must then show the signed-in user's
        // name.
        described("Фото 1 з 2").performClick();
        await(() -> dialogText("Влтава ввечері") != null);
        dialogText("Влтава ввечері").performClick();
        await(() -> dialogText("♡ Вподобати · 0") != null);
        dialogText("♡ Вподобати · 0").performClick();
        await(() -> dialogText("♥ Вам подобається · 1") != null);
        dialogText("Хто вподобав").performClick();
        await(() -> dialogText("Олена Коваль") != null);
    }

    @Test public void likingACommentReachesTheServer() throws Exception {
        main.navigate("/?p=user&id=1&wall_comment=1#wall-post-2");
        await(() -> described("Вподобати коментар") != null);
        described("Вподобати коментар").performClick();
        await(() -> described("Прибрати вподобання коментаря. 2") != null);
        // Asks the server's likers endpoint directly, so the count of 2 is checked on the server
        // and not only in the label.
        JSONObject reply = Api.request(Api.screen("/?p=user&ajax=comment_reactions&view=likers&scope=wall_comment&id=1"));
        assertEquals(2, reply.getJSONObject("payload").getJSONArray("people").length());
    }

    @Test public void profileTabIsKeptOnReturn() throws Exception {
        open("/?p=user&id=2", "Фото");
        // Restricted to a Button so that another shown text reading "Фото" is not clicked instead
        // of the tab.
        find(main.content, v -> v instanceof android.widget.Button && ((TextView) v).getText().toString().equals("Фото")).performClick();
        await(() -> text("1 фото · натисніть для перегляду") != null);
        open("/?p=notifications", "Позначити все прочитаним");
        open("/?p=user&id=2", "Тарас Мельник");
        // After visiting notifications and returning to the same profile, the photo tab's content
        // shows again and "Публікації" is not shown.
        await(() -> text("1 фото · натисніть для перегляду") != null);
        assertNull(text("Публікації"));
    }

    @Test public void homePreviewsFill() throws Exception {
        open("/", "Публікації спільноти");
        await(() -> text("Як знайти житло в Брно") != null);
        // Both must hold: at least one listing preview described "Переглянути: " is present and
        // the loading placeholder has gone.
        await(() -> described("Переглянути: ") != null && text("Завантаження оголошень…") == null);
        assertNull(text("Чернетка про Варшаву"));
        described("Усі публікації").performClick();
        // "Усі публікації" must navigate to exactly this feed route and show a post from it.
        await(() -> main.route.equals("/?p=feed&native=home-preview") && text("Курси чеської мови безкоштовно") != null);
    }

    @Test public void notificationOpensItsRoute() throws Exception {
        open("/?p=notifications", "Тарас Мельник вподобав ваш допис");
        described("Непрочитане. Тарас Мельник вподобав ваш допис").performClick();
        // Clicking the unread notification must land on the liked post's anchor on the user's own
        // wall.
        await(() -> main.route.equals("/?p=user&id=1#wall-post-1") && text("Олена Коваль") != null);
    }

    @Test public void mediaCardsStartPlayback() throws Exception {
        open("/?p=entertainment", "Слухати");
        text("Слухати").performClick();
        Intent started;
        // The audio dock's binding to a running playback is listed too; the card's start follows.
        do started = shadowOf(main.getApplication()).getNextStartedService();
        while (started != null && started.getAction() == null);
        // Fails if no started service with an action was found, because `started` is then null.
        assertEquals(AudioPlaybackService.PLAY, started.getAction());
        assertEquals("https://media.example/media/media-tone.wav", started.getStringExtra("url"));
        assertEquals("Радіо спільноти: позивні", started.getStringExtra("title"));
        // A parent means the audio dock was attached to the screen once playback started.
        assertNotNull(main.audioDock.getParent());
        text("Дивитися").performClick();
        assertTrue(main.video.isShowing());
    }

    @Test public void playPressedWhileTheSourceBuffersPlaysOnceItIsReady() throws Exception {
        String url = "https://media.example/media/media-tone.wav";
        // Robolectric's MediaInfo takes a duration of 60 000 ms and a preparation delay of 500 ms.
        // Preparing therefore finishes only after 500 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 500));
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        // One-element array so that the factory lambda can hand back the player the service
        // created.
        MediaPlayer[] player = new MediaPlayer[1];
        service.playerFactory = () -> player[0] = new MediaPlayer();
        service.onStartCommand(new Intent(AudioPlaybackService.PLAY).putExtra("url", url), 0, 1);
        // Headphones unplugged while buffering pause it; play is pressed before the source is ready.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Delivers the noisy broadcast to the service before the toggle is sent.
        ShadowLooper.idleMainLooper();
        service.onStartCommand(new Intent(AudioPlaybackService.TOGGLE), 0, 2);
        // Advancing the looper by one second passes the 500 ms preparation delay, so the player
        // becomes ready after play was pressed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(player[0].isPlaying());
    }

    /** A wall on the owner's profile whose replies pass through edit before the view reads them. */
    NativeWallView wall(java.util.function.UnaryOperator<JSONObject> edit) throws Exception {
        open("/?p=user&id=1", "Опублікувати");
        return new NativeWallView(main, main.colors, main.socialHost(), new JSONObject().put("enabled", true)
                .put("owner", 1).put("route", "/?p=wall&owner=1"), 1, "/?p=user&id=1",
                (request, files) -> edit.apply(Api.request(request, files)), Api.IO);
    }

    @Test public void publishReplyWithoutRequestIdIsNotTakenAsSent() throws Exception {
        // A one-element array so that the lambda sees the flag change later in the test.
        boolean[] strip = {true};
        NativeWallView wall = wall(reply -> {
            if (strip[0]) reply.optJSONObject("payload").remove("request_id");
            return reply;
        });
        // Publishing is only tried after the first read has finished and the wall allows
        // publishing.
        await(() -> !wall.reading && wall.canPublish);
        int before = social().posts.size();
        wall.body.setText("Допис без підтвердження");
        find(wall.root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Опублікувати")).performClick();
        await(() -> !wall.writing);
        // The server did create the post (count `before + 1`), yet without `request_id` in the
        // reply the pending publish key stays in prefs.
        assertTrue(Api.prefs.contains("wall:1:1:publish"));
        assertEquals(before + 1, social().posts.size());
        strip[0] = false;
        find(wall.root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Опублікувати")).performClick();
        await(() -> !wall.writing && find(wall.list, v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Допис без підтвердження")) != null);
        // The retry with an intact reply leaves the count at `before + 1`, so no second post is
        // added, and the pending key is removed.
        assertEquals(before + 1, social().posts.size());
        assertTrue(!Api.prefs.contains("wall:1:1:publish"));
    }

    @Test public void wallReplyWithoutPermissionsIsReadOnly() throws Exception {
        NativeWallView wall = wall(reply -> {
            // Without `can_publish` in the payload, the composer must be hidden and both
            // `canPublish` and `modern` must stay false once posts have loaded.
            reply.optJSONObject("payload").remove("can_publish");
            return reply;
        });
        await(() -> !wall.reading && !wall.posts.isEmpty());
        assertEquals(View.GONE, wall.composer.getVisibility());
        assertTrue(!wall.canPublish && !wall.modern);
    }
}
