/*
 * Runs a foreground Android service that streams one audio URL at a time through a MediaPlayer and
 * exposes control and state through a MediaSession, a media-style notification and a bound
 * SessionBinder. Start commands (PLAY, TOGGLE, STOP) and session callbacks all feed into
 * startSource, resume, pause, seek and finishPlayback, which share the player, audio-focus and
 * status flags on the main-thread handler. Each new source bumps a generation counter, and player
 * listeners ignore events from a player that has already been replaced. Most entry points first
 * confirm that the login session, account and epoch captured at PLAY still match Api's current
 * ones, and tear playback down when they don't. Paused or failed playback leaves the foreground
 * and expires after five minutes.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

public final class AudioPlaybackService extends Service {
    public static final String PLAY = "play";
    public static final String TOGGLE = "toggle";
    public static final String STOP = "stop";
    private static final String CHANNEL = "audio";
    /**
     * Keys for the session extras bundle written by publishExtras, plus the custom action name and
     * its minutes key read by onCustomAction; they are package-private so other classes can read
     * them.
     */
    static final String COMPLETED = "belravia.audio.completed", GENERATION = "belravia.audio.generation", OWNER_ACCOUNT = "belravia.audio.account", OWNER_EPOCH = "belravia.audio.epoch", SLEEP_DEADLINE = "belravia.audio.sleep", SLEEP_ACTION = "belravia.audio.sleep.set", SLEEP_MINUTES = "minutes";
    private static final int NOTIFICATION = 73001;
    // Creates the MediaPlayer used for each new source; can be replaced.
    interface PlayerFactory { MediaPlayer create(); }
    /**
     * Package-private so a different factory can be substituted; startSource calls it once per
     * source.
     */
    PlayerFactory playerFactory = MediaPlayer::new;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private MediaSession session;
    private MediaPlayer player;
    /**
     * address holds the URL accepted in onStartCommand; failure holds the message reported with
     * the ERROR state.
     */
    private String title = "Радіо", address = "", failure = "";
    /**
     * startWanted says whether preparation should end in playback; resumeOnFocus says whether a
     * focus gain should restart audio; sourceActive runs from startSource until finishPlayback or
     * onDestroy and gates caption.
     */
    private boolean hasFocus, ready, completed, playing, resumeOnFocus, failed, startWanted, sourceActive;
    /**
     * generation tags the current source in extras, metadata and sleep timers; sleepDeadline is an
     * elapsedRealtime instant, or 0 when no timer is set.
     */
    private long generation, sleepDeadline, ownerEpoch;
    private int ownerAccount;
    private SessionCoordinator ownerSession;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = this::finishPlayback;
    /**
     * Posted 30 seconds before giving up on prepareAsync; onPrepared and releasePlayer remove it
     * first.
     */
    private final Runnable preparationTimeout = () -> {
        if (player != null && !ready) fail("Аудіо не завантажилося вчасно. Перевірте з’єднання та спробуйте знову.");
    };
    /**
     * Re-posts itself every second until finishPlayback removes it, ending playback as soon as the
     * owner changes and refreshing position only while playing.
     */
    private final Runnable ticker = new Runnable() { public void run() {
        if (!ownerCurrent()) { finishPlayback(); return; }
        if (ready && playing) update(PlaybackState.STATE_PLAYING);
        handler.postDelayed(this, 1000L);
    } };
    private Runnable sleepTask;
    public final class SessionBinder extends Binder {
        public MediaSession.Token token() { return session.getSessionToken(); }
        /**
         * Returns the title only when a source is active and the caller presents the current
         * token, owner account, epoch and generation; a caller still holding generation 3 after a
         * new PLAY moved it to 4 gets an empty string.
         */
        public String caption(MediaSession.Token token, int account, long epoch, long expectedGeneration) {
            return sourceActive && ownerCurrent() && token != null && token.equals(session.getSessionToken()) && account == ownerAccount && epoch == ownerEpoch && expectedGeneration == generation ? title : "";
        }
    }
    private final SessionBinder binder = new SessionBinder();
    /**
     * Runs when output is about to fall back to the speaker, for example when headphones are
     * unplugged; clearing resumeOnFocus keeps a later focus gain from restarting audio.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { resumeOnFocus = false; pause(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        audio = getSystemService(AudioManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Аудіоплеєр", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "BelraviaAudio");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { resumeOnFocus = false; pause(); }
            @Override public void onStop() { finishPlayback(); }
            @Override public void onSeekTo(long pos) { seek(pos); }
            // The instanceof checks make a missing or mistyped extra ignore the action instead of
            // reaching setSleepTimer with getLong/getInt defaults.
            @Override public void onCustomAction(String action, Bundle extras) {
                if (SLEEP_ACTION.equals(action) && extras != null && extras.get(GENERATION) instanceof Long && extras.get(SLEEP_MINUTES) instanceof Integer)
                    setSleepTimer(extras.getLong(GENERATION), extras.getInt(SLEEP_MINUTES));
            }
        });
        session.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        session.setActive(true);
        // One request object is built once and reused, so the same request that was granted is the
        // one later abandoned.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> {
                    try {
                        // A permanent loss drops any pending resume, while a transient loss
                        // remembers whether audio was playing so the GAIN branch can restart it;
                        // ducking only drops volume to 20% until GAIN restores 100%.
                        if (change == AudioManager.AUDIOFOCUS_LOSS) { resumeOnFocus = false; hasFocus = false; pause(); }
                        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { resumeOnFocus = playing; hasFocus = false; pause(); }
                        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { if (player != null && ready) player.setVolume(.2f, .2f); }
                        else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                            hasFocus = true;
                            if (player != null && ready) player.setVolume(1f, 1f);
                            if (resumeOnFocus) { resumeOnFocus = false; resume(); }
                        }
                    } catch (RuntimeException e) { fail("Не вдалося відтворити аудіо. Перевірте з’єднання та спробуйте знову."); }
                }).build();
        IntentFilter i = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The flag overload exists from API 33 and keeps the receiver unexported; older versions
        // use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, i, RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, i);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Every path returns START_NOT_STICKY, and a missing intent or unknown action stops the
        // service instead of being ignored.
        if (intent == null) { finishPlayback(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (STOP.equals(action)) { finishPlayback(); return START_NOT_STICKY; }
        if (TOGGLE.equals(action)) {
            // TOGGLE only acts on the current owner's source; otherwise the service ends.
            if (!ownerCurrent()) { finishPlayback(); return START_NOT_STICKY; }
            if (playing) { resumeOnFocus = false; pause(); }
            else resume(); return START_NOT_STICKY;
        }
        if (!PLAY.equals(action)) { finishPlayback(); return START_NOT_STICKY; }
        // An empty result from MediaPolicy.https rejects the URL and stops the service.
        String url = MediaPolicy.https(intent.getStringExtra("url"), "https://test.app.example");
        if (url.isEmpty()) { finishPlayback(); return START_NOT_STICKY; }
        // The session object, stored user id and epoch captured here are the snapshot ownerCurrent
        // compares against from now on.
        if (Api.prefs == null || Api.session == null) Api.initialize(this);
        ownerSession = Api.session; ownerAccount = Api.prefs.getInt("userId", 0); ownerEpoch = ownerSession.epoch();
        if (!ownerCurrent()) { finishPlayback(); return START_NOT_STICKY; }
        address = url; title = MediaPolicy.title(intent.getStringExtra("title"), "audio");
        // Removing before posting keeps repeated PLAY commands to a single ticker chain.
        handler.removeCallbacks(ticker); handler.postDelayed(ticker, 1000L);
        startSource();
        return START_NOT_STICKY;
    }
    /**
     * Requires the very same session object still installed in Api, the captured account matching
     * both the session and the stored userId, and an unchanged epoch; an epoch moving from 5 to 6
     * fails the check.
     */
    private boolean ownerCurrent() { return ownerSession != null && ownerSession == Api.session && Api.prefs != null && ownerAccount == ownerSession.account() && ownerAccount == Api.prefs.getInt("userId", 0) && ownerEpoch == ownerSession.epoch(); }
    /**
     * Title and artist are fixed strings and the media id is the generation; duration is left out
     * while it is 0, meaning unknown.
     */
    private void metadata(long duration) { MediaMetadata.Builder b = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Аудіовідтворення").putString(MediaMetadata.METADATA_KEY_ARTIST, "Свої у Європі").putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Long.toString(generation)); if (duration > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, duration); session.setMetadata(b.build()); }
    private void startSource() {
        if (!ownerCurrent() || address.isEmpty()) { finishPlayback(); return; }
        // Cancels expiry and sleep, bumps generation, drops the old player and its focus, then
        // publishes the new generation with a BUFFERING state before entering the foreground.
        handler.removeCallbacks(expire); cancelSleep(); ++generation; releasePlayer(); sourceActive = true; completed = false; failed = false; failure = ""; startWanted = true; publishExtras(); metadata(0); update(PlaybackState.STATE_BUFFERING);
        startForeground(NOTIFICATION, notification("Підключаю аудіо…"));
        try { player = playerFactory.create(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()); player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK); player.setDataSource(address);
            // A pause that arrived while preparing cleared startWanted, so the prepared source
            // stays paused instead of starting.
            player.setOnPreparedListener(mp -> { if (mp != player) return; if (!ownerCurrent()) { finishPlayback(); return; } ready = true; handler.removeCallbacks(preparationTimeout); metadata(duration()); if (startWanted) resume(); else update(PlaybackState.STATE_PAUSED); });
            player.setOnCompletionListener(mp -> {
                // A completion with no known duration ends the service; otherwise the source stays
                // paused at its end with completed set, so the next resume restarts from 0.
                if (mp != player) return; if (!ownerCurrent() || duration() <= 0) { finishPlayback(); return; }
                completed = true; resumeOnFocus = false; pause(); publishExtras(); update(PlaybackState.STATE_PAUSED);
                getSystemService(NotificationManager.class).notify(NOTIFICATION, notification("Завершено"));
            });
            player.setOnSeekCompleteListener(mp -> { if (mp == player && ownerCurrent()) update(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED); });
            // Returning true marks the error handled, so MediaPlayer does not also invoke the
            // completion listener.
            player.setOnErrorListener((mp, w, e) -> { if (mp != player) return true; fail("Не вдалося відтворити аудіо. Перевірте з’єднання та спробуйте знову."); return true; });
            // Any exception during setup, including from setDataSource, is routed to fail.
            handler.postDelayed(preparationTimeout, 30_000L); player.prepareAsync();
        } catch (Exception e) { fail("Не вдалося відкрити аудіо. Спробуйте знову."); }
    }
    /**
     * Both report 0 before preparation or when the player throws, and clamp negative values such
     * as -1 to 0.
     */
    private int duration() { try { return ready && player != null ? Math.max(0, player.getDuration()) : 0; } catch (RuntimeException e) { return 0; } }
    private int position() { try { return ready && player != null ? Math.max(0, player.getCurrentPosition()) : 0; } catch (RuntimeException e) { return 0; } }
    private void update(int state) {
        if (session == null) return;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE;
        // Seeking is advertised only for a prepared source with a positive duration.
        if (ready && duration() > 0) actions |= PlaybackState.ACTION_SEEK_TO;
        // Position is -1 (unknown) before preparation and the full duration after completion;
        // speed is 1 only in PLAYING, so controllers extrapolate position only then.
        PlaybackState.Builder b = new PlaybackState.Builder().setActions(actions)
                .setState(state, ready ? (completed ? duration() : position()) : -1, state == PlaybackState.STATE_PLAYING ? 1f : 0f, SystemClock.elapsedRealtime());
        if (state == PlaybackState.STATE_ERROR) b.setErrorMessage(failure);
        session.setPlaybackState(b.build());
    }
    private void fail(String message) {
        // Errors for a superseded owner end playback rather than showing a message.
        if (!ownerCurrent()) { finishPlayback(); return; }
        // Releasing first clears ready and playing; failed makes the next resume rebuild the
        // source through startSource, and the error stays visible for 300 seconds before expiry.
        releasePlayer(); failed = true; failure = message;
        update(PlaybackState.STATE_ERROR); stopForeground(STOP_FOREGROUND_DETACH);
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(message));
        handler.removeCallbacks(expire); handler.postDelayed(expire, 300_000L);
    }
    /**
     * Controllers read the owner, generation, completion and sleep deadline from these extras to
     * match them against their own state.
     */
    private void publishExtras() { if (session == null) return; Bundle b = new Bundle(); b.putInt(OWNER_ACCOUNT, ownerAccount); b.putLong(OWNER_EPOCH, ownerEpoch); b.putLong(GENERATION, generation); b.putBoolean(COMPLETED, completed); b.putLong(SLEEP_DEADLINE, sleepDeadline); session.setExtras(b); }
    private void cancelSleep() { if (sleepTask != null) handler.removeCallbacks(sleepTask); sleepTask = null; sleepDeadline = 0; }
    /**
     * Accepts only 0, 15, 30 or 60 minutes, and only for the prepared current generation; 0 just
     * cancels. For 15 minutes the deadline is now plus 900 000 ms, and the task exits if
     * generation moved on.
     */
    boolean setSleepTimer(long media, int minutes) { if (!ownerCurrent() || media != generation || !ready || player == null || (minutes != 0 && minutes != 15 && minutes != 30 && minutes != 60)) return false; cancelSleep(); if (minutes > 0) { long mine = generation; sleepDeadline = SystemClock.elapsedRealtime() + minutes * 60_000L; sleepTask = () -> { if (mine != generation) return; if (!ownerCurrent()) { finishPlayback(); return; } sleepDeadline = 0; sleepTask = null; finishPlayback(); }; handler.postDelayed(sleepTask, minutes * 60_000L); } publishExtras(); return true; }

    /**
     * Request codes 1 for TOGGLE and 2 for STOP; the delete intent reuses STOP so swiping the
     * notification ends playback.
     */
    private PendingIntent command(String action, int code) { return PendingIntent.getService(this, code, new Intent(this, AudioPlaybackService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * The notification is ongoing only while playing, so paused or failed ones can be swiped away;
     * the button label checks playing, then failed, then completed, and the lock screen gets a
     * generic public version without the title.
     */
    private Notification notification(String status) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title).setContentText(status)
                .setContentIntent(session.getController().getSessionActivity())
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Свої у Європі").setContentText("Аудіовідтворення").setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT).build())
                .setOnlyAlertOnce(true).setOngoing(playing).setCategory(Notification.CATEGORY_TRANSPORT)
                .setDeleteIntent(command(STOP, 2))
                .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Пауза" : failed ? "Повторити" : completed ? "Знову" : "Грати", command(TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Зупинити", command(STOP, 2)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1)).build();
    }
    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public void onDestroy() {
        // Removing every handler callback first stops the ticker, expiry and timeout from running
        // against released resources.
        handler.removeCallbacksAndMessages(null); cancelSleep(); sourceActive = false; releasePlayer(); unregisterReceiver(noisy); session.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        super.onDestroy();
    }

    private void finishPlayback() {
        // Extras are published after clearing sourceActive and completed so controllers see the
        // ended state; the notification is removed before stopSelf.
        handler.removeCallbacks(expire); handler.removeCallbacks(ticker); cancelSleep(); sourceActive = false; completed = false; publishExtras(); releasePlayer(); failed = false; failure = ""; update(PlaybackState.STATE_STOPPED);
        stopForeground(STOP_FOREGROUND_REMOVE); getSystemService(NotificationManager.class).cancel(NOTIFICATION); stopSelf();
    }
    private void pause() {
        try {
            // Cleared even when nothing is playing, so a pause during preparation keeps onPrepared
            // from starting audio.
            startWanted = false;
            if (player != null && ready && playing) player.pause(); playing = false;
            // Focus is kept through a transient loss so the regain callback still arrives;
            // otherwise it is given back.
            if (hasFocus && !resumeOnFocus) { audio.abandonAudioFocusRequest(focus); hasFocus = false; }
            // After a failure the ERROR state and message set by fail are left in place.
            if (failed) return;
            // Leaves the foreground but keeps the notification; unless resumed, expire ends the
            // service after 300 seconds.
            update(PlaybackState.STATE_PAUSED); getSystemService(NotificationManager.class).notify(NOTIFICATION, notification("На паузі")); stopForeground(STOP_FOREGROUND_DETACH); handler.removeCallbacks(expire); handler.postDelayed(expire, 300_000L);
        } catch (RuntimeException e) { fail("Не вдалося відтворити аудіо. Перевірте з’єднання та спробуйте знову."); }
    }
    /**
     * Nulling player before release makes listeners that compare mp to player ignore late events;
     * exceptions from release or abandon are swallowed so teardown always completes.
     */
    private void releasePlayer() { handler.removeCallbacks(preparationTimeout); ready = playing = resumeOnFocus = false; MediaPlayer old = player; player = null; if (old != null) try { old.release(); } catch (RuntimeException ignored) {} if (hasFocus) { hasFocus = false; try { audio.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) {} } }
    private void resume() {
        try {
            if (!ownerCurrent()) { finishPlayback(); return; }
            // A failed source is rebuilt from scratch; one still preparing only records
            // startWanted so onPrepared starts it.
            if (failed) { startSource(); return; } if (player == null) return; startWanted = true; if (!ready) return; handler.removeCallbacks(expire); startForeground(NOTIFICATION, notification("Відтворення"));
            // When focus is denied the source is paused and the user told, and nothing starts.
            if (!hasFocus) { hasFocus = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; if (!hasFocus) { pause(); Toast.makeText(this, "Аудіо зараз зайняте іншим додатком.", Toast.LENGTH_LONG).show(); return; } }
            // A completed source rewinds to 0 before starting.
            if (completed) { completed = false; player.seekTo(0); publishExtras(); } player.start(); playing = true; update(PlaybackState.STATE_PLAYING); getSystemService(NotificationManager.class).notify(NOTIFICATION, notification("Відтворення"));
        } catch (RuntimeException e) { fail("Не вдалося відтворити аудіо. Перевірте з’єднання та спробуйте знову."); }
    }
    void seek(long requested) {
        try {
            if (!ownerCurrent()) { finishPlayback(); return; }
            // The request is clamped into 0..duration, so 250 000 ms on a 180 000 ms track seeks
            // to 180 000; clearing completed makes a later resume continue from there instead of
            // rewinding.
            int target = duration(); if (!ready || player == null || target <= 0) return; completed = false; publishExtras(); player.seekTo((int) Math.max(0, Math.min(target, requested))); update(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
        } catch (RuntimeException e) { fail("Не вдалося відтворити аудіо. Перевірте з’єднання та спробуйте знову."); }
    }
}
