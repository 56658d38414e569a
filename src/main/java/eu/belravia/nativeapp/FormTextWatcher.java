/*
 * Reports each text change in one control to MainActivity. Every change marks the form as changed
 * and clears that control's error, including changes made by setText as well as typing.
 */
package eu.belravia.nativeapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class FormTextWatcher implements TextWatcher {
    final MainActivity main;
    final View control;

    FormTextWatcher(MainActivity main, View control) {
        this.main = main;
        this.control = control;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        main.formChanged();
        main.clearFormError(control);
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
