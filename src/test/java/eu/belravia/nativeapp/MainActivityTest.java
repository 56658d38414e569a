/*
 * Robolectric tests for MainActivity's server-driven screens. Each test builds the activity from a
 * launcher intent and lets Start.settle run it. It then drives forms, the drawer, navigation and
 * touch input, and checks the visible text, route, title, badges and stored prefs. The views
 * helper collects only shown views of a type, so shown and button see what a user would see in the
 * content area. Several tests poll with short sleeps while a route or pref still holds its old
 * value, because the server's reply arrives from another thread.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import eu.belravia.stub.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * Runs before every test, so each test begins with a new activity on the home route.
     */
    @Before public void start() throws Exception {
        Server.fresh();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = controller.get();
        Start.settle(main);
    }

    /**
     * Unlike the other test files' helpers, this one keeps only views that are shown. It still
     * descends into hidden groups, but their children fail isShown and are skipped.
     */
    static List<View> views(View root, Class<?> type, List<View> into) {
        if (type.isInstance(root) && root.isShown()) into.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            views(((ViewGroup) root).getChildAt(i), type, into);
        return into;
    }

    /**
     * Gives one line per visible TextView in the content area, in tree order. Buttons and
     * EditTexts are TextViews, so their text appears too.
     */
    String shown() {
        StringBuilder out = new StringBuilder();
        for (View view : views(main.content, TextView.class, new ArrayList<>())) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /**
     * Matches the full label among visible buttons. On failure, the message includes all visible
     * text to help diagnosis.
     */
    Button button(String label) {
        for (View view : views(main.content, Button.class, new ArrayList<>()))
            if (((Button) view).getText().toString().equals(label)) return (Button) view;
        throw new AssertionError("no button " + label + " in\n" + shown());
    }

    @Test public void startShowsHomeFromTheServer() {
        assertEquals("/", main.route);
        assertEquals("Головна", main.title.getText().toString());
        assertTrue(shown().contains("Ласкаво просимо\nУкраїнська спільнота поруч"));
    }

    @Test public void signingInThroughTheLoginFormChangesScreenAndPrefs() throws Exception {
        // On home, this label opens the login form; after settling, the same label belongs to the
        // form's submit button.
        button("Увійти").performClick();
        Start.settle(main);
        // Fields are taken in tree order: index 0 is the email and index 1 the password.
        List<View> edits = views(main.content, EditText.class, new ArrayList<>());
        ((EditText) edits.get(0)).setText("olena@example.org");
        ((EditText) edits.get(1)).setText("olena-pass-1");
        button("Увійти").performClick();
        // Up to 2000 rounds of 5 ms each (about 10 seconds) while the route still contains login.
        for (int i = 0; i < 2000 && main.route.contains("login"); i++) {
            Start.settle(main);
            Thread.sleep(5);
        }
        Start.settle(main);
        assertEquals("/", main.route);
        assertTrue(shown().contains("Вітаємо, Олена!"));
        assertEquals(1, Api.prefs.getInt("userId", 0));
        assertTrue(Api.prefs.getBoolean("signedIn", false));
    }

    @Test public void emptyRequiredFieldShowsItsErrorAndSendsNothing() throws Exception {
        main.navigate("/?p=login");
        Start.settle(main);
        String csrf = Api.prefs.getString("csrf", "");
        ((EditText) views(main.content, EditText.class, new ArrayList<>()).get(1)).setText("secret-pass");
        Button submit = button("Увійти");
        submit.performClick();
        Start.settle(main);
        assertTrue(shown().contains("Помилка: Заповніть обов’язкове поле"));
        // An enabled button, an unchanged route and an unchanged CSRF token are taken as signs
        // that no request was sent.
        assertTrue(submit.isEnabled());
        assertEquals("/?p=login", main.route);
        assertEquals(csrf, Api.prefs.getString("csrf", ""));
    }

    @Test public void replyOfAnOlderGenerationIsNotRendered() throws Exception {
        // The server answers only once the screen has settled, so the reply is the next UI task.
        synchronized (StubServer.class) {
            main.navigate("/?p=search&q=Олена");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits up to about 10 seconds for the main looper to have a pending task, which is the
        // search reply.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        // The newer navigation comes before the search reply runs, so the reply belongs to an
        // older generation. It must not be drawn while the register screen is still loading.
        main.navigate("/?p=register");
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(shown().contains("Олена Коваль"));
        assertTrue(main.loading);
        Start.settle(main);
        assertEquals("Реєстрація", main.title.getText().toString());
    }

    @Test public void notificationOpenThatAllowsOpenRefusesDoesNotNavigate() {
        int before = main.generation;
        // The generation and route are read before and after the intent, to show that this
        // notification intent started no navigation.
        controller.newIntent(new Intent(main, MainActivity.class).setAction("notification.open.m:5:2")
                .setData(Uri.parse("/?p=notifications")).putExtra("notificationAccount", 5).putExtra("session", "s"));
        assertEquals(before, main.generation);
        assertEquals("/", main.route);
    }

    @Test public void themeChoiceIsKeptAndTheScreenComesBackInIt() throws Exception {
        Server.signIn("olena@example.org", "olena-pass-1");
        main.navigate("/?p=messages");
        Start.settle(main);
        main.navigate("/?p=settings&native=settings");
        Start.settle(main);
        // Theme tiles are found by content description: the theme's name followed by the apply
        // phrase.
        String dark = ThemeTokens.name("dark") + ". Застосувати тему";
        for (View view : views(main.content, View.class, new ArrayList<>()))
            if (dark.contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Applying the theme recreates the activity. The new instance must come back on settings,
        // with the messages badge visible and showing 2.
        MainActivity again = controller.get();
        Start.settle(again);
        assertTrue(again != main);
        assertEquals("dark", Api.prefs.getString("theme", ""));
        assertEquals("dark", again.colors.key);
        assertEquals("Налаштування", again.title.getText().toString());
        assertEquals("2", again.badges.get("messages").getText().toString());
        assertTrue(again.badges.get("messages").isShown());
    }

    @Test public void signingOutFromTheDrawerEndsTheSession() throws Exception {
        Server.signIn("olena@example.org", "olena-pass-1");
        main.navigate("/");
        Start.settle(main);
        assertTrue(shown().contains("Вітаємо, Олена!"));
        main.navigate("/?p=search&q=Тарас");
        Start.settle(main);
        main.drawer.show();
        // The drawer entry is a label inside a clickable row, so the click goes to the label's
        // parent.
        for (View view : views(main.panel, TextView.class, new ArrayList<>()))
            if (((TextView) view).getText().toString().equals("Вийти")) ((View) view.getParent()).performClick();
        for (int i = 0; i < 2000 && Api.prefs.getBoolean("signedIn", false); i++) {
            Start.settle(main);
            Thread.sleep(5);
        }
        Start.settle(main);
        assertFalse(Api.prefs.getBoolean("signedIn", false));
        assertEquals(0, Api.session.account());
        assertEquals("/", main.route);
        assertFalse(shown().contains("Вітаємо, Олена!"));
        // Signing out must also clear the back-navigation history.
        assertTrue(main.history.isEmpty());
    }

    @Test public void anEdgeSwipeOverTheTopBarsPlainEdgeOpensTheDrawer() {
        View top = (View) main.title.getParent();
        // The top bar's vertical centre in the drawer's coordinates: its parent's offset plus its
        // own offset plus half its height. For example, 0 + 24 + 56/2 gives 52.
        float y = ((View) top.getParent()).getTop() + top.getTop() + top.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A swipe that starts 2 px from the left edge and moves right to 250 px, with events 40 ms
        // apart, must open the drawer.
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 2}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}})
            main.drawer.dispatchTouchEvent(MotionEvent.obtain(time, time += 40, (int) step[0], step[1], y, 0));
        assertTrue(main.drawer.isOpen());
    }

    @Test public void registeringThroughTheFormOpensANewSignedInAccount() throws Exception {
        main.navigate("/?p=register");
        Start.settle(main);
        List<View> edits = views(main.content, EditText.class, new ArrayList<>());
        ((EditText) edits.get(0)).setText("Марія");
        ((EditText) edits.get(1)).setText("maria@example.org");
        ((EditText) edits.get(2)).setText("maria-pass-4");
        button("Зареєструватися").performClick();
        for (int i = 0; i < 2000 && main.route.contains("register"); i++) {
            Start.settle(main);
            Thread.sleep(5);
        }
        Start.settle(main);
        // The stored user id must equal the id the stub server gave the new account.
        assertEquals(StubServer.accounts().byEmail("maria@example.org").id, Api.prefs.getInt("userId", 0));
        assertTrue(shown().contains("Вітаємо, Марія!"));
    }

    @Test public void drawerSearchFindsPeople() throws Exception {
        main.drawer.show();
        EditText query = (EditText) views(main.panel, EditText.class, new ArrayList<>()).get(0);
        query.setText("Тарас");
        ViewGroup row = (ViewGroup) query.getParent();
        // The search button is the last child of the query field's row.
        row.getChildAt(row.getChildCount() - 1).performClick();
        Start.settle(main);
        assertTrue(main.route.startsWith("/?p=search&q="));
        assertTrue(shown().contains("Тарас Мельник"));
        assertFalse(shown().contains("Олена Коваль"));
    }
}
