/*
 * A vertical form widget picks files through its Host and records the chosen URIs in a map shared
 * with the caller. The map key is the field name, or indexed keys when the field allows several
 * files. A label lists the chosen display names, and the first file gets a scaled-down image
 * preview. Both are resolved on a background executor and posted back to the UI thread. A revision
 * counter is bumped on every selection and clear, so results from superseded work are discarded.
 * Host.alive gates each callback, and Host.changed fires after the map is edited.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeFileField extends LinearLayout {
    final Activity activity;
    final ThemePalette colors;
    final Host host;
    /**
     * Shared with the caller; this widget only adds or removes keys derived from its own field
     * name.
     */
    final Map<String, Uri> files;
    final String field;
    final String accept;
    final boolean multiple;
    /**
     * optInt yields 0 when maxFiles is missing, and 0 disables the count cap.
     */
    final int limit;
    final TextView label;
    final NativeImage preview;
    int revision;

    interface Host {
        boolean alive();
        void pick(boolean multiple, String accept, Consumer<List<Uri>> callback);
        void changed();
    }

    NativeFileField(Activity activity, ThemePalette colors, Host host, JSONObject field, Map<String, Uri> files) {
        super(activity);
        this.activity = activity;
        this.colors = colors;
        this.host = host;
        this.files = files;
        this.field = field.optString("name");
        accept = field.optString("accept");
        multiple = field.optBoolean("multiple");
        limit = field.optInt("maxFiles");
        setOrientation(VERTICAL);
        // The ternary binds before the concatenation, so the plural suffix is added only to the
        // generic file label, never to the photo label.
        addView(ThemeWidgets.button(
                activity,
                colors,
                accept.startsWith("image") ? "Обрати фото" : "Обрати файл" + (multiple ? "и" : ""),
                () -> host.pick(multiple, accept, this::selected)));
        label = ThemeWidgets.text(activity, colors, "Файл не обрано", 13, false);
        label.setTextColor(colors.muted);
        UiKit.add(this, label);
        preview = new NativeImage(activity);
        preview.palette(colors);
        UiKit.image(preview, colors);
        preview.setVisibility(GONE);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, UiKit.dp(activity, 160)));
        UiKit.add(this, ThemeWidgets.button(activity, colors, "Прибрати обране", () -> {
            if (!host.alive()) {
                return;
            }
            clear();
            label.setText("Файл не обрано");
            preview.setVisibility(GONE);
            preview.cancelLoad();
            // Bumping the revision makes any name or preview load still running for the old
            // selection drop its result.
            revision++;
            host.changed();
        }));
    }

    void clear() {
        // For field "photos[]" the base is "photos", so "photos[]", "photos[0]", "photos[1]" and
        // so on are removed. For "avatar", both "avatar" and any "avatar[..." keys go.
        final var base = field.replace("[]", "");
        files.keySet().removeIf(key -> key.equals(field) || key.startsWith(base + "["));
    }

    void selected(List<Uri> uris) {
        // Rejects a dead host, an empty pick, several files for a single field, or more than a
        // positive limit. The toast is skipped for the first two cases.
        if (!host.alive() || uris.isEmpty() || !multiple && uris.size() > 1
                || limit > 0 && uris.size() > limit) {
            if (host.alive() && !uris.isEmpty()) {
                Toast.makeText(activity, "Оберіть не більше " + (multiple ? limit : 1) + " файлів.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        clear();
        for (var i = 0; i < uris.size(); i++) {
            // With field "photos[]" and three URIs this writes photos[0], photos[1] and photos[2];
            // a single field stores one entry under its own name.
            files.put(multiple ? field.replace("[]", "") + "[" + i + "]" : field, uris.get(i));
        }
        // The map is already updated here, so the host sees the new files before names or preview
        // are resolved.
        host.changed();
        label.setText("Обрано файлів: " + uris.size());
        preview.cancelLoad();
        preview.setVisibility(GONE);
        // Results of an older selection are dropped once the revision moves on.
        final var mine = ++revision;
        final var first = uris.get(0);
        Api.IMAGES.execute(() -> {
            try {
                final var names = new ArrayList<String>();
                for (final var uri : uris) {
                    var name = "Файл";
                    // A null cursor or an empty result keeps the default name; a null column value
                    // is replaced with the default again below.
                    try (var cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            name = cursor.getString(0);
                        }
                    }
                    names.add(Objects.toString(name, "Файл"));
                }
                activity.runOnUiThread(() -> {
                    if (host.alive() && revision == mine) {
                        label.setText(String.join("\n", names));
                    }
                });
                // Only the first URI is previewed, and only when the resolver reports an image/
                // MIME type.
                final var type = activity.getContentResolver().getType(first);
                if (type == null || !type.startsWith("image/")) {
                    return;
                }
                final var bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
                try (var input = activity.getContentResolver().openInputStream(first)) { BitmapFactory.decodeStream(input, null, bounds); }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return;
                }
                // Downsample so the longer side stays within 1024 pixels.
                final var options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // For 4000x3000 the sample size goes 1→2→4: 4000, then 2000, then 1000, which is
                // at most 1024, giving roughly 1000x750.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) {
                    options.inSampleSize *= 2;
                }
                final Bitmap bitmap;
                try (var input = activity.getContentResolver().openInputStream(first)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
                if (bitmap != null) {
                    activity.runOnUiThread(() -> {
                        if (host.alive() && revision == mine) {
                            preview.setVisibility(VISIBLE);
                            preview.showBitmap(bitmap);
                        } else {
                            // A stale bitmap is never shown, so its pixels are released here.
                            bitmap.recycle();
                        }
                    });
                }
            } catch (final Exception e) {
                // Any failure, including during name lookup, replaces the label with an error
                // message, but only for the current selection.
                activity.runOnUiThread(() -> {
                    if (host.alive() && revision == mine) {
                        label.setText("Не вдалося відкрити обраний файл. Оберіть його повторно.");
                    }
                });
            }
        });
    }
}
