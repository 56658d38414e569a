/*
 * Click callback that stores the post-dialog arguments and forwards them, together with the
 * clicked view, to NativeWallView.onPostDialogClick.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class NativeWallViewClickListener implements View.OnClickListener {
    public final NativeWallView view;
    public final String text;
    public final int accountId;
    public final int ownerId;
    public final int postId;
    public final NativeWallView.Post post;
    public final JSONObject body;
    public final TextView displayView;
    public final EditText input;
    public final int limit;
    public final int index;
    public final String label;
    public final AlertDialog dialog;

    /**
     * Takes the same values as NativeWallViewShowListener, but dialog is the last argument here
     * instead of the second.
     */
    public NativeWallViewClickListener(NativeWallView view, String text, int accountId, int ownerId, int postId, NativeWallView.Post post, JSONObject body, TextView displayView, EditText input, int limit, int index, String label, AlertDialog dialog) {
        this.view = view;
        this.text = text;
        this.accountId = accountId;
        this.ownerId = ownerId;
        this.postId = postId;
        this.post = post;
        this.body = body;
        this.displayView = displayView;
        this.input = input;
        this.limit = limit;
        this.index = index;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View clicked) {
        // The fields are passed in constructor order, with the clicked View appended last.
        NativeWallView.onPostDialogClick(this.view, this.text, this.accountId, this.ownerId, this.postId, this.post, this.body, this.displayView, this.input, this.limit, this.index, this.label, this.dialog, clicked);
    }
}
