/*
 * Application entry point that prepares shared state once per process: Api first, because the
 * notification channels and Firebase setup both rely on Api's context and preferences. Firebase is
 * then configured from the bundled services file when present, or from configuration saved
 * earlier, and any failure is ignored so startup goes on. Image artwork is cleared when the system
 * reports low memory.
 */
package eu.belravia.nativeapp;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Api.initialize(this);
        NativeNotifications.channels(this);
        try {
            firebase(new JSONObject(Api.prefs.getString("firebaseConfig", "{}")));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears artwork at the running-low trim level and at every more severe level.
        if (level >= TRIM_MEMORY_RUNNING_LOW) Artwork.clear();
    }

    private static JSONObject bundled() throws Exception {
        JSONObject source = new JSONObject(Api.read(Api.context.getAssets().open("google-services.json"), 16384));
        JSONArray clients = source.getJSONArray("client");
        JSONObject project = source.getJSONObject("project_info");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            JSONObject info = client.getJSONObject("client_info");
            JSONObject android = info.getJSONObject("android_client_info");
            // Only the client entry whose package name matches this app is used; if none matches,
            // an exception is thrown.
            if (!Api.context.getPackageName().equals(android.getString("package_name"))) continue;
            return new JSONObject().put("enabled", true)
                .put("apiKey", client.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
                .put("applicationId", info.getString("mobilesdk_app_id"))
                .put("projectId", project.getString("project_id"))
                .put("senderId", project.getString("project_number"));
        }
        throw new IllegalArgumentException("Firebase package mismatch");
    }

    static void firebase(JSONObject value) throws Exception {
        JSONObject config;
        try {
            // Only a missing asset falls back to the passed value; a malformed or mismatched asset
            // throws, which onCreate swallows.
            config = bundled();
        } catch (FileNotFoundException ignored) {
            config = value;
        }
        if (!config.optBoolean("enabled")) return;
        // Initializes only when no Firebase app exists yet, so repeated calls do not initialize
        // again.
        if (FirebaseApp.getApps(Api.context).isEmpty()) {
            FirebaseApp.initializeApp(
                Api.context,
                new FirebaseOptions.Builder()
                .setApiKey(config.getString("apiKey"))
                .setApplicationId(config.getString("applicationId"))
                .setProjectId(config.getString("projectId"))
                .setGcmSenderId(config.getString("senderId"))
                .build()
            );
        }
        // The chosen configuration is saved even if Firebase was already running, and onCreate
        // reads it back on the next start.
        Api.prefs.edit().putString("firebaseConfig", config.toString()).apply();
    }
}
