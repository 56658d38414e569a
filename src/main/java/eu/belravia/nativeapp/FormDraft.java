/*
 * Keeps a local draft of one form's values under a single preferences key, alongside a status line
 * and draft buttons added to the given layout. The constructor captures the form once as `initial`
 * and `baseline`. When a stored draft exists, it also offers a restore button. `save()` compares
 * each new capture with `baseline` and `lastSaved`: it writes only new differences and removes the
 * stored draft once the fields match `baseline` again. `confirmed()` drops the draft after a
 * submission only if the fields still equal what was sent. Restore and clear set `restoring`
 * around `access.restore`, so any `save()` made meanwhile returns without writing.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// Persists form drafts in the app's encrypted preferences. Saving is synchronous and checked so
// a storage failure is never reported as a saved draft.
final class FormDraft {
    final Activity activity;
    final Access access;
    final String key;
    final JSONObject initial;
    final TextView status;
    final LinearLayout actions;
    /**
     * True only while `access.restore` runs. The catch blocks reset it, because if it stayed true
     * every later `save()` would be skipped.
     */
    boolean restoring;
    /**
     * JSON text of the last draft this instance committed. "" means it has stored nothing since
     * its last removal.
     */
    String lastSaved = "";
    /**
     * JSON text of the values the site holds. A capture equal to it needs no draft.
     */
    String baseline;

    /**
     * Callbacks into the hosting form. `alive()` gates every button action and every save.
     */
    interface Access {
        boolean alive();
        void dialog(AlertDialog dialog);
        JSONObject capture() throws Exception;
        void restore(JSONObject values) throws Exception;
    }

    FormDraft(Activity activity, ThemePalette colors, String key, Access access, LinearLayout box)
            throws Exception {
        this.activity = activity;
        this.access = access;
        this.key = key;
        // Captured before any restore, so `initial` holds the site's values; the clear action
        // restores them.
        this.initial = access.capture();
        this.baseline = initial.toString();
        status = ThemeWidgets.text(activity, colors,
                "Зміни зберігаються як чернетка на цьому телефоні.", 13, false);
        status.setTextColor(colors.muted);
        UiKit.add(box, status);
        actions = UiKit.column(activity);
        UiKit.add(box, actions);
        // A missing key reads as "", so no restore button is shown.
        String stored = Api.prefs.getString(key, "");
        if (!stored.isEmpty()) {
            status.setText("На телефоні є незбережена на сайті чернетка.");
            UiKit.add(actions, ThemeWidgets.button(activity, colors, "Відновити чернетку", () -> {
                if (!access.alive()) return;
                try {
                    // Rereads the key at click time rather than using `stored`, so a draft written
                    // after construction is the one restored. The "values" object matches the
                    // layout `save()` writes.
                    JSONObject data = new JSONObject(Api.decrypt(Api.prefs.getString(key, "")));
                    restoring = true;
                    access.restore(data.getJSONObject("values"));
                    restoring = false;
                    actions.setVisibility(View.GONE);
                    // Writes the restored fields back as the current draft. While `restoring` was
                    // true, saves were suppressed, so `lastSaved` is still stale here.
                    save();
                    status.setText("Чернетку відновлено. Перевірте поля й натисніть збереження.");
                } catch (Exception e) {
                    restoring = false;
                    status.setText("Не вдалося повністю відновити чернетку. Перевірте поля та оберіть файли знову.");
                }
            }));
        }
        UiKit.add(box, ThemeWidgets.button(activity, colors, "Очистити чернетку", () -> {
            AlertDialog dialog = ThemeDialogs.builder(activity, colors)
                    .setMessage("Прибрати місцеву чернетку й повернути дані, отримані із сайта?")
                    .setNegativeButton("Скасувати", null)
                    .setPositiveButton("Очистити", (d, w) -> {
                        if (!access.alive()) return;
                        try {
                            // `commit()` writes synchronously and returns false on failure.
                            // Throwing sends control to the error status before any field is
                            // touched.
                            if (!Api.prefs.edit().remove(key).commit()) throw new Exception();
                            restoring = true;
                            access.restore(initial);
                            restoring = false;
                            // Recaptures the form rather than reusing `initial.toString()`, so
                            // `baseline` reflects what the fields actually hold after restore.
                            baseline = access.capture().toString();
                            lastSaved = "";
                            actions.setVisibility(View.GONE);
                            status.setText("Чернетку очищено.");
                        } catch (Exception e) {
                            restoring = false;
                            status.setText("Не вдалося повністю очистити чернетку.");
                        }
                    }).create();
            access.dialog(dialog);
            dialog.show();
        }));
    }

    /**
     * Returns false only when capture, encryption or the commit fails. For example, with
     * `baseline` {"a":"1"}, typing a=2 commits an encrypted draft and sets `lastSaved`. Typing a=1
     * again matches `baseline`, so the key is removed.
     */
    boolean save() {
        // Reports success while restoring or after the form is gone, so callers don't show an
        // error for a skipped save.
        if (restoring || !access.alive()) return true;
        try {
            String current = access.capture().toString();
            if (current.equals(baseline)) {
                if (!lastSaved.isEmpty()) {
                    if (!Api.prefs.edit().remove(key).commit()) throw new Exception();
                    lastSaved = "";
                    status.setText("Поля відповідають даним сайта.");
                }
                return true;
            }
            // The same values are already stored, so no rewrite is needed.
            if (current.equals(lastSaved)) return true;
            // Over 200,000 characters counts as a failure; the previously stored draft is left in
            // place.
            if (current.length() > 200_000) throw new Exception();
            // Parses `current` again so the values nest as a JSON object, next to a millisecond
            // `savedAt` timestamp.
            String data = Api.encrypt(new JSONObject().put("values", new JSONObject(current))
                    .put("savedAt", System.currentTimeMillis()).toString());
            if (!Api.prefs.edit().putString(key, data).commit()) throw new Exception();
            // Updated only after a successful commit, so a failed write is retried by the next
            // save.
            lastSaved = current;
            status.setText("Чернетка збережена на телефоні.");
            return true;
        } catch (Exception e) {
            status.setText("Не вдалося зберегти чернетку на телефоні.");
            return false;
        }
    }

    String snapshot() {
        // Returns "" when capture fails, and `confirmed()` ignores an empty snapshot.
        try { return access.capture().toString(); } catch (Exception e) { return ""; }
    }

    // Remove only the submitted snapshot. Newer input wins even if the same request succeeds late.
    void confirmed(String submitted) {
        if (!access.alive() || submitted.isEmpty()) return;
        String current = snapshot();
        // The fields changed after the snapshot was sent, so the draft is rewritten with the newer
        // input and `baseline` is left alone.
        if (!current.equals(submitted)) {
            save();
            return;
        }
        // If the removal fails, the status and `baseline` are left as they were.
        if (Api.prefs.edit().remove(key).commit()) {
            // The submitted values become the new reference for later saves.
            baseline = current;
            lastSaved = "";
            status.setText("Збережено на сайті.");
        }
    }
}
