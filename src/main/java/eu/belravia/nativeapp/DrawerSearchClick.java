/*
 * Turns a click into a drawer search call: the seven values captured at construction are passed,
 * followed by the clicked view, to MainActivity.drawerSearch on every click.
 */
package eu.belravia.nativeapp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class DrawerSearchClick implements View.OnClickListener {
    public final MainActivity main;
    public final int mine;
    public final int account;
    public final LinearLayout row;
    /**
     * Stored as a supplier rather than a boolean, so any reading of it happens after construction
     * instead of being fixed when the listener is built.
     */
    public final BooleanSupplier open;
    public final EditText query;
    public final Button go;

    public DrawerSearchClick(MainActivity main, int mine, int account, LinearLayout row, BooleanSupplier open, EditText query, Button go) {
        this.main = main;
        this.mine = mine;
        this.account = account;
        this.row = row;
        this.open = open;
        this.query = query;
        this.go = go;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.drawerSearch(this.main, this.mine, this.account, this.row, this.open, this.query, this.go, view);
    }
}
