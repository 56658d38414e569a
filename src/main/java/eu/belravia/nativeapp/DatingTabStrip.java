/*
 * Horizontally scrolling row of dating tab buttons. onMeasure first measures each tab at its
 * natural width, lets DatingPresentation.tabWidths share out the available width, and writes those
 * widths into the layout params before the normal measure runs. onLayout records the viewport
 * width and the selected tab's edges, and when either changes it posts a scroll that brings the
 * selected tab fully into view. The selected tab is recorded only in addTab, from the button's
 * selected state at that moment, so selection must be set before the tab is added.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** Sizes the dating tabs to the viewport and scrolls the selected tab into view. */
final class DatingTabStrip extends HorizontalScrollView {
    /**
     * The last* fields start at -1 so the first layout always runs the scroll check.
     */
    private final LinearLayout row; private final int gap; private View selectedTab; private int lastWidth = -1, lastStart = -1, lastEnd = -1;

    DatingTabStrip(Context context) {
        super(context); gap = UiKit.dp(context, 4); setHorizontalScrollBarEnabled(false); setFillViewport(true);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        setContentDescription("Розділи знайомств. Гортайте вкладки вліво або вправо");
        row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every tab after the first gets a start margin of the gap, which is the same gap passed to
     * tabWidths.
     */
    void addTab(Button tab) { tab.setSingleLine(true); tab.setEllipsize(null); tab.setMinWidth(UiKit.dp(getContext(), 48)); tab.setMinimumWidth(UiKit.dp(getContext(), 48)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (row.getChildCount() > 0) params.setMarginStart(gap); row.addView(tab, params); if (tab.isSelected()) selectedTab = tab; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with UNSPECIFIED specs to get their natural widths; a negative
        // available width is clamped to 0 below.
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(); int[] desired = new int[row.getChildCount()]; int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < desired.length; i++) { View child = row.getChildAt(i); child.measure(unspecified, unspecified); desired[i] = child.getMeasuredWidth(); }
        int[] widths = DatingPresentation.tabWidths(Math.max(0, available), desired, gap);
        // These widths must be set before super.onMeasure so the row is measured with the assigned
        // sizes.
        for (int i = 0; i < widths.length; i++) row.getChildAt(i).getLayoutParams().width = widths[i];
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom); int viewport = getWidth() - getPaddingLeft() - getPaddingRight();
        // Edges are in scroll-content coordinates, row offset plus tab offset, so they match
        // getScrollX below.
        boolean selectedChanged = selectedTab != null && (lastStart != row.getLeft() + selectedTab.getLeft() || lastEnd != row.getLeft() + selectedTab.getRight());
        if (lastWidth == viewport && !selectedChanged) return; lastWidth = viewport; lastStart = selectedTab == null ? -1 : row.getLeft() + selectedTab.getLeft(); lastEnd = selectedTab == null ? -1 : row.getLeft() + selectedTab.getRight();
        // Posted so that it reads final positions; the runnable checks again that the view is
        // attached and the tab is still in the row, because either may change before it runs.
        if (selectedTab != null) post(() -> {
            if (!isAttachedToWindow() || selectedTab == null || selectedTab.getParent() != row) return;
            int start = row.getLeft() + selectedTab.getLeft(); int end = row.getLeft() + selectedTab.getRight();
            int visibleLeft = getScrollX() + getPaddingLeft(); int visibleRight = getScrollX() + getWidth() - getPaddingRight();
            // Scrolls only as far as needed: with visible 0..300 and the tab at 280..360 it
            // scrolls right by 60. A tab wider than the viewport is aligned by its start.
            if (start < visibleLeft) scrollBy(start - visibleLeft, 0); else if (end > visibleRight) scrollBy(end - visibleRight, 0);
        });
    }
}
