/*
 * Builds the themed Android views used by the native jobs screens. Small factories wrap UiKit and
 * ThemeWidgets so every widget shares one activity, palette and host. add() places each child at
 * full width with 5dp vertical margins. button() runs its callback only while host.alive() holds,
 * and listeners set directly on views repeat that check. Tabs, forms and alerts are read from
 * server JSON, skipping entries that are not objects, while links, action rows, identity rows and
 * tabs hand their routes to host.navigate.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkUi {
	/**
	 * Shared by every widget this class creates; host supplies navigation, avatars, name styling,
	 * form views and the liveness check.
	 */
	final Activity activity;
	final ThemePalette colors;
	final NativeJobsScreen.Host host;

	NativeWorkUi(Activity activity, ThemePalette colors, NativeJobsScreen.Host host) {
		this.activity = activity;
		this.colors = colors;
		this.host = host;
	}

	int dp(int value) {
		return UiKit.dp(activity, value);
	}

	LinearLayout column() { return UiKit.column(activity); }

	LinearLayout card() { return ThemeWidgets.card(activity, colors); }

	TextView text(String value, int size, boolean bold) {
		return ThemeWidgets.text(activity, colors, value, size, bold);
	}

	/**
	 * The section text goes into the toggle's spoken description, so several toggles on one screen
	 * can be told apart.
	 */
	View copy(String value, String section) {
		return new WorkCopy(value, section);
	}

	/** Long text block that collapses to eight lines with a "read more" toggle. */
	private final class WorkCopy extends LinearLayout {
		/**
		 * expanded starts false, so long text opens collapsed; only a toggle click flips it.
		 */
		private final TextView copy; private final Button toggle; private final String section; private boolean expanded;

		WorkCopy(String value, String section) {
			super(activity);
			setOrientation(VERTICAL);
			this.section = section;
			copy = text(value, 16, false);
			// A generated id lets the toggle name this text as the view it follows in
			// accessibility order.
			copy.setId(View.generateViewId());
			addView(copy, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Created with an empty action; the listener set below replaces button()'s wrapper and
			// makes its own alive check.
			toggle = button("\u0427\u0438\u0442\u0430\u0442\u0438 \u0434\u0430\u043b\u0456", () -> { }, false);
			toggle.setAccessibilityTraversalAfter(copy.getId());
			// This is a first guess before any width is known: more than 420 characters or more
			// than 8 newline-separated lines. For example, a 300-character text with 9 lines shows
			// the toggle. The -1 limit keeps trailing empty lines in the count, and onMeasure
			// later replaces this guess with the real line count.
			toggle.setVisibility(copy.length() > 420 || value.split("\n", -1).length > 8 ? VISIBLE : GONE);
			toggle.setOnClickListener(v -> {
				if (!host.alive()) return;
				expanded = !expanded;
				apply();
				// apply() changes the line limit, so a new layout pass is needed for the height to
				// change.
				requestLayout();
			});
			LayoutParams actionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			actionParams.topMargin = dp(8);
			addView(toggle, actionParams);
			// Sets the initial line limit and labels to match the visibility just chosen.
			apply();
		}

		/**
		 * When the toggle is gone the text is never clipped; otherwise collapsed text stops at 8
		 * lines with an end ellipsis, and labels and state follow expanded.
		 */
		void apply() {
			boolean useFullHeight = expanded || toggle.getVisibility() == GONE;
			copy.setMaxLines(useFullHeight ? Integer.MAX_VALUE : 8);
			copy.setEllipsize(useFullHeight ? null : TextUtils.TruncateAt.END);
			toggle.setText(expanded ? "\u0417\u0433\u043e\u0440\u043d\u0443\u0442\u0438 \u0440\u043e\u0437\u0434\u0456\u043b" : "\u0427\u0438\u0442\u0430\u0442\u0438 \u0434\u0430\u043b\u0456");
			toggle.setContentDescription((expanded ? "\u0417\u0433\u043e\u0440\u043d\u0443\u0442\u0438 \u0440\u043e\u0437\u0434\u0456\u043b: " : "\u0427\u0438\u0442\u0430\u0442\u0438 \u043f\u043e\u0432\u043d\u0456\u0441\u0442\u044e: ") + section);
			// setStateDescription exists only from API 30, so older devices get the content
			// description alone.
			if (Build.VERSION.SDK_INT >= 30) toggle.setStateDescription(expanded ? "\u0420\u043e\u0437\u0433\u043e\u0440\u043d\u0443\u0442\u043e" : "\u0417\u0433\u043e\u0440\u043d\u0443\u0442\u043e");
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width left for the text after this container's padding; for example, a 360px spec
			// with 16px padding on each side gives 328px. At 0 the earlier character and line
			// guess stays in force.
			int textWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
			if (textWidth > 0) {
				// Lay the text out at the real width to decide whether the toggle is needed.
				StaticLayout.Builder builder = StaticLayout.Builder.obtain(
						copy.getText(), 0, copy.length(), copy.getPaint(), textWidth)
						.setIncludePad(copy.getIncludeFontPadding())
						.setLineSpacing(copy.getLineSpacingExtra(), copy.getLineSpacingMultiplier())
						.setBreakStrategy(copy.getBreakStrategy())
						.setHyphenationFrequency(copy.getHyphenationFrequency());
				StaticLayout layout = builder.build();
				// The toggle stays visible while expanded, so text that fits at this width can
				// still be collapsed. apply() runs before super.onMeasure so the measured height
				// uses the updated line limit.
				toggle.setVisibility(layout.getLineCount() > 8 || expanded ? VISIBLE : GONE);
				apply();
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Each child fills the width, wraps its height and gets 5dp above and below.
	 */
	void add(LinearLayout parent, View view) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(0, dp(5), 0, dp(5));
		parent.addView(view, layout);
	}

	void muted(LinearLayout parent, String value) {
		// Blank or whitespace-only values add nothing; value must not be null.
		if (value.trim().isEmpty()) return;
		TextView label = text(value, 14, false);
		label.setTextColor(colors.muted);
		add(parent, label);
	}

	void meta(LinearLayout parent, String icon, String value) {
		if (!value.trim().isEmpty()) add(parent, UiKit.meta(activity, colors, icon, value));
	}


	/**
	 * The subtitle goes through muted(), so an empty subtitle leaves no gap under the title.
	 */
	void heading(LinearLayout root, String title, String subtitle) {
		add(root, text(title, 24, true));
		muted(root, subtitle);
	}

	void badge(LinearLayout parent, String label) {
		// Only an empty label is skipped; a whitespace label still shows. The badge wraps its
		// width with 4dp margins instead of using add().
		if (label.isEmpty()) return;
		TextView badge = ThemeWidgets.badge(activity, colors, label);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(0, dp(4), 0, dp(4));
		parent.addView(badge, layout);
	}

	Button button(String label, Runnable run, boolean primary) {
		// Taps arriving after the host reports it is no longer alive are dropped.
		Button button = ThemeWidgets.button(activity, colors, label, () -> { if (host.alive()) run.run(); });
		ThemeWidgets.styleButton(button, colors, primary);
		return button;
	}

	void link(LinearLayout box, String label, String route) {
		if (!route.isEmpty()) add(box, button(label, () -> host.navigate(route), false));
	}

	/**
	 * The first route present gets the primary style: with both set, the second is secondary, but
	 * if only secondRoute is set, buttons is still empty and that button becomes primary.
	 */
	void actions(LinearLayout box, String first, String firstRoute, String second, String secondRoute) {
		ArrayList<Button> buttons = new ArrayList<>();
		if (!firstRoute.isEmpty()) buttons.add(button(first, () -> host.navigate(firstRoute), true));
		if (!secondRoute.isEmpty()) buttons.add(button(second, () -> host.navigate(secondRoute), buttons.isEmpty()));
		actions(box, buttons);
	}

	void actions(LinearLayout box, List<Button> buttons) {
		// With no buttons, no row is added.
		if (buttons.isEmpty()) return;
		AdaptiveActions row = new AdaptiveActions(activity);
		for (Button button : buttons) row.action(button);
		add(box, row);
	}

	/**
	 * Puts a 56dp avatar beside a column holding the name and subtitle; the column takes the
	 * remaining width through weight 1. The row becomes a focusable click target only when route
	 * is non-empty.
	 */
	View identity(String name, String avatar, int userId, String subtitle, String route) {
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		View image = host.avatar(avatar, userId);
		// Hidden from screen readers because the row's own description already names the profile.
		image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		row.addView(image, new LinearLayout.LayoutParams(dp(56), dp(56)));
		LinearLayout copy = column();
		copy.setPadding(dp(12), dp(4), 0, dp(4));
		TextView display = text(name, 19, true);
		// Selection is turned off because a selectable TextView becomes clickable and focusable,
		// which would take taps meant for the row.
		display.setTextIsSelectable(false);
		host.name(display, userId);
		copy.addView(display);
		muted(copy, subtitle);
		row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		if (!route.isEmpty()) {
			// Matches the avatar size so the clickable row is at least that tall.
			row.setMinimumHeight(dp(56));
			row.setContentDescription("\u041f\u0440\u043e\u0444\u0456\u043b\u044c: " + name + ". " + subtitle);
			row.setOnClickListener(v -> { if (host.alive()) host.navigate(route); });
			row.setFocusable(true);
		}
		return row;
	}

	/**
	 * The body's visibility is the only state. The toggle label, one of two arrow marks appended
	 * to the label, is recomputed from that visibility at start and after each click. The toggle
	 * is added before the body.
	 */
	void disclosure(LinearLayout parent, String label, View body, boolean initiallyExpanded) {
		body.setVisibility(initiallyExpanded ? View.VISIBLE : View.GONE);
		// The one-element array lets updateLabel, defined before the button exists, reach it;
		// updateLabel must not run before holder[0] is assigned.
		Button[] holder = new Button[1];
		Runnable updateLabel = () -> {
			boolean expanded = body.getVisibility() == View.VISIBLE;
			holder[0].setText(label + (expanded ? "  \u25b4" : "  \u25be"));
			holder[0].setContentDescription(label + (expanded ? ". \u0417\u0433\u043e\u0440\u043d\u0443\u0442\u0438" : ". \u0420\u043e\u0437\u0433\u043e\u0440\u043d\u0443\u0442\u0438"));
			if (Build.VERSION.SDK_INT >= 30)
				holder[0].setStateDescription(expanded ? "\u0420\u043e\u0437\u0433\u043e\u0440\u043d\u0443\u0442\u043e" : "\u0417\u0433\u043e\u0440\u043d\u0443\u0442\u043e");
		};
		// Created with an empty action; the listener below replaces it and checks host.alive()
		// itself.
		holder[0] = button("", () -> { }, false);
		Button toggle = holder[0];
		toggle.setOnClickListener(v -> {
			if (!host.alive()) return;
			body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			updateLabel.run();
		});
		updateLabel.run();
		add(parent, toggle);
		add(parent, body);
	}

	void forms(LinearLayout parent, JSONArray forms) {
		// A null array adds nothing; each JSON object entry is rendered by host.form and added
		// full width.
		if (forms != null) for (int index = 0; index < forms.length(); index++) {
			JSONObject form = forms.optJSONObject(index);
			if (form != null) add(parent, host.form(form));
		}
	}

	void formPanel(LinearLayout parent, String label, JSONArray forms, boolean initiallyExpanded) {
		// Null or empty arrays add neither toggle nor body. An array holding only non-objects
		// still yields a toggle over an empty column.
		if (forms == null || forms.length() == 0) return;
		LinearLayout box = column();
		forms(box, forms);
		disclosure(parent, label, box, initiallyExpanded);
	}

	void empty(LinearLayout root, String icon, String title, String explanation) {
		add(root, ThemeWidgets.state(activity, colors, icon, title, explanation, false));
	}

	boolean alerts(LinearLayout root, JSONObject data) {
		// data must be non-null; a missing "alerts" key passes null on to ContentFeedback.
		return ContentFeedback.alerts(activity, colors, root, data.optJSONArray("alerts"));
	}

	/**
	 * One button per tab object in a horizontally scrolling row. A tab is active when its "value"
	 * equals selected (which must be non-null), and the active tab gets the primary style and
	 * selected state. For example, label "Jobs", count 3 and countLabel "open" produce "Jobs · 3
	 * open". A missing count shows 0.
	 */
	void tabs(LinearLayout root, JSONArray tabs, String selected) {
		if (tabs == null || tabs.length() == 0) return;
		LinearLayout row = new LinearLayout(activity);
		for (int index = 0; index < tabs.length(); index++) {
			JSONObject tab = tabs.optJSONObject(index);
			if (tab == null) continue;
			boolean active = selected.equals(tab.optString("value"));
			String action = tab.optString("label") + " \u00b7 " + tab.optInt("count")
					+ (tab.optString("countLabel").isEmpty() ? "" : " " + tab.optString("countLabel"));
			// A tab without "route" navigates with an empty string.
			Button button = button(action, () -> host.navigate(tab.optString("route")), active);
			ContentStyle.tab(button, colors, active);
			button.setSelected(active);
			button.setContentDescription(action + (active ? ". \u0412\u0438\u0431\u0440\u0430\u043d\u043e" : ""));
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMarginEnd(dp(8));
			row.addView(button, layout);
		}
		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.addView(row);
		add(root, scroll);
		// Bring the selected tab into view once the strip is laid out.
		for (int index = 0; index < row.getChildCount(); index++)
			if (row.getChildAt(index).isSelected()) {
				View selectedTab = row.getChildAt(index);
				// post() defers the scroll until after layout so getLeft() is real. The scroll
				// stops 12dp before the tab's left edge, clamped to 0; for example, a tab at 8px
				// scrolls to 0.
				scroll.post(() -> scroll.smoothScrollTo(Math.max(0, selectedTab.getLeft() - dp(12)), 0));
				break;
			}
	}

	static String join(String... values) { return NativeJobsScreen.join(values); }
}
