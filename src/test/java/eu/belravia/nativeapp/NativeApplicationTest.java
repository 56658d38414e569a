package eu.belravia.nativeapp;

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
    @Test public void startMakesChannelsAndStartsFirebaseFromTheStoredConfig() throws Exception {
        NativeApplication app = (NativeApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(NativeNotifications.MESSAGES));
        assertNotNull(manager.getNotificationChannel(NativeNotifications.EVENTS));
        Api.prefs.edit().putString("firebaseConfig", new JSONObject().put("enabled", true).put("apiKey", "key")
                .put("applicationId", "1:42:android:1").put("projectId", "belravia").put("senderId", "42")
                .toString()).commit();
        app.onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }
}
