/*
 * Computes where a photo is drawn inside a view minus its insets, scaling it to fit or to fill
 * around the center, and how far it may be panned at a given zoom.
 */
package eu.belravia.nativeapp;

/** Pure mapping from a photo size to a clipped view rectangle. */
final class PhotoGeometry {
    final float left, top, right, bottom, centerX, centerY;
    final float scale, imageWidth, imageHeight, imageX, imageY;

    private PhotoGeometry(int w, int h, int l, int t, int r, int b,
            int imageW, int imageH, boolean fill) {
        // Insets are clamped to the view size, and right and bottom never fall below left and top,
        // so the area is never negative.
        left = Math.min(Math.max(0, w), Math.max(0, l));
        top = Math.min(Math.max(0, h), Math.max(0, t));
        right = Math.max(left, w - Math.max(0, r));
        bottom = Math.max(top, h - Math.max(0, b));
        centerX = (left + right) / 2f; centerY = (top + bottom) / 2f;
        float availableW = right - left, availableH = bottom - top;
        // An empty area or image size gives scale 0 and a zero-sized image centered in the area.
        if (availableW <= 0 || availableH <= 0 || imageW <= 0 || imageH <= 0) {
            scale = 0f; imageHeight = imageWidth = 0f; imageX = centerX; imageY = centerY;
            return;
        }
        float fitWidth = availableW / imageW, fitHeight = availableH / imageH;
        // Fill takes the larger ratio and covers the area, fit the smaller: a 100 by 50 area and a
        // 200 by 200 image give 0.5 or 0.25.
        scale = fill ? Math.max(fitWidth, fitHeight) : Math.min(fitWidth, fitHeight);
        imageWidth = imageW * scale; imageHeight = imageH * scale;
        imageX = centerX - imageWidth / 2f; imageY = centerY - imageHeight / 2f;
    }

    static PhotoGeometry create(int viewWidth, int viewHeight, int left, int top,
            int right, int bottom, int photoWidth, int photoHeight, boolean fill) {
        return new PhotoGeometry(viewWidth, viewHeight, left, top, right, bottom,
            photoWidth, photoHeight, fill);
    }

    float panLimitX(float zoom) {
        return limit(imageWidth, right - left, zoom);
    }

    float panLimitY(float zoom) {
        return limit(imageHeight, bottom - top, zoom);
    }

    private static float limit(float projected, float available, float zoom) {
        zoom = PhotoGalleryPolicy.zoom(zoom);
        // Half the overflow of the zoomed image past the area, or 0 when it does not overflow or
        // the zoom is 1.
        return zoom <= 1f ? 0f : Math.max(0f, (projected * zoom - available) / 2f);
    }
}
