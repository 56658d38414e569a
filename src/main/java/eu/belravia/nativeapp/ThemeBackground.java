package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Page background for a palette: the canvas color with a soft accent glow from the top edge,
 * using the palette's ThemeTokens.
 */
final class ThemeBackground extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ThemeTokens tokens;
    final float density;

    ThemeBackground(Context context, ThemePalette colors) {
        tokens = ThemeTokens.of(colors);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int alpha = paint.getAlpha();
        paint.setShader(null);
        paint.setColor(tokens.canvas);
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);
        // The glow is centred above the top edge and fades out to the canvas color, so it never
        // shows a hard rim.
        float radius = Math.max(1f, Math.max(bounds.width() * 0.9f, 320 * density));
        paint.setShader(new RadialGradient(bounds.exactCenterX(), bounds.top, radius,
                tokens.glow, tokens.canvas, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * The whole bounds are painted with opaque palette colors.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
