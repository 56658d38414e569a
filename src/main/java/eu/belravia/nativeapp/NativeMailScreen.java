/*
 * The native mail screen: the inbox (/?p=messages) and one conversation (/?p=messages&with=<peer>).
 * MainActivity builds it from the page's {"type":"mail"} node with its MailScreenHost host and
 * adds root. Later data comes from the mail ops, every one bound to the account it was opened for:
 *   mail-inbox    {query, unread, page}            → {inbox:{rows, page, more, unread}}
 *   mail-messages {peer, before | after}           → {chat, messages, changes, readId, deliveredId, more, typing}
 *   mail-send     {recipient, body, priority, requestId[, messageKind, durationMs, sha256, name, mime]}
 *                 plus the draft file as part "file" → {requestId, message}
 *   mail-read     {peer, through}                  → {readThrough, unread}
 *   mail-typing   {peer, active}                   → {}
 * A reply is used only while the screen, its account and its session are current.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMailScreen {
    /**
     * Callbacks from the screen to the shell that hosts it: navigation, avatars, media viewers,
     * errors, reply state, invalidation, the unread badge, dialogs, attachment and GIF pickers,
     * emoji, calls and recording. Most calls from this class are made only after alive() has
     * returned true, so a host that has moved on gets few late calls.
     */
    interface Host {
        boolean alive();
        String csrf();
        void navigate(String route);
        View avatar(String url, int id);
        void photo(String url, JSONArray all);
        void media(JSONObject file);
        void error(String message);
        void state(JSONObject response);
        void invalidated();
        void unread(int count);
        void dialog(AlertDialog dialog);
        void chooseAttachment(String kind, Consumer<Uri> done);
        void call(int peer, boolean video);
        void gif(Consumer<String> done);
        void emoji(EditText target);
        void record(String kind, Consumer<JSONObject> done);
    }

    /**
     * Character limit for the composer: NativeMailTextFilter enforces it, and controls() shows it
     * as "count / 3000" under the input.
     */
    static final int MAX_TEXT = 3000;
    /**
     * Delay between polls. poll() posts itself again after each run, so while the screen is alive
     * the inbox or the conversation is asked again about every four seconds.
     */
    static final long POLL_MS = 4000;

    final Activity activity;
    final ThemePalette colors;
    final Host host;
    /**
     * A peer above zero builds the conversation; zero or less builds the inbox. Several methods
     * check peer <= 0 to tell which mode they are in.
     */
    final int account, peer;
    /**
     * The session and its epoch are taken once at construction. alive() compares them with the
     * current Api.session, so once the session is replaced, replies that arrive for this screen
     * are dropped.
     */
    final SessionCoordinator session;
    final long epoch;
    final LinearLayout root;
    /**
     * Main-thread handler. Work on Api.IO posts its results back through it, and close() clears
     * all of its pending callbacks at once.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set only by close(). After that alive() is false and showRows() does nothing.
     */
    boolean closed;

    // Inbox.
    final Map<Integer, NativeMailInboxRow> inboxRows = new HashMap<>();
    /**
     * Inbox views. They stay null in conversation mode, which is why close() checks rows before
     * saving the inbox state.
     */
    LinearLayout rows;
    EditText search;
    Button unreadFilter, moreRows;
    /**
     * The rows shown, unique by peerId in the order merge() produced. The search box and the
     * unread switch filter them locally in showRows().
     */
    JSONArray inboxData = new JSONArray();
    String query = "";
    boolean unreadOnly, hasMore, inboxLoading;
    /**
     * Last page loaded. The "more" button asks for page + 1, and close() saves the value with the
     * other inbox state.
     */
    int page = 1;

    // Conversation.
    final NativeMailPolicy policy = new NativeMailPolicy();
    /**
     * JSON text of each message as last drawn. render() rebuilds a bubble only when the message's
     * current text differs from this copy.
     */
    final Map<Integer, String> shown = new HashMap<>();
    final Map<Integer, View> bubbles = new HashMap<>();
    /**
     * Attachment views by message id. Each is closed when its bubble is rebuilt or its message
     * leaves the list, which stops any playback.
     */
    final Map<Integer, NativeMailAttachmentView> attachments = new HashMap<>();
    JSONObject chat;
    LinearLayout messages, draftBox;
    Button older, send, priorityButton;
    TextView typing, counter, status;
    EditText input;
    NativeMailAttachmentView draftView;
    JSONObject draftFile;
    /**
     * Lease from NativeMailTypingQueue that reports typing for this peer. close() releases it.
     */
    NativeMailTypingQueue.Lease lease;
    /**
     * The attachment staging now running. stage() cancels the previous one, and results are
     * applied only while this field still holds the same object.
     */
    NativeMailStaging staging;
    boolean priority, sending, loading, moreOlder;
    /** Counts composer edits, so a finished send can tell whether the text changed meanwhile. */
    long edits;
    /**
     * Highest message id already sent in a mail-read. markRead() sends only when a higher unread
     * id appears, and a failed request resets it to 0 so the next apply() tries again.
     */
    int readSent;
    /**
     * Kept in a field so that removeCallbacks(poll) can find the same Runnable that was posted.
     */
    final Runnable poll = this::poll;

    /**
     * Builds every view right away. A null node is replaced by an empty object, so the builders
     * can read it with opt* calls without null checks.
     */
    NativeMailScreen(Activity activity, ThemePalette colors, Host host, int account, int peer, JSONObject node) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
        this.account = account;
        this.peer = peer;
        session = Api.session;
        // With no session the epoch is 0, but alive() is false anyway, because it requires session
        // != null.
        epoch = session == null ? 0 : session.epoch();
        root = UiKit.column(activity);
        root.setTag("mail-screen");
        if (peer > 0) conversation(node == null ? new JSONObject() : node);
        else inbox(node == null ? new JSONObject() : node);
    }

    /**
     * True only while the screen is open, the host is alive, and the session object and its epoch
     * are the ones captured at construction. For example, after a logout or a switch to another
     * account Api.session differs, so every guarded callback returns without doing anything.
     */
    boolean alive() {
        return !closed && host.alive() && Api.session == session && session != null && session.epoch() == epoch;
    }

    // region inbox

    private void inbox(JSONObject node) {
        UiKit.add(root, ContentStyle.text(activity, colors, "Повідомлення", 26, true));
        search = new EditText(activity);
        ThemeWidgets.input(search, colors);
        search.setSingleLine(true);
        search.setHint("Пошук за ім’ям або текстом");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action asks the server for page 1 with the typed query. Typing
        // alone only filters the rows already loaded.
        search.setOnEditorActionListener((view, action, event) -> {
            loadInbox(1);
            return true;
        });
        LinearLayout tools = new LinearLayout(activity);
        tools.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(ThemeWidgets.button(activity, colors, "Знайти", () -> loadInbox(1)));
        UiKit.add(root, tools);
        // Flips the unread-only switch and reloads page 1 from the server with the new filter.
        unreadFilter = ThemeWidgets.button(activity, colors, "", () -> {
            unreadOnly = !unreadOnly;
            loadInbox(1);
        });
        UiKit.add(root, unreadFilter);
        rows = UiKit.column(activity);
        UiKit.add(root, rows);
        moreRows = ThemeWidgets.button(activity, colors, "Показати ще", () -> loadInbox(page + 1));
        UiKit.add(root, moreRows);
        status = ContentStyle.caption(activity, colors, "");
        UiKit.add(root, status);
        JSONObject data = node.optJSONObject("inbox");
        if (data == null) data = new JSONObject();
        // Saved state is keyed by account and epoch, so a place saved under another session is not
        // restored here.
        NativeMailInboxState.State saved = NativeMailInboxState.get(account, epoch);
        int scroll = 0;
        if (saved != null) {
            // The page's fresh rows come first; rows of later pages loaded before are kept after
            // them, and the saved search and filter apply to both.
            query = saved.query;
            unreadOnly = saved.unread;
            page = saved.page;
            hasMore = saved.more;
            scroll = saved.scroll;
            // For example, page rows for peers 3 and 8 and saved rows for 8 and 12 give 3, 8 (the
            // fresh row), 12.
            inboxData = merge(data.optJSONArray("rows"), array(saved.rows));
        } else {
            // A saved page number does not apply here, so page stays at 1.
            inboxData = merge(data.optJSONArray("rows"), null);
            hasMore = data.optBoolean("more");
        }
        search.setText(query);
        // The listener is added after setText(query), so restoring the saved query does not filter
        // twice. Later edits filter the loaded rows at once, without a request.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                query = value.toString();
                showRows();
            }
        });
        // Reported once the screen is in place, so the shell's new bottom bar shows it.
        int unread = data.optInt("unread");
        root.post(() -> {
            if (alive()) host.unread(unread);
        });
        showRows();
        // The open inbox asks again on the conversation's cadence, so a call that rings reaches it.
        ui.postDelayed(poll, POLL_MS);
        // The scroll is restored in a post because the parent ScrollView has not laid out the new
        // rows yet, and the saved offset would have nothing to scroll.
        if (scroll > 0) {
            int target = scroll;
            root.post(() -> {
                ScrollView view = scroller();
                if (view != null) view.scrollTo(0, target);
            });
        }
    }

    /**
     * Parses the saved rows. A malformed or null value gives an empty array, so only the fresh
     * page rows are shown.
     */
    private static JSONArray array(String value) {
        try {
            return new JSONArray(value);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /** Rows by peer, first occurrence wins, order kept. */
    private static JSONArray merge(JSONArray first, JSONArray second) {
        // For example, first [5, 7] and second [7, 9] by peerId give [5, 7, 9], where 7 is the row
        // from first. Null entries and rows without a positive peerId are left out.
        JSONArray merged = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (JSONArray part : new JSONArray[]{first, second}) {
            if (part == null) continue;
            for (int i = 0; i < part.length(); i++) {
                JSONObject row = part.optJSONObject(i);
                if (row != null && row.optInt("peerId") > 0 && seen.add(row.optInt("peerId"))) merged.put(row);
            }
        }
        return merged;
    }

    /**
     * Rebuilds the visible list from inboxData. A row is shown when the query matches its name or
     * its plain preview, and, with unread-only set, when its unread count is above 0. Row views
     * are reused from inboxRows.
     */
    private void showRows() {
        if (closed) return;
        unreadFilter.setText(unreadOnly ? "Показати всі розмови" : "Лише непрочитані");
        rows.removeAllViews();
        int visible = 0;
        for (int i = 0; i < inboxData.length(); i++) {
            JSONObject row = inboxData.optJSONObject(i);
            // Every entry is an object here, because merge() puts in only non-null rows.
            int id = row.optInt("peerId");
            String name = row.optString("name", row.optString("peer_name"));
            if (!NativeMailPresentation.matches(name, query)
                    && !NativeMailPresentation.matches(NativeMailPresentation.plain(row), query)) continue;
            if (unreadOnly && row.optInt("unread") <= 0) continue;
            NativeMailInboxRow view = inboxRows.get(id);
            if (view == null) {
                view = new NativeMailInboxRow(activity, colors, account, id, host, this::alive, this::release);
                inboxRows.put(id, view);
            }
            // Each row is also told whether a draft text and a stored draft attachment exist for
            // that peer.
            view.update(row, query, draftText(id), !Api.prefs.getString(ChatAttachmentStore.key(account, id), "").isEmpty());
            UiKit.add(rows, view);
            visible++;
        }
        moreRows.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        moreRows.setEnabled(!inboxLoading);
        // The status shows loading first. With no visible rows it then tells apart an empty inbox
        // (no query, no filter) from a search or filter that found nothing.
        status.setText(inboxLoading ? "Завантаження…" : visible == 0
                ? (query.trim().isEmpty() && !unreadOnly ? "Розмов ще немає." : "Нічого не знайдено.") : "");
    }

    /**
     * Handed to each inbox row so the row can stop an avatar download that has not finished.
     */
    private void release(View avatar) {
        if (avatar instanceof NativeImage) ((NativeImage) avatar).cancelLoad();
    }

    /**
     * Only one user-started load runs at a time. The query is read from the box again, so a
     * request uses the text on screen even if the watcher has not run yet.
     */
    private void loadInbox(int next) {
        if (!alive() || inboxLoading) return;
        inboxLoading = true;
        query = search.getText().toString();
        showRows();
        try {
            request(inboxRequest(next), null, reply -> {
                inboxLoading = false;
                JSONObject data = reply.optJSONObject("inbox");
                if (data == null) data = new JSONObject();
                // The page comes from the reply. If it is missing, the requested page is used, and
                // it is never below 1.
                page = Math.max(1, data.optInt("page", next));
                hasMore = data.optBoolean("more");
                // A later page is appended after the rows already shown, and the existing row wins
                // for a duplicate peer. Page 1 replaces the whole list.
                inboxData = next > 1 ? merge(inboxData, data.optJSONArray("rows")) : merge(data.optJSONArray("rows"), null);
                host.unread(data.optInt("unread"));
                showRows();
            }, error -> {
                inboxLoading = false;
                showRows();
                host.error(message(error));
            });
        } catch (Exception error) {
            inboxLoading = false;
            showRows();
        }
    }

    private JSONObject inboxRequest(int page) throws Exception {
        return new JSONObject().put("op", "mail-inbox").put("query", query.trim()).put("unread", unreadOnly).put("page", page);
    }

    /** The inbox's poll: its first page again, whose fresh rows go ahead of the rows shown. */
    private void refreshInbox() {
        // The poll is skipped while a user load runs. A reply that finds a user load started
        // meanwhile is dropped, so it cannot overwrite that load's rows.
        if (inboxLoading) return;
        try {
            request(inboxRequest(1), null, reply -> {
                JSONObject data = reply.optJSONObject("inbox");
                if (data == null || inboxLoading) return;
                // Fresh rows go first, so a peer's updated row replaces its older copy and moves
                // to the top. Poll errors are ignored because the next poll asks again.
                inboxData = merge(data.optJSONArray("rows"), inboxData);
                host.unread(data.optInt("unread"));
                showRows();
            }, error -> {});
        } catch (Exception ignored) {
        }
    }

    private String draftText(int id) {
        try {
            // The account-scoped key is read first, and the key by peer id alone is used only when
            // the first is empty. A stored value that fails to read or decrypt gives an empty
            // draft.
            String raw = Api.prefs.getString(Api.draftKey(account, id), "");
            if (raw.isEmpty()) raw = Api.prefs.getString("draft:" + id, "");
            return raw.isEmpty() ? "" : Api.decrypt(raw);
        } catch (Exception ignored) {
            return "";
        }
    }

    private ScrollView scroller() {
        // Walks up to the nearest ScrollView that contains the screen. It returns null before the
        // screen is attached.
        for (ViewParent parent = root.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
        }
        return null;
    }

    // endregion inbox

    // region conversation

    private void conversation(JSONObject node) {
        chat = node.optJSONObject("chat");
        // A missing chat, or one that does not belong to this account and peer, shows only the
        // unavailable text. When AttachmentExport.allowed reports false for the account, the host
        // is also told the state is invalid.
        if (!NativeMailScope.chat(chat, account, peer)) {
            if (!AttachmentExport.allowed(account)) host.invalidated();
            UiKit.add(root, ContentStyle.text(activity, colors, "Розмова недоступна.", 18, true));
            return;
        }
        String name = chat.optString("name", "Співрозмовник");
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View avatar = host.avatar(chat.optString("avatar"), peer);
        avatar.setContentDescription("Профіль: " + name);
        avatar.setOnClickListener(view -> {
            if (alive()) host.navigate("/?p=user&id=" + peer);
        });
        head.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout labels = UiKit.column(activity);
        labels.setPadding(dp(10), 0, dp(6), 0);
        labels.addView(ContentStyle.text(activity, colors, name, 18, true));
        JSONObject presence = chat.optJSONObject("presence");
        if (presence != null && !presence.optBoolean("hidden") && !presence.optString("label").isEmpty()) {
            TextView label = ContentStyle.caption(activity, colors, (presence.optBoolean("online") ? "● " : "") + presence.optString("label"));
            if (presence.optBoolean("online")) label.setTextColor(colors.accent);
            labels.addView(label);
        }
        head.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        Button audio = ContentStyle.button(activity, colors, "📞", false, () -> {
            if (alive()) host.call(peer, false);
        });
        audio.setContentDescription("Аудіодзвінок");
        head.addView(audio);
        Button video = ContentStyle.button(activity, colors, "🎥", false, () -> {
            if (alive()) host.call(peer, true);
        });
        video.setContentDescription("Відеодзвінок");
        head.addView(video);
        // The button back to the inbox navigates without the alive() check used by the other
        // buttons.
        UiKit.add(root, ContentStyle.button(activity, colors, "← Усі розмови", false, () -> host.navigate("/?p=messages")));
        UiKit.add(root, head);
        older = ContentStyle.button(activity, colors, "Попередні повідомлення", false, this::loadOlder);
        UiKit.add(root, older);
        messages = UiKit.column(activity);
        messages.setTag("mail-messages");
        UiKit.add(root, messages);
        typing = ContentStyle.caption(activity, colors, "");
        typing.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        UiKit.add(root, typing);
        composer();
        // Whether older messages exist comes from the page node. Later only older-page loads
        // change it.
        moreOlder = node.optBoolean("more");
        // The page's own chat may already carry a call that rings for this account.
        host.state(node);
        // The page's own messages are merged and drawn before the first poll, which then asks only
        // for ids after policy.last().
        apply(node);
        // Scrolls to the newest message once layout has placed the bubbles.
        root.post(() -> {
            ScrollView target = scroller();
            if (target != null) target.fullScroll(View.FOCUS_DOWN);
        });
        // The lease sends mail-typing with the active flag through Api.IO. It is bound to the
        // session, epoch, account and peer, and it uses alive() to check whether the screen still
        // exists.
        lease = NativeMailTypingQueue.claim(Api.IO, session, epoch, account, peer, this::alive, active ->
                Api.request(new JSONObject().put("op", "mail-typing").put("expectedAccount", account)
                        .put("csrf", host.csrf()).put("peer", peer).put("active", active)));
        ui.postDelayed(poll, POLL_MS);
    }

    private void composer() {
        draftBox = UiKit.column(activity);
        UiKit.add(root, draftBox);
        input = new EditText(activity);
        ThemeWidgets.input(input, colors);
        input.setTag("mail-input");
        input.setHint("Ваше повідомлення…");
        input.setMinLines(2);
        input.setMaxLines(8);
        // The filter rejects text beyond MAX_TEXT and reports the limit through host.error.
        input.setFilters(new InputFilter[]{new NativeMailTextFilter(MAX_TEXT,
                () -> host.error("Повідомлення не може бути довшим за " + MAX_TEXT + " символів."))});
        // The stored draft is restored before the watcher is added, so restoring is no edit.
        input.setText(draftText(peer));
        // Edits made after this point reach NativeMailTextWatcher, which works on this screen.
        input.addTextChangedListener(new NativeMailTextWatcher(this));
        UiKit.add(root, input);
        counter = ContentStyle.caption(activity, colors, "");
        status = ContentStyle.caption(activity, colors, "");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout tools = new LinearLayout(activity);
        tools.addView(tool("📎", "Додати файл", () -> host.chooseAttachment("file", this::acceptAttachment)));
        tools.addView(tool("🎤", "Записати голосове повідомлення", () -> record("voice")));
        tools.addView(tool("📷", "Зробити фото", () -> record("photo")));
        tools.addView(tool("⭕", "Записати відеокружечок", () -> record("round_video")));
        tools.addView(tool("GIF", "Додати GIF", () -> host.gif(this::insert)));
        tools.addView(tool("😊", "Емодзі", () -> host.emoji(input)));
        priorityButton = tool("⚡", "Важливе повідомлення", () -> {
            priority = !priority;
            controls();
        });
        tools.addView(priorityButton);
        android.widget.HorizontalScrollView strip = new android.widget.HorizontalScrollView(activity);
        strip.addView(tools);
        UiKit.add(root, strip);
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(counter, new LinearLayout.LayoutParams(0, -2, 1));
        send = ContentStyle.button(activity, colors, "Надіслати", true, this::send);
        send.setTag("mail-send");
        bottom.addView(send);
        UiKit.add(root, bottom);
        UiKit.add(root, status);
        try {
            // Entries that are no longer valid are forgotten before the stored attachment is
            // loaded. A failure leaves no draft file and shows the error under the composer.
            ChatAttachmentStore.forgetInvalid(account, peer);
            showDraftFile(ChatAttachmentStore.load(account, peer));
        } catch (Exception error) {
            status.setText(message(error));
        }
        controls();
    }

    /**
     * Every toolbar action is wrapped so that it runs only while the screen is alive.
     */
    private Button tool(String label, String description, Runnable action) {
        Button button = ContentStyle.button(activity, colors, label, false, () -> {
            if (alive()) action.run();
        });
        button.setContentDescription(description);
        return button;
    }

    /**
     * Recomputes the composer's state. Send is enabled only when no send is running and there is
     * non-blank text or a staged file. For example, "   " with no file leaves it disabled. In
     * inbox mode send is null and nothing is done.
     */
    void controls() {
        if (send == null) return;
        String text = input.getText().toString();
        send.setEnabled(!sending && (!text.trim().isEmpty() || draftFile != null));
        send.setText(sending ? "Надсилаю…" : "Надіслати");
        priorityButton.setAlpha(priority ? 1f : 0.5f);
        priorityButton.setContentDescription(priority ? "Важливе повідомлення: увімкнено" : "Важливе повідомлення");
        counter.setText(NativeMailTextFilter.count(text) + " / " + MAX_TEXT);
        older.setVisibility(moreOlder ? View.VISIBLE : View.GONE);
        older.setEnabled(!loading);
    }

    private void insert(String code) {
        if (!alive()) return;
        // With no selection the start can be -1, so it is clamped to 0. The end is kept at least
        // equal to the start, and a selection becomes the inserted code.
        int begin = Math.max(0, input.getSelectionStart());
        int end = Math.max(begin, input.getSelectionEnd());
        input.getText().replace(begin, end, code);
    }

    /** Merges one conversation reply: messages, changes, read and delivered marks, typing. */
    void apply(JSONObject reply) {
        JSONObject next = reply.optJSONObject("chat");
        // A chat that fails the scope check is ignored and the previous one kept. Messages and
        // changes are filtered through NativeMailScope before they are merged.
        if (next != null && NativeMailScope.chat(next, account, peer)) chat = next;
        boolean changed = policy.merge(NativeMailScope.messages(reply.optJSONArray("messages"), account, peer),
                NativeMailScope.changes(reply.optJSONArray("changes"), account, peer));
        // Either new content or new read and delivered marks cause a redraw. A reply that changes
        // nothing leaves the bubbles as they are.
        changed |= policy.statuses(account, reply.optInt("readId"), reply.optInt("deliveredId"));
        typing.setText(reply.optBoolean("typing") ? chat.optString("name", "Співрозмовник") + " друкує…" : "");
        if (changed) render();
        controls();
        // Runs on every reply, including the page's first data, so newly arrived peer messages are
        // marked read while the conversation is open.
        markRead();
    }

    private void render() {
        // Walks the messages in policy order and puts a day separator before the first message of
        // each new day. It then replaces the list's children in one pass.
        List<View> ordered = new ArrayList<>();
        Set<Integer> present = new HashSet<>();
        String day = "";
        // Today's date is passed so the separators can label days relative to it.
        LocalDate today = LocalDate.now();
        for (JSONObject message : policy.messages.values()) {
            int id = message.optInt("id");
            present.add(id);
            String key = NativeMailPolicy.day(message);
            if (!key.equals(day)) {
                day = key;
                TextView separator = ContentStyle.caption(activity, colors, NativeMailPresentation.day(key, today));
                separator.setGravity(Gravity.CENTER);
                separator.setPadding(0, dp(10), 0, dp(4));
                ordered.add(separator);
            }
            String text = message.toString();
            View bubble = bubbles.get(id);
            // A bubble is rebuilt only when its JSON text changed. The old attachment view is
            // closed first, because bubble() registers a new one under the same id.
            if (bubble == null || !text.equals(shown.get(id))) {
                NativeMailAttachmentView old = attachments.remove(id);
                if (old != null) old.close();
                bubble = bubble(message);
                bubbles.put(id, bubble);
                shown.put(id, text);
            }
            ordered.add(bubble);
        }
        // Keys are copied because entries are removed during the loop. Messages no longer in the
        // policy lose their bubble, their shown text and their attachment view.
        for (Integer id : new ArrayList<>(bubbles.keySet())) {
            if (present.contains(id)) continue;
            bubbles.remove(id);
            shown.remove(id);
            NativeMailAttachmentView old = attachments.remove(id);
            if (old != null) old.close();
        }
        messages.removeAllViews();
        for (View view : ordered) messages.addView(view);
    }

    private View bubble(JSONObject message) {
        int id = message.optInt("id");
        // A message is the user's own when its sender is this account. Own bubbles sit at the end
        // and use the own-bubble colours.
        boolean own = NativeMailPolicy.sender(message) == account;
        int ink = own ? colors.ownText : colors.text;
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(own ? Gravity.END : Gravity.START);
        line.setPadding(0, dp(3), 0, dp(3));
        ChatBubble bubble = new ChatBubble(activity);
        bubble.setTag("mail-message:" + id);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        bubble.setBackground(UiKit.shape(activity, own ? colors.ownBubble : colors.surface, 20, colors.border));
        if (NativeMailPolicy.deleted(message)) {
            TextView gone = ContentStyle.text(activity, colors, "Повідомлення видалено", 15, false);
            gone.setTextColor(colors.muted);
            gone.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            bubble.addView(gone);
        } else {
            String body = message.optString("body", message.optString("preview"));
            // A leading quote is drawn muted above the reply and cut from the body, so the body's
            // text is parsed without it.
            String quoted = NativeMailPresentation.leadingQuote(body);
            if (!quoted.isEmpty()) {
                TextView quote = rich(quoted.strip(), colors.muted);
                quote.setPadding(dp(8), dp(2), 0, dp(6));
                bubble.addView(quote);
                body = body.substring(quoted.length());
            }
            RichMessage.Result parsed = RichMessage.parse(body);
            // The whole remaining body is passed to rich(), which parses it again. A message with
            // only GIFs gets no empty text view.
            if (!parsed.text.trim().isEmpty()) bubble.addView(rich(body, ink));
            List<String> gifs = RichMessage.gifs(parsed);
            for (String gif : gifs) {
                NativeImage image = new NativeImage(activity);
                image.palette(colors);
                image.setContentDescription("GIF");
                // A tap opens the photo viewer on this GIF, with all GIFs of the same message as
                // the set to browse.
                image.setOnClickListener(view -> {
                    if (!alive()) return;
                    JSONArray all = new JSONArray();
                    for (String item : gifs) all.put(new JSONObject(Map.of("url", item)));
                    host.photo(gif, all);
                });
                image.load(gif);
                bubble.addView(image, new LinearLayout.LayoutParams(dp(220), dp(160)));
            }
            // An attachment is shown when either id field is positive or an attachment field is
            // present.
            if (message.optInt("attachmentId", message.optInt("attachment_id")) > 0 || message.has("attachment")) {
                NativeMailAttachmentView file = new NativeMailAttachmentView(activity, colors, message,
                        item -> media(item, false), item -> media(item, true));
                attachments.put(id, file);
                bubble.addView(file);
            }
        }
        // Only own messages carry a mark: read comes before delivered, and delivered before sent.
        String mark = !own ? "" : NativeMailPolicy.read(message) ? " · прочитано"
                : NativeMailPolicy.delivered(message) ? " · доставлено" : " · надіслано";
        TextView info = ContentStyle.caption(activity, colors,
                (message.optBoolean("priority") ? "⚡ " : "") + ChatDisplay.time(NativeMailPolicy.time(message)) + mark);
        info.setTextColor(own ? ink : colors.muted);
        bubble.addView(info);
        bubble.setOnLongClickListener(view -> {
            quote(message);
            return true;
        });
        line.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        return line;
    }

    /**
     * The two attachment callbacks differ only in the export flag passed to the host.
     */
    private void media(int id, boolean export) {
        try {
            host.media(new JSONObject().put("id", id).put("export", export));
        } catch (Exception ignored) {
        }
    }

    private void quote(JSONObject message) {
        if (!alive() || input == null) return;
        String source = NativeMailPresentation.quoteSource(message);
        if (source.trim().isEmpty()) return;
        // The quoted text is put at the very start of the composer, before any text already there.
        input.getText().insert(0, NativeMailPresentation.quote(source));
        input.requestFocus();
    }

    private TextView rich(String source, int ink) {
        RichMessage.Result parsed = RichMessage.parse(source);
        SpannableString text = new SpannableString(parsed.text);
        for (RichMessage.Range range : parsed.ranges) {
            Object span;
            // Each range kind maps to one span, and any kind not listed is drawn in the muted
            // colour. URL spans become tappable through LinkMovementMethod.
            switch (range.kind) {
                case "b": span = new StyleSpan(Typeface.BOLD); break;
                case "i": span = new StyleSpan(Typeface.ITALIC); break;
                case "u": span = new UnderlineSpan(); break;
                case "s": span = new StrikethroughSpan(); break;
                case "code": span = new TypefaceSpan("monospace"); break;
                case "url": span = new URLSpan(range.url); break;
                default: span = new ForegroundColorSpan(colors.muted); break;
            }
            text.setSpan(span, range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView view = ContentStyle.text(activity, colors, "", 16, false);
        view.setText(text);
        view.setTextColor(ink);
        view.setLinkTextColor(ink);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /** Tells the server how far the peer's messages have been read, then clears their notices. */
    private void markRead() {
        // Finds the highest id among the peer's messages not yet marked read. For example, unread
        // peer ids 40 and 42 with readSent 40 send through = 42, and a later apply with nothing
        // newer sends nothing.
        int through = 0;
        for (JSONObject message : policy.messages.values()) {
            if (NativeMailPolicy.sender(message) == peer && !NativeMailPolicy.read(message)) {
                through = Math.max(through, message.optInt("id"));
            }
        }
        if (through <= readSent) return;
        int mine = through;
        // Set before the request, so replies arriving in the meantime do not send the same mark
        // again.
        readSent = through;
        try {
            request(new JSONObject().put("op", "mail-read").put("peer", peer).put("through", mine), null,
                    reply -> {
                        // After the server confirms, notices up to that id are cleared and the
                        // unread badge takes the server's count.
                        NativeNotifications.chatRead(activity, account, peer, mine);
                        host.unread(reply.optInt("unread"));
                    }, error -> readSent = 0);
        } catch (Exception ignored) {
        }
    }

    private void loadOlder() {
        // Needs a known first id as the before cursor. With no messages nothing is loaded.
        if (!alive() || loading || policy.first() <= 0) return;
        load(new JSONObject(Map.of("before", policy.first())), true);
    }

    /**
     * The inbox refreshes its first page; the conversation asks for ids after the last one, unless
     * a load is already running. Both reschedule the next poll for as long as the screen is alive.
     */
    private void poll() {
        if (!alive()) return;
        if (peer <= 0) refreshInbox();
        else if (!loading) load(new JSONObject(Map.of("after", policy.last())), false);
        ui.postDelayed(poll, POLL_MS);
    }

    /**
     * The loading flag greys out the older button and makes poll() skip. Only older-page loads
     * update moreOlder and report errors, so a failed poll stays silent.
     */
    private void load(JSONObject cursor, boolean older) {
        loading = true;
        controls();
        try {
            request(cursor.put("op", "mail-messages").put("peer", peer), null, reply -> {
                loading = false;
                if (older) moreOlder = reply.optBoolean("more");
                apply(reply);
            }, error -> {
                loading = false;
                controls();
                if (older) host.error(message(error));
            });
        } catch (Exception error) {
            // Building the request failed before it was sent, so only the flag is reset.
            loading = false;
        }
    }

    // endregion conversation

    // region send

    private void send() {
        if (!alive() || sending || input == null) return;
        String text = input.getText().toString();
        JSONObject file;
        try {
            // The attachment is read from the store rather than from draftFile, and a store error
            // stops the send with its message.
            file = ChatAttachmentStore.load(account, peer);
        } catch (Exception error) {
            status.setText(message(error));
            return;
        }
        if (text.trim().isEmpty() && file == null) return;
        // Priority and the edit counter are captured now, so sent() can compare them with the
        // composer as it is when the reply arrives.
        boolean important = priority;
        long submitted = edits;
        String fileId = file == null ? "" : file.optString("id");
        // The draft counts as persisted only when what is stored is exactly what is sent.
        boolean persisted = NativeMailDraftReceipt.newer(account, peer, text, fileId) == null;
        sending = true;
        status.setText("");
        controls();
        // The network part runs on Api.IO. From here on, every UI change is posted back to the
        // main thread.
        Api.IO.execute(() -> {
            try {
                // The request id comes from PendingSend, keyed by account and peer and given a
                // fingerprint of the content. The failure text tells the user that a retry uses
                // the same key.
                String nonce = PendingSend.prepare("send:" + account + ":" + peer,
                        NativeMailPolicy.fingerprint(peer, text, important, file));
                JSONObject request = new JSONObject().put("op", "mail-send").put("expectedAccount", account)
                        .put("csrf", host.csrf()).put("recipient", peer).put("body", text).put("priority", important).put("requestId", nonce);
                Map<String, Uri> files = new LinkedHashMap<>();
                if (file != null) {
                    request.put("messageKind", file.optString("messageKind", "text"))
                            .put("durationMs", file.optLong("durationMs")).put("sha256", file.optString("sha256"))
                            .put("name", file.optString("name")).put("mime", file.optString("mime"));
                    files.put("file", ChatAttachmentStore.uri(file));
                }
                // A staged file makes the request carry the "file" part with the metadata above;
                // otherwise a plain request is sent.
                JSONObject result = files.isEmpty() ? Api.request(request) : Api.request(request, files);
                // The reply has to be current and carry a receipt for this nonce, account and
                // peer. Otherwise this plain IOException is thrown, and message() passes its text
                // through because its class is exactly IOException.
                if (!Api.currentResponse(result) || !NativeMailScope.receipt(result, nonce, account, peer)) {
                    throw new IOException("Сервер не підтвердив надсилання. Чернетку збережено.");
                }
                NativeMailDraftReceipt.confirmed(account, peer, nonce, text, fileId, persisted);
                ui.post(() -> sent(result, submitted, text, fileId));
            } catch (Exception error) {
                ui.post(() -> {
                    if (!alive()) return;
                    sending = false;
                    // Server errors show their own text. Other failures get the generic or thrown
                    // text plus the note about retrying.
                    status.setText(error instanceof Api.ServerError ? error.getMessage()
                            : message(error) + " Повторне надсилання використає той самий ключ.");
                    controls();
                });
            }
        });
    }

    private void sent(JSONObject result, long submitted, String text, String fileId) {
        if (!alive()) return;
        sending = false;
        host.state(result);
        String nowFile = draftFile == null ? "" : draftFile.optString("id");
        // The composer is cleared only when nothing was edited while the message was on its way.
        if (NativeMailPolicy.unchanged(submitted, edits, text, input.getText().toString(), fileId, nowFile)) {
            input.setText("");
            priority = false;
            showDraftFile(null);
        } else if (!fileId.isEmpty() && fileId.equals(nowFile)) {
            showDraftFile(null);
        }
        JSONArray list = new JSONArray();
        list.put(result.optJSONObject("message"));
        // The server's message is merged at once, without waiting for the next poll. A null change
        // list leaves the other messages as they are.
        if (policy.merge(NativeMailScope.messages(list, account, peer), null)) render();
        controls();
        ScrollView view = scroller();
        // Scrolls after layout so the new bubble is visible.
        if (view != null) view.post(() -> view.fullScroll(View.FOCUS_DOWN));
    }

    // endregion send

    // region attachments

    private void record(String kind) {
        // The host reports the recording as JSON with uri, kind and durationMs. If the screen has
        // gone, the file is handed to NativeMailCapture.delete instead of being staged.
        host.record(kind, result -> {
            Uri uri = Uri.parse(result.optString("uri"));
            if (!alive()) {
                NativeMailCapture.delete(activity, uri);
                return;
            }
            accept(uri, result.optString("kind", "text"), result.optLong("durationMs"));
        });
    }

    /** Stages a chosen file as the draft attachment of this conversation. */
    void acceptAttachment(Uri uri) {
        accept(uri, "text", 0);
    }

    private void accept(Uri uri, String kind, long durationMs) {
        if (uri == null) return;
        // In inbox mode, or once the screen is gone, the uri is handed to NativeMailCapture.delete
        // and nothing is staged.
        if (!alive() || peer <= 0 || input == null) {
            NativeMailCapture.delete(activity, uri);
            return;
        }
        // A new capture asks before it replaces a file already in the draft. A file chosen with
        // the picker replaces it without asking.
        if (draftFile != null && NativeMailCapture.isCapture(activity, uri)) {
            NativeMailReplacementDialog dialog = new NativeMailReplacementDialog(activity, UiKit.theme(colors.key), uri);
            dialog.setTitle("Замінити вкладення?");
            dialog.setMessage("У чернетці вже є файл. Новий запис замінить його.");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Замінити", (view, which) -> {
                // The dialog is told it handed the uri off before staging begins.
                dialog.handOff();
                stage(uri, kind, durationMs);
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Скасувати", (view, which) -> {});
            host.dialog(dialog);
            ThemeDialogs.show(dialog, colors);
            return;
        }
        stage(uri, kind, durationMs);
    }

    private void stage(Uri uri, String kind, long durationMs) {
        // A new attachment cancels any staging still running, and the old job's results are then
        // ignored by the identity check below.
        if (staging != null) staging.cancel();
        NativeMailStaging mine = new NativeMailStaging(this::alive);
        staging = mine;
        status.setText("Додаю вкладення…");
        // The chat's maxFileSize is passed as the size limit to ChatAttachmentStore.select.
        long limit = chat.optLong("maxFileSize");
        Api.IO.execute(() -> {
            try {
                JSONObject descriptor = ChatAttachmentStore.select(uri, account, peer, limit, mine, kind, durationMs);
                ui.post(() -> {
                    // A result is applied only while the screen is alive and this job is still the
                    // current one.
                    if (!alive() || staging != mine) return;
                    staging = null;
                    status.setText("");
                    showDraftFile(descriptor);
                    controls();
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (!alive() || staging != mine) return;
                    staging = null;
                    status.setText(message(error));
                });
            } finally {
                // The source uri is handed to NativeMailCapture.delete whether staging succeeded
                // or failed.
                NativeMailCapture.delete(activity, uri);
            }
        });
    }

    private void showDraftFile(JSONObject descriptor) {
        // The previous draft view is closed so its player stops before the box is rebuilt. A null
        // descriptor leaves the box empty.
        if (draftView != null) draftView.close();
        draftView = null;
        draftFile = descriptor;
        draftBox.removeAllViews();
        if (descriptor != null) {
            draftView = NativeMailAttachmentView.draft(activity, colors, descriptor);
            draftView.setTag("mail-draft-file");
            draftBox.addView(draftView);
            String id = descriptor.optString("id");
            // The remove button keeps the id of the file it was built for.
            UiKit.add(draftBox, ContentStyle.button(activity, colors, "Прибрати вкладення", false, () -> removeFile(id)));
        }
        controls();
    }

    private void removeFile(String id) {
        if (!alive()) return;
        Api.IO.execute(() -> {
            try {
                ChatAttachmentStore.remove(account, peer, id);
                ui.post(() -> {
                    // The view is cleared only if the same file is still shown, so a file staged
                    // while the removal ran stays in place.
                    if (alive() && draftFile != null && id.equals(draftFile.optString("id"))) showDraftFile(null);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (alive()) status.setText(message(error));
                });
            }
        });
    }

    // endregion attachments

    /** Runs one mail op for this screen's account and hands its reply on only while it is current. */
    void request(JSONObject request, Map<String, Uri> files, Consumer<JSONObject> done, Consumer<Exception> failed) throws Exception {
        request.put("expectedAccount", account).put("csrf", host.csrf());
        Api.IO.execute(() -> {
            try {
                JSONObject reply = files == null ? Api.request(request) : Api.request(request, files);
                ui.post(() -> {
                    if (!alive()) return;
                    if (!Api.currentResponse(reply)) {
                        host.invalidated();
                        return;
                    }
                    // The host sees every current reply first, and alive() is checked again
                    // because that call can end the screen.
                    host.state(reply);
                    if (alive()) done.accept(reply);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    // Failures are reported only while the screen is alive.
                    if (alive()) failed.accept(error);
                });
            }
        });
    }

    static String message(Exception error) {
        // Server errors and the parts' own IOExceptions carry a message for the user; network
        // failures (subclasses of IOException) do not.
        return error instanceof Api.ServerError || error.getClass() == IOException.class && error.getMessage() != null
                ? error.getMessage() : "Немає зв’язку з сервером. Спробуйте ще раз.";
    }

    void pauseForBackground() {
        // Stops attachment players and polling while the app is in the background.
        for (NativeMailAttachmentView view : attachments.values()) view.pauseForBackground();
        if (draftView != null) draftView.pauseForBackground();
        ui.removeCallbacks(poll);
    }

    void foreground() {
        for (NativeMailAttachmentView view : attachments.values()) view.foreground();
        if (draftView != null) draftView.foreground();
        // The pending poll is removed first, so foreground() can never schedule a second one.
        ui.removeCallbacks(poll);
        // Polling resumes for the inbox, or for a conversation that got past the scope check,
        // which is when typing was created.
        if ((peer <= 0 || typing != null) && alive()) ui.postDelayed(poll, POLL_MS);
    }

    /** Leaves the screen: cancels staging, ends typing, stops players and keeps the inbox place. */
    void close() {
        if (closed) return;
        // The inbox place is saved before closed is set, with the scroll offset read from the
        // enclosing ScrollView.
        if (peer <= 0 && rows != null) {
            ScrollView view = scroller();
            NativeMailInboxState.put(account, epoch, new NativeMailInboxState.State(query, unreadOnly, page, hasMore,
                    view == null ? 0 : view.getScrollY(), inboxData));
        }
        closed = true;
        // Drops the poll and every posted reply. Replies already on their way find alive() false
        // in any case.
        ui.removeCallbacksAndMessages(null);
        if (staging != null) staging.cancel();
        if (lease != null) lease.close();
        for (NativeMailAttachmentView view : attachments.values()) view.close();
        if (draftView != null) draftView.close();
    }

    /**
     * Converts dp to pixels for this activity's display.
     */
    private int dp(int value) {
        return UiKit.dp(activity, value);
    }
}
