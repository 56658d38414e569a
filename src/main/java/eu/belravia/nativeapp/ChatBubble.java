/*
 * Vertical message bubble whose width is capped at 360 dp or 86% of the offered width, whichever
 * is smaller.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.widget.LinearLayout;

final class ChatBubble extends LinearLayout {
    ChatBubble(Context context) { super(context); setOrientation(VERTICAL); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec);
        // For example, 400 px offered gives at most 344 px; with an unspecified width only the 360
        // dp cap applies.
        int max = Math.min(UiKit.dp(getContext(), 360), Math.round(available * 0.86f));
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) max = UiKit.dp(getContext(), 360);
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(Math.max(1, max), MeasureSpec.AT_MOST),
            heightMeasureSpec
        );
    }
}
