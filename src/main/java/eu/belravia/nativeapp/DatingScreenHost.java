/*
 * Adapts MainActivity to the dating screen's Host interface by forwarding form, node and image
 * rendering, dialog tracking, photo viewing, location and navigation to it. Each instance is bound
 * to the generation and account id it was created with. alive() compares these with
 * main.generation, the stored "userId" preference and the activity's destroyed state.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dating screen host for one screen generation and account. locate and navigate check alive(),
 * like the other hosts.
 */
class DatingScreenHost implements NativeDatingScreen.Host {
    final MainActivity main;
    /**
     * mine holds main.generation at creation and account holds the signed-in user id at that time.
     */
    final int mine, account;

    DatingScreenHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    /**
     * If no "userId" is stored the lookup yields 0, so only a host created with account 0 can
     * match.
     */
    @Override public boolean alive() {return mine == main.generation && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();}

    @Override public boolean busy() {return main.loading;}

    /**
     * Hands this host's generation and account to MainActivity along with the request, and returns
     * MainActivity's boolean unchanged.
     */
    @Override public boolean clearFilterDraft() {return main.clearDatingFilterDraft(mine, account);}

    @Override public void dialog(AlertDialog dialog) {main.trackDialog(dialog);}

    @Override public View form(JSONObject definition) {return main.renderForm(definition);}

    @Override public View image(String url) {return main.image(url, false);}

    @Override public void locate(String returnTo) {if (alive()) main.location(returnTo, false);}

    @Override
    public void photo(String selected, JSONArray all) {
        // Replaces the shared gallery with one entry per URL in all, then opens selected.
        main.gallery.clear();
        // Each URL is wrapped as an object with a "url" key. JSONObject.put declares the checked
        // JSONException, and any entry that throws is skipped.
        for (int i = 0; i < all.length(); ++i) try {main.gallery.add(new JSONObject().put("url", all.optString(i)));} catch (JSONException ignore) {}
        main.photo(selected);
    }

    @Override public void navigate(String route) {if (alive()) main.navigate(route);}

    /**
     * Builds a fresh column and has renderNodes fill it, with 0 as the third argument.
     */
    @Override public View nodes(JSONArray content) {LinearLayout wrap = main.column(); main.renderNodes(content, wrap, 0); return wrap;}

    /**
     * Without a "user" object in state, an empty URL is passed to image.
     */
    @Override public View ownAvatar() {JSONObject user = main.state.optJSONObject("user"); return main.image(user == null ? "" : user.optString("avatar"), true);}
}
