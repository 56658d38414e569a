/*
 * Carries a screen reply to MainActivity.screenReplied: the reply and error objects arrive
 * together with the request, target, anchor and scroll values, and run forwards all nine in
 * constructor order.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;

public final class ScreenReplyTask implements Runnable {
    public final MainActivity main;
    public final JSONObject reply;
    public final int mine;
    public final int account;
    /**
     * Here scroll sits between account and request, while in ScreenRequestTask it comes last, so
     * match the two constructors by name rather than by position.
     */
    public final int scroll;
    public final JSONObject request;
    public final String target;
    public final String anchor;
    public final JSONObject error;

    public ScreenReplyTask(MainActivity main, JSONObject reply, int mine, int account, int scroll, JSONObject request, String target, String anchor, JSONObject error) {
        this.main = main;
        this.reply = reply;
        this.mine = mine;
        this.account = account;
        this.scroll = scroll;
        this.request = request;
        this.target = target;
        this.anchor = anchor;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity.screenReplied(this.main, this.reply, this.mine, this.account, this.scroll, this.request, this.target, this.anchor, this.error);
    }
}
