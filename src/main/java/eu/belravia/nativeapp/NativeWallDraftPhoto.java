/*
 * Stores photos picked for wall-post drafts as AES-GCM encrypted files in app-private storage and
 * reads them back behind account checks. select copies a source URI into a file whose name comes
 * from a belravia-wall-draft reference holding the account, the recipient and a random id. It then
 * proves the file is an image by decoding it back through open. open decrypts only while the
 * preferences store, the session and its epoch stay the same and the host account still matches.
 * cleanOrphans keeps files that saved publish drafts point to and deletes the rest, while clearAll
 * empties the directory.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class NativeWallDraftPhoto {
    /**
     * Plaintext cap of 5 × 1024 × 1024 = 5,242,880 bytes, counted on bytes read from the source;
     * the stored file is larger by the IV and GCM tag.
     */
    static final long LIMIT = 5L * 1024 * 1024;

    static File directory() {
        return new File(Api.context.getFilesDir(), "wall-draft-photos");
    }

    static boolean isLocal(Uri value) {
        return value != null && "belravia-wall-draft".equals(value.getScheme());
    }

    static String id(Uri value) throws IOException {
        try {
            if (!isLocal(value) || value.getPathSegments().size() != 2
                || Integer.parseInt(value.getHost()) <= 0
                || Integer.parseInt(value.getPathSegments().get(0)) <= 0
                || !value.getLastPathSegment().matches("[a-f0-9]{32}")) {
                throw new IOException("Некоректне фото чернетки.");
            }
            return value.getLastPathSegment();
        } catch (NumberFormatException cause) {
            throw new IOException("Некоректне фото чернетки.", cause);
        }
    }

    static String filename(Uri value) throws IOException {
        return value.getHost() + "-" + value.getPathSegments().get(0)
            + "-" + id(value) + ".enc";
    }

    /**
     * The active supplier is consulted before copying, on every chunk and once more after
     * decoding, so the copy stops if the session changes while a large photo is still being read.
     */
    static Uri select(Context context, Uri source, int accountId, int recipientId,
                      java.util.function.BooleanSupplier active) throws Exception {
        if (source == null || accountId <= 0 || recipientId <= 0
            || !allowed(accountId, active)) throw new IOException("Вибір фото скасовано.");
        if (!directory().isDirectory() && !directory().mkdirs())
            throw new IOException("Не вдалося зберегти фото.");
        // A UUID string without its dashes is 32 lowercase hex characters, exactly the form id()
        // accepts.
        String id = UUID.randomUUID().toString().replace("-", "");
        Uri reference = Uri.parse("belravia-wall-draft://"
            + accountId + "/" + recipientId + "/" + id);
        File target = new File(directory(), filename(reference));
        boolean complete = false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without parameters lets the cipher create a fresh IV, which getIV
            // returns for writing.
            cipher.init(Cipher.ENCRYPT_MODE, Api.key());
            long size = 0;
            try (InputStream input = open(context, source);
                 FileOutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("Фото недоступне.");
                // The GCM IV is stored ahead of the ciphertext.
                output.write(cipher.getIV());
                try (CipherOutputStream crypto = new CipherOutputStream(output, cipher)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Rechecked per 8 KB chunk, so an account switch mid-copy throws and the
                        // finally block deletes the partial file.
                        if (!allowed(accountId, active))
                            throw new IOException("Вибір фото скасовано.");
                        size += count;
                        // Checked before writing, so a 5,242,881-byte source fails on the chunk
                        // that crosses the limit, and that chunk is never encrypted.
                        if (size > LIMIT) throw new IOException("Фото має бути до 5 МБ.");
                        crypto.write(buffer, 0, count);
                    }
                }
            }
            // An empty source would still leave a file containing the IV and GCM tag, so it is
            // rejected here and deleted.
            if (size == 0) throw new IOException("Фото порожнє.");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reading back through open also exercises decryption and the account checks; a file
            // that is not an image leaves the width or height non-positive.
            try (InputStream image = open(context, reference)) {
                BitmapFactory.decodeStream(image, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IOException("Файл не є доступним фото.");
            if (!allowed(accountId, active)) throw new IOException("Вибір фото скасовано.");
            complete = true;
            return reference;
        } finally {
            // Any exception, including cancellation or a non-image, removes the target, so no
            // unreferenced file survives a failed pick.
            if (!complete) target.delete();
        }
    }

    /**
     * Ignores non-draft URIs and swallows malformed references and delete failures, so callers can
     * pass any stored image value.
     */
    static void remove(Uri value) {
        if (!isLocal(value)) return;
        try { new File(directory(), filename(value)).delete(); } catch (Exception ignored) {}
    }

    /**
     * Synchronized with clearAll. Files are deleted only after every
     * wall:<account>:<recipient>:publish draft has parsed and each local image has matched the
     * draft's own account and recipient.
     */
    static synchronized void cleanOrphans() {
        if (Api.prefs == null) return;
        java.util.Set<String> keep = new java.util.HashSet<>();
        for (String key : Api.prefs.getAll().keySet()) {
            if (!key.startsWith("wall:") || !key.endsWith(":publish")) continue;
            // A malformed draft stops the cleanup without deleting anything.
            try {
                java.util.regex.Matcher owner = java.util.regex.Pattern
                    .compile("wall:([1-9][0-9]*):([1-9][0-9]*):publish").matcher(key);
                if (!owner.matches()) return;
                JSONObject state = new JSONObject(Api.decrypt(
                    Api.prefs.getString(key, "")));
                if (!(state.opt("body") instanceof String)
                    || !(state.opt("image") instanceof String)) return;
                String value = state.getString("image");
                // An empty image means the draft has no photo; non-local URIs such as content ones
                // have no file here, so both are skipped rather than treated as invalid.
                if (value.isEmpty()) continue;
                Uri uri = Uri.parse(value);
                if (uri.getScheme() == null) return;
                if (!isLocal(uri)) continue;
                if (!owner.group(1).equals(uri.getHost())
                    || uri.getPathSegments().size() != 2
                    || !owner.group(2).equals(uri.getPathSegments().get(0))) return;
                keep.add(filename(uri));
            } catch (Exception invalid) {
                return;
            }
        }
        File[] files = directory().listFiles();
        // listFiles returns null when the directory does not exist yet, leaving nothing to clean.
        if (files == null) return;
        for (File file : files)
            if (file.isFile() && !keep.contains(file.getName())) file.delete();
    }

    static synchronized void clearAll() {
        File[] files = directory().listFiles();
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    /**
     * Session must match ownerId both before and after the supplier runs, and Api.prefs must still
     * be the same store instance.
     */
    static boolean allowed(int ownerId, java.util.function.BooleanSupplier active) {
        android.content.SharedPreferences store = Api.prefs;
        // The session is checked again after the supplier runs.
        return ownerId > 0 && active != null && store != null
            && store.getBoolean("signedIn", false)
            && store.getInt("userId", 0) == ownerId
            && active.getAsBoolean() && Api.prefs == store
            && store.getBoolean("signedIn", false)
            && store.getInt("userId", 0) == ownerId;
    }

    static InputStream open(Context context, Uri value) throws Exception {
        // Non-local URIs are opened through the content resolver without the account checks below.
        if (!isLocal(value)) return context.getContentResolver().openInputStream(value);
        id(value);
        android.content.SharedPreferences store = Api.prefs;
        SessionCoordinator guard = Api.session;
        if (store == null || guard == null) {
            throw new IOException("Акаунт змінився. Фото приховано.");
        }
        // Epoch is captured before the checks and compared after cipher setup, so a session change
        // in between, or a swapped store or session, rejects the read.
        long epoch = guard.epoch();
        if (!AttachmentExport.allowed(Integer.parseInt(value.getHost()))
            || Api.prefs == null
            || Api.prefs.getInt("userId", 0) != Integer.parseInt(value.getHost())) {
            throw new IOException("Акаунт змінився. Фото приховано.");
        }
        FileInputStream input = new FileInputStream(new File(directory(), filename(value)));
        try {
            // The file starts with the 12-byte GCM IV.
            byte[] iv = new byte[12];
            // A file shorter than 12 bytes makes readFully throw, and the catch closes the stream.
            new DataInputStream(input).readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, Api.key(), new GCMParameterSpec(128, iv));
            if (Api.prefs != store || Api.session != guard
                || epoch != guard.epoch()
                || !AttachmentExport.allowed(Integer.parseInt(value.getHost())))
                throw new IOException("Акаунт змінився. Фото приховано.");
            // Closing the returned stream becomes the caller's job.
            return new CipherInputStream(input, cipher);
        } catch (Exception failure) {
            input.close();
            throw failure;
        }
    }
}
