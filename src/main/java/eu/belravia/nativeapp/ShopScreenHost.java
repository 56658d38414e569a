package eu.belravia.nativeapp;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop screen host for one screen generation and account. Only navigate checks alive(), while
 * photo and the view builders run unconditionally.
 */
class ShopScreenHost implements NativeShopScreen.Host {
    final MainActivity main;
    final int mine, account;

    ShopScreenHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override public boolean alive() {return mine == main.generation && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();}

    @Override public boolean busy() {return main.loading;}

    @Override public String catalogRoute(String fallback) {return main.catalogRoute(fallback);}

    @Override public View form(JSONObject response) {return main.renderForm(response);}

    @Override public View image(String url) {return main.image(url, false);}

    @Override public void navigate(String route) {if (alive()) main.navigate(route);}

    /**
     * all must not be null. Each entry is wrapped as {"url": value} and replaces the whole gallery
     * before the selected photo opens.
     */
    @Override
    public void photo(String selected, JSONArray all) {
        main.gallery.clear();
        for (int i = 0; i < all.length(); ++i) try {main.gallery.add(new JSONObject().put("url", all.optString(i)));} catch (JSONException ignore) {}
        main.photo(selected);
    }

    /**
     * Content is rendered into a new column at depth 0 and returned as one view.
     */
    @Override public View nodes(JSONArray content) {LinearLayout wrap = main.column(); main.renderNodes(content, wrap, 0); return wrap;}
}
