/*
 * The start command (not a test; surefire runs it only when asked by name):
 *   mvn -B -q test -Dtest=Start [-Droute='/?p=…'] [-Duser=<seed e-mail>]
 *   mvn -B -q test -Dtest=Start -Dscreen=shared [-Durl='https://app.example/…'] [-Duser=<seed e-mail>]
 * starts the replacement server, signs in with the seed account when -Duser is given, launches
 * MainActivity under Robolectric as the launcher does, opens -Droute, prints the visible text of
 * the screen and, where the build turned native graphics on (see the pom), writes a picture of it
 * to target/screen.png. With -Dscreen=shared it launches the web shell from its launcher entry, or
 * from a VIEW link to -Durl, and prints the address the shell loaded and its visible native text.
 */
package eu.belravia.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import eu.belravia.stub.StubServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class Start {
    @Test public void screen() throws Exception {
        Server.fresh();
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) Server.signIn(user, StubServer.accounts().byEmail(user).password);
        try {
            if ("shared".equals(System.getProperty("screen", ""))) shared(System.getProperty("url", ""));
            else launch(System.getProperty("route", ""));
        } finally {
            StubServer.stop();
        }
    }

    static void launch(String route) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(main);
        if (!route.isEmpty()) {
            main.navigate(route);
            settle(main);
        }
        StringBuilder out = new StringBuilder("\n== " + main.route + "\n");
        visible(main.getWindow().getDecorView(), out);
        System.out.println(out);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("== no picture drawn: Robolectric's native graphics don't load on "
                    + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
            return;
        }
        View decor = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream file = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("== target/screen.png " + width + "x" + height);
    }

    /** Launches the shell as its launcher entry, or a VIEW link to url, would, and prints what it shows. */
    static void shared(String url) {
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        boolean entry = false;
        for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent.setPackage("eu.belravia.nativeapp"), 0))
            entry |= SharedScreen.class.getName().equals(found.activityInfo.name);
        if (!entry) throw new IllegalStateException("The manifest gives the shell no entry for " + intent);
        SharedScreen screen = Robolectric.buildActivity(SharedScreen.class,
                intent.setClass(RuntimeEnvironment.getApplication(), SharedScreen.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("\n== " + shadowOf(web(decor)).getLastLoadedUrl() + "\n");
        visible(decor, out);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        if (asked != null && asked.isShowing()) visible(asked.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper until the screen's reply has arrived and been rendered. */
    static void settle(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 6000 && main.loading; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void visible(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("[").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint()).append(" ___]\n");
        } else if (view instanceof Button) {
            if (((Button) view).getText().length() > 0) out.append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visible(group.getChildAt(i), out);
        }
    }
}
