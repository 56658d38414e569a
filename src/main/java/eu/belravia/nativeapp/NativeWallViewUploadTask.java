/*
 * Runnable that stores upload arguments and passes them to NativeWallView.runUpload when run, so
 * the upload can be queued or posted elsewhere.
 */
package eu.belravia.nativeapp;

import org.json.JSONArray;

public final class NativeWallViewUploadTask implements Runnable {
    public final NativeWallView view;
    public final WallUpload upload;
    public final String key;
    public final int id;
    public final JSONArray images;
    public final String text;
    public final Runnable onDone;
    public final String first;
    public final String second;
    public final int count;

    public NativeWallViewUploadTask(NativeWallView view, WallUpload upload, String key, int id, JSONArray images, String text, Runnable onDone, String first, String second, int count) {
        this.view = view;
        this.upload = upload;
        this.key = key;
        this.id = id;
        this.images = images;
        this.text = text;
        this.onDone = onDone;
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public final void run() {
        // The fields are passed in constructor order, and no other work is done here.
        NativeWallView.runUpload(this.view, this.upload, this.key, this.id, this.images, this.text, this.onDone, this.first, this.second, this.count);
    }
}
