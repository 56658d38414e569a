package eu.belravia.nativeapp;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Home welcome page: artwork, a greeting by first name and one shortcut row per main section.
 * Layout helpers are delegated to NativeHousingScreen, like NativeGroupsScreen does.
 */
final class NativeWelcome {
    /**
     * Each key is a NavigationStyle key, so its label, route and icon come from there.
     */
    static final String[] SECTIONS = {"work", "housing", "groups", "messages"};

    final Activity activity;
    final ThemePalette colors;
    final NativeGroupsScreen.Host host;
    final NativeHousingScreen ui;

    NativeWelcome(Activity activity, ThemePalette colors, NativeGroupsScreen.Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
        this.ui = new NativeHousingScreen(activity, colors, host);
    }

    /**
     * A blank first name gives the greeting without a name.
     */
    View render(String firstName) {
        LinearLayout root = ui.column();
        ContentStyle.RatioFrame frame = new ContentStyle.RatioFrame(activity, 2.5f, 100);
        frame.setClipToOutline(true);
        frame.addView(host.image("home"), new FrameLayout.LayoutParams(-1, -1));
        root.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        String name = firstName == null ? "" : firstName.trim();
        ui.add(root, ui.text(name.isEmpty() ? "Вітаємо!" : "Вітаємо, " + name + "!", 27, true));
        ui.muted(root, "Робота, житло, спільноти й повідомлення — в одному місці.");
        for (String key : SECTIONS) ui.add(root, section(key));
        return root;
    }

    View section(String key) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.dp(58));
        row.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        row.setBackground(UiKit.shape(activity, colors.surface, 16, colors.border));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(NativeIcons.get(activity, key, colors.accent));
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
        TextView label = ui.text(NavigationStyle.label(key), 17, true);
        label.setTextIsSelectable(false);
        label.setPadding(ui.dp(12), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        row.setContentDescription(NavigationStyle.label(key));
        row.setOnClickListener(view -> { if (host.alive()) host.navigate(NavigationStyle.route(key)); });
        return row;
    }
}
