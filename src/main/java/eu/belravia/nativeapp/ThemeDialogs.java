/*
 * Themes Android dialogs after their views exist. It colours the window background, makes the
 * framework's inner panels transparent, recolours and wraps the title and message, styles the
 * action buttons, wraps any list adapter, and restyles input controls found anywhere in the
 * window. `watch` re-runs `apply` each time the decor view attaches, while `show` and the
 * `Builder` subclass also call `apply` right after showing. `apply` can therefore run several
 * times on one dialog, and the check for an existing `ThemedList` keeps the adapter from being
 * wrapped twice. `messageViewport` limits the message scroller's height so the title, message and
 * buttons fit within the visible screen.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

final class ThemeDialogs {
  private ThemeDialogs() {
  }

  /**
   * Returns a builder whose `create` registers `watch` and whose `show` also applies the theme
   * immediately.
   */
  static AlertDialog.Builder builder(Context context, ThemePalette palette) {
    return new Builder(context, palette);
  }

  /**
   * The listener is never removed, so each reattachment of the decor reapplies the theme. The work
   * is posted so it runs after the attach pass. The `isShowing` check skips it if the dialog was
   * dismissed before the runnable ran.
   */
  static void watch(Dialog dialog, ThemePalette palette) {
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    View decor = window.getDecorView();
    decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        view.post(() -> {
          if (dialog.isShowing()) {
            apply(dialog, palette);
          }
        });
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
      }
    });
  }

  /**
   * `watch` is registered before `show` so the attach that happens during `show` is caught.
   * `apply` then runs at once, so the theme does not wait for the posted pass.
   */
  static void show(Dialog dialog, ThemePalette palette) {
    watch(dialog, palette);
    dialog.show();
    apply(dialog, palette);
  }

  static void apply(Dialog dialog, ThemePalette palette) {
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    ThemeTokens tokens = ThemeTokens.of(palette);
    Context context = dialog.getContext();
    // Rounded panel background with a 22dp radius, outlined in the line colour.
    window.setBackgroundDrawable(UiKit.shape(context, tokens.panel, 22, tokens.line));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Force-dark is turned off so the system does not recolour the palette colours a second
      // time.
      window.getDecorView().setForceDarkAllowed(false);
    }
    for (String id : new String[] {
        "parentPanel", "topPanel", "contentPanel", "customPanel", "buttonPanel"
    }) {
      // Framework ids are looked up by name. `getIdentifier` returns 0 when a name does not exist,
      // and that panel is then skipped.
      int resource = context.getResources().getIdentifier(id, "id", "android");
      View panel = resource == 0 ? null : window.findViewById(resource);
      if (panel != null) {
        panel.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      }
    }
    int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
    View title = titleId == 0 ? null : window.findViewById(titleId);
    if (title instanceof TextView) {
      TextView heading = (TextView) title;
      heading.setTextColor(palette.text);
      wrap(heading);
      ContentAccessibility.heading(heading);
    }
    View messageView = window.findViewById(android.R.id.message);
    if (messageView instanceof TextView) {
      TextView message = (TextView) messageView;
      message.setTextColor(palette.text);
      message.setLinkTextColor(tokens.link);
      wrap(message);
    }
    if (dialog instanceof AlertDialog) {
      AlertDialog alert = (AlertDialog) dialog;
      ContentDialogActions.apply(alert, palette);
      if (messageView instanceof TextView) {
        messageViewport(window, (TextView) messageView);
      }
      ListView list = alert.getListView();
      if (list != null) {
        list.setBackgroundColor(tokens.panel);
        list.setDivider(new android.graphics.drawable.ColorDrawable(tokens.line));
        list.setDividerHeight(UiKit.dp(context, 1));
        ListAdapter adapter = list.getAdapter();
        // The check on the adapter type is what makes repeated `apply` calls leave a list
        // unchanged. Checked positions, the first visible row and its pixel offset are read before
        // `setAdapter` and restored after it, so the list keeps its choices and scroll position.
        if (adapter != null && !(adapter instanceof ThemedList)) {
          SparseBooleanArray checked = list.getCheckedItemPositions();
          SparseBooleanArray copy = checked == null ? null : checked.clone();
          int first = list.getFirstVisiblePosition();
          // The top of the first child records how far that row is scrolled, so
          // `setSelectionFromTop` can put it back at the same pixel position.
          int offset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
          list.setAdapter(new ThemedList(adapter, palette));
          if (copy != null) {
            for (int index = 0; index < copy.size(); index++) {
              list.setItemChecked(copy.keyAt(index), copy.valueAt(index));
            }
          }
          if (first > 0) {
            list.setSelectionFromTop(first, offset);
          }
        }
      }
    }
    // Runs on every pass, including for dialogs that are not `AlertDialog`s, and walks the whole
    // decor tree.
    controls(window.getDecorView(), palette);
  }

  /**
   * Finds the nearest `ScrollView` above the message. Nothing changes if there is none, or if it
   * is a `ContentDialogScroll`. Otherwise the space left for the message is the visible screen
   * height minus the decor's vertical padding, minus 48dp, minus the measured heights and margins
   * of the title and button panels. The scroller's height becomes the smaller of the message
   * height and that limit. For example, a 1600px screen with 700px of other content leaves 900px,
   * so a 1200px message scrolls inside 900px while a 300px message gets exactly 300px.
   */
  private static void messageViewport(Window window, TextView message) {
    ScrollView scroller = null;
    ViewParent parent = message.getParent();
    while (parent instanceof View) {
      if (parent instanceof ScrollView) {
        scroller = (ScrollView) parent;
        break;
      }
      parent = parent.getParent();
    }
    if (scroller == null || scroller instanceof ContentDialogScroll) {
      return;
    }
    View decor = window.getDecorView();
    android.graphics.Rect visible = new android.graphics.Rect();
    decor.getWindowVisibleDisplayFrame(visible);
    int screenHeight = visible.height() > 0
        ? visible.height()
        : message.getResources().getDisplayMetrics().heightPixels;
    // Before the decor has been laid out, its width is estimated as the screen width minus 64dp.
    int width = decor.getWidth() > 0
        ? decor.getWidth()
        : message.getResources().getDisplayMetrics().widthPixels - UiKit.dp(message.getContext(), 64);
    int nonMessageHeight = decor.getPaddingTop() + decor.getPaddingBottom()
        + UiKit.dp(message.getContext(), 48);
    for (String id : new String[] {"topPanel", "buttonPanel"}) {
      int resource = message.getResources().getIdentifier(id, "id", "android");
      View panel = resource == 0 ? null : decor.findViewById(resource);
      if (panel == null || panel.getVisibility() == View.GONE) {
        continue;
      }
      int panelWidth = panel.getWidth() > 0 ? panel.getWidth() : width;
      // Each panel is measured at its width and an unbounded height, so its natural height is
      // known even before layout. The panel's minimum height is used if that is larger.
      panel.measure(
          View.MeasureSpec.makeMeasureSpec(Math.max(0, panelWidth), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      nonMessageHeight += Math.max(panel.getMeasuredHeight(), panel.getMinimumHeight());
      if (panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        nonMessageHeight += margin.topMargin + margin.bottomMargin;
      }
    }
    int textWidth = Math.max(0,
        (scroller.getWidth() > 0 ? scroller.getWidth() : width)
            - scroller.getPaddingLeft() - scroller.getPaddingRight());
    // Measuring with an `AT_MOST` width makes the text wrap at the scroller's inner width, which
    // gives its real wrapped height.
    message.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int messageHeight = message.getMeasuredHeight()
        + scroller.getPaddingTop() + scroller.getPaddingBottom();
    int limit = Math.max(0, screenHeight - nonMessageHeight);
    ViewGroup.LayoutParams params = scroller.getLayoutParams();
    // Layout params are only reassigned when the height actually changes, which avoids a layout
    // request on every pass.
    if (params != null && params.height != Math.min(messageHeight, limit)) {
      params.height = Math.min(messageHeight, limit);
      scroller.setLayoutParams(params);
    }
  }

  /**
   * Lets the text run to any number of lines with no ellipsis or horizontal scrolling.
   */
  static void wrap(TextView text) {
    text.setSingleLine(false);
    text.setMaxLines(Integer.MAX_VALUE);
    text.setEllipsize(null);
    text.setHorizontallyScrolling(false);
    text.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
    text.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
  }

  /**
   * Date and time pickers are skipped along with everything inside them, and so is a
   * `NumberPicker` after its text is recoloured. Other groups are searched recursively.
   */
  private static void controls(View view, ThemePalette palette) {
    if (view instanceof DatePicker || view instanceof TimePicker) {
      return;
    }
    if (view instanceof NumberPicker) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ((NumberPicker) view).setTextColor(palette.text);
      }
      return;
    } else if (view instanceof EditText) {
      EditText edit = (EditText) view;
      // The field's own minimum height is read first and put back after `ThemeWidgets.input`, but
      // only when it was above zero.
      int minHeight = edit.getMinHeight();
      ThemeWidgets.input(edit, palette);
      if (minHeight > 0) {
        edit.setMinHeight(minHeight);
        edit.setMinimumHeight(minHeight);
      }
    } else if (view instanceof Spinner) {
      ThemeWidgets.spinner((Spinner) view, palette);
    } else if (view instanceof CompoundButton) {
      ThemeWidgets.compound((CompoundButton) view, palette);
    } else if (view instanceof ProgressBar) {
      ThemeWidgets.progress((ProgressBar) view, palette);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        controls(group.getChildAt(index), palette);
      }
    }
  }

  /**
   * `AlertDialog.Builder.show` creates the dialog through `create`, so dialogs shown here are both
   * watched and themed immediately.
   */
  private static final class Builder extends AlertDialog.Builder {
    final ThemePalette palette;

    Builder(Context context, ThemePalette palette) {
      super(context);
      this.palette = palette;
    }

    @Override
    public AlertDialog create() {
      AlertDialog dialog = super.create();
      ThemeDialogs.watch(dialog, palette);
      return dialog;
    }

    @Override
    public AlertDialog show() {
      AlertDialog dialog = super.show();
      ThemeDialogs.apply(dialog, palette);
      return dialog;
    }
  }

  /**
   * Passes every adapter query and observer registration through to `source`, so its data changes
   * reach the list directly. Only `getView` adds styling.
   */
  private static final class ThemedList extends BaseAdapter {
    final ListAdapter source;
    final ThemePalette palette;

    ThemedList(ListAdapter source, ThemePalette palette) {
      this.source = source;
      this.palette = palette;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return source.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
      return source.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      source.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      source.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
      return source.getCount();
    }

    @Override
    public Object getItem(int position) {
      return source.getItem(position);
    }

    @Override
    public long getItemId(int position) {
      return source.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
      return source.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The view-type calls also delegate, so `convertView` comes from the same type in `source`
      // and can be reused by it.
      View view = source.getView(position, convertView, parent);
      ThemeTokens tokens = ThemeTokens.of(palette);
      if (view instanceof TextView) {
        TextView row = (TextView) view;
        // Disabled positions use the disabled text colour. Text rows get a minimum height of 48dp,
        // wrap-content height and 10dp vertical padding.
        row.setTextColor(source.isEnabled(position) ? palette.text : tokens.disabledText);
        ThemeDialogs.wrap(row);
        row.setMinHeight(UiKit.dp(view.getContext(), 48));
        row.setMinimumHeight(UiKit.dp(view.getContext(), 48));
        row.setMinimumWidth(UiKit.dp(view.getContext(), 48));
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params != null) {
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          row.setLayoutParams(params);
        }
        row.setPaddingRelative(
            row.getPaddingStart(), UiKit.dp(view.getContext(), 10),
            row.getPaddingEnd(), UiKit.dp(view.getContext(), 10));
        if (row instanceof android.widget.CheckedTextView) {
          ((android.widget.CheckedTextView) row).setCheckMarkTintList(
              android.content.res.ColorStateList.valueOf(palette.accent));
        }
      }
      // Applied to every row, including rows that are not text views.
      view.setBackgroundColor(tokens.panel);
      return view;
    }

    @Override
    public int getItemViewType(int position) {
      return source.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
      return source.getViewTypeCount();
    }
  }
}
