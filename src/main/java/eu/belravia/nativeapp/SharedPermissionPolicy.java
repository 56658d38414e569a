/*
 * Pure decision helpers for permission prompts, each turning plain booleans, and for one helper an
 * SDK level, into a yes/no or a step code. They make no Android calls, so callers gather the
 * permission state and pass it in.
 */
package eu.belravia.nativeapp;

public final class SharedPermissionPolicy {
    private SharedPermissionPolicy() {
    }

    public static boolean allowLocation(
            boolean enabled,
            boolean foreground,
            boolean precise,
            boolean approximate) {
        return enabled && foreground && (precise || approximate);
    }

    /**
     * True only for a permission that is not granted, has been requested before and has no
     * rationale to show, the case where sending the user to settings is the remaining route.
     */
    public static boolean needsSettings(
            boolean granted,
            boolean requested,
            boolean rationale) {
        return !granted && requested && !rationale;
    }

    /**
     * Returns 0 for no step, 1 for the notification prompt (SDK 34 and later) and 2 for the camera
     * prompt (SDK 26 and later); notifications are checked first. For example, SDK 33 with camera
     * neither granted nor asked gives 2.
     */
    public static int nextSpecial(
            int sdk,
            boolean notify,
            boolean notifyAsked,
            boolean camera,
            boolean cameraAsked,
            boolean completed) {
        if (completed) {
            return 0;
        }
        if (sdk >= 34 && !notify && !notifyAsked) {
            return 1;
        }
        if (sdk >= 26 && !camera && !cameraAsked) {
            return 2;
        }
        return 0;
    }

    public static boolean onboarding(boolean seen, boolean active, boolean dismissed) {
        return !seen && !active && !dismissed;
    }
}
