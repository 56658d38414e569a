/*
 * Reads, compares and clears a stored chat draft while holding the ChatAttachmentStore class lock,
 * so the draft text and its attachment are read as one pair. read loads the encrypted draft under
 * the per-account key, falls back to the "draft:"+peer key, decrypts it and pairs it with the
 * stored attachment. newer returns that pair only when it differs from the caller's copy.
 * confirmed completes a pending send, and clears the draft keys only while the stored draft still
 * equals what was sent.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import org.json.JSONObject;

final class NativeMailDraftReceipt {
    static final class Snapshot {
        final String raw;
        final JSONObject attachment;

        Snapshot(String raw, JSONObject attachment) {
            this.raw = raw;
            this.attachment = attachment;
        }

        /**
         * A missing attachment yields an empty id, so a text-only draft compares equal to an empty
         * fileId.
         */
        String fileId() {
            return attachment == null ? "" : attachment.optString("id");
        }
    }

    private static Snapshot read(int account, int peer) throws Exception {
        SharedPreferences prefs = Api.prefs;
        String raw = prefs.getString(Api.draftKey(account, peer), "");
        // An empty value under the account-scoped key falls back to the peer-only key; an empty
        // result is never passed to decrypt.
        if (raw.isEmpty()) raw = Api.prefs.getString("draft:" + peer, "");
        return new Snapshot(raw.isEmpty() ? "" : Api.decrypt(raw), ChatAttachmentStore.load(account, peer));
    }

    /** Reads the stored draft under the attachment store lock; returns it only when it differs from the given content. */
    static Snapshot newer(int account, int peer, String raw, String fileId) {
        synchronized (ChatAttachmentStore.class) {
            if (!AttachmentExport.allowed(account)) return null;
            try {
                Snapshot now = read(account, peer);
                return raw.equals(now.raw) && fileId.equals(now.fileId()) ? null : now;
            } catch (Exception ignored) {
                return null; // an unreadable draft is treated as unchanged
            }
        }
    }

    /** Clears the stored draft fields only when fresh reads still match this exact content. */
    static boolean confirmed(int account, int peer, String nonce, String raw, String fileId, boolean persisted) {
        synchronized (ChatAttachmentStore.class) {
            if (!AttachmentExport.allowed(account)) return false;
            String sendKey = "send:" + account + ":" + peer;
            // A draft that was never persisted has no stored fields to check, so only the pending
            // send record under sendKey is confirmed.
            if (!persisted) return PendingSend.confirmed(sendKey, nonce);
            try {
                Snapshot now = read(account, peer);
                // Any change to the text or the attachment id since sending leaves the draft and
                // the pending send untouched.
                if (!raw.equals(now.raw) || !fileId.equals(now.fileId())) return false;
                return PendingSend.confirmed(sendKey, nonce,
                    Api.draftKey(account, peer), "draft:" + peer, ChatAttachmentStore.key(account, peer));
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
