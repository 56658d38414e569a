/*
 * Keeps one reader's last page and up to 32 bookmarked page indexes for a single document, stored
 * encrypted in shared preferences under a key built from the account, the attachment id (or a hash
 * of the resume value when there is no id) and the file's SHA-256 digest. The constructor checks
 * its input, builds that key and loads any saved state. Every accessor re-checks current(), so
 * after a sign-out, an account switch or a session epoch change, reads return empty defaults and
 * writes fail. Mutators change memory first, persist through store(), and undo the change if
 * saving fails. The static digest() produces the 64-hex-digit value the constructor expects.
 */
package eu.belravia.nativeapp;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaDocumentState {
    private final SharedPreferences prefs;
    private final SessionCoordinator session;
    /**
     * Session epoch captured at construction; any later epoch change makes current() false for
     * this instance for good.
     */
    private final long epoch;
    /**
     * For account 7 and attachment 12 this is "media-reader:7:" + sha("attachment:12") + ":" +
     * digest, so each account, target and file content gets its own entry.
     */
    final String key;
    private final int account, count;
    private final TreeSet<Integer> bookmarks = new TreeSet<>();
    private int page;

    MediaDocumentState(int account, int attachmentId, String resume, String digest,
                       int count) throws Exception {
        // The digest must be lowercase hex of exactly 64 characters, which is the form hex() gives
        // for a SHA-256 result.
        if (account <= 0 || count <= 0 || digest == null || !digest.matches("[a-f0-9]{64}")) {
            throw new IOException("Невірний документ.");
        }
        this.account = account;
        this.count = count;
        prefs = Api.prefs;
        session = Api.session;
        epoch = session == null ? 0 : session.epoch();
        String target = attachmentId > 0
            ? "attachment:" + attachmentId
            : "resume:" + sha(resume == null ? "" : resume);
        key = "media-reader:" + account + ":" + sha(target) + ":" + digest;
        if (!current()) {
            throw new IOException("Акаунт змінився.");
        }
        String encrypted = prefs.getString(key, "");
        if (encrypted.isEmpty()) return;
        try {
            JSONObject value = new JSONObject(Api.decrypt(encrypted));
            // Only a stored "version" equal to the integer 1 is read; anything else leaves the
            // page at 0 and no bookmarks.
            if (!Integer.valueOf(1).equals(value.opt("version"))) return;
            Object savedPage = value.opt("page");
            // A saved page outside 0..count-1 is ignored rather than clamped, so a changed page
            // count falls back to page 0.
            if (savedPage instanceof Integer page && page >= 0 && page < count) this.page = page;
            JSONArray saved = value.optJSONArray("bookmarks");
            // A stored list longer than 32 entries is dropped entirely, matching the cap toggle()
            // enforces.
            if (saved != null && saved.length() <= 32) {
                for (int i = 0; i < saved.length(); i++) {
                    Object item = saved.opt(i);
                    if (item instanceof Integer page && page >= 0 && page < count) bookmarks.add(page);
                }
            }
        } catch (Exception ignored) {
            // Decryption or parse failures reset anything already loaded, so a half-read entry
            // never mixes with defaults.
            page = 0;
            bookmarks.clear();
        }
    }

    private boolean current() {
        // Compares prefs and session by identity with Api's current objects, so replacing either
        // one invalidates this state, as does a different stored userId or a cleared signedIn
        // flag.
        return prefs != null && prefs == Api.prefs && session != null && session == Api.session
            && account == prefs.getInt("userId", 0) && account == session.account()
            && epoch == session.epoch() && prefs.getBoolean("signedIn", false);
    }

    private boolean store() {
        try {
            return session.execute(() -> {
                // current() is checked before encrypting and again just before commit, so a
                // session change during encryption prevents the write; commit() is synchronous and
                // its result becomes the return value.
                if (!current()) return false;
                JSONArray saved = new JSONArray();
                for (int bookmark : bookmarks) saved.put(bookmark);
                String value = Api.encrypt(new JSONObject()
                    .put("version", 1)
                    .put("page", page)
                    .put("bookmarks", saved)
                    .toString());
                return current() && prefs.edit().putString(key, value).commit();
            });
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String sha(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xFF turns negative bytes into 0..255; each byte gives two lowercase
        // digits, so 32 bytes give 64 characters.
        for (byte current : bytes) value.append(String.format(Locale.ROOT, "%02x", current & 0xFF));
        return value.toString();
    }

    static String digest(File file, BooleanSupplier current) throws Exception {
        // The supplier is polled before reading, after each 8192-byte chunk and after the last
        // read, so a session change stops hashing at any point.
        if (current == null || !current.getAsBoolean()) {
            throw new IOException("Акаунт змінився.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) != -1) {
                if (!current.getAsBoolean()) throw new IOException("Акаунт змінився.");
                total += read;
                // 20 MB limit
                if (total > 20971520L) {
                    throw new IOException("PDF перевищує 20 МБ.");
                }
                digest.update(buffer, 0, read);
            }
        }
        if (!current.getAsBoolean()) throw new IOException("Акаунт змінився.");
        return hex(digest.digest());
    }

    synchronized int[] bookmarks() {
        // Returns bookmarks in ascending order, since TreeSet keeps them sorted.
        return current() ? bookmarks.stream().mapToInt(Integer::intValue).toArray() : new int[0];
    }

    synchronized boolean marked(int pageIndex) {
        return current() && bookmarks.contains(pageIndex);
    }

    synchronized int page() {
        return current() ? page : 0;
    }

    /**
     * For count 10, remember(9) saves page 9, remember(10) returns false and changes nothing; if
     * saving fails the previous page is restored.
     */
    synchronized boolean remember(int pageIndex) {
        if (pageIndex < 0 || !current() || pageIndex >= count) return false;
        int previous = page;
        page = pageIndex;
        if (store()) return true;
        page = previous;
        return false;
    }

    synchronized boolean toggle(int pageIndex) {
        if (pageIndex < 0 || !current() || pageIndex >= count) return false;
        boolean removed = bookmarks.contains(pageIndex);
        // The 32-bookmark cap applies only to adding; removing an existing bookmark is always
        // allowed.
        if (!removed && bookmarks.size() >= 32) return false;
        if (removed) bookmarks.remove(pageIndex);
        else bookmarks.add(pageIndex);
        if (store()) return true;
        // Reverses whichever change was made, so the in-memory set matches what was last stored.
        if (removed) bookmarks.add(pageIndex);
        else bookmarks.remove(pageIndex);
        return false;
    }
}
