/*
 * Checks, under Robolectric, what application start-up leaves behind: both notification channels
 * registered, a Firebase app initialized, and the Firebase settings from the bundled configuration
 * saved as JSON in Api.prefs.
 */
package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import com.google.firebase.FirebaseApp;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeApplicationTest {
    @Test public void startMakesChannelsAndStartsFirebaseFromTheBundledSettings() throws Exception {
        // Robolectric creates the manifest's application and runs its onCreate before the test
        // body, so every check reads state already built at start-up.
        NativeApplication app = (NativeApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(NativeNotifications.MESSAGES));
        assertNotNull(manager.getNotificationChannel(NativeNotifications.EVENTS));
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        // With "{}" as the fallback, a missing saved setting fails on getString rather than on
        // parsing.
        JSONObject saved = new JSONObject(Api.prefs.getString("firebaseConfig", "{}"));
        assertEquals("belravia-placeholder", saved.getString("projectId"));
        assertEquals("1:100000000001:android:0000000000000001", saved.getString("applicationId"));
    }
}
