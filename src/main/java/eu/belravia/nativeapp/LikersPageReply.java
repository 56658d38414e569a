/*
 * Carries the reply for one page of likers to MainActivity.likersPageReplied. The constructor
 * records the reply, an error object, the page number, the kind, id and path, and the dialog, list
 * and more button, and run forwards all eleven values in constructor order.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class LikersPageReply implements Runnable {
    public final MainActivity main;
    public final JSONObject reply;
    public final int mine;
    /**
     * The dialog and views are held strongly for as long as this task is referenced, so they stay
     * reachable until it has run or been dropped.
     */
    public final AlertDialog dialog;
    public final LinearLayout list;
    public final Button more;
    /**
     * reply and error are separate JSONObjects, and nothing here requires either one to be
     * non-null.
     */
    public final JSONObject error;
    public final int page;
    public final String kind;
    public final String id;
    public final String path;

    public LikersPageReply(MainActivity main, JSONObject reply, int mine, AlertDialog dialog, LinearLayout list, Button more, JSONObject error, int page, String kind, String id, String path) {
        this.main = main;
        this.reply = reply;
        this.mine = mine;
        this.dialog = dialog;
        this.list = list;
        this.more = more;
        this.error = error;
        this.page = page;
        this.kind = kind;
        this.id = id;
        this.path = path;
    }

    @Override
    public final void run() {
        MainActivity.likersPageReplied(this.main, this.reply, this.mine, this.dialog, this.list, this.more, this.error, this.page, this.kind, this.id, this.path);
    }
}
