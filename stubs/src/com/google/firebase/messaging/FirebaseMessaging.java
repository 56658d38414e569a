/*
 * Stand-in for Firebase's FirebaseMessaging. getToken answers with this installation's token, one
 * random value kept for the process, delivered on the main thread as the real client does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder text = new StringBuilder("stub:");
        for (byte b : bytes) text.append(String.format("%02x", b));
        token = text.toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Task.done(token, null);
    }
}
