/*
 * Builds and runs a native wall screen: a composer for new posts with an encrypted on-device draft
 * and optional photo, a paged list of post cards, and per-post comment threads with like, reply,
 * edit, delete, report and reaction actions. Every server call goes through request, which runs
 * the Transport on the executor and returns results on the UI thread only while active() still
 * holds. Reads (loadPage, loadComments) and writes (mutate, then runUpload for creations, then
 * dispatchMutation) are serialized by the reading and writing flags, which controls() mirrors into
 * the UI. Counters such as photoSelection, previewVersion, draftRevisions and each Post's revision
 * mark older asynchronous results as stale.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor builds the whole view tree under root and may start the first page load. close()
 * is the teardown step that invalidates pending picks and previews, closes reactions and dismisses
 * dialogs.
 */
final class NativeWallView {
    /**
     * Callbacks into the hosting screen. alive feeds active(). In request, a false from accept
     * stops a reply from reaching this view's success or failure handlers, and a true from failed
     * stops an error from reaching the failure handler.
     */
    interface Host {
        boolean alive();

        boolean accept(JSONObject payload);

        boolean failed(Exception exception);

        void navigate(String route);

        void scrollTo(String anchor);

        void pick(Consumer<Uri> picker);

        View avatar(String path, int id);

        View image(String path);

        void photo(String path);

        void anchor(String anchor, View view);

        void likers(int post);

        /**
         * Hosts that do not override this get a no-op when a comment reaction asks for its likers.
         */
        default void commentLikers(String scope, int target) {}
    }

    /**
     * One blocking round trip for a prepared screen description plus named files. request calls it
     * only from the executor.
     */
    interface Transport { JSONObject request(JSONObject screen, Map<String, Uri> files) throws Exception; }

    final Activity activity;
    final ThemePalette colors;
    final Host host;
    final Transport transport;
    final Executor executor;
    /**
     * Viewer id this view was built for. active() compares it with the stored userId on every
     * check, so switching accounts retires the view.
     */
    final int account;
    /**
     * Profile whose wall is shown. It is 0 when the screen lacks an owner field, and it is also
     * part of the draft prefix and the upload identity.
     */
    final int owner;
    /**
     * Taken from the screen description. url() appends query parameters to it, while focus and
     * wall_comment are parsed from the constructor's route argument instead.
     */
    final String route;
    final String prefix;
    /**
     * Post id from a wall-post-N fragment, or 0. It is sent as the focus parameter on every page
     * load.
     */
    final int focus;
    final int targetComment;
    final LinearLayout root;
    final LinearLayout notice;
    final LinearLayout composer;
    final LinearLayout list;
    final Button refresh;
    final Button more;
    /**
     * Cards by post id in display order. permitted() and the card callbacks compare Post identity
     * with these entries, so a reload that rebuilds a card retires every callback bound to the old
     * one.
     */
    final LinkedHashMap<Integer, Post> posts = new LinkedHashMap<>();
    /**
     * Every open dialog, so close() and hideDenied() can dismiss them all and controls() can
     * disable their positive buttons while a write runs.
     */
    final Set<AlertDialog> dialogs = new HashSet<>();
    /**
     * Status line of each open editor dialog. message() copies every page notice into these lines.
     */
    final Map<AlertDialog, TextView> dialogStatus = new HashMap<>();
    // Counts draft writes per key so a finished send can tell whether the
    // draft was changed while the request was in flight.
    final Map<String, Integer> draftRevisions = new HashMap<>();
    EditText body;
    /**
     * Uri of the photo attached to the composer draft, or null. It is restored from the draft on
     * startup.
     */
    Uri selectedImage;
    /**
     * Paging cursor from the last page's next_before, sent as before when appending.
     */
    int before;
    /**
     * Incremented on every photo pick and by close(). A pick callback proceeds only while its
     * captured number is still current.
     */
    int photoSelection;
    /**
     * Incremented before each preview decode and by close(). A decoded bitmap is shown only if its
     * captured number is still current.
     */
    int previewVersion;
    TextView fileLabel;
    NativeImage preview;
    /**
     * reading and writing let only one server read or write run at a time. selectingPhoto blocks
     * composer photo actions during a copy. reliableWrites, modern and canPublish are set by
     * permissions(). revoked is set by hideDenied() and cleared by a successful page load.
     */
    boolean closed, reading, writing, selectingPhoto, reliableWrites, modern, canPublish, revoked;
    // Focusing a post is a one-off route action; later reloads must not
    // scroll the wall back to it.
    boolean focused;

    NativeWallView(Activity activity, ThemePalette colors, Host host, JSONObject screen, int account, String route) {
        // Default transport and executor come from Api.
        this(activity, colors, host, screen, account, route, Api::request, Api.IO);
    }

    NativeWallView(Activity activity, ThemePalette colors, Host host, JSONObject screen, int account,
                   String route, Transport transport, Executor executor) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
        this.account = account;
        // optInt yields 0 when owner is absent, which also lands in the draft prefix.
        owner = screen.optInt("owner");
        this.route = screen.optString("route");
        this.transport = transport;
        this.executor = executor;
        // Namespace drafts by the logged-in viewer and by the profile they are writing on.
        prefix = "wall:" + account + ":" + owner + ":";

        // This parses the route argument, not the field assigned above from the screen.
        Uri parsed = Uri.parse(route);
        int parsedFocus = 0;
        int parsedComment = 0;
        try {
            String fragment = parsed.getFragment();
            // Example: the fragment wall-post-42 gives focus 42. The fragment wall-post-abc fails
            // the pattern and leaves focus at 0.
            if (fragment != null && fragment.matches("wall-post-[0-9]+")) {
                parsedFocus = Integer.parseInt(fragment.substring("wall-post-".length()));
            }
            // A missing wall_comment becomes "0". Both parses share one try, so an oversized focus
            // number also skips the comment parameter and leaves it at 0.
            parsedComment = Integer.parseInt(Objects.toString(parsed.getQueryParameter("wall_comment"), "0"));
        } catch (NumberFormatException ignored) {
            // Oversized or malformed values fall back to the ordinary wall.
        }
        focus = parsedFocus;
        targetComment = parsedComment;

        // Keep the dynamic page state in subviews so paging can clear the
        // post list without removing the wall's own controls.
        root = UiKit.column(activity);
        notice = UiKit.column(activity);
        composer = ThemeWidgets.card(activity, colors);
        list = UiKit.column(activity);

        add(root, text("Публікації", 24, true));
        refresh = button("Оновити стіну", () -> loadPage(false));
        add(root, refresh);
        add(root, notice);
        add(root, composer);
        composer.setVisibility(View.GONE);
        add(root, list);
        more = button("Попередні дописи", () -> loadPage(true));
        add(root, more);
        more.setVisibility(View.GONE);

        // The composer's contents are built only here. Later permission changes only toggle its
        // visibility, and a disabled wall never gets a composer or a page load.
        if (screen.optBoolean("enabled") && account > 0) {
            createComposer();
            loadPage(false);
        } else {
            // Disabled wall or no logged-in viewer: offer the login screen.
            refresh.setVisibility(View.GONE);
            message("Увійдіть до акаунту, щоб переглянути публікації.");
            add(notice, button("Увійти", () -> host.navigate("/?p=login")));
        }
    }

    void add(LinearLayout parent, View child) { UiKit.add(parent, child); }
    int dp(int value) { return UiKit.dp(activity, value); }

    TextView text(String value, int size, boolean bold) { return ThemeWidgets.text(activity, colors, value, size, bold); }

    Button button(String label, Runnable action) {
        // Clicks are ignored once the page or viewer is no longer current.
        return ThemeWidgets.button(activity, colors, label,
                () -> { if (active()) action.run(); });
    }

    /**
     * Replaces the page notice with one muted line. An empty value still leaves an empty line in
     * the notice.
     */
    void message(String value) {
        // Open dialogs show the same status as the page notice.
        for (TextView status : dialogStatus.values()) status.setText(value);
        notice.removeAllViews();
        TextView status = text(value, 14, false);
        status.setTextColor(colors.muted);
        add(notice, status);
    }

    /**
     * Called before and after each asynchronous step. A missing Api.prefs counts as inactive.
     */
    boolean active() {
        // A late reply must never publish or repaint UI after the view was
        // closed or the logged-in account changed.
        return !closed && host.alive() && Api.prefs != null
                && account == Api.prefs.getInt("userId", 0);
    }

    /**
     * closed is never reset, so after this call every queued callback that checks active() becomes
     * a no-op.
     */
    void close() {
        closed = true;
        // Make any pending photo selection or preview decode obsolete.
        photoSelection++;
        previewVersion++;
        if (preview != null) preview.cancelLoad();
        for (Post item : posts.values()) item.closeReactions();
        // Iterate over a copy because each dialog's dismiss listener removes it from dialogs.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * A missing key, a decryption failure or bad JSON each give an empty object, so callers read
     * empty strings through optString.
     */
    JSONObject draft(String key) {
        try {
            String saved = Api.prefs.getString(prefix + key, "");
            return saved.isEmpty() ? new JSONObject() : new JSONObject(Api.decrypt(saved));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Returns true only when the write was committed. On any failure the user sees a message and
     * callers must keep their previous state.
     */
    boolean save(String key, String text, String image) {
        // Every write bumps the key's revision so an in-flight send can detect
        // a newer draft before clearing it.
        if (!active()) return false;
        draftRevisions.put(prefix + key,
                draftRevisions.getOrDefault(prefix + key, 0) + 1);
        try {
            // An all-empty draft deletes the key instead of storing empty fields. That is why
            // editor() later falls back to the current text when no body was saved.
            boolean written = text.isEmpty() && image.isEmpty()
                    ? Api.prefs.edit().remove(prefix + key).commit()
                    : Api.prefs.edit().putString(prefix + key, Api.encrypt(
                            new JSONObject().put("body", text).put("image", image).toString())).commit();
            if (written) return true;
            // A commit() that returns false is sent into the same catch as an encryption or JSON
            // error, so every failure shows one message.
            throw new java.io.IOException();
        } catch (Exception ignored) {
            message("Не вдалося зберегти чернетку на пристрої. Залиште цей екран відкритим.");
            return false;
        }
    }
    /**
     * Uses apply(), so the removal is written asynchronously. Unlike save, it does not bump the
     * key's revision.
     */
    void erase(String key) { if (active()) Api.prefs.edit().remove(prefix + key).apply(); }

    /**
     * Multi-line capitalized field showing 3 to 8 lines. The filter enforces maximum as the input
     * arrives, separately from length() at submit time.
     */
    EditText input(String hint, int maximum) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(3);
        input.setMaxLines(8);
        // Shared hard text bound before the value can be saved or uploaded.
        input.setFilters(new InputFilter[]{new NativeMailTextFilter(maximum)});
        ThemeWidgets.input(input, colors);
        return input;
    }

    /**
     * Fires on every change, including programmatic setText. Clearing body after a send therefore
     * runs saveComposer too, and that bumps the publish revision.
     */
    void watch(EditText input, Runnable change) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence ignored, int start, int before, int count) { change.run(); }
            @Override public void afterTextChanged(Editable ignored) {}
        });
    }

    /**
     * Persists the current text and attached photo under the publish key on each keystroke.
     */
    void saveComposer() {
        save("publish", body.getText().toString(),
                selectedImage == null ? "" : selectedImage.toString());
    }

    void createComposer() {
        add(composer, text(owner == account ? "Що у вас нового?" : "Написати на стіні", 18, true));
        // Restores text and photo Uri from the encrypted publish draft, if one exists.
        JSONObject saved = draft("publish");
        body = input("Текст публікації", 5000);
        body.setText(saved.optString("body"));
        String image = saved.optString("image");
        if (!image.isEmpty()) selectedImage = Uri.parse(image);
        // The watcher is attached after the restore, so filling the field from the draft does not
        // write the draft back.
        watch(body, this::saveComposer);
        add(composer, body);

        preview = new NativeImage(activity);
        // Theme the preview with the active palette.
        preview.palette(colors);
        UiKit.image(preview, colors);
        // The preview spans the card width at a fixed 150dp height. updateFileLabel() hides it
        // when no photo is attached.
        composer.addView(preview, new LinearLayout.LayoutParams(-1, dp(150)));
        fileLabel = text("", 13, false);
        fileLabel.setTextColor(colors.muted);
        add(composer, fileLabel);
        updateFileLabel();

        add(composer, button("Додати фото", () -> {
            // Saving a picked photo is asynchronous; ignore taps until it ends.
            if (writing || selectingPhoto) return;
            // Each tap takes a new number. A later tap or close() makes this one stale.
            int selection = ++photoSelection;
            host.pick(picked -> {
                // Only the latest selection for the current viewer counts.
                if (!active() || selection != photoSelection || picked == null) return;
                selectingPhoto = true;
                message("Зберігаю фото чернетки…");
                // The copy runs on the executor. The outcome is applied on the UI thread, where
                // the staleness check is repeated.
                executor.execute(() -> {
                    // Stays null if select throws before returning a copy.
                    Uri photo = null;
                    try {
                        // Copy the picked photo into the private draft
                        // namespace before replacing any previous attachment.
                        photo = NativeWallDraftPhoto.select(activity, picked, account, owner,
                                () -> active() && selection == photoSelection);
                        Uri accepted = photo;
                        activity.runOnUiThread(() -> {
                            selectingPhoto = false;
                            // The copy finished, but the view is gone or another selection
                            // started, so the new file is discarded and the draft is left alone.
                            if (!active() || selection != photoSelection) {
                                NativeWallDraftPhoto.remove(accepted);
                                return;
                            }
                            // Keep the previous photo if the new draft cannot be
                            // saved; delete it only after the new one is stored.
                            Uri previous = selectedImage;
                            // If the draft write fails, the new copy is removed and the old photo
                            // stays attached.
                            if (save("publish", body.getText().toString(), accepted.toString())) {
                                selectedImage = accepted;
                                NativeWallDraftPhoto.remove(previous);
                                updateFileLabel();
                                message("Фото збережено в чернетці.");
                            } else NativeWallDraftPhoto.remove(accepted);
                        });
                    } catch (Exception error) {
                        // Runs on the worker thread before reporting. If select itself threw,
                        // photo is still null.
                        NativeWallDraftPhoto.remove(photo);
                        activity.runOnUiThread(() -> {
                            // A stale failure is not shown, so it cannot overwrite the status of a
                            // newer selection.
                            if (active() && selection == photoSelection) {
                                selectingPhoto = false;
                                message(error.getMessage() == null
                                        ? "Не вдалося зберегти фото. Попереднє фото залишилося."
                                        : error.getMessage());
                            }
                        });
                    }
                });
            });
        }));
        add(composer, button("Прибрати фото", () -> {
            if (writing || selectingPhoto) return;
            // Delete the old file only after the draft change is saved.
            Uri previous = selectedImage;
            // Clears only the image field and keeps the text, and does so before the old file is
            // removed.
            if (save("publish", body.getText().toString(), "")) {
                selectedImage = null;
                NativeWallDraftPhoto.remove(previous);
                updateFileLabel();
            }
        }));
        add(composer, button("Очистити чернетку", () -> {
            if (writing || selectingPhoto) return;
            AlertDialog dialog = ThemeDialogs.builder(activity, colors)
                    .setMessage("Прибрати текст і фото з чернетки? Надіслані дописи залишаться на стіні.")
                    .setNegativeButton("Скасувати", null)
                    .setPositiveButton("Очистити", (ignored, which) -> {
                        // Rechecked inside the dialog because a send or photo copy may have
                        // started while it was open.
                        if (!active() || writing || selectingPhoto) return;
                        // One commit removes both the draft and its pending
                        // send request; on failure the draft stays intact.
                        if (!Api.prefs.edit()
                                .remove(prefix + "publish")
                                .remove(prefix + "request:publish:0:")
                                .commit()) {
                            message("Не вдалося очистити чернетку.");
                            return;
                        }
                        NativeWallDraftPhoto.remove(selectedImage);
                        // This setText fires the watcher, which saves a draft that still names the
                        // old photo. erase below removes that entry again after selectedImage is
                        // cleared.
                        body.setText("");
                        selectedImage = null;
                        erase("publish");
                        updateFileLabel();
                    })
                    .create();
            dialogs.add(dialog);
            dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
            dialog.show();
        }));

        Button send = button("Опублікувати", () -> {
            // A picked file may still be copying on the background thread.
            if (selectingPhoto) {
                message("Дочекайтеся збереження фото.");
                return;
            }
            // Trimmed text must be 2 to 5000 code points. For example, a single letter plus spaces
            // is rejected with a field error.
            String text = body.getText().toString().trim();
            if (!length(text, 2, 5000)) {
                body.setError("Від 2 до 5000 символів");
                return;
            }
            Map<String, Uri> files = new HashMap<>();
            // The server receives the photo under the part name post_image.
            if (selectedImage != null) files.put("post_image", selectedImage);
            // Success clears both the visible composer and its encrypted draft.
            mutate("publish", 0, fields("body", text), files, () -> {
                // As with clearing, setText here triggers a draft save with the old photo, and
                // erase removes it once selectedImage is null.
                NativeWallDraftPhoto.remove(selectedImage);
                body.setText("");
                selectedImage = null;
                erase("publish");
                updateFileLabel();
            });
        });
        // The publish action is the filled primary button.
        ThemeWidgets.styleButton(send, colors, true);
        add(composer, send);
        add(composer, button("Створити подію", () -> host.navigate("/?p=events&create=1")));
    }

    /**
     * Resets the label and preview for the current selectedImage and starts an asynchronous decode
     * when a photo is attached.
     */
    void updateFileLabel() {
        fileLabel.setText(selectedImage == null ? "Фото не обрано" : "Фото додано до чернетки");
        // Taken before cancelling, so a decode from an earlier call can no longer pass the version
        // check.
        int mine = ++previewVersion;
        // Cancel any earlier load before reusing the preview view.
        preview.cancelLoad();
        preview.setVisibility(selectedImage == null ? View.GONE : View.VISIBLE);
        if (selectedImage == null) return;

        // Decode off the UI thread. Replacing or clearing the draft while this
        // read is in flight makes the result obsolete.
        Uri selected = selectedImage;
        Api.IMAGES.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream first = NativeWallDraftPhoto.open(activity, selected)) {
                    // The first pass reads only the dimensions. The stream is consumed, so a
                    // second stream is opened for the real decode.
                    BitmapFactory.decodeStream(first, null, bounds);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new java.io.IOException("Фото недоступне");
                }

                // Power-of-two subsampling down to at most 1024 px on the long side.
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = 1;
                // Example: 4000×3000 gives 4000/1, then 4000/2 = 2000, both above 1024, and then
                // 4000/4 = 1000, so inSampleSize ends at 4.
                while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1024) {
                    bounds.inSampleSize *= 2;
                }
                Bitmap bitmap;
                try (InputStream second = NativeWallDraftPhoto.open(activity, selected)) {
                    bitmap = BitmapFactory.decodeStream(second, null, bounds);
                }
                if (bitmap == null) throw new java.io.IOException("Фото недоступне");

                activity.runOnUiThread(() -> {
                    // A stale or unneeded bitmap is recycled right away instead of being kept.
                    if (active() && mine == previewVersion) preview.showBitmap(bitmap);
                    else bitmap.recycle();
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (active() && mine == previewVersion) {
                        // Only the label changes. The attachment stays in the draft so the user
                        // can pick again or remove it.
                        fileLabel.setText("Фото недоступне. Оберіть його ще раз або приберіть.");
                    }
                });
            }
        });
    }

    /**
     * Counts Unicode code points instead of chars. A letter followed by an emoji counts as 2 even
     * though length() is 3.
     */
    static boolean length(String value, int minimum, int maximum) {
        int count = value.codePointCount(0, value.length());
        return count >= minimum && count <= maximum;
    }

    /**
     * Takes name and value pairs, so fields("a", "1", "b") yields only the a entry because a
     * trailing odd name is dropped.
     */
    static JSONArray fields(String... values) {
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) {
                result.put(new JSONObject().put("name", values[i]).put("value", values[i + 1]));
            }
        } catch (org.json.JSONException ignored) {
            // All keys/values are supplied as strings by this local builder.
        }
        return result;
    }

    /**
     * Example: url("before", "0", "focus", "7") on route /?p=wall gives /?p=wall&before=0&focus=7,
     * and the builder encodes each value.
     */
    String url(String... query) {
        Uri.Builder builder = Uri.parse(route).buildUpon();
        for (int i = 0; i + 1 < query.length; i += 2) builder.appendQueryParameter(query[i], query[i + 1]);
        return builder.build().toString();
    }

    void request(String path, JSONArray values, Map<String, Uri> files,
                 Consumer<JSONObject> success,
                 Consumer<Exception> failure) {
        request(path, values, files, success, failure, () -> {});
    }

    /**
     * finished runs exactly once, after the transport call or right after a setup failure. It runs
     * on the worker thread, or on the calling thread if setup failed.
     */
    void request(String path, JSONArray values, Map<String, Uri> files,
                 Consumer<JSONObject> success,
                 Consumer<Exception> failure, Runnable finished) {
        try {
            JSONObject screen = Api.screen(path);
            // Bind the request to the account it was prepared for.
            screen.put("expectedAccount", account);
            // Reads pass null and are sent without method or fields. Writes become a post with the
            // given fields.
            if (values != null) screen.put("method", "post").put("fields", values);
            executor.execute(() -> {
                try {
                    // Skips the network call if the view was retired while queued. The finally
                    // block still runs finished.
                    if (!active()) return;
                    JSONObject payload = transport.request(screen, files);
                    activity.runOnUiThread(() -> {
                        // active() is checked again after host.accept returns, so the success or
                        // failure handlers run only if the view is still current after the host
                        // sees the payload.
                        if (!active() || !host.accept(payload) || !active()) return;
                        JSONObject response = payload.optJSONObject("payload");
                        // A reply without ok true becomes a ServerError carrying the whole
                        // payload, and the failure handler receives it.
                        if (response != null && response.optBoolean("ok")) success.accept(response);
                        else failure.accept(new Api.ServerError(
                                "Сервер не повернув дані стіни. Перевірте оновлення сайту.", payload));
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        // The error reaches the failure handler only if the host did not claim it
                        // and the view is still active.
                        if (active() && !host.failed(error) && active()) failure.accept(error);
                    });
                } finally {
                    // Release staged files once the transport call is over.
                    finished.run();
                }
            });
        } catch (Exception error) {
            // The worker never ran, so clean up here.
            finished.run();
            // Here the failure handler runs synchronously on the caller's thread, before request
            // returns.
            failure.accept(error);
        }
    }

    /**
     * Reads the HTTP status that the ServerError's response carries under _httpStatus. A response
     * without it reads as 0 and is not treated as denied.
     */
    static boolean denied(Exception error) {
        // HTTP 400, 403 and 404 mean the wall or the target is no longer
        // available to this viewer.
        if (!(error instanceof Api.ServerError)) return false;
        JSONObject payload = ((Api.ServerError) error).response;
        int status = payload == null ? 0 : payload.optInt("_httpStatus");
        return status == 400 || status == 403 || status == 404;
    }

    /**
     * Clears every post, hides the composer and paging, and dismisses dialogs, but only for denied
     * errors. Other errors leave the wall as it is.
     */
    void hideDenied(Exception error) {
        if (!denied(error)) return;
        // Stays revoked until a successful page load.
        revoked = true;
        canPublish = false;
        for (Post post : posts.values()) {
            post.closeReactions();
            post.commentRows.clear();
            // Raising the revision makes any comment load already in flight for this card drop its
            // result.
            post.revision++;
        }
        posts.clear();
        list.removeAllViews();
        composer.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
    }

    /**
     * Server errors show their own message. Any other failure means the outcome is unknown, so the
     * text tells the user the draft was kept.
     */
    String error(Exception error) {
        return error instanceof Api.ServerError ? error.getMessage()
                : "Немає підтвердження від сервера. Чернетку збережено. "
                + "Повторне надсилання допису або коментаря використовує той самий ключ; "
                + "інші дії спершу перевірте на стіні.";
    }

    /**
     * Refresh and paging are off during any read or write. The composer and the dialog inputs are
     * off only during writes.
     */
    void controls() {
        refresh.setEnabled(!reading && !writing);
        more.setEnabled(!reading && !writing);
        setEnabled(composer, !writing);
        for (AlertDialog dialog : dialogs) {
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!writing);
            }
            // android.R.id.custom is the frame that holds the view passed to setView, which is the
            // editor's content column here.
            View body = dialog.findViewById(android.R.id.custom);
            if (body != null) setEnabled(body, !writing);
        }
    }

    /**
     * Recursive, so every nested button and field in the subtree follows the parent's state.
     */
    void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * Called on every successful page load and write response, so permissions follow the latest
     * server snapshot.
     */
    void permissions(JSONObject payload) {
        // request_keys marks a server that echoes creation request ids. Without it, mutate refuses
        // to publish or comment.
        reliableWrites = payload.optBoolean("request_keys");
        // Legacy servers omit these fields and therefore stay read-only. Modern
        // screens always report whether the owner allows publishing.
        modern = payload.has("can_publish") && payload.has("has_more");
        canPublish = modern && payload.optBoolean("can_publish");
        composer.setVisibility(canPublish ? View.VISIBLE : View.GONE);
    }

    /**
     * append=false reloads from the newest page. append=true continues from the before cursor.
     */
    void loadPage(boolean append) {
        if (reading || writing || !active()) return;
        reading = true;
        controls();
        message("Завантаження публікацій…");
        // A fresh load always sends before=0. The focus value goes with every page, so the server
        // can include the focused post.
        request(url("before", String.valueOf(append ? before : 0), "focus", String.valueOf(focus)),
                null, Collections.emptyMap(), response -> {
            reading = false;
            // A fresh permission snapshot lifts an earlier revocation.
            revoked = false;
            controls();
            // Apply permissions before any post action can be tapped.
            permissions(response);
            // Appending keeps the existing cards. A fresh load closes their reactions before
            // dropping them.
            if (!append) {
                for (Post old : posts.values()) old.closeReactions();
                posts.clear();
                list.removeAllViews();
            }
            JSONArray values = response.optJSONArray("posts");
            // Cards are appended in server order. Entries that are not objects or have a
            // non-positive id are skipped.
            if (values != null) for (int i = 0; i < values.length(); i++) {
                JSONObject post = values.optJSONObject(i);
                // Never create duplicate cards for an ID seen on an earlier page.
                if (post == null || post.optInt("id") <= 0
                        || posts.containsKey(post.optInt("id"))) continue;
                Post item = new Post(post);
                posts.put(item.id, item);
                add(list, item.card);
            }
            // The More button appears only if the server reports more posts and gives a positive
            // cursor. has_more with next_before 0 hides it.
            before = response.optInt("next_before");
            more.setVisibility(response.optBoolean("has_more") && before > 0
                    ? View.VISIBLE : View.GONE);
            // With posts present and publishing allowed, the notice is reset to an empty line.
            message(!modern
                    ? "На сайті потрібне оновлення профілю PROFILE-MAIL-FIX: воно додає права дій і довантаження. Наразі доступний перегляд дописів."
                    : posts.isEmpty() ? "Публікацій поки немає."
                    : canPublish ? "" : "Власник обмежив публікації на своїй стіні.");
            // The focused post from the route is a one-time target.
            if (!focused && focus > 0 && posts.containsKey(focus)) {
                focused = true;
                Post target = posts.get(focus);
                host.scrollTo("wall-post-" + focus);
                // A wall_comment target opens this post's comments and asks the server to include
                // that comment.
                if (targetComment > 0) target.openComments(targetComment);
            }
        }, error -> {
            reading = false;
            controls();
            // Hide the wall if the server denied access.
            hideDenied(error);
            message(error(error));
        });
    }

    /**
     * Returns the value of the first field with this name, or an empty string when there is none.
     */
    static String fieldValue(JSONArray values, String name) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item != null && item.optString("name").equals(name)) return item.optString("value");
        }
        return "";
    }

    /**
     * Write entry point. clearedDraft runs only after a confirmed success. For a create it is
     * skipped if the draft changed while the request was in flight.
     */
    void mutate(String action, int post, JSONArray values, Map<String, Uri> files,
                Runnable clearedDraft) {
        // revoked blocks writes until a successful reload restores permissions.
        if (reading || writing || revoked || !active()) {
            Toast.makeText(activity, "Дочекайтеся завершення поточної дії.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Creating posts or comments needs server support for request keys,
        // which protect against duplicate sends.
        boolean create = action.equals("publish") || action.equals("comment");
        if (create && !reliableWrites) {
            message("Спочатку оновіть файли стіни на сайті: потрібен захист від повторного надсилання.");
            return;
        }
        // Freeze the submitted fields and files so later UI edits cannot
        // change what this request sends.
        final JSONArray sentFields;
        // A JSON round trip makes a deep copy, so later changes to values cannot reach the sent
        // fields.
        try { sentFields = new JSONArray(values.toString()); }
        catch (org.json.JSONException invalid) {
            message("Некоректні дані публікації.");
            return;
        }
        // A sorted copy of the files, which keeps the part order stable regardless of how the
        // caller built its map.
        final Map<String, Uri> sentFiles = new TreeMap<>(files);

        // Key of the draft this action was written in.
        String draft = prefix + (action.equals("publish")
                ? "publish"
                : action + ":" + post + ":" + fieldValue(sentFields, "comment_id")
                        + ":" + fieldValue(sentFields, "parent_id"));
        // Raw encrypted string at send time. dispatchMutation compares it with the stored value to
        // detect a newer draft.
        String originalDraft = Api.prefs.getString(draft, "");
        int sentDraftRevision = draftRevisions.getOrDefault(draft, 0);
        writing = true;
        controls();
        message("Виконую дію…");
        // Edits, deletes, likes and reports skip staging and request ids and go straight to the
        // server with an empty request id.
        if (!create) {
            dispatchMutation(action, post, sentFields, sentFiles, clearedDraft, "", draft,
                    originalDraft, sentDraftRevision, () -> {});
            return;
        }

        // Local copying is blocking and may read large streams; keep it off
        // the UI thread.
        executor.execute(() -> {
            WallUpload snapshot = null;
            try {
                // Copies the files locally so the upload reads a fixed snapshot. active() is
                // passed so the copy can stop once the view is retired.
                snapshot = WallUpload.copy(activity, sentFiles, this::active);
                // A sorted map of owner, action, post and every sent field. Together with the
                // staged files it feeds the fingerprint that identifies this exact payload.
                Map<String, String> identity = new TreeMap<>();
                identity.put("owner", String.valueOf(owner));
                identity.put("wall_action", action);
                identity.put("post_id", String.valueOf(post));
                for (int i = 0; i < sentFields.length(); i++) {
                    JSONObject field = sentFields.optJSONObject(i);
                    if (field != null) identity.put(field.optString("name"),
                            field.optString("value"));
                }
                String fingerprint = GroupRequest.fingerprint(activity, identity, snapshot.files);
                // Continues on the UI thread with the staged snapshot, the fingerprint and the
                // draft snapshot taken above.
                activity.runOnUiThread(new NativeWallViewUploadTask(this, snapshot, action, post,
                        sentFields, fingerprint, clearedDraft, draft, originalDraft, sentDraftRevision));
            } catch (Exception error) {
                // The staged copy is closed here because no request will own it.
                if (snapshot != null) snapshot.close();
                activity.runOnUiThread(() -> {
                    if (!active()) return;
                    writing = false;
                    controls();
                    message(error.getMessage() == null
                            ? "Не вдалося підготувати фото. Чернетку збережено."
                            : error.getMessage());
                });
            }
        });
    }

    /**
     * Sends one write and reconciles the response with the local cards. finished releases the
     * staged upload when the transport call ends.
     */
    void dispatchMutation(String action, int post, JSONArray sentFields,
                          Map<String, Uri> sentFiles, Runnable clearedDraft,
                          String requestId, String draft, String originalDraft,
                          int sentDraftRevision,
                          Runnable finished) {
        // Creation requests carry a request id that the server must echo.
        boolean create = action.equals("publish") || action.equals("comment");
        // Must match the retry key built in runUpload, so the confirmation below finds the entry
        // that prepare stored.
        String sendDraft = prefix + "request:" + action + ":" + post
                + ":" + fieldValue(sentFields, "parent_id");

        // csrf, wall_action and post_id come first, then the frozen fields. Creations also append
        // the request id and the sending account.
        JSONArray values = fields("csrf", Api.prefs.getString("csrf", ""),
                "wall_action", action, "post_id", String.valueOf(post));
        for (int i = 0; i < sentFields.length(); i++) values.put(sentFields.opt(i));
        if (create) {
            values.put(fields("wall_request_id", requestId).opt(0));
            values.put(fields("wall_request_account", String.valueOf(account)).opt(0));
        }
        // Ask the server to focus the acted-on post.
        request(url("focus", String.valueOf(post)), values, sentFiles, response -> {
            // Success without a matching key cannot prove idempotent creation.
            // Keep the encrypted request; retrying still sends the same key.
            if (create && !requestId.equals(response.optString("request_id"))) {
                writing = false;
                controls();
                message("Сервер не підтвердив ключ надсилання. Чернетку збережено; "
                        + "повтор використовує той самий ключ.");
                return;
            }
            // A newer edit means this successful send must not erase either
            // the UI field or the encrypted draft.
            boolean preserveNewerDraft = sentDraftRevision
                    != draftRevisions.getOrDefault(draft, 0)
                    || !originalDraft.equals(Api.prefs.getString(draft, ""));
            // Confirm the pending send; the draft is consumed with it only if
            // it is unchanged.
            if (create && !PendingSend.confirmed(sendDraft, requestId,
                    preserveNewerDraft ? new String[0] : new String[]{draft})) {
                writing = false;
                controls();
                message("Дію збережено на сервері, але чернетку не вдалося оновити. "
                        + "Повтор використовує той самий ключ.");
                return;
            }
            writing = false;
            controls();
            // Permissions can change with any write, for example when the owner restricts
            // publishing.
            permissions(response);

            // Keep a draft that was changed while the request was in flight.
            if (!create || !preserveNewerDraft) clearedDraft.run();
            // A deletion removes the card and its reactions without reloading the page.
            int deletedPost = response.optInt("deleted_post_id");
            if (deletedPost > 0) {
                Post deleted = posts.remove(deletedPost);
                if (deleted != null) {
                    deleted.closeReactions();
                    list.removeView(deleted.card);
                }
            }
            // Defaults to the acted-on post. A publish sends post 0, so the new card is found only
            // through changed_post_id.
            int changedPost = response.optInt("changed_post_id", post);
            JSONArray returnedPosts = response.optJSONArray("posts");
            if (returnedPosts != null) for (int i = 0; i < returnedPosts.length(); i++) {
                JSONObject returned = returnedPosts.optJSONObject(i);
                if (returned == null || returned.optInt("id") != changedPost) continue;
                Post current = posts.get(changedPost);
                if (current == null) {
                    // Insert a newly created post right after the pinned ones.
                    Post created = new Post(returned);
                    posts.put(changedPost, created);
                    // Example: with two pinned cards followed by unpinned ones, the loop stops at
                    // the third child, so the new card goes at index 2.
                    int insertAt = 0;
                    for (int child = 0; child < list.getChildCount(); child++) {
                        View childView = list.getChildAt(child);
                        boolean pinned = false;
                        for (Post visible : posts.values()) {
                            if (visible.card == childView) {
                                pinned = visible.data.optBoolean("pinned")
                                        || visible.data.optInt("pinned") == 1;
                            }
                        }
                        if (!pinned) break;
                        insertAt = child + 1;
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                    lp.topMargin = dp(7);
                    lp.bottomMargin = dp(7);
                    list.addView(created.card, insertAt, lp);
                    host.scrollTo("wall-post-" + changedPost);
                    continue;
                }
                // Replaces the card's data and rebuilds it. An open comment section is reloaded so
                // its rows match the new post.
                current.data = returned;
                current.render();
                if (current.open) {
                    // The bumped revision drops any comment load still running, and clearing
                    // commentBusy lets the fresh load start.
                    current.revision++;
                    current.commentBusy = false;
                    current.loadComments(false, 0);
                }
            }
            message(create && preserveNewerDraft
                    ? "Дію збережено. Нова чернетка залишилася на екрані."
                    : action.equals("report") ? "Скаргу передано модератору."
                    : action.startsWith("delete") ? "Видалено." : action.equals("like")
                    ? "Вподобання оновлено." : "Зміни збережено.");
        }, error -> {
            writing = false;
            controls();
            // Apply a server denial before showing the failure text.
            hideDenied(error);
            message(error(error));
        }, finished);
    }

    /**
     * Opens an editing dialog whose text is drafted under its own key. The send goes through
     * mutate, and the dialog stays open until success.
     */
    void editor(String title, String action, int post, int comment, int parentComment,
                String currentText, int minimum, int maximum) {
        // Without captured objects this only checks the current state. The click handler checks
        // again against the captures.
        if (!permitted(action, post, comment, parentComment, null, null)) return;
        if (writing) {
            Toast.makeText(activity, "Дочекайтеся завершення поточної дії.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bind the dialog to the card and comment object visible now, so a
        // refresh cannot redirect a stale edit to another target.
        Post capturedPost = posts.get(post);
        // Captures the comment being edited, or the parent when replying. It is null for
        // post-level actions because commentRows has no entry 0.
        JSONObject capturedComment = capturedPost == null ? null
                : capturedPost.commentRows.get(comment > 0 ? comment : parentComment);
        // Matches the key mutate derives from comment_id and parent_id, for example comment:5:0:12
        // for a reply to comment 12 on post 5.
        String key = action + ":" + post + ":" + comment + ":" + parentComment;
        JSONObject draft = draft(key);
        LinearLayout content = UiKit.column(activity);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        EditText input = input(title, maximum);
        // A saved body wins even if empty is impossible. save deletes all-empty drafts, so a
        // cleared field later shows currentText again.
        input.setText(draft.has("body") ? draft.optString("body") : currentText);
        add(content, input);
        TextView status = text("", 13, false);
        add(content, status);
        // Every keystroke is written to the encrypted draft without an image.
        watch(input, () -> save(key, input.getText().toString(), ""));

        AlertDialog dialog = ThemeDialogs.builder(activity, colors)
                .setTitle(title)
                .setView(content)
                .setNegativeButton("Закрити", null)
                .setPositiveButton(action.equals("report") ? "Надіслати скаргу" : "Зберегти", null)
                .create();
        dialogs.add(dialog);
        dialogStatus.put(dialog, status);
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            dialogStatus.remove(dialog);
        });
        // Dialog buttons exist only after show(), so the positive click handler is wired from the
        // show listener.
        dialog.setOnShowListener(new NativeWallViewShowListener(this, dialog, action, post, comment,
                parentComment, capturedPost, capturedComment, status, input, minimum, maximum, key));
        dialog.show();
    }

    /**
     * UI-thread step after the staged copy is ready: stores the request id for this payload, then
     * sends it. Nothing is sent if the view is gone or the id cannot be stored.
     */
    static void runUpload(NativeWallView view, WallUpload ready, String action, int post,
                          JSONArray sentFields, String fingerprint, Runnable clearedDraft,
                          String draft, String originalDraft, int sentDraftRevision) {
        // The staged copy must not be orphaned on logout/switch.
        if (!view.active()) {
            ready.close();
            return;
        }
        // The fingerprint ties the request id to this exact payload.
        String retryDraft = view.prefix + "request:" + action + ":" + post
                + ":" + fieldValue(sentFields, "parent_id");
        try {
            // If storing the id fails, nothing is sent, the staged copy is closed and the write
            // lock is released.
            String nonce = PendingSend.prepare(retryDraft, fingerprint);
            view.dispatchMutation(action, post, sentFields, ready.files, clearedDraft,
                    nonce, draft, originalDraft, sentDraftRevision, ready::close);
        } catch (Exception ignored) {
            ready.close();
            view.writing = false;
            view.controls();
            view.message("Не вдалося зберегти запит на пристрої. "
                    + "Надсилання не розпочато.");
        }
    }

    /** Styles the editor's positive button and keeps the dialog open until the action succeeds. */
    static void onPostDialogShow(NativeWallView view, AlertDialog dialog, String action, int post,
                                 int comment, int parentComment, Post capturedPost,
                                 JSONObject capturedComment, TextView status, EditText input,
                                 int minimum, int maximum, String key, DialogInterface shown) {
        // Runs on show, when getButton first returns the real buttons.
        ThemeWidgets.styleButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), view.colors, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new NativeWallViewClickListener(
                view, action, post, comment, parentComment, capturedPost, capturedComment, status,
                input, minimum, maximum, key, dialog));
    }

    /**
     * Validates the editor on each positive tap and then starts the write. The dialog closes only
     * from the success cleanup passed to mutate.
     */
    static void onPostDialogClick(NativeWallView view, String action, int post, int comment,
                                  int parentComment, Post capturedPost, JSONObject capturedComment,
                                  TextView status, EditText input, int minimum, int maximum,
                                  String key, AlertDialog dialog, View clicked) {
        // Fails if a reload replaced the card or comment row captured when the dialog opened, even
        // under the same ids.
        if (!view.permitted(action, post, comment, parentComment, capturedPost, capturedComment)) {
            status.setText("Дія більше недоступна. Оновіть допис.");
            return;
        }
        String value = input.getText().toString().trim();
        // Bounds depend on the action: posts 2 to 5000, comments 1 to 1200, reports 5 to 400 code
        // points.
        if (!length(value, minimum, maximum)) {
            input.setError("Від " + minimum + " до " + maximum + " символів");
            return;
        }
        // Only one request at a time.
        if (view.writing || view.reading) {
            status.setText("Дочекайтеся завершення поточної дії.");
            return;
        }
        status.setText("Надсилання… Якщо сервер не підтвердить дію, чернетка залишиться.");
        // Reports send the text as reason, and everything else sends it as body. comment_id and
        // parent_id are always sent as strings, 0 when unused.
        view.mutate(action, post,
                fields(action.equals("report") ? "reason" : "body", value,
                        "comment_id", String.valueOf(comment), "parent_id",
                        String.valueOf(parentComment)),
                Collections.emptyMap(), () -> {
                    // Removes this dialog's draft and closes it. For creations, mutate skips this
                    // when the draft changed during the send.
                    view.erase(key);
                    dialog.dismiss();
                });
    }

    /**
     * Decides whether an action may run now against the current card and comment state, optionally
     * requiring the exact objects captured earlier.
     */
    boolean permitted(String action, int post, int comment, int parentComment,
                      Post capturedPost, JSONObject capturedComment) {
        if (!active() || revoked) return false;
        Post item = posts.get(post);
        if (item == null) return false;
        // When a card was captured, require the same card object, not just
        // the same id after a reload.
        if (capturedPost != null && item != capturedPost) return false;
        // Post edits and deletes depend only on the post's own flags, read before any comment
        // check.
        if (action.equals("edit_post")) return item.data.optBoolean("can_edit");
        if (action.equals("delete_post")) return item.data.optBoolean("can_delete");

        // Example: a reply has comment 0 and parentComment 12, so row 12 must exist and the
        // comments must not be loading.
        int commentId = comment > 0 ? comment : parentComment;
        if (commentId > 0) {
            JSONObject child = item.commentRows.get(commentId);
            // While comments are loading the rows are not stable.
            if (child == null || item.commentBusy) return false;
            // A captured comment must still be the exact row object.
            if (capturedComment != null && child != capturedComment) return false;
            if (action.equals("edit_comment")) return child.optBoolean("can_edit");
            if (action.equals("delete_comment")) return child.optBoolean("can_delete");
        }
        // Comments, replies and reports are allowed whenever the target checks above pass. Any
        // other action is refused.
        return action.equals("comment") || action.equals("report");
    }

    void confirm(String message, String action, int post, int comment) {
        // Validate at tap time; the dialog callback checks again.
        if (!permitted(action, post, comment, 0, null, null)) return;
        Post capturedPost = posts.get(post);
        // posts.get(post) is non-null here because permitted() just checked it. For a post delete,
        // comment 0 captures null.
        JSONObject capturedComment = capturedPost.commentRows.get(comment);
        AlertDialog dialog = ThemeDialogs.builder(activity, colors)
                .setMessage(message)
                .setNegativeButton("Скасувати", null)
                .setPositiveButton("Видалити", (value, which) -> {
                    // Recheck right before sending; the target may have changed
                    // while the confirmation was open.
                    if (!permitted(action, post, comment, 0,
                            capturedPost, capturedComment)) {
                        message("Дія більше недоступна. Оновіть допис.");
                        return;
                    }
                    // Only comment_id is sent, so the draft key ends with an empty parent_id and
                    // no editor draft matches it.
                    mutate(action, post, fields("comment_id", String.valueOf(comment)),
                            Collections.emptyMap(), () -> {});
                })
                .create();
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        dialog.show();
    }

    /**
     * Builds the avatar, name and date row shared by posts and comments. It is clickable only when
     * user_id is positive.
     */
    View person(JSONObject source) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int userId = source.optInt("user_id");
        row.addView(host.avatar(source.optString("avatar"), userId),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout names = UiKit.column(activity);
        names.setPadding(dp(10), 0, 0, 0);
        TextView name = text(source.optString("name"), 15, true);
        // The whole row navigates to the profile; text selection would compete
        // with that tap.
        name.setTextIsSelectable(false);
        names.addView(name);
        TextView date = text(ChatDisplay.dateTime(source.optString("created_at")), 12, false);
        date.setTextColor(colors.muted);
        names.addView(date);
        row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        if (userId > 0) row.setOnClickListener(ignored -> {
            if (active() && !revoked) host.navigate("/?p=user&id=" + userId);
        });
        return row;
    }

    /**
     * One post card with its lazily loaded comment thread. The outer posts map decides whether
     * this card is still current.
     */
    final class Post {
        final int id;
        final LinearLayout card;
        final LinearLayout comments;
        final LinearLayout commentList;
        final Button commentMore;
        /**
         * Comment rows by id in server order. The identity of these JSON objects is checked by
         * currentComment() and permitted().
         */
        final LinkedHashMap<Integer, JSONObject> commentRows = new LinkedHashMap<>();
        final List<NativeCommentReactionView> reactions = new ArrayList<>();
        JSONObject data;
        /**
         * Comment paging cursor from comments_after.
         */
        int after;
        /**
         * Incremented per comment load and by invalidations. A reply applies only if its captured
         * number still matches.
         */
        int revision;
        boolean open, commentBusy;
        Button commentToggle;
        /**
         * Loading or error block at the end of the comment area, removed before a new one is
         * added.
         */
        View commentNotice;

        void removeCommentNotice() {
            if (commentNotice == null) return;
            comments.removeView(commentNotice);
            commentNotice = null;
        }

        Post(JSONObject source) {
            data = source;
            id = source.optInt("id");
            card = ThemeWidgets.card(activity, colors);
            comments = UiKit.column(activity);
            commentList = UiKit.column(activity);
            commentMore = button("Ще коментарі", () -> loadComments(true, 0));
            render();
        }

        /**
         * Rebuilds the card's children from data. The comments container is kept and re-added, so
         * an open thread survives the rerender.
         */
        void render() {
            // The like callback acts only if data still equals this object, so a tap on a stale
            // rendering does nothing.
            JSONObject expected = data;
            card.removeAllViews();
            host.anchor("wall-post-" + id, card);
            // pinned may arrive as a boolean or as the number 1, so both forms are accepted here
            // and when inserting new cards.
            if (data.optBoolean("pinned") || data.optInt("pinned") == 1) {
                add(card, ThemeWidgets.badge(activity, colors, "Закріплено"));
            }
            LinearLayout header = (LinearLayout) person(data);
            // Edit, delete and report live in one overflow menu.
            if (modern) {
                ImageButton menu = SocialActionUi.more(activity, colors, () -> {
                    if (active() && !revoked && posts.get(id) == this) options();
                });
                header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            add(card, header);
            add(card, ContentFeedback.expandable(activity, colors, data.optString("body"),
                    "Згорнути допис"));
            String image = data.optString("image_path");
            if (!image.isEmpty()) {
                View imageView = host.image(image);
                imageView.setContentDescription("Фото допису. Відкрити");
                imageView.setOnClickListener(ignored -> {
                    if (active() && !revoked) host.photo(image);
                });
                card.addView(imageView, new LinearLayout.LayoutParams(-1, dp(220)));
            }

            boolean liked = data.optBoolean("liked") || data.optInt("liked") == 1;
            LinearLayout actions = SocialActionUi.row(activity);
            if (modern) {
                Button like = SocialActionUi.action(activity, colors, "heart",
                        (liked ? "Прибрати вподобання" : "Вподобати допис") + ". "
                                + data.optInt("likes"),
                        String.valueOf(data.optInt("likes")),
                        () -> { if (active() && !revoked && posts.get(id) == this && data == expected) {
                            // Toggle based on the state this card was rendered with.
                            mutate("like", id, fields("liked", liked ? "0" : "1"),
                                    Collections.emptyMap(), () -> {});
                        }});
                SocialActionUi.style(activity, colors, like, "heart",
                        (!liked ? "Вподобати допис" : "Прибрати вподобання") + ". "
                                + data.optInt("likes"),
                        String.valueOf(data.optInt("likes")), liked);
                SocialActionUi.add(actions, like);
            }
            // Liker avatars; tapping opens the full liker list.
            SocialActionUi.add(actions, SocialActionUi.preview(activity, colors,
                    data.optJSONArray("likerPreview"), data.optInt("likes"),
                    () -> active() && !revoked && posts.get(id) == this,
                    source -> host.avatar(source.optString("avatar"), source.optInt("id")),
                    () -> host.likers(id)));
            commentToggle = SocialActionUi.action(activity, colors, "comment",
                    "Коментарі. " + data.optInt("comments_count"),
                    String.valueOf(data.optInt("comments_count")) + (open ? " ▴" : " ▾"),
                    () -> {
                if (!active() || revoked || posts.get(id) != this) return;
                // Collapsing only hides the thread. Rows stay cached, so reopening shows them
                // without a new load.
                if (open) {
                    open = false;
                    comments.setVisibility(View.GONE);
                    paintCommentsToggle();
                } else openComments(0);
            });
            SocialActionUi.add(actions, commentToggle);
            paintCommentsToggle();
            add(card, actions);
            add(card, comments);
            comments.setVisibility(open ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds the overflow menu from the card's permissions. Report is always offered.
         */
        void options() {
            if (!active() || revoked || posts.get(id) != this) return;
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            if (data.optBoolean("can_edit")) {
                labels.add("Редагувати");
                actions.add(() -> editor("Редагувати допис", "edit_post", id, 0, 0,
                        data.optString("body"), 2, 5000));
            }
            if (data.optBoolean("can_delete")) {
                labels.add("Видалити");
                actions.add(() -> confirm("Видалити допис разом із коментарями?",
                        "delete_post", id, 0));
            }
            labels.add("Поскаржитися");
            actions.add(() -> editor("Причина скарги", "report", id, 0, 0, "", 5, 400));
            AlertDialog menu = ThemeDialogs.builder(activity, colors)
                    .setItems(labels.toArray(new String[0]), (ignored, which) -> {
                        // labels and actions are filled in step, so the tapped index selects the
                        // matching action.
                        if (active() && !revoked && posts.get(id) == this) actions.get(which).run();
                    })
                    .create();
            dialogs.add(menu);
            menu.setOnDismissListener(ignored -> dialogs.remove(menu));
            menu.show();
        }

        void paintCommentsToggle() {
            if (commentToggle == null) return;
            commentToggle.setText(String.valueOf(data.optInt("comments_count"))
                    + (open ? " ▴" : " ▾"));
            commentToggle.setSelected(open);
            commentToggle.setContentDescription("Коментарі. "
                    + data.optInt("comments_count")
                    + (open ? ". Розгорнуто" : ". Згорнуто"));
        }

        void openComments(int target) {
            // Do nothing for a card that is no longer shown.
            if (!active() || revoked || posts.get(id) != this) return;
            open = true;
            comments.setVisibility(View.VISIBLE);
            paintCommentsToggle();
            // Loads only when nothing is cached yet or a specific comment must be shown.
            if (commentRows.isEmpty() || target > 0) loadComments(false, target);
        }

        void loadComments(boolean append, int target) {
            if (commentBusy || !active()) return;
            // Legacy full snapshots have no independent pagination.
            if (!modern) {
                commentRows.clear();
                JSONArray legacy = data.optJSONArray("comments");
                if (legacy != null) for (int i = 0; i < legacy.length(); i++) {
                    JSONObject item = legacy.optJSONObject(i);
                    if (item != null) commentRows.put(item.optInt("id"), item);
                }
                renderComments(false);
                return;
            }
            commentBusy = true;
            int mine = ++revision;
            commentMore.setEnabled(false);
            // Preserve the current comments while the next page is fetched. An
            // initially empty region receives a replaceable status instead.
            if (!append && commentRows.isEmpty()) comments.removeAllViews();
            removeCommentNotice();
            commentNotice = text("Завантаження коментарів…", 14, false);
            add(comments, commentNotice);
            request(url("view", "comments", "post_id", String.valueOf(id),
                    "after", String.valueOf(append ? after : 0),
                    "target", String.valueOf(target)), null, Collections.emptyMap(), response -> {
                // The reply is dropped if a newer load or an invalidation followed, or if the card
                // was replaced.
                if (mine != revision || posts.get(id) != this) return;
                commentBusy = false;
                commentMore.setEnabled(true);
                // A first page replaces the rows. Appending re-puts known ids in place and adds
                // new ones at the end.
                if (!append) commentRows.clear();
                JSONArray values = response.optJSONArray("comments");
                if (values != null) for (int i = 0; i < values.length(); i++) {
                    JSONObject comment = values.optJSONObject(i);
                    if (comment != null) commentRows.put(comment.optInt("id"), comment);
                }
                after = response.optInt("comments_after");
                renderComments(response.optBoolean("comments_more") && after > 0);
                // Scrolls only if the requested comment actually arrived.
                if (target > 0 && commentRows.containsKey(target)) host.scrollTo("wall-comment-" + target);
            }, error -> {
                if (mine != revision || posts.get(id) != this) return;
                // A deleted/private post must not leave a retryable composer or
                // another interactive post visible, even during pagination.
                commentBusy = false;
                commentMore.setEnabled(true);
                // A denial hides the whole wall, not just this thread.
                if (denied(error)) {
                    hideDenied(error);
                    message(error(error));
                    return;
                }
                removeCommentNotice();
                commentNotice = UiKit.column(activity);
                add((LinearLayout) commentNotice, text(error(error), 14, false));
                // The retry repeats the same page mode and target.
                add((LinearLayout) commentNotice, button("Повторити завантаження",
                        () -> loadComments(append, target)));
                add(comments, commentNotice);
            });
        }

        // True while this exact comment row is still the one shown.
        boolean currentComment(int commentId, JSONObject expected) {
            return active() && !revoked && !commentBusy && posts.get(id) == this
                    && commentRows.get(commentId) == expected;
        }

        void closeReactions() {
            for (NativeCommentReactionView item : reactions) item.close();
            reactions.clear();
        }

        void renderComments(boolean hasMore) {
            closeReactions();
            // The notice is discarded with the other children below, so its reference is cleared
            // too.
            commentNotice = null;
            comments.removeAllViews();
            commentList.removeAllViews();
            if (commentRows.isEmpty()) add(commentList, text("Коментарів поки немає.", 14, false));
            for (JSONObject comment : commentRows.values()) {
                LinearLayout row = UiKit.column(activity);
                row.setPadding(dp(10), dp(12), dp(10), dp(12));
                row.setBackground(UiKit.shape(activity, colors.field, 14, 0));
                add(row, person(comment));
                if (comment.optInt("parent_id") > 0) {
                    TextView parent = text("Відповідь: " + comment.optString("parent_name",
                            "на коментар"), 12, false);
                    parent.setTextColor(colors.muted);
                    add(row, parent);
                }
                add(row, ContentFeedback.expandable(activity, colors, comment.optString("body"),
                        "Згорнути коментар"));

                int commentId = comment.optInt("id");
                // Anchored even with id 0. Reactions and the scroll target need a positive id.
                host.anchor("wall-comment-" + commentId, row);
                if (commentId > 0) try {
                    JSONObject descriptor = new JSONObject().put("scope", "wall_comment")
                            .put("target", commentId);
                    if (comment.optJSONObject("reaction") != null) {
                        descriptor.put("reaction", comment.optJSONObject("reaction"));
                    }
                    NativeCommentReactionView reaction = new NativeCommentReactionView(activity, colors,
                            new NativeCommentReactionView.Host() {
                                @Override
                                public boolean alive() {
                                    return currentComment(commentId, comment);
                                }

                                @Override
                                public boolean accept(JSONObject payload) {
                                    return host.accept(payload);
                                }

                                @Override
                                public boolean failed(Exception exception) {
                                    return host.failed(exception);
                                }

                                @Override
                                public View avatar(JSONObject source) {
                                    return host.avatar(source.optString("avatar"),
                                            source.optInt("id"));
                                }

                                @Override
                                public void dialog(AlertDialog value) {
                                    dialogs.add(value);
                                    value.setOnDismissListener(ignored -> dialogs.remove(value));
                                }

                                @Override
                                public void likers(String scope, int target) {
                                    host.commentLikers(scope, target);
                                }
                            }, descriptor, account);
                    reactions.add(reaction);
                    add(row, reaction.root);
                } catch (org.json.JSONException ignored) {
                    // Invalid data is still shown without an unsafe action.
                }

                // Modern walls add reply, edit and delete actions.
                if (modern) {
                    LinearLayout commentActions = SocialActionUi.row(activity);
                    SocialActionUi.add(commentActions,
                            SocialActionUi.action(activity, colors, "reply",
                                    "Відповісти на коментар", "", () -> {
                                if (currentComment(commentId, comment)) {
                                    editor("Відповідь: " + comment.optString("name"),
                                            "comment", id, 0, commentId, "", 1, 1200);
                                }
                            }));
                    if (comment.optBoolean("can_edit")) {
                        SocialActionUi.add(commentActions,
                                SocialActionUi.action(activity, colors, "edit",
                                        "Редагувати коментар", "", () -> {
                                    if (currentComment(commentId, comment)) {
                                        editor("Редагувати коментар", "edit_comment", id,
                                                commentId, 0, comment.optString("body"),
                                                1, 1200);
                                    }
                                }));
                    }
                    if (comment.optBoolean("can_delete")) {
                        SocialActionUi.add(commentActions,
                                SocialActionUi.action(activity, colors, "delete", "Видалити коментар", "",
                                        () -> {
                                    if (currentComment(commentId, comment)) {
                                        confirm("Видалити цей коментар?", "delete_comment",
                                                id, commentId);
                                    }
                                }));
                    }
                    add(row, commentActions);
                }
                add(commentList, row);
            }
            add(comments, commentList);
            // The single commentMore button is re-added on each render, and its visibility follows
            // the latest comments_more.
            add(comments, commentMore);
            commentMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            if (modern) add(comments, button("Написати коментар",
                    () -> editor("Ваш коментар", "comment", id, 0, 0, "", 1, 1200)));
            if (modern) {
                add(comments, button("Оновити коментарі", () -> loadComments(false, 0)));
            }
        }
    }
}
