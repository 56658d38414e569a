/*
 * Forwards every composer text change to MailCompose.changed together with the owning screen,
 * and ignores the before and after callbacks.
 */
package eu.belravia.nativeapp;

import android.text.Editable;
import android.text.TextWatcher;

/** Reports composer edits to the mail bridge. */
class NativeMailTextWatcher implements TextWatcher {
    private final NativeMailScreen screen;

    /** Creates a watcher for an owning mail screen. */
    NativeMailTextWatcher(NativeMailScreen screen) { this.screen = screen; }

    /** Leaves pre-edit text untouched. */
    @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

    /** Notifies the compose bridge once text has changed. */
    @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // The framework passes the whole current text as value, not only the changed range, so
        // start, before and count are not needed here.
        MailCompose.changed(screen, value);
    }

    /** Leaves post-edit spans untouched. */
    @Override public void afterTextChanged(Editable value) {}
}
