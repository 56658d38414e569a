/*
 * Collapses long dating biographies behind a short preview. plain flattens the structured content
 * into newline-joined text. create uses that text to decide whether the full view needs a
 * collapsed brief and a toggle button. anchor keeps the brief on screen after collapsing.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDatingBiography {
	/**
	 * Returns null for any unsupported node type, any non-object entry or nesting deeper than 24,
	 * so create then returns the full view unchanged. Text, heading and link nodes add their text,
	 * or their title if there is no text. Card and list nodes recurse into their children. Empty
	 * pieces are skipped, so [text "a", list[text ""], text "b"] gives "a\nb".
	 */
	static String plain(JSONArray content, int depth) {
		if(content == null || depth > 24) return null;
		StringBuilder out = new StringBuilder();
		for(int i = 0; i < content.length(); i++) {
			JSONObject node = content.optJSONObject(i);
			if(node == null) return null;
			String type = node.optString("type");
			String text;
			String child;
			if(type.equals("text") || type.equals("heading") || type.equals("link")) {
				text = ContentPolicy.plain(node.optString("text", node.optString("title")));
				if(!text.isEmpty()) {
					if(out.length() > 0) out.append('\n');
					out.append(text);
				}
			} else if(type.equals("card") || type.equals("list")) {
				child = plain(node.optJSONArray("children"), depth + 1);
				if(child == null) return null;
				if(!child.isEmpty()) {
					if(out.length() > 0) out.append('\n');
					out.append(child);
				}
			} else return null;
		}
		return out.toString();
	}

	static View create(Activity activity, ThemePalette colors, JSONArray content,
			View full, BooleanSupplier alive) {
		String text = plain(content, 0);
		// The full view is kept as is only if the text has both at most 420 code points and at
		// most 8 lines. For example, 300 code points spread over 10 lines still gets collapsed.
		if(text == null || text.codePointCount(0, text.length()) <= 420
				&& text.split("\n", -1).length <= 8) return full;
		LinearLayout wrapper = UiKit.column(activity);
		TextView brief = ContentStyle.text(activity, colors, text, 16, false);
		brief.setMaxLines(8);
		brief.setEllipsize(TextUtils.TruncateAt.END);
		wrapper.addView(brief);
		// The full view stays in the layout but hidden and excluded from accessibility, so screen
		// readers read only the brief until it is expanded.
		full.setVisibility(View.GONE);
		full.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		wrapper.addView(full, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The click listener is attached below, once toggle exists, because it updates toggle's
		// own text.
		Button toggle = ContentStyle.button(activity, colors, "Читати далі", false, () -> { });
		ContentStyle.add(wrapper, toggle, 8, 0);
		toggle.setOnClickListener(view -> {
			if(!alive.getAsBoolean()) return;
			boolean expanding = full.getVisibility() != View.VISIBLE;
			full.setVisibility(expanding ? View.VISIBLE : View.GONE);
			full.setImportantForAccessibility(expanding
				? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
				: View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			brief.setVisibility(expanding ? View.GONE : View.VISIBLE);
			toggle.setText(expanding ? "Згорнути опис" : "Читати далі");
			// setStateDescription is only available from API 30.
			if(Build.VERSION.SDK_INT >= 30) toggle.setStateDescription(expanding ? "Розгорнуто" : "Згорнуто");
			if(!expanding) anchor(brief, alive);
		});
		if(Build.VERSION.SDK_INT >= 30) toggle.setStateDescription("Згорнуто");
		return wrapper;
	}

	/**
	 * The work is posted so that it runs after layout. It scrolls the top of the brief, up to
	 * 72dp, into view, and does nothing if alive is false or the view is detached.
	 */
	static void anchor(View brief, BooleanSupplier alive) {
		brief.post(() -> {
			if(!alive.getAsBoolean() || !brief.isAttachedToWindow()) return;
			brief.requestRectangleOnScreen(new Rect(0, 0, brief.getWidth(),
				Math.min(brief.getHeight(), UiKit.dp(brief.getContext(), 72.0F))), false);
		});
	}
}
