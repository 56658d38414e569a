/*
 * `apply()` switches one-time-code fields to numeric input. It takes the field's "autocomplete"
 * token, or derives one from its type, and maps the token to a platform autofill hint. Fields
 * whose token has no mapping are excluded from autofill. The same `oneTimeCode()` test also drives
 * `transientValue()` and `validate()`.
 */
package eu.belravia.nativeapp;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

// Derives platform autofill hints and input handling from form field metadata.
final class FormSemantics {
    static void apply(EditText edit, JSONObject field, String action) {
        if (edit == null || field == null) return;
        String act = action == null ? "" : action;
        // Replaces whatever input type the field had before.
        if (oneTimeCode(field)) edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        String name = field.optString("autocomplete"); String type = field.optString("type");
        String fieldName = field.optString("name");
        // With no token, an "email" type maps to "email". A "password" type maps to "new-password"
        // when the action is "register" or the name contains "new" (for example "new_password"),
        // and to "current-password" otherwise.
        if (name.isEmpty()) {
            if (type.equals("email")) name = "email";
            else if (type.equals("password"))
                name = act.equals("register") || fieldName.contains("new") ? "new-password" : "current-password";
        }
        String hint = "";
        switch (name) {
            case "email": hint = View.AUTOFILL_HINT_EMAIL_ADDRESS; break;
            case "username": hint = View.AUTOFILL_HINT_USERNAME; break;
            case "name": hint = View.AUTOFILL_HINT_NAME; break;
            case "tel": hint = View.AUTOFILL_HINT_PHONE; break;
            case "current-password": hint = View.AUTOFILL_HINT_PASSWORD; break;
            // These two hints are plain strings because no `View` constant is used for them.
            case "new-password": hint = "newPassword"; break;
            case "one-time-code": hint = "smsOTPCode"; break;
        }
        // Any unmapped token, such as "address", leaves the hint empty and marks the field NO.
        edit.setImportantForAutofill(hint.isEmpty()
                ? View.IMPORTANT_FOR_AUTOFILL_NO : View.IMPORTANT_FOR_AUTOFILL_YES);
        if (!hint.isEmpty()) edit.setAutofillHints(hint);
        // One-time codes and passwords are not kept in saved view state.
        if (transientValue(field)) { edit.setSaveEnabled(false); edit.setFreezesText(false); }
    }

    static boolean oneTimeCode(JSONObject field) {
        // Matches either an explicit "one-time-code" token, or a numeric `inputMode` whose pattern
        // is exactly the text "[0-9]{6}"; an equivalent pattern written differently does not
        // match.
        return field != null && ("one-time-code".equals(field.optString("autocomplete"))
                || "numeric".equals(field.optString("inputMode")) && "[0-9]{6}".equals(field.optString("pattern")));
    }

    static boolean transientValue(JSONObject field) {
        return field != null && (oneTimeCode(field) || "password".equals(field.optString("type")));
    }

    // Returns an error message for a one-time code that is not exactly six digits, otherwise "".
    static String validate(JSONObject field, String value) {
        // A null value is treated as "", which fails the six-digit check for one-time-code fields.
        String current = value == null ? "" : value;
        return oneTimeCode(field) && !current.matches("[0-9]{6}") ? "Введіть рівно 6 цифр коду" : "";
    }
}
