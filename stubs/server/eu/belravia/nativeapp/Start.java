/*
 * The start command (not a test; surefire runs it only when asked by name):
 *   mvn -B -q test -Dtest=Start [-Droute='/?p=…'] [-Duser=<seed e-mail>]
 * starts the replacement server, signs in with the seed account when -Duser is given, launches
 * MainActivity under Robolectric as the launcher does, opens -Droute, prints the visible text of
 * the screen and writes a picture of it to target/screen.png.
 */
package eu.belravia.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class Start {
    @Test public void screen() throws Exception {
        Server.fresh();
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) Server.signIn(user, StubServer.accounts().byEmail(user).password);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(main);
        String route = System.getProperty("route", "");
        if (!route.isEmpty()) {
            main.navigate(route);
            settle(main);
        }
        StringBuilder out = new StringBuilder("\n== " + main.route + "\n");
        visible(main.getWindow().getDecorView(), out);
        System.out.println(out);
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
        StubServer.stop();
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
