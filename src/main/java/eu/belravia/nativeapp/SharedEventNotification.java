/*
 * Fills a Notification.Builder for a shared push event. It sets the small icon, title, text and
 * event category, then builds compact, expanded and heads-up RemoteViews from layouts looked up by
 * name. If any layout or view id can't be resolved, it uses the avatar as the large icon with
 * BigTextStyle. Otherwise it installs the three views under DecoratedCustomViewStyle. A missing or
 * recycled avatar is replaced with fallback art before either path.
 */
package eu.belravia.nativeapp;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

final class SharedEventNotification {
    /**
     * Resource names are looked up in this package rather than in the context's own package name.
     */
    private static final String RES_PACKAGE = "eu.belravia.testapp01";

    private SharedEventNotification() {}

    static void apply(Context context, Notification.Builder builder,
                      SharedPushEvents.Event event, Bitmap avatar, String body) {
        if (avatar == null || avatar.isRecycled())
            avatar = SharedNotificationArt.fallback(event.artType, event.title);
        builder.setSmallIcon(SharedNotificationArt.smallIcon())
                .setContentTitle(event.title).setContentText(body).setShowWhen(true)
                .setCategory(Notification.CATEGORY_EVENT).setLargeIcon((Bitmap) null);
        RemoteViews compact = content(context, "belravia_message_compact", event.title, body, avatar);
        RemoteViews expanded = content(context, "belravia_message_expanded", event.title, body, avatar);
        RemoteViews heads = content(context, "belravia_message_heads_up", event.title, body, avatar);
        if (compact == null || expanded == null || heads == null) {
            // Custom layout resources are unavailable: fall back to the standard
            // large icon and big-text style.
            builder.setLargeIcon(avatar).setStyle(new Notification.BigTextStyle().bigText(body));
            return;
        }
        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(compact).setCustomBigContentView(expanded)
                .setCustomHeadsUpContentView(heads);
    }

    private static RemoteViews content(Context context, String layoutName, String title,
                                       String body, Bitmap avatar) {
        int layout = id(context, layoutName, "layout");
        int avatarId = id(context, "belravia_message_avatar", "id");
        int nameId = id(context, "belravia_message_name", "id");
        int bodyId = id(context, "belravia_message_body", "id");
        int metaId = id(context, "belravia_message_meta", "id");
        // getIdentifier returns 0 for an unknown name, and any single 0 makes this return null,
        // which sends apply to its fallback.
        if (layout == 0 || avatarId == 0 || nameId == 0 || bodyId == 0 || metaId == 0) return null;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewBitmap(avatarId, avatar);
        views.setTextViewText(nameId, title);
        views.setTextViewText(bodyId, body);
        // The meta column is always hidden.
        views.setViewVisibility(metaId, View.GONE);
        return views;
    }

    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, RES_PACKAGE);
    }
}
