/*
 * Prepares and summarises a JSON content tree for an intro view about audio and video. prepare
 * works on a copy: it collects every existing id, gives each playable media node lacking one a
 * generated unique id, and drops repeated media in cards whose media is titled by a level-3
 * heading. render scans the tree with a fresh instance, counting distinct audio, video, external
 * and unplayable items and noting the first id of each kind, then builds a column whose buttons
 * pass that id to the jump callback. Each walk stops past depth 30 and skips the children of form
 * nodes; the scan also stops after 1500 nodes.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEntertainmentIntro {
    /**
     * Index 0 is audio and index 1 is video, in both first and counts; an empty first entry means
     * no id was found for that kind.
     */
    private final String[] first = {"", ""};
    private final int[] counts = {0, 0};
    /**
     * Keys of media and external items already counted, so repeats anywhere in the tree count
     * once.
     */
    private final Set<String> seen = new HashSet<>();
    private boolean limited;
    private int visited;
    private int external;
    private int unavailable;

    /**
     * Null input gives null, and on a JSONException the untouched source is returned; otherwise
     * the copy is edited and the caller's array is left unchanged.
     */
    static JSONArray prepare(JSONArray source) {
        if (source == null) {
            return null;
        }
        try {
            JSONArray copy = new JSONArray(source.toString());
            Set<String> ids = new HashSet<>();
            collectIds(copy, ids, 0);
            // The one-element array is a counter shared by every level of the recursion.
            assign(copy, ids, new int[]{0}, 0);
            return copy;
        } catch (JSONException e) {
            return source;
        }
    }

    /**
     * All ids are gathered before any are generated, so a new id cannot match one that appears
     * later in the tree.
     */
    private static void collectIds(JSONArray nodes, Set<String> ids, int depth) {
        if (nodes == null || depth > 30) {
            return;
        }
        for (int i = 0; i < nodes.length(); i = i + 1) {
            JSONObject node = nodes.optJSONObject(i);
            if (node != null) {
                String id = node.optString("id");
                if (!id.isEmpty()) {
                    ids.add(id);
                }
                if (!"form".equals(node.optString("type"))) {
                    collectIds(node.optJSONArray("children"), ids, depth + 1);
                }
            }
        }
    }

    private static void assign(
            JSONArray nodes, Set<String> ids, int[] serial, int depth) throws JSONException {
        if (nodes == null || depth > 30) {
            return;
        }
        for (int i = 0; i < nodes.length(); i = i + 1) {
            JSONObject node = nodes.optJSONObject(i);
            if (node != null) {
                // Only media with a recognised kind, a usable https address and no id of its own
                // gets an id.
                if ("media".equals(node.optString("type"))
                        && !MediaPolicy.kind(node.optString("kind")).isEmpty()
                        && !MediaPolicy.https(
                                node.optString("url"), "https://media.example").isEmpty()
                        && node.optString("id").isEmpty()) {
                    String id;
                    // The counter keeps rising past taken ids: if native-media-1 already exists,
                    // the node gets native-media-2.
                    do {
                        id = "native-media-" + ++serial[0];
                    } while (ids.contains(id));
                    ids.add(id);
                    node.put("id", id);
                }
                if (!"form".equals(node.optString("type"))) {
                    JSONArray children = node.optJSONArray("children");
                    // Only a card with no layout whose media is titled by a heading is
                    // deduplicated, and children is read again afterwards so the recursion walks
                    // the filtered list.
                    if ("card".equals(node.optString("type"))
                            && node.optString("layout").isEmpty()
                            && knownMediaCard(children)) {
                        node.put("children", uniqueControls(children));
                    }
                    assign(node.optJSONArray("children"), ids, serial, depth + 1);
                }
            }
        }
    }

    /**
     * True when some media child's text equals the text of a level-3 heading among the same
     * children.
     */
    private static boolean knownMediaCard(JSONArray children) {
        if (children == null) {
            return false;
        }
        Set<String> headings = new HashSet<>();
        for (int i = 0; i < children.length(); i = i + 1) {
            JSONObject node = children.optJSONObject(i);
            if (node != null && "heading".equals(node.optString("type"))
                    && node.optInt("level") == 3) {
                headings.add(node.optString("text"));
            }
        }
        for (int i = 0; i < children.length(); i = i + 1) {
            JSONObject node = children.optJSONObject(i);
            if (node != null && "media".equals(node.optString("type"))
                    && headings.contains(node.optString("text"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps order and every non-media or unplayable entry; among playable media only the first
     * with a given kind, address and text survives.
     */
    private static JSONArray uniqueControls(JSONArray children) {
        JSONArray result = new JSONArray();
        Set<String> controls = new HashSet<>();
        for (int i = 0; i < children.length(); i = i + 1) {
            JSONObject node = children.optJSONObject(i);
            if (node != null && "media".equals(node.optString("type"))) {
                String kind = MediaPolicy.kind(node.optString("kind"));
                String address = MediaPolicy.https(
                        node.optString("url"), "https://media.example");
                if (!kind.isEmpty() && !address.isEmpty()
                        && !controls.add(kind + "|" + address + "|" + node.optString("text"))) {
                    continue;
                }
            }
            result.put(children.opt(i));
        }
        return result;
    }

    static View render(
            Context context, ThemePalette colors, JSONArray nodes, Consumer<String> jump) {
        NativeEntertainmentIntro index = new NativeEntertainmentIntro();
        // The scan fills counts, first, external and unavailable before any view is built from
        // them.
        index.scan(nodes, 0);
        LinearLayout box = UiKit.column(context);
        TextView heading = ContentStyle.text(context, colors, "Час для себе", 26, true);
        ContentAccessibility.heading(heading);
        ContentStyle.add(box, heading, 0, 8);
        ContentStyle.add(box, ContentStyle.caption(context, colors,
                "Музика, радіо, відео та інші розваги спільноти"), 0, 14);
        // Buttons appear only when at least one playable item was found; otherwise an empty state
        // is shown instead.
        if (index.counts[0] + index.counts[1] > 0) {
            ContentStyle.add(box, ContentStyle.caption(context, colors, index.limited
                    ? "Матеріали у першій частині сторінки" : "Матеріали на цій сторінці"), 0, 6);
            AdaptiveActions actions = new AdaptiveActions(context);
            for (int k = 0; k < 2; k = k + 1) {
                if (index.counts[k] > 0) {
                    // Copied into an effectively final local so the click lambda can capture it.
                    int type = k;
                    String label = (k == 0 ? "Аудіо" : "Відео") + " · " + index.counts[k];
                    Button b = ContentStyle.button(context, colors, label, false,
                            () -> {
                                if (!index.first[type].isEmpty()) {
                                    jump.accept(index.first[type]);
                                }
                            });
                    // A kind whose first item has no id keeps its button, but disabled, since
                    // there is nowhere to jump.
                    b.setEnabled(!index.first[type].isEmpty());
                    actions.addView(b);
                }
            }
            ContentStyle.add(box, actions, 0, 16);
        } else {
            ContentStyle.add(box, ContentFeedback.state(context, colors, "empty",
                    "Аудіо й відео не показані",
                    "На цій сторінці немає матеріалів для відтворення в додатку. "
                            + "Інші категорії та пошук залишаються нижче.",
                    null), 0, 12);
        }
        if (index.external > 0) {
            ContentStyle.add(box, ContentStyle.caption(context, colors,
                    "Зовнішні матеріали · " + index.external
                            + ". Відкриваються окремо."), 0, 12);
        }
        if (index.unavailable > 0) {
            ContentStyle.add(box, ContentFeedback.message(context, colors, "warning",
                    "Матеріалів без доступної захищеної адреси · " + index.unavailable
                            + ". Відтворення для них недоступне."), 0, 12);
        }
        return box;
    }

    private void scan(JSONArray nodes, int depth) {
        if (nodes == null || depth > 30) {
            return;
        }
        for (int n = 0; n < nodes.length(); n = n + 1) {
            // visited rises before the check, so the 1501st node sets limited and the walk stops;
            // limited then unwinds the parent loops below.
            if (visited++ >= 1500) {
                limited = true;
                return;
            }
            JSONObject node = nodes.optJSONObject(n);
            if (node != null) {
                String type = node.optString("type");
                if ("media".equals(type)) {
                    String kind = MediaPolicy.kind(node.optString("kind"));
                    String address = MediaPolicy.https(node.optString("url"), "https://media.example");
                    // Without a usable address the raw url forms the key, so a repeated unplayable
                    // item counts once.
                    String key = kind + "|"
                            + (address.isEmpty() ? node.optString("url") : address);
                    if (seen.add(key)) {
                        if (kind.isEmpty() || address.isEmpty()) {
                            unavailable++;
                        } else {
                            // audio goes to index 0 and any other recognised kind to index 1.
                            int i = kind.equals("audio") ? 0 : 1;
                            counts[i]++;
                            if (first[i].isEmpty()) {
                                first[i] = node.optString("id");
                            }
                        }
                    }
                } else if ("external".equals(type)
                        && !MediaPolicy.https(
                                node.optString("url"), "https://media.example").isEmpty()
                        && seen.add("external|" + node.optString("url"))) {
                    external++;
                }
                if (!"form".equals(type)) {
                    scan(node.optJSONArray("children"), depth + 1);
                }
                // Stops this level at once when a deeper call hit the node cap.
                if (limited) {
                    return;
                }
            }
        }
    }
}
