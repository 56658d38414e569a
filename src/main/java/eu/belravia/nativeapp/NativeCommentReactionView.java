/*
 * Builds and drives a reaction row for one comment, made of a like button, a likers button or
 * avatar preview, a breakdown line, a status line and a retry button. The constructor checks the
 * target and scope, then either applies a preloaded reaction object or starts a load. Loads and
 * mutations go through send, which runs the transport on the executor and handles the reply on the
 * UI thread. A revision counter drops replies that were superseded or that arrive after close.
 * Each state change ends in paint, which recomputes labels and enabled flags from the shared
 * fields.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommentReactionView {
	/**
	 * When accept or failed returns true, send stops handling the reply. alive feeds into
	 * active(), which gates every action.
	 */
	interface Host {
		boolean accept(JSONObject response);
		boolean failed(Exception e);
		boolean alive();
		void likers(String scope, int id);
		default void dialog(AlertDialog dialog) { }
		default View avatar(JSONObject item) { return null; }
	}

	/**
	 * The shorter constructors use Api::request run on Api.IO. The longest one lets a caller
	 * supply both the transport and the executor.
	 */
	interface Transport {
		JSONObject request(JSONObject screen) throws Exception;
	}

	final Activity activity;
	final ThemePalette colors;
	final Host host;
	final int account;
	final Transport transport;
	final Executor executor;
	final int target;
	final String scope;
	final LinearLayout root;
	final Button like;
	final Button people;
	final TextView status;
	final TextView breakdown;
	final Button retry;
	final LinearLayout actions;
	View avatarPreview;
	/**
	 * This is set once an item carries reaction, reactions or revision fields. After that, plain
	 * count/liked items are refused and toggle goes through the emoji path.
	 */
	NativeCommentReactionPolicy.Value emojiValue;
	JSONArray previewPeople;
	int count;
	boolean known;
	boolean closed;
	boolean liked;
	boolean canLike;
	boolean busy;
	/**
	 * It is incremented by each send and by close. A reply is used only if the revision it
	 * captured still matches.
	 */
	int revision;
	AlertDialog chooser;

	NativeCommentReactionView(Activity activity, ThemePalette colors, Host host,
			JSONObject comment, int account) {
		this(activity, colors, host, comment, account, Api::request);
	}

	NativeCommentReactionView(Activity activity, ThemePalette colors, Host host,
			JSONObject comment, int account, Transport transport) {
		this(activity, colors, host, comment, account, transport, Api.IO);
	}

	NativeCommentReactionView(Activity activity, ThemePalette colors, Host host,
			JSONObject comment, int account, Transport transport, Executor executor) {
		this.activity = activity;
		this.colors = colors;
		this.host = host;
		this.account = account;
		this.transport = transport;
		this.executor = executor;
		// The target falls back to "id" when "target" is absent. If both are missing, optInt
		// yields 0, which the check below rejects.
		target = comment.optInt("target", comment.optInt("id"));
		scope = comment.optString("scope");
		root = UiKit.column(activity);
		like = ThemeWidgets.button(activity, colors,
			"Завантаження вподобань…", this::toggle);
		people = ThemeWidgets.button(activity, colors,
			"Хто вподобав", () -> {
				if(active() && known) host.likers(scope, target);
			});
		status = ThemeWidgets.text(activity, colors, "", 12, false);
		status.setTextColor(colors.muted);
		breakdown = ThemeWidgets.text(activity, colors, "", 12, false);
		breakdown.setTextColor(colors.muted);
		retry = ThemeWidgets.button(activity, colors,
			"Оновити вподобання", this::load);
		actions = SocialActionUi.row(activity);
		SocialActionUi.add(actions, like);
		SocialActionUi.add(actions, people);
		UiKit.add(root, actions);
		UiKit.add(root, breakdown);
		UiKit.add(root, status);
		UiKit.add(root, retry);
		retry.setVisibility(View.GONE);
		// Only these three scopes are served. Any other scope, or a non-positive target, closes
		// the view for good, so active() stays false.
		if(target <= 0 || !Arrays.asList("wall_comment", "group_comment", "avatar_comment")
				.contains(scope)) {
			closed = true;
			status.setText("Коментар недоступний.");
			paint();
			return;
		}
		JSONObject preloaded = comment.optJSONObject("reaction");
		// If apply rejects the preloaded reaction, the view falls back to a network load.
		if(preloaded != null && apply(preloaded)) paint();
		else load();
	}

	boolean active() {
		// The account must still match the stored userId, so a view built for one account goes
		// inert after an account switch.
		return !closed && host.alive() && Api.prefs != null
			&& account == Api.prefs.getInt("userId", 0);
	}

	void close() {
		closed = true;
		// Bumping the revision makes any in-flight reply fail its revision check.
		++revision;
		busy = false;
		if(chooser != null) chooser.dismiss();
		paint();
	}

	void paint() {
		SocialActionUi.style(activity, colors, like, "heart", known
					? (liked ? "Прибрати вподобання коментаря"
						: "Вподобати коментар") + ". " + count
					: "Вподобання недоступні", known ? String.valueOf(count) : "—", liked);
		breakdown.setText("");
		breakdown.setVisibility(breakdown.length() == 0 ? View.GONE : View.VISIBLE);
		like.setEnabled(active() && known && canLike && account > 0 && !busy);
		people.setText("↗");
		people.setContentDescription("Хто вподобав коментар" + (known ? ". " + count : ""));
		people.setTooltipText("Хто вподобав коментар");
		people.setEnabled(active() && known);
		if(avatarPreview != null) {
			actions.removeView(avatarPreview);
			avatarPreview = null;
		}
		// When preview people are present, the avatar strip replaces the likers button. The old
		// strip is removed first so that repaints don't stack views.
		boolean preview = known && previewPeople != null && previewPeople.length() > 0;
		people.setVisibility(preview ? View.GONE : View.VISIBLE);
		if(preview) {
			avatarPreview = SocialActionUi.preview(activity, colors, previewPeople, count,
				() -> active() && known, host::avatar,
				() -> host.likers(scope, target));
			SocialActionUi.add(actions, avatarPreview);
		}
		status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
		retry.setEnabled(active() && !busy);
	}

	/**
	 * Returns false for an item that belongs to another comment or is marked unavailable.
	 * Emoji-format items are ordered by revision, and the plain format needs a count in
	 * 0..Integer.MAX_VALUE. For example, a count of 3000000000 is rejected.
	 */
	boolean apply(JSONObject item) {
		if(item == null || !scope.equals(item.optString("scope"))
				|| target != item.optInt("id") || item.optBoolean("unavailable"))
			return false;
		if((item.has("reaction") || item.has("reactions") || item.has("revision"))) {
			NativeCommentReactionPolicy.Value next =
				NativeCommentReactionPolicy.read(item);
			if(next == null) return false;
			// An older revision returns true without touching any field. So if an item with
			// revision 3 arrives after revision 5, send doesn't treat it as a missing comment.
			if(emojiValue != null && next.revision < emojiValue.revision) return true;
			emojiValue = next;
			count = next.total;
			liked = !next.own.isEmpty();
		} else {
			if(emojiValue != null) return false;
			long counted = NativeCommentReactionPolicy.integer(item.opt("count"));
			if(counted < 0 || counted > Integer.MAX_VALUE) return false;
			count = (int)counted;
			liked = item.optBoolean("liked");
		}
		canLike = item.optBoolean("can_like");
		previewPeople = item.optJSONArray("preview");
		known = true;
		return true;
	}

	void load() {
		if(!active() || busy) return;
		try {
			// The targets parameter is a JSON array of [scope, target] pairs, here holding one
			// pair, e.g. [["wall_comment",42]].
			JSONArray targets = new JSONArray().put(new JSONArray().put(scope).put(target));
			String path = Uri.parse("/?p=user&ajax=comment_reactions")
				.buildUpon().appendQueryParameter("targets", targets.toString()).build()
				.toString();
			send(Api.screen(path).put("expectedAccount", account), false);
		} catch(Exception error) { failure(error, false); }
	}

	void toggle() {
		// The plain toggle sends liked=1 to add and 0 to remove. Once emoji data is known, the
		// chooser path is used instead.
		if(!active() || busy || !known || !canLike || account <= 0) return;
		if(emojiValue != null) { showChooser(); return; }
		try {
			send(Api.screen("/?p=user&ajax=comment_reactions")
				.put("expectedAccount", account).put("method", "post")
				.put("fields", NativeWallView.fields("csrf", Api.prefs.getString("csrf", ""),
					"scope", scope, "id", String.valueOf(target),
					"liked", liked ? "0" : "1")), true);
		} catch(Exception error) { failure(error, true); }
	}

	void showChooser() {
		if(!active() || busy || !known || !canLike || emojiValue == null) return;
		// This picks the heart when the comment is not liked, and the empty reaction, meaning
		// removal, when it is liked. choose accepts only an empty reaction or a member of the
		// policy's EMOJI set.
		choose(liked ? "" : "❤️");
	}

	void choose(String reaction) {
		if(!active() || busy || !known || !canLike || emojiValue == null
				|| !(reaction.isEmpty() || NativeCommentReactionPolicy.EMOJI.contains(reaction)))
			return;
		try {
			send(Api.screen("/?p=user&ajax=comment_reactions")
				.put("expectedAccount", account).put("method", "post")
				.put("fields", NativeWallView.fields("csrf", Api.prefs.getString("csrf", ""),
					"scope", scope, "id", String.valueOf(target),
					"reaction", reaction)), true);
		} catch(Exception error) { failure(error, true); }
	}

	void send(JSONObject request, boolean mutation) {
		busy = true;
		// busy blocks further loads and toggles until a reply or a failure clears it.
		int request_revision = ++revision;
		status.setText(mutation ? "Зберігаю вподобання…" : "Завантажую вподобання…");
		retry.setVisibility(View.GONE);
		paint();
		executor.execute(() -> {
			try {
				JSONObject response = transport.request(request);
				activity.runOnUiThread(() -> {
					// active() is checked again after host.accept, because the host callback may
					// close the view or switch the account.
					if(request_revision != revision || !active() || !host.accept(response)
							|| !active()) return;
					busy = false;
					JSONObject payload = response.optJSONObject("payload");
					if(payload == null || !payload.optBoolean("ok")) {
						failure(new Api.ServerError(
							"Сервер не підтвердив вподобання.", response), mutation);
						return;
					}
					JSONObject item = payload.optJSONObject("item");
					// A load reply lists its entries in payload.items, searched here by scope and
					// id. A mutation reply carries its entry in payload.item.
					if(!mutation) {
						item = null;
						JSONArray items = payload.optJSONArray("items");
						for(int i = 0; items != null && i < items.length(); i++) {
							JSONObject candidate = items.optJSONObject(i);
							if(candidate != null && scope.equals(candidate.optString("scope"))
									&& target == candidate.optInt("id")) {
								item = candidate;
								break;
							}
						}
					}
					// A failed apply, including the case where no entry matched, marks reactions
					// as unknown and offers retry.
					if(!apply(item)) {
						known = false;
						canLike = false;
						status.setText("Коментар видалено або він недоступний.");
						retry.setVisibility(View.VISIBLE);
					} else status.setText(mutation ? "Вподобання збережено." : "");
					paint();
				});
			} catch(Exception error) {
				activity.runOnUiThread(() -> {
					if(request_revision != revision || !active() || host.failed(error)
							|| !active()) return;
					busy = false;
					failure(error, mutation);
				});
			}
		});
	}

	/**
	 * A server error shows its own message. After a failed mutation the server state is uncertain,
	 * so liking stays disabled until a reload succeeds. An error that NativeWallView.denied
	 * reports also resets count, liked and the preview.
	 */
	void failure(Exception error, boolean mutation) {
		busy = false;
		status.setText(error instanceof Api.ServerError ? error.getMessage()
			: mutation ? "Немає підтвердження від сервера. Оновіть вподобання перед наступною дією."
				: "Не вдалося завантажити вподобання. Спробуйте ще раз.");
		if(mutation || NativeWallView.denied(error)) {
			known = false;
			canLike = false;
		}
		if(NativeWallView.denied(error)) {
			count = 0;
			liked = false;
			previewPeople = null;
		}
		retry.setVisibility(View.VISIBLE);
		paint();
	}
}
