/*
 * Saves a server attachment into a document URI on a background executor, and a shared atomic flag
 * allows only one save at a time. details fetches the attachment's metadata through Api.request
 * and rejects it unless the signed-in user, id, URL and size all pass. save downloads to a cache
 * temp file while checking status, content type and length, then fetches the metadata again and
 * copies the temp file to the target. On failure the target document is deleted and a toast shows
 * the message; in every case the temp file is deleted and the flag is cleared.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AttachmentExport {
    /**
     * Set by save's compareAndSet and cleared only in the worker's finally block, so a second save
     * is refused while one is running.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    static boolean busy() { return busy.get(); }

    /**
     * Returns true only when uid is positive and equals the stored userId of a signed-in session.
     * It is checked repeatedly, so signing out or switching accounts mid-transfer aborts the save.
     */
    static boolean allowed(int uid) {
        return uid > 0 && Api.prefs.getBoolean("signedIn", false) && Api.prefs.getInt("userId", 0) == uid;
    }

    /**
     * Checks the account before and after the request, because the session can change while it
     * waits. It rejects a response with a different id, a URL that fails Api.internal or
     * RichMessage.safeUrl, and a size that is missing (so -1), negative or above
     * AttachmentTransfer.LIMIT.
     */
    static JSONObject details(int id, int uid) throws Exception {
        if (!allowed(uid)) throw new IOException("Спочатку увійдіть до акаунта.");
        JSONObject info = Api.request(new JSONObject().put("op", "attachment-info").put("id", id))
                .optJSONObject("attachment");
        if (info == null || info.optInt("id") != id) throw new IOException("Не вдалося перевірити вкладення.");
        if (!allowed(uid)) throw new IOException("Акаунт змінився. Збереження скасовано.");
        String url = info.getString("url");
        if (!Api.internal(url) || !RichMessage.safeUrl(url)) throw new IOException("Некоректна адреса вкладення.");
        long size = info.optLong("size", -1);
        if (size < 0 || size > AttachmentTransfer.LIMIT) throw new IOException("Вкладення перевищує 20 МБ.");
        return info;
    }

    static void save(int id, int uid, Uri target) {
        // If another save holds the flag, the newly chosen target is deleted so no empty file is
        // left, and the flag is not touched.
        if (!busy.compareAndSet(false, true)) {
            remove(target);
            notice("Інше вкладення ще зберігається.");
            return;
        }
        Context ctx = Api.context;
        Api.IO.execute(() -> {
            File temp = null;
            try {
                JSONObject info = details(id, uid);
                long size = info.getLong("size");
                // Downloading to the cache first means the chosen destination gets bytes only
                // after the second metadata check passes.
                temp = File.createTempFile("native-export-", ".part", ctx.getCacheDir());
                boolean verified;
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(info.getString("url")).openConnection();
                    // Redirects are not followed, so a redirect response gives a non-200 code and
                    // is rejected.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    try {
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                            throw new IOException("Вкладення недоступне. Перевірте сесію.");
                        String type = conn.getContentType();
                        String expected = AttachmentTransfer.mime(info.optString("mime"));
                        // Only the part before any ';' is compared, ignoring case, so "image/png;
                        // charset=x" matches "image/png". A malformed metadata mime makes the
                        // expected type application/octet-stream.
                        if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase(expected))
                            throw new IOException("Формат файла змінився. Збереження скасовано.");
                        long declared = conn.getContentLengthLong();
                        // An unknown length (-1) is accepted here, because copy still enforces the
                        // exact byte count.
                        if (declared >= 0 && declared != size)
                            throw new IOException("Розмір файла змінився.");
                        try (InputStream input = conn.getInputStream();
                             OutputStream output = new FileOutputStream(temp)) {
                            AttachmentTransfer.copy(input, output, size, () -> allowed(uid));
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // Re-check the attachment metadata before writing to the chosen destination.
                    JSONObject latest = details(id, uid);
                    // Size, URL and mime from both reads must match, or the save aborts before the
                    // target is opened.
                    verified = latest.getLong("size") == size
                            && latest.getString("url").equals(info.getString("url"))
                            && latest.optString("mime").equals(info.optString("mime"));
                    if (!verified) throw new IOException("Вкладення змінилося. Спробуйте ще раз.");
                }
                try (InputStream input = new FileInputStream(temp);
                     OutputStream output = ctx.getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null)
                        throw new IOException("Не вдалося відкрити вибрану папку для запису.");
                    AttachmentTransfer.copy(input, output, size, () -> allowed(uid));
                    output.flush();
                }
                notice("Файл збережено: " + AttachmentTransfer.name(info.optString("name")));
            } catch (Exception error) {
                String message = error.getMessage();
                // A failed delete adds a warning that a partial file may remain.
                boolean cleaned = remove(target);
                notice((message == null ? "Не вдалося зберегти файл." : message)
                        + (cleaned ? "" : " Можливо, порожній або неповний файл залишився у вибраній папці."));
            } finally {
                // Runs on success and on failure, so the next save can start.
                if (temp != null) temp.delete();
                busy.set(false);
            }
        });
    }

    /**
     * Returns false both when the provider reports failure and when it throws.
     */
    private static boolean remove(Uri target) {
        try {
            return DocumentsContract.deleteDocument(Api.context.getContentResolver(), target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * save calls this from the IO thread, so the toast is posted to the main looper.
     */
    private static void notice(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Api.context, message, Toast.LENGTH_LONG).show());
    }

    static void clearPreviousFiles(Context ctx) {
        // Deletes prefixed temp files in the cache that a save did not get to delete.
        File[] files = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("native-export-"));
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
    }
}
