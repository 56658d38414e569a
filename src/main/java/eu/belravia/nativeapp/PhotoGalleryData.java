/*
 * Turns a list of raw photo items into de-duplicated copies keyed by their normalized source, in
 * first-seen order, and maps the requested raw index to its index in that list.
 */
package eu.belravia.nativeapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Converts one loaded update into an unambiguous gallery model. */
final class PhotoGalleryData {
    final List<JSONObject> items = new ArrayList<>();
    final int selected;

    PhotoGalleryData(List<JSONObject> raw, int requested) {
        List<String> sources = new ArrayList<>();
        Map<String, JSONObject> unique = new LinkedHashMap<>();
        if (raw != null) for (JSONObject item: raw) {
            String source = item == null ? "" : DatingPhotos.source(item.opt("url"));
            // One source per raw item, empty ones included, so indices here match the requested
            // raw position.
            sources.add(source);
            if (source.isEmpty()) continue;
            try {
                JSONObject existing = unique.get(source);
                if (existing == null) {
                    // Stored entries are copies built from the item's JSON text, so filling in
                    // fields below does not change the caller's items.
                    JSONObject copy = new JSONObject(item.toString());
                    copy.put("url", source);
                    unique.put(source, copy);
                } else {
                    // A duplicate URL fills in text and photo data the first entry lacks.
                    if (ContentPolicy.plain(existing.optString("text")).isEmpty()
                            && !ContentPolicy.plain(item.optString("text")).isEmpty())
                        existing.put("text", item.optString("text"));
                    if (existing.optJSONObject("photo") == null && item.optJSONObject("photo") != null)
                        existing.put("photo", new JSONObject(item.optJSONObject("photo").toString()));
                }
            } catch (JSONException ignored) {}
        }
        items.addAll(unique.values());
        // With raw sources A, B, A, C and requested 2, the source is A, so selected becomes 0.
        selected = PhotoGalleryPolicy.selected(sources, requested,
            new ArrayList<>(unique.keySet()));
    }
}
