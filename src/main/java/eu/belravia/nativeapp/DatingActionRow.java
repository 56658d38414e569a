/*
 * A centred LinearLayout whose orientation and child layout params are rewritten on every measure
 * pass, based on its children's natural widths.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class DatingActionRow extends LinearLayout {
    DatingActionRow(Context context) { super(context); setGravity(Gravity.CENTER); }
    // Lays buttons out in a row, stacking them vertically when their natural widths do not fit.
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with UNSPECIFIED specs to get natural sizes, which are summed with
        // margins and padding; GONE children add nothing.
        int requiredWidth = getPaddingLeft() + getPaddingRight(); int intrinsic = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index); if (child.getVisibility() == GONE) continue;
            child.measure(intrinsic, intrinsic); requiredWidth += child.getMeasuredWidth();
            LayoutParams params = (LayoutParams) child.getLayoutParams(); requiredWidth += params.leftMargin + params.rightMargin;
        }
        // An UNSPECIFIED width sets no limit, so in that case the row never stacks.
        boolean vertical = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(widthMeasureSpec) < requiredWidth;
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        for (int index = 0; index < getChildCount(); index++) {
            LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
            // In a row the children share the width by equal weight from zero width; when stacked
            // each takes the full width with no weight.
            params.width = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0; params.weight = vertical ? 0 : 1;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
