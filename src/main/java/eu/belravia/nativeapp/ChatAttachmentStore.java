/*
 * Keeps one encrypted attachment draft per account and peer: select copies a content URI into an
 * AES-GCM file in the draft folder while hashing and size-checking it, then saves encrypted JSON
 * metadata in shared preferences under key(account, peer). load and metadata re-read that record
 * and verify it against its file, and open decrypts the file for a belravia-draft URI built by uri.
 * remove, forgetInvalid and cleanOrphans delete records and files. Session state is captured
 * before work and rechecked after it, so a change of prefs, session or epoch midway aborts with an
 * IOException. The class lock serialises the mutating methods and the commit step.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

final class ChatAttachmentStore {
    /**
     * Each account and peer pair has a single draft slot, so a new selection for the same pair
     * replaces the previous record.
     */
    static String key(int account, int peer) { return "chatfile:" + account + ":" + peer; }
    /**
     * Draft files live only in this folder, each named by a 32-hex id plus .enc, and the orphan
     * sweep deletes anything else in it.
     */
    static File directory() { return new File(Api.context.getFilesDir(), "message-drafts"); }

    /**
     * Deletes every regular file but leaves the preference records, so later load calls for those
     * records fail with the lost-file error until forgetInvalid or remove clears them.
     */
    static synchronized void clearAll() {
        File[] files = directory().listFiles();
        if (files != null) for (File file : files) if (file.isFile()) //noinspection ResultOfMethodCallIgnored
            file.delete();
    }
    /**
     * Drops the record when its file is missing or has the wrong length. Parse failures throw from
     * the JSONObject constructor, and records whose account, peer or id do not match are left
     * untouched.
     */
    static synchronized void forgetInvalid(int account, int peer) throws Exception {
        String raw = Api.prefs.getString(key(account, peer), "");
        // Nothing is removed while export is not allowed for the account.
        if (raw.isEmpty() || !AttachmentExport.allowed(account)) return;
        JSONObject value = new JSONObject(Api.decrypt(raw));
        if (
            value.optInt("account") != account
                || value.optInt("peer") != peer
                || !value.optString("id").matches("[a-f0-9]{32}")
        ) return;
        File stored = new File(directory(), value.optString("id") + ".enc");
        // The stored layout is a 12-byte IV, then the ciphertext, then a 16-byte GCM tag, hence
        // size + 28; for example, a 1000-byte attachment occupies 1028 bytes.
        if (stored.isFile() && stored.length() == value.optLong("size", -1) + 28) return;
        // The record is committed away first, and the file is deleted only after that succeeds, so
        // a failed commit leaves both the record and the file in place.
        if (!Api.prefs.edit().remove(key(account, peer)).commit())
            throw new IOException("Не вдалося прибрати пошкоджене вкладення.");
        //noinspection ResultOfMethodCallIgnored
        stored.delete();
    }

    /**
     * Collects the file names still referenced by chatfile records, then deletes every other file
     * in the draft folder.
     */
    static synchronized void cleanOrphans() {
        java.util.Set<String> keep = new java.util.HashSet<>();
        // Without preferences no record can be read, so nothing is deleted.
        if (Api.prefs == null) return;
        java.util.Map<String, ?> values = Api.prefs.getAll();
        for (String key : values.keySet()) if (key.startsWith("chatfile:")) try {
            JSONObject value = new JSONObject(Api.decrypt(Api.prefs.getString(key, "")));
            // The method returns before the deletion pass if any record has a malformed id, a
            // non-positive or equal account and peer, or a key that differs from the one rebuilt
            // from its contents. It does the same on any decrypt or parse failure. Files are
            // deleted only when every chatfile record passes.
            if (
                !value.optString("id").matches("[a-f0-9]{32}")
                    || value.optInt("account") <= 0
                    || value.optInt("peer") <= 0
                    || value.optInt("account") == value.optInt("peer")
                    || !key.equals(key(value.optInt("account"), value.optInt("peer")))
            ) return;
            keep.add(value.optString("id") + ".enc");
        } catch (Exception ignored) { return; }
        File[] files = directory().listFiles();
        if (files != null) for (File file : files) if (file.isFile() && !keep.contains(file.getName()))
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    /**
     * Returns the decrypted record for the pair, or null when there is none. Throws when the
     * record, its file or the session is inconsistent.
     */
    static JSONObject load(int account, int peer) throws Exception {
        SharedPreferences prefs = Api.prefs;
        SessionCoordinator session = Api.session;
        // Prefs, session and epoch are captured before reading, so the final check can detect an
        // account switch that happened during decryption and the file checks.
        long epoch = session == null ? 0 : session.epoch();
        if (
            prefs == null || session == null || account <= 0 || peer <= 0 || account == peer
                || Api.prefs == null || !AttachmentExport.allowed(account)
        ) throw new IOException("Акаунт змінився. Надсилання скасовано.");
        String raw = Api.prefs.getString(key(account, peer), "");
        if (raw.isEmpty()) return null;
        JSONObject value = new JSONObject(Api.decrypt(raw));
        if (
            value.optInt("account") != account
                || value.optInt("peer") != peer
                || !value.optString("id").matches("[a-f0-9]{32}")
        ) throw new IOException("Не вдалося прочитати чернетку вкладення.");
        File stored = new File(directory(), value.optString("id") + ".enc");
        long size = value.optLong("size", -1);
        // The size must be between 1 byte and 10,485,760 bytes, the same cap select enforces, and
        // the file length must equal size plus the 28 bytes of IV and tag.
        if (
            size <= 0 || size > NativeMailMediaPolicy.MAX_BYTES
                || !stored.isFile()
                || stored.length() != size + 28
        ) throw new IOException("Файл вкладення чернетки втрачено або пошкоджено. Оберіть файл знову.");
        // This second check compares against the captured values. A different prefs or session
        // object, or a changed epoch, means the data just read may belong to another account.
        if (
            Api.prefs != prefs || Api.session != session || epoch != session.epoch()
                || !AttachmentExport.allowed(account)
        ) throw new IOException("Акаунт змінився. Надсилання скасовано.");
        return value;
    }
    static JSONObject metadata(Uri uri) throws Exception {
        if (!isLocal(uri) || uri.getPathSegments().size() != 2) throw new IOException("Некоректне вкладення.");
        int account = Integer.parseInt(uri.getHost()), peer = Integer.parseInt(uri.getPathSegments().get(0));
        if (!AttachmentExport.allowed(account)) throw new IOException("Акаунт змінився. Надсилання скасовано.");
        JSONObject value = load(account, peer);
        // The id segment must equal the current draft id, so a URI that points at a replaced draft
        // is rejected.
        if (value == null || !value.optString("id").equals(uri.getLastPathSegment()))
            throw new IOException("Вкладення змінилося. Оберіть його знову.");
        return value;
    }
    static InputStream open(Uri uri) throws Exception {
        JSONObject value = metadata(uri);
        // Reads back the 12-byte IV written by select, then decrypts the rest with Api.key and a
        // 128-bit tag. The tag is checked by the cipher as the returned stream is read through.
        InputStream raw = new FileInputStream(new File(directory(), value.getString("id") + ".enc"));
        try {
            byte[] iv = new byte[12];
            new java.io.DataInputStream(raw).readFully(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                Api.key(),
                new javax.crypto.spec.GCMParameterSpec(128, iv)
            );
            return new javax.crypto.CipherInputStream(raw, cipher);
        } catch (Exception failure) {
            // The file stream is closed on any setup failure. On success the caller owns it
            // through the returned CipherInputStream.
            raw.close();
            throw failure;
        }
    }
    static JSONObject select(
        Uri source,
        int account,
        int peer,
        long maxSize,
        java.util.function.BooleanSupplier allowed
    ) throws Exception {
        // This is the plain-attachment form: kind text with zero duration skips the duration and
        // recording-kind checks.
        return select(source, account, peer, maxSize, allowed, "text", 0);
    }
    /**
     * Copies the source into a new encrypted draft file and only then swaps it in as the pair's
     * record. The new file is deleted on any failure, and the previous draft's file is deleted
     * after a successful commit.
     */
    static JSONObject select(
        Uri source,
        int account,
        int peer,
        long maxSize,
        java.util.function.BooleanSupplier allowed,
        String messageKind,
        long durationMs
    ) throws Exception {
        if (
            source == null
                || account <= 0
                || peer <= 0
                || account == peer
                || !allowed.getAsBoolean()
                || !AttachmentExport.allowed(account)
        ) throw new IOException("Вибір файла скасовано.");
        if (
            !"text".equals(messageKind)
                && !NativeMailMediaPolicy.durationAllowed(messageKind, durationMs)
        ) throw new IOException("Тривалість запису не підтримується.");
        // A non-positive maxSize means the default, and larger values are clamped. For example, 0
        // or 50 MiB both give 10,485,760, while 2 MiB stays 2,097,152.
        long limit = NativeMailMediaPolicy.limit(maxSize);
        String mime = UploadPart.mime(Api.context.getContentResolver().getType(source));
        String raw = "";
        long declared = -1;
        // The display name and declared size come from the provider. Either may be absent, leaving
        // an empty name and -1. The declared size is only an early check; the byte count during
        // copying is what enforces the limit.
        Cursor cursor = Api.context.getContentResolver().query(
            source,
            new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE},
            null,
            null,
            null
        );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIndex >= 0) raw = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) declared = cursor.getLong(sizeIndex);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        String name = UploadPart.filename(raw, mime);
        // Rejects early, before any bytes are copied, when the provider already reports a size
        // over the limit.
        if (declared > limit) throw new IOException("Файл завеликий. Ліміт сервера: " + sizeLabel(limit));
        // The extension is the text after the last dot of the normalised name, lower-cased with
        // Locale.ROOT. A name without a dot gives an empty extension and fails the allow-list.
        String extension = name.contains(".")
            ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)
            : "";
        if (!java.util.Arrays.asList(
            "jpg",
            "jpeg",
            "png",
            "webp",
            "gif",
            "pdf",
            "txt",
            "csv",
            "doc",
            "docx",
            "xls",
            "xlsx",
            "ppt",
            "pptx",
            "zip",
            "mp3",
            "m4a",
            "aac",
            "wav",
            "ogg",
            "oga",
            "opus",
            "flac",
            "mp4",
            "webm",
            "mov",
            "m4v",
            "ogv"
        ).contains(extension)) {
            throw new IOException("Цей формат не підтримується. Оберіть фото, документ, архів, аудіо або відео.");
        }
        String classified = NativeMailMediaPolicy.kind(mime, name, "text");
        // voice drafts must classify as audio and round_video drafts as video; other kinds are not
        // constrained here.
        if (
            ("voice".equals(messageKind)
                    && !"audio".equals(classified))
                || ("round_video".equals(messageKind)
                    && !"video".equals(classified))
        ) throw new IOException("Формат запису не відповідає повідомленню.");
        if (!directory().isDirectory() && !directory().mkdirs())
            throw new IOException("Не вдалося створити сховище чернеток.");
        // A random UUID without dashes yields 32 lowercase hex characters, the exact id format
        // every reader validates.
        String id = java.util.UUID.randomUUID().toString().replace("-", "");
        File target = new File(directory(), id + ".enc");
        boolean succeeded = false;
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // Without explicit parameters the cipher generates a fresh IV, which is written first
            // so open can read it back.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, Api.key());
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (
                InputStream input = Api.context.getContentResolver().openInputStream(source);
                FileOutputStream output = new FileOutputStream(target)
            ) {
                if (input == null) throw new IOException("Не вдалося відкрити файл.");
                // When the guard is a NativeMailStaging, it receives the input stream before
                // copying begins.
                if (allowed instanceof NativeMailStaging) ((NativeMailStaging) allowed).attach(input);
                output.write(cipher.getIV());
                try (
                    javax.crypto.CipherOutputStream encrypted = new javax.crypto.CipherOutputStream(output, cipher)
                ) {
                    byte[] buffer = new byte[8192]; int read;
                    // The guard and export permission are rechecked for every chunk of up to 8
                    // KiB. The running byte count enforces the limit even when the provider
                    // declared no size or a wrong one. The plaintext digest is updated alongside
                    // encryption.
                    while ((read = input.read(buffer)) != -1) {
                        if (!allowed.getAsBoolean() || !AttachmentExport.allowed(account))
                            throw new IOException("Вибір файла скасовано.");
                        size += read;
                        if (size > limit) throw new IOException("Файл перевищує ліміт сервера: " + sizeLabel(limit));
                        digest.update(buffer, 0, read); encrypted.write(buffer, 0, read);
                    }
                }
            }
            // This check runs after the streams close, so the GCM tag has already been written. An
            // empty source fails here, and the finally block deletes the file.
            if (size <= 0) throw new IOException("Обраний файл порожній.");
            StringBuilder hash = new StringBuilder();
            // Hex-encodes the SHA-256 of the plaintext with two lowercase digits per byte, giving
            // 64 characters.
            for (byte part : digest.digest()) hash.append(String.format(java.util.Locale.ROOT, "%02x", part & 0xff));
            JSONObject result = new JSONObject()
                .put("id", id)
                .put("account", account)
                .put("peer", peer)
                .put("name", name)
                .put("mime", mime)
                .put("size", size)
                .put("sha256", hash.toString())
                .put("messageKind", messageKind)
                .put(
                    "durationMs",
                    "text".equals(messageKind) ? 0 : durationMs
                );
            // The commit runs under the class lock, either immediately or whenever
            // NativeMailStaging invokes it. It loads the previous record first so that record's
            // file can be deleted once the new record is saved.
            NativeMailStaging.Commit commit = () -> {
                synchronized (ChatAttachmentStore.class) {
                    SharedPreferences currentPrefs = Api.prefs;
                    SessionCoordinator currentSession = Api.session;
                    long currentEpoch = currentSession == null ? 0 : currentSession.epoch();
                    if (
                        currentPrefs == null || currentSession == null
                            || !allowed.getAsBoolean() || !AttachmentExport.allowed(account)
                    ) throw new IOException("Акаунт або діалог змінився.");
                    JSONObject previous = null;
                    // A missing or unreadable previous draft is ignored; it only means no old file
                    // gets deleted.
                    try { previous = load(account, peer); } catch (Exception ignored) {}
                    android.content.SharedPreferences.Editor editor = Api.prefs.edit();
                    String storedKey = key(account, peer);
                    String encrypted = Api.encrypt(result.toString());
                    // Do not touch the old draft before every session guard passes.
                    if (
                        Api.prefs != currentPrefs
                            || Api.session != currentSession
                            || currentEpoch != currentSession.epoch()
                            || !allowed.getAsBoolean()
                            || !AttachmentExport.allowed(account)
                            || Api.prefs != currentPrefs
                            || Api.session != currentSession
                            || currentEpoch != currentSession.epoch()
                    ) throw new IOException("Акаунт або діалог змінився.");
                    // The new record overwrites the key in one commit. When the commit runs inside
                    // select, a failure here propagates, the finally block removes the new file,
                    // and the old draft stays intact.
                    if (!editor.putString(storedKey, encrypted).commit())
                        throw new IOException("Не вдалося зберегти вкладення. Надсилання не розпочато.");
                    if (previous != null)
                        //noinspection ResultOfMethodCallIgnored
                        new File(directory(), previous.getString("id") + ".enc").delete();
                }
            };
            if (allowed instanceof NativeMailStaging) ((NativeMailStaging) allowed).commit(commit);
            else commit.run();
            succeeded = true; return result;
        } finally {
            if (!succeeded) //noinspection ResultOfMethodCallIgnored
                target.delete();
        }
    }
    static synchronized void remove(int account, int peer, String id) throws Exception {
        // Acts only if the stored draft still has the given id, so a stale id from a replaced
        // draft does nothing. load's session checks and exceptions apply first.
        JSONObject value = load(account, peer);
        if (value == null || !value.optString("id").equals(id)) return;
        if (!Api.prefs.edit().remove(key(account, peer)).commit())
            throw new IOException("Не вдалося прибрати чернетку вкладення.");
        //noinspection ResultOfMethodCallIgnored
        new File(directory(), id + ".enc").delete();
    }

    /**
     * Builds the URI that metadata parses back: the host is the account, and the path is the peer
     * followed by the id.
     */
    static Uri uri(JSONObject value) {
        return Uri.parse(
            "belravia-draft://" + value.optInt("account") + "/"
                + value.optInt("peer") + "/" + value.optString("id")
        );
    }
    static boolean isLocal(Uri uri) { return uri != null && "belravia-draft".equals(uri.getScheme()); }
    /**
     * Kilobytes are rounded up with a minimum of 1, so 0 gives 1 КБ and 1536 gives 2 КБ. From
     * 1,048,576 bytes it shows MiB with one decimal, so 10,485,760 gives 10.0 МБ.
     */
    static String sizeLabel(long size) {
        return size >= 1024 * 1024
            ? String.format(java.util.Locale.ROOT, "%.1f МБ", size / 1048576.0)
            : Math.max(1, (size + 1023) / 1024) + " КБ";
    }
}
