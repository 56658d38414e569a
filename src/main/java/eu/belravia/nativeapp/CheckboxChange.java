/*
 * Adapts a checkbox change into a call on MainActivity: the constructor stores the form context,
 * and each onCheckedChanged passes it on to MainActivity.checkboxChanged, followed by the button
 * that fired and its new checked state.
 */
package eu.belravia.nativeapp;

import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

public final class CheckboxChange implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity main;
    public final CompoundButton box;
    public final TextView error;
    public final JSONArray definitions;
    public final List widgets;

    public CheckboxChange(MainActivity main, CompoundButton box, TextView error, JSONArray definitions, List widgets) {
        this.main = main;
        this.box = box;
        this.error = error;
        this.definitions = definitions;
        this.widgets = widgets;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // definitions and widgets are held by reference, so any edits made to them after this
        // listener was built are what the call receives.
        MainActivity.checkboxChanged(this.main, this.box, this.error, this.definitions, this.widgets, buttonView, isChecked);
    }
}
