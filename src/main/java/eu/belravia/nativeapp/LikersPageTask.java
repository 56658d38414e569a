/*
 * Defers a request for one page of likers: the constructor captures kind, id, path, the page
 * number, mine, account, the dialog, the list and the more button. run forwards them in the same
 * order to MainActivity.requestLikersPage.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

public final class LikersPageTask implements Runnable {
    public final MainActivity main;
    public final String kind;
    public final String id;
    public final String path;
    /**
     * The page is copied as an int at construction, so each page needs its own task; changing a
     * variable later does not move an existing task to another page.
     */
    public final int page;
    public final int mine;
    public final int account;
    public final AlertDialog dialog;
    public final LinearLayout list;
    public final Button more;

    public LikersPageTask(MainActivity main, String kind, String id, String path, int page, int mine, int account, AlertDialog dialog, LinearLayout list, Button more) {
        this.main = main;
        this.kind = kind;
        this.id = id;
        this.path = path;
        this.page = page;
        this.mine = mine;
        this.account = account;
        this.dialog = dialog;
        this.list = list;
        this.more = more;
    }

    @Override
    public final void run() {
        MainActivity.requestLikersPage(this.main, this.kind, this.id, this.path, this.page, this.mine, this.account, this.dialog, this.list, this.more);
    }
}
