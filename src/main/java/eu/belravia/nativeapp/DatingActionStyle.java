/*
 * Decides whether a JSON action qualifies for a round dating button and styles such a button with
 * a drawn icon, an accessibility label and a ripple background from the theme palette. circle
 * filters actions, selected reads the toggle state from the native_state field, and style uses
 * that state to pick label, colours and icon, returning a size for the caller to apply. The like
 * action is emphasised: larger, accent-filled and raised.
 */
package eu.belravia.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class DatingActionStyle {
    static boolean circle(JSONObject action) {
        // Only actions flagged nativeDatingCircle whose datingAction is pass, like or favorite
        // qualify.
        if (!action.optBoolean("nativeDatingCircle") || !Arrays.asList("dating_pass", "dating_like", "dating_favorite").contains(action.optString("datingAction"))) return false;
        JSONArray fields = action.optJSONArray("fields"), buttons = action.optJSONArray("buttons");
        // They also need exactly one button and every field hidden; an empty fields array passes,
        // a missing one does not.
        if (fields == null || buttons == null || buttons.length() != 1) return false;
        for (int index = 0; index < fields.length(); index++) if (fields.optJSONObject(index) == null || !fields.optJSONObject(index).optString("type").equals("hidden")) return false;
        return true;
    }
    static boolean selected(JSONObject action) {
        JSONArray fields = action.optJSONArray("fields");
        // The first field named native_state decides: a value of "0" counts as selected and any
        // other value as not; with no such field the result is false.
        for (int index = 0; fields != null && index < fields.length(); index++) { JSONObject field = fields.optJSONObject(index); if (field != null && field.optString("name").equals("native_state")) return field.optString("value").equals("0"); }
        return false;
    }
    static int style(Button button, ThemePalette palette, JSONObject action) {
        String type = action.optString("datingAction"); boolean accent = type.equals("dating_like"), active = selected(action);
        // Like returns 72 and the others 64; like and favorite labels follow the active state,
        // while pass has one fixed label.
        int size = accent ? 72 : 64; String label = type.equals("dating_pass") ? "Пропустити анкету" : accent ? (active ? "Скасувати вподобання" : "Подобається") : active ? "Прибрати з обраного" : "В обране";
        // Visible text, padding and minimum sizes are cleared so the icon-only button can shrink
        // to the returned size, while the label remains as content description and tooltip.
        button.setText(""); button.setContentDescription(label); button.setTooltipText(label); button.setSelected(active); button.setPadding(0, 0, 0, 0); button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        int background = accent ? palette.accent : palette.field;
        // Favourite gets a fixed icon colour picked by palette.dark; pass uses palette.muted, and
        // like uses palette.primaryText on the accent fill.
        int foreground = accent ? palette.primaryText : type.equals("dating_favorite") ? palette.dark ? 0xffffd56a : 0xffb77700 : palette.muted;
        // An active pass or favourite button passes palette.accent as the last shape argument;
        // like and inactive buttons pass 0.
        GradientDrawable visual = UiKit.shape(button.getContext(), background, 100, active && !accent ? palette.accent : 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.border), visual, null));
        button.setForeground(new ActionIcon(type, foreground)); button.setElevation(UiKit.dp(button.getContext(), accent ? 3f : 0f));
        return size;
    }
    private static final class ActionIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final String type;
        ActionIcon(String type, int color) { this.type = type; paint.setColor(color); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        // Icons are drawn on a 24x24 grid scaled to the button.
        @Override public void draw(Canvas canvas) {
            // scale is 48% of the shorter side: 100x100 bounds give a 48-wide icon box offset 26
            // from each edge, drawn at factor 2. Each branch sets the paint style because the same
            // Paint is reused across draws.
            Rect bounds = getBounds(); int state = canvas.save(); float scale = Math.min(bounds.width(), bounds.height()) * .48f; canvas.translate(bounds.exactCenterX() - scale / 2, bounds.exactCenterY() - scale / 2); canvas.scale(scale / 24, scale / 24); Path path = new Path();
            // Pass draws two crossed strokes and like a filled heart of four cubic curves; any
            // other type draws a star whose ten vertices start at the top, 36 degrees apart,
            // alternating radius 11 and 5 around (12, 12).
            if (type.equals("dating_pass")) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); canvas.drawLine(5, 5, 19, 19, paint); canvas.drawLine(19, 5, 5, 19, paint); }
            else if (type.equals("dating_like")) { paint.setStyle(Paint.Style.FILL); path.moveTo(12, 21); path.cubicTo(8, 18, 1, 12, 1, 7); path.cubicTo(1, 0, 9, -1, 12, 5); path.cubicTo(15, -1, 23, 0, 23, 7); path.cubicTo(23, 12, 16, 18, 12, 21); canvas.drawPath(path, paint); }
            else { paint.setStyle(Paint.Style.FILL); for (int point = 0; point < 10; point++) { double angle = -Math.PI / 2 + point * Math.PI / 5; float radius = point % 2 == 0 ? 11 : 5, x = 12 + (float) Math.cos(angle) * radius, y = 12 + (float) Math.sin(angle) * radius; if (point == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawPath(path, paint); }
            canvas.restoreToCount(state);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because the icon covers only part of its bounds.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
