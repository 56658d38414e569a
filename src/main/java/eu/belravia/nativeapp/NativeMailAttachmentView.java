/*
 * Renders one mail attachment as an image preview, an inline audio or video player, or a plain
 * file card, choosing by the attachment's kind. Images get a URL from AttachmentExport on Api.IO.
 * Media is downloaded, or copied from a draft, into a cache temp file that a MediaPlayer or
 * VideoView then plays. Each asynchronous result carries a request number compared with serial,
 * and allowed() is rechecked before it is used, so stale or out-of-session work is dropped. A 300
 * ms tick refreshes the position display while the view is attached; pauseForBackground,
 * foreground and close are the package-visible lifecycle entry points.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class NativeMailAttachmentView extends LinearLayout
{
    private final Activity activity;
    private final ThemePalette palette;
    /**
     * Draft state: draft is the local attachment URI, or null for a sent message. draftKey and
     * draftSnapshot capture the preference entry for that draft's account and peer at
     * construction; allowed() later requires that entry to be unchanged.
     */
    private final Uri draft; private final int account; private final long epoch; private final String draftKey; private final String draftSnapshot;
    /**
     * Server attachment id taken from the message JSON; 0 when none was found, which hides the
     * open and export buttons and blocks server lookups.
     */
    private final int id;
    private final String caption, kind, recordedKind;
    private final boolean round;
    private final IntConsumer openAttachment, exportAttachment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeImage image;
    private TextView status, time;
    /**
     * imageFailure holds an error from the metadata step and takes precedence over the image
     * loader's own error. imageAccessPending is true while that step runs on Api.IO.
     */
    private String imageFailure = ""; private boolean imageAccessPending;
    private Button play, imageRetry;
    private SeekBar seek;
    private MediaFrame frame;
    private VideoView video;
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private File temporary;
    private NativeVideoDialog fullVideo;
    private long duration;
    /**
     * serial is bumped by every new load, by failed and by close. Callbacks capture their own
     * request value and act only if it still equals serial. closed and serial are volatile because
     * the copy-continuation checks built in toggle and download read them off the main thread.
     */
    private boolean prepared, preparing, seeking, focused; private volatile boolean closed; private volatile int serial;
    /**
     * Set while the host is backgrounded; it blocks toggle, resume, seeking and refresh until
     * foreground clears it.
     */
    private boolean background;
    /**
     * Posted on detach and cancelled on reattach, so the view closes only if it is still
     * off-window when the handler reaches it; a quick detach and reattach keeps playback state.
     */
    private final Runnable detachedCleanup = () ->
    {
        if (!isAttachedToWindow()) close();
    }, tick = new Runnable()
    {
        public void run()
        {
            if (closed) return;
            // Session, account or draft validity is rechecked on every tick, so a logout or draft
            // change tears the player down within about 300 ms.
            if (!allowed())
            {
                close();
                return;
            }
            refresh();
            // Reposts itself; the loop ends through the closed check, removeCallbacks(tick) on
            // detach, or removeCallbacksAndMessages in close.
            handler.postDelayed(this, 300);
        }
    };

    NativeMailAttachmentView(Activity owner, ThemePalette theme, JSONObject message, IntConsumer openAction, IntConsumer exportAction)
    {
        this(owner, theme, message, null, openAction, exportAction);
    }

    private NativeMailAttachmentView(Activity owner, ThemePalette theme, JSONObject message, Uri draftAttachment, IntConsumer openAction, IntConsumer exportAction)
    {
        super(owner);
            // Account and session epoch are captured once here; allowed() compares the live values
            // against them, so a later user switch invalidates this view.
            activity = owner; palette = theme; draft = draftAttachment; openAttachment = openAction; exportAttachment = exportAction; account = Api.prefs.getInt("userId", 0);
            epoch = Api.session.epoch();
            String scopedKey = "", scopedSnapshot = "";
            // For a draft, the descriptor's account and peer select a preference key, and its
            // current string becomes the snapshot. Any failure leaves both empty, which makes
            // allowed() false for this draft.
            if (draftAttachment != null) try {
                JSONObject descriptor = ChatAttachmentStore.metadata(draftAttachment);
                scopedKey = ChatAttachmentStore.key(descriptor.getInt("account"), descriptor.getInt("peer"));
                scopedSnapshot = Api.prefs.getString(scopedKey, "");
            } catch (Exception ignored) {}
                draftKey = scopedKey; draftSnapshot = scopedSnapshot;
            JSONObject value = message.optJSONObject("attachment");
        if (value == null) value = new JSONObject();
        // Id lookup order is attachmentId, then attachment_id, then attachment.id, defaulting to
        // 0.
        id = message.optInt("attachmentId", message.optInt("attachment_id", value.optInt("id", 0)));
        caption = AttachmentTransfer.name(value.optString("name", message.optString("attachmentName", message.optString("original_name", "Вкладення"))));
        recordedKind = message.optString("message_kind", message.optString("messageKind", message.optString("kind", "text")));
        round = "round_video".equals(recordedKind);
        JSONObject prepared = value.optJSONObject("media");
        String preparedKind = prepared == null ? "" : prepared.optString("kind", "");
        // A server-prepared media kind of audio or video wins. Otherwise NativeMailMediaPolicy
        // decides from the mime or type string, the caption and the recorded message kind.
        kind = preparedKind.equals("audio") || preparedKind.equals("video") ? preparedKind
                : NativeMailMediaPolicy.kind(value.optString("mime", value.optString("type", "")), caption, recordedKind);
        // Initial duration comes from the message and may be 0; ready() replaces it with the
        // player's own duration once that is positive.
        duration = message.optLong("media_duration_ms", message.optLong("durationMs", 0));
        setOrientation(VERTICAL);
        setPadding(dp(4), dp(6), dp(4), dp(4));
        setMinimumWidth(dp(160));
        // The kind picks exactly one body builder; each builder adds its own export button where
        // export is allowed.
        if (kind.equals("image")) buildImage();
        else if (kind.equals("audio") || kind.equals("video")) buildMedia();
        else buildFile();
    }

    /**
     * Builds a message-shaped JSON around a local draft descriptor so the private constructor
     * reads the same keys as for sent mail. durationMs is preferred over media_duration_ms. Null
     * open and export actions mean no open or export buttons appear.
     */
    static NativeMailAttachmentView draft(Activity owner, ThemePalette theme,
                                          JSONObject descriptor)
    {
        JSONObject compatible = new JSONObject();
        try
        {
            // If a put fails, the exception is ignored and the partly filled object is still used;
            // missing keys fall back to the constructor's defaults.
            compatible.put("attachment", descriptor)
                    .put("message_kind", descriptor.optString(
                            "messageKind", descriptor.optString("message_kind", "text")))
                    .put("media_duration_ms", descriptor.optLong(
                            "durationMs", descriptor.optLong(
                                    "media_duration_ms", 0L)));
        }
        catch (Exception ignored)
        {
        }
        return new NativeMailAttachmentView(owner, theme, compatible,
                ChatAttachmentStore.uri(descriptor), null, null);
    }

    private void buildFile()
    {
        ContentStyle.add(this, ContentStyle.text(activity,
                palette, "Файл · " + caption, 14, true), 0, 5);
        // The open button needs both a server id and an action, so drafts and id-less messages
        // show only the caption.
        if (id > 0 && openAttachment != null)
            ContentStyle.add(this, ContentStyle.button(activity, palette,
                "Відкрити", false, () -> { if (allowed()) openAttachment.accept(id); }), 0, 4);
        exportButton();
    }

    private void buildImage()
    {
        image = new NativeImage(activity, false); image.palette(palette); image.setContentDescription(caption); image.enableZoom();
        // Tapping opens the attachment only for sent messages with a positive id; drafts get zoom
        // but no click action.
        if (draft == null && id > 0 && openAttachment != null) image.setOnClickListener(view -> { if (allowed()) openAttachment.accept(id); });
        addView(image, new LinearLayout.LayoutParams(-1, dp(190)));
        status = ContentStyle.caption(activity, palette, "Завантаження фото…");
        ContentStyle.add(this, status, 4, 4);
        imageRetry = ContentStyle.button(activity, palette, "Повторити фото", false, this::loadImage);
        imageRetry.setTag("mail-photo-retry");
        imageRetry.setTextSize(12);
        ContentStyle.add(this, imageRetry, 0, 0);
        status.setTag("mail-photo-state");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Every loader success or failure repaints the status text and retry button from current
        // state, not from the success flag.
        image.setLoadListener(success -> paintImageState());
        exportButton(); loadImage();
    }

    /**
     * Status priority: access check pending, then loader busy, then any error, then loaded, where
     * canZoom() is used as the loaded signal. Retry is visible only when idle with an error; for
     * example, after a mime mismatch it reads "Фото недоступне. " plus the thrown message.
     */
    private void paintImageState()
    {
        if (status == null || imageRetry == null || !allowed()) return;
        String error = imageFailure.isEmpty() ? image.loadError() : imageFailure;
        boolean busy = imageAccessPending || image.isLoading();
        status.setText(imageAccessPending ? "Перевіряю доступ до фото…" : busy ? "Завантаження фото…"
                : !error.isEmpty() ? "Фото недоступне. " + error : image.canZoom()
                ? "Фото · " + caption : "Завантаження фото…");
        status.setTextColor(error.isEmpty() ? palette.muted : palette.error);
        imageRetry.setVisibility(busy || error.isEmpty() ? View.GONE : View.VISIBLE);
        imageRetry.setEnabled(!busy);
    }

    private void loadImage()
    {
        if (!allowed()) return;
        imageFailure = "";
        // Drafts load straight from their local URI with no server access check.
        if (draft != null)
        {
            imageAccessPending = false;
            image.load(draft.toString());
            paintImageState();
            return;
        }
        // Bumping serial here means a retry supersedes an earlier lookup still running; that
        // lookup's posted result fails the request == serial test.
        int request = ++serial; imageAccessPending = true; paintImageState();
        Api.IO.execute(() -> {
            try
            {
                JSONObject metadata = AttachmentExport.details(id, account);
                String mime = metadata.optString("mime");
                if (!mime.startsWith("image/"))
                    throw new IOException("Це вкладення більше не є фото.");
                String source = metadata.getString("url");
                // Results are posted to the main thread and applied only if the view is still
                // allowed and this is the latest request.
                handler.post(() -> { if (allowed() && request == serial)
                {
                    imageAccessPending = false;
                    image.load(source); paintImageState();
                } });
            }
            catch (Exception error)
            {
                handler.post(() -> { if (allowed() && request == serial)
                {
                    imageAccessPending = false;
                    imageFailure = failure(error);
                    paintImageState();
                } });
            }
        });
    }

    private void buildMedia()
    {
        // Title: round video first, then audio split into voice or captioned audio, otherwise
        // captioned video.
        ContentStyle.add(this, ContentStyle.text(activity, palette,
                round ? "Відеокружечок" : kind.equals("audio") ? "voice".equals(recordedKind)
                ? "Голосове повідомлення" : "Аудіо · " + caption : "Відео · " + caption, 14, true), 0, 5);
        if (kind.equals("video"))
        {
            frame = new MediaFrame(activity, round);
            frame.setBackground(UiKit.shape(activity, 0xff101014, round ? 100 : 10, palette.border));
            frame.setClipToOutline(true);
            // Round video uses a fixed 200×200 dp square; other video fills the width at an
            // initial 175 dp, and MediaFrame.onMeasure sets the final height.
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(round ? dp(200) : -1, dp(round ? 200 : 175));
            frameParams.gravity = Gravity.CENTER_HORIZONTAL; addView(frame, frameParams);
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        play = ContentStyle.button(activity, palette, "▶", false, this::toggle);
        play.setContentDescription("Відтворити вкладення");
        row.addView(play, new LinearLayout.LayoutParams(dp(54), dp(48)));
        time = ContentStyle.caption(activity, palette, "0:00" + (duration > 0
                ? " / " + MediaPolicy.clock(duration) : ""));
        time.setGravity(Gravity.END); row.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        addView(row);
        // Progress runs 0–1000 as per-mille of duration. The bar stays disabled until ready()
        // finds a positive duration.
        seek = new SeekBar(activity); seek.setMax(1000); seek.setEnabled(false);
        seek.setMinimumHeight(dp(48));
        seek.setContentDescription("Позиція відтворення");
        seek.setProgressTintList(ColorStateList.valueOf(palette.accent));
        seek.setThumbTintList(ColorStateList.valueOf(palette.accent));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(palette.border));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {}
            // While dragging, refresh() stops writing progress so the thumb is not pulled back
            // under the finger.
            public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
            public void onStopTrackingTouch(SeekBar bar)
            {
                if (prepared && allowed() && !background) {
                    // Per-mille back to milliseconds in long arithmetic, for example duration
                    // 90000 ms at progress 250 gives 90000 × 250 / 1000 = 22500 ms.
                    int target = (int) (duration * bar.getProgress() / 1000);
                    try {
                        if (video != null) video.seekTo(target); else if (player != null) player.seekTo(target);
                    } catch (Exception ignored) {}
                }
                seeking = false;
            }
        });
        addView(seek); status = ContentStyle.caption(activity, palette, "Натисніть для відтворення");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ContentStyle.add(this, status, 0, 3);
        if (kind.equals("video")) ContentStyle.add(this, ContentStyle.button(activity, palette, "На весь екран", false, () -> {
            // Fullscreen needs a prepared, downloaded file. pauseForBackground stops inline
            // playback, and background is then cleared so the inline controls keep working after
            // the dialog closes.
            if (allowed() && temporary != null && prepared) {
                pauseForBackground(); background = false;
                fullVideo = new NativeVideoDialog(activity, palette, Uri.fromFile(temporary).toString(),
                        round ? "Відеокружечок" : caption); fullVideo.show();
            }
        }), 0, 3);
        exportButton(); audio = activity.getSystemService(AudioManager.class);
        // Only the audio path uses this request; resume() asks for it, and any negative focus
        // change, which covers the AudioManager loss codes, pauses playback.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); }).build();
    }

    private void exportButton()
    {
        // Export is offered only for sent attachments with a positive id and an export action.
        if (draft != null || id <= 0 || exportAttachment == null) return;
        ContentStyle.add(this, ContentStyle.button(activity, palette,
                    "Зберегти файл…", false, () -> {
                        if (allowed()) exportAttachment.accept(id);
                    }), 4, 0);
    }

    private void download(JSONObject metadata, File destination, int request) throws Exception
    {
        String mime = AttachmentTransfer.mime(metadata.optString("mime"));
        // The kind is recomputed from fresh metadata; if the attachment now maps to a different
        // kind than this view was built for, the download is refused.
        String scopedKind = NativeMailMediaPolicy.kind(mime, metadata.optString("name"), recordedKind);
        if (!scopedKind.equals(kind))
            throw new IOException("Формат вкладення змінився.");
        HttpURLConnection connection = (HttpURLConnection) new URL(metadata.getString("url")).openConnection();
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check instead of fetching
        // from another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Вкладення недоступне. Перевірте сесію.");
            String returned = connection.getContentType();
            // Only the media type before any parameters is compared, case-insensitively;
            // "audio/mp4; codecs=aac" against "audio/mp4" passes, and a missing header fails.
            if (returned == null || !returned.split(";", 2)[0].trim()
                    .equalsIgnoreCase(mime)) throw new IOException(
                    "Сервер повернув інший формат файла.");
            long expected = metadata.getLong("size");
            long reported = connection.getContentLengthLong();
            // A Content-Length of -1 (unknown) skips this check; otherwise it must match the size
            // in the metadata.
            if (reported >= 0 && reported != expected) throw new IOException(
                    "Розмір вкладення змінився.");
            try (InputStream in = connection.getInputStream();
                 java.io.OutputStream out = new FileOutputStream(destination))
            {
                // The copy gets the expected size and a check that turns false once the view is
                // closed, leaves its session, or a newer request starts.
                AttachmentTransfer.copy(in, out, expected, () -> allowed() && request == serial);
            }
        }
        finally { connection.disconnect(); }
    }

    private void preparePlayer(int request)
    {
        if (!allowed() || request != serial) return;
        status.setText("Готую відтворення…");
        // Fails the attempt if neither player reports prepared within 15 s; each prepared listener
        // and the catch block remove it.
        Runnable timeout = () -> { if (allowed() && request == serial && !prepared)
            failed("Файл не вдалося відкрити вчасно. Спробуйте ще раз."); };
        handler.postDelayed(timeout, 15000);
        try
        {
            if (kind.equals("video"))
            {
                VideoView current = new VideoView(activity); video = current;
                // The VideoView is set to request transient focus itself, so resume() requests
                // focus manually only for the audio path.
                current.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                frame.addView(current, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                // Every listener checks request == serial, so a player from an abandoned attempt
                // cannot change state. The video's size is handed to MediaFrame so it can
                // remeasure its height.
                current.setOnPreparedListener(player -> { if (allowed() && request == serial) {
                    handler.removeCallbacks(timeout);
                    frame.width = player.getVideoWidth(); frame.height = player.getVideoHeight();
                    frame.requestLayout(); ready(player.getDuration()); } });
                current.setOnCompletionListener(player -> { if (allowed() && request == serial
                        && video == current) complete(); });
                current.setOnErrorListener((player, what, extra) -> { if (allowed() && request == serial)
                    failed("Формат відео не підтримується телефоном."); return true; });
                current.setVideoURI(Uri.fromFile(temporary));
            }
            else
            {
                MediaPlayer current = new MediaPlayer(); player = current;
                current.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                current.setDataSource(temporary.getAbsolutePath());
                current.setOnPreparedListener(item -> { if (allowed() && request == serial)
                {
                    handler.removeCallbacks(timeout); ready(item.getDuration());
                } });
                current.setOnCompletionListener(item -> { if (allowed() && request == serial
                        && player == current && item == current) complete(); });
                current.setOnErrorListener((item, what, extra) -> { if (allowed() && request == serial) failed("Формат аудіо не підтримується телефоном."); return true; });
                // Preparation is asynchronous; the prepared or error listener, or the timeout,
                // decides the outcome.
                current.prepareAsync();
            }
        }
        catch (Exception error) { handler.removeCallbacks(timeout); failed("Не вдалося відкрити вкладення."); }
    }

    private void ready(long mediaDuration)
    {
        preparing = false;
        prepared = true;
        // A positive player duration replaces the message's value. Seeking is enabled only with a
        // known duration, since the per-mille mapping divides by it.
        if (mediaDuration > 0) duration = mediaDuration; play.setEnabled(true); seek.setEnabled(duration > 0);
        // Playback auto-starts once prepared unless the host is backgrounded; in that case only
        // the display is updated.
        if (!background) resume(); else refresh();
    }
    private boolean isPlaying()
    {
        // For audio, isPlaying is queried only once prepared.
        return video != null ? video.isPlaying() : player != null && prepared && player.isPlaying();
    }

    /**
     * Also pauses an open fullscreen dialog. Nothing restarts playback on foreground, so the user
     * resumes it by hand.
     */
    void pauseForBackground()
    {
        background = true; pause();
        if (fullVideo != null) fullVideo.pauseForBackground();
    }

    private void complete()
    {
        if (!allowed()) return;
        // pause() writes "На паузі" first; it is overwritten here, and the bar is pinned to the
        // end at 1000.
        pause(); status.setText("Відтворення завершено"); seek.setProgress(1000);
    }
    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        handler.removeCallbacks(detachedCleanup);
        if (!closed)
        {
            handler.removeCallbacks(tick);
            // The tick is removed before posting so repeated attaches never run two loops.
            handler.post(tick);
        }
    }
    /**
     * The tick stops at once, while close is deferred to detachedCleanup so a reattach can cancel
     * it.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacks(tick); handler.post(detachedCleanup); super.onDetachedFromWindow(); }

    static void clearPreviousFiles(Context context)
    {
        // The prefix matches the temp files made in toggle(), so leftovers from earlier runs are
        // removed; listFiles returns null if the directory cannot be read.
        File[] old = context.getCacheDir().listFiles((dir, name) -> name.startsWith("native-mail-play-"));
        if (old != null)
            for (File item : old) if (item.isFile()) item.delete();
        NativeMailCapture.cleanExpired(context);
    }

    private static String failure(Exception error)
    {
        String message = error.getMessage();
        // A thrown message is shown as is; a null message gets the generic text.
        return message == null ? "Не вдалося відкрити вкладення." : message;
    }
    private int dp(int value) { return UiKit.dp(activity, value); }

    private boolean allowed()
    {
        // Fails when the activity is going away or the shared prefs or session are missing, before
        // anything else is read.
        if (activity == null || activity.isFinishing() || Api.prefs == null
            || Api.session == null) return false;
        // Also requires the view to be open, the session epoch captured at construction, and
        // AttachmentExport.allowed for the captured account. A draft must also still have a
        // non-empty snapshot equal to the current preference value, so editing or clearing that
        // draft entry disables this view.
        return !closed && !activity.isDestroyed()
            && epoch == Api.session.epoch()
            && AttachmentExport.allowed(account)
            && (draft == null || !draftSnapshot.isEmpty()
            && draftSnapshot.equals(Api.prefs.getString(
                        draftKey, "")));
    }

    private void failed(String message)
    {
        if (closed) return;
        // Bumping serial voids every pending callback from this attempt, including the timeout and
        // the player listeners.
        serial++;
        preparing = false; prepared = false; seeking = false;
        pause();
        // The video is stopped and the frame emptied, the player released and the partial file
        // deleted; the fields are cleared first so nothing reuses them.
        VideoView currentVideo = video; video = null;
        if (currentVideo != null) try { currentVideo.stopPlayback(); } catch (RuntimeException ignored) {}
        MediaFrame currentFrame = frame;
        if (currentFrame != null) try { currentFrame.removeAllViews(); } catch (RuntimeException ignored) {}
        MediaPlayer currentPlayer = player; player = null;
        if (currentPlayer != null) try { currentPlayer.release(); } catch (RuntimeException ignored) {}
        File partial = temporary; temporary = null;
        if (partial != null) try { partial.delete(); } catch (RuntimeException ignored) {}
        // The play button turns into a retry; with prepared and preparing both false, the next tap
        // starts a fresh download.
        if (play != null) play.setText("↻");
        if (play != null) play.setContentDescription("Повторити завантаження вкладення");
        if (play != null) play.setEnabled(true);
        if (seek != null) seek.setEnabled(false);
        if (status != null) status.setText(message);
    }

    private void pause()
    {
        try
        {
            // Pausing is tried only after preparation; failures from the player are ignored so
            // focus is still released below.
            if (prepared)
            {
                if (video != null && video.isPlaying()) video.pause();
                else if (player != null && player.isPlaying()) player.pause();
            }
        }
        catch (RuntimeException ignored) {}
        // Focus is abandoned only when resume() actually obtained it.
        if (focused) { focused = false; if (audio != null && focus != null)
        try { audio.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {} }
        if (play != null) { play.setText("▶"); play.setContentDescription("Відтворити вкладення"); }
        // The paused status is shown only for a prepared player, so it does not overwrite download
        // or error messages.
        if (status != null && prepared) status.setText("На паузі");
    }

    private void refresh()
    {
        if (!prepared || closed || background || !allowed()) return;
        if (!prepared || closed) return;
        try
        {
            int position = video != null ? video.getCurrentPosition()
                    : player.getCurrentPosition();
            // Position becomes per-mille in long arithmetic, clamped to 0–1000; for example 30000
            // ms of 120000 ms gives 250. Any player exception is swallowed and the old display
            // stays.
            if (!seeking) seek.setProgress(duration > 0
                    ? (int) Math.min(1000, Math.max(0, position) * 1000L / duration) : 0);
            time.setText(MediaPolicy.clock(position)
                    + (duration > 0 ? " / " + MediaPolicy.clock(duration) : ""));
            play.setText(isPlaying() ? "Ⅱ" : "▶");
        }
        catch (Exception ignored) {}
    }

    private void resume()
    {
        try
        {
            if (!prepared || !allowed() || background) return;
            // Audio playback needs granted transient focus; if it is refused, a message is shown
            // and playback does not start.
            if (video == null && !focused)
            {
                focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (!focused) { status.setText("Аудіо зайняте іншим додатком."); return; }
            }
            if (video != null) video.start(); else if (player != null) player.start();
            play.setContentDescription("Поставити на паузу"); status.setText("Відтворення"); refresh();
        }
        catch (Exception error) { failed("Не вдалося відтворити вкладення."); }
    }

    /**
     * Three cases: blocked while backgrounded, preparing or no longer allowed; play or pause once
     * prepared; otherwise start a new load.
     */
    private void toggle()
    {
        if (!allowed() || background || preparing) return;
        if (prepared)
        {
            try { if (isPlaying()) pause(); else resume(); }
            catch (Exception error) { failed("Не вдалося відтворити вкладення."); }
            return;
        }
        preparing = true;
        play.setEnabled(false); status.setText("Завантаження приватного вкладення…");
        // This request number ties the background copy, the posted hand-off and preparePlayer
        // together.
        int request = ++serial;
        try
        {
            Api.IO.execute(() -> {
                File output = null;
                try
                {
                    // The temp file is created in the cache directory with the prefix
                    // clearPreviousFiles looks for, and an extension chosen by kind.
                    output = File.createTempFile("native-mail-play-",
                            kind.equals("audio") ? ".m4a" : ".mp4", activity.getCacheDir());
                    if (draft != null)
                    {
                        JSONObject metadata = ChatAttachmentStore.metadata(draft);
                        try (InputStream in = ChatAttachmentStore.open(draft);
                             java.io.OutputStream out = new FileOutputStream(output))
                        {
                            AttachmentTransfer.copy(in, out, metadata.getLong("size"),
                                    () -> allowed() && request == serial);
                        }
                    }
                    else
                    {
                        // download() rechecks kind, content type and size against these details
                        // while it fetches.
                        JSONObject metadata = AttachmentExport.details(id, account);
                        download(metadata, output, request);
                        // Re-check the details so a file replaced during the download is rejected.
                        JSONObject current = AttachmentExport.details(id, account);
                        if (!current.optString("url").equals(metadata.optString("url"))
                                || current.optLong("size") != metadata.optLong("size"))
                        {
                            throw new IOException("Вкладення змінилося. Відкрийте його знову.");
                        }
                    }
                    // Last check on the IO thread; a stale result deletes its file instead of
                    // posting it.
                    if (!allowed() || request != serial) { output.delete(); return; }
                    // output is cleared so the catch block cannot delete a file already handed to
                    // the main thread.
                    File ready = output; output = null;
                    handler.post(() -> { if (allowed() && request == serial)
                    { temporary = ready; preparePlayer(request); } else ready.delete(); });
                }
                catch (Exception error)
                {
                    if (output != null) output.delete();
                    handler.post(() -> { if (allowed() && request == serial) failed(failure(error)); });
                }
            });
        }
        catch (RuntimeException error) { failed("Не вдалося відкрити вкладення."); }
    }

    void close()
    {
        if (closed) return;
        // The flags are set before any teardown, so callbacks arriving during or after it bail
        // out; close does nothing if called again.
        closed = true; serial++; preparing = false; prepared = false; seeking = false;
        // Drops the tick, the timeout, the deferred cleanup and any posted results in one call.
        handler.removeCallbacksAndMessages(null); pause();
        if (play != null) play.setEnabled(false); if (seek != null) seek.setEnabled(false);
        // Each resource is detached from its field before it is released, and release errors are
        // ignored so the remaining steps still run.
        NativeVideoDialog currentDialog = fullVideo;
        fullVideo = null;
        if (currentDialog != null) {
            try { currentDialog.dismiss(); } catch (RuntimeException ignored) {}
        }
        NativeImage currentImage = image;
        image = null;
        if (currentImage != null) {
            try { currentImage.cancelLoad(); } catch (RuntimeException ignored) {}
        }
        VideoView currentVideo = video;
        video = null;
        if (currentVideo != null) {
            try { currentVideo.stopPlayback(); } catch (RuntimeException ignored) {}
        }
        MediaPlayer currentPlayer = player;
        player = null;
        if (currentPlayer != null) {
            try { currentPlayer.release(); } catch (RuntimeException ignored) {}
        }
        File file = temporary;
        temporary = null;
        if (file != null) {
            try { file.delete(); } catch (RuntimeException ignored) {}
        }
    }

    void foreground()
    {
        // A session or draft that became invalid while backgrounded closes the view instead of
        // restoring it.
        if (!allowed())
        {
            close();
            return;
        }
        background = false;
        if (fullVideo != null)
            fullVideo.foreground();
    }

    /**
     * Holds the video and sets its height. width and height are the video's pixel size, set when
     * it is prepared and 0 until then.
     */
    private static final class MediaFrame extends FrameLayout
    {
        int width, height;
        final boolean round;
        MediaFrame(Context context, boolean roundFrame) { super(context); round = roundFrame; }
        @Override protected void onMeasure(int widthSpec, int heightSpec)
        {
            int size = MeasureSpec.getSize(widthSpec);
            // Round frames are forced square at the given width. Others take
            // MediaPolicy.videoHeight of that width, a 250 dp value and the video dimensions.
            super.onMeasure(widthSpec, round ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(MediaPolicy.videoHeight(size,
                    UiKit.dp(getContext(), 250.0F), width, height), MeasureSpec.EXACTLY));
        }
    }
}
