/*
 * Adapts MainActivity to the mail screen's Host interface. Almost every action first checks
 * alive(), which needs the captured generation, an activity that is neither finishing nor
 * destroyed, and an unchanged stored "userId". Server responses go through state() into
 * main.updateState and incoming call handling. Attachments, GIFs, emoji and recordings open their
 * pickers through MainActivity, and calls share one lazily created NativeMailCalls on main.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

class MailScreenHost implements NativeMailScreen.Host {
    final MainActivity main;
    final int mine, account;

    MailScreenHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override
    public boolean alive() {
        // Unlike the other hosts, this also rejects an activity that is finishing.
        return mine == main.generation && !main.isFinishing() && !main.isDestroyed()
                && account == Api.prefs.getInt("userId", 0);
    }

    @Override
    public String csrf() {return Api.prefs.getString("csrf", "");}

    @Override
    public void navigate(String route) {
        if (alive()) main.navigate(route);
    }

    @Override
    public View avatar(String url, int id) {return main.styledImage(url, true, main.userStyle(id));}

    @Override
    public void photo(String url, JSONArray all) {
        // Unlike the other hosts, this keeps the given objects as gallery items and skips
        // non-object entries. A null all leaves the gallery empty.
        if (!alive()) return;
        main.gallery.clear();
        if (all != null) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                if (item != null) main.gallery.add(item);
            }
        }
        main.photo(url);
    }

    @Override
    public void media(JSONObject file) {
        if (!alive()) return;
        int id = file.optInt("id");
        // A missing, zero or negative id shows a toast and opens nothing.
        if (id <= 0) {main.toast("Вкладення недоступне."); return;}
        // When "export" is true the file goes to exportAttachment, and otherwise to attachment.
        if (file.optBoolean("export")) main.exportAttachment(id);
        else main.attachment(id);
    }

    @Override
    public void error(String message) {if (alive()) main.toast(message);}

    @Override
    public void state(JSONObject response) {
        if (!alive()) return;
        main.updateState(response);
        // Call data is read both from inside "chat" and from the top level, and each is passed on.
        // A missing top-level "calls" means incomingMailCall gets null.
        JSONObject chat = response.optJSONObject("chat");
        if (chat != null) main.incomingMailCall(chat.optJSONObject("calls"));
        main.incomingMailCall(response.optJSONObject("calls"));
    }

    @Override
    public void invalidated() {
        // Acts only when the generation still matches and the stored user id now differs from the
        // captured account, which is the reverse of alive()'s account check.
        if (mine == main.generation && !main.isDestroyed()
                && account != Api.prefs.getInt("userId", 0)) main.accountScreen();
    }

    @Override
    public void unread(int count) {
        if (alive()) main.updateMailBadge(count);
    }

    /**
     * The dialog is tracked even when the host is no longer alive.
     */
    @Override
    public void dialog(AlertDialog dialog) {main.trackDialog(dialog);}

    @Override
    public void chooseAttachment(String kind, Consumer<Uri> done) {
        if (alive()) main.chooseMailAttachment(kind, done);
    }

    @Override
    public void call(int peer, boolean video) {
        if (!alive()) return;
        // Created on the first call and reused after that.
        if (main.mailCalls == null) main.mailCalls = new NativeMailCalls(main, main.colors);
        main.mailCalls.open(peer, video);
    }

    @Override
    public void gif(Consumer<String> done) {
        if (!alive()) return;
        // The picker gets this::alive so it can check liveness on its own. Its extra action opens
        // the "gif" attachment chooser and gives the chosen URI to the mail screen only if that
        // screen still exists and the host is alive.
        NativeGifPicker picker = new NativeGifPicker(main, main.colors, account, main.peer, this::alive, done,
                () -> main.chooseMailAttachment("gif", uri -> {
                    if (main.mailScreen != null && alive()) main.mailScreen.acceptAttachment(uri);
                }));
        // The dialog is kept in profileDialogs while it is open. Dismissing it closes the picker
        // and removes the dialog from the list.
        main.profileDialogs.add(picker.dialog);
        picker.dialog.setOnDismissListener(x -> {picker.close(); main.profileDialogs.remove(picker.dialog);});
        picker.show();
    }

    @Override
    public void emoji(EditText target) {
        if (alive()) main.emojiPicker(target);
    }

    @Override
    public void record(String kind, Consumer<JSONObject> done) {
        if (alive()) main.recordMail(kind, done);
    }
}
