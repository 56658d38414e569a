/*
 * Connects a form file field to MainActivity. alive() ties the field to one screen generation and
 * account, changed() reports edits, and pick() launches the system document picker. While the
 * picker runs, the result callback waits in main.formFilePicker, and the picker starts with the
 * FILE_PICKER request code.
 */
package eu.belravia.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.function.Consumer;

class FileFieldHost implements NativeFileField.Host {
    final MainActivity main;
    final int mine, account;

    FileFieldHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override
    public boolean alive() {
        // Stricter than the screen hosts: the account must also equal main.displayedAccount(), not
        // only the stored "userId".
        return mine == main.generation && account == main.displayedAccount()
                && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();
    }

    @Override
    public void changed() {main.formChanged();}

    @Override
    public void pick(boolean many, String type, Consumer<List<Uri>> done) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type.startsWith("image") ? "image/*" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many);
        // A list such as "image/png , image/jpeg" splits into {"image/png", "image/jpeg"}, because
        // the regex also trims spaces around each comma. Non-image lists are not passed on as MIME
        // types.
        if (type.startsWith("image") && type.contains(",")) {
            i.putExtra(Intent.EXTRA_MIME_TYPES, type.split("\\s*,\\s*"));
        }
        // The callback is stored before the activity starts, so it is already in place when the
        // result comes back. It is cleared again if no app can handle the intent.
        main.formFilePicker = done;
        try {
            main.startActivityForResult(i, MainActivity.FILE_PICKER);
        }
        catch (ActivityNotFoundException error) {
            main.formFilePicker = null;
            main.toast("Вибір файлів недоступний.");
        }
    }
}
