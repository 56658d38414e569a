/*
 * Turns the Play services availability check into a Ukrainian status line for the user, with the
 * numeric result code in the text for each of the six recognised results. Any other code gets a
 * generic unknown-result message. If the check itself throws, a message is returned that
 * explicitly does not claim the services are missing.
 */
package eu.belravia.nativeapp;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

final class SharedGmsStatus {
    private SharedGmsStatus() {}

    static String describe(Context context) {
        try {
            // Returns a ConnectionResult code; only the six constants below get specific wording.
            int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
            switch (result) {
                case ConnectionResult.SUCCESS:
                    return "Google Play Services: доступні (0). Це ще не перевірка доставки.";
                case ConnectionResult.SERVICE_MISSING:
                    return "Google Play Services: SDK не знайшов сервісів (1). Перевірте наявність офіційних сервісів Google на пристрої.";
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    return "Google Play Services: потрібне оновлення (2). Перевірте оновлення через Google Play.";
                case ConnectionResult.SERVICE_DISABLED:
                    return "Google Play Services: вимкнено (3). Увімкніть Сервіси Google Play у налаштуваннях Android.";
                case ConnectionResult.SERVICE_INVALID:
                    return "Google Play Services: SDK не підтвердив сумісність сервісів або Google Play (9).";
                case ConnectionResult.SERVICE_UPDATING:
                    return "Google Play Services: триває оновлення (18). Зачекайте й відкрийте цей екран знову.";
                default:
                    return "Google Play Services: невідомий результат перевірки SDK.";
            }
        } catch (RuntimeException | LinkageError error) {
            return "Google Play Services: не вдалося перевірити (gms_check_unavailable). Це не означає, що сервіси відсутні.";
        }
    }
}
