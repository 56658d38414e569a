/*
 * Firebase messaging entry point that forwards each new registration token, and the data map of
 * each received message, to SharedPush with the application context.
 */
package eu.belravia.nativeapp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class SharedMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPush.newToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPush.deliver(getApplicationContext(), message.getData());
    }
}
