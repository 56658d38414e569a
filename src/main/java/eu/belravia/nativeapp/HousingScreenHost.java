/*
 * Adapts MainActivity to the housing screen's Host interface by forwarding catalog routes, form
 * and image rendering, navigation and photo viewing. alive() binds the host to the generation and
 * stored "userId" captured at creation. navigate does nothing once either of these has changed or
 * the activity is destroyed.
 */
package eu.belravia.nativeapp;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HousingScreenHost implements NativeHousingScreen.Host {
    final MainActivity main;
    final int mine, account;

    HousingScreenHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override public boolean alive() {return mine == main.generation && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();}

    @Override public String catalogRoute(String fallback) {return main.catalogRoute(fallback);}

    @Override public View form(JSONObject definition) {return main.renderForm(definition);}

    @Override public View image(String url) {return main.image(url, false);}

    @Override public void navigate(String route) {if (alive()) main.navigate(route);}

    @Override
    public void photo(String selected, JSONArray all) {
        main.gallery.clear();
        // Each URL becomes an object with a "url" key in the shared gallery, replacing the earlier
        // entries, before selected is opened.
        for (int i = 0; i < all.length(); ++i) try {main.gallery.add(new JSONObject().put("url", all.optString(i)));} catch (JSONException ignore) {}
        main.photo(selected);
    }
}
