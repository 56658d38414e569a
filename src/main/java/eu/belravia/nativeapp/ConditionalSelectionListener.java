/*
 * Wraps a spinner's existing selection listener so that each selection, and each clearing of the
 * selection, first reaches that listener and then calls MainActivity.updateConditionalFields. The
 * update receives the definitions, widgets, section map and label map captured at construction.
 */
package eu.belravia.nativeapp;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class ConditionalSelectionListener implements AdapterView.OnItemSelectedListener {
    final MainActivity main;
    /**
     * The listener that was installed before this one. It may be null, in which case only the
     * conditional update runs.
     */
    final AdapterView.OnItemSelectedListener previous;
    final JSONArray definitions;
    final List widgets;
    final Map conditionalSections;
    final Map conditionalLabels;

    ConditionalSelectionListener(MainActivity main, AdapterView.OnItemSelectedListener previous,
                    JSONArray definitions, List widgets, Map conditionalSections, Map conditionalLabels) {
        this.main = main;
        this.previous = previous;
        this.definitions = definitions;
        this.widgets = widgets;
        this.conditionalSections = conditionalSections;
        this.conditionalLabels = conditionalLabels;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The wrapped listener runs first, so any state it changes is already set when
        // updateConditionalFields reads the widgets.
        if (previous != null) previous.onItemSelected(parent, view, position, id);
        main.updateConditionalFields(definitions, widgets, conditionalSections, conditionalLabels);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (previous != null) previous.onNothingSelected(parent);
        // The update also runs when the spinner reports that nothing is selected.
        main.updateConditionalFields(definitions, widgets, conditionalSections, conditionalLabels);
    }
}
