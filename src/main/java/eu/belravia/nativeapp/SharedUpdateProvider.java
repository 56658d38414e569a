/*
 * A ContentProvider that lets other apps read cached update APKs by content URI. Every read goes
 * through file(), which accepts only a single-segment path naming a policy-valid update file and
 * resolves it inside the cache directory's app-updates folder. openFile hands out a read-only
 * descriptor, query reports a display name and size, and insert, update and delete all throw.
 */
package eu.belravia.nativeapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves cached update APKs read-only. */
public final class SharedUpdateProvider extends ContentProvider {
    /**
     * file() rejects URIs whose authority is not exactly this string.
     */
    static final String AUTHORITY = "eu.belravia.nativeapp.updates";
    static final String MIME = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        // Comparing the encoded path with the decoded last segment rejects percent-encoded names.
        // The filename pattern admits no '/' or "..", so the resolved file stays inside
        // app-updates.
        if (getContext() == null || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority()) || uri.getQuery() != null
                || uri.getFragment() != null || uri.getPathSegments().size() != 1
                || !SharedUpdatePolicy.filename(uri.getLastPathSegment())
                || !uri.getEncodedPath().equals("/" + uri.getLastPathSegment())) {
            throw new FileNotFoundException("Invalid update URI");
        }
        File root = new File(getContext().getCacheDir(), "app-updates");
        File file = new File(root, uri.getLastPathSegment());
        // A name that passes the checks but whose file is gone fails here, and query reports this
        // as null.
        if (!file.isFile()) throw new FileNotFoundException("Update expired");
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "rw", "w" and similar throw.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * The type is returned for any URI without the file() checks.
     */
    @Override public String getType(Uri uri) { return MIME; }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        try {
            File file = file(uri);
            // A null projection defaults to display name and size. Any other requested column
            // stays null in the row.
            String[] names = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(names, 1);
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // A fixed display name is reported instead of the hashed cache file name.
                if (OpenableColumns.DISPLAY_NAME.equals(names[i])) row[i] = "Belravia-update.apk";
                else if (OpenableColumns.SIZE.equals(names[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException("Read only"); }
}
