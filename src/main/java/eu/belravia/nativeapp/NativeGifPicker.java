/*
 * A dialog inserts a GIF link, wrapped as [url]…[/url], either through a callback or into a target
 * EditText at its selection. It can search GIF links from the conversation with a peer, fetched
 * page by page from the server on the IO executor, using a "before" cursor. A direct HTTPS .gif
 * link can be typed in as well. The busy flag keeps requests from overlapping. The revision
 * counter, together with alive(), drops responses that arrive after a newer request, after close,
 * or after the dialog's context is no longer valid.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeGifPicker {
    final Activity activity;
    final ThemePalette colors;
    final EditText target;
    final int account;
    final int peer;
    final BooleanSupplier active;
    final AlertDialog dialog;
    final EditText query;
    final Button find;
    final TextView status;
    final LinearLayout items;
    final Button next;
    final EditText link;
    /**
     * Deduplicates URLs across pages of one query; it is cleared whenever a fresh search starts.
     */
    final Set<String> shown = new HashSet<>();
    /**
     * Non-null only via the callback constructor; when set, select hands the code to it instead of
     * editing target.
     */
    Consumer<String> selection;
    String currentQuery = "";
    /**
     * Paging cursor from the last response, sent as "before" when more results are requested.
     */
    int before;
    boolean busy;
    boolean closed;
    int revision;

    NativeGifPicker(
            Activity activity,
            ThemePalette colors,
            int account,
            int peer,
            BooleanSupplier active,
            Consumer<String> callback,
            Runnable fileAction
    ) {
        // The target here is a fresh EditText that is never attached, so alive() depends on
        // selection being non-null.
        this(activity, colors, new EditText(activity), account, peer, active, fileAction);
        selection = callback;
    }

    NativeGifPicker(
            Activity activity,
            ThemePalette colors,
            EditText target,
            int account,
            int peer,
            BooleanSupplier active,
            Runnable fileAction
    ) {
        this.activity = activity;
        this.colors = colors;
        this.target = target;
        this.account = account;
        this.peer = peer;
        this.active = active;
        final var content = UiKit.column(activity);
        content.setPadding(UiKit.dp(activity, 16), UiKit.dp(activity, 8), UiKit.dp(activity, 16), UiKit.dp(activity, 8));
        UiKit.add(content, ThemeWidgets.button(activity, colors, "Обрати GIF з телефона", () -> {
            dialogDismiss();
            fileAction.run();
        }));
        UiKit.add(content, ThemeWidgets.text(activity, colors, "GIF-посилання з цього діалогу", 15, true));
        query = new EditText(activity);
        ThemeWidgets.input(query, colors);
        query.setSingleLine(true);
        query.setHint("Пошук за текстом повідомлення");
        UiKit.add(content, query);
        find = ThemeWidgets.button(activity, colors, "Знайти", () -> load(false));
        UiKit.add(content, find);
        status = ThemeWidgets.text(activity, colors, "", 13, false);
        status.setTextColor(colors.muted);
        UiKit.add(content, status);
        items = UiKit.column(activity);
        final var scroll = new ScrollView(activity);
        scroll.addView(items);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 210)));
        next = ThemeWidgets.button(activity, colors, "Попередні GIF", () -> load(true));
        next.setVisibility(View.GONE);
        UiKit.add(content, next);
        link = new EditText(activity);
        ThemeWidgets.input(link, colors);
        link.setHint("Або HTTPS-посилання на .gif");
        link.setSingleLine(true);
        link.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        UiKit.add(content, link);
        UiKit.add(content, ThemeWidgets.button(activity, colors, "Додати посилання", () -> select(link.getText().toString().trim())));
        dialog = ThemeDialogs.builder(activity, colors)
                .setTitle("GIF")
                .setView(content)
                .setNegativeButton("Закрити", null)
                .create();
    }

    void dialogDismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Does not dismiss the dialog; it only makes alive() false and invalidates any pending
     * response.
     */
    void close() {
        closed = true;
        revision++;
    }

    /**
     * The account check makes results for a previously signed-in user count as dead once the
     * stored userId differs (0 if none is stored).
     */
    boolean alive() {
        return !closed && active.getAsBoolean()
                && (selection != null || target.isAttachedToWindow())
                && account == Api.prefs.getInt("userId", 0);
    }

    void show() {
        dialog.show();
        // The first load uses the current query text, empty on a new picker, so it lists the
        // dialog's GIFs unfiltered.
        load(false);
    }

    void select(String value) {
        if (!alive()) {
            return;
        }
        if (!RichMessage.gifUrl(value)) {
            status.setText("Потрібне пряме HTTPS-посилання на .gif");
            return;
        }
        final var code = "[url]" + value + "[/url]";
        if (selection != null) {
            selection.accept(code);
            dialog.dismiss();
            return;
        }
        // The length cap applies only on the target path; it adds the whole code to the current
        // length without subtracting the selected text it will replace.
        if (target.length() + code.length() > NativeMailScreen.MAX_TEXT) {
            status.setText("Повідомлення перевищує 3000 символів.");
            return;
        }
        // A selection start of -1 is clamped to 0, and end is kept at least at begin. With no
        // selection the code is inserted at the cursor; otherwise it replaces the selected text.
        final var begin = Math.max(0, target.getSelectionStart());
        final var end = Math.max(begin, target.getSelectionEnd());
        target.getText().replace(begin, end, code);
        dialog.dismiss();
    }

    void load(boolean more) {
        if (!alive() || busy) {
            return;
        }
        // Without a positive peer there is no conversation to search, so no request is made.
        if (peer <= 0) {
            status.setText("Відкрийте діалог для пошуку попередніх GIF.");
            return;
        }
        final var request = query.getText().toString().trim();
        // Paging continues only while the search text is unchanged.
        final var continuation = more && request.equals(currentQuery);
        final var cursor = continuation ? before : 0;
        if (!continuation) {
            currentQuery = request;
            shown.clear();
            items.removeAllViews();
        }
        busy = true;
        find.setEnabled(false);
        next.setEnabled(false);
        status.setText("Шукаю GIF у діалозі…");
        final var mine = ++revision;
        Api.IO.execute(() -> {
            try {
                final var response = Api.request(new JSONObject()
                        .put("op", "message-gifs")
                        .put("expectedAccount", account)
                        .put("peer", peer)
                        .put("query", request)
                        .put("before", cursor));
                final var gifs = response.optJSONObject("gifs");
                if (gifs == null) {
                    // A response without a gifs object goes to the catch block, which shows the
                    // error status.
                    throw new IOException("Спочатку оновіть серверні файли додатка.");
                }
                activity.runOnUiThread(() -> {
                    // Stale or dead responses return before resetting busy or the buttons.
                    if (!alive() || mine != revision) {
                        return;
                    }
                    busy = false;
                    find.setEnabled(true);
                    next.setEnabled(true);
                    // When the response is not accepted as current, the controls are re-enabled
                    // but the list and status are left unchanged.
                    if (!Api.currentResponse(response)) {
                        return;
                    }
                    final var values = gifs.optJSONArray("items");
                    if (values != null) {
                        for (var i = 0; i < values.length(); i++) {
                            final var item = values.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            final var url = item.optString("url");
                            // Invalid URLs and ones already listed are skipped; shown.add returns
                            // false for a duplicate.
                            if (!RichMessage.gifUrl(url) || !shown.add(url)) {
                                continue;
                            }
                            final var row = UiKit.column(activity);
                            final var preview = new NativeImage(activity);
                            preview.palette(colors);
                            preview.setContentDescription("Додати GIF до повідомлення");
                            preview.setOnClickListener(view -> select(url));
                            row.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 130)));
                            preview.load(url);
                            UiKit.add(row, ThemeWidgets.button(activity, colors, "Додати цей GIF", () -> select(url)));
                            UiKit.add(items, row);
                        }
                    }
                    before = gifs.optInt("before");
                    // The older-GIFs button appears only when the server reports more results and
                    // a positive cursor.
                    next.setVisibility(gifs.optBoolean("hasMore") && before > 0 ? View.VISIBLE : View.GONE);
                    // The status depends on everything shown so far, not on this page, so an empty
                    // later page still invites a choice.
                    status.setText(shown.isEmpty()
                            ? "GIF-посилань не знайдено. Можна обрати файл із телефона."
                            : "Оберіть GIF, щоб додати його до чернетки.");
                });
            } catch (final Exception e) {
                activity.runOnUiThread(() -> {
                    if (!alive() || mine != revision) {
                        return;
                    }
                    busy = false;
                    find.setEnabled(true);
                    next.setEnabled(true);
                    // Server errors show their own message; any other failure gets a generic
                    // network hint.
                    status.setText(e instanceof Api.ServerError
                            ? e.getMessage()
                            : "Не вдалося завантажити GIF. Перевірте мережу й повторіть пошук.");
                });
            }
        });
    }
}
