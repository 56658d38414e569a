/*
 * Gives the photo viewer images, thumbnails, a liveness check and a details area for one item. For
 * a photo shown to a signed-in user, details adds a like button and a button that lists likers.
 * The like button starts with a placeholder label and is then managed by main.photoLike, which
 * shares its three one-element arrays between the first call and every later click.
 */
package eu.belravia.nativeapp;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

class PhotoViewerHost implements NativePhotoViewer.Host {
    final MainActivity main;
    final int mine, account;

    PhotoViewerHost(MainActivity main, int mine, int account) {
        this.main = main;
        this.mine = mine;
        this.account = account;
    }

    @Override public NativeImage image(String url) {return main.image(url, false);}

    /**
     * Thumbnails are new NativeImage instances that get main.colors as their palette directly,
     * instead of going through main.image.
     */
    @Override public NativeImage thumbnail(String url) {NativeImage n = new NativeImage(main, false, 128); n.palette(main.colors); n.load(url); return n;}

    @Override public boolean alive() {return mine == main.generation && account == Api.prefs.getInt("userId", 0) && !main.isDestroyed();}

    @Override
    public void details(JSONObject item, LinearLayout details, Dialog dialog) {
        // The item's text is shown only when it is non-empty.
        if (!item.optString("text").isEmpty()) main.add(details, main.text(item.optString("text"), 15, false));
        JSONObject photo = item.optJSONObject("photo");
        if (photo != null && main.state.optBoolean("signedIn")) {
            int owner = photo.optInt("owner"); String path = photo.optString("path");
            Button like = main.button("Завантажую вподобання…", () -> {}); main.add(details, like);
            // One-element arrays let the click lambda and photoLike share flags they can change.
            // ready[0] is read when a click happens, so each click passes whatever value photoLike
            // has stored by then.
            boolean[] state = {false}, pending = {false}, ready = {false};
            like.setOnClickListener(v -> main.photoLike(owner, path, ready[0], state, pending, ready, like, dialog));
            main.add(details, main.button("Хто вподобав", () -> main.likers("photo", String.valueOf(owner), path)));
            // This first call runs at once with false in place of ready[0], while the button still
            // shows its placeholder label.
            main.photoLike(owner, path, false, state, pending, ready, like, dialog);
        }
    }
}
