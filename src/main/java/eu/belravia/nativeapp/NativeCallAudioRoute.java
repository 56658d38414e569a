/*
 * Picks and reports the call audio output on Android, then puts the earlier routing back. The
 * class wraps a Backend, and each query or change method catches RuntimeException and falls back
 * to false, an empty list or a fixed label. toggle() and select() save the backend state from
 * before the first successful change and the state after the latest change. close() passes both to
 * Backend.restore once and then clears them. AndroidBackend uses communication-device calls from
 * API 31 and speakerphone flags below that, where routes come from the Backend defaults.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

final class NativeCallAudioRoute {
    private final Backend backend;
    /**
     * Set by the first successful change after construction or close(), so old keeps the state
     * from before the first change and not from later ones.
     */
    private boolean touched;
    /**
     * Opaque snapshots from Backend.current(): old is the state before the first change, and ours
     * is the state after the latest change.
     */
    private Object old, ours;

    /**
     * If getSystemService yields null, AndroidBackend keeps a null manager and its methods return
     * false, null or the unavailable text.
     */
    NativeCallAudioRoute(Context context) {
        this(new AndroidBackend((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)));
    }

    /**
     * With a null backend, each call below throws a NullPointerException, which lands in its catch
     * branch.
     */
    NativeCallAudioRoute(Backend backend) {
        this.backend = backend;
    }

    String label() {
        try {
            return backend.label();
        } catch (RuntimeException exception) {
            return "Аудіовихід недоступний";
        }
    }

    /**
     * A single route gives nothing to switch to: speaker only means size 1, so the result is
     * false.
     */
    boolean available() {
        try {
            return routes().size() > 1;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    java.util.List<Route> routes() {
        try {
            // Copies the backend list into a new ArrayList, so the caller gets its own list.
            return new java.util.ArrayList<>(backend.routes());
        } catch (RuntimeException exception) {
            return new java.util.ArrayList<>();
        }
    }

    /**
     * Flips between speaker and non-speaker, and reads the before state first so old records the
     * routing from before the flip.
     */
    boolean toggle() {
        if (!available()) return false;
        try {
            Object before = backend.current();
            // If the speaker is on, this asks for the earpiece. A failed select returns false and
            // leaves the saved state unchanged.
            if (!backend.select(!backend.speaker())) return false;
            if (!touched) {
                touched = true;
                old = before;
            }
            ours = backend.current();
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Looks the id up among the current routes. A route that is already selected returns true
     * without recording a change.
     */
    boolean select(String id) {
        try {
            if (id == null) return false;
            Route target = null;
            for (Route route : routes()) {
                if (route != null && id.equals(route.id)) {
                    target = route;
                    break;
                }
            }
            if (target == null) return false;
            if (target.selected) return true;
            Backend backend = this.backend;
            if (backend == null) return false;
            Object before = backend.current();
            if (!backend.selectRoute(id)) return false;
            if (!touched) {
                touched = true;
                old = before;
            }
            ours = backend.current();
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Copies and clears the fields before calling restore, so a throwing restore still leaves
     * nothing pending and a second close does nothing.
     */
    void close() {
        boolean restore = touched;
        Object before = old, selected = ours;
        touched = false;
        old = null;
        ours = null;
        if (!restore || backend == null) return;
        try {
            backend.restore(before, selected);
        } catch (RuntimeException ignored) {
        }
    }

    private static final class AndroidBackend implements Backend {
        final AudioManager manager;

        AndroidBackend(AudioManager manager) {
            this.manager = manager;
        }

        /**
         * Returns the first device of the given type, taken from the communication devices on API
         * 31+ or the output devices below. Returns null if there is none.
         */
        AudioDeviceInfo device(int type) {
            if (manager == null) return null;
            AudioDeviceInfo[] devices = Build.VERSION.SDK_INT >= 31
                    ? manager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0])
                    : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo candidate : devices) if (candidate.getType() == type) return candidate;
            return null;
        }

        /**
         * Groups device types into one user-facing label per kind, and any other type gets a
         * generic label.
         */
        private String routeName(int type) {
            switch (type) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    return "Bluetooth";
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return "Гарнітура";
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    return "Гучномовець";
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    return "Телефон";
                default:
                    return "Аудіопристрій";
            }
        }

        /**
         * On API 31+ each available communication device becomes a Route with the id "device:"
         * plus its id (device 7 gives "device:7"). It is marked selected when its id matches the
         * active communication device.
         */
        public java.util.List<Route> routes() {
            if (Build.VERSION.SDK_INT < 31) return Backend.super.routes();
            java.util.List<Route> routes = new java.util.ArrayList<>();
            if (manager == null) return routes;
            AudioDeviceInfo active = manager.getCommunicationDevice();
            for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                routes.add(new Route("device:" + candidate.getId(), routeName(candidate.getType()), active != null && active.getId() == candidate.getId()));
            }
            return routes;
        }

        /**
         * Matches the same "device:<id>" format. Returns false if that device is no longer in the
         * available list.
         */
        public boolean selectRoute(String id) {
            if (Build.VERSION.SDK_INT < 31) return Backend.super.selectRoute(id);
            if (manager == null) return false;
            for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                if (id.equals("device:" + candidate.getId())) {
                    return manager.setCommunicationDevice(candidate);
                }
            }
            return false;
        }

        public boolean speaker() {
            if (manager == null) return false;
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo current = manager.getCommunicationDevice();
                return current != null && current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            }
            return manager.isSpeakerphoneOn();
        }

        public boolean canSpeaker() {
            return device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) != null;
        }

        public boolean canEarpiece() {
            return device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) != null;
        }

        /**
         * Works out an active device type, where 0 means none known. Below API 31 only the SCO and
         * wired flags can set it.
         */
        public String label() {
            if (manager == null) return "Аудіовихід недоступний";
            int active = 0;
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo communication = manager.getCommunicationDevice();
                if (communication != null) active = communication.getType();
            } else if (manager.isBluetoothScoOn()) {
                active = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            } else if (manager.isWiredHeadsetOn()) {
                active = AudioDeviceInfo.TYPE_WIRED_HEADSET;
            }
            // The checks run in order: Bluetooth, headset, speaker, earpiece. Below API 31, a
            // present earpiece is reported when nothing earlier matched.
            if (active == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || active == AudioDeviceInfo.TYPE_BLE_HEADSET) return "Звук: Bluetooth";
            if (active == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || active == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || active == AudioDeviceInfo.TYPE_USB_HEADSET) return "Звук: гарнітура";
            if (active == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || speaker()) return "Звук: гучномовець";
            if (active == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || (Build.VERSION.SDK_INT < 31 && canEarpiece())) return "Звук: телефон";
            return "Звук: системний вихід";
        }

        /**
         * Returns the AudioDeviceInfo on API 31+ (null if none is set), or a Boolean speakerphone
         * flag below that.
         */
        public Object current() {
            if (manager == null) return null;
            return Build.VERSION.SDK_INT >= 31 ? manager.getCommunicationDevice() : manager.isSpeakerphoneOn();
        }

        /**
         * On API 31+ success needs the wanted built-in device to exist. Below that, the flag is
         * read back to confirm the change took.
         */
        @SuppressWarnings("deprecation")
        public boolean select(boolean speaker) {
            if (manager == null) return false;
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    AudioDeviceInfo device = device(speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    return device != null && manager.setCommunicationDevice(device);
                }
                manager.setSpeakerphoneOn(speaker);
                return manager.isSpeakerphoneOn() == speaker;
            } catch (RuntimeException exception) {
                return false;
            }
        }

        /**
         * On API 31+ this clears the communication device instead of reapplying old. Below that,
         * old is reapplied only if the flag still equals ours: with ours true, current true and
         * old false, the flag is set to false.
         */
        @SuppressWarnings("deprecation")
        public void restore(Object old, Object ours) {
            if (manager == null) return;
            try {
                Object current = current();
                if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice();
                else if (ours instanceof Boolean && ours.equals(current) && old instanceof Boolean) manager.setSpeakerphoneOn((Boolean)old);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The platform seam. The default routes() and selectRoute() build speaker and earpiece entries
     * from the capability checks.
     */
    interface Backend {
        String label();
        boolean speaker();
        boolean canSpeaker();
        boolean canEarpiece();
        Object current();
        boolean select(boolean speaker);
        void restore(Object old, Object ours);
        default java.util.List<Route> routes() {
            java.util.List<Route> routes = new java.util.ArrayList<>();
            if (canSpeaker()) routes.add(new Route("speaker", "Гучномовець", speaker()));
            // The earpiece counts as selected whenever the speaker is off.
            if (canEarpiece()) routes.add(new Route("earpiece", "Телефон", !speaker()));
            return routes;
        }
        default boolean selectRoute(String id) {
            if (id.equals("speaker")) return select(true);
            if (id.equals("earpiece")) return select(false);
            return false;
        }
    }

    /**
     * An immutable route entry whose id is the value select(String) expects.
     */
    static final class Route {
        final String id, label;
        final boolean selected;

        Route(String id, String label, boolean selected) {
            this.id = id;
            this.label = label;
            this.selected = selected;
        }
    }
}
