/*
 * Records a voice message with the microphone, lets the user play it back, and hands the finished
 * file to a callback as a Uri plus its length in milliseconds. The static show method checks the
 * microphone permission before building the dialog. From then on, startRecording, stopRecording,
 * togglePreview and choose drive a shared set of flags (recording, previewReady, background,
 * closed, transferred). A 200 ms tick on the main looper updates the clock and seek bar, and it
 * closes the dialog once allowed() fails. Every exit runs release(), which frees the recorder and
 * player and deletes the file unless choose has already handed it off.
 */
package eu.belravia.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;

final class NativeMailRecorder extends Dialog {
    /**
     * The account id and session epoch are captured once at construction, so allowed() can tell
     * when the user or session has changed while the dialog is open.
     */
    private final Activity activity; private final ThemePalette palette; private final long limit; private final BiConsumer<Uri, Long> selected; private final int account; private final long epoch;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 200 ms until release() removes all callbacks or closed is set.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (closed) return; if (!allowed()) { dismiss(); return; }
        // While recording, the elapsed time is checked against the voice duration limit as a
        // backup to the recorder's own max-duration info event.
        if (recording) { long elapsed = SystemClock.elapsedRealtime() - started; time.setText(MediaPolicy.clock(elapsed)); if (elapsed >= NativeMailMediaPolicy.durationLimit("voice")) stopRecording(); }
        else if (player != null && previewReady) { int position = player.getCurrentPosition(); if (!seeking) seek.setProgress(duration > 0 ? (int)Math.min(1000, position * 1000L / duration) : 0); time.setText(MediaPolicy.clock(position) + " / " + MediaPolicy.clock(duration)); }
        // During preview, position is scaled to 0..1000; for example, 30000 ms of a 120000 ms clip
        // gives 250. The bar is left alone while the user drags it.
        handler.postDelayed(this, 200);
    } };
    private TextView time, status; private SeekBar seek; private Button record, stop, preview, send; private MediaRecorder recorder; private MediaPlayer player; private File file; private AudioManager audio; private AudioFocusRequest focus;
    /**
     * The flags are read and written only from main-thread callbacks (dialog buttons, the tick
     * handler and listeners whose source is checked against the current recorder or player).
     */
    private long started, duration; private boolean recording, previewReady, closed, background, focused, seeking, transferred;
    private NativeMailRecorder(Activity activity, ThemePalette palette, long limit, BiConsumer<Uri, Long> selected) { super(activity); this.activity = activity; this.palette = palette; this.limit = NativeMailMediaPolicy.limit(limit); this.selected = selected; this.account = Api.prefs.getInt("userId", 0); this.epoch = Api.session.epoch(); }
    /**
     * Checks that the activity is alive, the session epoch is unchanged, and attachment export is
     * still allowed for the captured account.
     */
    private boolean allowed() { return !activity.isDestroyed() && !activity.isFinishing() && epoch == Api.session.epoch() && AttachmentExport.allowed(account); }
    static NativeMailRecorder show(Activity activity, ThemePalette palette, long limit, BiConsumer<Uri, Long> selected) {
        // Returns null without creating a dialog when the microphone permission is missing, so
        // callers must handle a null result.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { Toast.makeText(activity, "Для запису голосу надайте доступ до мікрофона.", Toast.LENGTH_LONG).show(); return null; }
        NativeMailRecorder dialog = new NativeMailRecorder(activity, palette, limit, selected); ThemeDialogs.show(dialog, palette); return dialog;
    }
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout box = UiKit.column(activity); box.setPadding(dp(18), dp(16), dp(18), dp(16));
        box.setBackground(UiKit.shape(activity, palette.surface, 20, palette.border));
        ContentStyle.add(box, ContentStyle.text(activity, palette, "Голосове повідомлення", 20, true), 0, 8);
        ContentStyle.add(box, ContentStyle.caption(activity, palette, "Запишіть до 5 хвилин, прослухайте та додайте до повідомлення."), 0, 10);
        time = ContentStyle.text(activity, palette, "0:00", 28, true); time.setGravity(Gravity.CENTER); ContentStyle.add(box, time, 0, 10);
        status = ContentStyle.caption(activity, palette, "Натисніть «Записати»."); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); ContentStyle.add(box, status, 0, 10);
        // The seek bar uses a 0..1000 scale that is independent of the clip length, and it stays
        // disabled until a preview has been prepared.
        seek = new SeekBar(activity); seek.setMax(1000); seek.setEnabled(false); seek.setMinimumHeight(dp(48)); seek.setContentDescription("Позиція голосового запису"); seek.setProgressTintList(ColorStateList.valueOf(palette.accent)); seek.setThumbTintList(ColorStateList.valueOf(palette.accent));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seekBar, int value, boolean user) {}
            public void onStartTrackingTouch(SeekBar seekBar) { seeking = true; }
            // Maps the dropped position back to milliseconds; for example, progress 250 of a
            // 120000 ms clip seeks to 30000 ms.
            public void onStopTrackingTouch(SeekBar seekBar) { if (player != null && previewReady) player.seekTo((int)(duration * seekBar.getProgress() / 1000L)); seeking = false; } }); box.addView(seek);
        AdaptiveActions actions = new AdaptiveActions(activity);
        record = ContentStyle.button(activity, palette, "Записати", true, this::startRecording); actions.action(record);
        stop = ContentStyle.button(activity, palette, "Зупинити", false, this::stopRecording); stop.setVisibility(View.GONE); actions.action(stop);
        preview = ContentStyle.button(activity, palette, "Прослухати", false, this::togglePreview); preview.setEnabled(false); actions.action(preview);
        send = ContentStyle.button(activity, palette, "Додати до повідомлення", true, this::choose); send.setEnabled(false); actions.action(send); box.addView(actions);
        ContentStyle.add(box, ContentStyle.button(activity, palette, "Скасувати", false, this::dismiss), 10, 0);
        // The dismiss listener and the dismiss override both call release(); the closed flag makes
        // the second call a no-op.
        setContentView(box); setCanceledOnTouchOutside(false); setOnDismissListener(d -> release()); handler.post(tick);
        audio = activity.getSystemService(AudioManager.class);
        // Negative focus changes are the loss cases, and any loss pauses playback, which also
        // gives up the focus request.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(change -> { if (change < 0) pausePreview(); }).build();
    }
    @Override public void show() {
        // Caps the window width at 480 dp, or at the screen width minus 24 dp if that is smaller.
        super.show(); Window window = getWindow(); if (window != null) window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(480)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private void startRecording() {
        if (closed || background || !allowed()) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { error("Немає дозволу на мікрофон."); return; }
        // Any earlier take is discarded before a new one starts: the player is released, the old
        // file is deleted, and send and preview are disabled.
        resetPreview(); if (file != null) { file.delete(); file = null; } duration = 0; send.setEnabled(false); preview.setEnabled(false); seek.setEnabled(false); seek.setProgress(0);
        try {
            // The app's own playback service is stopped before the microphone is opened.
            activity.stopService(new Intent(activity, AudioPlaybackService.class)); file = NativeMailCapture.create(activity, "voice", "m4a"); recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioChannels(1); recorder.setAudioSamplingRate(44100); recorder.setAudioEncodingBitRate(64000); recorder.setOutputFile(file.getAbsolutePath());
            // The duration cap of 299750 ms is 250 ms under five minutes. The size cap is 95% of
            // the limit, so a limit of 10000000 bytes stops at 9500000, with 1024 bytes as the
            // minimum.
            recorder.setMaxDuration(299750); recorder.setMaxFileSize(Math.max(1024, (long)(limit * .95)));
            // Comparing source with recorder ignores events from a recorder that has already been
            // released or replaced.
            recorder.setOnInfoListener((source, what, extra) -> { if (source == recorder && recording && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) stopRecording(); });
            // A recorder error throws away the partial file and returns the buttons to the idle
            // state.
            recorder.setOnErrorListener((source, what, extra) -> { if (source == recorder) { releaseRecorder(); if (file != null) { file.delete(); file = null; } recording = false; paint(); error("Мікрофон недоступний. Спробуйте ще раз."); } });
            // The screen is kept on only while recording; paint() clears the flag once recording
            // is false.
            recorder.prepare(); recorder.start(); started = SystemClock.elapsedRealtime(); recording = true; getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); status.setTextColor(palette.accent); status.setText("Йде запис · мікрофон увімкнений"); paint();
        } catch (Exception failed) { releaseRecorder(); if (file != null) { file.delete(); file = null; } recording = false; paint(); error("Не вдалося почати запис. Перевірте доступ до мікрофона."); }
    }
    private void stopRecording() {
        // recording is cleared first, so repeat calls from the tick, the info listener or going to
        // the background return at once.
        if (!recording) return; recording = false; long elapsed = SystemClock.elapsedRealtime() - started;
        try {
            // If the session became invalid during the take, the dialog closes and release()
            // deletes the file.
            recorder.stop(); releaseRecorder(); if (!allowed()) { dismiss(); return; }
            if (file == null || file.length() <= 0 || file.length() > limit) throw new IOException("Запис порожній або перевищує ліміт файла.");
            // Prefers the container's duration metadata and falls back to wall-clock elapsed time
            // when the key is absent.
            MediaMetadataRetriever metadata = new MediaMetadataRetriever(); try { metadata.setDataSource(file.getAbsolutePath()); String value = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); duration = value == null ? elapsed : Long.parseLong(value); } finally { try { metadata.release(); } catch (Exception ignored) {} }
            // Any failure in this block lands in the catch, which deletes the file and resets
            // duration to 0, so choose() will refuse it.
            if (!NativeMailMediaPolicy.durationAllowed("voice", duration)) throw new IOException("Запишіть від 1 секунди до 5 хвилин.");
            status.setTextColor(palette.muted); status.setText("Запис готовий · " + ChatAttachmentStore.sizeLabel(file.length())); time.setText(MediaPolicy.clock(duration)); send.setEnabled(true); preview.setEnabled(true); record.setText("Записати знову");
        } catch (Exception failed) { releaseRecorder(); if (file != null) { file.delete(); file = null; } duration = 0; error(failed.getMessage() == null ? "Не вдалося завершити запис. Спробуйте ще раз." : failed.getMessage()); }
        finally { paint(); }
    }
    /**
     * Shows either the record or the stop button depending on the recording state.
     */
    private void paint() { record.setVisibility(recording ? View.GONE : View.VISIBLE); stop.setVisibility(recording ? View.VISIBLE : View.GONE); if (getWindow() != null && !recording) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    private void togglePreview() {
        if (closed || background || file == null || recording || !allowed()) return;
        // Once a player is prepared, the button only toggles between play and pause; otherwise a
        // new player is built asynchronously.
        if (player != null && previewReady) { if (player.isPlaying()) pausePreview(); else playPreview(); return; }
        // The local variable mine lets each callback check that it still belongs to the current
        // player, because resetPreview can replace or null the player before preparation finishes.
        resetPreview(); preview.setEnabled(false); status.setText("Готую прослуховування…"); try { player = new MediaPlayer(); MediaPlayer mine = player; mine.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); mine.setDataSource(file.getAbsolutePath());
            mine.setOnPreparedListener(ready -> { if (!closed && mine == player) { previewReady = true; preview.setEnabled(true); seek.setEnabled(true); playPreview(); } });
            // Pausing on completion also gives up audio focus. The bar is pinned to 1000 so it
            // reads as the end.
            mine.setOnCompletionListener(done -> { if (done == player) { pausePreview(); seek.setProgress(1000); status.setText("Прослуховування завершено"); } });
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            mine.setOnErrorListener((bad, what, extra) -> { if (bad == player) { resetPreview(); preview.setEnabled(true); error("Не вдалося прослухати запис."); } return true; }); mine.prepareAsync();
        } catch (Exception failed) { resetPreview(); preview.setEnabled(true); error("Не вдалося відкрити запис."); }
    }
    private void playPreview() {
        if (player == null || !previewReady || closed || background || !allowed()) return;
        // Focus is requested once per play session; playback is blocked if the request is denied.
        if (!focused) { focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; if (!focused) { status.setText("Аудіо зайняте іншим додатком."); return; } }
        player.start(); preview.setText("Пауза"); status.setText("Прослуховування");
    }
    /**
     * Safe to call before onCreate or after release, since preview and audio are null-checked.
     */
    private void pausePreview() { if (player != null && previewReady && player.isPlaying()) player.pause(); if (preview != null) preview.setText("Прослухати"); if (focused && audio != null) { audio.abandonAudioFocusRequest(focus); focused = false; } }
    private void choose() {
        // Rechecks every state guard, including the duration rule, because the button might be
        // tapped after state changed.
        if (closed || background || file == null || recording || !allowed() || !NativeMailMediaPolicy.durationAllowed("voice", duration)) return;
        // transferred is set before dismiss() so release() keeps the file that was just handed to
        // the callback.
        try { Uri uri = NativeMailCaptureProvider.uri(activity, file); selected.accept(uri, duration); transferred = true; dismiss(); }
        catch (Exception failed) { error("Не вдалося додати запис. Спробуйте ще раз."); }
    }
    /**
     * pauseForBackground finalizes any take in progress rather than discarding it. foreground has
     * no effect after the dialog has closed.
     */
    void foreground() { if (!closed) background = false; } void pauseForBackground() { background = true; if (recording) stopRecording(); pausePreview(); }
    private void error(String message) { if (status != null) { status.setText(message); status.setTextColor(palette.error); } }
    /**
     * Pauses first so audio focus is returned before the player is released.
     */
    private void resetPreview() { pausePreview(); if (player != null) { player.release(); player = null; } previewReady = false; if (seek != null) seek.setEnabled(false); }
    /**
     * reset() may throw when the recorder is in an odd state; that is ignored so release() always
     * runs.
     */
    private void releaseRecorder() { if (recorder != null) { try { recorder.reset(); } catch (Exception ignored) {} recorder.release(); recorder = null; } }
    /**
     * Idempotent through closed. It stops the tick and frees both media objects, and it deletes
     * the file unless it was handed off.
     */
    private void release() { if (closed) return; closed = true; handler.removeCallbacksAndMessages(null); recording = false; releaseRecorder(); resetPreview(); if (file != null && !transferred) { file.delete(); file = null; } }
    @Override public void dismiss() { release(); super.dismiss(); } private int dp(int value) { return UiKit.dp(activity, value); }
}
