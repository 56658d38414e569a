/*
 * Runs the app's first-start permission flow and reports permission state. onFirstStart shows an
 * intro dialog for camera, microphone and notifications, and the system result comes back through
 * onRequestPermissionsResult. Every dialog exit re-posts onFirstStart, so the next pending step,
 * full-screen calls and then install updates, gets offered. Progress lives in a private
 * SharedPreferences file as "shown" flags and per-permission "denied:" markers. The open dialog
 * and any in-flight request are tracked per activity in weak maps. Settings launchers fall back to
 * the app-details page and then to a toast.
 */
package eu.belravia.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/// Онбординг-диалоги и runtime-запрос разрешений.
public final class SharedPermissions {
  /**
   * An activity implements this to control the flow: onFirstStart does nothing while
   * canRequestStartupPermissions is false, and show calls showPhonePermissions instead of opening
   * the system app-details page.
   */
  public interface Host {
    default boolean canRequestStartupPermissions() { return true; }

    void showPhonePermissions();
  }

  public static final int REQUEST_CODE = 760;
  private static final String PREFS = "shared-host";
  private static final String CHANNEL = "belravia-shared-messages";
  private static final String SHOWN = "permissions_onboarding_v1";
  private static final String FULLSCREEN_SHOWN = "permissions_fullscreen_onboarding_v1";
  private static final String UPDATES_SHOWN = "permissions_updates_onboarding_v1";
  private static final String RETURN = "permissions_return_from_settings";
  /**
   * Values are weak references because a strong dialog reference would keep its activity, the key,
   * reachable, and the entry would never be cleared. Each entry points at the one dialog currently
   * shown for that activity.
   */
  private static final WeakHashMap<Activity, WeakReference<AlertDialog>> DIALOGS = new WeakHashMap<>();
  /**
   * Set while a system permission request started by request is open, so onboardingBusy blocks a
   * second prompt. It is cleared by the result callback, a failed launch or the activity's
   * destruction.
   */
  private static final WeakHashMap<Activity, Boolean> RUNTIME_PENDING = new WeakHashMap<>();
  /**
   * Makes the lifecycle callbacks register once per process; it is read and written only on the
   * main thread, from onFirstStart and show.
   */
  private static boolean lifecycleRegistered;

  private SharedPermissions() {}

  /**
   * Entry point of the onboarding loop and meant to be called repeatedly: each call shows at most
   * one dialog or does nothing, and continueOnboarding calls it again after each dialog or request
   * ends.
   */
  public static void onFirstStart(Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      // && binds tighter than ||, so this returns for a dead activity or for a Host that currently
      // refuses startup prompts; any other activity always goes on.
      if (!alive(activity) || activity instanceof Host && !((Host) activity).canRequestStartupPermissions()) return;
      track(activity);
      clearGrantedDenials(activity);
      // A leftover return-from-settings marker counts as the intro having been seen, so the intro
      // is not repeated.
      if (prefs(activity).getBoolean(RETURN, false)) prefs(activity).edit().remove(RETURN).putBoolean(SHOWN, true).apply();
      // Stops a second dialog from stacking over an open one or over a running system request.
      if (onboardingBusy(activity)) return;
      boolean granted = allOnboardingGranted(activity);
      // With everything already granted, the intro is marked seen so the policy below can move on
      // to the special steps.
      if (granted) prefs(activity).edit().putBoolean(SHOWN, true).apply();
      // The policy gets the seen flag, the all-granted flag and false; when it answers false, the
      // intro is skipped and the special-permission steps are tried instead.
      if (!SharedPermissionPolicy.onboarding(prefs(activity).getBoolean(SHOWN, false), granted, false)) {
        showSpecialOnboarding(activity);
        return;
      }
      AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Дозволи застосунку")
        .setMessage("Камера потрібна для фото й відеодзвінків. Мікрофон — для голосових повідомлень і дзвінків. Дозвіл на сповіщення дає змогу показувати повідомлення Android.\n\nНатисніть «Надати дозволи», щоб Android запропонував потрібні дозволи. Кожен можна відхилити або налаштувати пізніше.")
        .setPositiveButton("Надати дозволи", (d, which) -> { dismiss(activity); request(activity, null); })
        .setNegativeButton("Пізніше", (d, which) -> { dismiss(activity); continueOnboarding(activity); })
        .create();
      // Cancelling with back or an outside tap also moves the flow on, just like "Пізніше".
      dialog.setOnCancelListener(d -> continueOnboarding(activity));
      // The seen flag is written only after show succeeded, so a failed display leaves the intro
      // to be offered on the next call.
      if (display(activity, dialog)) prefs(activity).edit().putBoolean(SHOWN, true).apply();
    });
  }

  public static boolean onboardingBusy(Activity activity) {
    return visible(activity) || Boolean.TRUE.equals(RUNTIME_PENDING.get(activity));
  }

  /**
   * Posting to the decor view runs the re-entry on a later main-loop turn, after the current click
   * or result callback has returned and the dialog is gone.
   */
  private static void continueOnboarding(Activity activity) {
    if (alive(activity)) activity.getWindow().getDecorView().post(() -> onFirstStart(activity));
  }

  /**
   * Offers at most one special-access step per call. Every exit from the dialog routes back
   * through continueOnboarding, so the remaining step is checked again.
   */
  private static void showSpecialOnboarding(Activity activity) {
    if (!alive(activity) || onboardingBusy(activity)) return;
    boolean full = fullScreenAllowed(activity);
    boolean install = installationAllowed(activity);
    int sdk = Build.VERSION.SDK_INT;
    // The policy picks the step from the SDK level, each step's seen flag and its current allowed
    // state, plus false.
    int step = SharedPermissionPolicy.nextSpecial(
      sdk, prefs(activity).getBoolean(FULLSCREEN_SHOWN, false), full,
      prefs(activity).getBoolean(UPDATES_SHOWN, false), install, false);
    // 0: nothing to show, 1: full-screen step, otherwise the install-updates step
    if (step == 0) return;
    boolean fullStep = step == 1;
    // This flag marks only this dialog as seen; the other step stays pending for a later pass.
    String completionKey = fullStep ? FULLSCREEN_SHOWN : UPDATES_SHOWN;
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle(fullStep ? "Дзвінки на весь екран" : "Встановлення оновлень")
      .setMessage(fullStep
        ? "Щоб вхідний дзвінок міг з’являтися на весь екран, зокрема на заблокованому телефоні, дозвольте повноекранні сповіщення для «Свої».\n\nНатисніть «Відкрити налаштування» й увімкніть дозвіл Android."
        : "Щоб оновлювати «Свої» безпосередньо із застосунку, дозвольте встановлення з цього джерела. Завантажений APK перевіряється перед встановленням.\n\nНатисніть «Відкрити налаштування» й увімкніть «Дозволити з цього джерела». Кожне встановлення підтверджуєте ви.")
      .setPositiveButton("Відкрити налаштування", (d, which) -> {
        dismiss(activity);
        // Going to settings does not call continueOnboarding; the flow picks up again the next
        // time onFirstStart runs.
        if (fullStep) openFullScreenSettings(activity); else openInstallSettings(activity);
      })
      .setNegativeButton("Пізніше", (d, which) -> { dismiss(activity); continueOnboarding(activity); })
      .create();
    dialog.setOnCancelListener(d -> continueOnboarding(activity));
    if (display(activity, dialog)) prefs(activity).edit().putBoolean(completionKey, true).apply();
  }

  /**
   * Opens the app's permission screen on demand, outside the first-start loop. It marks the intro
   * seen and closes any onboarding dialog first, so the two never overlap.
   */
  public static void show(Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (!alive(activity)) return;
      track(activity);
      prefs(activity).edit().putBoolean(SHOWN, true).remove(RETURN).apply();
      clearGrantedDenials(activity);
      dismiss(activity);
      if (activity instanceof Host) ((Host) activity).showPhonePermissions();
      else openPhoneSettings(activity);
    });
  }

  /**
   * The activity forwards its own callback here. For each permission this drops the "requested:"
   * marker and sets or clears "denied:". Only REQUEST_CODE also clears the pending flag and
   * resumes the loop; other codes just update the markers.
   */
  public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
    if (!alive(activity)) return;
    SharedPreferences.Editor editor = prefs(activity).edit();
    if (permissions != null && results != null) {
      // The loop is bounded by the shorter array, so mismatched lengths cannot index out of range,
      // and empty arrays simply give zero iterations.
      for (int i = 0; i < Math.min(permissions.length, results.length); ++i) {
        String permission = permissions[i];
        editor.remove("requested:" + permission);
        // The live grant state wins over the reported result, so a permission granted in the
        // meantime never keeps a denial marker.
        if (granted(activity, permission)) editor.remove("denied:" + permission);
        else if (results[i] == PackageManager.PERMISSION_DENIED) editor.putBoolean("denied:" + permission, true);
      }
    }
    editor.apply();
    clearGrantedDenials(activity);
    if (requestCode == REQUEST_CODE) {
      RUNTIME_PENDING.remove(activity);
      continueOnboarding(activity);
    }
  }

  public static boolean notificationsAllowed(Context context) { return notificationsAllowed(context, CHANNEL); }

  /**
   * A missing channel does not block. Only a missing runtime permission, notifications off
   * app-wide, a channel at IMPORTANCE_NONE or a blocked channel group on API 28+ return false. Any
   * RuntimeException from the service also counts as not allowed.
   */
  public static boolean notificationsAllowed(Context context, String channelId) {
    if (context == null) return false;
    // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip this
    // check.
    if (Build.VERSION.SDK_INT >= 33 && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) return false;
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager == null || !manager.areNotificationsEnabled()) return false;
      NotificationChannel channel = manager.getNotificationChannel(channelId);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
      if (Build.VERSION.SDK_INT >= 28 && channel != null && channel.getGroup() != null) {
        NotificationChannelGroup group = manager.getNotificationChannelGroup(channel.getGroup());
        if (group != null && group.isBlocked()) return false;
      }
      return true;
    } catch (RuntimeException ignored) { return false; }
  }

  /**
   * canUseFullScreenIntent exists from API 34, so older versions report full-screen intents as
   * allowed.
   */
  public static boolean fullScreenAllowed(Context context) {
    if (context == null) return false;
    if (Build.VERSION.SDK_INT < 34) return true;
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      return manager != null && manager.canUseFullScreenIntent();
    } catch (RuntimeException ignored) { return false; }
  }

  /**
   * A failing check reads as not allowed, so callers treat it like a refusal.
   */
  public static boolean installationAllowed(Context context) {
    if (context == null) return false;
    try { return context.getPackageManager().canRequestPackageInstalls(); }
    catch (RuntimeException ignored) { return false; }
  }

  /**
   * Builds a flat map of states for the UI, each "granted" or "denied" except location, e.g.
   * {"camera":"granted","microphone":"denied","location":"approximate",...}. A JSONException stops
   * the filling, so later keys may be missing from the returned object.
   */
  public static JSONObject snapshot(Context context) {
    JSONObject result = new JSONObject();
    try {
      result.put("camera", permissionState(context, Manifest.permission.CAMERA));
      result.put("microphone", permissionState(context, Manifest.permission.RECORD_AUDIO));
      String location = "denied";
      try {
        // Precise wins when both permissions are held; coarse alone gives "approximate".
        if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
          location = "precise";
        } else if (granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          location = "approximate";
        }
      } catch (RuntimeException ignored) {}
      result.put("location", location);
      result.put("notifications", notificationsAppAllowed(context) ? "granted" : "denied");
      // Unlike notificationsAllowed alone, this reports "denied" for a channel that has not been
      // created yet.
      result.put("messages", channelExists(context, "belravia-shared-messages")
        && notificationsAllowed(context, "belravia-shared-messages") ? "granted" : "denied");
      result.put("calls", channelExists(context, "belravia-shared-calls")
        && notificationsAllowed(context, "belravia-shared-calls") ? "granted" : "denied");
      result.put("fullScreen", fullScreenAllowed(context) ? "granted" : "denied");
      result.put("installUpdates", installationAllowed(context) ? "granted" : "denied");
    } catch (JSONException ignored) {}
    return result;
  }

  private static String permissionState(Context context, String permission) {
    try { return granted(context, permission) ? "granted" : "denied"; }
    catch (RuntimeException ignored) { return "denied"; }
  }

  /**
   * Before API 34 there is no dedicated full-screen page, so this opens the calls channel settings
   * instead.
   */
  public static void openFullScreenSettings(Activity activity) {
    if (!alive(activity)) return;
    if (Build.VERSION.SDK_INT < 34) {
      openChannelSettings(activity, "belravia-shared-calls");
      return;
    }
    launchSettings(activity, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
      Uri.parse("package:" + activity.getPackageName())));
  }

  public static void openInstallSettings(Activity activity) {
    if (!alive(activity)) return;
    launchSettings(activity, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:" + activity.getPackageName())));
  }

  /**
   * Asks the system only for permissions that are missing and can still be prompted. With only
   * null, all onboarding permissions are candidates; a coarse-location value widens the request to
   * both location permissions.
   */
  private static void request(Activity activity, String only) {
    if (!alive(activity)) return;
    ArrayList<String> missing = new ArrayList<>();
    boolean onlyLocation = Manifest.permission.ACCESS_COARSE_LOCATION.equals(only);
    String[] candidates = onlyLocation ? new String[] {
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }
      : onboardingPermissions();
    for (String permission : candidates) {
      // With a specific non-location value, every other candidate is skipped.
      if (only != null && !onlyLocation && !only.equals(permission)) continue;
      // Permissions that settingsRequired sends to the settings page are not requested again here.
      if (!granted(activity, permission) && !settingsRequired(activity, permission)) missing.add(permission);
    }
    // With nothing to ask, the flow goes straight to the next onboarding step instead of stalling.
    if (missing.isEmpty()) {
      continueOnboarding(activity);
      return;
    }
    try {
      // The flag is set before the call, so onboardingBusy already reads true if onFirstStart
      // re-enters while the system dialog is up.
      RUNTIME_PENDING.put(activity, true);
      activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    } catch (RuntimeException ignored) {
      RUNTIME_PENDING.remove(activity);
      Toast.makeText(activity, "Відкрийте дозволи в налаштуваннях Android.", Toast.LENGTH_LONG).show();
      continueOnboarding(activity);
    }
  }

  /**
   * Passes the policy the live grant state, the "denied:" marker stored by
   * onRequestPermissionsResult and the system rationale flag; the policy makes the decision.
   */
  private static boolean settingsRequired(Activity activity, String permission) {
    return SharedPermissionPolicy.needsSettings(granted(activity, permission),
      prefs(activity).getBoolean("denied:" + permission, false),
      activity.shouldShowRequestPermissionRationale(permission));
  }

  public static void openPhoneSettings(Activity activity) {
    if (alive(activity)) launchSettings(activity, appSettings(activity));
  }

  public static void openNotificationSettings(Activity activity) {
    if (alive(activity)) launchSettings(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
  }

  /**
   * The channel page opens only if it can be edited there. With notifications off app-wide or the
   * channel not yet created, the app-level notification page opens instead.
   */
  public static void openChannelSettings(Activity activity, String channelId) {
    if (!alive(activity)) return;
    if (!notificationsAppAllowed(activity) || !channelExists(activity, channelId)) {
      openNotificationSettings(activity);
      return;
    }
    launchSettings(activity, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, channelId));
  }

  /**
   * Checks the app level only, with no channel: the runtime permission on API 33+ and the global
   * enable switch.
   */
  public static boolean notificationsAppAllowed(Context context) {
    if (context == null) return false;
    if (Build.VERSION.SDK_INT >= 33 && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) return false;
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      return manager != null && manager.areNotificationsEnabled();
    } catch (RuntimeException ignored) { return false; }
  }

  public static boolean channelExists(Context context, String channelId) {
    if (context == null) return false;
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      return manager != null && manager.getNotificationChannel(channelId) != null;
    } catch (RuntimeException ignored) { return false; }
  }

  /**
   * Every settings jump first closes the onboarding dialog and marks the intro seen, so coming
   * back from settings does not show it again. If the target intent cannot start, this tries the
   * app-details page, then shows a toast.
   */
  private static void launchSettings(Activity activity, Intent intent) {
    if (!alive(activity)) return;
    dismiss(activity);
    prefs(activity).edit().putBoolean(SHOWN, true).remove(RETURN).apply();
    try { activity.startActivity(intent); }
    catch (RuntimeException first) {
      try { activity.startActivity(appSettings(activity)); }
      catch (RuntimeException second) {
        Toast.makeText(activity, "Налаштування Android недоступні.", Toast.LENGTH_LONG).show();
      }
    }
  }

  private static Intent appSettings(Activity activity) {
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + activity.getPackageName()));
  }

  /**
   * Returns true only when the dialog actually showed; callers write their seen flags based on
   * that.
   */
  private static boolean display(Activity activity, AlertDialog dialog) {
    if (!alive(activity)) return false;
    // The identity check keeps a late dismissal of an older dialog from removing a newer dialog's
    // entry.
    dialog.setOnDismissListener(d -> {
      WeakReference<AlertDialog> ref = DIALOGS.get(activity);
      if (ref != null && ref.get() == dialog) DIALOGS.remove(activity);
    });
    try {
      dialog.show();
      DIALOGS.put(activity, new WeakReference<>(dialog));
      // Buttons exist only after show(), so they are restyled here; a button that was never set,
      // like the neutral one, comes back null and is skipped.
      int[] ids = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
      for (int id : ids) {
        Button button = dialog.getButton(id);
        // Example: 48 dp at density 2.75 gives Math.round(132.0), a minimum height of 132 px.
        if (button != null) { button.setMinHeight(dp(activity, 48)); button.setAllCaps(false); }
      }
      return true;
    } catch (RuntimeException ignored) {
      try { dialog.dismiss(); } catch (RuntimeException ignore) {}
      return false;
    }
  }

  private static boolean visible(Activity activity) {
    WeakReference<AlertDialog> ref = DIALOGS.get(activity);
    AlertDialog dialog = ref == null ? null : ref.get();
    return dialog != null && dialog.isShowing();
  }

  /**
   * The entry is removed before dismissing, so the dismiss listener finds nothing left to clear.
   */
  private static void dismiss(Activity activity) {
    WeakReference<AlertDialog> ref = DIALOGS.remove(activity);
    AlertDialog dialog = ref == null ? null : ref.get();
    if (dialog != null) try { dialog.dismiss(); } catch (RuntimeException ignored) {}
  }

  /**
   * The lifecycle hooks let the shared maps follow activity lifetimes without each activity
   * forwarding its events.
   */
  private static void track(Activity activity) {
    if (lifecycleRegistered) return;
    lifecycleRegistered = true;
    activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle b) {}
      public void onActivityStarted(Activity a) {}
      public void onActivityResumed(Activity a) {}
      public void onActivityPaused(Activity a) {}
      // A stopped activity loses its dialog, so onboardingBusy reads false afterwards and no
      // dialog stays over a background screen.
      public void onActivityStopped(Activity a) { dismiss(a); }
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      // Clearing the pending flag here stops a destroyed activity from staying marked as busy.
      public void onActivityDestroyed(Activity a) { dismiss(a); RUNTIME_PENDING.remove(a); }
    });
  }

  /**
   * The intro's permission set: notifications join it only from API 33, where they became a
   * runtime permission.
   */
  private static String[] onboardingPermissions() {
    if (Build.VERSION.SDK_INT >= 33) return new String[] {
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
      Manifest.permission.POST_NOTIFICATIONS };
    return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
  }

  private static boolean allOnboardingGranted(Activity activity) {
    for (String permission : onboardingPermissions()) if (!granted(activity, permission)) return false;
    return true;
  }

  private static boolean locationGranted(Context context) {
    return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) || granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Clears every "requested:" marker and the "denied:" marker of each permission now granted,
   * location included. A grant made in system settings then lifts the settings-only route on the
   * next request.
   */
  private static void clearGrantedDenials(Activity activity) {
    SharedPreferences.Editor editor = prefs(activity).edit();
    for (String permission : new String[] {
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
      Manifest.permission.POST_NOTIFICATIONS,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }) {
      editor.remove("requested:" + permission);
      if (granted(activity, permission)) editor.remove("denied:" + permission);
    }
    editor.apply();
  }

  /**
   * A null context, a null permission or a check that throws all read as not granted.
   */
  public static boolean granted(Context context, String permission) {
    try { return context != null && permission != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }
    catch (RuntimeException ignored) { return false; }
  }

  /**
   * Gates every UI action; a finishing or destroyed activity gets no dialogs and starts no
   * settings.
   */
  private static boolean alive(Activity activity) { return activity != null && !activity.isFinishing() && !activity.isDestroyed(); }
  private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
  /**
   * Converts dp to pixels by the screen density, rounded to the nearest pixel.
   */
  private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
