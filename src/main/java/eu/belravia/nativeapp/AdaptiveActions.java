package eu.belravia.nativeapp;

import android.content.Context;
import android.view.View;

/** A row of actions laid out as DatingActionRow: equal widths side by side, stacked when they don't fit. */
final class AdaptiveActions extends DatingActionRow {
    AdaptiveActions(Context context) { super(context); }

    void action(View view) {
        int gap = UiKit.dp(getContext(), 3); LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(gap, gap, gap, gap); addView(view, params);
    }
}
