/*
 * Carries the outcome of a form post to MainActivity.formPosted: the constructor records the reply
 * JSON, the ok flag, the error and message text and the redirect, together with values that
 * FormPostTask also holds (target, action, key, snapshot, formId, nonce, draft and others). run
 * forwards all twenty-one values unchanged and in constructor order. Because the call is
 * positional, adding or reordering a value means changing the constructor, the field list, the run
 * call and every caller together.
 */
package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONObject;

public final class FormPostReply implements Runnable {
    public final MainActivity main;
    public final JSONObject reply;
    public final int mine;
    /**
     * Nothing here checks that ok agrees with error or message; each is passed through exactly as
     * given.
     */
    public final boolean ok;
    public final int account;
    public final String target;
    public final Map files;
    public final String action;
    public final boolean requiresReceipt;
    public final String key;
    public final String snapshot;
    public final boolean multipart;
    public final String error;
    public final FormDraft draft;
    public final String formId;
    public final String nonce;
    public final String redirect;
    public final String message;
    /**
     * These three go to formPosted like every other field, in its last three positions.
     */
    public final String unused1;
    public final String unused2;
    public final String unused3;

    public FormPostReply(MainActivity main, JSONObject reply, int mine, boolean ok, int account, String target, Map files, String action, boolean requiresReceipt, String key, String snapshot, boolean multipart, String error, FormDraft draft, String formId, String nonce, String redirect, String message, String unused1, String unused2, String unused3) {
        this.main = main;
        this.reply = reply;
        this.mine = mine;
        this.ok = ok;
        this.account = account;
        this.target = target;
        this.files = files;
        this.action = action;
        this.requiresReceipt = requiresReceipt;
        this.key = key;
        this.snapshot = snapshot;
        this.multipart = multipart;
        this.error = error;
        this.draft = draft;
        this.formId = formId;
        this.nonce = nonce;
        this.redirect = redirect;
        this.message = message;
        this.unused1 = unused1;
        this.unused2 = unused2;
        this.unused3 = unused3;
    }

    @Override
    public final void run() {
        MainActivity.formPosted(this.main, this.reply, this.mine, this.ok, this.account, this.target, this.files, this.action, this.requiresReceipt, this.key, this.snapshot, this.multipart, this.error, this.draft, this.formId, this.nonce, this.redirect, this.message, this.unused1, this.unused2, this.unused3);
    }
}
