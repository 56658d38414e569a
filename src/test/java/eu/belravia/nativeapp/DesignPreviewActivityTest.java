/*
 * Robolectric test that drives the design preview screen through its real views. It opens the
 * preview from the main activity's drawer, then switches page, navigation style and theme by
 * calling the spinners' listeners. It checks that the recreated activity keeps the chosen page and
 * style. The static helpers walk the view tree depth-first, so text lookup and spinner choice work
 * on whatever layout the activity builds, without view ids.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DesignPreviewActivityTest {
    /**
     * Collects every view of the given type in pre-order (parent before children) into the
     * caller's list and returns that same list. This order decides which spinner index 0 and index
     * 1 mean in choose.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            views(((ViewGroup) root).getChildAt(i), type, into);
        return into;
    }

    /**
     * Returns the first TextView in tree order whose whole text equals the label. A partial match
     * does not count, and a missing label fails the test instead of returning null.
     */
    static View labelled(View root, String label) {
        for (TextView view : views(root, TextView.class, new ArrayList<>()))
            if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("no " + label);
    }

    /**
     * Joins the text of the visible TextViews, each followed by a newline, after one leading
     * newline. A caller can then match a whole label as newline, label, newline without hitting it
     * inside longer text.
     */
    static String shown(Activity activity) {
        StringBuilder out = new StringBuilder("\n");
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (view.isShown()) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /**
     * Calls the spinner's listener directly instead of opening its dropdown. It then drains the
     * main looper, so any recreation or redraw posted by the selection has run before the caller
     * asserts.
     */
    static void choose(Activity activity, int spinner, int position) {
        Spinner select = views(activity.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(spinner);
        select.getOnItemSelectedListener().onItemSelected(select, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void opensFromTheDrawerSwitchesPageThemeAndBarAndKeepsItsPage() throws Exception {
        Server.fresh();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Start.settle(main);
        ((View) labelled(main.panel, "Перегляд дизайну").getParent()).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is
        // replayed into a separately built controller.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DesignPreviewActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<DesignPreviewActivity> controller =
                Robolectric.buildActivity(DesignPreviewActivity.class, opened).setup();
        DesignPreviewActivity preview = controller.get();
        assertTrue(shown(preview).contains("Вітаємо, Андрій!"));

        labelled(preview.getWindow().getDecorView(), "Групи").performClick();
        assertTrue(shown(preview).contains("Українці у Празі"));

        // Wrapping the label in newlines makes the check match only a whole visible line.
        String people = "\n" + NavigationStyle.label("people") + "\n";
        assertFalse(shown(preview).contains(people));
        // The second spinner picks the navigation style by its index in NavigationStyle.IDS.
        choose(preview, 1, Arrays.asList(NavigationStyle.IDS).indexOf("work"));
        assertTrue(shown(preview).contains(people));

        choose(preview, 0, 1);
        // Choosing the second theme entry recreates the activity, so the controller now holds a
        // new instance. Its status bar color must equal the surface of the palette that
        // ThemePalette.resolve gives for these arguments.
        DesignPreviewActivity again = controller.get();
        assertNotSame(preview, again);
        assertEquals(ThemePalette.resolve("dark", "light", false).surface, again.getWindow().getStatusBarColor());
        assertTrue(shown(again).contains("Українці у Празі"));
        assertTrue(shown(again).contains(people));
    }
}
