/*
 * Restyles Android widgets from a ThemePalette, layering colors from ThemeTokens over the base
 * styling that UiKit applies. Each styling method calls the matching UiKit method first, so its
 * own overrides win, then sets sizes, line wrapping, state-dependent colors and backgrounds.
 * normalize walks a view tree and sends each view to input, spinner, compound or progress by its
 * type. spinner also wraps the spinner's adapter in ThemedAdapter, so every row is restyled as it
 * is produced.
 */
package eu.belravia.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

final class ThemeWidgets {
  /**
   * ColorStateList picks the first state set that matches, so the disabled set comes first and the
   * empty set catches every other state; color arrays paired with it are ordered {disabled,
   * normal}.
   */
  private static final int[][] ENABLED = {new int[]{-android.R.attr.state_enabled}, new int[0]};

  private ThemeWidgets() {}

  static LinearLayout card(Context c, ThemePalette p) {
    LinearLayout b=UiKit.column(c);
    b.setPadding(UiKit.dp(c,16),UiKit.dp(c,16),UiKit.dp(c,16),UiKit.dp(c,16));
    surface(b,p,20);
    return b;
  }
  static TextView text(Context c, ThemePalette p, String s, int sp, boolean bold) {
    TextView v=UiKit.text(c,p,ContentPolicy.plain(s),sp,bold);
    v.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);v.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    // Only bold text of 19sp or more is marked as a heading: 20sp bold qualifies, 18sp bold does
    // not.
    if(bold&&sp>=19) ContentAccessibility.heading(v);
    ThemeTokens t=ThemeTokens.of(p);
    v.setLinkTextColor(t.link);
    v.setHighlightColor(t.highlight);
    return v;
  }
  static void styleButton(Button b, ThemePalette p, boolean primary) {
    UiKit.styleButton(b,p,primary);
    Context c=b.getContext(); ThemeTokens t=ThemeTokens.of(p);
    // 48dp minimums in both directions keep short labels at a usable touch size.
    b.setMinHeight(UiKit.dp(c,48)); b.setMinimumHeight(UiKit.dp(c,48)); b.setMinWidth(UiKit.dp(c,48)); b.setMinimumWidth(UiKit.dp(c,48));
    // Labels wrap over as many lines as needed instead of being cut to one line with an ellipsis.
    b.setSingleLine(false); b.setMaxLines(Integer.MAX_VALUE); b.setEllipsize(null); b.setHorizontallyScrolling(false);
    b.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);b.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    // StateListDrawable uses the first state added that matches, so a disabled button that is also
    // focused shows the disabled fill; the empty set goes last as the default.
    StateListDrawable st=new StateListDrawable();
    st.addState(new int[]{-android.R.attr.state_enabled},UiKit.shape(c,t.disabledFill,10,t.line));
    GradientDrawable focused=UiKit.shape(c,primary?p.accent:p.field,10,0);
    focused.setStroke(UiKit.dp(c,2),primary?p.primaryText:p.text);
    st.addState(new int[]{android.R.attr.state_focused},focused);
    st.addState(new int[]{},UiKit.shape(c,primary?p.accent:p.field,10,primary?0:t.line));
    // The opaque mask uses the same 10 radius, so the ripple is limited to the button's rounded
    // outline.
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(t.ripple),st,UiKit.shape(c,0xffffffff,10,0)));
    b.setTextColor(new ColorStateList(ENABLED,new int[]{t.disabledText,primary?p.primaryText:p.text}));
    b.setHighlightColor(t.highlight);
  }
  static Button button(Context c, ThemePalette p, String label, Runnable a) {
    Button b=new Button(c); b.setText(label); styleButton(b,p,false); b.setOnClickListener(v->a.run()); return b;
  }
  static void input(EditText e, ThemePalette p) {
    UiKit.input(e,p); Context c=e.getContext(); ThemeTokens t=ThemeTokens.of(p);
    // OR-ing keeps the IME flags already set; the added flag stops the fullscreen extracted editor
    // from opening, for example in landscape.
    e.setImeOptions(e.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    e.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
    e.setTextColor(new ColorStateList(ENABLED,new int[]{t.disabledText,p.text}));
    // The hint color comes from the muted color checked against the field color, with 4.65 passed
    // as the contrast target.
    e.setHintTextColor(ThemeTokens.readable(p.muted,t.field,4.65));
    e.setLinkTextColor(t.link);
    e.setHighlightColor(t.highlight);
    e.setMinimumHeight(UiKit.dp(c,56));
    ThemeForm.inputBackground(e,p);
    // The cursor and selection-handle getters and setters exist only from API 29. mutate gives
    // each drawable its own state, so the tint does not spread to other fields that share it.
    if(Build.VERSION.SDK_INT>=29){
      Drawable cursor=e.getTextCursorDrawable(); if(cursor!=null){cursor=cursor.mutate(); cursor.setTint(p.accent); e.setTextCursorDrawable(cursor);}
      Drawable left=e.getTextSelectHandleLeft(),right=e.getTextSelectHandleRight(),middle=e.getTextSelectHandle();
      if(left!=null){left=left.mutate(); left.setTint(p.accent); e.setTextSelectHandleLeft(left);}
      if(right!=null){right=right.mutate(); right.setTint(p.accent); e.setTextSelectHandleRight(right);}
      if(middle!=null){middle=middle.mutate(); middle.setTint(p.accent); e.setTextSelectHandle(middle);}
    }
  }
  /**
   * Draws the rounded field background with a stroked chevron near the trailing edge; scale is the
   * display density, so 4*scale equals 4dp.
   */
  static final class SpinnerSurface extends Drawable {
    final GradientDrawable background;
    final Paint mark=new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean rtl; final float scale; final int inset;
    SpinnerSurface(Context c,ThemePalette p,boolean rtl){
      ThemeTokens t=ThemeTokens.of(p); this.rtl=rtl; this.scale=c.getResources().getDisplayMetrics().density; this.inset=UiKit.dp(c,20);
      background=UiKit.shape(c,t.field,14,t.outline);
      mark.setColor(p.muted); mark.setStrokeWidth(2*scale); mark.setStyle(Paint.Style.STROKE);
      mark.setStrokeCap(Paint.Cap.ROUND); mark.setStrokeJoin(Paint.Join.ROUND);
    }
    @Override public void draw(Canvas canvas){
      Rect r=getBounds(); background.setBounds(r); background.draw(canvas);
      // The chevron is centred 20dp in from the right edge, or from the left edge in RTL. For
      // example, width 300px at density 2 gives inset 40 and x=260, so the path runs (252,y-4),
      // (260,y+4), (268,y-4).
      float x=rtl?r.left+inset:r.right-inset, y=r.exactCenterY();
      Path arrow=new Path(); arrow.moveTo(x-4*scale,y-2*scale); arrow.lineTo(x,y+2*scale); arrow.lineTo(x+4*scale,y-2*scale);
      canvas.drawPath(arrow,mark);
    }
    /**
     * Alpha and color filter go to both the background and the mark, so the whole drawable fades
     * or tints as one.
     */
    @Override public void setAlpha(int alpha){background.setAlpha(alpha); mark.setAlpha(alpha); invalidateSelf();}
    @Override public void setColorFilter(ColorFilter filter){background.setColorFilter(filter); mark.setColorFilter(filter); invalidateSelf();}
    /**
     * Rounded corners leave transparent pixels, so the drawable cannot report itself as opaque.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
  }
  static void spinner(Spinner s,ThemePalette p){
    ThemeTokens t=ThemeTokens.of(p); Context c=s.getContext(); UiKit.spinner(s,p);
    // Clearing the tint list stops any inherited background tint from recoloring SpinnerSurface.
    s.setBackgroundTintList(null);
    // The 34dp end padding keeps text clear of the chevron drawn 20dp in from that edge.
    s.setPaddingRelative(UiKit.dp(c,14),UiKit.dp(c,10),UiKit.dp(c,34),UiKit.dp(c,10));
    // RTL is read once here, so the chevron side follows the layout direction at the time of the
    // call.
    s.setBackground(new SpinnerSurface(c,p,s.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL));
    s.setPopupBackgroundDrawable(UiKit.shape(c,t.panel,16,t.line));
    // The instanceof check stops repeated calls from wrapping the adapter twice. The selection is
    // saved first and restored without animation; a position of -1 (nothing selected) is not
    // restored.
    SpinnerAdapter a=s.getAdapter(); if(a!=null&&!(a instanceof ThemedAdapter)){int position=s.getSelectedItemPosition(); s.setAdapter(new ThemedAdapter(a,p)); if(position>=0) s.setSelection(position,false);}
  }
  /**
   * Forwards every adapter query and observer registration to the source, so data changes in the
   * source still reach the spinner; only the returned views are restyled.
   */
  static final class ThemedAdapter extends BaseAdapter {
    final SpinnerAdapter source; final ThemePalette p;
    ThemedAdapter(SpinnerAdapter a,ThemePalette palette){source=a;p=palette;}
    @Override public int getCount(){return source.getCount();}
    @Override public Object getItem(int position){return source.getItem(position);}
    @Override public long getItemId(int position){return source.getItemId(position);}
    /**
     * Sources that are not ListAdapters are treated as having every item enabled.
     */
    @Override public boolean areAllItemsEnabled(){return !(source instanceof ListAdapter)||((ListAdapter)source).areAllItemsEnabled();}
    @Override public boolean hasStableIds(){return source.hasStableIds();}
    @Override public boolean isEnabled(int position){return !(source instanceof ListAdapter)||((ListAdapter)source).isEnabled(position);}
    @Override public int getItemViewType(int position){return source.getItemViewType(position);}
    @Override public int getViewTypeCount(){return source.getViewTypeCount();}
    @Override public void registerDataSetObserver(android.database.DataSetObserver observer){source.registerDataSetObserver(observer);}
    @Override public void unregisterDataSetObserver(android.database.DataSetObserver observer){source.unregisterDataSetObserver(observer);}
    @Override public View getView(int position,View reuse,ViewGroup parent){return tint(source.getView(position,reuse,parent),position,false);}
    @Override public View getDropDownView(int position,View reuse,ViewGroup parent){return tint(source.getDropDownView(position,reuse,parent),position,true);}
    /**
     * Restyles each view the source returns, recycled ones included, so every property is set each
     * time rather than changed step by step. drop is true for popup rows, which get 16dp side
     * padding and the panel color; the closed view gets no side padding and a transparent
     * background, so SpinnerSurface shows through. Views that are not TextViews only get the
     * background.
     */
    View tint(View v,int position,boolean drop){
      ThemeTokens t=ThemeTokens.of(p);
      // The layout height is forced to WRAP_CONTENT so multi-line labels can grow past the 48dp
      // minimum.
      if(v instanceof TextView){TextView x=(TextView)v; x.setTextColor(isEnabled(position)?p.text:t.disabledText); x.setTextSize(16); x.setSingleLine(false); x.setMaxLines(Integer.MAX_VALUE); x.setEllipsize(null); x.setHorizontallyScrolling(false); x.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);x.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); x.setMinHeight(UiKit.dp(v.getContext(),48)); x.setMinimumHeight(UiKit.dp(v.getContext(),48)); ViewGroup.LayoutParams lp=x.getLayoutParams(); if(lp!=null){lp.height=ViewGroup.LayoutParams.WRAP_CONTENT; x.setLayoutParams(lp);} x.setGravity(Gravity.CENTER_VERTICAL); x.setPaddingRelative(UiKit.dp(v.getContext(),drop?16:0),UiKit.dp(v.getContext(),8),UiKit.dp(v.getContext(),drop?16:0),UiKit.dp(v.getContext(),8)); if(x instanceof android.widget.CheckedTextView) ((android.widget.CheckedTextView)x).setCheckMarkTintList(ColorStateList.valueOf(p.accent));}
      v.setBackgroundColor(drop?t.panel:Color.TRANSPARENT);
      return v;
    }
  }
  static void compound(CompoundButton b,ThemePalette p){
    Context c=b.getContext(); ThemeTokens t=ThemeTokens.of(p); b.setTextColor(new ColorStateList(ENABLED,new int[]{t.disabledText,p.text}));
    b.setMinimumHeight(UiKit.dp(c,48)); b.setMinimumWidth(UiKit.dp(c,48)); b.setSingleLine(false); b.setMaxLines(Integer.MAX_VALUE); b.setEllipsize(null);
    // Order: disabled, then checked, then default, so a disabled checked box uses the disabled
    // color.
    int[][] s={new int[]{-android.R.attr.state_enabled},new int[]{android.R.attr.state_checked},new int[0]};
    b.setButtonTintList(new ColorStateList(s,new int[]{t.disabledText,p.accent,p.muted}));
    // The track when checked is the panel color blended 38% toward the accent; unchecked and
    // disabled tracks both use the line color.
    if(b instanceof Switch){Switch sw=(Switch)b; sw.setShowText(false); sw.setSwitchMinWidth(UiKit.dp(c,44)); sw.setThumbTintList(new ColorStateList(s,new int[]{t.disabledText,p.accent,p.muted})); sw.setTrackTintList(new ColorStateList(s,new int[]{t.line,ThemeTokens.blend(t.panel,p.accent,.38),t.line})); sw.setSplitTrack(false);}
  }
  /**
   * SeekBar extends ProgressBar, so it reaches this method and also gets its thumb tinted.
   */
  static void progress(ProgressBar v,ThemePalette p){ThemeTokens t=ThemeTokens.of(p); v.setProgressTintList(ColorStateList.valueOf(p.accent));v.setProgressBackgroundTintList(ColorStateList.valueOf(t.line));v.setIndeterminateTintList(ColorStateList.valueOf(p.accent)); if(v instanceof SeekBar)((SeekBar)v).setThumbTintList(ColorStateList.valueOf(p.accent));}
  static void normalize(View v,ThemePalette p){
    // The else-if order picks one styler per view; a Switch is handled as a CompoundButton and a
    // SeekBar as a ProgressBar.
    if(v instanceof EditText)input((EditText)v,p); else if(v instanceof Spinner)spinner((Spinner)v,p); else if(v instanceof CompoundButton)compound((CompoundButton)v,p); else if(v instanceof ProgressBar)progress((ProgressBar)v,p);
    // Children are visited whether or not the parent matched a styler. A Spinner is a ViewGroup,
    // so its current children are visited as well.
    if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++)normalize(g.getChildAt(i),p);}
  }
  static TextView badge(Context c,ThemePalette p,String s){ThemeTokens t=ThemeTokens.of(p);TextView v=UiKit.badge(c,p,s);v.setTextColor(t.onAccentSoft);v.setBackground(UiKit.shape(c,t.accentSoft,10,t.line));return v;}
  /**
   * A polite live region lets screen readers announce changes to this view. Only direct children
   * are checked: text equal to the title becomes a heading, and every other TextView turns muted.
   */
  static LinearLayout state(Context c,ThemePalette p,String icon,String title,String message,boolean progress){LinearLayout v=UiKit.state(c,p,icon,title,message,progress);surface(v,p,20);v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);for(int i=0;i<v.getChildCount();i++){View child=v.getChildAt(i);if(child instanceof TextView){TextView tv=(TextView)child;tv.setTextIsSelectable(false);if(tv.getText().toString().equals(title)){ContentAccessibility.heading(tv);}else tv.setTextColor(ThemeTokens.of(p).muted);}}return v;}
  /**
   * Zero elevation removes the shadow, leaving the border as the only edge.
   */
  static void surface(View v,ThemePalette p,int radius){v.setBackground(UiKit.shape(v.getContext(),p.surface,radius,p.border));v.setElevation(0f);}
}
