/*
 * Shows one attachment in a full-screen dialog. A background task asks a Source for the
 * attachment's url, kind and name, then either hands an image url to a zoomable NativeImage or
 * downloads a PDF to a cache file, opens it through a PdfFactory and renders one page at a time
 * into that same view. Work runs on the injected executor, and results come back through a
 * main-looper Handler. Two counters, loadSerial and renderSerial, are bumped by each new load,
 * render and dismissal so that late background results are dropped. A lock guards the open PDF,
 * its descriptor and its temporary file, and release() closes and deletes them together; valid()
 * gates each step and also requires the captured account and session to still be current.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Dialog that shows an attachment as a zoomable photo or a paged PDF.
 */
public final class AttachmentViewer extends Dialog {
    /**
     * Turns an open read-only descriptor into PdfPages; injected through the constructor so a
     * different renderer can stand in for the platform one.
     */
    interface PdfFactory { PdfPages open(ParcelFileDescriptor descriptor) throws Exception; }
    /**
     * Default factory backed by the platform PdfRenderer. The returned PdfPages owns the renderer
     * and closes it in close(), while the descriptor stays with the caller, which closes it
     * separately in release().
     */
    private static final PdfFactory ANDROID_PDF = descriptor -> {
        final PdfRenderer renderer = new PdfRenderer(descriptor);
        return new PdfPages() {
            @Override public int getPageCount() { return renderer.getPageCount(); }
            @Override public Bitmap render(int index) throws Exception {
                Bitmap bitmap = null;
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    // The scale keeps the bitmap within three limits: at most twice the page size,
                    // a longest side of about 1800 pixels, and an area of about 2.4 million
                    // pixels. Example: a 600 by 800 page gives 1800/800 = 2.25 and
                    // sqrt(2400000/480000) ≈ 2.24, so min(2, 2.24) = 2 and the bitmap is 1200 by
                    // 1600.
                    final double scale = Math.min(2, Math.min(1800.0 / Math.max(page.getWidth(), page.getHeight()),
                            Math.sqrt(2400000.0 / ((double) page.getWidth() * page.getHeight()))));
                    // Math.max(1, ...) keeps both sides at least one pixel even for a tiny page,
                    // because createBitmap rejects a zero width or height.
                    bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                            Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap starts transparent, so it is filled white first and
                    // pages without their own background show on white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                } catch (Exception | OutOfMemoryError failure) {
                    if (bitmap != null) bitmap.recycle();
                    throw failure;
                }
            }
            @Override public void close() { renderer.close(); }
        };
    };

    /**
     * Supplies attachment metadata and bytes. describe returns an object that load() reads for
     * url, kind and name, and download writes into target while polling current so it can stop
     * early.
     */
    interface Source {
        JSONObject describe(int id, String resumeUrl, int expectedAccount) throws Exception;
        void download(String url, File target, BooleanSupplier current) throws Exception;
    }
    private static final Source NETWORK = new Source() {
        @Override
        public JSONObject describe(int id, String resumeUrl, int expectedAccount) throws Exception {
            // Resume mode skips the server lookup. The given url must pass ResumeUrl.allowed
            // against a fixed origin, and is then wrapped locally as a PDF description.
            if (resumeUrl != null) {
                if (!ResumeUrl.allowed(resumeUrl, "https://test.attachments.example")) throw new IOException("Непідтримувана адреса PDF-резюме.");
                return new JSONObject().put("url", resumeUrl).put("kind", "pdf").put("name", "PDF-резюме");
            }
            // Otherwise Api is asked for the attachment's info, with the account the viewer was
            // opened for. A missing "attachment" field yields null, which load() turns into an
            // error.
            return Api.request(new JSONObject().put("op", "attachment-info")
                    .put("route", "/?p=profile").put("id", id)
                    .put("expectedAccount", expectedAccount)).optJSONObject("attachment");
        }

        @Override
        public void download(String url, File target, BooleanSupplier current) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a redirecting reply shows up as a non-200 code and is
            // rejected below instead of being fetched from another address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try {
                // Checked before getResponseCode(), which sends the request, so a viewer closed in
                // the meantime never starts the transfer.
                if (!current.getAsBoolean()) throw new IOException("Перегляд закрито.");
                if (connection.getResponseCode() != 200) throw new IOException("Вкладення недоступне. Перевірте сесію.");
                final String type = connection.getContentType();
                // Only the media type before any parameters counts, compared without regard to
                // case. For example "application/PDF; charset=binary" passes, while a missing
                // header fails.
                if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/pdf")) {
                    throw new IOException("Сервер повернув інший формат замість PDF.");
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    final byte[] buffer = new byte[8192];
                    long total = 0;
                    // Each chunk re-checks current, so dismissal or a newer load stops the copy
                    // within one 8 KB read. The running total is tested before the chunk is
                    // written, so the file never holds more than AttachmentTransfer.LIMIT bytes.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        if (!current.getAsBoolean()) throw new IOException("Перегляд закрито.");
                        total += read;
                        if (total > AttachmentTransfer.LIMIT) throw new IOException("PDF перевищує 20 МБ.");
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                // disconnect runs on every path, including the early throws before the body is
                // read.
                connection.disconnect();
            }
        }
    };
    private final Activity activity;
    /**
     * Bound to the main looper; background tasks post every view change through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ThemePalette colors;
    /**
     * account is the user id read from preferences at construction, and owner() compares it with
     * the current preferences and session. id is zero in resume mode.
     */
    private final int id, account;
    private final String resumeUrl;
    private final Source source;
    private final Executor executor;
    private final PdfFactory pdfFactory;
    private final LinearLayout box;
    private final FrameLayout viewport;
    private final LinearLayout navigation;
    private final TextView status, filename, counter;
    private final Button tools, close, save, retry, previous, next;
    private NativeImage picture;
    /**
     * Set once by the dismiss listener and read from worker threads through valid(), hence
     * volatile.
     */
    private volatile boolean closed;
    /**
     * Bumped by each load() and by dismissal. A background load continues, and posts results, only
     * while its captured value still equals this field.
     */
    private volatile int loadSerial;
    /**
     * The same scheme for page renders. It is bumped on the UI thread by load(), render() and
     * dismissal, and render tasks compare it inside the lock.
     */
    private int renderSerial;
    /**
     * Guards pdf, descriptor and temporary, which load tasks, render tasks and release() all touch
     * from worker threads.
     */
    private final Object lock = new Object();
    private PdfPages pdf;
    private ParcelFileDescriptor descriptor;
    /**
     * The downloaded PDF in the cache directory. Once assigned it belongs to release(), which
     * deletes it.
     */
    private File temporary;
    /**
     * current is the zero-based page on screen, and changes only when a rendered bitmap is
     * actually shown.
     */
    private int pageCount, current;
    private AlertDialog jumpDialog, toolsDialog, bookmarksDialog;
    /**
     * Per-document bookmarks and reading position. It stays null for images and until a PDF opens,
     * which keeps the tools menu unavailable then.
     */
    private MediaDocumentState reader;
    private final SessionCoordinator session;
    /**
     * Session epoch captured at construction; a later epoch makes owner() fail, and the viewer
     * stops working.
     */
    private final long epoch;

    /**
     * Builds the whole view tree up front: a header with the name and tools button, a status line,
     * the viewport that will hold a NativeImage, page navigation, and retry, save and close
     * buttons. Nothing loads until open().
     */
    AttachmentViewer(Activity activity, int id, String resumeUrl, int background, int ink, Source source,
                     Executor executor, PdfFactory pdfFactory) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        this.id = id;
        this.resumeUrl = resumeUrl;
        this.source = source;
        this.executor = executor;
        this.pdfFactory = pdfFactory;
        // The theme depends on the user's stored choice, the server theme and the system
        // night-mode flag.
        this.colors = ThemePalette.resolve(Api.prefs.getString("theme", "account"),
                Api.prefs.getString("serverTheme", "light"),
                (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES);
        // Read once; if the stored user id changes later, owner() fails and valid() stops all
        // further work.
        this.account = Api.prefs.getInt("userId", 0);
        this.session = Api.session;
        // Without a session the epoch is zero, but owner() then fails anyway, so open() returns
        // without showing anything.
        this.epoch = session == null ? 0 : session.epoch();
        final int p = UiKit.dp(activity, 12);
        this.viewport = new FrameLayout(activity);
        box = UiKit.column(activity);
        box.setPadding(p, p, p, p);
        box.setBackgroundColor(background);
        this.filename = ContentStyle.text(activity, colors, "Вкладення", 18, true);
        filename.setMaxLines(2);
        filename.setEllipsize(TextUtils.TruncateAt.END);
        final LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(filename, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tools = ContentStyle.button(activity, colors, "⋮", false, this::readerTools);
        tools.setContentDescription("Параметри читання PDF");
        tools.setMinWidth(0);
        tools.setMinimumWidth(0);
        tools.setPadding(0, 0, 0, 0);
        // Stays disabled until a PDF is open and its MediaDocumentState exists.
        tools.setEnabled(false);
        header.addView(tools, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        box.addView(header);
        status = ContentStyle.caption(activity, colors, "");
        status.setTextColor(ink);
        status.setPadding(0, p, 0, p);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        box.addView(status);
        // Zero height with weight 1 lets the viewport take all the space left by the header,
        // status line and buttons.
        box.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
        navigation = new LinearLayout(activity);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        // render() ignores indexes outside 0 to pageCount - 1, so these buttons cannot move past
        // either end even while enabled.
        previous = ContentStyle.button(activity, colors, "‹", false, () -> render(current - 1));
        previous.setContentDescription("Попередня сторінка PDF");
        next = ContentStyle.button(activity, colors, "›", false, () -> render(current + 1));
        next.setContentDescription("Наступна сторінка PDF");
        for (Button button : new Button[]{previous, next}) {
            button.setMinWidth(0);
            button.setMinimumWidth(UiKit.dp(activity, 48));
            button.setPadding(0, 0, 0, 0);
            button.setTooltipText(button.getContentDescription());
        }
        counter = ContentStyle.text(activity, colors, "", 14, true);
        counter.setGravity(Gravity.CENTER);
        counter.setMinimumHeight(UiKit.dp(activity, 48));
        counter.setFocusable(true);
        counter.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Tapping the counter opens the page picker. pageControls() sets this listener again, and
        // a failed render swaps it for a retry.
        counter.setOnClickListener(ignored -> jump());
        // Announce the page counter as a button to accessibility services.
        counter.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View v,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName(Button.class.getName());
            }
        });
        navigation.addView(previous, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        navigation.addView(counter, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(next, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        navigation.setVisibility(View.GONE);
        box.addView(navigation);
        // At first retry reruns the whole load(); image mode later rebinds it to reload only the
        // photo.
        retry = ContentStyle.button(activity, colors, "Повторити", false, this::load);
        box.addView(retry);
        save = ContentStyle.button(activity, colors, "Зберегти файл…", true, () -> {
            // Export goes through MainActivity by attachment id. That is why the button is added
            // only when no resume url was given.
            if (valid() && activity instanceof MainActivity) ((MainActivity) activity).exportAttachment(id);
        });
        save.setEnabled(false);
        if (resumeUrl == null) box.addView(save);
        close = ContentStyle.button(activity, colors, "Закрити", false, this::dismiss);
        box.addView(close);
        setContentView(box);
        // Dismissal first bumps all serials so that any running task sees itself as stale. It then
        // closes the child dialogs, stops an image load and hands release() to the executor, so
        // closing the PDF and deleting the file happen off the main thread under the lock.
        setOnDismissListener(dialog -> {
            closed = true; renderSerial++; loadSerial++;
            if (jumpDialog != null) jumpDialog.dismiss();
            if (toolsDialog != null) toolsDialog.dismiss();
            if (bookmarksDialog != null) bookmarksDialog.dismiss();
            if (picture != null) picture.cancelLoad();
            box.removeAllViews();
            executor.execute(this::release);
        });
    }

    /**
     * Viewer for a numbered attachment fetched over the network.
     */
    public AttachmentViewer(Activity activity, int id, int background, int ink) {
        this(activity, id, null, background, ink, NETWORK, Api.IO);
    }

    /**
     * Viewer for a resume PDF at a given url; id stays zero, so no save button is added.
     */
    public AttachmentViewer(Activity activity, String resumeUrl, int background, int ink) {
        this(activity, 0, resumeUrl, background, ink, NETWORK, Api.IO);
    }

    /** Constructor with an injectable source and executor, using the platform PDF renderer. */
    AttachmentViewer(Activity activity, int id, String resumeUrl, int background, int ink, Source source, Executor executor) {
        this(activity, id, resumeUrl, background, ink, source, executor, ANDROID_PDF);
    }

    /**
     * Clears whatever is shown: stops a pending image load, removes the view and hides page
     * navigation. Callers then assign a new picture or null.
     */
    private void replacePicture() {
        if (picture != null) picture.cancelLoad();
        viewport.removeAllViews();
        navigation.setVisibility(View.GONE);
    }

    void readerTools() {
        // Shown only for an open PDF with a reader state, and never twice at once. The third label
        // is fixed by whether the current page was bookmarked when the menu opened.
        if (!valid() || picture == null || pageCount < 1 || reader == null
                || toolsDialog != null && toolsDialog.isShowing()) return;
        final String[] options = {
                "За шириною сторінки",
                "Сторінка повністю",
                reader.marked(current) ? "Прибрати закладку цієї сторінки" : "Закладка цієї сторінки",
                "Мої закладки"};
        toolsDialog = ThemeDialogs.builder(activity, colors).setTitle("Читання PDF")
                .setItems(options, (dialog, which) -> {
                    if (!valid() || reader == null || picture == null) return;
                    // Option indexes follow the array order: 0 fits the width, 1 shows the whole
                    // page at zoom 1, 2 toggles the bookmark of the current page, and any other
                    // index opens the list.
                    if (which == 0) {
                        picture.fitWidth();
                        status.setText("PDF · за шириною, пересувайте сторінку пальцем");
                    } else if (which == 1) {
                        picture.setZoom(1);
                        status.setText("PDF · сторінка повністю");
                    } else if (which == 2) {
                        toggleBookmark(current);
                    } else {
                        bookmarks();
                    }
                })
                .setNegativeButton("Закрити", null).create();
        toolsDialog.show();
    }

    void toggleBookmark(int page) {
        if (!valid() || reader == null) return;
        // toggle() reports whether the change was stored. On success, marked() tells which way it
        // went, and pages are shown one-based, so page 0 is reported as page 1.
        status.setText(reader.toggle(page)
                ? (reader.marked(page) ? "Закладку сторінки " + (page + 1) + " збережено на телефоні."
                    : "Закладку сторінки " + (page + 1) + " прибрано.")
                : "Не вдалося зберегти закладку. Максимум — 32 сторінки.");
    }

    /**
     * Builds a fresh list each time. An empty state shows a hint, and each row can open or remove
     * its bookmark.
     */
    void bookmarks() {
        if (!valid() || reader == null || bookmarksDialog != null && bookmarksDialog.isShowing()) return;
        final LinearLayout list = UiKit.column(activity);
        final int[] pages = reader.bookmarks();
        if (pages.length == 0) list.addView(ContentStyle.text(activity, colors,
                "Закладок ще немає. Додайте їх у параметрах читання PDF.", 15, false));
        for (final int page : pages) {
            final LinearLayout row = new LinearLayout(activity);
            row.addView(ContentStyle.button(activity, colors, "Сторінка " + (page + 1), false, () -> {
                if (!valid()) return;
                bookmarksDialog.dismiss();
                // The bookmark list is dismissed before the chosen zero-based page is requested.
                render(page);
            }), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(ContentStyle.button(activity, colors, "Прибрати", false, () -> {
                // Re-checks marked() so a second tap on a stale row cannot toggle the bookmark
                // back on. The dialog is then rebuilt so the list shows the change.
                if (!valid() || reader == null || !reader.marked(page)) return;
                toggleBookmark(page);
                bookmarksDialog.dismiss();
                bookmarks();
            }));
            list.addView(row);
        }
        final ScrollView wrap = new ScrollView(activity);
        wrap.addView(list);
        bookmarksDialog = ThemeDialogs.builder(activity, colors).setTitle("Закладки PDF").setView(wrap)
                .setNegativeButton("Закрити", null).create();
        bookmarksDialog.show();
    }

    void jump() {
        // The picker is offered only for two or more pages. It receives valid as its guard and
        // render as the callback for the chosen zero-based page.
        if (!valid() || pageCount < 2 || jumpDialog != null && jumpDialog.isShowing()) return;
        jumpDialog = MediaIndexPicker.show(activity, colors, "Перейти до сторінки PDF",
                current, pageCount, this::valid, this::render);
    }

    private void pageControls() {
        // Restores the jump action that a failed render replaced. Arrows are enabled only where a
        // neighbour exists: with 5 pages and current 4, next is disabled.
        counter.setOnClickListener(ignored -> jump());
        previous.setEnabled(current > 0);
        next.setEnabled(current + 1 < pageCount);
        counter.setText("Сторінка " + (current + 1) + " / " + pageCount);
        counter.setContentDescription("Сторінка " + (current + 1) + " з " + pageCount
                + (pageCount > 1 ? ". Перейти за номером" : ""));
        counter.setClickable(pageCount > 1);
    }

    /** Deletes leftover temporary attachment files from the cache directory. */
    static void clearPreviousFiles(Context context) {
        // Matches the prefix that load() passes to createTempFile. listFiles returns null if the
        // directory cannot be read, and subdirectories are skipped.
        final File[] old = context.getCacheDir().listFiles((directory, name) -> name.startsWith("native-attachment-"));
        if (old == null) return;
        for (File file : old) if (file.isFile()) file.delete();
    }

    /**
     * Starts a fresh load. It bumps loadSerial to invalidate older loads and renderSerial to drop
     * renders in flight, resets the view state and runs the fetch on the executor. Without a valid
     * owner it only shows a sign-in prompt.
     */
    private void load() {
        filename.setText("Вкладення");
        filename.setContentDescription("Вкладення");
        if (!valid()) {
            status.setText("Спочатку увійдіть до акаунта.");
            retry.setEnabled(false);
            return;
        }
        final int serial = ++loadSerial;
        renderSerial++;
        replacePicture();
        picture = null;
        pageCount = current = 0;
        reader = null;
        tools.setEnabled(false);
        counter.setText("");
        status.setText("Перевіряю доступ до вкладення…");
        retry.setText("Повторити");
        retry.setOnClickListener(ignored -> load());
        retry.setVisibility(View.VISIBLE);
        // Retry stays disabled while this attempt runs; the failure path turns it back on.
        retry.setEnabled(false);
        save.setEnabled(false);
        final Runnable work = () -> {
            File file = null;
            try {
                if (!valid() || serial != loadSerial) return;
                // Any earlier document is released under the lock, and only if no newer load has
                // begun, so this task cannot close a PDF that a newer load just opened.
                synchronized (lock) {
                    if (serial != loadSerial) return;
                    release();
                }
                JSONObject attachment = source.describe(id, resumeUrl, account);
                if (attachment == null) throw new IOException("Не вдалося отримати дані вкладення. Оновіть сторінку та спробуйте ще раз.");
                final String url = attachment.getString("url");
                final String kind = attachment.optString("kind");
                final String name = attachment.optString("name", "Вкладення");
                // The url must pass both Api.internal and RichMessage.safeUrl before anything is
                // fetched or shown.
                if (!Api.internal(url) || !RichMessage.safeUrl(url)) throw new IOException("Непідтримувана адреса вкладення.");
                ui.post(() -> {
                    if (!valid() || serial != loadSerial) return;
                    filename.setText(name);
                    filename.setContentDescription(name);
                    save.setEnabled(true);
                });
                // Images need no file here: NativeImage loads the url itself, and release() drops
                // any PDF left over from before.
                if (kind.equals("image")) {
                    release();
                    ui.post(() -> {
                        if (!valid() || serial != loadSerial) return;
                        replacePicture();
                        status.setText("Фото · масштаб двома пальцями");
                        picture = new NativeImage(activity, false);
                        picture.palette(colors);
                        picture.enableZoom();
                        picture.setPhotoDescription(name);
                        retry.setText("Повторити завантаження фото");
                        retry.setOnClickListener(ignored -> {
                            if (valid() && picture != null && !picture.isLoading()) picture.retryLoad(url);
                        });
                        // Retry follows the image's own state and is enabled only while no load is
                        // running.
                        picture.setLoadListener(loaded -> { if (valid()) retry.setEnabled(!loaded.isLoading()); });
                        picture.load(url);
                        viewport.addView(picture, new FrameLayout.LayoutParams(-1, -1));
                    });
                    return;
                }
                if (!kind.equals("pdf")) throw new IOException("Цей формат можна зберегти на телефон. Нативний перегляд не підтримується.");
                // The prefix matches the one clearPreviousFiles removes.
                file = File.createTempFile("native-attachment-", ".pdf", activity.getCacheDir());
                // The supplier lets download() abort as soon as the viewer closes or another load
                // starts.
                source.download(url, file, () -> valid() && serial == loadSerial);
                if (valid() && serial == loadSerial) {
                    // The digest is handed to MediaDocumentState with the account, id and url, and
                    // the digest step also stops once the load goes stale.
                    final String document = MediaDocumentState.digest(file, () -> valid() && serial == loadSerial);
                    final int count;
                    synchronized (lock) {
                        // Staleness is checked again inside the lock, so a dismissal or newer load
                        // that happens after the digest deletes the file instead of opening it.
                        if (!valid() || serial != loadSerial) {
                            file.delete();
                            return;
                        }
                        release();
                        temporary = file;
                        // The file is now owned by release().
                        file = null;
                        // The file is owned before the descriptor and renderer are opened. If
                        // either open or the page count fails, release() in the catch closes what
                        // exists and deletes the file.
                        descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                        try { pdf = pdfFactory.open(descriptor); }
                        catch (Exception failure) {
                            throw new IOException("PDF пошкоджений або захищений паролем.", failure);
                        }
                        count = pdf.getPageCount();
                        // A document with zero pages counts as an error, and the catch below
                        // releases it.
                        if (count == 0) throw new IOException("PDF не містить сторінок.");
                    }
                    final MediaDocumentState restored = new MediaDocumentState(account, id, resumeUrl, document, count);
                    ui.post(() -> {
                        if (!valid() || serial != loadSerial) return;
                        replacePicture();
                        reader = restored;
                        tools.setEnabled(true);
                        pageCount = count;
                        filename.setText(name);
                        status.setText("PDF · масштаб двома пальцями");
                        retry.setVisibility(View.GONE);
                        navigation.setVisibility(View.VISIBLE);
                        picture = new NativeImage(activity, false);
                        picture.palette(colors);
                        picture.enableZoom();
                        picture.setPhotoDescription(name);
                        viewport.addView(picture, new FrameLayout.LayoutParams(-1, -1));
                        // Opens the page the reader state returns; render() ignores it if it is
                        // out of range.
                        render(restored.page());
                    });
                    return;
                }
                // Reached only when the load went stale during download or the digest, so the
                // unused file is deleted.
                file.delete();
            } catch (Exception | OutOfMemoryError failure) {
                if (file != null) file.delete();
                synchronized (lock) { if (serial == loadSerial) release(); }
                // Out of memory gets a fixed message. Other failures show their own message, or a
                // generic one when it is null.
                final String message = failure instanceof OutOfMemoryError
                        ? "Недостатньо пам’яті для PDF."
                        : failure.getMessage();
                final String displayed = message;
                ui.post(() -> {
                    if (!valid() || serial != loadSerial) return;
                    status.setText(displayed == null
                            ? "Не вдалося відкрити вкладення."
                            : displayed);
                    retry.setEnabled(true);
                });
            }
        };
        // If the executor refuses the task, the error shows at once on the calling thread, with
        // retry enabled.
        try { executor.execute(work); }
        catch (RuntimeException failure) {
            if (valid()) {
                status.setText("Не вдалося відкрити вкладення.");
                retry.setVisibility(View.VISIBLE);
                retry.setEnabled(true);
            }
        }
    }

    /** Dismisses the viewer when the signed-in account no longer owns it. */
    public void checkAccount() {
        if (!owner()) dismiss();
    }

    private boolean owner() {
        // Requires a live session and a positive account, the stored user id still equal to the
        // captured one, the signed-in flag set, and Api.session still the same object. The
        // session's account and epoch must also match, so a sign-out, account switch or new epoch
        // makes it fail.
        return session != null && account > 0 && Api.prefs != null
                && account == Api.prefs.getInt("userId", 0)
                && Api.prefs.getBoolean("signedIn", false) && session == Api.session
                && (session == null || (account == session.account() && epoch == session.epoch()));
    }

    /**
     * Closes the renderer before its descriptor and deletes the file last. Each field is cleared
     * before it is closed, so a second call does nothing, and close errors are ignored. It takes
     * the lock, so any thread may call it.
     */
    private void release() {
        synchronized (lock) {
            final PdfPages pdf = this.pdf;
            if (pdf != null) { this.pdf = null; try { pdf.close(); } catch (RuntimeException ignored) { } }
            final ParcelFileDescriptor descriptor = this.descriptor;
            if (descriptor != null) { this.descriptor = null; try { descriptor.close(); } catch (Exception ignored) { } }
            final File temporary = this.temporary;
            if (temporary != null) { this.temporary = null; try { temporary.delete(); } catch (RuntimeException ignored) { } }
        }
    }

    /**
     * Requests one page. It bumps renderSerial so an earlier pending render is dropped, disables
     * the arrows, shows a loading text and renders on the executor. The view and current change
     * only if the bitmap arrives while it is still the newest request.
     */
    private void render(int index) {
        if (!valid() || index < 0 || index >= pageCount) return;
        final int serial = ++renderSerial;
        previous.setEnabled(false);
        next.setEnabled(false);
        counter.setText("Завантаження сторінки…");
        final Runnable work = () -> {
            Bitmap bitmap = null;
            try {
                synchronized (lock) {
                    // pdf is already null if a newer load or a dismissal released it.
                    if (!valid() || serial != renderSerial || pdf == null) return;
                    // Rendering inside the lock keeps release() from closing the renderer in the
                    // middle of a page.
                    bitmap = pdf.render(index);
                    if (bitmap == null) throw new IOException("Не вдалося показати сторінку PDF.");
                }
                final Bitmap ready = bitmap;
                ui.post(() -> {
                    // A stale bitmap is recycled instead of shown, so only the latest request's
                    // pixels are kept.
                    if (!valid() || serial != renderSerial) {
                        ready.recycle();
                        return;
                    }
                    current = index;
                    picture.showBitmap(ready);
                    picture.setPhotoDescription(filename.getText() + ". Сторінка "
                            + (current + 1) + " з " + pageCount);
                    pageControls();
                    // remember() stores the reading position; a failure only changes the status
                    // text.
                    status.setText(reader == null || reader.remember(current)
                            ? "PDF · масштаб двома пальцями"
                            : "PDF · не вдалося зберегти місце читання на телефоні.");
                });
            } catch (Exception | OutOfMemoryError failure) {
                if (bitmap != null) bitmap.recycle();
                ui.post(() -> {
                    if (!valid() || serial != renderSerial) return;
                    status.setText("Не вдалося показати сторінку PDF. Натисніть номер, щоб вибрати сторінку, або повторіть спробу.");
                    counter.setText("Повторити сторінку " + (index + 1));
                    counter.setContentDescription(counter.getText());
                    // The counter becomes a one-shot retry for the failed index; its listener
                    // restores the jump action before rendering again.
                    counter.setOnClickListener(ignored -> {
                        counter.setOnClickListener(ignored2 -> jump());
                        render(index);
                    });
                    // The arrows follow the page still on screen, since current did not change.
                    previous.setEnabled(current > 0);
                    next.setEnabled(current + 1 < pageCount);
                });
            }
        };
        // A refused task reports the failure at once and enables retry.
        try { executor.execute(work); }
        catch (RuntimeException failure) {
            if (valid()) {
                status.setText("Не вдалося відкрити вкладення.");
                retry.setVisibility(View.VISIBLE);
                retry.setEnabled(true);
            }
        }
    }

    /**
     * Checked before almost every step and in every posted callback: the activity must be alive,
     * this dialog shown and not dismissed, and owner() must hold.
     */
    private boolean valid() { return activity != null && !activity.isFinishing() && !closed
            && isShowing() && !activity.isDestroyed() && owner(); }

    public void open() {
        // Does nothing if the activity is gone, the viewer was dismissed, or the account check
        // fails. The dialog is shown before load() because valid() requires isShowing().
        if (activity == null || activity.isFinishing() || closed || activity.isDestroyed() || !owner()) return;
        ThemeDialogs.show(this, colors);
        // The window is sized to fill the screen in both directions.
        if (getWindow() != null) getWindow().setLayout(-1, -1);
        load();
    }

    /** Page access to an opened PDF document. */
    interface PdfPages {
        int getPageCount();
        /**
         * Returns a new bitmap for the zero-based index, which the caller owns and recycles.
         * close() releases the document.
         */
        Bitmap render(int index) throws Exception;
        void close();
    }
}
