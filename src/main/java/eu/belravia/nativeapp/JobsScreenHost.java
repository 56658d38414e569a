/*
 * Adapts MainActivity to the jobs screen's Host interface. Avatars and names for a user id are
 * both styled through main.userStyle(id). Forms, images, dialog tracking and catalog routes pass
 * straight through. navigate runs only while alive() confirms the captured generation, the stored
 * "userId" and that the activity is not destroyed.
 */
package eu.belravia.nativeapp;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

class JobsScreenHost implements NativeJobsScreen.Host {
    final MainActivity main;
    final int mine, account;

    JobsScreenHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override public boolean alive() {return mine == main.generation && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();}

    /**
     * Uses the same style lookup as name(), so an avatar and a name for one id share
     * main.userStyle(id).
     */
    @Override public View avatar(String url, int id) {return main.styledImage(url, true, main.userStyle(id));}

    @Override public String catalogRoute(String fallback) {return main.catalogRoute(fallback);}

    @Override public void dialog(Dialog dialog) {main.trackDialog(dialog);}

    @Override public View form(JSONObject definition) {return main.renderForm(definition);}

    @Override public View image(String url) {return main.image(url, false);}

    @Override public void name(TextView view, int id) {main.nameStyle(view, main.userStyle(id));}

    @Override public void navigate(String route) {if (alive()) main.navigate(route);}
}
