/*
 * Shows a full-screen incoming-call screen over the lock screen for the call event whose key
 * arrives in the launching intent, and keeps it open only while SharedPushEvents still reports
 * that event as valid. open() runs on creation and on every new intent: it resolves the event,
 * rebuilds the views and starts the polling runnable, which onResume restarts and onPause stops.
 * Decline hands the key to SharedActionReceiver. Answer may first ask the keyguard to unlock, then
 * opens SharedScreen with an accept action. The answerAttempt counter lets late keyguard callbacks
 * detect that they no longer belong to the current attempt.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class SharedIncomingCallActivity extends Activity {
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread, where it can safely
     * call finish().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPushEvents.Event event;
    private String eventKey;
    private TextView state;
    private Button accept;
    private Button decline;
    /**
     * Counter that open(), answer() and onDestroy() each increase; an answer captures its own
     * value, and selected() rejects callbacks whose value is out of date.
     */
    private long answerAttempt;
    /**
     * answering blocks repeat taps and declining while an unlock or launch is pending; destroyed
     * is set in onDestroy so that late callbacks return early.
     */
    private boolean answering, destroyed;

    // Closes the screen as soon as the call event is no longer valid.
    private final Runnable check = new Runnable() { @Override public void run() {
        if (destroyed || isFinishing()) return;
        if (SharedPushEvents.getValid(SharedIncomingCallActivity.this, eventKey) == null) finish();
        else handler.postDelayed(this, 500);
    }};

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (getActionBar() != null) getActionBar().hide();
        // API 27 and later use the activity methods, and older versions use the equivalent window
        // flags, so the screen shows over the lock screen and wakes the display.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(0xff10182a); getWindow().setNavigationBarColor(0xff10182a);
        open(getIntent());
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
    private void open(Intent intent) {
        // Resets before the new key is read: stops the old poll, clears a pending answer and bumps
        // the counter, so a keyguard callback for the previous event is ignored.
        handler.removeCallbacks(check); answering=false; answerAttempt++;
        eventKey = intent == null ? null : intent.getStringExtra("sharedEventKey");
        event = SharedPushEvents.getValid(this, eventKey);
        // Missing or non-call events close the screen at once, so buildView only runs with a
        // non-null event of kind "call".
        if (event == null || !"call".equals(event.kind)) finish(); else { buildView(); handler.post(check); }
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView tv = new TextView(this); tv.setText(value); tv.setTextSize(size); tv.setTextColor(color); tv.setGravity(Gravity.CENTER); return tv;
    }
    private GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(color); return g;
    }
    private void buildView() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL); root.setFitsSystemWindows(true); root.setPadding(dp(24),dp(26),dp(24),dp(28));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff192c49,0xff10182a,0xff23354c}));
        TextView brand = text("СВОЇ", 15, 0xffaebed4); brand.setLetterSpacing(.22f); brand.setTypeface(null, Typeface.BOLD); root.addView(brand,new LinearLayout.LayoutParams(-1,dp(42)));
        root.addView(new View(this),new LinearLayout.LayoutParams(1,0,.7f));
        // Caps the avatar at 196dp, leaving 36dp per side on narrow screens; for example, density
        // 3 and width 540px give min(588, 540-216) = 324px.
        int avatar = Math.min(dp(196), getResources().getDisplayMetrics().widthPixels - dp(72));
        FrameLayout ring = new FrameLayout(this); GradientDrawable ringDrawable = circle(0xff253f5e); ringDrawable.setStroke(dp(1),0xff8cb6e4); ring.setBackground(ringDrawable); ring.setPadding(dp(4),dp(4),dp(4),dp(4));
        FrameLayout face = new FrameLayout(this); face.setBackground(circle(0xff314d6f)); face.setClipToOutline(true);
        TextView initials = text(initials(event.senderName), 58, 0xffffffff); initials.setTypeface(null,Typeface.BOLD); face.addView(initials,new FrameLayout.LayoutParams(-1,-1));
        // The photo is added after the initials, so it covers them once a bitmap is loaded; until
        // then the initials stay visible.
        ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); face.addView(photo,new FrameLayout.LayoutParams(-1,-1)); ring.addView(face,new FrameLayout.LayoutParams(-1,-1));
        root.addView(ring,new LinearLayout.LayoutParams(avatar,avatar));
        // The key is captured because the load can finish after onNewIntent has swapped events;
        // the requested size removes the 4dp ring padding on each side and is at least 1.
        String fetchedKey = eventKey; SharedAvatar.loadPortrait(this,event.avatarUrl,Math.max(1,avatar-dp(8)),bitmap -> {
            if (destroyed || isFinishing() || !fetchedKey.equals(eventKey) || bitmap == null || SharedPushEvents.getValid(this,fetchedKey) == null) return;
            photo.setImageBitmap(bitmap);
        });
        TextView name = text(event.senderName, 30, 0xffffffff); name.setTypeface(null,Typeface.BOLD); name.setMaxLines(3); LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(-1,-2); nameParams.topMargin=dp(26); root.addView(name,nameParams);
        state = text("video".equals(event.callType)?"Вхідний відеодзвінок":"Вхідний аудіодзвінок",17,0xffc8d6e9); LinearLayout.LayoutParams stateParams=new LinearLayout.LayoutParams(-1,-2); stateParams.topMargin=dp(10); root.addView(state,stateParams);
        root.addView(new View(this),new LinearLayout.LayoutParams(1,0,1f));
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        decline = actionButton("Відхилити", 0xffe25565); accept = actionButton("Прийняти", 0xff34b88c);
        decline.setOnClickListener(v -> decline()); accept.setOnClickListener(v -> answer());
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(68),1); p.setMargins(dp(6),0,dp(6),0); actions.addView(decline,p); actions.addView(accept,new LinearLayout.LayoutParams(p));
        root.addView(actions,new LinearLayout.LayoutParams(-1,dp(82))); root.addView(text("Дзвінок через інтернет",12,0xff91a5bf),new LinearLayout.LayoutParams(-1,dp(36)));
        setContentView(root);
    }
    private Button actionButton(String label, int colour) { Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(0xffffffff); b.setTypeface(null,Typeface.BOLD); GradientDrawable g=new GradientDrawable(); g.setColor(colour); g.setCornerRadius(dp(34)); b.setBackground(g); return b; }
    /**
     * Takes the first code point of the first word plus that of the last word and uppercases them
     * with the root locale; "anna maria petrenko" gives "AP". offsetByCodePoints keeps surrogate
     * pairs whole, and null or blank input gets a fixed letter.
     */
    private static String initials(String value) { if (value == null || value.trim().isEmpty()) return "С"; String[] parts=value.trim().split("\\s+"); String result=parts[0].substring(0,parts[0].offsetByCodePoints(0,1)); if(parts.length>1)result+=parts[parts.length-1].substring(0,parts[parts.length-1].offsetByCodePoints(0,1)); return result.toUpperCase(Locale.ROOT); }

    /**
     * A stale event just closes the screen; if the decline cannot be queued, the screen stays open
     * with a message so the user can retry.
     */
    private void decline() {
        if (answering) return;
        if (SharedPushEvents.getValid(this,eventKey)==null) { finish(); return; }
        if (SharedActionReceiver.enqueueDecline(this,eventKey)) finish();
        else Toast.makeText(this,"Не вдалося відхилити дзвінок. Спробуйте ще раз.",Toast.LENGTH_LONG).show();
    }
    private void answer() {
        if (answering) return;
        if (SharedPushEvents.getValid(this,eventKey)==null) { finish(); return; }
        // Both buttons are disabled before the possibly asynchronous unlock, so a second tap
        // cannot start another answer.
        answering=true; accept.setEnabled(false); decline.setEnabled(false);
        final long attempt=++answerAttempt; final String expected=eventKey;
        KeyguardManager km=getSystemService(KeyguardManager.class);
        // When the device is locked, the status line asks for an unlock; success continues to
        // launchAnswer, while cancel or error restores the buttons through resetAnswer.
        if (km!=null && km.isKeyguardLocked()) {
            state.setText("Розблокуйте телефон, щоб прийняти дзвінок");
            km.requestDismissKeyguard(this,new KeyguardManager.KeyguardDismissCallback(){@Override public void onDismissSucceeded(){launchAnswer(attempt,expected);}@Override public void onDismissCancelled(){resetAnswer(attempt,expected);}@Override public void onDismissError(){resetAnswer(attempt,expected);}});
        } else launchAnswer(attempt,expected);
    }
    // True only while this answer attempt is still the active one for the same event.
    private boolean selected(long attempt,String expected){return !destroyed&&!isFinishing()&&answering&&attempt==answerAttempt&&expected!=null&&expected.equals(eventKey);}
    /**
     * Undoes answer(): re-enables both buttons and restores the original audio or video label, but
     * only for the still-current attempt.
     */
    private void resetAnswer(long attempt, String expected){if(!selected(attempt,expected))return;answering=false;accept.setEnabled(true);decline.setEnabled(true);state.setText("video".equals(event.callType)?"Вхідний відеодзвінок":"Вхідний аудіодзвінок");}
    private void launchAnswer(long attempt, String expected){
        if(!selected(attempt,expected))return;
        // Validity is checked again because the unlock may have taken long enough for the event to
        // expire.
        if(SharedPushEvents.getValid(this,eventKey)==null){finish();return;}
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing SharedScreen above which other
        // activities are cleared; this screen finishes only after startActivity succeeds, and a
        // failure restores the buttons for another try.
        try{startActivity(new Intent(this,SharedScreen.class).putExtra("sharedEventKey",eventKey).putExtra("sharedEventAction","accept_call").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();}
        catch(RuntimeException error){resetAnswer(attempt,expected);Toast.makeText(this,"Не вдалося відкрити дзвінок.",Toast.LENGTH_LONG).show();}
    }
    /**
     * onResume removes before posting so only one poll runs; onDestroy marks the activity
     * destroyed, invalidates the attempt and drops every pending handler message.
     */
    @Override protected void onResume(){super.onResume();handler.removeCallbacks(check);handler.post(check);} @Override protected void onPause(){handler.removeCallbacks(check);super.onPause();} @Override protected void onDestroy(){destroyed=true;answerAttempt++;handler.removeCallbacksAndMessages(null);super.onDestroy();}
}
