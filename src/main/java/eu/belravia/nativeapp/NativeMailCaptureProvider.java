/*
 * Serves files from the cache subdirectory mail-capture as content URIs whose authority is the
 * package name plus .mailcapture and whose single path segment is the file name. uri maps a file
 * to that form and file maps back; both reject anything that, after canonicalisation, is not an
 * allowed name directly inside the directory. query, getType and openFile each resolve through
 * file, so an invalid URI gives null or FileNotFoundException, and insert, update and delete
 * always throw.
 */
package eu.belravia.nativeapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class NativeMailCaptureProvider extends ContentProvider {
    static File directory(Context context) { return new File(context.getCacheDir(), "mail-capture"); }

    static Uri uri(Context context, File file) throws IOException {
        // Canonical paths resolve symbolic links and dot segments, so only files whose real parent
        // is the capture directory get a URI.
        File parent = file.getCanonicalFile().getParentFile();
        if (!parent.equals(directory(context).getCanonicalFile())
                || !NativeMailMediaPolicy.fileNameAllowed(file.getName())) {
            throw new IOException("Некоректний файл запису.");
        }
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".mailcapture")
                .appendPath(file.getName()).build();
    }

    static File file(Context context, Uri uri) throws IOException {
        // Exactly one path segment is required, so nested paths are refused before any File is
        // built.
        if (uri == null || !"content".equals(uri.getScheme())
                || !(context.getPackageName() + ".mailcapture").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1
                || !NativeMailMediaPolicy.fileNameAllowed(uri.getLastPathSegment())) {
            throw new FileNotFoundException("Некоректна адреса запису.");
        }
        File root = directory(context).getCanonicalFile();
        // Canonicalising the result as well rejects an entry that is a symbolic link resolving
        // outside the directory.
        File result = new File(root, uri.getLastPathSegment()).getCanonicalFile();
        if (!root.equals(result.getParentFile())) throw new FileNotFoundException("Запис недоступний.");
        return result;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // Invalid URIs give a null type instead of an exception.
        try { return NativeMailMediaPolicy.mime(file(getContext(), uri).getName()); }
        catch (Exception ignored) { return null; }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        try {
            File file = file(getContext(), uri);
            // A null projection yields display name and size; requested columns other than these
            // two are left null in the single row.
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (IOException ignored) { return null; }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = file(getContext(), uri);
            int value = 0;
            // Standard mode strings only; every write mode creates the file if missing, w
            // truncates like wt, and any other mode leaves value at 0 and is refused.
            if ("r".equals(mode)) value = ParcelFileDescriptor.MODE_READ_ONLY;
            else if ("w".equals(mode) || "wt".equals(mode)) {
                value = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if ("wa".equals(mode)) {
                value = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND;
            } else if ("rw".equals(mode)) {
                value = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            } else if ("rwt".equals(mode)) {
                value = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
            }
            if (value == 0) throw new FileNotFoundException("Непідтримуваний доступ.");
            return ParcelFileDescriptor.open(file, value);
        } catch (IOException error) { throw new FileNotFoundException(error.getMessage()); }
    }
    /**
     * Only existing capture files are served; insert, update and delete always throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
