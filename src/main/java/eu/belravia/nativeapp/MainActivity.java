/*
 * Runs the native app as one activity: navigate hands internal routes to open, which bumps
 * generation, fetches on Api.IO and comes back through screenReplied to render, where renderNodes
 * turns each node into a view or hands it to the form, catalogue, social, notification or mail
 * builders. Hosts, tasks and posted callbacks keep the generation and account they began with, and
 * drop their result once either has moved on. Forms stay in the forms map from renderForm until
 * the next render, and a post goes through submit, postForm and formPosted. onCreate resolves the
 * palette and theme before super.onCreate and builds the shell before the first navigate.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native app: the launcher and the host of every native screen. A route is fetched from the
 * site through Api on Api.IO and rendered from the reply's nodes on the UI thread; generation goes
 * up with every navigation, so a reply or host of an older screen is dropped.
 */
public class MainActivity extends Activity {
    /**
     * Action of the broadcast that NotificationReceiver listens for. The receiver reads the
     * account from the intent's "account" extra and ignores notices meant for anyone but the
     * signed-in user.
     */
    static final String NOTIFICATION_CHANGED = "eu.belravia.testapp01.NOTIFICATION_CHANGED";
    /**
     * Request code of the shared file picker. onActivityResult handles it first and returns, so
     * the mail and capture handlers never see this result.
     */
    static final int FILE_PICKER = 45;
    /**
     * Drawer order of the section rows: drawerPanel walks this array and takes each key's label
     * and route from NavigationStyle, then adds the settings, preview and account rows after it.
     */
    static final String[] SECTIONS = {"home", "feed", "people", "dating", "messages", "notifications",
            "groups", "events", "work", "housing", "market", "profile"};

    /**
     * Counter that open bumps before every screen load. Hosts, tasks and posted callbacks copy it
     * as mine and compare it later; any mismatch means the screen they served is gone, so their
     * result is dropped.
     */
    int generation;
    /**
     * True from the moment a screen request is sent until its reply or failure arrives.
     * notificationsChanged checks it, so a notice broadcast does not start a second load that
     * would drop the first by bumping generation.
     */
    boolean loading;
    /**
     * The state object of the last reply that carried one, replaced whole by updateState.
     * signedIn, userId, unread and theme are read from it, and onSaveInstanceState stores it so
     * that a recreate keeps the badge counts.
     */
    JSONObject state = new JSONObject();
    /**
     * Photos the viewer opens over. Each host clears and refills the list just before calling
     * photo(url), which hands the viewer a copy, so refilling never changes a viewer that is
     * already open.
     */
    final List<JSONObject> gallery = new ArrayList<>();
    ThemePalette colors;
    /**
     * Copies of palette colours, set in palette() at start.
     */
    int ink, muted, card;
    /**
     * Dialogs that are not tied to one screen, such as the GIF picker. closeScreen leaves them
     * open; onDestroy dismisses them.
     */
    final List<Dialog> profileDialogs = new ArrayList<>();
    /**
     * The one pending callback for a FILE_PICKER result. A new pick replaces an older one that has
     * not answered yet.
     */
    Consumer<List<Uri>> formFilePicker;
    /**
     * Created on demand by a mail call or a ringing call, then kept until onDestroy closes it.
     */
    NativeMailCalls mailCalls;

    /**
     * The shown route. It changes in render, not in open, so while a load runs it still names the
     * screen being left. That is the route open pushes onto history and saves a scroll position
     * for.
     */
    String route = "/";
    /**
     * The reply last rendered. userStyle, profileSections and SocialHost.contextKey read their
     * data from it.
     */
    JSONObject screen = new JSONObject();
    /**
     * Account the shown screen was rendered for. Scroll positions are saved under it, so after an
     * account switch one user's offsets are not restored for another.
     */
    int shownAccount;
    /**
     * Back stack of routes, newest first. open pushes onto it and caps it at 32; onBackPressed
     * pops from it.
     */
    final ArrayDeque<String> history = new ArrayDeque<>();
    final ScreenPositions positions = new ScreenPositions();
    /**
     * Dialogs of the shown screen; closeScreen dismisses all of them on the next screen change.
     */
    final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Per section, the last list route shown there (a route without id= or view=), so catalogRoute
     * can lead back to the list the user came from.
     */
    final Map<String, String> catalogs = new HashMap<>();
    /**
     * Forms of the shown screen keyed by FormState.id. render clears the map, so a form callback
     * that arrives after a new screen finds nothing.
     */
    final Map<String, FormState> forms = new HashMap<>();
    /**
     * Views by anchor id, filled from node ids and from the hosts' anchor calls. render reads it
     * to scroll to a route's #anchor.
     */
    final Map<String, View> anchors = new HashMap<>();
    /**
     * Bottom-bar counters by item; bottomBar rebuilds both the views and this map.
     */
    final Map<String, TextView> badges = new HashMap<>();
    final BroadcastReceiver notificationsChanged = new NotificationReceiver();
    NativeDrawer drawer;
    LinearLayout content, panel, bar;
    ScrollView scroller;
    TextView title;
    /**
     * Set by updateState when the reply's theme would resolve to another palette. The next render
     * then recreates the activity instead of drawing the reply.
     */
    boolean repaint;

    // ---- start and lifecycle

    @Override
    protected void onCreate(Bundle saved) {
        // Api must be set up first, because palette and the state seed below read Api.prefs.
        Api.initialize(this);
        // colors has to exist before setTheme reads colors.key.
        palette();
        // The theme must be set before super.onCreate, or the window keeps the default one.
        setTheme(UiKit.theme(colors.key));
        super.onCreate(saved);
        try {
            // Seeds the state from prefs, so the drawer built below already shows the right
            // account rows before any reply arrives.
            state.put("signedIn", Api.prefs.getBoolean("signedIn", false)).put("userId", Api.prefs.getInt("userId", 0));
            // A recreated screen keeps the unread counts its account's last reply gave.
            JSONObject before = new JSONObject(saved == null ? "{}" : saved.getString("state", "{}"));
            // Example: a saved state with userId 7 while prefs still hold 7 keeps the saved unread
            // object. If prefs now hold 0, the counts are left out, since they belonged to another
            // account.
            if (before.optInt("userId") == state.optInt("userId")) state.put("unread", before.optJSONObject("unread"));
        } catch (JSONException ignored) {}
        // The shell comes before navigation: open reads scroller and fills content, and
        // socialStart places its dock next to bar.
        build();
        IntentFilter filter = new IntentFilter(NOTIFICATION_CHANGED);
        // The not-exported flag is passed from API 33, where it exists; older versions register
        // without it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(notificationsChanged, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(notificationsChanged, filter);
        // Runs after the receiver is registered and before the first screen opens.
        NativeNotificationJobs.recoverPending(this);
        socialStart();
        // A saved route wins over the intent, so a recreate lands on the route that was being
        // opened. That includes the recreate render starts for a theme change.
        String start = saved == null ? null : saved.getString("route");
        navigate(start != null ? start : startRoute(getIntent()));
    }

    /**
     * A notice's open intent starts on its route when NativeNotifications allows it; any other start
     * shows home.
     */
    String startRoute(Intent intent) {
        // A null intent or action falls through to home.
        String action = intent == null ? null : intent.getAction();
        // All checks must pass: the notice action prefix, NativeNotifications' consent, a data URI
        // and an internal route. For example, a notification.open.* intent carrying an external
        // https link starts on home instead.
        if (action != null && action.startsWith("notification.open.") && NativeNotifications.allowsOpen(intent)
                && intent.getData() != null && Api.internal(intent.getDataString())) return intent.getDataString();
        return NavigationStyle.route("home");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this notice rather than the one that
        // started the activity.
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent.getAction();
        // The data string goes to navigate, which opens an internal route as a screen and an
        // http(s) link in the browser.
        if (action != null && action.startsWith("notification.open.") && NativeNotifications.allowsOpen(intent)
                && intent.getData() != null) navigate(intent.getDataString());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // onCreate reads the route and the state JSON back; there the saved route wins over the
        // launch intent.
        out.putString("route", route);
        out.putString("state", state.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls resume first, then the mail screen and recorder, then the video dialog.
        if (mailCalls != null) mailCalls.foreground();
        mailForeground();
        socialForeground();
    }

    @Override
    protected void onPause() {
        // Stores the offset of the shown route under its account, so a later Back or refresh to it
        // returns to the same place.
        if (scroller != null) positions.put(shownAccount, route, scroller.getScrollY());
        // Calls pause before the mail and social views.
        if (mailCalls != null) mailCalls.pauseForBackground();
        mailBackground();
        socialBackground();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; the receiver is registered once per activity
        // instance.
        unregisterReceiver(notificationsChanged);
        // Dismisses the screen's tracked dialogs and closes its wall, avatar thread and mail
        // screen.
        closeScreen();
        // Iterates over a copy because a dialog's dismiss listener may remove it from
        // profileDialogs, as the GIF picker's does. Changing the list inside its own loop would
        // throw.
        for (Dialog dialog : new ArrayList<>(profileDialogs)) dialog.dismiss();
        // Ends any call surface. Clearing the field keeps a later callback from reusing the closed
        // object.
        if (mailCalls != null) mailCalls.close();
        mailCalls = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Each handler checks the request code itself and ignores results that are not its own, so
        // all three are called for every answer.
        if (mailCalls != null) mailCalls.onPermissionsResult(code, permissions, results);
        catalogPermission(code);
        mailPermissions(code, results);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILE_PICKER) {
            // The callback is taken and cleared before it runs. A callback that starts another
            // pick can therefore install a new one without it being wiped afterwards.
            Consumer<List<Uri>> done = formFilePicker;
            formFilePicker = null;
            // With no one waiting, for example a result that arrives after a recreate, the pick is
            // dropped.
            if (done == null) return;
            // EXTRA_ALLOW_MULTIPLE answers through the clip data, a single pick through getData.
            List<Uri> uris = new ArrayList<>();
            // A cancelled or empty result still calls back, with an empty list, so the waiting
            // caller learns that the pick has ended.
            if (result == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                // Example: three chosen files come as a ClipData of three items and give a list of
                // three URIs; one file without clip data gives a list of one.
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                else if (data.getData() != null) uris.add(data.getData());
            }
            done.accept(uris);
            return;
        }
        try {
            // Returns null when the result is not one of NativeMailCapture's captures, and then
            // nothing is passed on.
            NativeMailCapture.Result capture = NativeMailCapture.onResult(this, request, result, data);
            if (capture != null) mailCaptured(capture);
        } catch (IOException error) {
            // A failed capture is reported to the user with the exception's message.
            toast(error.getMessage());
        }
        // Runs for every result except FILE_PICKER, and acts only on the mail picker and export
        // codes.
        mailResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        // Order matters. An open drawer closes first. Otherwise history goes one step back without
        // being pushed again (remember false). Only an empty history lets the activity finish.
        if (drawer != null && drawer.isOpen()) drawer.close();
        else if (!history.isEmpty()) open(history.pop(), false);
        else super.onBackPressed();
    }

    /** Receives NOTIFICATION_CHANGED and refreshes what shows notifications for this account. */
    final class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which matches only while no one is signed in.
            if (intent.getIntExtra("account", 0) != Api.prefs.getInt("userId", 0) || isDestroyed()) return;
            notificationsChanged();
        }
    }

    void notificationsChanged() {
        // The same route reloads with remember false and keeps its scroll position, since open
        // takes the current offset when target equals route.
        if ("notifications".equals(page(route)) && !loading) open(route, false);
    }

    // ---- theme and shell

    void palette() {
        // Night mode comes from the system configuration's UI mode bits.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // The user's theme choice (default "account"), the server's last theme (default "light")
        // and night mode together decide the palette. updateState calls the same resolve to see
        // whether a new reply needs a repaint.
        colors = ThemePalette.resolve(Api.prefs.getString("theme", "account"),
                Api.prefs.getString("serverTheme", "light"), night);
        ink = colors.text;
        muted = colors.muted;
        card = colors.surface;
    }

    void build() {
        // The drawer is the window's root. The column inside it holds the top bar, the scrolling
        // content and the bottom bar, in that order.
        drawer = new NativeDrawer(this);
        // Below API 30 the system fits the drawer around the bars; from API 30 the insets listener
        // below pads it instead.
        drawer.setFitsSystemWindows(Build.VERSION.SDK_INT < 30);
        drawer.setBackgroundColor(colors.background);
        LinearLayout root = UiKit.column(this);
        drawer.addView(root, new FrameLayout.LayoutParams(-1, -1));
        setContentView(drawer);
        getWindow().setStatusBarColor(colors.surface);
        getWindow().setNavigationBarColor(colors.surface);
        // The light-bar flags are set only on a light palette, so status and navigation icons turn
        // dark where the bars are light.
        getWindow().getDecorView().setSystemUiVisibility(colors.dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(6), dp(8), dp(6));
        top.setBackgroundColor(colors.surface);
        top.addView(ContentStyle.iconButton(this, colors, "menu", "Відкрити меню", drawer::show),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Filled by render with the reply's title.
        title = text("", 20, true);
        title.setTextIsSelectable(false);
        title.setPadding(dp(12), 0, dp(8), 0);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Refresh reloads the shown route with remember false: no history entry is added and the
        // current scroll offset is kept.
        top.addView(ContentStyle.iconButton(this, colors, "refresh", "Оновити", () -> open(route, false)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);
        scroller = new ScrollView(this);
        scroller.setVerticalScrollBarEnabled(false);
        content = column();
        // Screen width in dp is pixels divided by density. For example, 1080 px at density 2.625
        // gives 411 dp, which ContentPolicy.sidePadding turns into the side padding.
        int side = ContentPolicy.sidePadding(Math.round(getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density));
        content.setPadding(dp(side), dp(12), dp(side), dp(24));
        scroller.addView(content);
        // Zero height with weight 1 gives the scroller all the height left between the top bar and
        // the bottom bar.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        bar = new LinearLayout(this);
        bar.setPadding(dp(6), dp(6), dp(6), dp(6));
        bar.setBackgroundColor(colors.surface);
        root.addView(bar);
        // bottomBar fills bar and drawerPanel fills panel, so both containers must exist first.
        bottomBar();
        panel = column();
        panel.setBackgroundColor(colors.surface);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        drawerPanel();
        drawer.setPanel(panel);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            // From API 30 the app draws under the system bars, and this listener pads the drawer
            // instead.
            drawer.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Bottom padding takes the larger of the navigation bar and the keyboard. For
                // example, a 48 px bar and an 800 px open keyboard give 800, so the content ends
                // above the keyboard.
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                // The bottom bar hides while the keyboard shows, leaving room for the field being
                // edited.
                bar.setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
                // Consuming the insets keeps child views from padding themselves a second time.
                return WindowInsets.CONSUMED;
            });
            // Asks for a first pass now, so the padding is right before any inset change.
            drawer.requestApplyInsets();
        }
    }

    String navigationStyle() {
        // Without a stored choice, the first style id is used.
        return Api.prefs.getString("navigation", NavigationStyle.IDS[0]);
    }

    void bottomBar() {
        // The bar is rebuilt from scratch, so the old counter views go with it.
        bar.removeAllViews();
        badges.clear();
        // The route's p parameter, and whether the route carries native=jobs, decide which section
        // is highlighted.
        String section = NavigationStyle.section(page(route), route.contains("native=jobs"));
        for (String item : NavigationStyle.items(navigationStyle())) {
            LinearLayout slot = column();
            slot.setGravity(Gravity.CENTER);
            slot.setMinimumHeight(dp(56));
            boolean selected = item.equals(section);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(NativeIcons.get(this, item, selected ? colors.accent : colors.muted));
            slot.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = text(NavigationStyle.label(item), 12, selected);
            label.setTextIsSelectable(false);
            label.setGravity(Gravity.CENTER);
            slot.addView(label, new LinearLayout.LayoutParams(-1, -2));
            TextView count = ThemeWidgets.badge(this, colors, "");
            count.setVisibility(View.GONE);
            slot.addView(count, new LinearLayout.LayoutParams(-2, -2));
            // Counters start hidden; badge shows one once a count above zero arrives.
            badges.put(item, count);
            slot.setSelected(selected);
            slot.setContentDescription(NavigationStyle.label(item));
            slot.setOnClickListener(v -> {
                // The menu item opens the drawer instead of a route.
                if (item.equals("menu")) drawer.show();
                else navigate(NavigationStyle.route(item));
            });
            bar.addView(slot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The new counters are empty, so the last known unread counts are put back into them.
        JSONObject unread = state.optJSONObject("unread");
        if (unread != null) {
            badge("messages", unread.optInt("messages"));
            badge("notifications", unread.optInt("notifications"));
        }
    }

    void badge(String item, int count) {
        // A bar style without this item has no counter, and the count is then ignored.
        TextView view = badges.get(item);
        if (view == null) return;
        // Counts above 99 show as 99+. For example, 150 reads 99+, 7 reads 7, and 0 hides the
        // counter.
        view.setText(count > 99 ? "99+" : String.valueOf(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** The drawer lists every section, the search, the settings and the account actions. */
    void drawerPanel() {
        // updateState rebuilds the panel whenever sign-in or the account changes, so the old rows
        // are cleared first.
        panel.removeAllViews();
        add(panel, text("Меню розділів", 14, false));
        LinearLayout search = new LinearLayout(this);
        search.setGravity(Gravity.CENTER_VERTICAL);
        EditText query = new EditText(this);
        query.setHint("Пошук");
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        ThemeWidgets.input(query, colors);
        search.addView(query, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button is made with an empty action and gets its real listener below, because that
        // listener needs the button itself.
        Button go = ContentStyle.iconButton(this, colors, "search", "Пошук", () -> {});
        // Passed as a supplier, so the click reads whether the drawer is open at tap time, not at
        // build time.
        BooleanSupplier open = drawer::isOpen;
        go.setOnClickListener(new DrawerSearchClick(this, generation,
                Api.prefs.getInt("userId", 0), search, open, query, go));
        search.addView(go, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(panel, search);
        ScrollView rowsScroll = new ScrollView(this);
        LinearLayout rows = column();
        // Every section in SECTIONS order, then settings. The settings route carries
        // native=settings, which open renders on the phone without a request.
        for (String key : SECTIONS) drawerRow(rows, key, NavigationStyle.label(key), NavigationStyle.route(key));
        drawerRow(rows, "settings", "Налаштування", "/?p=settings&native=settings");
        // "preview" is a marker, not a route: drawerRow starts DesignPreviewActivity when the icon
        // is "preview".
        drawerRow(rows, "preview", "Перегляд дизайну", "preview");
        if (state.optBoolean("signedIn")) {
            // An empty target marks the sign-out row; drawerRow signs out instead of navigating.
            drawerRow(rows, "close", "Вийти", "");
        } else {
            drawerRow(rows, "profile", "Увійти", "/?p=login");
            drawerRow(rows, "add", "Реєстрація", "/?p=register");
        }
        rowsScroll.addView(rows);
        // Weight 1 lets the rows scroll in the space below the search row.
        panel.addView(rowsScroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void drawerRow(LinearLayout rows, String icon, String label, String target) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        ImageView image = new ImageView(this);
        image.setImageDrawable(NativeIcons.get(this, icon, colors.accent));
        row.addView(image, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView name = text(label, 17, true);
        name.setTextIsSelectable(false);
        name.setPadding(dp(12), 0, 0, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(v -> {
            // The drawer closes before any action, so the new screen or activity is not hidden
            // behind it.
            drawer.close();
            if (target.isEmpty()) signOut();
            else if (icon.equals("preview")) startActivity(new Intent(this, DesignPreviewActivity.class));
            else navigate(target);
        });
        add(rows, row);
    }

    /**
     * Posts the sign-out action, then clears what belonged to the account and opens home, which
     * keeps the previous account's screen out of the back history.
     */
    void signOut() {
        // The arguments follow postAction's order: the logout route, the current account, the
        // logout action and csrf, no value (""), no target id (0), and the step that opens home
        // afterwards.
        Api.IO.execute(new ActionPostTask(this, generation, "/?p=logout",
                Api.prefs.getInt("userId", 0), "logout", Api.prefs.getString("csrf", ""), "", 0,
                () -> open(NavigationStyle.route("home"), false)));
    }

    /** Background action post; `after` runs on the UI thread once the reply's state is applied. */
    static void postAction(MainActivity main, int mine, String route, int account,
            String action, String csrf, String value, int target, Runnable after) {
        try {
            // Example: action "like" with value "" and target 0 sends only action and csrf; value
            // "5" with target 12 adds value=5 and target_id=12.
            JSONArray fields = new JSONArray().put(field("action", action)).put(field("csrf", csrf));
            if (!value.isEmpty()) fields.put(field("value", value));
            if (target > 0) fields.put(field("target_id", String.valueOf(target)));
            // expectedAccount sends along the account the action was started for.
            JSONObject reply = Api.request(Api.screen(route).put("method", "post").put("fields", fields)
                    .put("expectedAccount", account));
            // The reply's state is applied before `after` runs. An account change has therefore
            // already cleared history and caches when `after` opens its next screen.
            main.runOnUiThread(() -> {
                // A reply that reaches a destroyed activity is dropped.
                if (main.isDestroyed()) return;
                main.updateState(reply);
                after.run();
            });
        } catch (Exception error) {
            // Any failure, including a server error, is shown as a toast, and `after` does not
            // run.
            main.runOnUiThread(() -> main.toast(message(error)));
        }
    }

    /** The drawer's search row: opens the search page for the typed text. */
    static void drawerSearch(MainActivity main, int mine, int account, LinearLayout row,
            BooleanSupplier open, EditText query, Button go, View view) {
        // Leading and trailing spaces are trimmed, so whitespace alone counts as empty.
        String text = query.getText().toString().trim();
        // Nothing happens when there is nothing to search, the drawer has closed since the tap, or
        // the activity is gone.
        if (text.isEmpty() || !open.getAsBoolean() || main.isDestroyed()) return;
        main.drawer.close();
        try {
            // The query is form-encoded as UTF-8; for example "red car" is appended as &q=red+car.
            // URLEncoder's encoding failure is an IOException, which is why that type is caught.
            main.navigate(NavigationStyle.route("search") + "&q=" + URLEncoder.encode(text, "UTF-8"));
        } catch (IOException ignored) {}
    }

    /** The settings screen: the theme chooser and the bottom bar's style. */
    void settings() {
        // Choosing a theme stores it and recreates the activity, so onCreate resolves the palette
        // and sets the window theme again.
        add(content, NativeThemePicker.render(this, colors, Api.prefs.getString("theme", "account"), key -> {
            Api.prefs.edit().putString("theme", key).apply();
            recreate();
        }));
        add(content, text("Панель навігації", 19, true));
        // One button per navigation style; the current one carries a check mark and the primary
        // style.
        for (int i = 0; i < NavigationStyle.IDS.length; i++) {
            String id = NavigationStyle.IDS[i];
            Button choice = button((id.equals(navigationStyle()) ? "✓  " : "") + NavigationStyle.NAMES[i], () -> {
                // The choice is stored, the bar is rebuilt in the new style, and the settings
                // screen is redrawn so the mark moves to the new choice.
                Api.prefs.edit().putString("navigation", id).apply();
                bottomBar();
                open(route, false);
            });
            ThemeWidgets.styleButton(choice, colors, id.equals(navigationStyle()));
            add(content, choice);
        }
    }

    // ---- navigation

    static String page(String route) {
        // A null route reads as "/". Example: "/?p=feed&id=3" gives "feed", "/" gives null, and an
        // opaque URI such as "mailto:x" gives null.
        Uri uri = Uri.parse(route == null ? "/" : route);
        return uri.isHierarchical() ? uri.getQueryParameter("p") : null;
    }

    /** Opens a route: internal ones as a native screen, web links in the browser. */
    void navigate(String target) {
        // A null or empty target does nothing.
        if (target == null || target.isEmpty()) return;
        if (!Api.internal(target)) {
            // Only http and https links leave the app; any other target that is not internal is
            // dropped without a message.
            if (target.startsWith("https://") || target.startsWith("http://")) browse(target);
            return;
        }
        // Internal routes are remembered, so Back returns to the screen shown now.
        open(target, true);
    }

    void browse(String url) {
        try {
            // Whichever app handles the view intent opens the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            toast("Немає застосунку, щоб відкрити посилання.");
        }
    }

    /**
     * Fetches the route. The generation moves on at once, so the screen shown so far, its hosts and
     * any reply still on its way count as stale from here on.
     */
    void open(String target, boolean remember) {
        // The anchor is whatever follows the route key, after skipping the one character between
        // them. If routeKey gives "/?p=user&id=4" for "/?p=user&id=4#wall", the anchor is "wall";
        // a target equal to its key has no anchor.
        String path = ContentPolicy.routeKey(target);
        String anchor = target.length() > path.length() ? target.substring(path.length() + 1) : "";
        // The account is read once, so the request and the position lookup agree on it.
        int account = Api.prefs.getInt("userId", 0);
        // Leaving a route stores its scroll offset for a later Back or refresh.
        if (!route.equals(target)) positions.put(shownAccount, route, scroller.getScrollY());
        // Only a remembered move to another route adds to history; reloading the same route or
        // going back does not.
        if (remember && !target.equals(route)) {
            // push adds at the front, so removeLast drops the oldest entry; a 33rd entry pushes
            // out the first.
            history.push(route);
            while (history.size() > 32) history.removeLast();
        }
        // Three cases: a new visit starts at the top, a reload keeps the live offset, and a Back
        // or unremembered open of another route reads the offset stored for it.
        int scroll = remember ? 0 : target.equals(route) ? scroller.getScrollY() : positions.get(account, target);
        // Bumped before anything else, so from this line on any reply or host of the screen being
        // left is stale.
        int mine = ++generation;
        // Settings are drawn on the phone: no request is made, and loading is cleared in case a
        // fetch was running.
        if (target.contains("native=settings")) {
            loading = false;
            render(new JSONObject(), target, "", 0, mine);
            return;
        }
        loading = true;
        // The old screen's dialogs, mail view and social views are closed before its views are
        // removed.
        closeScreen();
        content.removeAllViews();
        // A loading placeholder stays until the reply replaces it.
        add(content, ContentFeedback.state(this, colors, "loading", "Завантаження…", "", null));
        try {
            // expectedAccount ties the request to the account read above.
            JSONObject request = Api.screen(path).put("expectedAccount", account);
            Api.IO.execute(new ScreenRequestTask(this, mine, account, remember, target,
                    request, anchor, scroll));
        } catch (Exception error) {
            // A failure while preparing the request shows the error view at once.
            failed(target, error);
        }
    }

    /** Background side of a screen request; the reply or the error goes back to the UI thread. */
    static void requestScreen(MainActivity main, int mine, int account, boolean remember,
            String target, JSONObject request, String anchor, int scroll) {
        // Either reply is set, or error holds a title and a message; the UI side tells the two
        // apart by whether reply is null.
        JSONObject reply = null, error = new JSONObject();
        try {
            reply = Api.request(request);
        } catch (Exception failure) {
            try {
                error.put("title", ContentPolicy.errorTitle(failure)).put("message", message(failure));
            } catch (JSONException ignored) {}
        }
        // Posted whether or not the request worked, so the UI side can clear loading for a screen
        // that is still current.
        main.runOnUiThread(new ScreenReplyTask(main, reply, mine, account, scroll, request,
                target, anchor, error));
    }

    /** UI side of a screen request. A reply for an older generation is dropped unseen. */
    static void screenReplied(MainActivity main, JSONObject reply, int mine, int account,
            int scroll, JSONObject request, String target, String anchor, JSONObject error) {
        // A reply whose generation has moved on, or one that reaches a destroyed activity, changes
        // nothing, not even loading.
        if (mine != main.generation || main.isDestroyed()) return;
        main.loading = false;
        if (reply == null) {
            main.content.removeAllViews();
            // The retry reloads the same target without adding a history entry.
            main.add(main.content, ContentFeedback.state(main, main.colors, "error", error.optString("title"),
                    error.optString("message"), () -> main.open(target, false)));
            return;
        }
        // State is applied before any redirect, so a sign-in or account change is already known
        // when the redirect opens.
        main.updateState(reply);
        String redirect = reply.optString("redirect");
        // A redirect to the very target asked for is rendered as is, which keeps a page from
        // redirecting to itself in a loop.
        if (!redirect.isEmpty() && !redirect.equals(target)) {
            // An internal redirect replaces the screen with remember false, so the redirecting
            // route does not stay in history. An external one goes to navigate, which opens
            // http(s) links in the browser.
            if (Api.internal(redirect)) main.open(redirect, false);
            else main.navigate(redirect);
            return;
        }
        main.render(reply, target, anchor, scroll, mine);
    }

    void failed(String target, Exception error) {
        // Same error view as screenReplied's, for a request that failed before it was sent.
        loading = false;
        content.removeAllViews();
        add(content, ContentFeedback.state(this, colors, "error", ContentPolicy.errorTitle(error), message(error),
                () -> open(target, false)));
    }

    static String message(Exception error) {
        // Only a ServerError that has a message shows the server's text; network and other
        // failures show a general connection hint.
        return error instanceof Api.ServerError && error.getMessage() != null ? error.getMessage()
                : "Перевірте з’єднання та спробуйте ще раз.";
    }

    /** Keeps the reply's state: prefs are Api's, the screen shell here follows the account. */
    void updateState(JSONObject response) {
        // A reply without a state object leaves everything as it was.
        JSONObject next = response == null ? null : response.optJSONObject("state");
        if (next == null) return;
        int before = state.optInt("userId");
        boolean signedIn = state.optBoolean("signedIn");
        // The new state replaces the old one whole; any field it lacks is gone afterwards.
        state = next;
        // Example: userId 7 becoming 0 (signed out) or 9 clears the stores below. 0 becoming 9
        // skips the device stores, because before is not above 0, but still resets the lists.
        if (before != next.optInt("userId")) {
            // Whatever was shown or kept for the previous account goes with it.
            if (before > 0) {
                NativeNotifications.clearAll(this);
                ChatAttachmentStore.clearAll();
                NativeMailCapture.cancelPending(this);
                NativeMailInboxState.clear();
                NativeWallDraftPhoto.clearAll();
            }
            // Open attachment viewers are asked to check the account themselves.
            for (Dialog dialog : new ArrayList<>(dialogs))
                if (dialog instanceof AttachmentViewer) ((AttachmentViewer) dialog).checkAccount();
            // Scroll offsets, catalogue routes, history and the gallery belonged to the previous
            // account and are emptied.
            positions.clear();
            catalogs.clear();
            history.clear();
            gallery.clear();
        }
        // The drawer's rows depend on signedIn, so the drawer is rebuilt when that flag or the
        // account changes.
        if (signedIn != next.optBoolean("signedIn") || before != next.optInt("userId")) drawerPanel();
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Resolves the palette with the reply's theme; a key that differs from the current one
        // marks a repaint. The |= keeps a mark set earlier until render uses it.
        repaint |= !ThemePalette.resolve(Api.prefs.getString("theme", "account"), next.optString("theme", "light"),
                night).key.equals(colors.key);
        // The counts in an unread object update the bar; a reply without one leaves the counters
        // as they are.
        JSONObject unread = next.optJSONObject("unread");
        if (unread != null) {
            badge("messages", unread.optInt("messages"));
            badge("notifications", unread.optInt("notifications"));
        }
    }

    // ---- rendering

    void render(JSONObject reply, String target, String anchor, int scroll, int mine) {
        // A pending repaint takes priority over drawing: the reply is dropped and the activity is
        // recreated.
        if (repaint) {
            repaint = false;
            // Setting route first makes onSaveInstanceState store the target, so the recreated
            // activity opens it again.
            route = target;
            recreate();
            return;
        }
        // open has already closed the screen for fetched routes, but settings reach here without
        // that, so it is done again.
        closeScreen();
        route = target;
        screen = reply;
        // The account is read at render time, and shownAccount and positions follow it.
        shownAccount = Api.prefs.getInt("userId", 0);
        positions.account(shownAccount);
        // Form ids and anchors belong to the views about to be removed, so both maps start empty.
        forms.clear();
        anchors.clear();
        content.removeAllViews();
        String section = NavigationStyle.section(page(target), target.contains("native=jobs"));
        // Only list routes are remembered for catalogRoute: "/?p=housing&page=2" is stored under
        // its section, "/?p=housing&id=5" is not.
        if (!target.contains("id=") && !target.contains("view=")) catalogs.put(section, target);
        // The settings screen has its own title; other screens take the reply's.
        title.setText(target.contains("native=settings") ? "Налаштування" : reply.optString("title", ""));
        if (target.contains("native=settings")) settings();
        else {
            String message = reply.optString("message");
            // A reply message shows as a success note above the nodes.
            if (!message.isEmpty()) add(content, ContentFeedback.message(this, colors, "success", message));
            renderNodes(reply.optJSONArray("nodes"), content, 0);
        }
        // The bar is rebuilt after route has changed, so the selected section follows the new
        // screen.
        bottomBar();
        ContentAccessibility.prepare(content);
        try {
            // UiFinish gets the palette key and the dark flag.
            UiFinish.apply(this, new JSONObject().put("key", colors.key).put("dark", colors.dark));
        } catch (JSONException ignored) {}
        // Looked up after the nodes are rendered, since renderNodes and the hosts fill anchors.
        View anchorView = anchors.get(anchor);
        // Posted so that scrolling happens after layout. A screen opened in between has a new
        // generation and is left alone.
        scroller.post(() -> {
            if (mine != generation) return;
            // An anchor scrolls smoothly to its view; otherwise the stored offset is restored at
            // once.
            if (anchorView != null) scroller.smoothScrollTo(0, top(anchorView));
            else scroller.scrollTo(0, scroll);
        });
    }

    int top(View view) {
        // Sums getTop up the parent chain until content, which gives the view's offset inside
        // content, the scroller's only child.
        int y = 0;
        // Example: a field 40 px down a card that starts 300 px into content gives 340.
        for (View v = view; v != null && v != content; v = (View) v.getParent()) y += v.getTop();
        return y;
    }

    /** Ends what the shown screen holds open: its dialogs and the views that keep work running. */
    void closeScreen() {
        // Each tracked dialog is dismissed; the list is cleared afterwards, so the next screen
        // starts with none.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        // The wall, avatar thread and mail screen stop with the screen they belong to.
        closeSocial();
        closeMail();
    }

    /** Renders server nodes: the generic ones here, the screens by their type through their areas. */
    void renderNodes(JSONArray nodes, LinearLayout into, int depth) {
        // A node without children renders nothing.
        if (nodes == null) return;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (node == null) continue;
            View view = node(node, depth);
            // A node that yields no view is skipped, such as an empty unknown node or a profile
            // section already taken into a strip.
            if (view == null) continue;
            add(into, view);
            // A node with an id becomes an anchor; a later node with the same id replaces the
            // earlier one.
            if (!node.optString("id").isEmpty()) anchors.put(node.optString("id"), view);
        }
    }

    View node(JSONObject node, int depth) {
        String type = node.optString("type");
        switch (type) {
            case "text": {
                // Text defaults to 16 sp in regular weight.
                TextView text = text(node.optString("text"), node.optInt("size", 16), node.optBoolean("bold"));
                if (node.optBoolean("muted")) text.setTextColor(colors.muted);
                return text;
            }
            case "heading": {
                // Heading size shrinks by 2 sp per depth level, with a floor of 17: depth 0 gives
                // 24, depth 2 gives 20, and depth 4 gives 17.
                TextView heading = text(node.optString("text", node.optString("title")), Math.max(17, 24 - 2 * depth), true);
                ContentAccessibility.heading(heading);
                return heading;
            }
            case "link": {
                TextView link = text(node.optString("text", node.optString("title")), 16, false);
                link.setTextIsSelectable(false);
                link.setTextColor(ThemeTokens.of(colors).link);
                // 48 dp keeps the link easy to tap even when it is one short line.
                link.setMinHeight(dp(48));
                link.setGravity(Gravity.CENTER_VERTICAL);
                String target = node.optString("route");
                // Taps go through navigate, so internal routes open as screens and web links open
                // in the browser.
                link.setOnClickListener(v -> navigate(target));
                return link;
            }
            case "button": {
                String target = node.optString("route");
                Button button = button(node.optString("text", node.optString("label")), () -> navigate(target));
                // Buttons are primary unless the node sets primary to false.
                ThemeWidgets.styleButton(button, colors, node.optBoolean("primary", true));
                return button;
            }
            case "list": {
                LinearLayout list = column();
                // A list reads items first and falls back to children; a card below does the
                // reverse.
                renderNodes(node.has("items") ? node.optJSONArray("items") : node.optJSONArray("children"), list, depth + 1);
                return list;
            }
            case "card": {
                LinearLayout box = ThemeWidgets.card(this, colors);
                renderNodes(node.has("children") ? node.optJSONArray("children") : node.optJSONArray("items"), box, depth + 1);
                return box;
            }
            case "image": {
                // Avatars are 72 dp squares. Other images span the width, with a height from
                // ContentPolicy.imageHeight for the screen width in dp and the node's ratio (1.5
                // when absent), with 120 and 360 passed along.
                boolean avatar = node.optBoolean("avatar");
                View image = image(node.optString("src"), avatar);
                int width = Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
                image.setLayoutParams(new LinearLayout.LayoutParams(avatar ? dp(72) : -1,
                        dp(avatar ? 72 : ContentPolicy.imageHeight(width, (float) node.optDouble("ratio", 1.5), 120, 360))));
                return image;
            }
            case "form":
                // Forms have their own builder, which also records them in forms.
                return renderForm(node);
            case "native":
                // Catalogue screens are chosen by the node's screen name and built from its
                // module.
                return catalogScreen(node.optString("screen"), node.optJSONObject("module"));
            // These types share one dispatcher in the social region.
            case "wall": case "details": case "profileHeader": case "social": case "avatarComments":
            case "homePreviews": case "entertainment": case "media":
                return socialNode(type, node, depth);
            case "notification":
                return notificationNode(node);
            case "mail":
                return mailNode(node);
            default: {
                // An unknown node still shows its text and its children.
                LinearLayout box = column();
                if (!node.optString("text").isEmpty()) add(box, text(node.optString("text"), 16, false));
                renderNodes(node.optJSONArray("children"), box, depth + 1);
                // Returns null when the node had neither text nor children, so nothing empty is
                // added.
                return box.getChildCount() == 0 ? null : box;
            }
        }
    }

    // ---- forms

    /** What one rendered form keeps: its definitions, widgets in definition order, errors, files and draft. */
    static final class FormState {
        /**
         * Key of this form in forms, built by renderForm from the generation and the form's
         * position on the screen.
         */
        final String id;
        final JSONObject form;
        /**
         * Never null: a definition without fields gets an empty array.
         */
        final JSONArray definitions;
        /**
         * Same length and order as definitions: entry i is the widget of field i, or null for a
         * hidden field or a null definition. capture, restore, values, validate and formPosted all
         * index it with definition indexes.
         */
        final List<View> widgets = new ArrayList<>();
        /**
         * Error lines of the visible fields, in build order. Unlike widgets, it has no entry for
         * hidden fields.
         */
        final List<TextView> errors = new ArrayList<>();
        /**
         * Maps a field name to the error line under its widget; when a name repeats, the last
         * field's line is kept.
         */
        final Map<String, TextView> sections = new HashMap<>();
        /**
         * Maps a field name to its caption. Checkboxes have none, since their label is the box's
         * own text.
         */
        final Map<String, TextView> labels = new HashMap<>();
        /**
         * Maps a field key to its chosen file URI, in the order added; submit sends a copy.
         */
        final Map<String, Uri> files = new LinkedHashMap<>();
        /**
         * Generation and account the form was built for. submit and the draft set-up refuse to act
         * once either has moved on.
         */
        final int mine, account;
        /**
         * Form-level error line, used when no field-level error fits.
         */
        TextView error;
        FormDraft draft;
        /**
         * Values of the last submit; afterForm rebuilds the pending key and checks the receipt
         * against them.
         */
        Map<String, String> sent = new LinkedHashMap<>();
        /**
         * The button pressed last, so formPosted can end its busy state.
         */
        Button pressed;
        /**
         * Set while a post is on its way; submit ignores taps until formPosted clears it.
         */
        boolean sending;

        FormState(String id, JSONObject form, int mine, int account) {
            this.id = id;
            this.form = form;
            this.definitions = form.optJSONArray("fields") == null ? new JSONArray() : form.optJSONArray("fields");
            this.mine = mine;
            this.account = account;
        }
    }

    /** Gives the form's fields to FormDraft and takes them back from a stored draft. */
    final class DraftAccess implements FormDraft.Access {
        /**
         * The form whose widgets are captured and restored.
         */
        final FormState form;

        DraftAccess(FormState form) {
            this.form = form;
        }

        @Override public boolean alive() {
            // Same test as the screen hosts: current generation, same signed-in account, activity
            // alive.
            return form.mine == generation && form.account == Api.prefs.getInt("userId", 0) && !isDestroyed();
        }

        @Override public void dialog(AlertDialog dialog) {
            // Draft dialogs are tracked with the screen's own, so they close on the next screen
            // change.
            trackDialog(dialog);
        }

        @Override public JSONObject capture() throws Exception {
            // Keys take the form name:index, so two fields with one name stay apart; for example
            // "title" at index 2 is stored as "title:2".
            JSONObject fields = new JSONObject();
            for (int i = 0; i < form.definitions.length(); i++) {
                JSONObject definition = form.definitions.optJSONObject(i);
                // Only fields that FormDraftPolicy accepts are kept.
                if (definition == null || !FormDraftPolicy.field(definition.optString("name"),
                        definition.optString("type"), definition.optBoolean("readOnly"))) continue;
                String value = value(definition, form.widgets.get(i));
                // An unchecked box, whose value is null, is stored as "".
                fields.put(definition.optString("name") + ":" + i, value == null ? "" : value);
            }
            return new JSONObject().put("fields", fields);
        }

        @Override public void restore(JSONObject values) throws Exception {
            // getJSONObject throws when fields is missing, and restore passes that exception on to
            // FormDraft.
            JSONObject fields = values.getJSONObject("fields");
            for (int i = 0; i < form.definitions.length(); i++) {
                JSONObject definition = form.definitions.optJSONObject(i);
                // A null definition yields the key "", which no captured field uses.
                String key = definition == null ? "" : definition.optString("name") + ":" + i;
                // Only fields present in the draft change; the others keep the site's values.
                // Putting "" into a checkbox unchecks it.
                if (fields.has(key)) put(definition, form.widgets.get(i), fields.getString(key));
            }
            // Restored values may change which fields are required, so the marks are recomputed.
            updateConditionalFields(form.definitions, form.widgets, form.sections, form.labels);
        }
    }

    /** Builds a form: one labelled widget per field, its error line, the buttons and the draft. */
    View renderForm(JSONObject definition) {
        // The account is read once and bound to the form and its draft.
        int account = Api.prefs.getInt("userId", 0);
        // Example: the third form rendered in generation 12 gets "form-12-2". render clears forms,
        // so the count restarts at 0 on each screen.
        FormState form = new FormState("form-" + generation + "-" + forms.size(), definition, generation, account);
        forms.put(form.id, form);
        LinearLayout box = ThemeWidgets.card(this, colors);
        if (!definition.optString("title").isEmpty()) {
            TextView heading = text(definition.optString("title"), 20, true);
            ThemeForm.caption(heading, true);
            add(box, heading);
        }
        // Server alerts come under the title, before the fields.
        ContentFeedback.alerts(this, colors, box, definition.optJSONArray("alerts"));
        // The form's action is the value of its field named action.
        String action = hidden(definition, "action");
        List<View> editors = new ArrayList<>();
        // One widgets entry per definition, nulls included, keeps the indexes aligned; editors
        // holds only real widgets, for keyboard navigation.
        for (int i = 0; i < form.definitions.length(); i++) {
            JSONObject field = form.definitions.optJSONObject(i);
            View widget = field == null ? null : widget(form, field, i, action, box);
            form.widgets.add(widget);
            if (widget != null) editors.add(widget);
        }
        FormInputNavigation.wire(editors);
        form.error = text("", 14, false);
        // The form-level error line stays hidden until an error is set.
        form.error.setVisibility(View.GONE);
        add(box, form.error);
        JSONArray buttons = definition.optJSONArray("buttons");
        // A form without buttons gets one built from an empty spec.
        if (buttons == null || buttons.length() == 0) buttons = new JSONArray().put(new JSONObject());
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject spec = buttons.optJSONObject(i) == null ? new JSONObject() : buttons.optJSONObject(i);
            // Label chain: the spec's text, then its label, then the form's submit text, then a
            // default. The no-op action is replaced on the next line, because the click needs the
            // button itself.
            Button submit = button(spec.optString("text", spec.optString("label", definition.optString("submit", "Надіслати"))), () -> {});
            submit.setOnClickListener(v -> submit(form, submit, spec));
            // Only the first button gets the primary style.
            ThemeWidgets.styleButton(submit, colors, i == 0);
            add(box, submit);
        }
        // Required marks and cleared errors are set once for the initial values.
        updateConditionalFields(form.definitions, form.widgets, form.sections, form.labels);
        // The draft is set up once the widgets exist, so that its first capture sees the site's values.
        JSONObject descriptor = new JSONObject();
        try {
            descriptor.put("id", form.id).put("action", action).put("scope", definition.optString("draftScope"));
        } catch (JSONException ignored) {}
        // The account check is left to setUpFormDraft, which compares the account itself.
        BooleanSupplier alive = () -> form.mine == generation && !isDestroyed();
        // Posting to box defers the set-up until the box is attached and the current render has
        // finished.
        box.post(new FormDraftSetup(this, alive, form.mine, account, box, definition,
                form.definitions, form.widgets, form.files, descriptor));
        // Runs last, because catalogForm restyles the buttons and inserts next to fields that must
        // already exist.
        catalogForm(form, box);
        return box;
    }

    static String hidden(JSONObject form, String name) {
        // Searches the raw fields array whatever a field's type is; the first field with the name
        // wins, and "" means there is none.
        JSONArray fields = form.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null && name.equals(field.optString("name"))) return field.optString("value");
        }
        return "";
    }

    /** Deferred draft set-up of one form: moves a legacy draft, then attaches FormDraft when the policy allows one. */
    static void setUpFormDraft(MainActivity main, BooleanSupplier alive, int mine, int account,
            LinearLayout box, JSONObject definition, JSONArray definitions, List widgets, Map files, JSONObject descriptor) {
        // The form is looked up by id. A render since the post empties forms, so a stale set-up
        // finds nothing.
        FormState form = main.forms.get(descriptor.optString("id"));
        if (!alive.getAsBoolean() || form == null || account != Api.prefs.getInt("userId", 0)) return;
        String action = descriptor.optString("action"), scope = descriptor.optString("scope");
        // A legacy draft is moved before the key is computed, so the FormDraft below can find it.
        FormDraftMigration.migrate(account, action, scope, definitions);
        String key = FormDraftPolicy.scope(account, action, scope);
        // An empty key means the policy gives this form no draft.
        if (key.isEmpty()) return;
        try {
            form.draft = new FormDraft(main, main.colors, key, main.new DraftAccess(form), box);
        } catch (Exception ignored) {
            // Without a first capture there is nothing to compare a draft with, so the form goes without one.
        }
    }

    View widget(FormState form, JSONObject field, int index, String action, LinearLayout box) {
        // Type defaults to text; name is kept for the maps below.
        String type = field.optString("type", "text"), name = field.optString("name");
        // Hidden fields get no widget and no section; value() later falls back to their
        // definition's value.
        if (type.equals("hidden")) return null;
        LinearLayout section = column();
        TextView caption = null;
        // Checkboxes carry their label in the box itself, so they get no caption.
        if (!type.equals("checkbox")) {
            caption = text(field.optString("label", name), 14, true);
            ThemeForm.caption(caption, false);
            caption.setTextIsSelectable(false);
            // The tag keeps the plain label, so updateConditionalFields can add or remove " *"
            // without stacking marks.
            caption.setTag(caption.getText().toString());
            add(section, caption);
        }
        View widget;
        switch (type) {
            case "select": {
                Spinner spinner = new Spinner(this);
                JSONArray options = field.optJSONArray("options") == null ? new JSONArray() : field.optJSONArray("options");
                List<String> labels = new ArrayList<>();
                int selected = 0;
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    // An option's label falls back to its value; a null option shows as an empty
                    // row.
                    labels.add(option == null ? "" : option.optString("label", option.optString("value")));
                    // The last option whose value matches the field's value is selected; with no
                    // match, the first option is.
                    if (option != null && option.optString("value").equals(field.optString("value"))) selected = i;
                }
                spinner.setAdapter(new FormOptionAdapter(this, this, android.R.layout.simple_spinner_dropdown_item, labels, options));
                // Set without animation before the listener is attached; FormSelectionWatcher also
                // starts from this index.
                spinner.setSelection(selected, false);
                UiKit.spinner(spinner, colors);
                spinner.setOnItemSelectedListener(new ConditionalSelectionListener(this, new FormSelectionWatcher(this, selected, spinner),
                        form.definitions, form.widgets, form.sections, form.labels));
                // A read-only select is disabled.
                spinner.setEnabled(!field.optBoolean("readOnly"));
                widget = spinner;
                break;
            }
            case "checkbox": {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(field.optString("label", name));
                // && binds before ||, so an explicit checked decides, and only without a checked
                // key does value "1" check the box. {"value":"1"} is checked;
                // {"value":"1","checked":false} is not.
                checkBox.setChecked(field.optBoolean("checked") || "1".equals(field.optString("value")) && !field.has("checked"));
                ThemeWidgets.compound(checkBox, colors);
                checkBox.setEnabled(!field.optBoolean("readOnly"));
                widget = checkBox;
                break;
            }
            case "radio": {
                JSONArray options = field.optJSONArray("options") == null ? new JSONArray() : field.optJSONArray("options");
                // A radio field is a button whose tag holds the chosen value and whose text shows
                // that value's label.
                Button choice = button("", () -> {});
                // put sets the tag and text from the field's current value.
                put(field, choice, field.optString("value"));
                choice.setOnClickListener(v -> choose(form, field, index, options));
                choice.setEnabled(!field.optBoolean("readOnly"));
                widget = choice;
                break;
            }
            case "file":
                // File fields keep their picks in form.files.
                widget = fileField(form, field);
                break;
            default: {
                EditText edit = new EditText(this);
                // The keyboard type follows the field type.
                edit.setInputType(inputType(type));
                if (type.equals("textarea")) {
                    edit.setMinLines(4);
                    edit.setGravity(Gravity.TOP | Gravity.START);
                }
                // The text is set before the watcher is added, so the site's value does not count
                // as an edit.
                edit.setText(field.optString("value"));
                edit.setHint(field.optString("placeholder", hint(type)));
                ThemeWidgets.input(edit, colors);
                // FormSemantics may adjust the editor for this field and the form's action.
                FormSemantics.apply(edit, field, action);
                if (field.optBoolean("readOnly")) {
                    // Read-only text stays visible but cannot be typed into or focused.
                    edit.setKeyListener(null);
                    edit.setFocusable(false);
                }
                edit.addTextChangedListener(new FormTextWatcher(this, edit));
                widget = edit;
            }
        }
        add(section, widget);
        // Every widget gets a hidden error line directly below it.
        TextView error = text("", 13, false);
        error.setVisibility(View.GONE);
        add(section, error);
        form.errors.add(error);
        if (caption != null) form.labels.put(name, caption);
        // The error line is found by name; a second field with the same name takes over the entry.
        form.sections.put(name, error);
        // The listener is attached after the initial setChecked, so building the form is not taken
        // as a change.
        if (widget instanceof CheckBox) ((CheckBox) widget).setOnCheckedChangeListener(
                new CheckboxChange(this, (CompoundButton) widget, error, form.definitions, form.widgets));
        add(box, section);
        // Returned for form.widgets, at this field's index.
        return widget;
    }

    static int inputType(String type) {
        switch (type) {
            // Maps the HTML input type to an Android keyboard; unknown types get text that
            // capitalises sentences.
            case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "password": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case "tel": return InputType.TYPE_CLASS_PHONE;
            case "url": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            // Numbers allow a decimal point and a sign.
            case "number": return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case "date": return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            case "time": return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
            // datetime-local gets the plain date-time keyboard.
            case "datetime-local": return InputType.TYPE_CLASS_DATETIME;
            case "textarea": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            default: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    static String hint(String type) {
        switch (type) {
            // Format hints for date and time fields, used when the field has no placeholder.
            case "date": return "РРРР-ММ-ДД";
            case "time": return "ГГ:ХХ";
            case "datetime-local": return "РРРР-ММ-ДДTГГ:ХХ";
            default: return "";
        }
    }

    /** A radio field opens a single-choice dialog of its options. */
    void choose(FormState form, JSONObject field, int index, JSONArray options) {
        String[] labels = new String[options.length()];
        // -1 leaves no item checked when the current value matches no option.
        int checked = -1;
        // The radio button's tag holds its current value.
        Object current = form.widgets.get(index).getTag();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            labels[i] = option == null ? "" : option.optString("label", option.optString("value"));
            if (option != null && option.optString("value").equals(current)) checked = i;
        }
        // After a pick: drafts save, the field's error clears, and required marks are recomputed.
        Runnable after = () -> {
            formChanged();
            clearFormError(form.widgets.get(index));
            updateConditionalFields(form.definitions, form.widgets, form.sections, form.labels);
        };
        AlertDialog dialog = ThemeDialogs.builder(this, colors).setTitle(field.optString("label", field.optString("name")))
                .setSingleChoiceItems(labels, checked, new RadioOptionPick(this,
                        field.optString("name"), index, options, form.widgets, after))
                .setNegativeButton("Скасувати", null).create();
        // Tracked, so a screen change closes it.
        trackDialog(dialog);
        dialog.show();
    }

    /** A radio option was picked: a disabled one is refused, any other becomes the field's value. */
    static void radioOptionPicked(MainActivity main, String name, int index, JSONArray options,
            List widgets, Runnable after, DialogInterface dialog, int which) {
        JSONObject option = options.optJSONObject(which);
        // A missing or disabled option leaves the dialog open and the value unchanged.
        if (option == null || option.optBoolean("disabled")) return;
        Button widget = (Button) widgets.get(index);
        // The tag takes the option's value, which value() later sends. The text shows the option's
        // label, or its value when it has no label.
        widget.setTag(option.optString("value"));
        widget.setText(option.optString("label", option.optString("value")));
        // The dialog closes before `after` runs.
        dialog.dismiss();
        after.run();
    }

    /** A checkbox changed: its error goes, the draft and the conditional fields follow. */
    static void checkboxChanged(MainActivity main, CompoundButton box, TextView error,
            JSONArray definitions, List widgets, CompoundButton view, boolean checked) {
        // The box's error clears first, then drafts save.
        ThemeForm.clearError(box, error, main.colors);
        main.formChanged();
        // The form is found through its widget. A box whose form is no longer in forms skips the
        // recompute.
        FormState form = main.formOf(box);
        if (form != null) main.updateConditionalFields(definitions, widgets, form.sections, form.labels);
    }

    FormState formOf(View control) {
        // Linear search over every form on the screen; null when the control belongs to none.
        for (FormState form : forms.values()) if (form.widgets.contains(control)) return form;
        return null;
    }

    /** The value a widget holds for its field; null when an unchecked box sends nothing. */
    String value(JSONObject field, View widget) {
        // A null widget is a hidden field, so its definition's value is sent.
        if (widget == null) return field.optString("value");
        if (widget instanceof EditText) return ((EditText) widget).getText().toString();
        if (widget instanceof Spinner) {
            JSONArray options = field.optJSONArray("options");
            // The spinner's position indexes the options array; a missing options array or option
            // sends "".
            JSONObject option = options == null ? null : options.optJSONObject(((Spinner) widget).getSelectedItemPosition());
            return option == null ? "" : option.optString("value");
        }
        if (widget instanceof CheckBox) {
            String on = field.optString("value");
            // A checked box sends its value, or "1" when it has none; an unchecked box sends null,
            // which values() leaves out. Example: value "yes" and checked sends yes.
            return ((CheckBox) widget).isChecked() ? (on.isEmpty() ? "1" : on) : null;
        }
        if (widget instanceof Button) {
            Object tag = widget.getTag();
            // A radio button sends its tag, or "" until something is chosen.
            return tag == null ? "" : tag.toString();
        }
        // Any other widget gives null.
        return null;
    }

    /** Puts a value into a widget, as restore and the radio choice do. */
    void put(JSONObject field, View widget, String value) {
        // Setting text fires FormTextWatcher, so a restore also marks the form changed. A checkbox
        // is checked unless the value is "" or "0".
        if (widget instanceof EditText) ((EditText) widget).setText(value);
        else if (widget instanceof Spinner) {
            JSONArray options = field.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                // The last option with a matching value is selected; with no match, the selection
                // stays as it was.
                if (option != null && option.optString("value").equals(value)) ((Spinner) widget).setSelection(i);
            }
        } else if (widget instanceof CheckBox) ((CheckBox) widget).setChecked(!value.isEmpty() && !value.equals("0"));
        else if (widget instanceof Button) {
            // The tag holds the raw value. The label is a placeholder when the value is empty, and
            // the value itself when no option matches.
            widget.setTag(value);
            String label = value.isEmpty() ? "Обрати" : value;
            JSONArray options = field.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option != null && option.optString("value").equals(value)) label = option.optString("label", value);
            }
            ((Button) widget).setText(label);
        }
    }

    Map<String, String> values(FormState form) {
        // Insertion order follows the definitions, so fields post in form order.
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < form.definitions.length(); i++) {
            JSONObject field = form.definitions.optJSONObject(i);
            // Nameless fields and file fields are left out; files travel separately.
            if (field == null || field.optString("name").isEmpty() || field.optString("type").equals("file")) continue;
            String value = value(field, form.widgets.get(i));
            // A later field with the same name overwrites an earlier one. A null value, such as an
            // unchecked box, is not sent.
            if (value != null) values.put(field.optString("name"), value);
        }
        return values;
    }

    /** A required-when field is marked and, while its condition fails, carries no required error. */
    void updateConditionalFields(JSONArray definitions, List widgets, Map conditionalSections, Map conditionalLabels) {
        FormState form = null;
        // The form is found by the identity of its definitions array; the last match wins, and
        // with no match (the form was dropped) nothing happens.
        for (FormState candidate : forms.values()) if (candidate.definitions == definitions) form = candidate;
        if (form == null) return;
        // Current values feed FormRequirements, so one field's answer can make another field
        // required.
        Map<String, String> values = values(form);
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject field = definitions.optJSONObject(i);
            if (field == null) continue;
            String name = field.optString("name");
            boolean required = FormRequirements.required(field, values);
            TextView label = (TextView) conditionalLabels.get(name);
            // The mark is rebuilt from the tag: "Phone" becomes "Phone *" while the field is
            // required, and goes back to "Phone" when it is not.
            if (label != null && label.getTag() != null) label.setText(label.getTag() + (required ? " *" : ""));
            // Only a requiredWhen field whose condition fails has its error cleared; other fields
            // keep theirs.
            if (!required && field.has("requiredWhen")) {
                ThemeForm.clearError((View) widgets.get(i), (TextView) conditionalSections.get(name), colors);
            }
        }
    }

    void formChanged() {
        // Every form with a draft saves, not only the one that was edited.
        for (FormState form : forms.values()) if (form.draft != null) form.draft.save();
    }

    void clearFormError(View control) {
        FormState form = formOf(control);
        if (form == null) return;
        // The widget's index in form.widgets is also the index of its definition.
        int index = form.widgets.indexOf(control);
        JSONObject field = form.definitions.optJSONObject(index);
        // A missing definition passes a null error line.
        ThemeForm.clearError(control, field == null ? null : form.sections.get(field.optString("name")), colors);
    }

    /** Checks every field on the phone first; the first error is shown and nothing is sent. */
    boolean validate(FormState form, Map<String, String> values) {
        for (int i = 0; i < form.definitions.length(); i++) {
            JSONObject field = form.definitions.optJSONObject(i);
            View widget = form.widgets.get(i);
            // Hidden fields and null definitions are not checked.
            if (field == null || widget == null) continue;
            String name = field.optString("name"), type = field.optString("type", "text");
            // FormRequirements may make a field required depending on other values.
            boolean required = FormRequirements.required(field, values);
            String error;
            if (type.equals("file")) {
                boolean any = false;
                // A file field counts as filled when a key equals its name or starts with its base
                // name plus "["; for the name "photos[]", the key "photos[0]" counts.
                for (String key : form.files.keySet()) any |= key.equals(name) || key.startsWith(name.replace("[]", "") + "[");
                error = required && !any ? "Оберіть файл" : "";
            } else if (type.equals("checkbox") || type.equals("select") || type.equals("radio")) {
                String value = values.get(name);
                // Choice fields only check that a required value is present.
                error = required && (value == null || value.isEmpty()) ? "Заповніть обов’язкове поле" : "";
            } else {
                // Text-like fields go through FormValidation with the field's limits, then through
                // FormSemantics when that passes.
                error = FormValidation.validate(type, values.get(name), required, field.optString("min"),
                        field.optString("max"), field.optString("minLength"), field.optString("maxLength"),
                        field.optString("step"), field.optString("value"));
                if (error.isEmpty()) error = FormSemantics.validate(field, values.get(name));
            }
            if (!error.isEmpty()) {
                // Only the first failing field, in definition order, shows its error.
                ThemeForm.error(widget, form.sections.get(name), error, colors);
                return false;
            }
        }
        return true;
    }

    /** Sends a form: validated here, posted on Api.IO with its files, the receipt taken on the UI thread. */
    void submit(FormState form, Button pressed, JSONObject spec) {
        // A form of an older screen, or one that is already sending, ignores the tap.
        if (form.mine != generation || form.sending) return;
        Map<String, String> values = values(form);
        // The pressed button's name and value are added the way an HTML submit button's are,
        // replacing any field of the same name.
        if (!spec.optString("name").isEmpty()) values.put(spec.optString("name"), spec.optString("value"));
        // An old form-level error is cleared before the new attempt.
        ThemeForm.clearError(null, form.error, colors);
        if (!validate(form, values)) return;
        // The action sent decides the nonce and receipt rules; a button named action overrides the
        // hidden field.
        String action = values.containsKey("action") ? values.get("action") : "";
        String nonce = formNonce(form, action, values);
        // Null means formNonce has already shown why the request cannot be prepared.
        if (nonce == null) return;
        // An empty nonce means this action needs none.
        if (!nonce.isEmpty()) values.put("native_nonce", nonce);
        JSONArray fields = new JSONArray();
        // Fields are posted in the map's order.
        for (Map.Entry<String, String> entry : values.entrySet()) fields.put(field(entry.getKey(), entry.getValue()));
        FormDraft draft = form.draft;
        String scope = form.form.optString("draftScope");
        // The draft key is computed again, so the receipt check can compare against it.
        String key = FormDraftPolicy.scope(form.account, action, scope);
        // sent, pressed and sending are set before the post leaves, so afterForm, formPosted and
        // the double-tap guard all see them.
        form.sent = values;
        form.pressed = pressed;
        form.sending = true;
        ThemeForm.busy(pressed, true);
        // The files map is copied, so picks made while the post runs do not change it. The draft
        // snapshot is taken now, so only what was sent gets confirmed. Any file makes the post
        // multipart.
        Api.IO.execute(new FormPostTask(this, form.mine,
                target(form.form), fields, action, FormDraftPolicy.requiresReceipt(action),
                !form.files.isEmpty(), form.id, new LinkedHashMap<>(form.files), draft == null ? "" : draft.snapshot(),
                key, form.account, draft, nonce));
    }

    /** Where a form posts: its own action route, or the screen it is on. */
    String target(JSONObject form) {
        String target = form.optString("action");
        // Example: action "/?p=jobs" posts there; an empty or external action posts to the shown
        // route.
        return Api.internal(target) ? target : route;
    }

    static JSONObject field(String name, String value) {
        try {
            // Wraps the checked JSONException in an unchecked one, so this helper can sit inside
            // builder chains.
            return new JSONObject().put("name", name).put("value", value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Background side of a form post: fields and files go to the form's route for the form's account. */
    static void postForm(MainActivity main, int mine, String target, JSONArray fields,
            String action, boolean requiresReceipt, boolean multipart, String formId, Map files, String snapshot,
            String key, int account, FormDraft draft, String nonce) {
        JSONObject reply = null;
        String message = "";
        try {
            // The post goes to routeKey of the target, the same key open uses for its fetch.
            JSONObject request = Api.screen(ContentPolicy.routeKey(target)).put("method", "post")
                    .put("fields", fields).put("expectedAccount", account);
            // The raw Map is treated as file URIs; submit fills it from form.files.
            @SuppressWarnings("unchecked") Map<String, Uri> uploads = files;
            // Only a form with files is sent as multipart.
            reply = multipart ? Api.request(request, uploads) : Api.request(request);
        } catch (Api.ServerError error) {
            // A server refusal keeps its response, so formPosted can show field errors from it.
            reply = error.response;
            message = message(error);
        } catch (Exception error) {
            // Other failures have no reply, only a message.
            message = message(error);
        }
        // ok is true exactly when no exception was caught. redirect and message are read here, off
        // the UI thread, and the three trailing "" fill the last parameters.
        main.runOnUiThread(new FormPostReply(main, reply, mine, message.isEmpty(), account,
                target, files, action, requiresReceipt, key, snapshot, multipart, message, draft, formId, nonce,
                reply == null ? "" : reply.optString("redirect"), reply == null ? "" : reply.optString("message"),
                "", "", ""));
    }

    /**
     * UI side of a form post. A refused post shows the server's field errors or its message and keeps
     * the draft; an accepted one drops the draft when its receipt holds, then follows the next route.
     */
    static void formPosted(MainActivity main, JSONObject reply, int mine, boolean ok,
            int account, String target, Map files, String action, boolean requiresReceipt, String key, String snapshot,
            boolean multipart, String error, FormDraft draft, String formId, String nonce, String redirect,
            String message, String unused1, String unused2, String unused3) {
        FormState form = main.forms.get(formId);
        // Drops the reply when the screen has moved on, the activity is gone, or the form was
        // cleared.
        if (mine != main.generation || main.isDestroyed() || form == null) return;
        // The busy state and the sending flag end before anything else, so the form can be sent
        // again whatever the outcome.
        ThemeForm.busy(form.pressed, false);
        form.sending = false;
        // A refused post may still carry state, and that state is applied.
        if (reply != null) main.updateState(reply);
        if (!ok) {
            JSONObject fieldErrors = reply == null ? null : reply.optJSONObject("fieldErrors");
            boolean shown = false;
            // Every field that has a widget and a non-empty entry in fieldErrors shows its error,
            // so several can show at once.
            for (int i = 0; fieldErrors != null && i < form.definitions.length(); i++) {
                JSONObject field = form.definitions.optJSONObject(i);
                String name = field == null ? "" : field.optString("name");
                if (!fieldErrors.optString(name).isEmpty() && form.widgets.get(i) != null) {
                    ThemeForm.error(form.widgets.get(i), form.sections.get(name), fieldErrors.optString(name), main.colors);
                    shown = true;
                }
            }
            // When no field error could be shown, the form-level line gets the failure message.
            if (!shown) ThemeForm.error(null, form.error, error, main.colors);
            return;
        }
        // The draft is confirmed unless the action needs a receipt that the reply does not
        // acknowledge.
        if (draft != null && (!requiresReceipt || DraftReceipt.acknowledged(reply, account, action, key))) {
            draft.confirmed(snapshot);
        }
        // afterForm checks catalogue receipts and returns the next route, or "" to stay.
        String next = main.afterForm(form, reply, action, nonce, target, redirect);
        // The reply's message shows as a toast, whichever way the app goes next.
        if (!message.isEmpty()) main.toast(message);
        // The page the form led to takes the form's place in the back history.
        if (!next.isEmpty() && Api.internal(next)) main.open(next, false);
        else if (!next.isEmpty()) main.navigate(next);
        else if (reply.optJSONArray("nodes") != null) main.render(reply, target, "", 0, main.generation);
        else main.open(main.route, false);
    }

    // ---- small builders and helpers used by every host

    void toast(String message) {
        // A long toast on this activity.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Keeps a dialog of the current screen so that it is dismissed with it. */
    void trackDialog(Dialog dialog) {
        // Dialogs that are no longer showing are pruned on each add, so the list does not keep
        // growing over a long-lived screen.
        dialogs.removeIf(old -> old != dialog && !old.isShowing());
        dialogs.add(dialog);
    }

    LinearLayout column() {
        return UiKit.column(this);
    }

    void add(LinearLayout parent, View child) {
        UiKit.add(parent, child);
    }

    TextView text(String value, int sp, boolean bold) {
        return ThemeWidgets.text(this, colors, value, sp, bold);
    }

    Button button(String label, Runnable action) {
        return ThemeWidgets.button(this, colors, label, action);
    }

    /**
     * Converts dp to pixels for this display.
     */
    int dp(float value) {
        return UiKit.dp(this, value);
    }

    /** A loading image; an avatar gets NativeImage's round placeholder until it arrives. */
    NativeImage image(String url, boolean avatar) {
        // The palette is set before loading starts, so the placeholder already uses it.
        NativeImage image = new NativeImage(this, avatar);
        image.palette(colors);
        UiKit.image(image, colors);
        image.load(url);
        return image;
    }

    View styledImage(String url, boolean avatar, JSONObject style) {
        View image = image(url, avatar);
        String ring = style == null ? "" : style.optString("ring");
        // A ring is drawn only for an exact #rrggbb colour; anything else leaves the plain image.
        if (ring.matches("#[0-9a-fA-F]{6}")) {
            // Alpha is forced opaque, so "#3366ff" becomes 0xFF3366FF. A corner radius of 100
            // rounds an avatar; 18 is used for other images.
            image.setBackground(UiKit.shape(this, colors.field, avatar ? 100 : 18, 0xFF000000 | Integer.parseInt(ring.substring(1), 16)));
        }
        return image;
    }

    /** A user's style: the one the screen's reply gives under userStyles, always naming the user. */
    JSONObject userStyle(int userId) {
        JSONObject styles = screen.optJSONObject("userStyles");
        // Styles are keyed by the user id as a string.
        JSONObject style = styles == null ? null : styles.optJSONObject(String.valueOf(userId));
        try {
            // The style is copied through its string form, so adding userId does not change the
            // screen's reply. Example: id 12 with no entry gives {"userId":12}.
            return new JSONObject(style == null ? "{}" : style.toString()).put("userId", userId);
        } catch (JSONException error) {
            // A parse failure gives an empty style.
            return new JSONObject();
        }
    }

    void nameStyle(TextView view, JSONObject style) {
        String color = style == null ? "" : style.optString("color");
        // Only an exact #rrggbb colour is used.
        if (color.matches("#[0-9a-fA-F]{6}")) {
            // The colour is made readable against the surface at a contrast ratio of 4.5 before it
            // is set.
            view.setTextColor(ThemeTokens.readable(0xFF000000 | Integer.parseInt(color.substring(1), 16), colors.surface, 4.5));
        }
    }

    /** The last catalogue route shown in the fallback's section, else the fallback. */
    String catalogRoute(String fallback) {
        // The section is worked out the same way as the bottom bar's.
        String section = NavigationStyle.section(page(fallback), fallback.contains("native=jobs"));
        String last = catalogs.get(section);
        // If no list has been shown in this section yet, the fallback is returned.
        if (last == null) return fallback;
        // Housing routes pass through HousingRequest with the site origin; other sections get the
        // stored route back.
        return "housing".equals(section) ? HousingRequest.catalogRoute(last, fallback, SharedPolicy.ORIGIN) : last;
    }

    int displayedAccount() {
        return shownAccount;
    }

    // region catalog
    // Shop, dating, housing, jobs and groups screens, the photo viewer and its likes, file fields and
    // the catalogue form receipts.

    static final int LOCATION_REQUEST = 46;
    /**
     * The returnTo of a location() call that is waiting for the permission answer;
     * catalogPermission takes and clears it.
     */
    String pendingLocation;

    /** A native screen, built by its class when that class supports the module's mode or kind. */
    View catalogScreen(String kind, JSONObject module) {
        LinearLayout box = column();
        // A native node without a module renders as an empty box.
        if (module == null) return box;
        int account = Api.prefs.getInt("userId", 0);
        String mode = module.optString("mode");
        // Each kind is built natively only when its class supports the module's mode; jobs check
        // the module's kind instead.
        if (kind.equals("shop") && NativeShopScreen.supports(mode))
            return new NativeShopScreen(this, colors, new ShopScreenHost(this, generation, account)).render(module);
        if (kind.equals("dating") && NativeDatingScreen.supports(mode))
            return new NativeDatingScreen(this, colors, new DatingScreenHost(this, generation, account), route, account).render(module);
        if (kind.equals("housing") && NativeHousingScreen.supports(mode))
            return new NativeHousingScreen(this, colors, new HousingScreenHost(this, generation, account)).render(module);
        if (kind.equals("jobs") && NativeJobsScreen.supports(module.optString("kind")))
            return new NativeJobsScreen(this, colors, new JobsScreenHost(this, generation, account)).render(module);
        if (kind.equals("groups") && NativeGroupsScreen.supports(mode))
            return new NativeGroupsScreen(this, colors, new GroupsHost(generation, account)).render(module);
        // Any other case falls back to the module's title and nodes at depth 1.
        add(box, text(module.optString("title"), 22, true));
        renderNodes(module.optJSONArray("nodes"), box, 1);
        return box;
    }

    /** The groups screen's host for one screen generation and account. */
    final class GroupsHost implements NativeGroupsScreen.Host {
        final int mine, account;

        GroupsHost(int mine, int account) {
            this.mine = mine;
            this.account = account;
        }

        @Override public boolean alive() {
            // Same liveness test as the other screen hosts.
            return mine == generation && account == Api.prefs.getInt("userId", 0) && !isDestroyed();
        }

        @Override public View image(String url) {
            return MainActivity.this.image(url, false);
        }

        @Override public View form(JSONObject form) {
            return renderForm(form);
        }

        @Override public void navigate(String target) {
            // Navigation, likers and the anchor reveal check alive(); image, form, dialog and
            // photo do not.
            if (alive()) MainActivity.this.navigate(target);
        }

        @Override public String catalogRoute(String fallback) {
            return MainActivity.this.catalogRoute(fallback);
        }

        @Override public void dialog(Dialog dialog) {
            trackDialog(dialog);
        }

        @Override public void photo(String selected, JSONArray all) {
            // all must not be null. Each URL becomes a {"url": ...} gallery entry.
            gallery.clear();
            for (int i = 0; i < all.length(); i++) try {
                gallery.add(new JSONObject().put("url", all.optString(i)));
            } catch (JSONException ignored) {}
            MainActivity.this.photo(selected);
        }

        @Override public View person(String name, String avatar, int id) {
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(MainActivity.this.image(avatar, true), new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView label = text(name, 17, true);
            label.setPadding(dp(12), 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Rows of users without a positive id are not clickable.
            if (id > 0) row.setOnClickListener(v -> navigate("/?p=user&id=" + id));
            return row;
        }

        @Override public View nodes(JSONArray nodes) {
            LinearLayout box = column();
            // Group nodes render at depth 0.
            renderNodes(nodes, box, 0);
            return box;
        }

        @Override public void likers(int id) {
            if (alive()) MainActivity.this.likers("group", String.valueOf(id), "");
        }

        /** Keeps the view for #key; when the route asks for it, whatever hides it is opened first. */
        @Override public void anchor(String key, View view) {
            // The view is stored even when the route names a different anchor.
            anchors.put(key, view);
            // Only the route's own #key triggers the reveal and the scroll.
            if (!route.endsWith("#" + key)) return;
            // Posted so that the view is attached and its parents exist.
            view.post(() -> {
                if (!alive()) return;
                // Walks up to content; a parent that is not a View ends the walk.
                for (View v = view; v != null && v != content; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    Object tag = v.getTag();
                    // A tag holding a View is followed one step, so a reveal can sit on that
                    // view's tag.
                    if (tag instanceof View) tag = ((View) tag).getTag();
                    // Every Runnable found on the way runs, innermost first.
                    if (tag instanceof Runnable) ((Runnable) tag).run();
                }
                // Posted once more, so the layout changes made by the reveals are in place before
                // the offset is measured.
                scroller.post(() -> scroller.smoothScrollTo(0, top(view)));
            });
        }
    }

    View fileField(FormState form, JSONObject field) {
        // form.files is handed to the field; validate and submit read that same map.
        return new NativeFileField(this, colors, new FileFieldHost(this, form.mine, form.account), field, form.files);
    }

    /**
     * After a form is built: dating's one-button quick actions become round icon buttons, and a
     * housing form with coordinates gets the GPS button that fills them.
     */
    void catalogForm(FormState form, LinearLayout box) {
        // Dating quick-action forms get round buttons and lose the card; they then skip the
        // housing check.
        if (DatingActionStyle.circle(form.form)) {
            box.setBackground(null);
            box.setPadding(0, 0, 0, 0);
            for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof Button) {
                Button button = (Button) box.getChildAt(i);
                // DatingActionStyle styles the button and returns its size in dp, which is used
                // for both width and height.
                int size = dp(DatingActionStyle.style(button, colors, form.form));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                button.setLayoutParams(params);
            }
            return;
        }
        String action = hidden(form.form, "action");
        // Only the housing add and location forms get the GPS button.
        if (!action.equals("housing_add") && !action.equals("housing_location")) return;
        EditText latitude = null, longitude = null;
        for (int i = 0; i < form.definitions.length(); i++) {
            JSONObject field = form.definitions.optJSONObject(i);
            View widget = form.widgets.get(i);
            // Both coordinates must be text fields named latitude and longitude.
            if (field == null || !(widget instanceof EditText)) continue;
            if (field.optString("name").equals("latitude")) latitude = (EditText) widget;
            if (field.optString("name").equals("longitude")) longitude = (EditText) widget;
        }
        // If either field is missing, there is no button.
        if (latitude == null || longitude == null) return;
        EditText lat = latitude, lng = longitude;
        Button gps = button("Визначити координати за GPS", () -> {
            // A tap after a new screen has opened does nothing.
            if (form.mine == generation) HousingGps.fill(this, lat, lng);
        });
        ThemeWidgets.styleButton(gps, colors, false);
        // The button goes directly after the child of box that holds the longitude field.
        box.addView(gps, box.indexOfChild((View) lng.getParent()) + 1);
    }

    /**
     * The stored key under which a request that the server must not apply twice keeps its nonce, or
     * "" for a form without one.
     */
    static String pendingKey(int account, String action, Map<String, String> values) {
        // Example: a dating action for account 3 with target_id 15 gives
        // "dating-send:3:<action>:15".
        if (DatingRequest.action(action))
            return "dating-send:" + account + ":" + action + ":" + values.getOrDefault("target_id", "");
        // Example: group_post for account 3 in group 4, with no post or parent, gives
        // "group-send:3:group_post:4::".
        if (action.equals("group_post") || action.equals("group_comment"))
            return "group-send:" + account + ":" + action + ":" + values.getOrDefault("group_id", "") + ":"
                    + values.getOrDefault("post_id", "") + ":" + values.getOrDefault("parent_id", "");
        if (action.equals("gift_send")) return GiftIntent.key(account);
        // Shop actions get a key only for a signed-in account; every other action gets "".
        return action.startsWith("shop_") && account > 0 ? "shop-send:" + account + ":" + action : "";
    }

    /**
     * The nonce the request carries, kept with its fingerprint until the server confirms it, so that
     * resending after an unknown outcome reuses it. Null when the request cannot be prepared.
     */
    String formNonce(FormState form, String action, Map<String, String> values) {
        String key = pendingKey(form.account, action, values);
        // No key means the action needs no nonce.
        if (key.isEmpty()) return "";
        try {
            // The fingerprint follows each kind's own rules: dating, group (which also receives
            // the files), gift, and shop for everything else.
            String fingerprint = DatingRequest.action(action) ? DatingRequest.fingerprint(values)
                    : action.startsWith("group_") ? GroupRequest.fingerprint(this, values, form.files)
                    : action.equals("gift_send") ? GiftIntent.fingerprint(form.account, values)
                    : ShopRequest.fingerprint(values);
            // PendingSend gives the nonce to send with the request.
            return PendingSend.prepare(key, fingerprint);
        } catch (Exception error) {
            // A failure shows on the form-level line, with a general message when the exception
            // has none.
            ThemeForm.error(null, form.error, error.getMessage() == null ? "Не вдалося підготувати запит." : error.getMessage(), colors);
            return null;
        }
    }

    /**
     * Where a catalogue form goes next. Dating, group and gift requests count only with the server's
     * receipt for this account and nonce; a refused receipt keeps the nonce for a resend and reloads.
     */
    String afterForm(FormState form, JSONObject reply, String action, String nonce, String source, String redirect) {
        // The key is rebuilt from the values that were actually sent.
        String key = pendingKey(form.account, action, form.sent);
        // Dating, group post and comment, and gift sends need the server's receipt; shop and other
        // actions do not.
        boolean receipt = DatingRequest.action(action) || action.equals("group_post") || action.equals("group_comment")
                || action.equals("gift_send");
        if (receipt && !(DatingRequest.action(action) ? DatingRequest.acknowledged(reply, form.account, action, nonce, form.sent)
                : action.equals("gift_send") ? GiftIntent.acknowledged(reply, form.account, nonce, form.sent)
                : GroupRequest.acknowledged(reply, form.account, action, nonce, form.sent))) {
            // An unacknowledged receipt returns "" before the nonce is confirmed, so a resend can
            // reuse it. formPosted then renders the reply's nodes or reloads the route.
            toast("Сервер не підтвердив дію. Спробуйте ще раз.");
            return "";
        }
        // The nonce is released once the action counts.
        if (!key.isEmpty()) PendingSend.confirmed(key, nonce);
        if (DatingRequest.action(action)) {
            String match = DatingRequest.matchedRoute(reply, form.account, action, nonce, form.sent);
            // A matched route from the reply wins; otherwise DatingRoute chooses from source and
            // redirect.
            return match.isEmpty() ? DatingRoute.afterAction(source, redirect, action) : match;
        }
        if (action.equals("shop_favorite")) return ShopRequest.afterFavorite(source, redirect, action, SharedPolicy.ORIGIN);
        if (action.equals("housing_favorite")) return HousingRequest.afterFavorite(source, redirect, action, SharedPolicy.ORIGIN);
        // Other forms follow the reply's redirect, or stay when it is "".
        return redirect;
    }

    boolean clearDatingFilterDraft(int mine, int account) {
        // A stale screen or another account clears nothing and returns false.
        if (mine != generation || account != Api.prefs.getInt("userId", 0)) return false;
        String key = FormDraftPolicy.scope(account, "dating_filter", "dating:filters");
        // No key counts as cleared; otherwise commit writes at once and returns whether the write
        // worked.
        return key.isEmpty() || Api.prefs.edit().remove(key).commit();
    }

    /**
     * Saves the phone's place as the dating location and returns to the feed. Without the location
     * permission it is asked for first; granted says that answer has come.
     */
    void location(String returnTo, boolean granted) {
        String fine = android.Manifest.permission.ACCESS_FINE_LOCATION, coarse = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        // Either fine or coarse access is enough.
        boolean allowed = checkSelfPermission(fine) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(coarse) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!allowed) {
            // catalogPermission passes granted as true, so after a refusal the user gets a message
            // instead of a second request.
            if (granted) toast("Без доступу до геолокації місце не оновити.");
            else {
                pendingLocation = returnTo;
                // Both permissions are requested together; catalogPermission resumes with
                // returnTo.
                requestPermissions(new String[] {fine, coarse}, LOCATION_REQUEST);
            }
            return;
        }
        android.location.LocationManager manager = getSystemService(android.location.LocationManager.class);
        // GPS is used only with fine access and GPS switched on; otherwise the network provider is
        // used.
        String provider = checkSelfPermission(fine) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
        // A disabled provider stops here with a hint to turn location on.
        if (!manager.isProviderEnabled(provider)) {
            toast("Увімкніть геолокацію в телефоні.");
            return;
        }
        // Screen and account are captured, so a late fix does not post for a newer screen or
        // another user.
        int mine = generation, account = Api.prefs.getInt("userId", 0);
        toast("Визначаю ваше місце…");
        // The fix is delivered on the main thread.
        manager.getCurrentLocation(provider, null, getMainExecutor(), place -> {
            if (mine != generation || account != Api.prefs.getInt("userId", 0) || isDestroyed()) return;
            if (place == null) {
                toast("Не вдалося визначити місце. Спробуйте ще раз.");
                return;
            }
            try {
                // Latitude and longitude are sent as decimal strings, together with the csrf
                // token.
                JSONArray fields = new JSONArray().put(field("action", "dating_location"))
                        .put(field("latitude", String.valueOf(place.getLatitude())))
                        .put(field("longitude", String.valueOf(place.getLongitude())))
                        .put(field("csrf", Api.prefs.getString("csrf", "")));
                // The return route goes in the URL, encoded as UTF-8.
                JSONObject request = Api.screen("/?p=dating&return=" + URLEncoder.encode(returnTo, "UTF-8"))
                        .put("method", "post").put("fields", fields).put("expectedAccount", account);
                Api.IO.execute(() -> {
                    String next, message;
                    try {
                        JSONObject reply = Api.request(request);
                        // The reply's redirect, or returnTo when it has none, is where the app
                        // goes next.
                        next = reply.optString("redirect", returnTo);
                        message = reply.optString("message");
                    } catch (Exception error) {
                        // A failure navigates nowhere and shows its message.
                        next = "";
                        message = message(error);
                    }
                    String go = next, say = message;
                    runOnUiThread(() -> {
                        // The UI step checks the screen again, since the post took time.
                        if (mine != generation || isDestroyed()) return;
                        if (!say.isEmpty()) toast(say);
                        if (!go.isEmpty()) open(go, false);
                    });
                });
            } catch (Exception error) {
                toast(message(error));
            }
        });
    }

    /** The answer to the location permission location() asked for. */
    void catalogPermission(int code) {
        // Ignores other codes and any answer that no location() call is waiting for.
        if (code != LOCATION_REQUEST || pendingLocation == null) return;
        String returnTo = pendingLocation;
        // Cleared before location() runs, so its second pass cannot ask again and loop.
        pendingLocation = null;
        location(returnTo, true);
    }

    /** Opens the photo viewer over the gallery the screen gave, at url. */
    void photo(String url) {
        int index = 0;
        // The last gallery entry with this url sets the start index; with no match the viewer
        // starts at 0.
        for (int i = 0; i < gallery.size(); i++) if (url.equals(gallery.get(i).optString("url"))) index = i;
        // An empty gallery gets a single entry for url, so the viewer always has something to
        // show.
        if (gallery.isEmpty()) try {
            gallery.add(new JSONObject().put("url", url));
        } catch (JSONException ignored) {}
        // The viewer gets a copy, so later gallery refills leave it alone.
        new NativePhotoViewer(this, colors, new ArrayList<>(gallery), index,
                new PhotoViewerHost(this, generation, Api.prefs.getInt("userId", 0))).show();
    }

    static String photoRoute(int owner, String path) throws IOException {
        // The path is encoded for the query; URLEncoder's encoding failure is why IOException is
        // declared.
        return "/?p=photo_like&owner=" + owner + "&path=" + URLEncoder.encode(path, "UTF-8");
    }

    /**
     * Loads (toggle false) or flips (toggle true) the signed-in user's like of one photo; the button
     * shows the state once it is known and ignores taps while a request is on its way.
     */
    void photoLike(int owner, String path, boolean toggle, boolean[] liked, boolean[] pending, boolean[] ready,
            Button like, Dialog dialog) {
        // The one-element arrays are flags shared between the button's clicks and the reply. A tap
        // is ignored while a request is in flight or once the dialog is hidden.
        if (pending[0] || !dialog.isShowing()) return;
        pending[0] = true;
        like.setEnabled(false);
        // desired is the opposite of the known state, so a toggle flips it.
        Api.IO.execute(new PhotoLikeTask(this, owner, path, Api.prefs.getInt("userId", 0),
                toggle, Api.prefs.getString("csrf", ""), !liked[0], liked, generation, dialog, like, pending, ready));
    }

    /** Background side of photoLike: reads the like, or sets it to desired. */
    static void requestPhotoLike(MainActivity main, int owner, String path, int account,
            boolean toggle, String csrf, boolean desired, boolean[] liked, int mine, Dialog dialog, Button like,
            boolean[] pending, boolean[] ready) {
        JSONObject reply = null, error = new JSONObject();
        try {
            // A read is a plain fetch; a toggle adds post, csrf, and liked set to "1" or "0".
            JSONObject request = Api.screen(photoRoute(owner, path)).put("expectedAccount", account);
            if (toggle) request.put("method", "post").put("fields", new JSONArray().put(field("csrf", csrf))
                    .put(field("liked", desired ? "1" : "0")));
            // The like data sits in the reply's payload.
            reply = Api.request(request).optJSONObject("payload");
        } catch (Exception failure) {
            try {
                error.put("message", message(failure));
            } catch (JSONException ignored) {}
        }
        main.runOnUiThread(new PhotoLikeReply(main, liked, reply, mine, dialog, like,
                pending, ready, error));
    }

    /** UI side of photoLike: the state goes into the shared flags and the button, if it still shows. */
    static void photoLikeReplied(MainActivity main, boolean[] liked, JSONObject reply, int mine,
            Dialog dialog, Button like, boolean[] pending, boolean[] ready, JSONObject error) {
        // pending clears and the button unlocks before the stale check, so even a late reply frees
        // the button.
        pending[0] = false;
        like.setEnabled(true);
        if (mine != main.generation || main.isDestroyed() || !dialog.isShowing()) return;
        if (reply == null) {
            // A failed read leaves ready false and turns the button text into the error followed
            // by a retry label.
            ready[0] = false;
            like.setText(error.optString("message", "Не вдалося завантажити вподобання.") + " Спробувати ще раз");
            return;
        }
        liked[0] = reply.optBoolean("liked");
        ready[0] = true;
        // Example: liked with 3 likes shows the filled-heart label followed by " · 3".
        like.setText((liked[0] ? "♥ Вам подобається" : "♡ Вподобати") + " · " + reply.optInt("count"));
        like.setSelected(liked[0]);
    }

    /** A dialog with the people who like a photo or a group post, twenty at a time. */
    void likers(String kind, String id, String path) {
        LinearLayout list = column();
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        Button more = button("Показати ще", () -> {});
        // Hidden until a page reports that more exist.
        more.setVisibility(View.GONE);
        LinearLayout box = column();
        box.addView(list);
        add(box, more);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog dialog = ThemeDialogs.builder(this, colors).setTitle("Вподобали").setView(scroll)
                .setNegativeButton("Закрити", null).create();
        // Tracked, so a screen change closes it.
        trackDialog(dialog);
        dialog.show();
        add(list, text("Завантаження…", 14, false));
        // Page 1 starts with the current generation and account.
        Api.IO.execute(new LikersPageTask(this, kind, id, path, 1, generation,
                Api.prefs.getInt("userId", 0), dialog, list, more));
    }

    /** Background side of likers: one page of the list. */
    static void requestLikersPage(MainActivity main, String kind, String id, String path, int page,
            int mine, int account, AlertDialog dialog, LinearLayout list, Button more) {
        JSONObject reply = null, error = new JSONObject();
        try {
            // kind, id and path are encoded; path is added only when non-empty, and the page
            // number is appended as is.
            reply = Api.request(Api.screen("/?p=likers&kind=" + URLEncoder.encode(kind, "UTF-8") + "&id="
                    + URLEncoder.encode(id, "UTF-8") + (path.isEmpty() ? "" : "&path=" + URLEncoder.encode(path, "UTF-8"))
                    + "&page=" + page).put("expectedAccount", account)).optJSONObject("payload");
        } catch (Exception failure) {
            try {
                error.put("message", message(failure));
            } catch (JSONException ignored) {}
        }
        main.runOnUiThread(new LikersPageReply(main, reply, mine, dialog, list, more, error,
                page, kind, id, path));
    }

    /** UI side of likers: the page's people are added, and "more" asks for the next page. */
    static void likersPageReplied(MainActivity main, JSONObject reply, int mine, AlertDialog dialog,
            LinearLayout list, Button more, JSONObject error, int page, String kind, String id, String path) {
        // A stale screen or a closed dialog takes nothing from the reply.
        if (mine != main.generation || main.isDestroyed() || !dialog.isShowing()) return;
        // Page 1 replaces the loading line; later pages append to the list.
        if (page == 1) list.removeAllViews();
        if (reply == null) {
            // A failed page shows its message and leaves more hidden.
            main.add(list, main.text(error.optString("message"), 14, false));
            return;
        }
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject person = items.optJSONObject(i);
            if (person == null) continue;
            LinearLayout row = new LinearLayout(main);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(main.image(person.optString("avatar"), true), new LinearLayout.LayoutParams(main.dp(40), main.dp(40)));
            TextView name = main.text(person.optString("name"), 16, false);
            name.setPadding(main.dp(12), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            int user = person.optInt("id");
            // Tapping a row closes the dialog before opening that user's profile.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                main.navigate("/?p=user&id=" + user);
            });
            main.add(list, row);
        }
        // The empty note appears only when the list has no rows at all, as after an empty first
        // page.
        if (list.getChildCount() == 0) main.add(list, main.text("Поки ніхто не вподобав.", 14, false));
        // more shows only while the reply says further pages exist.
        more.setVisibility(reply.optBoolean("more") ? View.VISIBLE : View.GONE);
        more.setOnClickListener(v -> {
            // Hidden while the next page loads, so it cannot be pressed twice.
            more.setVisibility(View.GONE);
            // The next page keeps this dialog's generation but reads the account again.
            Api.IO.execute(new LikersPageTask(main, kind, id, path, page + 1, mine,
                    Api.prefs.getInt("userId", 0), dialog, list, more));
        });
    }

    // endregion catalog

    // region social
    // Wall, profile, social views, avatar comments, home previews, entertainment and media.

    NativeWallView wall;
    /**
     * Avatar comment thread of the shown screen, closed with that screen.
     */
    NativeAvatarComments avatarThread;
    /**
     * The open video dialog, kept across screens; only play replaces it.
     */
    NativeVideoDialog video;
    /**
     * Audio dock above the bar; placeAudioDock replaces it with a new one.
     */
    NativeAudioDock audioDock;

    View socialNode(String type, JSONObject node, int depth) {
        // Read once for the wall and the avatar thread.
        int account = Api.prefs.getInt("userId", 0);
        switch (type) {
            case "wall":
                // A screen holds one wall; the previous one is closed before it is replaced.
                if (wall != null) wall.close();
                wall = new NativeWallView(this, colors, socialHost(), node, account, route);
                return wall.root;
            case "details":
                return profileSections(node, depth);
            case "profileHeader":
                return new NativeProfileContent(this, colors, socialHost())
                        .header(node, "cabinetHeader".equals(node.optString("layout")));
            case "social":
                return social(node);
            case "avatarComments":
                // Likewise, there is one avatar thread per screen.
                if (avatarThread != null) avatarThread.close();
                avatarThread = new NativeAvatarComments(this, colors, socialHost(), account);
                return avatarThread.render(node);
            case "homePreviews": {
                NativeHomePreviews previews = new NativeHomePreviews(this, colors, socialHost());
                LinearLayout box = column();
                add(box, previews.jobs);
                add(box, previews.housing);
                add(box, previews.publications);
                // The three preview parts are added before loading starts.
                previews.load();
                return box;
            }
            case "entertainment":
                return entertainment(node, depth);
            case "media":
                // Media cards play through play().
                return NativeMediaCard.render(this, colors, node, this::play);
            default:
                return null;
        }
    }

    /** The open wall and avatar thread stop their work with the screen; playback goes on. */
    void closeSocial() {
        // Both are closed, then cleared, so the next screen starts with none.
        if (wall != null) wall.close();
        if (avatarThread != null) avatarThread.close();
        wall = null;
        avatarThread = null;
    }

    /** Start-up housekeeping: staged uploads of an earlier run and draft photos no draft names. */
    void socialStart() {
        // Cleanup of files left over from an earlier run happens on Api.IO, off the UI thread.
        Api.IO.execute(() -> {
            WallUpload.clearPreviousFiles(this);
            NativeWallDraftPhoto.cleanOrphans();
        });
        // Playback outlives a recreate (a theme change): the dock shows itself while it runs.
        placeAudioDock();
    }

    /** A new dock for the current account above the bar; it binds only to a running playback. */
    void placeAudioDock() {
        // The dock goes into the same column as bar.
        LinearLayout root = (LinearLayout) bar.getParent();
        // An old dock is removed, so only one sits above the bar.
        if (audioDock != null) root.removeView(audioDock);
        audioDock = new NativeAudioDock(this, colors);
        // Inserted at bar's index, which places it just above the bar.
        root.addView(audioDock, root.indexOfChild(bar));
    }

    void socialForeground() {
        // Video resumes only when a dialog exists.
        if (video != null) video.foreground();
    }

    void socialBackground() {
        if (video != null) video.pauseForBackground();
    }

    SocialHost socialHost() {
        // A new host for each call, bound to the generation and account at that moment.
        return new SocialHost(generation, Api.prefs.getInt("userId", 0));
    }

    /** Consecutive profile sections of the screen become one tab strip, built at the first of them. */
    View profileSections(JSONObject node, int depth) {
        // Unsupported sections render as a plain titled box.
        if (!NativeProfileScreen.supports(node)) {
            LinearLayout box = column();
            String heading = node.optString("sectionTitle", node.optString("text"));
            if (!heading.isEmpty()) add(box, text(heading, 18, true));
            renderNodes(node.optJSONArray("children"), box, depth + 1);
            return box;
        }
        JSONArray top = screen.optJSONArray("nodes"), run = new JSONArray();
        int at = -1;
        // Finds the node among the top-level nodes by identity, stopping at the first hit.
        for (int i = 0; top != null && i < top.length() && at < 0; i++) if (top.opt(i) == node) at = i;
        // A supported section right after another one is already in that section's strip, so it
        // renders nothing here.
        if (at > 0 && NativeProfileScreen.supports(top.optJSONObject(at - 1))) return null;
        // Example: with top nodes [text, A, B, text] where A and B are supported, A builds a strip
        // of A and B, and B returns null. A nested node builds a strip of itself alone.
        if (at < 0) run.put(node);
        else for (int i = at; i < top.length() && NativeProfileScreen.supports(top.optJSONObject(i)); i++)
            run.put(top.opt(i));
        return new NativeProfileScreen(this, colors, socialHost()).render(run);
    }

    View social(JSONObject node) {
        SocialHost host = socialHost();
        switch (node.optString("layout")) {
            // Profile layouts go to NativeProfileContent; every other layout goes to
            // NativeSocialView.
            case "profileStats": return new NativeProfileContent(this, colors, host).stats(node);
            case "profileFacts": return new NativeProfileContent(this, colors, host).facts(node);
            case "profileCompletion": return new NativeProfileContent(this, colors, host).completion(node);
            default: return new NativeSocialView(this, colors, host).render(node);
        }
    }

    /** The index of the page's audio and video, then the page itself; the index jumps to the items. */
    View entertainment(JSONObject node, int depth) {
        // NativeEntertainmentIntro prepares the items, and the index scrolls through the host.
        JSONArray items = NativeEntertainmentIntro.prepare(node.optJSONArray("items"));
        SocialHost host = socialHost();
        LinearLayout box = column();
        add(box, NativeEntertainmentIntro.render(this, colors, items, host::scrollTo));
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String url = item.optString("url");
            // External items become buttons that navigate to their url; other items render as
            // nodes one level deeper.
            if ("external".equals(item.optString("type"))) add(box, button(item.optString("text", url), () -> navigate(url)));
            else renderNodes(new JSONArray().put(item), box, depth + 1);
        }
        return box;
    }

    /** Audio plays in AudioPlaybackService with the dock above the bar; video opens in its dialog. */
    void play(String address, String kind, String caption) {
        if ("video".equals(kind)) {
            // Only one video dialog at a time; the old one is dismissed.
            if (video != null) video.dismiss();
            video = new NativeVideoDialog(this, colors, address, caption);
            // Tracked, so the next screen change closes it.
            trackDialog(video);
            video.show();
            return;
        }
        // Audio goes to AudioPlaybackService with url and title extras.
        startService(new Intent(this, AudioPlaybackService.class).setAction(AudioPlaybackService.PLAY)
                .putExtra("url", address).putExtra("title", caption));
        // A fresh dock then binds to the playback.
        placeAudioDock();
    }

    /** Reveals the panes and reply lists around an anchor (their tags hold the reveal), then scrolls to it. */
    void scrollToAnchor(String anchor, int mine) {
        View view = anchors.get(anchor);
        // Unknown anchors and stale screens do nothing.
        if (view == null || mine != generation) return;
        List<Runnable> opens = new ArrayList<>();
        // Runnable tags are collected up to content, each put at the front, so the outermost runs
        // first: a card inside a closed pane opens the pane, then the card.
        for (View at = view; at != null && at != content; at = at.getParent() instanceof View ? (View) at.getParent() : null)
            if (at.getTag() instanceof Runnable) opens.add(0, (Runnable) at.getTag());
        for (Runnable open : opens) open.run();
        // Scrolling waits one post so the reveals can lay out first.
        scroller.post(() -> {
            if (mine == generation) scroller.smoothScrollTo(0, top(view));
        });
    }

    /** A list of who liked a post or comment; a row opens that profile. */
    void showLikers(String path, int mine, int account) {
        LinearLayout list = column();
        add(list, text("Завантаження…", 14, false));
        AlertDialog dialog = ThemeDialogs.builder(this, colors).setTitle("Хто вподобав").setView(list)
                .setPositiveButton("Закрити", null).create();
        trackDialog(dialog);
        dialog.show();
        Api.IO.execute(() -> {
            // One-element arrays carry the result out of the try and into the UI lambda.
            JSONObject[] reply = {null};
            String[] error = {""};
            try {
                reply[0] = Api.request(Api.screen(path).put("expectedAccount", account));
            } catch (Exception failure) {
                error[0] = message(failure);
            }
            // Both outcomes go to likersShown.
            runOnUiThread(() -> likersShown(reply[0], error[0], mine, dialog, list));
        });
    }

    void likersShown(JSONObject reply, String error, int mine, AlertDialog dialog, LinearLayout list) {
        // Nothing happens for an older screen or a dialog that was closed in the meantime.
        if (mine != generation || !dialog.isShowing()) return;
        list.removeAllViews();
        list.setPadding(dp(20), dp(8), dp(20), 0);
        JSONObject payload = reply == null ? null : reply.optJSONObject("payload");
        JSONArray people = payload == null ? null : payload.optJSONArray("people");
        // A missing people array shows the error, or a general line when there is none; an empty
        // array shows a note.
        if (people == null) add(list, text(error.isEmpty() ? "Не вдалося завантажити список." : error, 14, false));
        else if (people.length() == 0) add(list, text("Ще ніхто не вподобав.", 14, false));
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person == null) continue;
            int id = person.optInt("id");
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(52));
            row.addView(styledImage(person.optString("avatar"), true, userStyle(id)), new LinearLayout.LayoutParams(dp(40), dp(40)));
            // The reaction goes before the name and is trimmed away when empty.
            TextView name = text((person.optString("reaction") + " " + person.optString("name")).trim(), 15, true);
            name.setTextIsSelectable(false);
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                navigate("/?p=user&id=" + id);
            });
            add(list, row);
        }
    }

    /**
     * The host of every social screen class, bound to the screen generation and the account it was
     * made for: once either moves on, it is no longer alive and its callbacks do nothing.
     */
    final class SocialHost implements NativeWallView.Host, NativeAvatarComments.Host, NativeSocialView.Host,
            NativeProfileScreen.Host, NativeProfileContent.Host, NativeHomePreviews.Host, NativeNotificationView.Host {
        final int mine, account;

        SocialHost(int mine, int account) {
            this.mine = mine;
            this.account = account;
        }

        @Override public boolean alive() {
            return mine == generation && !isDestroyed() && account == Api.prefs.getInt("userId", 0);
        }

        /**
         * Keeps the reply's state. False only when MainActivity takes over (a redirect such as the
         * sign-in, or another account), so a view that stays open always goes on with the reply.
         */
        @Override public boolean accept(JSONObject reply) {
            // A stale reply is refused without its state being applied.
            if (mine != generation) return false;
            updateState(reply);
            String redirect = reply.optString("redirect");
            if (!redirect.isEmpty()) {
                // A redirect goes to navigate, so a web link opens in the browser and an internal
                // route opens as a remembered screen.
                MainActivity.this.navigate(redirect);
                return false;
            }
            // Same account: the view carries on with the reply.
            if (account == Api.prefs.getInt("userId", 0)) return true;
            // The account has changed: home replaces the view.
            MainActivity.this.navigate(NavigationStyle.route("home"));
            return false;
        }

        /** True only when the account changed under the view: the home screen replaces it. */
        @Override public boolean failed(Exception error) {
            // An error from an older screen is reported as handled, so the view does nothing more.
            if (mine != generation) return true;
            // Same account: false lets the view show the error itself.
            if (account == Api.prefs.getInt("userId", 0)) return false;
            MainActivity.this.navigate(NavigationStyle.route("home"));
            return true;
        }

        @Override public void navigate(String target) {
            if (alive()) MainActivity.this.navigate(target);
        }

        @Override public View nodes(JSONArray children) {
            LinearLayout box = column();
            renderNodes(children, box, 1);
            return box;
        }

        @Override public void scrollTo(String anchor) {
            scrollToAnchor(anchor, mine);
        }

        @Override public void pick(Consumer<Uri> picker) {
            // Uses the shared FILE_PICKER slot: the first chosen URI is passed on, or null on
            // cancel.
            formFilePicker = uris -> picker.accept(uris.isEmpty() ? null : uris.get(0));
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*"), FILE_PICKER);
            } catch (ActivityNotFoundException error) {
                // With no picker app, the slot is cleared and null is delivered, so the caller
                // does not wait.
                formFilePicker = null;
                toast("Немає застосунку, щоб обрати фото.");
                picker.accept(null);
            }
        }

        @Override public View avatar(String path, int id) {
            return styledImage(path, true, userStyle(id));
        }

        /** A liker carries its user id as id, an avatar-comment record as userId. */
        @Override public View avatar(JSONObject item) {
            // Example: {"userId":5,"id":90} styles user 5; {"id":7} styles user 7.
            int id = item.has("userId") ? item.optInt("userId") : item.optInt("id");
            return styledImage(item.optString("avatar"), true, userStyle(id));
        }

        @Override public View avatar(String url) {
            return MainActivity.this.image(url, true);
        }

        @Override public View image(String path) {
            return MainActivity.this.image(path, false);
        }

        @Override public View image(String source, boolean avatar, JSONObject style) {
            return styledImage(source, avatar, style);
        }

        @Override public Drawable cover(JSONObject style) {
            // The cover ignores the style and is built from the palette.
            return new ContentStyle.CoverArt(colors);
        }

        @Override public void name(TextView view, JSONObject style) {
            nameStyle(view, style);
        }

        @Override public void photo(String path) {
            // A lone path opens as a one-photo gallery.
            photo(path, null);
        }

        @Override public void photo(String source, JSONObject item) {
            if (!alive()) return;
            gallery.clear();
            try {
                // The given item, or a url-only entry, is the whole gallery.
                gallery.add(item != null ? item : new JSONObject().put("url", source));
            } catch (JSONException ignored) {}
            MainActivity.this.photo(source);
        }

        @Override public void photo(JSONObject item, JSONArray items) {
            if (!alive()) return;
            gallery.clear();
            // Null entries are skipped. A null array leaves the gallery empty, and photo then adds
            // the item's url alone.
            for (int i = 0; items != null && i < items.length(); i++)
                if (items.optJSONObject(i) != null) gallery.add(items.optJSONObject(i));
            MainActivity.this.photo(item.optString("url"));
        }

        @Override public void anchor(String id, View view) {
            // A stale host registers nothing.
            if (alive()) anchors.put(id, view);
        }

        /** Section anchors; the one the route names opens its section once the strip is built. */
        @Override public void anchor(String id, View view, Runnable reveal) {
            if (!alive()) return;
            anchors.put(id, view);
            // Only the route's own #id triggers the reveal, after content's next layout pass and
            // only while the host is still alive.
            if (route.endsWith("#" + id)) content.post(() -> { if (alive()) reveal.run(); });
        }

        @Override public String contextKey() {
            // Key built from the account and from the profile owner found in the screen's nodes.
            return ProfileOwnerContext.key(account, ProfileOwnerContext.owner(screen.optJSONArray("nodes"), account));
        }

        @Override public void likers(int post) {
            // Needs the open wall to build the likers URL.
            if (alive() && wall != null) showLikers(wall.url("view", "likers", "post_id", String.valueOf(post)), mine, account);
        }

        @Override public void likers(String scope, int id) {
            commentLikers(scope, id);
        }

        @Override public void commentLikers(String scope, int id) {
            // Uri.Builder encodes scope and id into the query.
            if (alive()) showLikers(Uri.parse("/?p=user&ajax=comment_reactions").buildUpon()
                    .appendQueryParameter("view", "likers").appendQueryParameter("scope", scope)
                    .appendQueryParameter("id", String.valueOf(id)).build().toString(), mine, account);
        }

        @Override public void dialog(AlertDialog dialog) {
            trackDialog(dialog);
        }

        @Override public View form(JSONObject form) {
            return renderForm(form);
        }

        /** A home preview list: the route's reply, if it is still current for this screen and account. */
        @Override public void fetch(String path, Consumer<JSONObject> done, Consumer<String> failure) {
            // The session epoch is read before the request, so a session change while it runs can
            // be detected.
            long epoch = Api.session.epoch();
            JSONObject request;
            try {
                // Preparing the request can fail; the failure callback then runs at once on this
                // thread.
                request = Api.screen(path).put("expectedAccount", account);
            } catch (Exception error) {
                failure.accept(message(error));
                return;
            }
            Api.IO.execute(() -> {
                JSONObject[] reply = {null};
                Exception[] error = {null};
                try {
                    reply[0] = Api.request(request);
                } catch (Exception problem) {
                    error[0] = problem;
                }
                runOnUiThread(() -> {
                    // Dropped unless generation, account, epoch and liveness all still match, as
                    // HomePreviewPolicy decides.
                    if (!HomePreviewPolicy.current(mine, generation, account, Api.prefs.getInt("userId", 0), epoch,
                            Api.session.epoch(), alive())) return;
                    // Without a reply, the exception's message goes to failure. Otherwise state is
                    // applied before done receives the reply.
                    if (reply[0] == null) failure.accept(message(error[0]));
                    else {
                        updateState(reply[0]);
                        done.accept(reply[0]);
                    }
                });
            });
        }
    }

    // endregion social

    // region notifications
    // The notifications list, drawn by NativeNotificationView.

    View notificationNode(JSONObject node) {
        // Notifications use a social host bound to this screen.
        return new NativeNotificationView(this, colors, socialHost()).render(node);
    }

    // endregion notifications

    // region mail
    // NativeMailScreen and its host's members.

    static final int MAIL_PICKER = 51, MAIL_CAPTURE = 52, MAIL_EXPORT = 53, MAIL_PERMISSION = 2714;
    /**
     * Process-wide flag: the first mail screen of this process starts the cleanup, and later ones
     * skip it.
     */
    static boolean mailCleaned;
    /** The peer of the open conversation, 0 elsewhere (the GIF picker searches its dialog). */
    int peer;
    /**
     * The open mail screen; closeMail closes and clears it.
     */
    NativeMailScreen mailScreen;
    /**
     * Voice recorder dialog, dismissed by closeMail.
     */
    NativeMailRecorder mailRecorder;
    /**
     * Callback for a MAIL_PICKER result; mailResult takes and clears it.
     */
    Consumer<Uri> mailPicked;
    /**
     * Callback for a camera capture; mailCaptured takes and clears it.
     */
    Consumer<JSONObject> mailRecorded;
    /**
     * Step waiting for the mail permission answer.
     */
    Runnable mailGranted;
    /**
     * Attachment and account of a pending export, read when the save location comes back.
     */
    int exportId, exportAccount;
    /**
     * Id of the last call that rang, so each call opens the calls surface only once.
     */
    String mailRinging = "";

    View mailNode(JSONObject node) {
        // A new mail node first closes the previous one.
        closeMail();
        int account = Api.prefs.getInt("userId", 0);
        if (!mailCleaned) {
            // Leftovers of an earlier process: nothing of this one plays, exports or stages yet.
            mailCleaned = true;
            // The background cleanup gets the application context, so it does not hold on to the
            // activity.
            Context context = getApplicationContext();
            Api.IO.execute(() -> {
                ChatAttachmentStore.cleanOrphans();
                NativeMailAttachmentView.clearPreviousFiles(context);
                AttachmentExport.clearPreviousFiles(context);
                AttachmentViewer.clearPreviousFiles(context);
            });
        }
        // with comes from the route's query.
        String with = Uri.parse(route).getQueryParameter("with");
        // Only chat mode with one to nine digits gives a peer: with=42 gives 42, while with=abc or
        // a ten-digit value gives 0. The nine-digit cap also keeps parseInt within int range.
        peer = "chat".equals(node.optString("mode")) && with != null && with.matches("\\d{1,9}")
                ? Integer.parseInt(with) : 0;
        // The host is bound to this generation and account.
        mailScreen = new NativeMailScreen(this, colors, new MailScreenHost(this, generation, account), account, peer, node);
        return mailScreen.root;
    }

    void closeMail() {
        // Closes and clears everything the mail screen keeps, including callbacks waiting for
        // results, so late results find nothing.
        if (mailScreen != null) mailScreen.close();
        mailScreen = null;
        peer = 0;
        if (mailRecorder != null) mailRecorder.dismiss();
        mailRecorder = null;
        mailPicked = null;
        mailRecorded = null;
        mailGranted = null;
    }

    void mailForeground() {
        // Resume order: screen first, then recorder.
        if (mailScreen != null) mailScreen.foreground();
        if (mailRecorder != null) mailRecorder.foreground();
    }

    void mailBackground() {
        if (mailScreen != null) mailScreen.pauseForBackground();
        if (mailRecorder != null) mailRecorder.pauseForBackground();
    }

    void mailCaptured(NativeMailCapture.Result capture) {
        // Taken and cleared before use.
        Consumer<JSONObject> done = mailRecorded;
        mailRecorded = null;
        if (done == null) {
            // If no one is waiting for the capture, its file is deleted.
            NativeMailCapture.delete(this, capture.uri);
            return;
        }
        try {
            // The callback gets the uri, kind and duration in milliseconds.
            done.accept(new JSONObject().put("uri", capture.uri.toString()).put("kind", capture.kind)
                    .put("durationMs", capture.durationMs));
        } catch (JSONException error) {
            // If the JSON cannot be built, the file is deleted too.
            NativeMailCapture.delete(this, capture.uri);
        }
    }

    void mailResult(int request, int result, Intent data) {
        // Only a successful result with data gives a URI.
        Uri chosen = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == MAIL_PICKER) {
            Consumer<Uri> done = mailPicked;
            mailPicked = null;
            // A cancel clears the callback without calling it.
            if (done != null && chosen != null) done.accept(chosen);
        } else if (request == MAIL_EXPORT) {
            int id = exportId;
            // exportId is cleared first. The save runs only for a positive id and a chosen
            // location, using the account captured when the export was requested.
            exportId = 0;
            if (id > 0 && chosen != null) AttachmentExport.save(id, exportAccount, chosen);
        }
    }

    /** A permission the mail asked for: on a grant, what waited for it runs. */
    void mailPermissions(int code, int[] results) {
        if (code != MAIL_PERMISSION) return;
        Runnable next = mailGranted;
        mailGranted = null;
        // An empty result array, as after an interrupted request, counts as refused.
        boolean granted = results.length > 0;
        // Every requested permission must be granted.
        for (int result : results) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // A refusal shows a message only when something was waiting for the answer.
        if (next != null && granted) next.run();
        else if (next != null) toast("Без цього дозволу запис недоступний.");
    }

    void updateMailBadge(int count) {
        badge("messages", count);
    }

    /** Opens the calls surface once for each call that rings for this account. */
    void incomingMailCall(JSONObject calls) {
        JSONObject incoming = calls == null ? null : calls.optJSONObject("incoming");
        // Ignored when there is no incoming call, when the call is for another account, when it is
        // the call already ringing, or while the activity is ending.
        if (incoming == null || calls.optInt("account") != Api.prefs.getInt("userId", 0)
                || mailRinging.equals(incoming.optString("id")) || isFinishing() || isDestroyed()) return;
        mailRinging = incoming.optString("id");
        // The calls surface is created on the first ring.
        if (mailCalls == null) mailCalls = new NativeMailCalls(this, colors);
        mailCalls.incoming();
    }

    void accountScreen() {
        // Signed-in users go to their profile; others go to the login page.
        navigate(state.optBoolean("signedIn") ? "/?p=profile" : "/?p=login");
    }

    void chooseMailAttachment(String kind, Consumer<Uri> done) {
        // GIF picks ask for image/gif; other kinds accept any type.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("gif".equals(kind) ? "image/gif" : "*/*");
        mailPicked = done;
        try {
            startActivityForResult(pick, MAIL_PICKER);
        } catch (ActivityNotFoundException error) {
            // Without a picker app, the callback is dropped and the user is told.
            mailPicked = null;
            toast("Немає застосунку для вибору файлів.");
        }
    }

    void emojiPicker(EditText target) {
        String[] emoji = {"😀", "😂", "😍", "😉", "🤔", "😢", "😡", "👍", "🙏", "❤️", "🎉", "🔥"};
        AlertDialog dialog = ThemeDialogs.builder(this, colors).setTitle("Емодзі").setItems(emoji, (d, which) -> {
            // A missing selection (-1) counts as 0. The emoji replaces the selected text, or goes
            // in at the cursor.
            int begin = Math.max(0, target.getSelectionStart());
            target.getText().replace(begin, Math.max(begin, target.getSelectionEnd()), emoji[which]);
        }).setNegativeButton("Закрити", null).create();
        // Tracked with the screen's dialogs.
        trackDialog(dialog);
        dialog.show();
    }

    /** Voice through NativeMailRecorder; a photo or a round video through the camera app. */
    void recordMail(String kind, Consumer<JSONObject> done) {
        // The size limit comes from the open chat's maxFileSize, or 0 when no chat is open.
        long limit = mailScreen == null || mailScreen.chat == null ? 0 : mailScreen.chat.optLong("maxFileSize");
        // Voice needs the microphone; photos and round video need the camera.
        String permission = "voice".equals(kind) ? android.Manifest.permission.RECORD_AUDIO
                : android.Manifest.permission.CAMERA;
        if (checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            int mine = generation;
            // Once permission is granted, the same call repeats, but only if the screen is still
            // the same.
            mailGranted = () -> {
                if (mine == generation) recordMail(kind, done);
            };
            requestPermissions(new String[] {permission}, MAIL_PERMISSION);
            return;
        }
        if ("voice".equals(kind)) {
            // A previous recorder is dismissed first.
            if (mailRecorder != null) mailRecorder.dismiss();
            mailRecorder = NativeMailRecorder.show(this, colors, limit, (uri, ms) -> {
                try {
                    done.accept(new JSONObject().put("uri", uri.toString()).put("kind", "voice").put("durationMs", ms));
                } catch (JSONException error) {
                    // If the result cannot be built, the recording is deleted.
                    NativeMailCapture.delete(this, uri);
                }
            });
            return;
        }
        // Set before the camera starts, so the result can reach done through mailCaptured.
        mailRecorded = done;
        try {
            NativeMailCapture.start(this, "round_video".equals(kind), limit, MAIL_CAPTURE);
        } catch (IOException error) {
            // A failed start clears the callback and shows the message.
            mailRecorded = null;
            toast(error.getMessage());
        }
    }

    void attachment(int id) {
        // The viewer is tracked with the screen's dialogs, and updateState asks it to recheck the
        // account when the account changes.
        AttachmentViewer viewer = new AttachmentViewer(this, id, colors.background, colors.text);
        trackDialog(viewer);
        viewer.open();
    }

    /** Asks where to save the attachment (named and typed as the site has it), then saves it there. */
    void exportAttachment(int id) {
        int account = Api.prefs.getInt("userId", 0);
        // Only one export runs at a time.
        if (AttachmentExport.busy()) {
            toast("Інше вкладення ще зберігається.");
            return;
        }
        int mine = generation;
        Api.IO.execute(() -> {
            try {
                // The name and type come from the server, fetched off the UI thread.
                JSONObject info = AttachmentExport.details(id, account);
                runOnUiThread(() -> {
                    // A screen change while the details are fetched cancels the export.
                    if (mine != generation || isDestroyed()) return;
                    exportId = id;
                    exportAccount = account;
                    // The save dialog is typed and named from the attachment's details.
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(AttachmentTransfer.mime(info.optString("mime")))
                            .putExtra(Intent.EXTRA_TITLE, AttachmentTransfer.name(info.optString("name")));
                    try {
                        startActivityForResult(create, MAIL_EXPORT);
                    } catch (ActivityNotFoundException error) {
                        // Without an app to save to, the export is dropped.
                        exportId = 0;
                        toast("Немає застосунку для збереження файлів.");
                    }
                });
            } catch (Exception error) {
                // A failure to fetch the details is shown as a toast.
                runOnUiThread(() -> toast(message(error)));
            }
        });
    }

    // endregion mail
}
