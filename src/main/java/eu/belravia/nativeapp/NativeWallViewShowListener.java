/*
 * Dialog show callback that stores the post-dialog arguments and forwards them, together with the
 * shown dialog, to NativeWallView.onPostDialogShow.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class NativeWallViewShowListener implements DialogInterface.OnShowListener {
    public final NativeWallView view;
    public final AlertDialog dialog;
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

    /**
     * Argument order differs from NativeWallViewClickListener, where dialog comes last, so the two
     * constructors are easy to swap by mistake.
     */
    public NativeWallViewShowListener(NativeWallView view, AlertDialog dialog, String text, int accountId, int ownerId, int postId, NativeWallView.Post post, JSONObject body, TextView displayView, EditText input, int limit, int index, String label) {
        this.view = view;
        this.dialog = dialog;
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
    }

    @Override
    public final void onShow(DialogInterface di) {
        // Every field is passed in constructor order, followed by the DialogInterface the
        // framework hands to onShow.
        NativeWallView.onPostDialogShow(this.view, this.dialog, this.text, this.accountId, this.ownerId, this.postId, this.post, this.body, this.displayView, this.input, this.limit, this.index, this.label, di);
    }
}
