/*
 * Sanitizes attachment names and MIME types, and copies a stream that must hold exactly the
 * expected number of bytes while a caller check keeps allowing it.
 */
package eu.belravia.nativeapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

public final class AttachmentTransfer {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    static final long LIMIT = 20L * 1024 * 1024;
    static String name(String value) {
        // Control characters, '/' and '\' become '_'. A name that ends up empty, "." or ".." is
        // replaced by a fixed default.
        String clean = (value == null ? "" : value).replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (clean.equals(".") || clean.equals("..") || clean.isEmpty()) clean = "Вкладення";
        if (clean.length() > 180) {
            int end = 180;
            // Stops a surrogate pair from being split, so the result can have 179 chars.
            if (Character.isHighSurrogate(clean.charAt(end - 1))) end--;
            clean = clean.substring(0, end);
        }
        return clean;
    }

    static String mime(String value) {
        // Accepts only a bare type/subtype with no parameters or spaces; null or anything else
        // falls back to application/octet-stream.
        return value != null && value.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                ? value : "application/octet-stream";
    }

    /**
     * The allowed check runs before every read and before every write. It returns only when EOF
     * comes at exactly expected bytes: fewer bytes throws at EOF, and more throws as soon as total
     * passes expected. For example, with expected 10000, reads of 8192 and 1808 followed by EOF
     * return 10000.
     */
    static long copy(InputStream input, OutputStream output, long expected, BooleanSupplier allowed) throws IOException {
        if (expected < 0 || expected > LIMIT)
            throw new IOException("Вкладення перевищує 20 МБ або має некоректний розмір.");
        byte[] buffer = new byte[8192];
        long total = 0;
        while (allowed.getAsBoolean()) {
            int read = input.read(buffer);
            if (read < 0) {
                if (total != expected) throw new IOException("Файл завантажено не повністю. Спробуйте ще раз.");
                return total;
            }
            if (read == 0) continue;
            total += read;
            if (total > LIMIT || total > expected)
                throw new IOException("Розмір вкладення змінився. Відкрийте його знову.");
            if (!allowed.getAsBoolean()) throw new IOException("Доступ до акаунта змінився. Збереження скасовано.");
            output.write(buffer, 0, read);
        }
        // Reached when allowed turns false at the loop check.
        throw new IOException("Доступ до акаунта змінився. Збереження скасовано.");
    }
}
