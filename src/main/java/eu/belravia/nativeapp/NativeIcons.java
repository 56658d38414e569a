/*
 * Turns icon names into tinted drawables and builds icon views with accessibility labels for
 * actions. key() folds alias names into shared icon keys, get() maps those keys to drawable
 * resources and falls back to the home icon, and action() combines a drawable with a label. When
 * no label is given, action() uses actionLabel() for known action names. Clickable icons are
 * reported to accessibility services as buttons.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

final class NativeIcons {
    static ImageView action(Context c, String name, int tint, CharSequence label) {
        // mutate() gives this drawable its own state, so the tint applied in get() does not carry
        // over to other uses of the same resource.
        ImageView icon = new ActionIcon(c); icon.setImageDrawable(get(c, name, tint));
        // A blank label falls back to the built-in label for the action name; if that is also
        // absent, no description or tooltip is set.
        CharSequence text = blank(label) ? actionLabel(name) : label;
        if (!blank(text)) { icon.setContentDescription(text); icon.setTooltipText(text); }
        icon.setFocusable(true);
        return icon;
    }

    static boolean blank(CharSequence value) { return value == null || value.toString().trim().isEmpty(); }

    private static final class ActionIcon extends ImageView {
        ActionIcon(Context context) { super(context); }

        /**
         * Reports the Button class only while the icon is clickable or long-clickable; otherwise
         * ImageView's own class name is used.
         */
        @Override public CharSequence getAccessibilityClassName() {
            return isClickable() || isLongClickable() ? Button.class.getName()
                    : super.getAccessibilityClassName();
        }
    }

    static String actionLabel(String name) {
        // Null and unlisted names both give null, and action() treats that as no label.
        if (name == null) return null;
        switch (name) {
            case "close": return "Закрити";
            case "send": return "Надіслати повідомлення";
            case "add": return "Додати";
            case "search": return "Пошук";
            case "refresh": return "Оновити";
            case "more": return "Додаткові дії";
            default: return null;
        }
    }

    static String glyphAction(CharSequence text) {
        // Only text that, after trimming, is exactly this glyph maps to the send label; any other
        // text gives null.
        return text != null && "➤".equals(text.toString().trim()) ? actionLabel("send") : null;
    }

    static String key(String name) {
        // Groups alias names under shared icon keys, so "cabinet" becomes "profile" and many
        // work-related names become "work"; unlisted names pass through unchanged.
        return switch (name) {
            case "applicants" -> "work";
            case "talent", "saved", "applications", "recommended", "mine", "job", "new", "cv" -> "work";
            case "community" -> "feed";
            case "europe" -> "guides";
            case "nearby" -> "people";
            case "shop" -> "market";
            case "user", "cabinet" -> "profile";
            case "notifications" -> "bell";
            default -> name;
        };
    }
    static Drawable get(Context c, String name, int tint) {
        int id;
        // Keys not listed here use the home icon, and "preview" shares the settings icon.
        switch (key(name)) {
            case "menu": id = R.drawable.ic_menu; break; case "home": id = R.drawable.ic_home; break;
            case "search": id = R.drawable.ic_search; break; case "profile": id = R.drawable.ic_profile; break;
            case "bell": id = R.drawable.ic_bell; break; case "people": id = R.drawable.ic_people; break;
            case "dating": id = R.drawable.ic_dating; break; case "messages": id = R.drawable.ic_messages; break;
            case "feed": id = R.drawable.ic_feed; break; case "online": id = R.drawable.ic_online; break;
            case "work": id = R.drawable.ic_work; break; case "groups": id = R.drawable.ic_groups; break;
            case "events": id = R.drawable.ic_events; break; case "rides": id = R.drawable.ic_rides; break;
            case "housing": id = R.drawable.ic_housing; break; case "market": id = R.drawable.ic_market; break;
            case "business": id = R.drawable.ic_business; break; case "guides": id = R.drawable.ic_guides; break;
            case "courses": id = R.drawable.ic_courses; break; case "plans": id = R.drawable.ic_plans; break;
            case "finance": id = R.drawable.ic_finance; break; case "entertainment": id = R.drawable.ic_entertainment; break;
            case "help": id = R.drawable.ic_help; break; case "admin": id = R.drawable.ic_admin; break;
            case "promotion": id = R.drawable.ic_promotion; break; case "analytics": id = R.drawable.ic_analytics; break;
            case "preview": case "settings": id = R.drawable.ic_settings; break; case "arrow": id = R.drawable.ic_arrow; break;
            case "refresh": id = R.drawable.ic_refresh; break; case "add": id = R.drawable.ic_add; break;
            case "close": id = R.drawable.ic_close; break; case "send": id = R.drawable.ic_send; break;
            case "location": id = R.drawable.ic_location; break; case "more": id = R.drawable.ic_more; break;
            default: id = R.drawable.ic_home;
        }
        Drawable drawable = c.getDrawable(id).mutate(); drawable.setTint(tint); return drawable;
    }
}
