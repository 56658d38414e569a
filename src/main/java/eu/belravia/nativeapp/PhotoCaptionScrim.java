/*
 * Drawable that fills its bounds with black fading down from fully transparent to 0xB3 alpha over
 * the first fade pixels. The gradient is rebuilt on every bounds change. The alpha set through
 * setAlpha is applied at each draw.
 */
package eu.belravia.nativeapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** The dark bottom gradient behind a photo caption: transparent at the top, fading in over fadePx. */
final class PhotoCaptionScrim extends Drawable {
    private final int fade; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private int alpha = 255;

    /**
     * A fade of at least one pixel keeps the gradient from having zero length.
     */
    PhotoCaptionScrim(int fadePx) { fade = Math.max(1, fadePx); }

    @Override protected void onBoundsChange(Rect bounds) {
        // CLAMP holds the dark end colour below top plus fade. In a box shorter than fade, the
        // gradient ends at the bottom edge.
        paint.setShader(new LinearGradient(0, bounds.top, 0, Math.min(bounds.bottom, bounds.top + fade), 0x00000000, 0xB3000000, Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) { paint.setAlpha(alpha); canvas.drawRect(getBounds(), paint); }
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
