/*
 * Carries the outcome of a photo like to MainActivity.photoLikeReplied: the liked, pending and
 * ready flags, the reply and error objects, the dialog and the like button are captured and
 * forwarded unchanged in constructor order.
 */
package eu.belravia.nativeapp;

import android.app.Dialog;
import android.widget.Button;

import org.json.JSONObject;

public final class PhotoLikeReply implements Runnable {
    public final MainActivity main;
    /**
     * The boolean[] fields hold references to arrays, so a write through any of them is seen by
     * every holder of the same array, unlike the plain int field.
     */
    public final boolean[] liked;
    public final JSONObject reply;
    public final int mine;
    public final Dialog dialog;
    public final Button like;
    public final boolean[] pending;
    public final boolean[] ready;
    public final JSONObject error;

    public PhotoLikeReply(MainActivity main, boolean[] liked, JSONObject reply, int mine, Dialog dialog, Button like, boolean[] pending, boolean[] ready, JSONObject error) {
        this.main = main;
        this.liked = liked;
        this.reply = reply;
        this.mine = mine;
        this.dialog = dialog;
        this.like = like;
        this.pending = pending;
        this.ready = ready;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity.photoLikeReplied(this.main, this.liked, this.reply, this.mine, this.dialog, this.like, this.pending, this.ready, this.error);
    }
}
