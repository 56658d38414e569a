package eu.belravia.nativeapp;

import android.view.View;

/** Wraps the rendered profile sections; the tab strip inside them switches the panes. */
final class ProfilePanes {
    private ProfilePanes() {}

    static View profilePanes(NativeProfileScreen screen, View rendered) {
        return rendered;
    }
}
