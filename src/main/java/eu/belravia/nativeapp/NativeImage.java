/*
 * Loads a photo or avatar from an address on a background executor, decodes it within a pixel and
 * byte budget, and shows it with pinch, double-tap and drag zoom, horizontal swipe hand-off and
 * accessibility actions. load() takes a snapshot of the current session, its epoch and the stored
 * user id, increments requestId, and hands a NativeImageLoad to the executor. The worker streams
 * the bytes, checks their size and bounds, decodes them and posts the result back to the UI
 * thread, where it is applied only if the load still claims it. The session snapshot and requestId
 * let draws, touches, animation and accessibility actions check that the view still belongs to the
 * same account, and drop the image when it does not. The status string carries the load state:
 * empty means shown or idle, the "Завантаження" prefix means loading, and any other text is an
 * error. zoom, panX and panY hold the viewport, which is re-clamped through PhotoGeometry after
 * each change.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class NativeImage extends ImageView {
    /**
     * Custom accessibility action ids are consecutive values counted up from one base, so each
     * action has its own id, and performAccessibilityAction tells them apart by that value.
     */
    static final int ACTION_PHOTO_RETRY = 2131721217;
    static final int ACTION_PHOTO_ZOOM_IN = ACTION_PHOTO_RETRY + 1;
    static final int ACTION_PHOTO_ZOOM_OUT = ACTION_PHOTO_ZOOM_IN + 1;
    static final int ACTION_PHOTO_RESET = ACTION_PHOTO_ZOOM_OUT + 1;
    static final int ACTION_PHOTO_FIRST = ACTION_PHOTO_RESET + 1;
    static final int ACTION_PHOTO_LAST = ACTION_PHOTO_FIRST + 1;
    /**
     * Drawn in onDraw while status is non-empty, for avatars and narrow views only, and tinted by
     * palette().
     */
    private final Drawable placeholder;
    private final ExecutorService imageExecutor;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String url;
    /**
     * Volatile because the worker thread reads it through the load's validity check. Every new
     * load, cancel, stop, detach and showBitmap increments it, so results posted by an older
     * request fail the epoch == requestId test.
     */
    private volatile int requestId;
    /**
     * Set when the view is detached mid-load. onAttachedToWindow then restarts the same url once.
     */
    private boolean reloadOnAttach;
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;
    private final Connections connections;
    private boolean zoomEnabled;
    private SessionCoordinator photoSession;
    /**
     * MIN_VALUE means the image is bound to no session, and currentPhotoOwner then always answers
     * true.
     */
    private int photoAccount = Integer.MIN_VALUE;
    private long photoEpoch;
    private Movie movie;
    private long started;
    private String status = "Завантаження…";
    private boolean visible = true;
    private boolean avatar;
    /**
     * Longest side allowed after decoding. It also decides, together with avatar, whether the
     * decode counts as a thumbnail.
     */
    private final int decodeLimit;
    private LoadListener loadListener;
    /**
     * Last description and state this view wrote. They avoid repeated writes and let
     * captureAccessibleDescription tell a description set from outside from its own.
     */
    private String lastAccessibilityDescription = "";
    private String lastAccessibilityState = "";
    /**
     * panX and panY are view-pixel offsets applied before scaling around the content centre, so
     * (0, 0) keeps the image centred at any zoom.
     */
    private float zoom = 1, panX, panY;
    private IntConsumer photoNavigation;
    private BooleanSupplier navigationAllowed;
    private int photoPosition;
    private int photoTotal;
    private IntConsumer photoSwipe;
    private final HorizontalPhotoGesture photoGesture;
    private boolean hadMultitouch;
    private float lastX, lastY;
    private float[] pendingViewport;
    /**
     * Volatile because progress() reads it on the worker thread.
     */
    private volatile boolean transferEnabled;
    private boolean userCancelled;
    /**
     * expectedBytes of -1 means the length is unknown. lastProgressBytes throttles progress
     * updates and is written from the worker.
     */
    private long receivedBytes, expectedBytes = -1, lastProgressBytes;
    /**
     * Load still in flight, kept so that the next load or cancel can cancel it.
     */
    private NativeImageLoad unfinished;
    private String photoDescription = "Фото";

    public NativeImage(Context context) { this(context, false); }
    public NativeImage(Context context, boolean avatar) {
        // Avatars default to a 256-pixel limit and photos to 1600.
        this(context, avatar, avatar ? 256 : 1600);
    }
    public NativeImage(Context context, boolean avatar, int maxSize) {
        this(context, avatar, maxSize, url -> (HttpURLConnection) url.openConnection(), Api.IMAGES);
    }
    NativeImage(Context context, boolean avatar, int maxSize, Connections connections, ExecutorService imageExecutor) {
        super(context);
        this.avatar = avatar;
        // Clamps the limit to between 64 and the default for the kind. For example, a photo with
        // maxSize 100 gets 100, maxSize 5000 gets 1600, maxSize 10 gets 64, and an avatar with
        // maxSize 1600 gets 256.
        decodeLimit = Math.max(64, Math.min(avatar ? 256 : 1600, maxSize));
        placeholder = NativeIcons.get(context, avatar ? "profile" : "housing", Color.GRAY);
        setScaleType(avatar ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        this.connections = connections;
        this.imageExecutor = imageExecutor;
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        photoGesture = new HorizontalPhotoGesture(
                ViewConfiguration.get(context).getScaledTouchSlop());
        // Pinch zoom. Any pinch also marks the gesture as multitouch and blocks the photo swipe.
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                hadMultitouch = true;
                photoGesture.block();
                // Returning false when nothing is shown stops the scale gesture from starting.
                return getDrawable() != null || movie != null;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Zooms around the pinch focus. With the focus 100 px right of centre, panX 0,
                // zoom 1 and a next value of 2, panX becomes 100 - 100 * 2 = -100. The point under
                // the fingers then stays at -100 + 2 * 100 = 100, where it was.
                var next = PhotoGalleryPolicy.zoom(zoom * detector.getScaleFactor());
                var ratio = next / zoom;
                var geometry = photoGeometry();
                var x = detector.getFocusX() - geometry.centerX;
                var y = detector.getFocusY() - geometry.centerY;
                panX = x - (x - panX) * ratio;
                panY = y - (y - panY) * ratio;
                zoom = next;
                clamp();
                invalidate();
                return true;
            }
        });
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming ACTION_DOWN makes the detector receive the rest of the sequence, so it can
            // report taps and double taps.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // A tap that follows a pinch does not count as a click.
                if (!hadMultitouch) performClick();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                photoGesture.block();
                if (canZoom())
                    if (zoom > 1) setZoom(1); else setZoomAt(2.5f, event.getX(), event.getY());
                return true;
            }
        });
    }
    public void palette(ThemePalette palette) {
        paint.setColor(palette.muted);
        placeholder.setTint(palette.muted);
    }
    /**
     * Captures any description a caller set before the first sync overwrites it. The view becomes
     * focusable so accessibility services can reach the zoom actions, and the polite live region
     * makes state changes get announced.
     */
    public void enableZoom() {
        captureAccessibleDescription();
        zoomEnabled = true;
        setFocusable(true);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        syncAccessibleState();
    }
    public void setPhotoDescription(String description) {
        photoDescription = ContentPolicy.plain(description);
        // Passes false so that a description already on the view cannot replace the one just
        // given.
        syncAccessibleState(false);
    }
    private void captureAccessibleDescription() {
        var current = getContentDescription();
        // A non-empty description that differs from the last one written here must have come from
        // outside, so it becomes the photo description.
        if (current != null && !current.toString().isEmpty()
                && !current.toString().equals(lastAccessibilityDescription))
            photoDescription = current.toString();
    }
    private void syncAccessibleState() { syncAccessibleState(true); }
    private void syncAccessibleState(boolean capture) {
        if (capture) captureAccessibleDescription();
        var state = PhotoAccessibility.state(status, canZoom());
        var description = photoDescription == null ? "Фото" : photoDescription;
        // Below API 30 there is no state description, so the state text is appended to the content
        // description instead.
        if (Build.VERSION.SDK_INT < 30 && !state.isEmpty()) description += ". " + state;
        if (!description.equals(lastAccessibilityDescription)) {
            super.setContentDescription(description);
            lastAccessibilityDescription = description;
        }
        // lastAccessibilityState is updated even when unchanged. The listener is notified on every
        // sync, whether or not anything changed.
        if (Build.VERSION.SDK_INT >= 30 && !state.equals(lastAccessibilityState))
            setStateDescription(state);
        lastAccessibilityState = state;
        if (loadListener != null) loadListener.changed(this);
    }
    void setLoadListener(LoadListener listener) {
        loadListener = listener;
        // Notifies the new listener at once, so it sees the current state without waiting for a
        // change.
        if (listener != null) listener.changed(this);
    }
    String loadError() {
        // Returns an empty string unless the view still belongs to the session and its status is
        // an error.
        return currentPhotoOwner() && hasLoadError() ? status : "";
    }

    void setPhotoNavigation(IntConsumer action, BooleanSupplier enabled,
            int position, int total) {
        photoNavigation = action;
        navigationAllowed = enabled;
        photoPosition = position;
        photoTotal = total;
    }

    /**
     * Navigation needs more than one photo, an enabled owning view, and the supplier agreeing at
     * the moment of the call.
     */
    private boolean navigationEnabled() {
        return currentPhotoOwner() && isEnabled() && photoNavigation != null
                && navigationAllowed != null && navigationAllowed.getAsBoolean() && photoTotal > 1;
    }

    private String cachePrefix() {
        var prefix = avatar ? "avatar:" : "photo:";
        // Reduced decodes get their own cache key. For example, a photo with limit 320 uses
        // "thumbnail:320:photo:" followed by the url, so a thumbnail is never served for a
        // full-size request.
        return decodeLimit < (avatar ? 256 : 1600)
                ? "thumbnail:" + decodeLimit + ":" + prefix : prefix;
    }

    public void setPhotoSwipe(IntConsumer action) { photoSwipe = action; }

    void enableTransferControl() { transferEnabled = true; }

    /**
     * Empty unless transfer control is on and a load is running. For example, 150000 of 300000
     * bytes reads as 50% and (150000 + 1023) / 1024 = 147 KB, rounded up. The percentage is capped
     * at 100 if more arrives than was announced.
     */
    String transferText() {
        if (!transferEnabled || !isLoading()) return "";
        return expectedBytes > 0 ? "Отримано " + Math.min(100, receivedBytes * 100 / expectedBytes) + "% · "
                + ((receivedBytes + 1023) / 1024) + " КБ"
                : receivedBytes > 0 ? "Отримано " + ((receivedBytes + 1023) / 1024) + " КБ"
                : "Завантаження фото…";
    }

    /**
     * Incrementing requestId makes the worker's validity check fail and its result get dropped.
     * The non-loading status counts as an error, so a retry is offered. reloadOnAttach is cleared
     * so that reattaching does not restart the load.
     */
    void stopTransfer() {
        if (!transferEnabled || !currentPhotoOwner() || !isLoading()) return;
        requestId++;
        cancelUnfinished();
        reloadOnAttach = false;
        userCancelled = true;
        status = "Зупинено завантаження фото. Натисніть «Повторити», щоб продовжити.";
        syncAccessibleState();
        invalidate();
    }

    boolean transferCancelled() { return userCancelled; }

    /**
     * Runs on the worker thread. It reports only after at least 65536 new bytes or when bytes
     * equals total. With 8192-byte reads the first report comes at 65536. Local reads pass -1 as
     * the total, so they report only by that step.
     */
    private void progress(NativeImageLoad load, int epoch, long bytes, long total) {
        if (!transferEnabled || !load.valid()
                || bytes - lastProgressBytes < 65536 && bytes != total) return;
        lastProgressBytes = bytes;
        post(() -> {
            // Re-checks requestId on the UI thread, because a newer load may have started before
            // this runnable runs.
            if (epoch != requestId || !load.valid()) return;
            receivedBytes = bytes;
            expectedBytes = total;
            syncAccessibleState();
        });
    }

    /**
     * Returns the zoom and the position of the view centre as a 0–1 fraction of the image width
     * and height, so the view can be restored at another size. Returns null when nothing is shown
     * or the geometry has no scale.
     */
    float[] captureViewport() {
        var geometry = photoGeometry();
        if (!canZoom() || geometry.scale <= 0) return null;
        return new float[] {
                zoom,
                (geometry.centerX - panX / zoom - geometry.imageX) / geometry.imageWidth,
                (geometry.centerY - panY / zoom - geometry.imageY) / geometry.imageHeight
        };
    }

    void restoreViewport(float[] viewport) {
        if (viewport == null || viewport.length != 3) return;
        // Rejects the whole array if any value is NaN or infinite. Positions are then clamped to
        // 0–1 and the zoom passes through the policy.
        for (var value : viewport) if (!Float.isFinite(value)) return;
        pendingViewport = new float[] {
                PhotoGalleryPolicy.zoom(viewport[0]),
                Math.max(0, Math.min(1, viewport[1])),
                Math.max(0, Math.min(1, viewport[2]))
        };
        // If the geometry is not ready yet, the viewport stays pending until onSizeChanged or a
        // finished decode calls applyViewport again.
        applyViewport();
    }

    /**
     * Inverts captureViewport: from fx = (cx - panX / zoom - ix) / iw follows panX = (cx - ix - fx
     * * iw) * zoom. The pending value is used once and then cleared.
     */
    private void applyViewport() {
        if (pendingViewport == null || !canZoom()) return;
        var geometry = photoGeometry();
        if (geometry.scale <= 0) return;
        var viewport = pendingViewport;
        pendingViewport = null;
        zoom = viewport[0];
        panX = (geometry.centerX - geometry.imageX - viewport[1] * geometry.imageWidth) * zoom;
        panY = (geometry.centerY - geometry.imageY - viewport[2] * geometry.imageHeight) * zoom;
        clamp();
        invalidate();
    }
    void fitWidth() {
        if (!canZoom()) return;
        var g = photoGeometry();
        // Zooms so that the laid-out image width fills the content width. For example, content
        // 1000 px wide with the image drawn 500 px wide gives a zoom of 2.
        if (g.imageWidth > 0) setZoom((g.right - g.left) / g.imageWidth);
    }
    /**
     * Uses the same focus-anchored math as onScale, with an explicit point. It clears any pending
     * viewport so that a later applyViewport cannot override this zoom.
     */
    void setZoomAt(float level, float x, float y) {
        if (!canZoom()) return;
        var next = PhotoGalleryPolicy.zoom(level);
        var ratio = next / zoom;
        var g = photoGeometry();
        panX = x - g.centerX - (x - g.centerX - panX) * ratio;
        panY = y - g.centerY - (y - g.centerY - panY) * ratio;
        zoom = next;
        pendingViewport = null;
        clamp();
        invalidate();
    }
    public float zoomScale() { return zoom; }
    public boolean canZoom() {
        // Zooming needs a shown drawable or movie and a view that still belongs to the session.
        return currentPhotoOwner() && (getDrawable() != null || movie != null);
    }
    public void setZoom(float nextZoom) {
        if (!currentPhotoOwner()) return;
        pendingViewport = null;
        // Pan resets to the centre before clamping. The announcement rounds the level to a
        // percentage, so 1.5 is read as 150.
        zoom = PhotoGalleryPolicy.zoom(nextZoom);
        panX = panY = 0;
        clamp();
        invalidate();
        if (zoomEnabled)
            announceForAccessibility("Масштаб " + Math.round(zoom * 100) + " відсотків");
    }

    /**
     * Loading is recognised only by the status prefix.
     */
    public boolean isLoading() { return status.startsWith("Завантаження"); }

    /** Cancels the loads of all images in the view tree. */
    public static void disposeTree(View root) {
        // Walks the tree depth-first and cancels every NativeImage found. Null is ignored.
        if (root == null) return;
        if (root instanceof NativeImage image) image.cancelLoad();
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) disposeTree(group.getChildAt(i));
    }

    public void cancelLoad() {
        // Blocks any swipe in progress and clears status to an empty string, so the view shows
        // neither loading nor error.
        photoGesture.block();
        reloadOnAttach = false;
        requestId++;
        cancelUnfinished();
        stopAnimation();
        movie = null;
        status = "";
        setImageDrawable(null);
        syncAccessibleState();
        invalidate();
    }

    /** Shows an already decoded bitmap, bound to the current session if there is one. */
    public void showBitmap(Bitmap bitmap) {
        requestId++;
        cancelUnfinished();
        stopAnimation();
        // Binds the image to the current session only when both the session and the prefs exist.
        // Otherwise it is left unbound, and currentPhotoOwner always accepts it.
        if (Api.session != null && Api.prefs != null) {
            photoSession = Api.session;
            photoAccount = Api.prefs.getInt("userId", 0);
            photoEpoch = photoSession.epoch();
        } else {
            photoSession = null;
            photoAccount = Integer.MIN_VALUE;
        }
        movie = null;
        status = "";
        // Only Movie drawing uses the software layer, so a plain bitmap switches it off.
        setLayerType(View.LAYER_TYPE_NONE, null);
        setImageBitmap(bitmap);
        syncAccessibleState();
        resetZoom();
    }
    public boolean hasLoadError() {
        return !status.isEmpty() && !status.startsWith("Завантаження");
    }

    public void resetZoom() { pendingViewport = null; zoom = 1; panX = panY = 0; invalidate(); }

    public void load(String sourceUrl) { load(sourceUrl, false); }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Adds nothing beyond the defaults for a disabled view or one whose session has changed.
        if (!currentPhotoOwner() || !isEnabled()) return;
        if (navigationEnabled()) {
            // Backward and first are offered only away from the first photo, and forward and last
            // only away from the last one.
            if (photoPosition > 0) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "Попереднє фото"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_PHOTO_FIRST, "Перше фото"));
            }
            if (photoPosition + 1 < photoTotal) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "Наступне фото"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_PHOTO_LAST, "Останнє фото"));
            }
        }
        if (zoomEnabled && canZoom()) {
            // Zoom in is offered below 5, and zoom out and reset above 1, the same limits
            // performAccessibilityAction checks.
            if (zoom < 5) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_PHOTO_ZOOM_IN,
                    "Збільшити фото"));
            if (zoom > 1) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_PHOTO_ZOOM_OUT,
                        "Зменшити фото"));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_PHOTO_RESET,
                        "Скинути масштаб фото"));
            }
        }
        if (hasLoadError() && url != null && !url.isEmpty()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    ACTION_PHOTO_RETRY, "Повторити завантаження фото"));
            // A click doubles as retry only when no click listener would otherwise take it.
            if (!hasOnClickListeners()) {
                info.setClickable(true);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, "Повторити завантаження фото"));
            }
        }
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                || action == ACTION_PHOTO_FIRST || action == ACTION_PHOTO_LAST) {
            if (!navigationEnabled()) return false;
            // At position 2 of 5, forward targets 3, backward 1, first 0 and last 4. A target
            // equal to the current position, such as first while already at 0, is rejected below.
            var target = action == ACTION_PHOTO_FIRST ? 0 : action == ACTION_PHOTO_LAST
                    ? photoTotal - 1 : photoPosition + (action
                            == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            if (target < 0 || target >= photoTotal || target == photoPosition) return false;
            photoNavigation.accept(target);
            return true;
        }
        if (action == ACTION_PHOTO_RETRY
                || action == AccessibilityNodeInfo.ACTION_CLICK && hasLoadError() && !hasOnClickListeners()) {
            if (!isEnabled() || !currentPhotoOwner() || !hasLoadError()
                    || url == null || url.isEmpty()) return false;
            // When a click listener exists, the retry action goes through performClick instead of
            // reloading here.
            if (hasOnClickListeners()) return performClick();
            retryLoad(url);
            return true;
        }
        if (action == ACTION_PHOTO_ZOOM_IN || action == ACTION_PHOTO_ZOOM_OUT
                || action == ACTION_PHOTO_RESET) {
            if (!isEnabled() || !currentPhotoOwner() || !zoomEnabled || !canZoom()) return false;
            // Steps by 0.5 through setZoom, which applies the policy and the announcement.
            // Returning false tells the service the step was not available.
            if (action == ACTION_PHOTO_ZOOM_IN && zoom < 5) setZoom(zoom + 0.5f);
            else if (action == ACTION_PHOTO_ZOOM_OUT && zoom > 1) setZoom(zoom - 0.5f);
            else if (action == ACTION_PHOTO_RESET && zoom > 1) setZoom(1);
            else return false;
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

    private void stopAnimation() {
        // Only API 28 and later have AnimatedImageDrawable. Older movies are driven by onDraw
        // instead.
        if (Build.VERSION.SDK_INT >= 28 && getDrawable() instanceof AnimatedImageDrawable d) d.stop();
    }
    private void syncAnimation() {
        if (Build.VERSION.SDK_INT < 28 || !(getDrawable() instanceof AnimatedImageDrawable d)) return;
        // Animation runs only while the view is visible, attached and still owned by the session.
        if (visible && isAttachedToWindow() && currentPhotoOwner()) d.start(); else d.stop();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the account or session changed while detached, the image is dropped rather than
        // shown.
        if (!currentPhotoOwner()) {
            cancelLoad();
            return;
        }
        if (reloadOnAttach && url != null) {
            reloadOnAttach = false;
            load(url);
        }
        syncAnimation();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // A load interrupted by detach is cancelled and marked for reload. Its status stays
        // loading, and the incremented requestId rejects the old worker result.
        if (status.startsWith("Завантаження")) {
            reloadOnAttach = true;
            requestId++;
            cancelUnfinished();
        }
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        visible = isVisible;
        syncAnimation();
        if (isVisible) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Draws nothing, not even the drawable, once the session no longer matches, so another
        // account's image is never painted.
        if (!currentPhotoOwner()) {
            stopAnimation();
            return;
        }
        var geometry = photoGeometry();
        var saved = canvas.save();
        // Clips to the content box, pans, then zooms around the content centre. The movie branch
        // also moves to the image origin and applies the fit scale, because Movie draws at its
        // intrinsic size.
        canvas.clipRect(geometry.left, geometry.top, geometry.right, geometry.bottom);
        canvas.translate(panX, panY);
        canvas.scale(zoom, zoom, geometry.centerX, geometry.centerY);
        if (movie != null && geometry.scale > 0) {
            canvas.translate(geometry.imageX, geometry.imageY);
            canvas.scale(geometry.scale, geometry.scale);
            // Loops the movie clock by its duration. A zero duration counts as 1000 ms, so 2500 ms
            // elapsed shows the frame at 500.
            movie.setTime((int) ((SystemClock.uptimeMillis() - started) % Math.max(1, movie.duration() == 0 ? 1000 : movie.duration())));
            movie.draw(canvas, 0, 0);
            // Schedules the next frame about 33 ms later while visible and attached, which keeps
            // the movie animating.
            if (visible && isAttachedToWindow()) postInvalidateDelayed(33);
        } else super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (!status.isEmpty()) {
            float density = getResources().getDisplayMetrics().density;
            // Avatars and views narrower than 120 dp show the icon at 48% of the shorter side
            // instead of text. A 200×100 view gives size 48, left 76 and top 26.
            if (avatar || getWidth() < 120 * density) {
                int size = Math.round(Math.min(getWidth(), getHeight()) * 0.48f);
                int left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
                placeholder.setBounds(left, top, left + size, top + size);
                placeholder.draw(canvas);
            } else {
                var text = status.startsWith("Завантаження") ? "Завантаження фото…" : "Фото недоступне";
                var label = TextUtils.ellipsize(text, paint, Math.max(0, getWidth() - 24 * density),
                        TextUtils.TruncateAt.END).toString();
                // Since ascent is negative, (height - ascent - descent) / 2 places the baseline so
                // the text is vertically centred.
                canvas.drawText(label, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
            }
        }
    }
    private PhotoGeometry photoGeometry() {
        var drawable = getDrawable();
        // A movie's size takes precedence over the drawable. Both are 0 when nothing is shown.
        int width = movie != null ? movie.width() : drawable == null ? 0 : drawable.getIntrinsicWidth();
        int height = movie != null ? movie.height() : drawable == null ? 0 : drawable.getIntrinsicHeight();
        return PhotoGeometry.create(getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom(), width, height,
                getScaleType() == ScaleType.CENTER_CROP);
    }
    private void clamp() {
        var geometry = photoGeometry();
        // The pan limits depend on the zoom, so clamp must run after each zoom or size change.
        var limitX = geometry.panLimitX(zoom);
        var limitY = geometry.panLimitY(zoom);
        panX = Math.max(-limitX, Math.min(limitX, panX));
        panY = Math.max(-limitY, Math.min(limitY, panY));
    }
    /**
     * A new size can make a pending viewport applicable and can shrink the pan limits.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); applyViewport(); clamp(); }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // A touch on a view whose session has changed clears the image and ignores the event.
        if (!currentPhotoOwner()) {
            cancelLoad();
            return false;
        }
        if (!zoomEnabled) {
            // Without zoom, lifting a finger during an error retries the load and still reports a
            // click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && hasLoadError() && !hasOnClickListeners()) {
                retryLoad(url);
                performClick();
                return true;
            }
            return super.onTouchEvent(event);
        }
        var action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            hadMultitouch = false;
            lastX = event.getX();
            lastY = event.getY();
            float density = getResources().getDisplayMetrics().density;
            // Touches starting within 24 dp of either side edge, when zoomed above 1.01, or when
            // there is no swipe action start with the swipe blocked.
            boolean reserved = event.getX() < 24 * density || event.getX() > getWidth() - 24 * density;
            photoGesture.begin(lastX, lastY, zoom > 1.01f || photoSwipe == null || reserved);
            // Stops the parent from intercepting, so panning and swiping stay with this view until
            // the finger lifts.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        // A second pointer rules out a swipe for the rest of the gesture.
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            hadMultitouch = true;
            photoGesture.block();
        }
        // Both detectors see every event, the pinch detector first.
        pinch.onTouchEvent(event);
        taps.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE) {
            // A single finger pans only when zoomed in. At zoom 1 its movement feeds the swipe
            // tracker instead.
            if (!pinch.isInProgress() && event.getPointerCount() == 1) {
                if (zoom > 1) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    clamp();
                    invalidate();
                } else photoGesture.move(event.getX(), event.getY());
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // When one pointer lifts, tracking moves to the other one, so the next move delta does
            // not jump. If index 0 lifted, index 1 is used, otherwise index 0.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            if (remaining < event.getPointerCount()) {
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The swipe is treated as cancelled on ACTION_CANCEL, after multitouch, or when
            // zoomed. A non-zero direction goes to photoSwipe.
            int direction = photoGesture.finish(event.getX(), event.getY(), getWidth(),
                    getResources().getDisplayMetrics().density, action == MotionEvent.ACTION_CANCEL
                            || hadMultitouch
                            || zoom > 1.01f);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            if (direction != 0 && photoSwipe != null) photoSwipe.accept(direction);
        }
        // Consuming every event keeps the whole gesture coming to this view.
        return true;
    }
    @Override public boolean performClick() { return super.performClick(); }
    private void cancelUnfinished() {
        // Clears the field before cancelling, and swallows runtime exceptions from cancel so that
        // the caller's cleanup carries on.
        var load = unfinished;
        unfinished = null;
        if (load != null)
            try { load.cancel(); } catch (RuntimeException ignored) {}
    }

    private boolean currentPhotoOwner() {
        // A bound image needs a session, prefs, and, for a positive account id, a signed-in flag.
        // It must also have the same session object, an account equal to both the session's and
        // the stored user id, and an unchanged epoch. After sign-out, for example, the signedIn
        // check fails and the image is dropped.
        if (photoAccount != Integer.MIN_VALUE
                && (photoSession == null || Api.prefs == null
                || (photoAccount > 0 && !Api.prefs.getBoolean("signedIn", false)))) return false;
        return photoAccount == Integer.MIN_VALUE || photoSession == Api.session
                && Api.prefs != null && photoAccount == photoSession.account()
                && photoAccount == Api.prefs.getInt("userId", 0)
                && photoEpoch == photoSession.epoch();
    }

    /**
     * Resets the transfer counters, takes the session snapshot, cancels the previous load, clears
     * the view to the loading state, and then tries artwork, built-in avatars, the memory cache
     * and finally the worker. With bypassCache set, both the memory cache and HTTP caching are
     * skipped.
     */
    private void load(String sourceUrl, boolean bypassCache) {
        captureAccessibleDescription();
        // A null url becomes an empty string, and surrounding spaces are trimmed.
        url = sourceUrl == null ? "" : sourceUrl.trim();
        reloadOnAttach = false;
        userCancelled = false;
        receivedBytes = 0;
        expectedBytes = -1;
        lastProgressBytes = 0;
        var stableUrl = url;
        var loadedSession = Api.session;
        var loadedEpoch = loadedSession.epoch();
        var loadedAccount = Api.prefs.getInt("userId", 0);
        var epoch = ++requestId;
        cancelUnfinished();
        photoSession = loadedSession;
        photoAccount = loadedAccount;
        photoEpoch = loadedEpoch;
        movie = null;
        stopAnimation();
        setImageDrawable(null);
        resetZoom();
        status = "Завантаження…";
        syncAccessibleState();
        invalidate();
        // When the stored user id differs from the session's account, nothing is loaded and the
        // status is left empty.
        if (loadedAccount != loadedSession.account()) {
            status = "";
            syncAccessibleState();
            invalidate();
            return;
        }
        var uri = Uri.parse(url);
        var path = uri.getPath();
        // Artwork keys are looked up only for internal addresses. An empty key means none applies.
        var artworkKey = Api.internal(url) ? Artwork.key(path) : "";
        if (!artworkKey.isEmpty()) {
            var artwork = Artwork.drawable(getContext(), artworkKey);
            if (artwork != null) {
                status = "";
                setImageDrawable(artwork);
                syncAccessibleState();
                return;
            }
        }
        // Встроенные аватары по умолчанию берутся из ресурсов приложения.
        var localProfileDefault = Api.internal(url) && path != null && (
                "/assets/avatar-male.svg".equals(path)
                || "/assets/avatar-female.svg".equals(path)
                || "/assets/avatar-neutral.svg".equals(path));
        // Checks "female" before "male", because "female" also contains "male".
        if (localProfileDefault) {
            status = "";
            setImageDrawable(getContext().getDrawable(path.contains("female")
                    ? R.drawable.avatar_female : path.contains("male")
                    ? R.drawable.avatar_male : R.drawable.avatar_neutral));
            syncAccessibleState();
            return;
        }
        var key = cachePrefix() + url;
        // The memory cache is keyed by account and epoch as well, so a cached image does not
        // outlive its session.
        var cached = bypassCache ? null : ImageMemory.get(loadedAccount, loadedEpoch, key);
        if (cached != null) {
            status = "";
            setImageBitmap(cached);
            syncAccessibleState();
            return;
        }
        // The load checks this condition whenever it validates. It turns false after a newer
        // request or any change of session, epoch or account.
        var load = new NativeImageLoad(() -> epoch == requestId && loadedSession == Api.session
                && loadedEpoch == loadedSession.epoch()
                && loadedAccount == loadedSession.account()
                && loadedAccount == Api.prefs.getInt("userId", 0));
        unfinished = load;
        try {
            load.future(imageExecutor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // Skips all work if the request was superseded before the executor ran it.
                if (!load.valid()) return;
                Drawable drawable;
                // Local attachments are read from the store instead of over HTTP. Their code
                // returns before the network code runs.
                if (ChatAttachmentStore.isLocal(Uri.parse(stableUrl))) {
                    try (var out = new ByteArrayOutputStream(); var input = ChatAttachmentStore.open(Uri.parse(stableUrl))) {
                        // The input stream is registered with the load while it is read, and
                        // clearStream removes it afterwards.
                        load.stream(input);
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            load.check();
                            // The limit of 10_485_760 bytes is 10 MiB. It is checked before
                            // writing, so the buffer never grows past it.
                            if (out.size() + read > 10_485_760)
                                throw new IOException("Фото перевищує 10 МБ");
                            out.write(buffer, 0, read);
                            progress(load, epoch, out.size(), -1);
                        }
                        load.clearStream(input); byte[] data = out.toByteArray();
                        load.check();
                        // A bounds-only decode rejects unreadable data and anything above 16
                        // million pixels. For example, 5000×4000 = 20 million is refused. The long
                        // multiplication keeps the product from overflowing an int.
                        var options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0
                                || (long) options.outWidth * options.outHeight > 16_000_000L)
                            throw new IOException("Формат або розмір фото не підтримується");
                        drawable = null;
                        Movie localMovie = null;
                        if (Build.VERSION.SDK_INT >= 28) {
                            // Scales the longest side down to decodeLimit without ever upscaling.
                            // For example, 4000×3000 with a limit of 1600 gives a scale of 0.4 and
                            // a size of 1600×1200.
                            ImageDecoder.OnHeaderDecodedListener bounded = (decoder, info, source) -> {
                                int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                                float scale = Math.min(1f, (float) decodeLimit / Math.max(width, height));
                                decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
                            };
                            // A reduced limit yields a static bitmap. The full limit uses
                            // decodeDrawable, which can return an animated drawable.
                            drawable = decodeLimit < (avatar ? 256 : 1600)
                                    ? new BitmapDrawable(getResources(), ImageDecoder.decodeBitmap(
                                            ImageDecoder.createSource(ByteBuffer.wrap(data)), bounded))
                                    : ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)), bounded);
                        } else {
                            // Before API 28, a GIF is recognised by its leading bytes, and Movie
                            // is used only for full-size, non-avatar photos. Any other image falls
                            // back to a sampled bitmap.
                            boolean gif = data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
                            if (gif && !avatar && decodeLimit == 1600) localMovie = Movie.decodeByteArray(data, 0, data.length);
                            if (localMovie == null) {
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = sampleSize(options.outWidth, options.outHeight, decodeLimit);
                                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                if (b == null) throw new IOException("Не вдалося декодувати фото");
                                // Поворот применяется к уменьшенному bitmap до кэширования.
                                b = PhotoExif.transform(b, PhotoExif.orientation(data));
                                drawable = new BitmapDrawable(getResources(), b);
                            }
                        }
                        var resultDrawable = drawable; var resultMovie = localMovie;
                        // When the load no longer wants the result, the decoded drawable is
                        // disposed here on the worker.
                        if (!load.decoded(resultDrawable)) {
                            NativeImageLoad.dispose(resultDrawable);
                            return;
                        }
                        post(() -> {
                            // Claims the result again on the UI thread, since the state may have
                            // changed after posting.
                            if (!load.claim(resultDrawable)) {
                                load.cancel();
                                return;
                            }
                        // Clears unfinished only if no newer load has replaced it.
                        if (unfinished == load) unfinished = null; status = "";
                        // Only bitmap drawables are cached. Animated drawables and movies are not.
                        if (resultDrawable instanceof BitmapDrawable bitmapDrawable)
                            ImageMemory.put(loadedAccount, loadedEpoch, key, bitmapDrawable.getBitmap());
                        movie = resultMovie; started = SystemClock.uptimeMillis(); setLayerType(movie != null ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
                        // applyViewport runs after the drawable is set, so a restored viewport
                        // gets real geometry. syncAnimation then starts an animated drawable.
                        setImageDrawable(resultDrawable); applyViewport(); syncAccessibleState(); syncAnimation(); invalidate();
                        });
                        return;
                    }
                }
                // A relative address is resolved against a fixed base, and the result must pass
                // RichMessage.safeUrl.
                var address = new URL(new URL("https://app.example/"), stableUrl);
                if (!RichMessage.safeUrl(address.toString()))
                    throw new IOException("Непідтримувана адреса фото");
                URL current = new URL(new URL("https://app.example/"), stableUrl);
                // Follows redirects by hand so that each hop is checked. Hops 0, 1 and 2 may
                // redirect, so at most three redirects are followed before the error.
                for (int redirect = 0; ; redirect++) {
                    load.check(); connection = connections.open(current); load.connection(connection);
                    connection.setInstanceFollowRedirects(false);
                    // 7 s to connect and 10 s between reads.
                    connection.setConnectTimeout(7000); connection.setReadTimeout(10000);
                    if (bypassCache) {
                        connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache");
                    }
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        if (redirect >= 3) throw new IOException("Забагато перенаправлень");
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("Порожнє перенаправлення");
                        URL next = new URL(current, location);
                        var secure = RichMessage.safeUrl(next.toString());
                        // Rejects a target that fails safeUrl, and any step from https down to
                        // another scheme.
                        if (!secure || "https".equals(current.getProtocol()) && !"https".equals(next.getProtocol()))
                            throw new IOException("Небезпечне перенаправлення");
                        // Releases the previous hop's connection before opening the next one.
                        NativeImageLoad.disconnectOwned(connection);
                        load.clearConnection(connection);
                        current = next; continue;
                    }
                    // Any code other than 200, including other 2xx codes, is an error that names
                    // the code.
                    if (status != HttpURLConnection.HTTP_OK)
                        throw new IOException("Фото недоступне (HTTP " + status + ")");
                    break;
                }
                try (var out = new ByteArrayOutputStream()) {
                    // May be -1 when the server sends no length, which progress reports as a byte
                    // count only.
                    long total = connection.getContentLengthLong();
                    try (var input = connection.getInputStream()) {
                        load.stream(input);
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            load.check();
                            if (out.size() + read > 10_485_760)
                                throw new IOException("Фото перевищує 10 МБ");
                            out.write(buffer, 0, read);
                            progress(load, epoch, out.size(), total);
                        }
                        load.clearStream(input);
                    }
                    byte[] data = out.toByteArray();
                    load.check();
                    var options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (options.outWidth <= 0 || options.outHeight <= 0
                            || (long) options.outWidth * options.outHeight > 16_000_000L)
                        throw new IOException("Формат або розмір фото не підтримується");
                    drawable = null; Movie localMovie = null;
                    if (Build.VERSION.SDK_INT >= 28) {
                        ImageDecoder.OnHeaderDecodedListener bounded = (decoder, info, source) -> {
                            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                            float scale = Math.min(1f, (float) decodeLimit / Math.max(width, height));
                            decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
                        };
                        drawable = decodeLimit < (avatar ? 256 : 1600)
                                ? new BitmapDrawable(getResources(), ImageDecoder.decodeBitmap(
                                        ImageDecoder.createSource(ByteBuffer.wrap(data)), bounded))
                                : ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)), bounded);
                    } else {
                        boolean gif = data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
                        if (gif && !avatar && decodeLimit == 1600) localMovie = Movie.decodeByteArray(data, 0, data.length);
                        if (localMovie == null) {
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, decodeLimit);
                            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            if (b == null) throw new IOException("Не вдалося декодувати фото");
                            // Поворот применяется к уменьшенному bitmap до кэширования.
                            b = PhotoExif.transform(b, PhotoExif.orientation(data));
                            drawable = new BitmapDrawable(getResources(), b);
                        }
                    }
                    var resultDrawable = drawable; var resultMovie = localMovie;
                    if (!load.decoded(resultDrawable)) {
                        NativeImageLoad.dispose(resultDrawable);
                        return;
                    }
                    post(() -> {
                        if (!load.claim(resultDrawable)) {
                            load.cancel();
                            return;
                        }
                    if (unfinished == load) unfinished = null; status = "";
                    if (resultDrawable instanceof BitmapDrawable bitmapDrawable)
                        ImageMemory.put(loadedAccount, loadedEpoch, key, bitmapDrawable.getBitmap());
                    movie = resultMovie; started = SystemClock.uptimeMillis(); setLayerType(movie != null ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
                    setImageDrawable(resultDrawable); applyViewport(); syncAccessibleState(); syncAnimation(); invalidate();
                    });
                }
            } catch (Exception | OutOfMemoryError error) { post(() -> {
                if (!load.valid()) return;
                if (unfinished == load) unfinished = null; status = PhotoLoadFeedback.error(error); syncAccessibleState(); invalidate();
            }); }
            finally { if (connection != null) { NativeImageLoad.disconnectOwned(connection); load.clearConnection(connection); } }
            }));
        } catch (RuntimeException alreadyRejected) {
            cancelUnfinished(); status = PhotoLoadFeedback.error(alreadyRejected);
            syncAccessibleState(); invalidate();
        }
    }

    /**
     * Finds the smallest power of two for which both ceil(width / size) and ceil(height / size)
     * fit the bound. For 4000×3000 with 1600: size 1 gives 4000, size 2 gives 2000, size 4 gives
     * 1000×750, so the result is 4. The long arithmetic and the 1 << 30 cap keep the loop from
     * overflowing.
     */
    static int sampleSize(int width, int height, int maximum) {
        int bound = Math.max(1, maximum), size = 1;
        while (size < 1 << 30 && ((width + size - 1L) / size > bound || (height + size - 1L) / size > bound)) size *= 2;
        return size;
    }

    public void retryLoad(String sourceUrl) {
        // Does nothing while loading or when the view no longer belongs to the session. Otherwise
        // it removes the cached entry and loads again, bypassing caches.
        if (!currentPhotoOwner() || Api.prefs == null || Api.session == null) return;
        if (isLoading()) return;
        ImageMemory.remove(Api.prefs.getInt("userId", 0), Api.session.epoch(),
                cachePrefix() + (sourceUrl == null ? "" : sourceUrl.trim()));
        load(sourceUrl, true);
    }

    /**
     * Notified on every accessibility sync and once when set.
     */
    interface LoadListener { void changed(NativeImage image); }

    /**
     * Opens the connection for each hop. The public constructors use URL.openConnection.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
}
