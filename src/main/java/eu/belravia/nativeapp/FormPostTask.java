/*
 * Defers a form post: the constructor captures the target, the field array, the action, the
 * receipt and multipart flags, the form id, files, snapshot, key, account, draft and nonce. run
 * passes them to MainActivity.postForm in the same order, so the task can be built now and the
 * post made later.
 */
package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONArray;

public final class FormPostTask implements Runnable {
    public final MainActivity main;
    public final int mine;
    public final String target;
    /**
     * The JSONArray is held by reference, so entries changed between construction and run are what
     * postForm receives.
     */
    public final JSONArray fields;
    public final String action;
    /**
     * requiresReceipt and multipart are adjacent booleans in the argument list, so a call site
     * that swaps them still compiles.
     */
    public final boolean requiresReceipt;
    public final boolean multipart;
    public final String formId;
    /**
     * Raw Map, held by reference like fields; its entries are not copied or checked here.
     */
    public final Map files;
    public final String snapshot;
    public final String key;
    public final int account;
    public final FormDraft draft;
    public final String nonce;

    public FormPostTask(MainActivity main, int mine, String target, JSONArray fields, String action, boolean requiresReceipt, boolean multipart, String formId, Map files, String snapshot, String key, int account, FormDraft draft, String nonce) {
        this.main = main;
        this.mine = mine;
        this.target = target;
        this.fields = fields;
        this.action = action;
        this.requiresReceipt = requiresReceipt;
        this.multipart = multipart;
        this.formId = formId;
        this.files = files;
        this.snapshot = snapshot;
        this.key = key;
        this.account = account;
        this.draft = draft;
        this.nonce = nonce;
    }

    @Override
    public final void run() {
        MainActivity.postForm(this.main, this.mine, this.target, this.fields, this.action, this.requiresReceipt, this.multipart, this.formId, this.files, this.snapshot, this.key, this.account, this.draft, this.nonce);
    }
}
