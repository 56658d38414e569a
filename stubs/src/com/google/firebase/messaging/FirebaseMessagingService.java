/*
 * Stand-in for Firebase's FirebaseMessagingService. The host (the Firebase client and the system)
 * delivers tokens and pushes by calling onNewToken and onMessageReceived; a run does the same.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
