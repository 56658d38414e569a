package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Before public void setUp() throws Exception {
        Server.fresh();
    }

    @Test public void signInKeepsPrefsAndSessionInStep() throws Exception {
        JSONObject reply = Server.signIn("taras@example.org", "taras-pass-2");
        assertEquals("/", reply.getString("redirect"));
        assertEquals(2, Api.prefs.getInt("userId", 0));
        assertTrue(Api.prefs.getBoolean("signedIn", false));
        assertEquals(2, Api.session.account());
        assertEquals("dark", Api.prefs.getString("serverTheme", ""));
        assertTrue(Api.cookieStore.snapshot().size() > 0);
    }

    @Test public void replyFromBeforeAnAccountSwitchIsNotCurrent() throws Exception {
        Server.signIn("olena@example.org", "olena-pass-1");
        JSONObject before = Api.request(Api.screen("/?p=login"));
        assertTrue(Api.currentResponse(before));
        String csrf = Api.prefs.getString("csrf", "");
        Api.request(Api.screen("/?p=logout").put("method", "post").put("fields",
                new org.json.JSONArray().put(new JSONObject().put("name", "csrf").put("value", csrf))));
        assertFalse(Api.currentResponse(before));
        assertEquals(0, Api.session.account());
        try {
            Api.request(Api.screen("/?p=login").put("expectedAccount", 1));
            fail("a request bound to the old account was sent");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().startsWith("Сесію завершено"));
        }
    }

    @Test public void alteredOrForeignTextDoesNotDecrypt() throws Exception {
        String sealed = Api.encrypt("чернетка");
        assertEquals("чернетка", Api.decrypt(sealed));
        char[] chars = sealed.toCharArray();
        chars[chars.length / 2] = chars[chars.length / 2] == 'A' ? 'B' : 'A';
        for (String bad : new String[] {new String(chars), "plain text", ""}) {
            try {
                Api.decrypt(bad);
                fail("decrypted " + bad);
            } catch (Exception expected) {
                // refused
            }
        }
    }

    @Test public void httpErrorBecomesServerErrorWithStatus() throws Exception {
        try {
            Server.signIn("olena@example.org", "wrong");
            fail("wrong password accepted");
        } catch (Api.ServerError error) {
            assertEquals("Неправильна пошта або пароль.", error.getMessage());
            assertEquals(422, error.response.getInt("_httpStatus"));
        }
        assertNotEquals(true, Api.prefs.getBoolean("signedIn", false));
    }
}
