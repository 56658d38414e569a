/*
 * Keeps only the `EditText`s that are focusable, have a key listener and are not multi-line, in
 * the given order. Each one's IME action is set to Next, or to Done for the last in that list, and
 * full-screen extract mode is turned off. On Next, a listener searches forward for the next field
 * that is still usable at that moment.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

// Wires keyboard Next between single-line text fields. Done, or Next with no further usable
// field, only dismisses the keyboard.
final class FormInputNavigation {
    private FormInputNavigation() {}

    static void wire(List<View> fields) {
        List<EditText> editors = new ArrayList<>();
        for (View field : fields) {
            if (field instanceof EditText) {
                EditText edit = (EditText) field;
                // A null key listener marks a non-editable field, so it is left out of the chain.
                if (edit.isFocusable() && edit.getKeyListener() != null &&
                        (edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                    editors.add(edit);
                }
            }
        }
        for (int i = 0; i < editors.size(); i++) {
            EditText edit = editors.get(i);
            // Copies the loop index into a local so the lambda can use it.
            int index = i;
            // Clears only the action bits, keeping other IME flags already set on the field.
            edit.setImeOptions((edit.getImeOptions() & ~EditorInfo.IME_MASK_ACTION)
                    | (i + 1 < editors.size() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE)
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            edit.setOnEditorActionListener((field, action, event) -> {
                // Returning false for other actions leaves them to the default handling.
                if (action != EditorInfo.IME_ACTION_NEXT && action != EditorInfo.IME_ACTION_DONE) return false;
                if (action == EditorInfo.IME_ACTION_NEXT) {
                    for (int next = index + 1; next < editors.size(); next++) {
                        EditText candidate = editors.get(next);
                        // Rechecked at key press, so fields hidden or disabled after wiring are
                        // skipped. With fields 0, 1 and 2 and field 1 hidden, Next on field 0
                        // focuses field 2.
                        if (candidate.isShown() && candidate.isEnabled() && candidate.isFocusable()
                                && candidate.getKeyListener() != null) {
                            candidate.requestFocus();
                            return true;
                        }
                    }
                }
                // Reached on Done, or on Next when no usable field follows.
                InputMethodManager input = (InputMethodManager) edit.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) input.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                return true;
            });
        }
    }
}
