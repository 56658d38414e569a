/*
 * A transport bar that binds to the running AudioPlaybackService and builds a MediaController from
 * the binder's session token. It redraws its title, status, timeline and buttons from that
 * session's playback state, metadata and extras. Attaching to a window calls refresh, which binds
 * and retries. Connecting creates the controller, registers the callback and starts a half-second
 * ticker. disconnect undoes all of that and hides the bar. Every draw and every command first
 * checks that the account and session epoch captured at construction still hold, and disconnects
 * or does nothing otherwise.
 */
package eu.belravia.nativeapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.drawable.InsetDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Compact transport bar bound to the media session of the running
 * AudioPlaybackService.
 */
final class NativeAudioDock extends LinearLayout {
  private final ThemePalette colors;
  private final SessionCoordinator ownerSession;
  /**
   * userId read at construction, or Integer.MIN_VALUE when either the session or prefs was
   * missing; that sentinel makes both ownership checks pass unconditionally.
   */
  private final int ownerAccount;
  /**
   * Epoch of the captured session, 0 when there was none; compared against both the live session
   * and the session's extras.
   */
  private final long ownerEpoch;
  /**
   * Main-looper handler used for bind retries, the ticker and controller callbacks, so all of this
   * state is touched on one thread; detach clears every message it holds.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaController controller;
  private AudioPlaybackService.SessionBinder sessionBinder;
  /**
   * Set only from bindService's result; it blocks a second bind and decides whether disconnect
   * must unbind.
   */
  private boolean bound;
  private boolean attached;
  /**
   * Drag state: set at touch start and cleared on release or disconnect; while scrubbing, draw
   * leaves the progress and clock text alone.
   */
  private boolean scrubbing;
  private String scrubIdentity="";
  private long scrubDuration;
  private AlertDialog timerDialog;
  /**
   * Counts bind retries: values 0 to 4 pass retries++<5, so one call to refresh makes at most six
   * bind attempts, 200 ms apart.
   */
  private int retries;
  private LinearLayout copy, timeline, controls;
  private TextView title, status, time;
  private ProgressBar loading;
  private Button toggle, stop, timer;
  private SeekBar seek;

  /**
   * Held as a field so removeCallbacks can cancel a pending retry.
   */
  private final Runnable connect=this::bindExisting;
  /**
   * Redraws every 500 ms so the position clock and the sleep countdown advance between session
   * callbacks.
   */
  private final Runnable ticker=new Runnable(){public void run(){
    if(!attached||controller==null)return;
    draw();
    // draw() may drop the controller; only re-arm while one remains.
    if(controller!=null)handler.postDelayed(this,500);
  }};
  private final MediaController.Callback callback=new MediaController.Callback(){
    public void onMetadataChanged(MediaMetadata m){draw();}
    public void onPlaybackStateChanged(PlaybackState s){draw();}
    // Extras carry the sleep deadline and generation; redraw at once rather
    // than on the next tick.
    public void onExtrasChanged(Bundle e){draw();}
    // A destroyed session leaves nothing to control, so the binding is released too.
    public void onSessionDestroyed(){disconnect();}
  };
  private final ServiceConnection connection=new ServiceConnection(){
    // A connection that arrives after detach is ignored. An unexpected binder type, or any failure
    // while building the controller, goes through disconnect, which also unbinds.
    public void onServiceConnected(ComponentName n,IBinder b){if(!attached)return;if(!(b instanceof AudioPlaybackService.SessionBinder)){disconnect();return;}try{
      sessionBinder=(AudioPlaybackService.SessionBinder)b;
      controller=new MediaController(getContext(),sessionBinder.token());
      controller.registerCallback(callback,handler);draw();
      // Removing before posting keeps a single ticker chain; the null check covers draw having
      // disconnected.
      handler.removeCallbacks(ticker);
      if(controller!=null)handler.post(ticker);
    }catch(RuntimeException x){disconnect();}}
    // Every way of losing the service leads to the same teardown.
    public void onServiceDisconnected(ComponentName n){disconnect();}
    public void onBindingDied(ComponentName n){disconnect();}
    public void onNullBinding(ComponentName n){disconnect();}
  };
  /**
   * Owner identity is captured once and never updated, so after an account or session change this
   * instance stops drawing and ignores commands. The bar starts GONE and appears only once draw
   * sees a live playback state.
   */
  NativeAudioDock(Context x,ThemePalette p){super(x);colors=p;ownerSession=Api.session;
    ownerAccount=Api.prefs!=null&&ownerSession!=null?Api.prefs.getInt("userId",0):Integer.MIN_VALUE;
    ownerEpoch=ownerSession==null?0:ownerSession.epoch();setVisibility(GONE);setGravity(Gravity.CENTER_VERTICAL);setOrientation(HORIZONTAL);
    setPadding(dp(14),dp(8),dp(14),dp(8));
    setBackground(UiKit.shape(x,ThemeTokens.of(p).panel,16,p.border));
    copy=UiKit.column(x);
    title=ContentStyle.text(x,p,"Аудіо",14,true);title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(title);
    LinearLayout st=new LinearLayout(x);st.setGravity(Gravity.CENTER_VERTICAL);
    loading=new ProgressBar(x);
    loading.setIndeterminateTintList(ColorStateList.valueOf(p.accent));loading.setVisibility(GONE);
    loading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(16),dp(16));
    lp.setMarginEnd(dp(6));st.addView(loading,lp);
    status=ContentStyle.caption(x,p,"");status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    st.addView(status,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    copy.addView(st);
    timeline=UiKit.column(x);time=ContentStyle.caption(x,p,"");timeline.addView(time);
    // The bar works in thousandths of the duration: with 200000 ms, progress 250 means 50000 ms.
    seek=new SeekBar(x);seek.setVisibility(GONE);seek.setMax(1000);seek.setMinimumHeight(dp(48));
    seek.setProgressTintList(ColorStateList.valueOf(p.accent));seek.setThumbTintList(ColorStateList.valueOf(p.accent));
    seek.setProgressBackgroundTintList(ColorStateList.valueOf(p.border));
    timeline.addView(seek,new LinearLayout.LayoutParams(-1,dp(48)));timeline.setVisibility(GONE);copy.addView(timeline);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar s,int v,boolean u){
        // Only user changes count. Outside a drag a change seeks at once. During a drag only the
        // clock text follows, and only while the track is still the one the drag started on.
        if(u&&(!scrubbing||scrubIdentity.equals(trackIdentity()))){
          long d=duration();
          if(d>0){
            // Compute the target once from this progress value for both the
            // clock text and the seek command.
            long t=d*v/1000;
            time.setText(MediaPolicy.clock(t)+" / "+MediaPolicy.clock(d));
            if(!scrubbing)seekTo(t);
          }
        }}
      // Remember the track at drag start so a release after a track change
      // does not seek.
      public void onStartTrackingTouch(SeekBar s){
        scrubbing=true;scrubIdentity=trackIdentity();scrubDuration=duration();
      }
      public void onStopTrackingTouch(SeekBar s){
        // Release seeks only when the drag started here and both track identity and duration are
        // unchanged; draw then resyncs progress from the session.
        boolean same=scrubbing&&scrubIdentity.equals(trackIdentity())&&scrubDuration==duration();
        scrubbing=false;long d=duration();if(same&&d>0)seekTo(d*s.getProgress()/1000);
        draw();
      }});
    addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    controls=new LinearLayout(x);controls.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
    // Pauses only when the state is playing; paused, completed or errored sessions all get play,
    // which also serves as the retry.
    toggle=control("play","Відтворити",()->{if(!controllerOwned())return;PlaybackState s=controller.getPlaybackState();
      if(s!=null&&s.getState()==PlaybackState.STATE_PLAYING)controller.getTransportControls().pause();
      else controller.getTransportControls().play();});
    stop=control("stop","Зупинити аудіо",()->{if(controllerOwned())controller.getTransportControls().stop();});
    LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(dp(48),dp(48));
    plp.setMarginStart(dp(8));controls.addView(toggle,plp);
    LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(dp(48),dp(48));
    slp.setMarginStart(dp(6));controls.addView(stop,slp);
    timer=ContentStyle.button(x,p,"Таймер",false,this::chooseTimer);
    timer.setContentDescription("Таймер вимкнення аудіо");timer.setMinWidth(0);
    timer.setMinimumWidth(0);timer.setTextSize(14);timer.setMaxLines(2);
    timer.setPadding(dp(6),0,dp(6),0);
    LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));tlp.setMarginStart(dp(6));
    controls.addView(timer,tlp);
    addView(controls,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  }


  /**
   * The threshold grows with font scale: at scale 1.2 it is 220+216 = 436 dp, so 420 dp of width
   * after padding stacks vertically. Layout params change before super.onMeasure so this pass
   * already uses them.
   */
  @Override protected void onMeasure(int w,int h){
    int width=MeasureSpec.getSize(w)-getPaddingLeft()-getPaddingRight();
    float scale=getResources().getConfiguration().fontScale;
    // Large fonts always stack; otherwise stack only when a known width is
    // too narrow for text and controls side by side.
    boolean compact=scale>=1.5f||(MeasureSpec.getMode(w)!=MeasureSpec.UNSPECIFIED&&
      width<dp(220)+Math.round(dp(180)*Math.max(1f,scale)));
    setOrientation(compact?VERTICAL:HORIZONTAL);
    title.setMaxLines(compact?3:2);
    LinearLayout.LayoutParams clp=(LinearLayout.LayoutParams)copy.getLayoutParams();
    clp.width=compact?ViewGroup.LayoutParams.MATCH_PARENT:0;
    clp.weight=compact?0:1;
    LinearLayout.LayoutParams cp=(LinearLayout.LayoutParams)controls.getLayoutParams();
    cp.width=compact?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT;
    cp.topMargin=compact?dp(4):0;super.onMeasure(w,h);
  }

  /** Rebinds to the playback service with a fresh retry budget. */
  void refresh(){if(!attached)return;retries=0;handler.removeCallbacks(connect);bindExisting();}

  /**
   * Returns early when detached, already bound or no longer owned. Flags 0 leave out
   * BIND_AUTO_CREATE, so this binding does not create the service.
   */
  private void bindExisting(){
    if(!attached||bound||!ownerCurrent())return;
    try{bound=getContext().bindService(new Intent(getContext(),AudioPlaybackService.class),connection,0);}
    catch(RuntimeException x){bound=false;}
    // The service may not be running yet; retry a few times.
    if(!bound&&retries++<5)handler.postDelayed(connect,200);
  }

  /**
   * The single render path: ownership check, then state gating (none hides, stopped disconnects),
   * then title, status, timer, toggle and timeline. Status priority is error, then pending,
   * completed, playing and paused.
   */
  private void draw(){
    if(controller==null)return;
    if(!controllerOwned()){disconnect();return;}
    PlaybackState s=controller.getPlaybackState();
    if(s==null||s.getState()==PlaybackState.STATE_NONE){setVisibility(GONE);return;}
    if(s.getState()==PlaybackState.STATE_STOPPED){
      // A stopped session releases the binding and hides the dock.
      disconnect();return;
    }
    MediaMetadata m=controller.getMetadata();
    String text="";
    Bundle dockExtras=controller.getExtras();
    // A caption is asked for only when the generation extra is a Long; the service receives the
    // token, owner account, epoch and that generation.
    if(sessionBinder!=null&&dockExtras!=null&&dockExtras.get("belravia.audio.generation")instanceof Long)
      text=sessionBinder.caption(controller.getSessionToken(),ownerAccount,ownerEpoch,
        dockExtras.getLong("belravia.audio.generation"));
    // Fall back to the metadata title when the service gives no caption.
    if(text.isEmpty())text=m==null?"":m.getString(MediaMetadata.METADATA_KEY_TITLE);
    title.setText(MediaPolicy.title(text,"audio"));
    Bundle extras=controller.getExtras();
    boolean completed=extras!=null&&extras.getBoolean("belravia.audio.completed",false);
    // The deadline is on the elapsedRealtime clock; the button shows the remaining time, clamped
    // at zero once it has passed.
    long sleepEnds=extras==null?0:extras.getLong("belravia.audio.sleep",0);
    boolean playing=s.getState()==PlaybackState.STATE_PLAYING;
    boolean pending=s.getState()==PlaybackState.STATE_BUFFERING
      ||s.getState()==PlaybackState.STATE_CONNECTING;
    boolean error=s.getState()==PlaybackState.STATE_ERROR;
    status.setText(error?(s.getErrorMessage()==null?
      "Не вдалося відтворити аудіо. Спробуйте знову.":s.getErrorMessage()):
      pending?"Підключення…":completed?"Завершено":(playing?"Відтворення":"На паузі"));
    // The timer needs the generation extra, because chooseTimer sends it with the choice.
    boolean sleepAvailable=extras!=null&&extras.containsKey("belravia.audio.generation")
      &&!error&&!pending;
    timer.setVisibility(sleepAvailable?VISIBLE:GONE);
    timer.setEnabled(!pending&&!error);
    timer.setText(sleepEnds>0?MediaPolicy.clock(Math.max(0,sleepEnds-SystemClock.elapsedRealtime())):"Таймер");
    loading.setVisibility(pending?VISIBLE:GONE);
    long a=s.getActions();
    // Either the specific pause/play action or the combined play-pause action enables the toggle.
    boolean actionReady=((a&(playing?PlaybackState.ACTION_PAUSE:PlaybackState.ACTION_PLAY))!=0)||
      ((a&PlaybackState.ACTION_PLAY_PAUSE)!=0);
    toggle.setEnabled(!pending&&actionReady);stop.setEnabled((a&PlaybackState.ACTION_STOP)!=0);
    // In error the glyph gives way to text and the button widens to fit it.
    toggle.setForeground(error?null:new InsetDrawable(
      new MediaGlyph(playing?"pause":"play",colors.text),dp(13)));
    toggle.setText(error?"Повторити":"");toggle.setPadding(error?dp(10):0,0,error?dp(10):0,0);
    ((LinearLayout.LayoutParams)toggle.getLayoutParams()).width=
      error?ViewGroup.LayoutParams.WRAP_CONTENT:dp(48);
    toggle.setContentDescription(error?"Повторити відтворення аудіо":(playing?"Призупинити аудіо":
      (completed?"Відтворити аудіо знову":"Відновити аудіо")));toggle.setTooltipText(toggle.getContentDescription());
    // The timeline appears only with a positive duration, a non-negative position and no error or
    // pending state.
    long d=duration();boolean media=d>0&&s.getPosition()>=0&&!error&&!pending;
    timeline.setVisibility(media?VISIBLE:GONE);seek.setVisibility(media?VISIBLE:GONE);
    seek.setEnabled(media&&(a&PlaybackState.ACTION_SEEK_TO)!=0);
    if(media&&!scrubbing){
      // Example: position 45000 ms of 180000 ms gives progress 250.
      long p=position(s,d);seek.setProgress((int)(1000*p/d));
      String t=MediaPolicy.clock(p)+" / "+MediaPolicy.clock(d);time.setText(t);
      seek.setContentDescription("Позиція аудіо. "+MediaPolicy.clock(p)+
        " із "+MediaPolicy.clock(d));
    }
    if(scrubbing&&!scrubIdentity.equals(trackIdentity())){
      // The drag started on another track, so it has no valid target.
      seek.setEnabled(false);time.setText("Доріжка змінилася. Перемотування скасовано.");
    }
    // A layout pass is requested because the toggle's width may have changed above.
    setVisibility(VISIBLE);requestLayout();
  }

  /** Identifies the current track, preferring the service generation. */
  private String trackIdentity(){
    if(controller==null)return"";
    Bundle extras=controller.getExtras();
    if(extras!=null&&extras.get("belravia.audio.generation")instanceof Long)
      return"generation:"+extras.getLong("belravia.audio.generation");
    MediaMetadata m=controller.getMetadata();
    return m==null?"":m.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)+"|"
      +m.getString(MediaMetadata.METADATA_KEY_TITLE)+"|"+duration();
  }

  /**
   * Does nothing without a generation extra or while a dialog is already showing, so only one
   * dialog is open at a time.
   */
  private void chooseTimer(){
    if(!controllerOwned())return;
    Bundle extras=controller.getExtras();
    if(extras==null||!(extras.get("belravia.audio.generation")instanceof Long)
      ||(timerDialog!=null&&timerDialog.isShowing()))return;
    long mine=extras.getLong("belravia.audio.generation");
    // The choice applies only while the generation is still the one the
    // dialog opened for.
    final int[] minutes={0,15,30,60};
    timerDialog=ThemeDialogs.builder(getContext(),colors).setTitle("Вимкнути аудіо")
      .setItems(new String[]{"Без таймера","Через 15 хвилин","Через 30 хвилин",
        "Через 1 годину"},(d,i)->{
        if(!controllerOwned())return;
        Bundle current=controller.getExtras();
        // The generation is checked again at click time, and a click made after it changed sends
        // nothing.
        if(current==null||current.getLong("belravia.audio.generation",-1)!=mine)return;
        Bundle b=new Bundle();b.putLong("belravia.audio.generation",mine);
        b.putInt("minutes",minutes[i]);
        // Sends the generation the dialog opened for along with the minutes.
        controller.getTransportControls().sendCustomAction("belravia.audio.sleep.set",b);
      })
      .setNegativeButton("Скасувати",null).create();
    timerDialog.show();
  }

  /** True while the account and session captured at construction are still current. */
  private boolean ownerCurrent(){
    // Without a captured account there is nothing to compare against.
    if(ownerAccount==Integer.MIN_VALUE)return true;
    // The same session object must still be current, and the account must match both the session
    // and prefs, with the epoch unchanged.
    return ownerSession!=null&&ownerSession==Api.session&&Api.prefs!=null&&
      ownerAccount==ownerSession.account()&&
      ownerAccount==Api.prefs.getInt("userId",0)&&ownerEpoch==ownerSession.epoch();
  }

  /**
   * Gates every command and every draw; a false result from draw leads to disconnect.
   */
  private boolean controllerOwned(){
    if(controller==null||!ownerCurrent())return false;
    // Sessions without extras or without a captured account are accepted;
    // otherwise the session's account and epoch must match the owner.
    Bundle extras=controller.getExtras();
    return extras==null||ownerAccount==Integer.MIN_VALUE||
      (extras.containsKey("belravia.audio.account")&&
        extras.getInt("belravia.audio.account")==ownerAccount&&
        extras.getLong("belravia.audio.epoch",Long.MIN_VALUE)==ownerEpoch);
  }

  /**
   * Missing or negative durations become 0, which hides the timeline and blocks seeking.
   */
  private long duration(){MediaMetadata m=controller==null?null:controller.getMetadata();
    return m==null?0:Math.max(0,m.getLong(MediaMetadata.METADATA_KEY_DURATION));}
  /**
   * Extrapolates while playing: a 10000 ms position, 2000 ms since the update and speed 1.5 give
   * 13000 ms, clamped to the range from 0 to d.
   */
  private long position(PlaybackState s,long d){long p=s.getPosition();
    if(s.getState()==PlaybackState.STATE_PLAYING&&s.getLastPositionUpdateTime()>0)
      p+=(long)(Math.max(0,SystemClock.elapsedRealtime()-s.getLastPositionUpdateTime())*s.getPlaybackSpeed());
    return Math.max(0,Math.min(d,p));}
  /**
   * Clamps the target and refuses when the session is in error, buffering or connecting, or lacks
   * ACTION_SEEK_TO.
   */
  void seekTo(long position){if(!controllerOwned())return;
    PlaybackState s=controller.getPlaybackState();long d=duration();
    if(d>0&&s!=null&&(s.getActions()&PlaybackState.ACTION_SEEK_TO)!=0&&
      s.getState()!=PlaybackState.STATE_ERROR&&s.getState()!=PlaybackState.STATE_BUFFERING&&
      s.getState()!=PlaybackState.STATE_CONNECTING)
      controller.getTransportControls().seekTo(Math.max(0,Math.min(d,position)));}
  /**
   * Icon-only button: the glyph is inset 13 dp and the label serves as both content description
   * and tooltip.
   */
  private Button control(String glyph,String label,Runnable click){
    Button b=ContentStyle.button(getContext(),colors,"",false,click);
    b.setPadding(0,0,0,0);b.setForeground(new InsetDrawable(
      new MediaGlyph(glyph,colors.text),dp(13)));
    b.setContentDescription(label);b.setTooltipText(label);return b;
  }

  /** Drops the controller, binding and timer dialog, and hides the dock. */
  private void disconnect(){sessionBinder=null;scrubbing=false;if(timerDialog!=null){timerDialog.dismiss();timerDialog=null;}
    // Each step checks or clears its own state, so repeated calls do no extra work; an unbind the
    // system rejects is ignored.
    handler.removeCallbacks(connect);handler.removeCallbacks(ticker);
    if(controller!=null){controller.unregisterCallback(callback);controller=null;}
    if(bound){bound=false;try{getContext().unbindService(connection);}
      catch(IllegalArgumentException ignored){}}setVisibility(GONE);}
  /**
   * attached must be true before refresh, which returns early otherwise.
   */
  @Override protected void onAttachedToWindow(){super.onAttachedToWindow();attached=true;refresh();}
  /**
   * Clearing attached first makes a late connection callback ignore itself; then every pending
   * retry and tick is dropped before teardown.
   */
  @Override protected void onDetachedFromWindow(){attached=false;handler.removeCallbacksAndMessages(null);
    disconnect();super.onDetachedFromWindow();}
  private int dp(int n){return UiKit.dp(getContext(),n);}
}
