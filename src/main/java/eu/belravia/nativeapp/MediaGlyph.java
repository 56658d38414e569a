/*
 * A Drawable that draws one of several icons, chosen by kind, on a 24 × 24 unit grid scaled to its
 * bounds. "audio", "video" and "close" are stroked; "pause", "stop" and any unknown kind are
 * filled, the unknown case giving a right-pointing triangle. Alpha and color filter go straight to
 * the shared paint.
 */
package eu.belravia.nativeapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class MediaGlyph extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String kind;

    MediaGlyph(String kind, int color) {
        this.kind = kind;
        paint.setColor(color);
        // Stroke width is in grid units, so it grows with the scale applied in draw(); at 48 px
        // bounds it is about 3.8 px wide.
        paint.setStrokeWidth(1.9F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int state = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 24-unit grid onto the bounds; unequal width and height stretch the icon rather
        // than keep its proportions.
        canvas.scale(bounds.width() / 24F, bounds.height() / 24F);
        // Reset on every draw because the filled cases leave the paint in FILL style.
        paint.setStyle(Paint.Style.STROKE);
        switch (kind) {
            case "audio" -> { canvas.drawLine(9, 6, 9, 17, paint); canvas.drawLine(9, 6, 20, 3, paint); canvas.drawLine(20, 3, 20, 14, paint); canvas.drawOval(3, 16, 9, 21, paint); canvas.drawOval(14, 13, 20, 18, paint); }
            case "video" -> { canvas.drawRoundRect(2, 5, 16, 19, 2, 2, paint); Path cam = new Path(); cam.moveTo(16, 9); cam.lineTo(22, 6); cam.lineTo(22, 18); cam.lineTo(16, 15); canvas.drawPath(cam, paint); }
            case "pause" -> { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6, 4, 10, 20, 1, 1, paint); canvas.drawRoundRect(14, 4, 18, 20, 1, 1, paint); }
            case "stop" -> { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint); }
            case "close" -> { canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(6, 18, 18, 6, paint); }
            default -> { paint.setStyle(Paint.Style.FILL); Path path = new Path(); path.moveTo(7, 4); path.lineTo(20, 12); path.lineTo(7, 20); path.close(); canvas.drawPath(path, paint); }
        }
        // Restores the translate and scale so later drawing on the same canvas is unaffected.
        canvas.restoreToCount(state);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
