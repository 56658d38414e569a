/*
 * Spinner adapter that pairs each label with the JSON option at the same index. Options marked
 * "disabled" cannot be chosen and are greyed in the drop-down, while the closed spinner is always
 * drawn in main.ink.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

class FormOptionAdapter extends ArrayAdapter<String> {
    final MainActivity main;
    /**
     * Matches the labels by position and may be null.
     */
    final JSONArray opts;

    FormOptionAdapter(MainActivity main, Context c, int layout, List<String> labels, JSONArray opts) {
        super(c, layout, labels);
        this.main = main;
        this.opts = opts;
    }

    /**
     * Tells the list that some rows may be disabled, so it asks isEnabled for each row.
     */
    @Override public boolean areAllItemsEnabled() {return false;}

    @Override public boolean isEnabled(int position) {
        // A null opts array, or a position with no option object, counts as disabled, so a label
        // without a matching object cannot be picked.
        return opts != null && opts.optJSONObject(position) != null
                && !opts.optJSONObject(position).optBoolean("disabled");
    }

    @Override public View getDropDownView(int position, View old, ViewGroup parent) {
        // The cast assumes the layout's root is a TextView, which ArrayAdapter needs when no text
        // view id is given.
        TextView view = (TextView) super.getDropDownView(position, old, parent);
        view.setTextColor(isEnabled(position) ? main.ink : main.muted);
        view.setBackgroundColor(main.card);
        return view;
    }

    @Override public View getView(int position, View old, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, old, parent);
        // The selected item always uses main.ink, even when its option is disabled.
        view.setTextColor(main.ink);
        return view;
    }
}
