/*
 * Defers setting up a form draft: the constructor captures the activity, the alive check, the two
 * ids, the container layout, the form's JSON, the widget list and the file map, and run passes all
 * ten to MainActivity.setUpFormDraft in the same order. Nothing is read or copied here, so the
 * call sees these objects as they are when the task runs.
 */
package eu.belravia.nativeapp;

import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormDraftSetup implements Runnable {
    public final MainActivity main;
    public final BooleanSupplier alive;
    public final int mine;
    public final int account;
    public final LinearLayout box;
    public final JSONObject definition;
    public final JSONArray definitions;
    /**
     * List and Map are raw types, so their element types are not checked here, and entries added
     * after construction are visible to the call.
     */
    public final List widgets;
    public final Map files;
    public final JSONObject descriptor;

    public FormDraftSetup(MainActivity main, BooleanSupplier alive, int mine, int account, LinearLayout box, JSONObject definition, JSONArray definitions, List widgets, Map files, JSONObject descriptor) {
        this.main = main;
        this.alive = alive;
        this.mine = mine;
        this.account = account;
        this.box = box;
        this.definition = definition;
        this.definitions = definitions;
        this.widgets = widgets;
        this.files = files;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        MainActivity.setUpFormDraft(this.main, this.alive, this.mine, this.account, this.box, this.definition, this.definitions, this.widgets, this.files, this.descriptor);
    }
}
