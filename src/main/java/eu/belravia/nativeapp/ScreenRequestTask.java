/*
 * Defers a screen request: the constructor captures the account, the remember flag, the target,
 * the request object, the anchor and the scroll value, and run passes them in the same order to
 * MainActivity.requestScreen.
 */
package eu.belravia.nativeapp;

import org.json.JSONObject;

public final class ScreenRequestTask implements Runnable {
    public final MainActivity main;
    public final int mine;
    public final int account;
    public final boolean remember;
    public final String target;
    /**
     * The request JSONObject is held by reference, so changes made to it before run are what
     * requestScreen receives.
     */
    public final JSONObject request;
    public final String anchor;
    public final int scroll;

    public ScreenRequestTask(MainActivity main, int mine, int account, boolean remember, String target, JSONObject request, String anchor, int scroll) {
        this.main = main;
        this.mine = mine;
        this.account = account;
        this.remember = remember;
        this.target = target;
        this.request = request;
        this.anchor = anchor;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        MainActivity.requestScreen(this.main, this.mine, this.account, this.remember, this.target, this.request, this.anchor, this.scroll);
    }
}
