/*
 * Launches the system camera to record a photo or a round front-camera video into an app-private
 * file shared through NativeMailCaptureProvider, then validates that file when the result arrives.
 * start creates the file and stores the request code, file name, kind, byte limit and account in a
 * private SharedPreferences file before firing the intent. onResult reads and clears that state,
 * checks the account and the file, measures video duration or re-encodes a photo, and returns a
 * Result. Because the state is on disk, a result can still be matched after the activity is
 * recreated. Failed captures have their file deleted, and URI grants are revoked once a result is
 * handled.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class NativeMailCapture {
    /**
     * Outcome of a successful capture: content URI, duration in milliseconds (0 for photos) and
     * kind, either round_video or text.
     */
    static final class Result {
        final Uri uri;
        final long durationMs;
        final String kind;

        Result(Uri uri, long durationMs, String kind) {
            this.uri = uri;
            this.durationMs = durationMs;
            this.kind = kind;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("native-mail-capture", Context.MODE_PRIVATE);
    }

    /**
     * A dash-free random UUID keeps names unique in practice; createNewFile returning false means
     * the name already exists, which is treated as an error.
     */
    static File create(Context context, String prefix, String extension) throws IOException {
        File directory = NativeMailCaptureProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не вдалося підготувати запис.");
        }
        File file = new File(directory, prefix + "-" + UUID.randomUUID().toString().replace("-", "")
                + "." + extension);
        if (!file.createNewFile()) throw new IOException("Не вдалося створити файл запису.");
        return file;
    }

    static void start(Activity activity, boolean roundVideo, long serverLimit, int request) throws IOException {
        // This account id is stored with the pending state so onResult can reject a capture that
        // finishes under a different account.
        SharedPreferences account = Api.prefs;
        if (!AttachmentExport.allowed(account.getInt("userId", 0))) {
            throw new IOException("Спочатку увійдіть до акаунта.");
        }
        // The prefs hold one set of keys, so any earlier pending capture is dropped first; files
        // older than a day are removed as well.
        cancelPending(activity);
        cleanExpired(activity);
        File file = create(activity, roundVideo ? "round-video" : "photo", roundVideo ? "mp4" : "jpg");
        Uri uri = NativeMailCaptureProvider.uri(activity, file);
        Intent intent = new Intent(roundVideo ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so the read and write grant flags apply to the camera app.
        intent.setClipData(ClipData.newRawUri("Запис для повідомлення", uri));
        // Asks for at most 60 seconds, the policy byte limit and quality 0 (low); the two
        // front-camera extras are plain string keys added alongside the MediaStore ones.
        if (roundVideo) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, NativeMailMediaPolicy.limit(serverLimit))
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                .putExtra("android.intent.extras.CAMERA_FACING", 1)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // commit writes synchronously, so the state is on disk before the camera starts; if it
        // fails, the new file is deleted and nothing is launched.
        boolean saved = prefs(activity).edit().putString("file", file.getName())
                .putInt("request", request).putBoolean("video", roundVideo)
                .putLong("limit", NativeMailMediaPolicy.limit(serverLimit))
                .putInt("account", account.getInt("userId", 0)).commit();
        if (!saved) {
            file.delete();
            throw new IOException("Не вдалося зберегти стан камери. Спробуйте ще раз.");
        }
        try {
            activity.startActivityForResult(intent, request);
        } catch (RuntimeException error) {
            // When no activity can take the intent, the stored state and the file are removed
            // before the error is reported.
            cancelPending(activity);
            throw new IOException("На телефоні немає доступної камери.", error);
        }
    }

    static Result onResult(Activity activity, int request, int resultCode, Intent ignoredData) throws IOException {
        SharedPreferences state = prefs(activity);
        // A request code that is not the pending capture yields null, so callers can try other
        // handlers.
        if (state.getInt("request", -1) != request) return null;
        String name = state.getString("file", "");
        boolean video = state.getBoolean("video", false);
        int account = state.getInt("account", 0);
        // With no limit stored, the fallback is the 10 MiB cap.
        long limit = state.getLong("limit", NativeMailMediaPolicy.MAX_BYTES);
        // Cleared before any check, so each pending capture is consumed by the first matching
        // result, whatever its outcome.
        state.edit().clear().commit();
        if (!NativeMailMediaPolicy.fileNameAllowed(name)) {
            throw new IOException("Запис не знайдено.");
        }
        File file = new File(NativeMailCaptureProvider.directory(activity), name);
        boolean complete = false;
        try {
            // A cancelled camera returns null; complete stays false, so the finally block deletes
            // the file.
            if (resultCode != Activity.RESULT_OK) return null;
            if (!AttachmentExport.allowed(account)) {
                throw new IOException("Акаунт змінився. Запис скасовано.");
            }
            if (!file.isFile() || file.length() == 0) {
                throw new IOException("Камера не зберегла запис. Спробуйте ще раз.");
            }
            long duration = 0;
            if (video) {
                // Video is size-checked as recorded, while a photo is checked only after
                // optimizePhoto rewrites it.
                if (file.length() > limit) {
                    throw new IOException("Запис перевищує ліміт: "
                            + ChatAttachmentStore.sizeLabel(limit));
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration becomes 0; a malformed value throws
                    // NumberFormatException, which the catch below wraps.
                    duration = value == null ? 0 : Long.parseLong(value);
                } catch (Exception error) {
                    throw new IOException("Не вдалося прочитати відео.", error);
                } finally {
                    try { retriever.release(); } catch (Exception ignored) {}
                }
                if (!NativeMailMediaPolicy.durationAllowed("round_video", duration)) {
                    throw new IOException("Відеокружечок має тривати від 1 до 60 секунд.");
                }
            } else {
                optimizePhoto(file);
                if (file.length() > limit) {
                    throw new IOException("Запис перевищує ліміт: "
                            + ChatAttachmentStore.sizeLabel(limit));
                }
            }
            complete = true;
            return new Result(NativeMailCaptureProvider.uri(activity, file), duration,
                    video ? "round_video" : "text");
        } finally {
            // Runs on every exit, the early return included: grants are revoked and an incomplete
            // capture's file is removed.
            try {
                activity.revokeUriPermission(NativeMailCaptureProvider.uri(activity, file),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
            if (!complete) file.delete();
        }
    }

    /**
     * Rewrites the photo in place as an upright JPEG at quality 88, downsampled by powers of two:
     * a 4000x3000 shot gives 4000/2 = 2000, not above 2048, so sample 2 decodes about 2000x1500.
     */
    private static void optimizePhoto(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only dimensions, so no pixels are allocated.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Камера повернула пошкоджене фото.");
        }
        // The orientation is read before the file is overwritten, because the re-encoded JPEG
        // carries no EXIF and must hold the rotation in its pixels.
        int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        Bitmap decoded = null;
        try {
            decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (decoded == null) throw new IOException("Не вдалося прочитати фото.");
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1f, -1f);
                    break;
                // Transpose has no break: it flips vertically and then continues into the
                // 90-degree rotation; transverse does the same before rotating 270.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postScale(1f, -1f);
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postScale(1f, -1f);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f);
                    break;
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                        decoded.getHeight(), matrix, true);
                // createBitmap can return the source itself, so the old bitmap is recycled only
                // when a different one came back.
                if (rotated != decoded) {
                    decoded.recycle();
                    decoded = rotated;
                }
            }
            // Opening the stream truncates the original, so a failed compress leaves a partial
            // file that onResult deletes.
            try (FileOutputStream output = new FileOutputStream(file)) {
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                    throw new IOException("Не вдалося зберегти фото.");
                }
            }
        } catch (OutOfMemoryError error) {
            throw new IOException("Недостатньо пам’яті для фото.");
        } finally {
            if (decoded != null) decoded.recycle();
        }
    }

    static boolean isCapture(Context context, Uri uri) {
        // Matches only the scheme and authority; delete relies on NativeMailCaptureProvider.file
        // to validate the path.
        return uri != null && "content".equals(uri.getScheme())
                && (context.getPackageName() + ".mailcapture").equals(uri.getAuthority());
    }

    static void delete(Context context, Uri uri) {
        try {
            // Any failure, an invalid path included, is ignored, so deleting a foreign or
            // malformed URI does nothing.
            if (isCapture(context, uri)) NativeMailCaptureProvider.file(context, uri).delete();
        } catch (Exception ignored) {}
    }

    /**
     * Revokes grants on the pending file and deletes it, if a valid name is stored, then clears
     * all state so no later result matches.
     */
    static void cancelPending(Context context) {
        SharedPreferences state = prefs(context);
        String name = state.getString("file", "");
        if (NativeMailMediaPolicy.fileNameAllowed(name)) {
            File file = new File(NativeMailCaptureProvider.directory(context), name);
            try {
                context.revokeUriPermission(NativeMailCaptureProvider.uri(context, file),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
            file.delete();
        }
        state.edit().clear().commit();
    }

    static void cleanExpired(Context context) {
        File[] files = NativeMailCaptureProvider.directory(context).listFiles();
        // Files last modified more than 86,400,000 ms (24 hours) ago are removed; listFiles gives
        // null when the directory does not exist yet.
        long cutoff = System.currentTimeMillis() - 86400000L;
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < cutoff) file.delete();
        }
    }
}
