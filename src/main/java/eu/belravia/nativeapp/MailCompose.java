package eu.belravia.nativeapp;

import android.content.SharedPreferences;

/**
 * The compose bridge: after every composer edit it keeps the encrypted draft, the typing signal,
 * the send button and the counter of the owning mail screen in step with the text.
 */
final class MailCompose {
    static void changed(NativeMailScreen screen, CharSequence text) {
        if (screen.closed || screen.peer <= 0 || !AttachmentExport.allowed(screen.account)) return;
        String value = text == null ? "" : text.toString();
        screen.edits++;
        try {
            // The peer-only key is a legacy fallback; once the account-scoped draft is written or
            // cleared it must not come back.
            SharedPreferences.Editor edit = Api.prefs.edit().remove("draft:" + screen.peer);
            String key = Api.draftKey(screen.account, screen.peer);
            if (value.isEmpty()) edit.remove(key);
            else edit.putString(key, Api.encrypt(value));
            edit.apply();
        } catch (Exception error) {
            screen.status.setText("Не вдалося зберегти чернетку на пристрої.");
        }
        if (screen.lease != null) screen.lease.request(!value.trim().isEmpty());
        screen.controls();
    }
}
