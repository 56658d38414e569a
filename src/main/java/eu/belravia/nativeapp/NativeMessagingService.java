/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in preferences and, for a
 * signed-in user with notifications on, registered through Api.device; incoming message data
 * becomes a local notification. It is the one service registered for Firebase's callbacks, so a
 * web shell push (it carries the shell's installation binding) and each new token also go to
 * SharedPush. Both callbacks initialize Api first, because tokenChanged reads Api.prefs.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.Consumer;

public final class NativeMessagingService extends FirebaseMessagingService {
    /** Persists a Firebase-rotated token and registers it through the API. */
    @Override public void onNewToken(String refreshedToken) {
        Api.initialize(this); tokenChanged(refreshedToken, value -> Api.device(false, value));
        SharedPush.newToken(getApplicationContext(), refreshedToken);
    }
    /** Shows a local notification for the received message data. */
    @Override public void onMessageReceived(RemoteMessage message) {
        Api.initialize(this);
        if (message.getData().containsKey("installation_id")) SharedPush.deliver(getApplicationContext(), message.getData());
        else NativeNotifications.show(this, message.getData());
    }
    static void tokenChanged(String refreshedToken, Consumer<String> registrar) {
        if (refreshedToken == null) return;
        SharedPreferences values = Api.prefs;
        // Tokens that are empty or have surrounding whitespace are dropped without being stored.
        if (values == null || refreshedToken.isEmpty()
                || !refreshedToken.equals(refreshedToken.trim())) return;
        SharedPreferences.Editor editor = values.edit(); editor.putString("fcmToken", refreshedToken); editor.apply();
        // The token is saved before this check; registration also needs signedIn, a positive
        // userId and notificationsEnabled, which counts as on when unset.
        if (registrar != null && values.getBoolean("signedIn", false) && values.getInt("userId", 0) > 0
                && values.getBoolean("notificationsEnabled", true)) registrar.accept(refreshedToken);
    }
}
