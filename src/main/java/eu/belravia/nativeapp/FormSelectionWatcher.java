/*
 * Marks the form as changed and clears the spinner's error only when the selected position differs
 * from the last one seen, starting from initial. Example: with initial 2, a callback at 2 does
 * nothing, and a later move to 4 calls formChanged and clearFormError.
 */
package eu.belravia.nativeapp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class FormSelectionWatcher implements AdapterView.OnItemSelectedListener {
    final MainActivity main;
    final int initial;
    final Spinner spinner;
    /**
     * The last position reported, updated on every callback whether or not it changed.
     */
    int previous;

    FormSelectionWatcher(MainActivity main, int initial, Spinner spinner) {
        this.main = main;
        this.initial = initial;
        this.spinner = spinner;
        previous = initial;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != previous) {
            main.formChanged();
            main.clearFormError(spinner);
        }
        previous = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
