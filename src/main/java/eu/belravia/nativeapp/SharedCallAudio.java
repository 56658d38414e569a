/*
 * Connects a web call page in a WebView to Android call audio routing. A repeating main-looper
 * tick asks the page for a call snapshot by script. accept() turns each answer into starting,
 * updating or ending a call. Routes are applied through the communication device on API 31 and
 * later, or through the speakerphone flag before that, with timed retries until the route holds.
 * The resulting route state is pushed back to the page as a frozen object plus an event. The host
 * must call pageStarted, pageFinished, resume, pause and close to match the page and activity
 * lifecycle; endCall restores the mode, route and volume stream this class took over.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SharedCallAudio {
    private static final String ORIGIN = "https://app.example";

    /**
     * current() compares documentGeneration() captured when a read starts with its value when the
     * answer arrives, so any change between the two drops the answer.
     */
    interface Host {
        WebView view();

        boolean trusted();

        int documentGeneration();
    }

    private final Activity activity;
    private final Host host;

    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised by pageStarted, close and abandoned reads, so a script answer carrying an older value
     * is discarded by current().
     */
    private int readGeneration;
    private boolean resumed;
    private boolean ready;
    private boolean closed;
    private boolean callActive;
    private boolean callbacksRegistered;
    /**
     * ownsRoute and ownsMode are set only when this class changed the route or the mode, so
     * endCall reverts only its own changes.
     */
    private boolean ownsRoute;
    private boolean ownsMode;
    /**
     * True while an applied route has not yet been confirmed as active.
     */
    private boolean pending;
    private boolean inFlight;
    private boolean requestedSpeaker;
    private boolean previousSpeaker;
    /**
     * Before API 31, endCall restores previousSpeaker only while the speaker flag still equals
     * this value, leaving alone a flag someone else changed afterwards.
     */
    private boolean legacyAppliedSpeaker;
    private boolean lastCamera;
    private boolean lastMedia;
    private int previousVolumeStream;
    /**
     * The page's route request counter; within one session a lower value than the stored one is
     * ignored as stale.
     */
    private int request = -1;
    private int selectedId = -1;
    /**
     * Id of the external device last seen as the active communication device; targetDevice prefers
     * it over other headsets.
     */
    private int rememberedHeadset = -1;
    private int routeAttempts;
    /**
     * Deadline of the current reconcile window, set 3000 ms after reconcile() starts.
     */
    private long reconcileUntil;
    private long pollStarted;
    private String session = "";
    private String kind = "audio";
    private String route = "unknown";
    private String error = "";
    /**
     * Cleared by pageStarted and pageFinished so the next publish is not skipped as a duplicate.
     */
    private String lastPublished = "";
    /**
     * Held as Object and cast back in endCall only behind the API 31 check.
     */
    private Object communicationListener;

    SharedCallAudio(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
    }

    /**
     * ready is cleared before endCall, so the call-end publish is not sent into the new document.
     */
    void pageStarted() { readGeneration++; ready = false; inFlight = false; lastPublished = ""; endCall(); }
    void pageFinished() {
        if (closed || !host.trusted()) return;
        ready = true; lastPublished = ""; publish(); schedulePoll();
    }
    void resume() { resumed = true; schedulePoll(); }
    boolean isCallActive() { return callActive; }
    /**
     * While a call is active the tick keeps running in the background at the call rate; otherwise
     * polling stops.
     */
    void pause() { resumed = false; handler.removeCallbacks(tick); if (callActive) handler.post(tick); }
    void close() {
        if (closed) return;
        // endCall runs before closed is set, so its final state can still reach the page; clearing
        // all handler messages afterwards stops tick and retry.
        endCall(); closed = true; readGeneration++; handler.removeCallbacksAndMessages(null);
        ready = false; inFlight = false;
    }

    // Polls the page faster while a call is active.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || (!resumed && !callActive)) return;
            poll();
            // 180 ms between reads during a call, 600 ms otherwise.
            handler.postDelayed(this, callActive ? 180 : 600);
        }
    };

    private void schedulePoll() {
        // Removing first keeps a single tick chain instead of stacking a new one on each call.
        handler.removeCallbacks(tick); if (!closed && (resumed || callActive)) handler.post(tick);
    }

    private boolean current(int documentGen, int readGen) {
        return !closed && ready && host.trusted() && host.documentGeneration() == documentGen && readGeneration == readGen;
    }

    private void poll() {
        // Losing the page, its trust or the view ends any running call.
        if (!ready || !host.trusted() || host.view() == null) { if (callActive) endCall(); return; }
        if (inFlight) {
            // A read that has not answered within 2 s is abandoned.
            if (SystemClock.elapsedRealtime() - pollStarted < 2000) return;
            // Abandons the stuck read: its late answer fails current() because readGeneration
            // moved on.
            readGeneration++; inFlight = false;
        }
        final int documentGen = host.documentGeneration(), readGen = readGeneration;
        inFlight = true; pollStarted = SystemClock.elapsedRealtime();
        // Reads the page's call snapshot, only from the trusted top-level origin.
        String source = "(()=>{if(top!==window||location.origin!==" + JSONObject.quote(ORIGIN)
                + ")return null;try{const c=window.belraviaCalls;if(!c)return null;"
                + "const s=typeof c.audioSnapshot==='function'?c.audioSnapshot():c.audioSnapshot;"
                + "if(!s)return null;return JSON.stringify({session:s.session,active:s.active,"
                + "kind:s.kind,camera:s.camera,media:s.media,request:s.request,speaker:s.speaker});}catch(e){return null;}})()";
        try {
            host.view().evaluateJavascript(source, result -> {
                if (!current(documentGen, readGen)) return;
                inFlight = false;
                // evaluateJavascript hands back the JSON encoding of the script's value, so a
                // returned string arrives wrapped in quotes. For example the page's
                // {"active":true} arrives as a quoted string; nextValue yields a String, which is
                // then parsed again. A null value yields JSONObject.NULL, not a String, and ends
                // the call.
                String json = result == null ? "null" : result;
                try {
                    Object parsed = new JSONTokener(json).nextValue();
                    if (parsed instanceof String) accept(new JSONObject((String) parsed));
                    else if (callActive) endCall();
                } catch (Exception e) {
                    // Unparsable snapshots keep the call running but report an error.
                    if (callActive) { error = "invalid_call_state"; publish(); }
                }
            });
        } catch (RuntimeException e) {
            // evaluateJavascript itself threw, so no answer will arrive; the read slot is freed at
            // once.
            inFlight = false;
            if (callActive) endCall();
        }
    }

    private void accept(JSONObject state) {
        boolean active = state.optBoolean("active", false);
        String nextSession = state.optString("session", "");
        int nextRequest = state.optInt("request", -1);
        if (!active) {
            if (callActive) endCall();
            // An inactive snapshot with a usable session and request still records them, so the
            // page sees its own request echoed back.
            if (!nextSession.isEmpty() && nextSession.length() < 160 && nextRequest >= 0) {
                session = nextSession; request = nextRequest; publish();
            }
            return;
        }
        // An active snapshot without a usable session or request is ignored entirely.
        if (nextSession.isEmpty() || nextSession.length() > 160 || nextRequest < 0) return;
        String nextKind = "video".equals(state.optString("kind")) ? "video" : "audio";
        boolean nextCamera = state.optBoolean("camera", false);
        boolean nextMedia = state.optBoolean("media", false);
        // A new call, or a different session, restarts from scratch with fresh ownership and saved
        // state.
        if (!callActive || !session.equals(nextSession)) {
            if (callActive) endCall();
            session = nextSession; request = nextRequest; kind = nextKind; lastCamera = nextCamera; lastMedia = nextMedia;
            // Without an explicit speaker value, video calls default to the speaker and audio
            // calls to the earpiece or headset.
            requestedSpeaker = state.optBoolean("speaker", "video".equals(nextKind));
            beginCall();
            return;
        }
        // Stale requests are ignored.
        if (nextRequest < request) return;
        // A higher request number is a new route request: speaker is re-read, falling back to the
        // current choice.
        boolean routeChanged = nextRequest != request;
        boolean mediaChanged = lastCamera != nextCamera || lastMedia != nextMedia || !kind.equals(nextKind);
        request = nextRequest; lastCamera = nextCamera; lastMedia = nextMedia; kind = nextKind;
        if (routeChanged) {
            requestedSpeaker = state.optBoolean("speaker", requestedSpeaker);
            reconcile();
        } else if (mediaChanged) reconcile();
        else {
            // Same request and same media: only re-check whether a pending route has since taken
            // hold.
            refreshRoute();
            if (pending && desiredRouteActive()) { pending = false; error = ""; }
            publish();
        }
    }

    private void beginCall() {
        callActive = true; error = ""; selectedId = -1; rememberedHeadset = -1;
        if (audio == null) { error = "audio_unavailable"; publish(); return; }
        // The previous speaker flag and volume stream are saved before anything changes, for
        // endCall to restore.
        previousVolumeStream = activity.getVolumeControlStream();
        try { previousSpeaker = audio.isSpeakerphoneOn(); } catch (RuntimeException e) { previousSpeaker = false; }
        try {
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            registerCallbacks();
            // On the first request, an already connected headset wins over the speaker.
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo current = audio.getCommunicationDevice();
                if (request == 0 && current != null && external(current.getType())) {
                    rememberedHeadset = current.getId(); requestedSpeaker = false;
                }
            } else if (request == 0 && hasLegacyHeadset()) requestedSpeaker = false;
            reconcile(); schedulePoll();
        } catch (RuntimeException e) {
            error = "audio_unavailable"; pending = false; publish();
        }
    }

    private void reconcile() {
        // Resets the budget: 4 attempts within 3000 ms.
        handler.removeCallbacks(retry); routeAttempts = 0;
        reconcileUntil = SystemClock.elapsedRealtime() + 3000; error = ""; applyRoute();
    }

    // Re-applies the route until it sticks, up to 4 attempts within the reconcile window.
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            if (!callActive || closed) return;
            refreshRoute();
            // Trace from reconcile at 0 ms: attempt 1 posts retry at 700; if the route is still
            // not active, attempts 2, 3 and 4 follow at 700, 1400 and 2100, and the fourth
            // schedules no further retry.
            if (desiredRouteActive() || SystemClock.elapsedRealtime() >= reconcileUntil || routeAttempts >= 4) {
                pending = false;
                if (!desiredRouteActive() && error.isEmpty()) error = "route_not_applied";
                publish();
                // While the route holds inside the window, keeps re-checking every 700 ms so a
                // later loss triggers another attempt if any remain.
                if (desiredRouteActive() && SystemClock.elapsedRealtime() < reconcileUntil) handler.postDelayed(this, 700);
            } else applyRoute();
        }
    };

    /**
     * The mode is taken over only from MODE_NORMAL; a phone call, ringtone or other mode blocks
     * routing with an error.
     */
    private boolean communicationMode() {
        int mode = audio.getMode();
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE) {
            error = "other_call_active"; pending = false; return false;
        }
        if (mode == AudioManager.MODE_IN_COMMUNICATION) return true;
        if (mode == AudioManager.MODE_NORMAL) {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION); ownsMode = true; return true;
        }
        error = "audio_busy"; pending = false; return false;
    }

    private void applyRoute() {
        if (closed || !callActive || audio == null) return;
        routeAttempts++;
        try {
            // Every failure path publishes, so the page always learns the outcome.
            if (!communicationMode()) { publish(); return; }
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo target = targetDevice();
                if (target == null) {
                    pending = false; error = requestedSpeaker ? "speaker_unavailable" : "earpiece_unavailable";
                    refreshRoute(); publish(); return;
                }
                selectedId = target.getId();
                // A false return means the system refused the device; no retry is scheduled.
                if (!audio.setCommunicationDevice(target)) {
                    pending = false; error = "route_rejected"; refreshRoute(); publish(); return;
                }
                ownsRoute = true;
            } else {
                audio.setSpeakerphoneOn(requestedSpeaker); legacyAppliedSpeaker = requestedSpeaker; ownsRoute = true;
            }
            refreshRoute();
            boolean applied = desiredRouteActive();
            // An unconfirmed route stays pending and is re-checked by retry.
            pending = !applied; if (applied) error = "";
            publish();
            handler.removeCallbacks(retry);
            if (routeAttempts < 4 && SystemClock.elapsedRealtime() < reconcileUntil)
                handler.postDelayed(retry, 700);
        } catch (SecurityException e) {
            pending = false; error = "audio_permission"; publish();
        } catch (RuntimeException e) {
            pending = false; error = "route_failed"; publish();
        }
    }

    // Speaker if requested, otherwise the current or remembered headset, otherwise the earpiece.
    private AudioDeviceInfo targetDevice() {
        // First external device wins, a remembered id overrides it, and the currently active
        // device overrides both. Example: USB id 5 and Bluetooth id 9, remembered 9, current 5: id
        // 5 is taken and remembered becomes 5, so id 9 no longer replaces it.
        List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
        AudioDeviceInfo current = audio.getCommunicationDevice();
        AudioDeviceInfo speaker = null, earpiece = null, headset = null;
        for (AudioDeviceInfo d : devices) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) speaker = d;
            if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) earpiece = d;
            if (external(t)) {
                if (headset == null || d.getId() == rememberedHeadset) headset = d;
                if (current != null && d.getId() == current.getId()) {
                    rememberedHeadset = d.getId(); headset = d;
                }
            }
        }
        // May be null when no built-in speaker is listed; applyRoute reports that.
        if (requestedSpeaker) return speaker;
        return headset != null ? headset : earpiece;
    }

    private boolean desiredRouteActive() {
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                AudioDeviceInfo active = audio.getCommunicationDevice();
                // Compares with the device this class selected, not merely the requested kind.
                return active != null && active.getId() == selectedId;
            } catch (RuntimeException e) { return false; }
        }
        // Before API 31 only the kind can be checked, using the route name from refreshRoute.
        if (requestedSpeaker) return "speaker".equals(route);
        return "earpiece".equals(route) || "headset".equals(route);
    }

    private void refreshRoute() {
        if (audio == null) { route = "unknown"; return; }
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo active = audio.getCommunicationDevice();
                route = active == null ? "unknown" : routeName(active.getType());
                if (active != null && external(active.getType())) rememberedHeadset = active.getId();
            } else {
                // Speaker flag first, then headset, then earpiece; a call during a route change
                // can read an intermediate state.
                route = audio.isSpeakerphoneOn() ? "speaker" : hasLegacyHeadset() ? "headset" : hasEarpiece() ? "earpiece" : "unknown";
            }
        } catch (RuntimeException e) { route = "unknown"; }
    }

    private static String routeName(int type) {
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker";
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "earpiece";
        return external(type) ? "headset" : "unknown";
    }

    private static boolean external(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    private boolean hasLegacyHeadset() {
        // Bluetooth output counts only through the SCO flag; the device list is checked for wired
        // and USB types.
        if (audio.isBluetoothScoOn() || audio.isWiredHeadsetOn()) return true;
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) return true;
        }
        return false;
    }

    private boolean hasEarpiece() {
        AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : devices) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return true;
        return false;
    }

    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { devicesChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { devicesChanged(); }
    };

    private void registerCallbacks() {
        if (callbacksRegistered) return;
        // Device added and removed callbacks arrive on the main-looper handler, like all other
        // state changes.
        audio.registerAudioDeviceCallback(devices, handler); callbacksRegistered = true;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioManager.OnCommunicationDeviceChangedListener listener = device -> {
                if (closed || !callActive) return;
                refreshRoute();
                if (desiredRouteActive()) { pending = false; error = ""; }
                else if (SystemClock.elapsedRealtime() < reconcileUntil && routeAttempts < 4) {
                    // Lets a short delay pass before retrying, in case the route settles from the
                    // system's change.
                    handler.removeCallbacks(retry); handler.postDelayed(retry, 180);
                } else pending = false;
                publish();
            };
            communicationListener = listener;
            // The executor posts onto the same handler, keeping listener calls on the main looper.
            audio.addOnCommunicationDeviceChangedListener(runnable -> handler.post(runnable), listener);
        }
    }

    private void devicesChanged() {
        if (closed || !callActive) return;
        refreshRoute();
        // A known route during a speaker request only needs publishing; other device changes
        // re-run the route choice, for example when a headset is unplugged.
        if (requestedSpeaker && !"unknown".equals(route)) { publish(); return; }
        reconcile();
    }

    // Restores the audio state taken over by beginCall/applyRoute.
    private void endCall() {
        if (!callActive) return; callActive = false; handler.removeCallbacks(retry);
        if (audio != null) {
            try {
                // Listeners go first so routing changes made below do not re-enter devicesChanged
                // or retry.
                if (callbacksRegistered) { audio.unregisterAudioDeviceCallback(devices); callbacksRegistered = false; }
                if (Build.VERSION.SDK_INT >= 31 && communicationListener != null) {
                    audio.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) communicationListener);
                    communicationListener = null;
                }
            } catch (RuntimeException ignored) {}
            try {
                if (ownsRoute) {
                    if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
                    else if (audio.isSpeakerphoneOn() == legacyAppliedSpeaker) audio.setSpeakerphoneOn(previousSpeaker);
                }
            } catch (RuntimeException ignored) {}
            // The mode is reset only while it is still the mode this class set.
            try { if (ownsMode && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) audio.setMode(AudioManager.MODE_NORMAL); }
            catch (RuntimeException ignored) {}
        }
        ownsRoute = false; ownsMode = false; pending = false; selectedId = -1; rememberedHeadset = -1;
        try { activity.setVolumeControlStream(previousVolumeStream); } catch (RuntimeException ignored) {}
        // Publishes route unknown with no error; the tick is dropped only if the activity is not
        // resumed.
        route = "unknown"; error = ""; publish(); if (!resumed) handler.removeCallbacks(tick);
    }

    // Pushes the route state to the page, skipping unchanged states.
    private void publish() {
        // Writes to the page only while it is ready and trusted, mirroring the origin check inside
        // the script.
        if (closed || !ready || !host.trusted() || host.view() == null) return;
        try {
            String value = new JSONObject().put("supported", audio != null).put("session", session)
                    .put("request", request).put("route", route).put("pending", pending).put("error", error).toString();
            // Identical JSON is not sent again, so repeated checks do not flood the page with
            // events.
            if (value.equals(lastPublished)) return;
            lastPublished = value;
            // The state is frozen before being exposed, and an event tells listeners to read it.
            host.view().evaluateJavascript("if(top===window&&location.origin===" + JSONObject.quote(ORIGIN) +
                    "){window.belraviaHostAudio=Object.freeze(" + value + ");window.dispatchEvent(new Event('belravia:audio-route'));}", null);
        } catch (Exception ignored) {}
    }

}
