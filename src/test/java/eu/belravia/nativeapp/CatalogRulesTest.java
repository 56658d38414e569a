package eu.belravia.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the catalogue jobs rest on: receipts bind account and nonce, dating routes stay on the site. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    static final String NONCE = "0123456789abcdef0123456789abcdef", OTHER = "fedcba9876543210fedcba9876543210";

    static JSONObject post(String route, Map<String, String> values) throws Exception {
        JSONArray fields = new JSONArray().put(new JSONObject().put("name", "csrf").put("value", Api.prefs.getString("csrf", "")));
        for (Map.Entry<String, String> value : values.entrySet())
            fields.put(new JSONObject().put("name", value.getKey()).put("value", value.getValue()));
        return Api.request(Api.screen(route).put("method", "post").put("fields", fields));
    }

    static Map<String, String> values(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    @Test public void receiptsForAnotherAccountOrNonceAreRefused() throws Exception {
        Server.fresh();
        Server.signIn("olena@example.org", "olena-pass-1");
        Map<String, String> like = values("action", "dating_like", "target_id", "11", "native_state", "1", "native_nonce", NONCE);
        JSONObject dating = post("/?p=dating&tab=discover", like);
        assertTrue(DatingRequest.acknowledged(dating, 1, "dating_like", NONCE, like));
        assertFalse(DatingRequest.acknowledged(dating, 2, "dating_like", NONCE, like));
        assertFalse(DatingRequest.acknowledged(dating, 1, "dating_like", OTHER, like));
        Map<String, String> comment = values("action", "group_comment", "group_id", "3", "post_id", "3", "parent_id", "0",
                "body", "Дякую!", "native_nonce", NONCE);
        JSONObject group = post("/?p=group&id=3", comment);
        assertTrue(GroupRequest.acknowledged(group, 1, "group_comment", NONCE, comment));
        assertFalse(GroupRequest.acknowledged(group, 2, "group_comment", NONCE, comment));
        assertFalse(GroupRequest.acknowledged(group, 1, "group_comment", OTHER, comment));
        Map<String, String> gift = values("action", "gift_send", "target_id", "2", "gift_code", "rose", "gift_message", " Привіт ",
                "is_private", "0", "native_nonce", NONCE);
        JSONObject sent = post("/?p=gifts&to=2", gift);
        assertTrue(GiftIntent.acknowledged(sent, 1, NONCE, gift));
        assertFalse(GiftIntent.acknowledged(sent, 2, NONCE, gift));
        assertFalse(GiftIntent.acknowledged(sent, 1, OTHER, gift));
        // The same nonce again is the same request: the server answers its first receipt and changes nothing.
        assertEquals(dating.getJSONObject("nativeDatingReceipt").toString(),
                post("/?p=dating&tab=discover", like).getJSONObject("nativeDatingReceipt").toString());
    }

    @Test public void datingRoutesOffTheSiteAreRefused() {
        String origin = "https://test.site.example";
        assertTrue(DatingScreenPolicy.profileRoute(5, "/?p=dating&view=5&from=likes", origin));
        assertFalse(DatingScreenPolicy.profileRoute(5, "https://evil.example/?p=dating&view=5", origin));
        assertFalse(DatingScreenPolicy.profileRoute(5, "//evil.example/?p=dating&view=5", origin));
        assertFalse(DatingScreenPolicy.profileRoute(5, "/?p=dating&view=6", origin));
        assertFalse(DatingScreenPolicy.profileRoute(5, "/?p=dating&view=5&next=https://evil.example", origin));
    }
}
