/*
 * Draws notification graphics in code instead of using bundled drawables. fallback keyword-matches
 * the lowercased title and body to choose a symbol, and emoji draws that symbol on a pale 192 px
 * circle. smallIcon draws a white heart for the status bar.
 */
package eu.belravia.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;

import java.util.Locale;

final class SharedNotificationArt {
    private SharedNotificationArt() {
    }

    static Bitmap fallback(String title, String body) {
        // A null title or body counts as empty; lowercasing with Locale.ROOT keeps matching
        // independent of the device language.
        String value = ((title == null ? "" : title) + " "
                + (body == null ? "" : body)).toLowerCase(Locale.ROOT);
        String emoji = "\ud83d\udd14";
        // The categories are tested in order and the first hit wins, so "group call" matches the
        // group branch before the call branch and "New friend request" picks the friend branch.
        // Text that matches no category keeps the default symbol. matches must cover the whole
        // string, hence the .* on both sides; keywords are substrings, so "posted" hits the post
        // branch.
        if (value.matches(".*(bonus|reward|gift|\u0431\u043e\u043d\u0443\u0441|\u043d\u0430\u0433\u043e\u0440\u043e\u0434|\u043f\u043e\u0434\u0430\u0440|odm\u011bn|d\u00e1rek).*") ) {
            emoji = "\ud83c\udf81";
        } else if (value.matches(".*(security|login|\u0431\u0435\u0437\u043f\u0435\u043a|\u0432\u0445\u0456\u0434|\u0432\u0445\u043e\u0434|p\u0159ihl\u00e1\u0161|zabezpe\u010d).*") ) {
            // The security and the admin branches assign the same symbol; they differ only in
            // their keyword lists.
            emoji = "\ud83d\udee1\ufe0f";
        } else if (value.matches(".*(admin|moder|\u0430\u0434\u043c\u0456\u043d|\u043c\u043e\u0434\u0435\u0440).*") ) {
            emoji = "\ud83d\udee1\ufe0f";
        } else if (value.matches(".*(friend|request|\u0434\u0440\u0443|\u0437\u0430\u044f\u0432\u043a|p\u0159\u00e1tel|\u017e\u00e1dost).*") ) {
            emoji = "\ud83d\udc65";
        } else if (value.matches(".*(group|\u0433\u0440\u0443\u043f|skupin).*") ) {
            emoji = "\ud83d\udc65";
        } else if (value.matches(".*(event|\u043f\u043e\u0434\u0456|\u0437\u0430\u0445\u043e\u0434|ud\u00e1lost).*") ) {
            emoji = "\ud83d\udcc5";
        } else if (value.matches(".*(call|\u0434\u0437\u0432\u0456\u043d|hovo).*") ) {
            emoji = "\ud83d\udcde";
        } else if (value.matches(".*(like|heart|\u0432\u043f\u043e\u0434\u043e\u0431|\u043b\u0430\u0439\u043a|\u0441\u0438\u043c\u043f\u0430\u0442|lajk).*") ) {
            emoji = "\u2764\ufe0f";
        } else if (value.matches(".*(comment|reply|\u043a\u043e\u043c\u0435\u043d\u0442\u0430\u0440|\u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434|koment|odpov\u011b).*") ) {
            emoji = "\ud83d\udcac";
        } else if (value.matches(".*(post|publication|\u043f\u0443\u0431\u043b\u0456\u043a\u0430\u0446|\u0437\u0430\u043f\u0438\u0441|p\u0159\u00edsp\u011bv).*") ) {
            emoji = "\ud83d\udcdd";
        } else if (value.matches(".*(wallet|payment|coin|order|\u0433\u0430\u043c\u0430\u043d\u0435\u0446\u044c|\u043e\u043f\u043b\u0430\u0442|\u043c\u043e\u043d\u0435\u0442|\u0437\u0430\u043c\u043e\u0432\u043b|platb|objedn\u00e1v).*") ) {
            emoji = "\ud83e\ude99";
        }
        return emoji(emoji);
    }

    private static Bitmap emoji(String value) {
        // The 192 px canvas is filled by a circle of radius 96. The 118 px glyph is centred
        // horizontally by the Align setting and vertically by the ascent/descent offset.
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.rgb(232, 242, 255));
        canvas.drawCircle(96, 96, 96, paint);
        paint.setColor(Color.rgb(30, 50, 70));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(118);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, 96, 96 - (paint.ascent() + paint.descent()) / 2f, paint);
        return bitmap;
    }

    static Icon smallIcon() {
        // Android renders small notification icons from their alpha channel only, so a white shape
        // on a transparent background is enough; the heart is made of four cubic curves that meet
        // at the bottom point (48, 83).
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Path heart = new Path();
        heart.moveTo(48, 83);
        heart.cubicTo(28, 65, 7, 51, 7, 29);
        heart.cubicTo(7, 9, 33, 3, 48, 24);
        heart.cubicTo(63, 3, 89, 9, 89, 29);
        heart.cubicTo(89, 51, 68, 65, 48, 83);
        heart.close();
        canvas.drawPath(heart, paint);
        return Icon.createWithBitmap(bitmap);
    }
}
