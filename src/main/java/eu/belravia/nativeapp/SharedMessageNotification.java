/*
 * Builds the appearance of a chat-message notification from a pushed event. apply fills a
 * Notification.Builder with title, text and subtext. On API 30 and later it attaches a
 * MessagingStyle conversation with a round sender avatar, then hands the builder to
 * SharedMessageConversations and returns early. On older releases it uses three custom RemoteViews
 * layouts looked up by name, or a BigTextStyle when any of them cannot be resolved. portrait and
 * initials produce the avatar that both paths share.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

final class SharedMessageNotification {
    /**
     * Accent colour of the notification and text colour of the initials drawn on fallback avatars.
     */
    private static final int GOLD = Color.rgb(215, 185, 125);
    /**
     * Layouts and view ids are looked up by name in this package, not in the running app's own
     * package, so content returns null when any name is missing there.
     */
    private static final String RESOURCE_PACKAGE = "eu.belravia.testapp01";

    private SharedMessageNotification() {
    }

    /**
     * The event's status, action, replyBody, threadType and groupTitle are read with isEmpty or
     * equals on the field without null checks, so they must be non-null strings. holder is the
     * status line shown as subtext and under a sent reply.
     */
    static void apply(Context context, Notification.Builder builder,
            SharedPushEvents.Event event, Bitmap source, String holder) {
        Bitmap portrait = portrait(source, event.senderName);
        // A reply is shown only when all four conditions hold; for example status "sent", action
        // "reply", body "ok" but replyAt 0 yields false, and the original body stays the content
        // text.
        boolean replied = "sent".equals(event.status)
                && "reply".equals(event.action)
                && !event.replyBody.isEmpty()
                && event.replyAt > 0L;
        String reply = replied ? "Ви: " + event.replyBody : "";
        builder.setSmallIcon(SharedNotificationArt.smallIcon())
                .setColor(GOLD)
                .setLargeIcon((Bitmap) null)
                .setContentTitle(event.senderName)
                .setContentText(replied ? reply : event.body)
                .setShowWhen(true);
        String group = "group".equals(event.threadType)
                ? event.groupTitle
                : "";
        // With an empty status only the group title is used, which is empty for direct threads;
        // otherwise holder is joined after the group, e.g. group "Team", holder "Seen" gives "Team
        // · Seen", and a direct thread gives just "Seen".
        String sub = event.status.isEmpty()
                ? group
                : group.isEmpty() ? holder : group + " · " + holder;
        if (!sub.isEmpty()) {
            builder.setSubText(sub);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Person author = new Person.Builder()
                    .setName(event.senderName)
                    .setKey(Long.toString(event.senderId))
                    .setIcon(Icon.createWithBitmap(portrait))
                    .build();
            // The local user is keyed by the recipient id so MessagingStyle can tell the user's
            // messages apart from the sender's.
            Notification.MessagingStyle style = new Notification.MessagingStyle(
                    new Person.Builder().setName("Ви")
                            .setKey(Long.toString(event.recipient)).build())
                    .setGroupConversation("group".equals(event.threadType))
                    .addMessage(new Notification.MessagingStyle.Message(
                            event.body, event.createdAt, author));
            if (replied) {
                // A null sender makes MessagingStyle attribute the reply to the local user; holder
                // goes on its own line above the reply text.
                style.addMessage(new Notification.MessagingStyle.Message(
                        holder + "\n" + event.replyBody, event.replyAt, (Person) null));
            }
            if (!group.isEmpty()) {
                style.setConversationTitle(group);
            }
            builder.setStyle(style).addPerson(author);
            // The avatar is passed only when a real source bitmap existed, so the conversation
            // never receives the drawn initials fallback. The return keeps the pre-R layout code
            // from running.
            SharedMessageConversations.attach(
                    context, builder, event, source == null ? null : portrait);
            return;
        }
        // The compact view shows the meta line only when there is a status, while the heads-up and
        // expanded views always receive sub.
        RemoteViews compact = content(
                context, "belravia_message_compact", event, portrait,
                event.status.isEmpty() ? "" : sub);
        RemoteViews heads = content(
                context, "belravia_message_heads_up", event, portrait, sub);
        RemoteViews expanded = content(
                context, "belravia_message_expanded", event, portrait, sub);
        // All three layouts must resolve; if even one is missing, the plain BigTextStyle is used
        // instead, so the views never mix custom and stock styles.
        if (compact != null && heads != null && expanded != null) {
            builder.setStyle(new Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(compact)
                    .setCustomHeadsUpContentView(heads)
                    .setCustomBigContentView(expanded);
        } else {
            builder.setStyle(new Notification.BigTextStyle()
                    .setBigContentTitle(event.senderName)
                    .bigText(replied
                            ? event.body + "\n\n" + reply + "\n" + holder
                            : event.body));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.addPerson(new Person.Builder()
                    .setName(event.senderName)
                    .setKey(Long.toString(event.senderId))
                    .build());
        }
    }

    /**
     * Here holder is the text for the meta line, and the view is hidden when it is empty.
     * getIdentifier returns 0 for a missing name, which the check below turns into null.
     */
    private static RemoteViews content(Context context, String layout,
            SharedPushEvents.Event event, Bitmap portrait, String holder) {
        String pkg = context.getPackageName();
        int id = context.getResources().getIdentifier(layout, "layout",
                RESOURCE_PACKAGE);
        int avatar = context.getResources().getIdentifier(
                "belravia_message_avatar", "id", RESOURCE_PACKAGE);
        int name = context.getResources().getIdentifier(
                "belravia_message_name", "id", RESOURCE_PACKAGE);
        int body = context.getResources().getIdentifier(
                "belravia_message_body", "id", RESOURCE_PACKAGE);
        int meta = context.getResources().getIdentifier(
                "belravia_message_meta", "id", RESOURCE_PACKAGE);
        if (id == 0 || avatar == 0 || name == 0 || body == 0 || meta == 0) {
            return null;
        }
        RemoteViews views = new RemoteViews(pkg, id);
        views.setImageViewBitmap(avatar, portrait);
        views.setTextViewText(name, event.senderName);
        boolean replied = "sent".equals(event.status)
                && "reply".equals(event.action)
                && !event.replyBody.isEmpty()
                && event.replyAt > 0L;
        // Only the expanded layout keeps the original message above the reply, separated by a
        // blank line; compact and heads-up show only the "Ви: " reply line.
        views.setTextViewText(
                body,
                replied
                        ? (layout.equals("belravia_message_expanded")
                                ? event.body + "\n\n"
                                : "")
                                + "Ви: " + event.replyBody
                        : event.body);
        views.setTextViewText(meta, holder);
        views.setViewVisibility(meta, holder.isEmpty()
                ? View.GONE
                : View.VISIBLE);
        return views;
    }

    /**
     * Draws a square, circular avatar no larger than 256 px: an 800×600 source gives 256, a
     * 100×180 source gives 100, and a null source gives 256.
     */
    static Bitmap portrait(Bitmap source, String name) {
        int size = source == null
                ? 256
                : Math.min(256, Math.min(source.getWidth(), source.getHeight()));
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A missing or recycled source gets a dark filled circle with the sender's initials
        // centred in GOLD.
        if (source == null || source.isRecycled()) {
            paint.setColor(Color.rgb(44, 55, 66));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(GOLD);
            paint.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.NORMAL));
            // The text height is 37% of the side, about 94.7 px at 256.
            paint.setTextSize(size * .37f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(initials(name), size / 2f,
                    size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            return result;
        }
        BitmapShader shader = new BitmapShader(source,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Taking the larger ratio makes the image cover the whole circle, cropping the longer
        // side: for a 400×200 source and size 200 the scale is max(0.5, 1) = 1, and the width is
        // shifted by −100 to centre it.
        float scale = Math.max(size / (float) source.getWidth(),
                size / (float) source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - source.getWidth() * scale) / 2f,
                (size - source.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    /**
     * Takes the first code point of the first and last whitespace-separated words, e.g. "anna
     * maria smith" gives "AS" and "bob" gives "B"; a null or blank name gives the fixed
     * placeholder letter. codePointAt keeps characters outside the BMP whole.
     */
    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "С";
        }
        String[] parts = name.trim().split("\\s+");
        String first = new String(Character.toChars(parts[0].codePointAt(0)));
        String last = parts.length > 1
                ? new String(Character.toChars(
                        parts[parts.length - 1].codePointAt(0)))
                : "";
        return (first + last).toUpperCase(Locale.ROOT);
    }

    /**
     * Draws a white rounded speech bubble with a tail, then punches three dots through it with
     * CLEAR so that they become transparent.
     */
    private static Icon messageIcon() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(10, 14, 86, 72, 18, 18, paint);
        Path tail = new Path();
        tail.moveTo(24, 66);
        tail.lineTo(24, 88);
        tail.lineTo(48, 67);
        tail.close();
        canvas.drawPath(tail, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (int x : new int[] { 31, 48, 65 }) {
            canvas.drawCircle(x, 43, 4, paint);
        }
        return Icon.createWithBitmap(bitmap);
    }
}
