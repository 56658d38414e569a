package eu.belravia.nativeapp;

import eu.belravia.stub.StubServer;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the replacement server with fresh data, and a sign-in through its login form. */
final class Server {
    private Server() {}

    static void fresh() throws Exception {
        // A request still running from the test before would answer into this test's session.
        ThreadPoolExecutor io = (ThreadPoolExecutor) Api.IO;
        for (int i = 0; i < 3000 && (io.getActiveCount() > 0 || !io.getQueue().isEmpty()); i++) Thread.sleep(5);
        StubServer.start();
        Api.initialize(RuntimeEnvironment.getApplication());
    }

    static JSONObject signIn(String email, String password) throws Exception {
        Api.request(Api.screen("/?p=login"));
        return Api.request(Api.screen("/?p=login").put("method", "post").put("fields", new JSONArray()
                .put(new JSONObject().put("name", "email").put("value", email))
                .put(new JSONObject().put("name", "password").put("value", password))
                .put(new JSONObject().put("name", "csrf").put("value", Api.prefs.getString("csrf", "")))));
    }
}
