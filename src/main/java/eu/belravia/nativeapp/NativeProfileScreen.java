/*
 * Builds a tabbed profile view from section JSON. Each supported details section becomes a pane
 * with a tab button in a horizontal strip and its own container, and unsupported sections are
 * rendered inline through the host in their original order. A pane's content is built only on its
 * first selection. renderGeneration is bumped on every render, so tab clicks, anchor jumps and
 * scroll callbacks created by an earlier render do nothing. The initial pane is the one remembered
 * in ProfileSectionMemory for the host's context key, else the first pane flagged open, else the
 * first pane. Each persisted selection is saved back and scrolled into view.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProfileScreen {
    /**
     * Section keys that supports accepts; sections with any other key render as plain nodes.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "posts", "about", "photos", "friends", "groups", "listings", "questions", "gifts"
    ));
    /**
     * nodes turns a JSON array into a view, and anchor registers an id with a view and a runnable
     * that reveals it. While alive is false, selection and its deferred scrolling are skipped.
     */
    interface Host {
        View nodes(JSONArray source);
        void anchor(String id, View view, Runnable reveal);
        default boolean alive() { return true; }
        default String contextKey() { return ""; }
    }
    /**
     * content stays null until the pane is first selected, and the button's tag holds its
     * underline view.
     */
    static final class Pane {
        final JSONObject source; Button button; LinearLayout container; View content;
        Pane(JSONObject source, View content) { this.source = source; this.content = content; }
    }
    final Activity activity; final ThemePalette colors; final Host host;
    final List<Pane> panes = new ArrayList<>(); HorizontalScrollView strip;
    /**
     * context is captured from the host at each render, so saves from select use the key that was
     * current when the tabs were built.
     */
    int renderGeneration; String context = "";

    /**
     * All five conditions must hold, including version exactly 1 and a children array that may be
     * empty.
     */
    static boolean supports(JSONObject node) {
        return node != null && node.optString("type").equals("details")
                && node.optBoolean("profileSection")
                && node.optInt("profileSectionVersion") == 1
                && KEYS.contains(node.optString("sectionKey"))
                && node.optJSONArray("children") != null;
    }
    NativeProfileScreen(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity; this.colors = colors; this.host = host;
    }
    View render(JSONArray sections) { return ProfilePanes.profilePanes(this, renderOwner(sections)); }
    /**
     * Keys are collected from the current panes, so duplicate section keys collapse into one
     * entry.
     */
    Set<String> available() {
        Set<String> keys = new HashSet<>();
        for (Pane pane : panes) keys.add(pane.source.optString("sectionKey"));
        return keys;
    }
    View renderOwner(JSONArray sections) {
        // Clearing panes before bumping the generation keeps stale closures from selecting an
        // index in the new list.
        panes.clear();
        final int generation = ++renderGeneration;
        this.context = host.contextKey();
        LinearLayout root = UiKit.column(activity);
        strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false); strip.setFillViewport(true);
        strip.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        strip.setContentDescription("Розділи анкети. Гортайте вкладки вліво або вправо");
        LinearLayout tabs = new LinearLayout(activity); tabs.setGravity(Gravity.CENTER_VERTICAL);
        strip.addView(tabs, new FrameLayout.LayoutParams(-2, -2));
        ContentStyle.add(root, strip, 0, 8);
        int requested = -1;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject source = sections.optJSONObject(i);
            // Unsupported sections go into root between pane containers, so document order is
            // kept; null entries are skipped.
            if (!supports(source)) {
                if (source != null) ContentStyle.add(root, host.nodes(
                        new JSONArray().put(source)), 0, 8);
                continue;
            }
            Pane pane = new Pane(source, null); panes.add(pane);
            // Captured index of this pane in panes, used by both the tab click and the anchor
            // jump.
            final int index = panes.size() - 1;
            pane.button = ContentStyle.button(activity, colors, ChatDisplay.actionLabel(
                    source.optString("sectionTitle", source.optString("text"))),
                    false, () -> {
                        if (generation == renderGeneration) select(index, true);
                    });
            pane.button.setSingleLine(true); pane.button.setEllipsize(null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Spacing is added only before the second and later tabs.
            if (index > 0) params.setMarginStart(UiKit.dp(activity, 4.0F));
            LinearLayout tab = UiKit.column(activity);
            tab.addView(pane.button);
            // underline below the tab, kept in the button's tag
            View indicator = new View(activity);
            pane.button.setTag(indicator);
            tab.addView(indicator, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 3.0F)));
            tabs.addView(tab, params);
            pane.container = UiKit.column(activity);
            root.addView(pane.container, new LinearLayout.LayoutParams(-1, -2));
            Runnable jump = () -> { if (generation == renderGeneration) select(index, true); };
            // The jump runnable is also kept on the container's tag, alongside the anchor
            // registrations.
            pane.container.setTag(jump);
            String id = source.optString("id");
            if (!id.isEmpty()) host.anchor(id, pane.container, jump);
            JSONArray anchors = source.optJSONArray("anchors");
            if (anchors != null) {
                LinearLayout container = pane.container;
                // At most 1024 anchors are registered per section, and empty ids are ignored.
                for (int a = 0; a < 1024 && a < anchors.length(); a++) {
                    String anchorId = anchors.optString(a);
                    if (!anchorId.isEmpty()) host.anchor(anchorId, container, jump);
                }
            }
            // Only the first section flagged open is recorded.
            if (requested < 0 && source.optBoolean("open")) requested = index;
        }
        // A restored key overrides the open flag; if several panes share that key, the last one
        // wins.
        String restored = host.alive() ? ProfileSectionMemory.restore(context, available()) : "";
        if (!restored.isEmpty()) {
            for (int i = 0; i < panes.size(); i++) if (restored.equals(
                    panes.get(i).source.optString("sectionKey"))) requested = i;
        }
        // With no panes the tab strip is hidden; otherwise the initial selection is persisted like
        // a click.
        if (!panes.isEmpty()) select(requested < 0 ? 0 : requested, true);
        else strip.setVisibility(android.view.View.GONE);
        return root;
    }
    void select(int requested, boolean persist) {
        // Out-of-range indices are ignored, so a stale index never throws.
        if (!host.alive() || requested < 0 || requested >= panes.size()) return;
        for (int i = 0; i < panes.size(); i++) {
            final Pane pane = panes.get(i); final boolean selected = i == requested;
            // Empty children show a placeholder text. If host.nodes returns null, nothing is added
            // and content stays null, so the next selection tries again.
            if (selected && pane.content == null) {
                JSONArray children = pane.source.optJSONArray("children");
                pane.content = children.length() == 0
                        ? ThemeWidgets.text(activity, colors,
                                "Немає доступного вмісту в цьому розділі.", 14, false)
                        : host.nodes(children);
                if (pane.content != null)
                    pane.container.addView(pane.content, new LinearLayout.LayoutParams(-1, -2));
            }
            pane.container.setVisibility(selected ? android.view.View.VISIBLE : android.view.View.GONE);
            ContentStyle.tab(pane.button, colors, selected);
            // These settings are applied after ContentStyle.tab, so the button keeps these
            // padding, size and background values whatever that call set.
            Button button = pane.button;
            button.setBackground(null); button.setStateListAnimator(null);
            button.setMinWidth(0); button.setMinimumWidth(0);
            int minHeight = UiKit.dp(activity, 44.0F);
            button.setMinHeight(minHeight); button.setMinimumHeight(minHeight);
            int horizontal = UiKit.dp(activity, 6.0F), vertical = UiKit.dp(activity, 12.0F);
            button.setPadding(horizontal, vertical, horizontal, vertical);
            button.setTextSize(13.0F); button.setElevation(0.0F);
            pane.button.setTextColor(selected ? colors.accent : colors.muted);
            Object indicator = button.getTag();
            // A color of 0 makes the underline transparent on unselected tabs.
            if (indicator != null) ((View) indicator).setBackgroundColor(selected ? colors.accent : 0);
            if (Build.VERSION.SDK_INT >= 30) pane.button.setStateDescription(selected
                    ? "Обраний розділ" : "Інший розділ");
            // Selection is also reported through the accessibility node, since the visible state
            // is only color.
            pane.button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        android.view.View host, android.view.accessibility
                        .AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info); info.setSelected(selected);
                }
            });
        }
        if (persist) ProfileSectionMemory.save(context,
                panes.get(requested).source.optString("sectionKey"), available());
        if (persist) {
            final Button selectedButton = panes.get(requested).button;
            final HorizontalScrollView scrollView = strip;
            final int scrollGeneration = renderGeneration;
            // Posted so the strip has laid out before it is measured. It returns early if a newer
            // render happened, the strip was replaced, the host is gone, or the button is
            // unselected or detached.
            scrollView.post(() -> {
                if (scrollGeneration != renderGeneration || scrollView != strip
                        || !host.alive() || !selectedButton.isSelected()
                        || selectedButton.getParent() == null) return;
                android.view.View parent = (android.view.View) selectedButton.getParent();
                // Uses the tab wrapper's bounds inside the strip's content and scrolls by the
                // smallest amount. For example, if left is 300, right is 380, scroll is 0 and
                // width is 250, it scrolls to 130.
                int left = parent.getLeft(), right = parent.getRight();
                int current = scrollView.getScrollX(), width = scrollView.getWidth();
                if (left < current) scrollView.smoothScrollTo(left, 0);
                else if (right > current + width)
                    scrollView.smoothScrollTo(right - width, 0);
            });
        }
    }
}
