/*
 * Defers a photo like request. The constructor captures owner, path, account, the toggle flag, the
 * csrf string and the desired state, plus the liked, pending and ready arrays, the dialog and the
 * like button. run passes all thirteen values to MainActivity.requestPhotoLike in the same order.
 */
package eu.belravia.nativeapp;

import android.app.Dialog;
import android.widget.Button;

public final class PhotoLikeTask implements Runnable {
    public final MainActivity main;
    public final int owner;
    public final String path;
    public final int account;
    /**
     * toggle and desired are separate booleans fixed at construction; desired does not follow
     * later changes to the liked array.
     */
    public final boolean toggle;
    public final String csrf;
    public final boolean desired;
    public final boolean[] liked;
    public final int mine;
    public final Dialog dialog;
    public final Button like;
    /**
     * pending and ready are arrays rather than booleans, so state kept in them lasts beyond this
     * task and is visible to whoever else holds them.
     */
    public final boolean[] pending;
    public final boolean[] ready;

    public PhotoLikeTask(MainActivity main, int owner, String path, int account, boolean toggle, String csrf, boolean desired, boolean[] liked, int mine, Dialog dialog, Button like, boolean[] pending, boolean[] ready) {
        this.main = main;
        this.owner = owner;
        this.path = path;
        this.account = account;
        this.toggle = toggle;
        this.csrf = csrf;
        this.desired = desired;
        this.liked = liked;
        this.mine = mine;
        this.dialog = dialog;
        this.like = like;
        this.pending = pending;
        this.ready = ready;
    }

    @Override
    public final void run() {
        MainActivity.requestPhotoLike(this.main, this.owner, this.path, this.account, this.toggle, this.csrf, this.desired, this.liked, this.mine, this.dialog, this.like, this.pending, this.ready);
    }
}
