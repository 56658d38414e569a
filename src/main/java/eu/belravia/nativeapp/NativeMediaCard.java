/*
 * Builds a themed card for one media item from JSON, with an icon and caption row, the title, a
 * status line and a play button. The item's kind, title and address are normalized through
 * MediaPolicy. The button is enabled only when both a kind and an address remain non-empty, and
 * clicking it then calls Host.play with them.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeMediaCard {
    interface Host { void play(String address, String kind, String title); }
    /** Renders a styled audio or video card whose button asks the host to play it. */
    static View render(Context context, ThemePalette theme, JSONObject item, Host host) {
        String kind = MediaPolicy.kind(item.optString("kind"));
        String title = MediaPolicy.title(item.optString("text"), kind);
        // An empty result here means there is no playable address, which disables the button
        // below.
        String address = MediaPolicy.https(item.optString("url"), "https://app.example");
        LinearLayout card = ContentStyle.panel(context, theme); card.setPadding(dp(context,14), dp(context,14), dp(context,14), dp(context,12));
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        // Only the kind video gets the video glyph; every other kind, including empty, gets the
        // audio glyph.
        ImageView icon = new ImageView(context); icon.setImageDrawable(new MediaGlyph("video".equals(kind) ? "video" : "audio", theme.accent));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(icon, new LinearLayout.LayoutParams(dp(context,28), dp(context,28)));
        // The caption falls back to a generic media label when kind is empty, and any other
        // non-video kind is labelled as audio.
        TextView caption = ContentStyle.caption(context, theme, kind.isEmpty() ? "МЕДІА" : "video".equals(kind) ? "ВІДЕО" : "АУДІО"); caption.setPadding(dp(context,10),0,0,0); header.addView(caption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); card.addView(header);
        ContentStyle.add(card, ContentStyle.text(context, theme, title, 17, true), 10, 8);
        boolean available = !kind.isEmpty() && !address.isEmpty();
        // The status line tells an unsupported kind apart from a missing address, checking kind
        // first, so an item lacking both shows the format message.
        String detail = available ? ("video".equals(kind) ? "Перегляд у додатку" : "Можна слухати під час переходу між розділами") : kind.isEmpty() ? "Цей формат не підтримується в плеєрі додатку." : "Немає доступної захищеної адреси для відтворення.";
        ContentStyle.add(card, ContentStyle.caption(context, theme, detail), 0, 10);
        // The content description joins the button label and the title, so screen readers announce
        // which item the button plays; the icon itself is hidden from accessibility.
        Button play = ContentStyle.button(context, theme, available ? ("video".equals(kind) ? "Дивитися" : "Слухати") : "Відтворення недоступне", true, () -> host.play(address, kind, title)); play.setEnabled(available); play.setContentDescription(play.getText() + ": " + title); card.addView(play);
        return card;
    }
    private static int dp(Context context, int value) { return UiKit.dp(context, value); }
}
