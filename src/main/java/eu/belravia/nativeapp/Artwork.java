/*
 * Maps an illustration path to one of four built-in keys, then turns a key into a drawable
 * resource that is decoded once and kept in CACHE. image wraps that drawable in a rounded, cropped
 * view that accessibility services skip. drawable and clear both lock the class, so clear cannot
 * empty the map while a decode is storing into it.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/** Built-in illustrations (home, housing, groups, work), decoded once and kept until memory runs low. */
final class Artwork {
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    private Artwork() {}

    /** The key of a built-in illustration path such as /assets/housing.svg, or "" for any other path. */
    static String key(String path) {
        if (path == null) return "";
        // The whole path must match, for example "/static/assets/work.png" gives "work", while
        // "assets/work.gif" gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:.*/)?assets/(home|housing|groups|work)\\.(?:svg|png|webp|jpg)").matcher(path);
        return m.matches() ? m.group(1) : "";
    }

    static synchronized Drawable drawable(Context context, String key) {
        // Any other key maps to 0 and yields null, so the view is left with no image.
        int id = key.equals("home") ? R.drawable.art_home : key.equals("housing") ? R.drawable.art_housing
                : key.equals("groups") ? R.drawable.art_groups : key.equals("work") ? R.drawable.art_work : 0;
        if (id == 0) return null;
        Bitmap bitmap = CACHE.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            if (bitmap == null) return null;
            CACHE.put(key, bitmap);
        }
        // Each call returns a new drawable, but all of them share the one cached bitmap.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static ImageView image(Context context, ThemePalette colors, String key) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(UiKit.shape(context, colors.field, 20, 0));
        view.setClipToOutline(true);
        view.setImageDrawable(drawable(context, key));
        view.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static synchronized void clear() { CACHE.clear(); }
}
