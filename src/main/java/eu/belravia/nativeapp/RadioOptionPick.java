/*
 * Adapts a choice in a dialog list to MainActivity.radioOptionPicked. The field name, index,
 * options, widget list and follow-up runnable are fixed at construction, and each click passes
 * them on together with the dialog and the chosen position, which.
 */
package eu.belravia.nativeapp;

import android.content.DialogInterface;

import java.util.List;

import org.json.JSONArray;

public final class RadioOptionPick implements DialogInterface.OnClickListener {
    public final MainActivity main;
    public final String name;
    /**
     * index is fixed when the listener is built, while which comes from each click; both reach
     * radioOptionPicked, so they are not interchangeable.
     */
    public final int index;
    public final JSONArray options;
    public final List widgets;
    public final Runnable after;

    public RadioOptionPick(MainActivity main, String name, int index, JSONArray options, List widgets, Runnable after) {
        this.main = main;
        this.name = name;
        this.index = index;
        this.options = options;
        this.widgets = widgets;
        this.after = after;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.radioOptionPicked(this.main, this.name, this.index, this.options, this.widgets, this.after, dialog, which);
    }
}
