/*
 * Deletes a captured source file when the dialog is cancelled or dismissed, unless handOff() has
 * passed the file on first. The handedOff flag makes the delete happen at most once, even when
 * cancel leads into dismiss. Delete failures are ignored so the dialog still closes.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

final class NativeMailReplacementDialog extends AlertDialog {
    private final Activity activity;
    private final Uri source;
    private boolean handedOff;

    NativeMailReplacementDialog(Activity activity, int theme, Uri source) {
        super(activity, theme);
        this.activity = activity;
        this.source = source;
    }

    /**
     * Call this before closing the dialog to keep the source file; afterwards, cancel and dismiss
     * only close the dialog.
     */
    void handOff() {
        handedOff = true;
    }

    @Override public void cancel() {
        if (!handedOff) {
            handedOff = true;
            try { NativeMailCapture.delete(activity, source); } catch (RuntimeException ignored) {}
        }
        super.cancel();
    }

    @Override public void dismiss() {
        if (!handedOff) {
            handedOff = true;
            try { NativeMailCapture.delete(activity, source); } catch (RuntimeException ignored) {}
        }
        super.dismiss();
    }
}
