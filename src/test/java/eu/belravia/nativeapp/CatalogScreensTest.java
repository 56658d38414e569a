package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import eu.belravia.stub.StubServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Each catalogue screen from the app's start against the replacement server: shown, then its main action. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {
    MainActivity main;

    @Before public void start() throws Exception {
        Server.fresh();
        Server.signIn("olena@example.org", "olena-pass-1");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
    }

    void settle() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean sending = false;
            for (MainActivity.FormState form : main.forms.values()) sending |= form.sending;
            if (!main.loading && !sending) return;
            Thread.sleep(5);
        }
    }

    void open(String route) throws InterruptedException {
        main.navigate(route);
        settle();
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            views(((ViewGroup) root).getChildAt(i), type, into);
        return into;
    }

    String shown() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(main.content, TextView.class, new ArrayList<>())) if (view.isShown()) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** The index-th button whose text or description is label. */
    void click(String label, int index) throws InterruptedException {
        for (Button button : views(main.content, Button.class, new ArrayList<>()))
            if ((label.equals(button.getText().toString()) || label.equals(String.valueOf(button.getContentDescription()))) && index-- == 0) {
                button.performClick();
                settle();
                return;
            }
        throw new AssertionError("no button " + label + " in\n" + shown());
    }

    /** Types into the field whose caption is label. */
    void type(String label, String value) {
        for (TextView caption : views(main.content, TextView.class, new ArrayList<>())) {
            ViewGroup section = (ViewGroup) caption.getParent();
            View next = section.getChildAt(section.indexOfChild(caption) + 1);
            if (caption.getText().toString().replace(" *", "").equals(label) && next instanceof EditText) {
                ((EditText) next).setText(value);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    @Test public void shopProductGoesToTheCart() throws Exception {
        open("/?p=shop");
        assertTrue(shown().contains("Дитячий велосипед"));
        click("Переглянути товар", 0);
        assertEquals("/?p=shop&id=1", main.route);
        click("Додати в кошик", 0);
        assertEquals("/?p=shop&cart=1", main.route);
        assertTrue(shown(), shown().contains("Зимова куртка") && shown().contains("Разом: 2 100 Kč"));
    }

    @Test public void writingToTheSellerOpensTheConversation() throws Exception {
        open("/?p=shop&id=1");
        click("Написати продавцю", 0);
        assertEquals("/?p=messages&with=2", main.route);
        assertEquals("Тарас Мельник", main.title.getText().toString());
    }

    @Test public void ownGroupsSettingsAreSaved() throws Exception {
        open("/?p=groups&create=1");
        type("Назва", "Кава в Брно");
        click("Створити групу", 0);
        type("Назва", "Кава в Празі");
        click("Зберегти", 0);
        assertEquals("Зміни збережено.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(), shown().contains("Кава в Празі"));
    }

    @Test public void datingLikeOfSomeoneWhoLikedBackOpensThePair() throws Exception {
        open("/?p=dating");
        assertTrue(shown(), shown().contains("Тарас, 33"));
        click("Подобається", 0);
        assertEquals("/?p=dating&view=2&from=matches", main.route);
        assertTrue(shown(), shown().contains("У вас взаємна симпатія"));
    }

    /** Grants fine location with GPS on and returns the manager's shadow; fix() is the place it reports. */
    ShadowLocationManager gps() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf(main.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    static Location fix(double latitude, double longitude) {
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setTime(System.currentTimeMillis());
        return place;
    }

    @Test public void datingLocationFromTheFiltersMovesMyPlace() throws Exception {
        open("/?p=dating");
        ShadowLocationManager manager = gps();
        for (View card : views(main.content, View.class, new ArrayList<>())) if ("Фільтри".equals(String.valueOf(card.getContentDescription()))) card.performClick();
        for (Button button : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (button.getText().toString().equals("Оновити моє місце")) button.performClick();
        manager.simulateLocation(fix(50.10, 14.50));
        for (int i = 0; i < 400 && !"Місце оновлено.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        settle();
        assertEquals("Місце оновлено.", ShadowToast.getTextOfLatestToast());
        assertEquals("/?p=dating", main.route);
        assertTrue(shown(), shown().contains("Тарас, 33\n📍 Прага · 0 км"));
    }

    @Test public void housingFavouriteStaysInTheCatalogAndIsMarked() throws Exception {
        open("/?p=housing&city=Прага");
        assertTrue(shown(), shown().contains("Світла квартира біля метро") && !shown().contains("У вашому обраному"));
        click("☆ Зберегти в обране", 0);
        assertEquals("/?p=housing&city=Прага", main.route);
        assertTrue(shown(), shown().contains("У вашому обраному"));
    }

    @Test public void housingGpsFillsTheNewListingsCoordinates() throws Exception {
        open("/?p=housing");
        click("＋ Додати житло", 0);
        ShadowLocationManager manager = gps();
        click("Визначити координати за GPS", 0);
        manager.simulateLocation(fix(50.0755, 14.4378));
        settle();
        StringBuilder typed = new StringBuilder("\n");
        for (EditText field : views(main.content, EditText.class, new ArrayList<>())) typed.append(field.getText()).append('\n');
        assertTrue(typed.toString(), typed.toString().contains("\n50.0755\n14.4378\n"));
    }

    @Test public void jobApplicationShowsOnTheJobAndInMyWork() throws Exception {
        open("/?p=home&native=jobs");
        assertTrue(shown(), shown().contains("Комплектувальник на склад"));
        click("Переглянути вакансію", 2);
        assertEquals("/?p=job&id=1", main.route);
        type("Повідомлення роботодавцю", "Працював на складі два роки.");
        click("Надіслати відгук", 0);
        assertTrue(shown(), shown().contains("Ваш відгук"));
        click("Мої відгуки", 0);
        assertTrue(shown(), shown().contains("Комплектувальник на склад") && shown().contains("Працював на складі два роки."));
    }

    @Test public void savedCvShowsItsNewOccupation() throws Exception {
        open("/?p=cv");
        assertTrue(shown(), shown().contains("Кухар"));
        type("Професія", "Шеф-кухар");
        click("Зберегти CV", 0);
        assertEquals("/?p=cv", main.route);
        assertTrue(shown(), shown().contains("Шеф-кухар"));
    }

    @Test public void giftIsSentAndListed() throws Exception {
        open("/?p=gifts&to=2");
        type("Побажання", "Гарного дня!");
        click("Надіслати подарунок", 0);
        assertEquals("/?p=gifts&to=2", main.route);
        assertTrue(shown(), shown().contains("🌹 Троянда") && shown().contains("Гарного дня!"));
    }

    @Test public void groupCommentAndPostWithAPickedPhotoAppear() throws Exception {
        open("/?p=group&id=3");
        assertTrue(shown(), shown().contains("Склад у Кбелах шукає комплектувальників"));
        type("Коментар", "Дякую, пишу в особисті.");
        click("Коментувати", 0);
        assertEquals("/?p=group&id=3&comments=3#group-comments-3", main.route);
        assertTrue(shown(), shown().contains("Дякую, пишу в особисті."));
        Uri photo = NativeMailCaptureProvider.uri(main, new File(NativeMailCaptureProvider.directory(main), "photo-0123456789abcdef0123456789abcdef.jpg"));
        byte[] bytes = StubServer.file("catalog/shop-1.png");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        click("Написати допис ▾", 0);
        click("Обрати фото", 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        type("Текст допису", "Шукаю колег на зміну");
        click("Опублікувати", 0);
        assertTrue(main.route + shown(), main.route.startsWith("/?p=group&id=3#post-"));
        assertTrue(shown(), shown().contains("Шукаю колег на зміну"));
    }

    @Test public void photoLikeIsLoadedAndFlipped() throws Exception {
        main.gallery.add(new JSONObject().put("url", "https://test.app.example/avatars/2.png").put("text", "Фото Тараса")
                .put("photo", new JSONObject().put("owner", 2).put("path", "https://test.app.example/avatars/2.png")));
        main.photo("https://test.app.example/avatars/2.png");
        settle();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (TextView text : views(viewer, TextView.class, new ArrayList<>())) if (text.getText().toString().equals("Фото Тараса")) text.performClick();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Button like = null;
        for (int i = 0; i < 400 && (like == null || !like.getText().toString().contains("·")); i++) {
            for (Button button : views(details, Button.class, new ArrayList<>())) if (button.getText().toString().contains("Вподоба")) like = button;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("♡ Вподобати · 1", like.getText().toString());
        like.performClick();
        for (int i = 0; i < 400 && !like.getText().toString().startsWith("♥"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("♥ Вам подобається · 2", like.getText().toString());
    }
}
