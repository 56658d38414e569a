/*
 * Builds the intents behind the work screens' call, e-mail, interview and calendar buttons from
 * JSON items, returning null whenever a field fails its format check, and launch starts one of
 * them. phone and the phone branch of interview share dial, so both clean and check numbers the
 * same way. launch does nothing once the host is no longer alive or the activity is finishing, and
 * shows the missingApp text as a short toast when no installed app can handle the intent.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;

/** Intents for the work screens' call, e-mail, interview and calendar buttons; null when the data gives nothing usable. */
final class NativeWorkIntents {
    private NativeWorkIntents() {}

    static Intent phone(JSONObject person) { return dial(person == null ? "" : person.optString("phone")); }

    private static Intent dial(String raw) {
        // Spaces, brackets, dots, slashes and hyphens are stripped first, so "(012) 345-678"
        // becomes "012345678", nine digits, which passes the 3 to 20 digit check with its optional
        // leading plus.
        String number = raw.replaceAll("[\\s()./-]", "");
        return number.matches("\\+?[0-9]{3,20}") ? new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)) : null;
    }

    static Intent email(JSONObject person) {
        String address = person == null ? "" : person.optString("email").trim();
        return address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") ? new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)) : null;
    }

    /** Phone interviews dial the number in location; online ones open its https link; on-site ones have no join intent. */
    static Intent interview(JSONObject item) {
        if (item == null) return null;
        String format = item.optString("format"), location = item.optString("location").trim();
        if (format.equals("phone")) return dial(location);
        // Only an https link opens; an http link, an empty location or any other format gives
        // null.
        if (!format.equals("online") || !location.startsWith("https://")) return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
    }

    /** An event insert from item.calendar {start, end: "yyyy-MM-dd HH:mm", timeZone}, or null when it is missing or unreadable. */
    static Intent calendar(JSONObject item) {
        JSONObject calendar = item == null ? null : item.optJSONObject("calendar");
        if (calendar == null) return null;
        try {
            // ZoneId.of throws on an empty or unknown zone id, and the catch below turns that, or
            // an unparseable time, into null.
            ZoneId zone = ZoneId.of(calendar.optString("timeZone"));
            // Swapping the space for a T turns "yyyy-MM-dd HH:mm" into the ISO form that
            // LocalDateTime.parse reads.
            long start = LocalDateTime.parse(calendar.optString("start").replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli();
            long end = LocalDateTime.parse(calendar.optString("end").replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli();
            // The end time is clamped to the start, so an end earlier than the start gives a
            // zero-length event instead of a negative one.
            return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Math.max(start, end))
                    .putExtra(CalendarContract.Events.TITLE, item.optString("title")).putExtra(CalendarContract.Events.EVENT_LOCATION, item.optString("location"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, item.optString("note")).putExtra(CalendarContract.Events.EVENT_TIMEZONE, zone.getId());
        } catch (Exception ignored) { return null; }
    }

    static void launch(Activity activity, NativeJobsScreen.Host host, Intent intent, String missingApp) {
        if (!host.alive() || activity.isFinishing()) return;
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException missing) { Toast.makeText(activity, missingApp, Toast.LENGTH_SHORT).show(); }
    }
}
