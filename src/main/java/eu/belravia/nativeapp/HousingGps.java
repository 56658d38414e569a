/*
 * Fills a latitude and longitude field pair from one location fix. The fix comes from GPS when
 * fine-location permission is granted and GPS is on, and from the network provider otherwise. Each
 * request registers a stop action keyed by the latitude field, which removes the timeout and the
 * listener. Stop runs on a fix, after 30 seconds, on detach, on failure, or when a new request for
 * that field starts. The account and session epoch captured at the start must still match before a
 * fix is written.
 */
package eu.belravia.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/** Acquires a fresh device fix without retaining listeners after completion or cancellation. */
final class HousingGps {
  /**
   * Weak keys let a discarded field drop its pending stop action without an explicit removal.
   */
  private static final Map<EditText, Runnable> active = new WeakHashMap<>();

  static void fill(Activity activity, EditText lat, EditText lng) {
    if (lat == null || lng == null || !lat.isAttachedToWindow()) return;
    // A new request for the same field cancels the earlier one first, so at most one listener per
    // field stays registered.
    final Runnable previous = active.remove(lat);
    if (previous != null) previous.run();
    final int account = Api.prefs.getInt("userId", 0);
    final long epoch = Api.session.epoch();
    final Handler handler = new Handler(Looper.getMainLooper());
    final LocationManager manager = activity.getSystemService(LocationManager.class);
    if (manager == null) return;
    // One-element arrays let the stop lambda reach the listener and timeout, which are assigned
    // later.
    final LocationListener[] listener = new LocationListener[1];
    final Runnable[] timeout = new Runnable[1];
    final Runnable stop = () -> {
      active.remove(lat);
      if (timeout[0] != null) handler.removeCallbacks(timeout[0]);
      if (listener[0] != null) {
        try { manager.removeUpdates(listener[0]); } catch (SecurityException ignored) {}
        listener[0] = null;
      }
    };
    final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View ignored) {}
      // Detaching stops the request, so no fix lands in a field that has left the window.
      public void onViewDetachedFromWindow(View view) {
        stop.run();
        view.removeOnAttachStateChangeListener(this);
      }
    };
    try {
      final String provider = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
      // If the chosen provider is also off, the user is asked to enable location and nothing is
      // registered.
      if (!manager.isProviderEnabled(provider)) {
        Toast.makeText(activity, "Увімкніть геолокацію в телефоні.", Toast.LENGTH_LONG).show();
        return;
      }
      listener[0] = new LocationListener() {
        public void onLocationChanged(Location location) {
          stop.run();
          lat.removeOnAttachStateChangeListener(detach);
          // The fix is discarded if the activity is gone, the field has detached, or the user or
          // session changed in the meantime.
          if (!activity.isDestroyed() && lat.isAttachedToWindow() && account == Api.prefs.getInt("userId", 0) &&
              epoch == Api.session.epoch()) {
            lat.setText(String.valueOf(location.getLatitude()));
            lng.setText(String.valueOf(location.getLongitude()));
            Toast.makeText(activity, "GPS додано до оголошення. Точність: "
                + Math.round(location.getAccuracy()) + " м", Toast.LENGTH_LONG).show();
          }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
      };
      timeout[0] = () -> {
        stop.run(); lat.removeOnAttachStateChangeListener(detach);
        if (lat.isAttachedToWindow()) Toast.makeText(activity, "Не вдалося визначити GPS. Спробуйте ще раз.",
            Toast.LENGTH_LONG).show();
      };
      // The stop action is stored before requesting the update, so a repeated call can cancel this
      // one.
      lat.addOnAttachStateChangeListener(detach); active.put(lat, stop);
      manager.requestSingleUpdate(provider, listener[0], Looper.getMainLooper());
      handler.postDelayed(timeout[0], 30_000L);
      Toast.makeText(activity, "Визначаю GPS для оголошення…", Toast.LENGTH_SHORT).show();
    } catch (Exception ignored) {
      stop.run(); lat.removeOnAttachStateChangeListener(detach);
      Toast.makeText(activity, "Не вдалося отримати GPS.", Toast.LENGTH_LONG).show();
    }
  }
}
