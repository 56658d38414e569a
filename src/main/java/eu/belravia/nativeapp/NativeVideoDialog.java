/*
 * Plays one video address in a dialog built in code, with play or pause, a seek bar, ten-second
 * skips, a speed picker and a retry button. Each load is an attempt: startAttempt bumps a counter,
 * makes a fresh VideoView through the factory and wires listeners that ignore any event whose
 * captured counter and surface no longer match. A single 30-second handler timeout fails a load
 * that never prepares or a buffering stall that never ends, while a 500 ms ticker refreshes the
 * controls as long as the dialog shows. Most entry points first check that the session, account
 * and epoch captured at construction are still current, and dismiss the dialog if not. Dismissal
 * runs release, which marks the dialog closed for good, invalidates the attempt and stops the
 * player.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Compact in-app video player dialog with seek, skip and speed controls.
 */
final class NativeVideoDialog extends Dialog {
  /**
   * Supplies the video surface; startAttempt calls it once per attempt, so every retry plays on a
   * new VideoView, and the four-argument constructor uses one that builds a plain VideoView.
   */
  interface VideoFactory { VideoView create(Activity activity); }

  private final Activity activity;
  private final ThemePalette colors;
  private final String address;
  private final String caption;
  private final VideoFactory videoFactory;
  private Button play, retry, speed, backward, forward;
  private TextView status, time;
  private ProgressBar progress;
  private SeekBar seek;
  /**
   * Main-looper handler that carries both the ticker and the timeout, so release can drop both
   * with one removeCallbacksAndMessages call.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private VideoView video;
  private VideoFrame frame;
  /**
   * The player handed to the prepared listener; only it can take PlaybackParams, and stopVideo
   * clears it, so changeRate refuses until the next prepare.
   */
  private MediaPlayer preparedPlayer;
  private AlertDialog speedDialog;
  /**
   * At most one timeout is pending, because waitForVideo and every other poster call clearTimeout
   * before posting.
   */
  private Runnable timeout;
  /**
   * attempt rises on each start, failure and release, and callbacks compare it with the value they
   * captured; resumePosition is the last known position in milliseconds and survives failures so a
   * retry seeks back to it.
   */
  private int attempt, resumePosition;
  /**
   * The last rate that was applied; the prepared listener resets it to 1 and then reapplies it to
   * the new player.
   */
  private float playbackSpeed = 1f;
  /**
   * background blocks play, seek, skip and speed; wantsPlayback records that the user asked to
   * play, so a stall while buffering still counts as playing.
   */
  private boolean prepared, background, seeking, closed, completed, buffering, wantsPlayback;
  private final SessionCoordinator ownerSession;
  private final int ownerAccount;
  private final long ownerEpoch;

  NativeVideoDialog(Activity activity, ThemePalette colors, String address, String caption) {
    this(activity, colors, address, caption, owner -> new VideoView(owner));
  }

  NativeVideoDialog(Activity activity, ThemePalette colors, String address, String caption,
      VideoFactory factory) {
    super(activity);
    this.activity = activity;
    this.colors = colors;
    this.address = address;
    this.caption = MediaPolicy.title(caption, "video");
    this.videoFactory = factory;
    ownerSession = Api.session;
    // If prefs or the session is missing at construction, the account becomes Integer.MIN_VALUE,
    // which ownerCurrent reads as nothing to check.
    ownerAccount = Api.prefs != null && ownerSession != null
        ? Api.prefs.getInt("userId", 0) : Integer.MIN_VALUE;
    ownerEpoch = ownerSession == null ? 0 : ownerSession.epoch();
  }

  /**
   * Reposts itself every 500 ms and stops at the first run that finds the dialog closed or hidden;
   * show starts it and release also drops it.
   */
  private final Runnable ticker = new Runnable() { public void run() {
    if (closed || !isShowing()) return;
    updateControls();
    handler.postDelayed(this, 500);
  }};

  /**
   * Builds the views only; playback starts in show, after super.show has run this method.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    ScrollView root = new ScrollView(activity);
    root.setFillViewport(false);
    root.setVerticalScrollBarEnabled(false);
    LinearLayout column = UiKit.column(activity);
    column.setBackground(UiKit.shape(activity, ThemeTokens.of(colors).panel, 22, colors.border));
    column.setPadding(dp(16), dp(12), dp(16), dp(16));
    root.addView(column);

    LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = ContentStyle.text(activity, colors, caption, 18, true);
    title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
    header.addView(title, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Closing goes through the overridden dismiss, so the player is released before the window
    // goes.
    Button close = icon("close", "Закрити відео", this::dismiss);
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    ContentStyle.add(column, header, 0, 8);

    frame = new VideoFrame(activity);
    frame.setBackgroundColor(Color.BLACK);
    ContentStyle.add(column, frame, 0, 10);

    LinearLayout loading = new LinearLayout(activity); loading.setGravity(Gravity.CENTER_VERTICAL);
    progress = new ProgressBar(activity);
    progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
    loading.addView(progress, new LinearLayout.LayoutParams(dp(20), dp(20)));
    status = ContentStyle.caption(activity, colors, "Завантаження відео…");
    status.setPadding(dp(10), 0, 0, 0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    loading.addView(status, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ContentStyle.add(column, loading, 0, 6);

    // The bar runs 0 to 1000, a per-mille of the duration: progress 250 on a 120000 ms clip means
    // 30000 ms, and the secondary progress is the buffer percent times ten.
    seek = new SeekBar(activity); seek.setMax(1000);
    seek.setProgressTintList(ColorStateList.valueOf(colors.accent));
    seek.setThumbTintList(ColorStateList.valueOf(colors.accent));
    seek.setSecondaryProgressTintList(ColorStateList.valueOf(colors.muted));
    seek.setProgressBackgroundTintList(ColorStateList.valueOf(colors.border));
    seek.setMinimumHeight(dp(48)); seek.setContentDescription("Позиція відео");
    seek.setEnabled(false);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // Only user changes on a prepared clip matter; programmatic setProgress calls from
        // updateControls return here.
        if (!fromUser || !prepared || video == null) return;
        int duration = video.getDuration();
        if (duration > 0) {
          // The long cast keeps duration times progress from overflowing int, which would happen
          // past about 2147483 ms, roughly 35.8 minutes.
          time.setText(MediaPolicy.clock((long) duration * value / 1000)
              + " / " + MediaPolicy.clock(duration));
          // While a finger drags the thumb only the time label follows it; non-touch changes such
          // as keys seek at once.
          if (!seeking) seekToPosition((long) duration * value / 1000);
        }
      }
      public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
      // Seeks once to the final thumb spot, then clears seeking so updateControls moves the thumb
      // again.
      public void onStopTrackingTouch(SeekBar bar) {
        if (prepared && video != null) {
          int duration = video.getDuration();
          if (duration > 0) seekToPosition((long) duration * bar.getProgress() / 1000);
        }
        seeking = false;
      }
    });
    column.addView(seek, new LinearLayout.LayoutParams(-1, dp(48)));
    time = ContentStyle.caption(activity, colors, "Тривалість ще невідома");
    ContentStyle.add(column, time, 0, 10);

    speed = ContentStyle.button(activity, colors, "Швидкість: 1×", false, this::chooseSpeed);
    // Stays hidden until updateControls sees a prepared clip with a positive duration.
    speed.setEnabled(false); speed.setVisibility(View.GONE);
    ContentStyle.add(column, speed, 0, 4);

    AdaptiveActions precision = new AdaptiveActions(activity);
    backward = ContentStyle.button(activity, colors, "−10 с", false, () -> skip(-10_000));
    backward.setContentDescription("Назад на 10 секунд");
    forward = ContentStyle.button(activity, colors, "+10 с", false, () -> skip(10_000));
    forward.setContentDescription("Вперед на 10 секунд");
    backward.setEnabled(false); forward.setEnabled(false);
    precision.action(backward); precision.action(forward); column.addView(precision);

    AdaptiveActions actions = new AdaptiveActions(activity);
    play = ContentStyle.button(activity, colors, "Відтворити", true, () -> {
      try {
        if (!ensureOwner() || !prepared || video == null || background) return;
        // A stall counts as playing, so pressing the button during buffering pauses instead of
        // calling start twice.
        if (video.isPlaying() || (buffering && wantsPlayback)) pausePlayback();
        else {
          // After completion playback restarts from the beginning instead of at the end.
          if (completed) video.seekTo(0);
          completed = false; wantsPlayback = true; video.start();
          if (buffering) {
            progress.setVisibility(View.VISIBLE); status.setText("Буферизація…");
            // Rearms the 30-second stall timeout, which fails the attempt only if buffering is
            // still set when it fires.
            waitForVideo(attempt, video, false);
          }
        }
        updateControls();
      } catch (RuntimeException runtimeException) {
        failed("Не вдалося відкрити відео.");
      }
    });
    play.setEnabled(false);
    actions.action(play);
    // Retry reruns startAttempt with a new surface; the saved resumePosition carries over.
    retry = ContentStyle.button(activity, colors, "Спробувати знову", false, this::startAttempt);
    retry.setVisibility(View.GONE); actions.action(retry); column.addView(actions);

    setContentView(root);
    setCanceledOnTouchOutside(false);
    // release returns early once closed is set, so reaching it from both the listener and the
    // dismiss override is harmless.
    setOnDismissListener(dialog -> release());
  }

  /** Whether the session, account and epoch captured at construction are still the active ones. */
  private boolean ownerCurrent() {
    if (ownerAccount == Integer.MIN_VALUE) return true;
    // All four must match; a change of session object, account in either place, or epoch makes the
    // next guarded action dismiss the dialog.
    return ownerSession == Api.session && Api.prefs != null
        && ownerAccount == ownerSession.account()
        && ownerAccount == Api.prefs.getInt("userId", 0)
        && ownerEpoch == ownerSession.epoch();
  }
  /** Close instead of allowing a stale dialog action to reach another owner. */
  private boolean ensureOwner() {
    if (ownerCurrent()) return true;
    dismiss();
    return false;
  }

  /**
   * Every listener and timeout uses this to drop stale events, and because it calls ensureOwner, a
   * stale owner dismisses even from a callback.
   */
  private boolean current(int checkedAttempt, VideoView surface) {
    return !closed && ensureOwner() && checkedAttempt == attempt && surface == video;
  }

  private void clearTimeout() {
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
  }

  /**
   * With preparing set, the timeout fails the attempt only if it is still unprepared; otherwise it
   * fails only if still buffering, so a load that prepared in time lets it pass silently.
   */
  private void waitForVideo(int checkedAttempt, VideoView surface, boolean preparing) {
    clearTimeout();
    timeout = () -> {
      if (!current(checkedAttempt, surface)) return;
      if (!(preparing ? !prepared : buffering)) return;
      failed(preparing
          ? "Сервер не відповів вчасно. Перевірте з’єднання та повторіть спробу."
          : "Відтворення перервано: відео не завантажується. Перевірте з’єднання та повторіть спробу.");
    };
    handler.postDelayed(timeout, 30_000);
  }

  private void startAttempt() {
    if (closed || !ensureOwner()) return;
    // Captured per attempt; since failed and release both increment attempt, callbacks from this
    // surface lose their match afterwards.
    int checkedAttempt = ++attempt;
    prepared = false; seeking = false; completed = false; buffering = false;
    wantsPlayback = false;
    play.setEnabled(false); play.setText("Відтворити"); seek.setEnabled(false); seek.setProgress(0); seek.setSecondaryProgress(0);
    backward.setEnabled(false); forward.setEnabled(false); speed.setEnabled(false);
    time.setText("Тривалість ще невідома"); progress.setVisibility(View.VISIBLE);
    status.setText("Завантаження відео…"); retry.setVisibility(View.GONE);
    // Detaches and stops the previous surface before it leaves the frame.
    clearTimeout(); stopVideo();
    frame.removeAllViews();
    video = videoFactory.create(activity);
    VideoView surface = video;
    surface.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    frame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    surface.setOnPreparedListener(player -> { try {
      if (!current(checkedAttempt, surface)) return;
      prepared = true; preparedPlayer = player; buffering = false;
      clearTimeout(); progress.setVisibility(View.GONE);
      frame.videoWidth = player.getVideoWidth();
      frame.videoHeight = player.getVideoHeight();
      frame.requestLayout();
      play.setEnabled(true); int duration = surface.getDuration();
      // Restores the saved position clamped to the duration, e.g. 95000 on a 90000 ms clip seeks
      // to 90000; a stream with no duration drops it.
      if (resumePosition > 0 && duration > 0) {
        surface.seekTo(Math.min(resumePosition, duration));
      }
      else if (duration <= 0) resumePosition = 0;
      // The label and field reset to 1 first, so if reapplying fails, the display matches the new
      // player's default rate.
      float restoredSpeed = playbackSpeed;
      playbackSpeed = 1f; speed.setText("Швидкість: 1×");
      if (restoredSpeed != 1f && duration > 0) applyPreparedRate(restoredSpeed);
      // A dialog prepared while in the background stays paused with wantsPlayback false.
      wantsPlayback = !background;
      if (wantsPlayback) surface.start();
      updateControls();
    } catch (RuntimeException runtimeException) {
      failed("Не вдалося відкрити відео.");
    }});
    surface.setOnInfoListener((player, what, extra) -> {
      if (!current(checkedAttempt, surface)) return true;
      // Buffering start only counts after prepare.
      if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && prepared) {
        boolean wasBuffering = buffering;
        buffering = true;
        // When paused or in the background, buffering is still recorded but no spinner or timeout
        // is shown.
        if (wantsPlayback && !background) {
          progress.setVisibility(View.VISIBLE);
          status.setText("Буферизація…");
          // Restarts the timeout only on a new stall or when none is pending, so repeated start
          // events don't extend the 30-second window.
          if (!wasBuffering || timeout == null)
            waitForVideo(checkedAttempt, surface, false);
          updateControls();
        }
      } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
          && prepared) {
        buffering = false;
        clearTimeout();
        progress.setVisibility(View.GONE); updateControls();
      }
      return false;
    });
    surface.setOnCompletionListener(player -> {
      if (!current(checkedAttempt, surface)) return;
      completed = true; buffering = false; wantsPlayback = false; clearTimeout();
      progress.setVisibility(View.GONE); updateControls();
    });
    // Returning true marks the error handled, so VideoView skips its own error alert.
    surface.setOnErrorListener((player, what, extra) -> {
      if (current(checkedAttempt, surface))
        failed("Відео недоступне або його формат не підтримується.");
      return true;
    });
    // The timeout is posted before setVideoURI, so a source that never prepares still fails after
    // 30 seconds.
    waitForVideo(checkedAttempt, surface, true);
    try { surface.setVideoURI(Uri.parse(address)); }
    catch (Exception networkProviderFailure) {
      failed("Не вдалося відкрити відео.");
    }
  }

  private void chooseSpeed() {
    if (!ensureOwner() || !prepared || background || video == null
        || video.getDuration() <= 0 || (speedDialog != null && speedDialog.isShowing())) return;
    String[] labels = {"0,5×", "1×", "1,25×", "1,5×", "2×"};
    float[] values = {.5f, 1f, 1.25f, 1.5f, 2f}; int checked = 1;
    // Exact float comparison works because these literals match the values changeRate accepts and
    // stores.
    for (int i = 0; i < values.length; i++) if (values[i] == playbackSpeed) checked = i;
    speedDialog = ThemeDialogs.builder(activity, colors)
        .setTitle("Швидкість відео")
        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
          // The menu closes only when the rate took effect; on failure it stays open with the
          // message in status.
          if (changeRate(values[which])) dialog.dismiss();
        })
        .setNegativeButton("Закрити", null)
        .create();
    speedDialog.show();
  }

  /**
   * Setting a non-zero speed on a paused MediaPlayer starts it, so the playing state is read first
   * and the player is paused again if it was not playing.
   */
  private boolean applyPreparedRate(float requestedRate) {
    try {
      boolean playing = video.isPlaying();
      preparedPlayer.setPlaybackParams(new PlaybackParams()
          .setSpeed(requestedRate).setPitch(1f));
      if (!playing) preparedPlayer.pause();
      playbackSpeed = requestedRate; speed.setText("Швидкість: "
          + String.valueOf(requestedRate).replace(".0", "").replace('.', ',') + "×");
      return true;
    } catch (RuntimeException unsupported) {
      status.setText("Цей плеєр не підтримує зміну швидкості. Попередню швидкість збережено.");
      return false;
    }
  }

  /**
   * Sets background before pausing, so the following updateControls disables seeking, skipping and
   * speed.
   */
  void pauseForBackground() {
    background = true;
    if (video != null && prepared) { pausePlayback(); updateControls(); }
  }
  /**
   * Only re-enables controls; playback resumes when the user presses play.
   */
  void foreground() {
    if (!ensureOwner()) return;
    background = false;
    updateControls();
  }

  private void stopVideo() {
    preparedPlayer = null;
    if (video == null) return;
    // Listeners are removed before stopPlayback, so no callback fires for this surface afterward.
    video.setOnPreparedListener(null); video.setOnInfoListener(null);
    video.setOnCompletionListener(null); video.setOnErrorListener(null);
    try { video.stopPlayback(); } catch (RuntimeException ignored) {}
  }

  private void release() {
    if (closed) return;
    // Raising attempt invalidates any captured attempt, and clearing the handler also ends the
    // ticker.
    closed = true; prepared = false; attempt++; handler.removeCallbacksAndMessages(null);
    timeout = null;
    if (speedDialog != null) speedDialog.dismiss();
    stopVideo(); video = null;
    if (frame != null) frame.removeAllViews();
  }
  @Override public void dismiss() { release(); super.dismiss(); }

  private Button icon(String glyph, String label, Runnable action) {
    Button button = ContentStyle.button(activity, colors, "", false, action);
    button.setPadding(0, 0, 0, 0);
    // Draws the glyph as a foreground inset 13 dp inside the 48 dp button.
    button.setForeground(new InsetDrawable(new MediaGlyph(glyph, colors.text), dp(13)));
    button.setContentDescription(label);
    button.setTooltipText(label); return button;
  }
  private int dp(int value) { return UiKit.dp(activity, value); }

  private void failed(String message) {
    // With a stale owner this dismisses instead of showing the error.
    if (!ensureOwner()) return;
    // Saves the position only when a duration exists, so a retry can resume it.
    try { if (prepared && video != null && video.getDuration() > 0)
      resumePosition = Math.max(0, video.getCurrentPosition()); } catch (RuntimeException ignored) {}
    prepared = false; buffering = false; wantsPlayback = false;
    // Raising attempt makes late callbacks from the failed surface ignore themselves.
    attempt++; clearTimeout(); stopVideo(); progress.setVisibility(View.GONE); status.setText(message);
    play.setText("Відтворити"); play.setEnabled(false);
    seek.setEnabled(false); backward.setEnabled(false); forward.setEnabled(false);
    speed.setEnabled(false); speed.setVisibility(View.GONE); retry.setVisibility(View.VISIBLE);
  }

  private void pausePlayback() {
    // Clearing the timeout keeps a pause during buffering from failing 30 seconds later.
    try { wantsPlayback = false; clearTimeout(); progress.setVisibility(View.GONE);
      video.pause(); } catch (RuntimeException runtimeException) { failed("Не вдалося відкрити відео."); }
  }

  private void seekToPosition(long target) {
    try {
      if (closed || !ensureOwner() || background || !prepared || video == null)
        return;
      int duration = video.getDuration();
      if (duration <= 0) return;
      // Clears completed so the next play press continues from here rather than from zero.
      completed = false;
      // Clamps to the clip: a skip of -10000 at 4000 ms asks for -6000 and lands at 0.
      video.seekTo((int) Math.max(0, Math.min(duration, target)));
      updateControls();
    } catch (RuntimeException runtimeException) { failed("Не вдалося відкрити відео."); }
  }

  private void updateControls() {
    try {
      if (closed || !ensureOwner() || !prepared || video == null) return;
      int duration = video.getDuration(), position = Math.max(0, video.getCurrentPosition());
      boolean playing = video.isPlaying() || (buffering && wantsPlayback);
      play.setText(playing ? "Пауза" : completed ? "Відтворити знову" : "Відтворити");
      // The status text changes only when no spinner shows, so a loading or buffering message is
      // not overwritten.
      if (progress.getVisibility() != View.VISIBLE)
        status.setText(completed ? "Перегляд завершено" : playing ? "Відтворення" : "На паузі");
      // Clamps the buffer percent and scales it to the bar: 37 percent becomes 370.
      int buffered = duration > 0 ? Math.max(0, Math.min(100, video.getBufferPercentage())) : 0;
      seek.setSecondaryProgress(buffered * 10);
      seek.setContentDescription(duration > 0 ? "Позиція відео. "
          + MediaPolicy.clock(position) + " із " + MediaPolicy.clock(duration)
          + ". Завантажено " + buffered + " відсотків" : "Потік без заданої тривалості");
      speed.setVisibility(duration > 0 ? View.VISIBLE : View.GONE);
      speed.setEnabled(duration > 0 && !background);
      // Each refresh records the position so failed or a retry can resume it.
      if (duration > 0) resumePosition = Math.min(duration, position);
      seek.setEnabled(duration > 0 && !background);
      backward.setEnabled(duration > 0 && position > 0 && !background);
      forward.setEnabled(duration > 0 && position < duration && !background);
      if (!seeking) {
        // 1000L avoids overflow; position 45000 of 180000 gives 250.
        seek.setProgress(duration > 0 ? (int) Math.min(1000, 1000L * position / duration) : 0);
        time.setText(MediaPolicy.clock(position) + (duration > 0 ? " / " + MediaPolicy.clock(duration)
            : " · Потік без заданої тривалості"));
      }
    } catch (RuntimeException runtimeException) { failed("Не вдалося відкрити відео."); }
  }

  /** Applies one of the offered playback speeds through the same checks as the speed menu. */
  boolean changeRate(float requestedRate) {
    try {
      if (closed || !ensureOwner() || background || !prepared || video == null
          || preparedPlayer == null || video.getDuration() <= 0) return false;
      if (requestedRate != .5f && requestedRate != 1f && requestedRate != 1.25f
          && requestedRate != 1.5f && requestedRate != 2f) return false;
      return applyPreparedRate(requestedRate);
    } catch (RuntimeException runtimeException) {
      failed("Не вдалося відкрити відео."); return false;
    }
  }

  @Override public void show() {
    // A closed dialog can never show again, since release is one-way.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    if (closed || isShowing() || !ensureOwner()) return;
    super.show();
    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
      // Width is the smaller of the screen less 24 dp and 640 dp.
      window.setLayout(Math.min(screenWidth - dp(24), dp(640)),
          ViewGroup.LayoutParams.WRAP_CONTENT); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams params = window.getAttributes();
      params.dimAmount = .62f; window.setAttributes(params);
    }
    // Runs after super.show, because startAttempt touches views that onCreate builds.
    startAttempt();
    handler.post(ticker);
  }

  /**
   * Offset is in milliseconds; the seek itself is clamped in seekToPosition.
   */
  void skip(long offset) {
    try {
      if (closed || !ensureOwner() || background) return;
      if (prepared && video != null) seekToPosition(video.getCurrentPosition() + offset);
    } catch (RuntimeException runtimeException) { failed("Не вдалося відкрити відео."); }
  }

  /**
   * Sets its own exact height from MediaPolicy.videoHeight using the available width, a cap of 48
   * percent of screen height and the video size, which stays 0 until the prepared listener fills
   * it and requests layout.
   */
  private final class VideoFrame extends FrameLayout {
    int videoWidth;
    int videoHeight;

    VideoFrame(Context context) { super(context); }
    @Override protected void onMeasure(int width, int height) {
      int available = MeasureSpec.getSize(width);
      int maximumVideoHeight = Math.round(
          getResources().getDisplayMetrics().heightPixels * .48f);
      int reserved = MediaPolicy.videoHeight(available, maximumVideoHeight,
          videoWidth, videoHeight);
      super.onMeasure(width, MeasureSpec.makeMeasureSpec(reserved,
          MeasureSpec.EXACTLY));
    }
  }
}
