/*
 * Reads the EXIF orientation tag from JPEG bytes and applies the matching rotation or mirror to a
 * decoded bitmap. Call orientation on the encoded bytes, then transform on the bitmap decoded from
 * them. A missing tag gives NORMAL, and a parse failure gives UNDEFINED. Both of these, and any
 * unknown value, return the input bitmap unchanged.
 */
package eu.belravia.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;

/** EXIF orientation of a JPEG and the matching rotation or flip of its decoded bitmap. */
final class PhotoExif {
    private PhotoExif() {}

    static int orientation(byte[] jpeg) {
        try { return new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
        catch (Exception ignored) { return ExifInterface.ORIENTATION_UNDEFINED; }
    }

    static Bitmap transform(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose is a 90 degree rotation followed by a left-to-right mirror. Transverse is
            // the same with a -90 degree rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        // createBitmap shifts the transformed area back to the origin, so a 90 degree case swaps
        // width and height. It returns a new filtered bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
