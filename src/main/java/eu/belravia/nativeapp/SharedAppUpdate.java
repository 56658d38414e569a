/*
 * Runs an in-app self-update cycle driven by a repeating tick posted to the main thread. Each tick
 * decides whether to fetch the release manifest, download and hash-check the APK, or show an
 * install prompt. Network and file work run on a single-thread executor and report back through
 * post, which drops any result whose generation number is no longer current, so cancelling or
 * starting new work makes older results inert. The host calls resume to start ticking, pause when
 * leaving the foreground and close at the end, and every install step first asks the host through
 * withSafeWork whether pending user work allows it.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Automatic self updater: checks a release manifest, downloads and verifies the APK, then offers installation. */
public final class SharedAppUpdate {
    /**
     * Callbacks supplied by the screen: canPrompt gates every dialog and tick action, and
     * checkWork must report through the callback, on any thread, whether unsaved work allows
     * installing; a non-true answer, or any answer after 2 seconds, counts as not allowed.
     */
    public interface Host {
        boolean canPrompt();
        void checkWork(ValueCallback<Boolean> callback);
    }

    /**
     * 24 hours in milliseconds; after the user declines, cancels or launches an install, that
     * version's deferral ends at the current time plus this interval.
     */
    private static final long REMIND_INTERVAL = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final Host host;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Decides when the next automatic check is due; it is told about screen entry, account
     * verification and the start and end of each check.
     */
    private final SharedUpdateSchedule cadence = new SharedUpdateSchedule();
    /**
     * Kept as one Runnable instance so removeCallbacks in schedule and pause can find and remove
     * the pending tick; a fresh method reference would not match it.
     */
    private final Runnable tick = this::tick;
    /**
     * Volatile because worker threads read it in checkTicket and verify to stop early after close.
     */
    private volatile boolean closed;
    private boolean resumed;
    /**
     * Counter of host work checks; bumping it makes any callback from an older check ignore its
     * answer.
     */
    private int workCheckRequest;
    private boolean workCheckPending;
    /**
     * Volatile because the worker sets it while opening a request and cancelWork on the main
     * thread reads and disconnects it to break a blocking read.
     */
    private volatile HttpsURLConnection connection;
    private Future<?> task;
    /**
     * Bumped by each check, download, verification and cancel; worker code and posted results
     * carry the number they started with and are dropped once it differs.
     */
    private volatile int generation;
    /**
     * True while a worker task owns the update flow; check, download and prompts refuse to start
     * while it is set.
     */
    private boolean busy;
    /**
     * Whether the current flow was started from checkNow; it is passed on so messages, toasts and
     * the deferral check treat the flow as user-initiated.
     */
    private boolean manualPending;
    private boolean checking;
    /**
     * A newer release parsed from the manifest but not yet downloaded; null otherwise.
     */
    private Release available;
    /**
     * Together with readyFile, the downloaded and verified release awaiting installation; both are
     * set and cleared together.
     */
    private Release ready;
    /**
     * Set just before opening the system install-permission screen so the next tick after
     * returning rechecks the permission instead of running the normal flow.
     */
    private boolean waitingPermission;
    private File readyFile;
    private AlertDialog dialog;
    /**
     * Reported through snapshot; values include idle, checking, available, current, downloading,
     * ready, waiting-work, deferred, installing and error.
     */
    private String state = "idle";
    private long latestVersion;
    private String latestName = "";

    /**
     * One manifest entry; fields are final and set once by parse.
     */
    private static final class Release {
        final long version;
        final String name;
        final String url;
        final String sha;
        final long bytes;
        final String notes;
        Release(long version, String name, String url, String sha, long bytes, String notes) {
            this.version = version; this.name = name; this.url = url; this.sha = sha; this.bytes = bytes; this.notes = notes;
        }
        /**
         * Fails with an exception on any missing string field, on non-integer numbers, or when
         * SharedUpdatePolicy.validate throws; callers in check treat any exception as a failed
         * check.
         */
        static Release parse(String text) throws Exception {
            JSONObject json = new JSONObject(text);
            Object versionCode = json.get("versionCode");
            Object rawBytes = json.get("bytes");
            // JSON numbers such as 12.0 parse as Double, so requiring Integer or Long rejects
            // fractional or string values that a plain getLong would silently coerce.
            if (!(versionCode instanceof Integer || versionCode instanceof Long)
                || !(rawBytes instanceof Integer || rawBytes instanceof Long)) {
                throw new IOException("Invalid numeric metadata");
            }
            String name = json.getString("versionName");
            String pkg = json.getString("packageName");
            String url = json.getString("url");
            String sha = json.getString("sha256");
            long version = ((Number) versionCode).longValue();
            long bytes = ((Number) rawBytes).longValue();
            SharedUpdatePolicy.validate(version, name, pkg, url, sha, bytes);
            // Removes control characters except newline and tab, then caps at 1200 characters, so
            // 1500 characters of notes show only the first 1200 in the install dialog.
            String notes = json.optString("notes", "").replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
            if (notes.length() > 1200) notes = notes.substring(0, 1200);
            return new Release(version, name, url, sha, bytes, notes);
        }
    }

    /**
     * Only reads preferences; nothing is scheduled until resume is called.
     */
    public SharedAppUpdate(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.prefs = activity.getSharedPreferences("shared-app-update", Context.MODE_PRIVATE);
    }

    /**
     * Marks the screen as foreground, tells the cadence whether a check is still running, and
     * posts the first tick 1.8 seconds later.
     */
    public void resume() {
        if (closed) return;
        resumed = true;
        cadence.entered(checking);
        schedule(1_800);
    }

    /**
     * Passes the account revision to the cadence, which may make a check due, and reschedules the
     * tick so the new timing is picked up.
     */
    public void verifiedAccount(long accountRevision) {
        if (closed) return;
        cadence.verifiedAccount(accountRevision, checking);
        schedule(1_800);
    }

    /**
     * checkedAt stays 0 until a check succeeds, and the version fields are empty and 0 unless the
     * last check found a newer release; exceptions from put are swallowed, so the object may be
     * partly filled.
     */
    public JSONObject snapshot() {
        JSONObject value = new JSONObject();
        try {
            value.put("state", state)
                .put("automatic", true)
                .put("checkedAt", prefs.getLong("checked", 0))
                .put("availableVersion", latestName)
                .put("availableVersionCode", latestVersion);
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Stops ticking and voids any pending work check; running worker tasks continue, and their
     * results still apply through post if the generation is unchanged.
     */
    public void pause() {
        resumed = false;
        invalidateWorkCheck();
        main.removeCallbacks(tick);
    }

    /**
     * closed is set first so workers stop at their next checkTicket; cancelWork then bumps the
     * generation and disconnects, pending posts are removed, the dialog goes away and the executor
     * is interrupted. Every public entry point returns early afterwards.
     */
    public void close() {
        closed = true;
        resumed = false;
        cancelWork();
        main.removeCallbacksAndMessages(null);
        dismiss();
        worker.shutdownNow();
    }

    /**
     * User-started check: refused while prompting is blocked or work is in flight, reopens the
     * prompt when a verified file is already waiting, and otherwise starts a manual check.
     */
    public void checkNow() {
        if (closed) return;
        if (!canPrompt()) {
            toast("Перевірте оновлення після завершення дзвінка.");
            return;
        }
        if (busy || workCheckPending) {
            toast("Оновлення вже перевіряється або завантажується.");
            return;
        }
        // A manual check with an already downloaded and verified release reopens the install prompt.
        if (ready != null && readyFile != null) {
            manualPending = true;
            offerInstall();
            return;
        }
        dismiss();
        toast("Перевіряю оновлення…");
        check(true);
    }

    /**
     * True only while not closed, resumed, the activity is alive and the host allows prompts;
     * nearly every step rechecks it because any of these can change between posts.
     */
    private boolean canPrompt() {
        return !closed && resumed && !activity.isFinishing()
            && !activity.isDestroyed()
            && host.canPrompt();
    }

    /**
     * Bumping the counter and clearing the flag together makes an outstanding host answer fail the
     * request comparison in withSafeWork.
     */
    private void invalidateWorkCheck() {
        workCheckRequest++;
        workCheckPending = false;
    }

    /**
     * Runs action on the main thread only after the host reports that pending work allows
     * installing and nothing changed meanwhile; otherwise it retries through the tick 3 seconds
     * later.
     */
    private void withSafeWork(Runnable action, boolean userInitiated) {
        if (!canPrompt() || ready == null || readyFile == null) {
            schedule(3_000);
            return;
        }
        // Only one host check may be outstanding; a second request while one is pending is dropped
        // and the tick retries later.
        if (workCheckPending) return;
        // Snapshots the request number, generation, ready release and file so the answer is
        // applied only if none of them changed while waiting.
        final int request = ++workCheckRequest;
        final int expectedGeneration = generation;
        final Release expectedRelease = ready;
        final File expectedFile = readyFile;
        final long deadline = SystemClock.elapsedRealtime() + 2_000;
        workCheckPending = true;
        // May be called twice, by the host and by the 2-second timeout; the first call clears
        // workCheckPending, so the second returns at the request check.
        final ValueCallback<Boolean> callback = value -> {
            Runnable finish = () -> {
                if (!workCheckPending || request != workCheckRequest) return;
                workCheckPending = false;
                if (closed || expectedGeneration != generation || expectedRelease != ready
                    || expectedFile != readyFile || !canPrompt()) {
                    schedule(3_000);
                    return;
                }
                // A true answer that arrives after the 2-second deadline is still treated as
                // unsafe, so a slow host cannot approve a stale state.
                if (!Boolean.TRUE.equals(value) || SystemClock.elapsedRealtime() > deadline) {
                    state = "waiting-work";
                    if (userInitiated) {
                        toast("Збережіть зміни та надішліть чернетки перед встановленням оновлення. Дзвінок і записи також мають бути завершені.");
                    }
                    manualPending = false;
                    schedule(3_000);
                    return;
                }
                action.run();
            };
            // The host may answer on any thread, so the finishing step is moved to the main thread
            // where the shared fields are changed.
            if (Looper.myLooper() == Looper.getMainLooper()) finish.run();
            else main.post(finish);
        };
        // If the host never responds, block privileged actions and retry later rather
        // than treating an unknown work state as "safe".
        main.postDelayed(() -> callback.onReceiveValue(false), 2_000);
        try {
            host.checkWork(callback);
        } catch (RuntimeException ignored) {
            // A host that throws is treated like one that answered false.
            callback.onReceiveValue(false);
        }
    }

    /**
     * Keeps at most one tick pending; nothing is posted while paused or closed, so resume is what
     * restarts the loop.
     */
    private void schedule(long delayMillis) {
        main.removeCallbacks(tick);
        if (!closed && resumed) main.postDelayed(tick, delayMillis);
    }

    /**
     * Checks in order: prompting allowed, no work or dialog in progress, a return from the
     * permission screen, a ready file to offer, then the cadence for a due check or a pending
     * release.
     */
    private void tick() {
        if (closed || !resumed) return;
        if (!canPrompt()) {
            dismiss();
            schedule(3_000);
            return;
        }
        if (busy || workCheckPending || dialog != null) {
            schedule(3_000);
            return;
        }
        if (waitingPermission) {
            waitingPermission = false;
            // The user returned from settings; if the permission was granted the install
            // continues, otherwise the ready release is deferred.
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                verifyAndInstall();
            } else {
                deferReady();
                toast("Дозвіл не надано. Оновлення можна встановити пізніше в налаштуваннях застосунку.");
            }
            return;
        }
        if (ready != null) {
            offerInstall();
            return;
        }
        // Zero means a check is due now; a non-zero delay with a pending release downloads it
        // first, otherwise the tick sleeps for that delay.
        long delay = cadence.delay(SystemClock.elapsedRealtime());
        if (delay == 0) {
            check(false);
        } else if (available != null) {
            prepareAvailable(manualPending);
        } else {
            schedule(delay);
        }
    }

    /**
     * Starts a manifest check on the worker; on success the main thread records the result and,
     * for a newer release, moves on to download.
     */
    private void check(boolean manual) {
        if (closed || busy) return;
        busy = true;
        checking = true;
        state = "checking";
        manualPending = manual;
        // A new generation makes any earlier worker result be dropped when it posts back.
        final int requestGeneration = ++generation;
        cadence.started(SystemClock.elapsedRealtime());
        // Stores the attempt time even if the check fails; checked is written only after a
        // successful check.
        prefs.edit().putLong("attempted", System.currentTimeMillis()).apply();
        task = worker.submit(() -> {
            try {
                byte[] body = fetchManifest(requestGeneration);
                Release release = Release.parse(new String(body, StandardCharsets.UTF_8));
                PackageInfo current = activity.getPackageManager().getPackageInfo(
                    "eu.belravia.nativeapp", 0);
                // Compares against the installed package's version code; the installed app's
                // package info is read on the worker before posting.
                final boolean newer = SharedUpdatePolicy.newer(release.version, version(current));
                post(requestGeneration, () -> {
                    busy = false;
                    checking = false;
                    cadence.completed(SystemClock.elapsedRealtime(), true);
                    prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                    // The version fields shown by snapshot are cleared when the manifest release
                    // is not newer.
                    latestName = newer ? release.name : "";
                    latestVersion = newer ? release.version : 0;
                    state = newer
                        ? "available"
                        : "current";
                    if (!newer) {
                        available = null;
                        if (manual && canPrompt()) message("Оновлення застосунку", "У вас актуальна версія. Перевірка виконується автоматично при вході. Нові версії завантажуються автоматично; встановлення підтверджуєте в Android.");
                        schedule(3_000);
                        return;
                    }
                    available = release;
                    prepareAvailable(manual);
                    schedule(3_000);
                });
            } catch (Exception e) {
                // Any exception, including Cancelled from checkTicket, ends in fail, which drops
                // itself when the generation has since moved on.
                fail(requestGeneration, manual, "Не вдалося перевірити оновлення. Спробуйте пізніше.");
            }
        });
    }

    /**
     * Downloads the pending release unless SharedUpdateSchedule.deferred reports it as deferred
     * for the stored version and time, with manual passed along.
     */
    private void prepareAvailable(boolean manual) {
        if (available == null || busy || dialog != null) return;
        if (!canPrompt()) {
            schedule(3_000);
            return;
        }
        // The deferral preferences hold one version and one end time in epoch milliseconds, both
        // written by deferRelease and installVerified.
        if (SharedUpdateSchedule.deferred(available.version,
            prefs.getLong("deferredVersion", 0),
            prefs.getLong("deferredUntil", 0),
            System.currentTimeMillis(), manual)) {
            // Drop the deferred release instead of keeping the manifest in memory;
            // the next version check is scheduled instead.
            available = null;
            state = "deferred";
            schedule(cadence.delay(SystemClock.elapsedRealtime()));
            return;
        }
        // Clears available before downloading so a failed download does not restart in a loop; the
        // release returns only through a later check.
        Release release = available;
        available = null;
        download(release, manual);
    }

    /**
     * Downloads into a temporary file, verifies it, renames it to a name tied to version and hash,
     * then marks it ready; a manual download shows a cancellable progress dialog.
     */
    private void download(Release release, boolean manual) {
        if (closed || busy || !canPrompt()) {
            // When the download cannot start now, the release is put back in available so a later
            // tick retries it.
            available = release;
            schedule(3_000);
            return;
        }
        busy = true;
        state = "downloading";
        final int requestGeneration = ++generation;
        // One-element array so the worker lambda can capture the progress bar, which stays null
        // for automatic downloads.
        final ProgressBar[] progressRef = new ProgressBar[1];
        if (manual) {
            ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
            progressRef[0] = progress;
            progress.setMax(100);
            progress.setPadding(40, 20, 40, 20);
            dialog = new AlertDialog.Builder(activity).setTitle("Завантаження оновлення")
                .setMessage("Версія " + release.name).setView(progress)
                .setNegativeButton("Скасувати", (d, w) -> {
                    // cancelWork bumps the generation, so the running download fails at its next
                    // checkTicket and its posted results are dropped; the release is then
                    // deferred.
                    cancelWork(); dialog = null; deferRelease(release);
                }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(d -> { cancelWork(); dialog = null; deferRelease(release); });
            dialog.show();
        }
        task = worker.submit(() -> {
            File temp = null;
            try {
                File dir = new File(activity.getCacheDir(), "app-updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No update directory");
                cleanupOld(dir);
                // Name includes version and expected hash, so a cached file is reused only for the
                // same manifest entry.
                File verified = new File(dir, "update-" + release.version + "-" + release.sha + ".apk");
                // A cached file is reused only if it still passes full verification; otherwise it
                // is deleted and downloaded again.
                if (verified.isFile() && verify(verified, release)) {
                    checkTicket(requestGeneration);
                    post(requestGeneration, () -> {
                        busy = false; dismiss(); ready = release; readyFile = verified;
                        state = "ready";
                        // Offer installation only while prompting is allowed; otherwise retry later.
                        if (canPrompt()) offerInstall(); else schedule(3_000);
                    });
                    return;
                }
                if (verified.exists()) verified.delete();
                temp = File.createTempFile("download-", ".part", dir);
                downloadTo(release, temp, requestGeneration, progressRef[0]);
                // The temp file is verified before it is renamed, so the versioned name only ever
                // refers to a file that passed the checks.
                if (!verify(temp, release)) throw new IOException("Update verification failed");
                checkTicket(requestGeneration);
                if (!temp.renameTo(verified)) throw new IOException("Cannot prepare verified update");
                final File read = verified;
                checkTicket(requestGeneration);
                post(requestGeneration, () -> {
                    busy = false; dismiss(); ready = release; readyFile = read;
                    state = "ready";
                    if (canPrompt()) offerInstall(); else schedule(3_000);
                });
            } catch (Exception e) {
                fail(requestGeneration, manual, "Не вдалося завантажити або перевірити оновлення. Спробуйте ще раз.");
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes
                // partial or rejected downloads.
                if (temp != null && temp.exists()) temp.delete();
            }
        });
    }

    /**
     * Entry to the install prompt; passes manualPending so a refused work check shows its toast
     * only for user-started flows.
     */
    private void offerInstall() {
        if (!canPrompt() || busy || dialog != null || ready == null) {
            schedule(3_000);
            return;
        }
        withSafeWork(this::showInstallOffer, manualPending);
    }

    /**
     * Rechecks the conditions because the host work check answered asynchronously.
     */
    private void showInstallOffer() {
        if (!canPrompt() || busy || dialog != null || ready == null) { schedule(3_000); return; }
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Оновлення завантажено")
            .setMessage("Версія " + ready.name + " автоматично завантажена та перевірена. "
                + "Android попросить підтвердити встановлення. Акаунт і збережені дані залишаться. "
                + "Перед встановленням надішліть незавершені повідомлення та збережіть зміни."
                + (ready.notes.isEmpty() ? "" : "\n\n" + ready.notes))
            .setPositiveButton("Встановити", (d, w) -> { dialog = null; requestInstallPermission(); })
            .setNegativeButton("Пізніше", (d, w) -> deferReady()).create();
        // Back or outside-touch cancels count as choosing later, deferring this version.
        dialog.setOnCancelListener(d -> deferReady());
        // Clears the field only if it still refers to this dialog, so a newer dialog stored after
        // it is not lost.
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        // Keep ticking while the prompt is shown.
        schedule(3_000);
    }

    /**
     * Runs another host work check before touching permissions, always as user-initiated since it
     * follows the Install button.
     */
    private void requestInstallPermission() {
        if (ready == null || readyFile == null || closed) return;
        if (!canPrompt()) {
            schedule(3_000);
            return;
        }
        withSafeWork(this::showInstallPermission, true);
    }

    /**
     * With the permission already granted the file is verified and installed; otherwise the user
     * is sent to the system settings screen for this package.
     */
    private void showInstallPermission() {
        if (ready == null || readyFile == null || !canPrompt()) { schedule(3_000); return; }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            verifyAndInstall();
            return;
        }
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Дозвольте оновлення Свої")
            .setMessage("Android просить дозволити цьому застосунку встановлювати оновлення. "
                + "Увімкніть дозвіл і поверніться сюди.")
            .setPositiveButton("Відкрити налаштування", (d, w) -> {
                dialog = null;
                try {
                    // Set before startActivity so the tick after returning handles the result;
                    // reset if the settings screen cannot be opened.
                    waitingPermission = true;
                    activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:eu.belravia.nativeapp")));
                } catch (Exception e) {
                    waitingPermission = false;
                    message("Оновлення", "Не вдалося відкрити дозвіл на встановлення оновлень.");
                }
            })
            .setNegativeButton("Пізніше", (d, w) -> deferReady()).create();
        dialog.setOnCancelListener(d -> deferReady());
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        // Keep ticking while the prompt is shown.
        schedule(3_000);
    }

    /**
     * Hashes and checks the file again on the worker right before installing, because it sat in
     * the cache since download.
     */
    private void verifyAndInstall() {
        if (closed || busy || ready == null || readyFile == null) return;
        if (!canPrompt()) {
            schedule(3_000);
            return;
        }
        busy = true;
        final int requestGeneration = ++generation;
        final Release release = ready;
        final File file = readyFile;
        task = worker.submit(() -> {
            try {
                if (!verify(file, release)) throw new IOException("Update changed");
                post(requestGeneration, () -> {
                    busy = false; installVerified(release, file);
                });
            } catch (Exception e) {
                post(requestGeneration, () -> {
                    // A file that no longer verifies is forgotten, so the next check downloads it
                    // again.
                    ready = null; readyFile = null; busy = false;
                    message("Оновлення", "Файл оновлення не пройшов перевірку. Перевірте оновлення знову.");
                });
            }
        });
    }

    /**
     * Ignores the call unless the same release and file are still ready, then launches the system
     * installer after one more host work check.
     */
    private void installVerified(Release release, File file) {
        if (ready != release || readyFile != file) return;
        withSafeWork(() -> {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                requestInstallPermission(); return;
            }
            try {
                // Content URI whose last path segment is the cached file name; the read grant flag
                // and ClipData let the installer read it.
                Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("eu.belravia.nativeapp.updates").appendPath(file.getName()).build();
                Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setClipData(ClipData.newRawUri("Оновлення Свої", uri));
                activity.startActivity(install);
                state = "installing";
                // Records a deferral for this version right after launching, so closing the
                // installer does not bring the prompt back for 24 hours.
                prefs.edit()
                    .putLong("deferredVersion", release.version)
                    .putLong("deferredUntil", System.currentTimeMillis() + REMIND_INTERVAL)
                    .apply();
                ready = null;
                readyFile = null;
                schedule(3_000);
            } catch (Exception e) {
                message("Оновлення", "Android не зміг відкрити встановлення. Спробуйте ще раз у налаштуваннях застосунку.");
            }
        }, true);
    }

    /**
     * Stores the deferral for this version and ends the manual flow; a later manual check can
     * still reach the release.
     */
    private void deferRelease(Release release) {
        prefs.edit().putLong("deferredVersion", release.version)
            .putLong("deferredUntil", System.currentTimeMillis() + REMIND_INTERVAL).apply();
        manualPending = false;
        state = "deferred";
        schedule(3_000);
    }

    /**
     * The downloaded file stays in the cache and is reused by download if the same release is
     * fetched again and still verifies.
     */
    private void deferReady() {
        invalidateWorkCheck();
        Release release = ready;
        if (release != null) deferRelease(release);
        ready = null; readyFile = null; dialog = null;
        schedule(3_000);
    }

    /**
     * Opens a request tied to a generation; only status 200 is accepted and redirects are not
     * followed, so a 3xx response fails the check.
     */
    private HttpsURLConnection open(String url, int requestGeneration) throws IOException {
        checkTicket(requestGeneration);
        HttpsURLConnection value = (HttpsURLConnection) new URL(url).openConnection();
        value.setConnectTimeout(12_000);
        value.setReadTimeout(15_000);
        value.setInstanceFollowRedirects(false);
        value.setUseCaches(false);
        value.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps the transferred byte count equal to the file size compared in
        // downloadTo.
        value.setRequestProperty("Accept-Encoding", "identity");
        value.setRequestProperty("User-Agent", "Belravia-Android-Updater/2");
        connection = value;
        try {
            if (value.getResponseCode() != 200) throw new IOException("Update request failed");
            checkTicket(requestGeneration);
            return value;
        } catch (IOException | RuntimeException e) {
            value.disconnect();
            // Clears the shared reference only if no other request replaced it meanwhile.
            if (connection == value) connection = null;
            throw e;
        }
    }

    /**
     * Reads at most 32768 bytes within 30 seconds; a server that sends no length is still stopped
     * as soon as the count would pass the limit.
     */
    private byte[] fetchManifest(int requestGeneration) throws IOException {
        HttpsURLConnection value = open("https://updates.example/downloads/apps/android-latest.json", requestGeneration);
        try (InputStream stream = value.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (value.getContentLengthLong() > 32768) {
                throw new IOException("Metadata too large");
            }
            byte[] buffer = new byte[4096]; int read;
            long started = SystemClock.elapsedRealtime();
            while ((read = stream.read(buffer)) != -1) {
                checkTicket(requestGeneration);
                if (out.size() + read > 32768
                    || SystemClock.elapsedRealtime() - started > 30_000) throw new IOException("Metadata limit");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            value.disconnect();
            if (connection == value) connection = null;
        }
    }

    /**
     * Streams the APK to target, allowing no more than release.bytes and 180 seconds, and fails on
     * short reads.
     */
    private void downloadTo(Release release, File target, int requestGeneration, ProgressBar progress)
            throws Exception {
        HttpsURLConnection value = open(release.url, requestGeneration);
        try (InputStream input = value.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
            long expected = value.getContentLengthLong();
            // A Content-Length of -1 means unknown and is accepted; any other value must equal the
            // manifest size.
            if (expected != -1 && expected != release.bytes) throw new IOException("Incorrect APK length");
            byte[] buffer = new byte[32768];
            long total = 0, started = SystemClock.elapsedRealtime();
            int read, lastPercent = -1;
            while ((read = input.read(buffer)) != -1) {
                checkTicket(requestGeneration);
                total += read;
                if (total > release.bytes
                    || SystemClock.elapsedRealtime() - started > 180_000) throw new IOException("APK limit");
                output.write(buffer, 0, read);
                // For a 2,000,000-byte release after 500,000 bytes this is 25; a progress update
                // is posted only when the percentage changes.
                int percent = (int) (total * 100 / release.bytes);
                if (progress != null && percent != lastPercent) {
                    lastPercent = percent;
                    post(requestGeneration, () -> progress.setProgress(percent));
                }
            }
            if (total != release.bytes) throw new IOException("Truncated APK");
            // Flushes the data to disk before the file is hashed and renamed.
            output.getFD().sync();
        } finally {
            value.disconnect();
            if (connection == value) connection = null;
        }
    }

    /**
     * Accepts the file only if its size and SHA-256 match the manifest, its package name, version
     * code and version name match the release and the version is newer than the installed one, and
     * both installed and archive have exactly one signer whose certificate bytes are identical.
     */
    private boolean verify(File file, Release release) throws Exception {
        if (!file.isFile() || file.length() != release.bytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Hashing a large file can take a while, so close or executor interruption stops
                // it.
                if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                digest.update(buffer, 0, read);
            }
        }
        if (!MessageDigest.isEqual(digest.digest(), hexBytes(release.sha))) return false;
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo currentInfo = pm.getPackageInfo("eu.belravia.nativeapp", flags);
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archiveInfo == null || !"eu.belravia.nativeapp".equals(archiveInfo.packageName)
            || version(archiveInfo) != release.version
            || !release.name.equals(archiveInfo.versionName)
            || !SharedUpdatePolicy.newer(version(archiveInfo), version(currentInfo))) return false;
        Signature[] current = signatures(currentInfo);
        Signature[] archive = signatures(archiveInfo);
        // The installed signer must also hash to the fixed value compared here before the archive
        // is compared with it.
        if (current == null || archive == null || current.length != 1 || archive.length != 1
            || !"8a5a3738f9ff2007825abbe6574afb0bf3a3a9ea33ed4b74e7a6b78332c0012b".equals(
                SharedUpdatePolicy.sha256(current[0].toByteArray()))) return false;
        return MessageDigest.isEqual(current[0].toByteArray(), archive[0].toByteArray());
    }

    /**
     * On Android P and later the signers come from signingInfo, which may be null; older versions
     * use the signatures array.
     */
    private static Signature[] signatures(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
            : info.signatures;
    }

    /**
     * On Android P and later this includes the major version bits; older versions give the int
     * version code.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
            : info.versionCode;
    }

    /**
     * Two hex characters per byte, so "0aff" becomes 0x0a and 0xff; a trailing odd character is
     * ignored.
     */
    private static byte[] hexBytes(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    /**
     * Deletes update files and partial downloads that are older than seven days; newer files are
     * kept.
     */
    private void cleanupOld(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long threshold = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        for (File file : files) {
            if ((SharedUpdatePolicy.filename(file.getName())
                || file.getName().matches("download-[A-Za-z0-9_-]+\\.part"))
                && file.lastModified() < threshold) file.delete();
        }
    }

    /**
     * Throws when the updater is closed, a newer generation started or the worker was interrupted,
     * stopping the worker at its next step.
     */
    private void checkTicket(int requestGeneration) throws IOException {
        if (closed || requestGeneration != generation || Thread.currentThread().isInterrupted())
            throw new IOException("Cancelled");
    }
    /**
     * Runs action on the main thread only if the generation is still current when it runs.
     */
    private void post(int requestGeneration, Runnable action) {
        main.post(() -> { if (!closed && requestGeneration == generation) action.run(); });
    }
    /**
     * Bumps the generation so running work stops and its posts are dropped, tells the cadence the
     * check did not complete, then cancels the task and disconnects any open request.
     */
    private void cancelWork() {
        invalidateWorkCheck();
        generation++;
        busy = false; checking = false;
        cadence.completed(SystemClock.elapsedRealtime(), false);
        if (task != null) { task.cancel(true); task = null; }
        HttpsURLConnection value = connection; connection = null;
        if (value != null) value.disconnect();
    }
    /**
     * Resets flags on the main thread, shows the message only for manual flows and retries after
     * SharedUpdateSchedule.RETRY.
     */
    private void fail(int requestGeneration, boolean manual, String text) {
        post(requestGeneration, () -> {
            busy = false; checking = false; state = "error";
            cadence.completed(SystemClock.elapsedRealtime(), false);
            dismiss();
            if (manual && canPrompt()) message("Оновлення", text);
            // Back off for a while after a failed check or download.
            schedule(SharedUpdateSchedule.RETRY);
        });
    }
    /**
     * Clears the field before dismissing so the dismiss listener's identity check does not clear a
     * newer dialog.
     */
    private void dismiss() { AlertDialog value = dialog; dialog = null; if (value != null) value.dismiss(); }
    private void toast(String text) { if (!closed && resumed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    /**
     * Replaces any current dialog and keeps the tick running while it is shown.
     */
    private void message(String title, String text) {
        if (!canPrompt()) return;
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
            .setPositiveButton("Готово", null).create();
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        schedule(3_000);
    }
}
