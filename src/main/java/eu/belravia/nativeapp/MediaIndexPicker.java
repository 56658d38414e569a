/*
 * Parses a 1-based number typed by the user into a 0-based index and shows a themed dialog for
 * choosing one. show() builds a numeric field pre-filled with the current position, checks the
 * entry with parse() when the positive button or the keyboard's done or Enter key is pressed, and
 * passes a valid index to the callback before closing. An invalid entry keeps the dialog open with
 * an error, and the alive check closes it without selecting once the caller is gone.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class MediaIndexPicker {
    private MediaIndexPicker() {}

    static int parse(CharSequence value, int count) {
        String text = value == null ? "" : value.toString().trim();
        // Up to 10 digits are accepted and read as a long, so values above the int range such as
        // 9999999999 become -1 rather than overflowing.
        if (count < 1 || !text.matches("[0-9]{1,10}")) return -1;
        try {
            long number = Long.parseLong(text);
            // With count 5, "3" gives index 2, while "0" and "6" give -1.
            return number < 1 || number > count ? -1 : (int) number - 1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static AlertDialog show(Activity activity, ThemePalette colors, String titleText,
                            int current, int count, BooleanSupplier alive, IntConsumer select) {
        LinearLayout body = UiKit.column(activity);
        body.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 8),
            UiKit.dp(activity, 20), UiKit.dp(activity, 8));
        TextView hint = ThemeWidgets.text(activity, colors,
            "Введіть номер від 1 до " + count, 15, false);
        body.addView(hint);
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setContentDescription(titleText + ". Номер від 1 до " + count);
        // Shows the 0-based current value as a 1-based number, selected so typing replaces it.
        input.setText(String.valueOf(current + 1));
        input.selectAll();
        ThemeWidgets.input(input, colors);
        body.addView(input);
        AlertDialog dialog = ThemeDialogs.builder(activity, colors)
            .setTitle(titleText).setView(body)
            .setNegativeButton("Скасувати", null)
            .setPositiveButton("Перейти", null)
            .create();
        // Buttons exist only once the dialog is shown, so the click listener is attached after
        // this call.
        ThemeDialogs.show(dialog, colors);
        // Replacing the button's listener keeps the dialog from closing on its own, so it stays
        // open while the entry is invalid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            if (!alive.getAsBoolean()) { dialog.dismiss(); return; }
            int target = parse(input.getText(), count);
            if (target < 0) {
                input.setError("Номер має бути від 1 до " + count);
                input.requestFocus();
                return;
            }
            select.accept(target);
            dialog.dismiss();
        });
        input.setOnEditorActionListener((field, action, event) -> {
            // Handles the keyboard's done action, or a hardware Enter on key release only so one
            // press does not fire twice.
            if (action != EditorInfo.IME_ACTION_DONE && (event == null
                    || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    || event.getAction() != KeyEvent.ACTION_UP)) return false;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return dialog;
    }
}
