package eu.belravia.nativeapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;

import java.util.WeakHashMap;

import org.json.JSONObject;

public final class UiFinish {
    private UiFinish(){}
    /**
     * Weak keys let finished activities be collected. The value counts apply() calls per activity.
     */
    private static final WeakHashMap<Activity,Long> revisions=new WeakHashMap<>();

    public static void apply(Activity activity, JSONObject theme){
        if(activity==null||theme==null)return;
        View root=activity.findViewById(android.R.id.content);
        if(root==null)return;
        long rev=(revisions.containsKey(activity)?revisions.get(activity):0L)+1L;
        revisions.put(activity,rev);
        // If apply runs twice before the post fires, it posts rev 1 and 2. The first pass sees 2
        // and returns, and the activity may be gone by then.
        root.post(()->{
            // Only the latest scheduled pass for this activity runs.
            Long current=revisions.get(activity);
            if(current==null||current!=rev||activity.isFinishing()||activity.isDestroyed()||!root.isAttachedToWindow())return;
            walk(root,activity.getResources().getDisplayMetrics().density);
        });
    }

    private static void walk(View view,float d){
        // 48dp in pixels, for example 126 at density 2.625.
        int minTouch=Math.round(48f*d);
        ViewGroup.LayoutParams lp=view.getLayoutParams();
        // Only a fixed pixel height counts as determined. MATCH_PARENT and WRAP_CONTENT are
        // negative, so those views get the minimum.
        boolean heightDetermined=lp!=null&&lp.height>=0;
        if(view instanceof EditText){
            EditText e=(EditText)view;
            if(!heightDetermined)e.setMinHeight(Math.max(e.getMinHeight(),minTouch));
            e.setImeOptions(e.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The tagged field always gets this description. Other fields fall back to the hint
            // only when no description exists.
            if("mail-input".equals(e.getTag()))e.setContentDescription("Поле нового повідомлення");
            else if(e.getContentDescription()==null&&e.getHint()!=null)e.setContentDescription(e.getHint());
        }else if(view instanceof Button){
            Button b=(Button)view;b.setAllCaps(false);
            if(!heightDetermined)b.setMinHeight(Math.max(b.getMinHeight(),minTouch));
        }else if(view instanceof Spinner&&!heightDetermined){
            view.setMinimumHeight(Math.max(view.getMinimumHeight(),minTouch));
        }
        if(view instanceof HorizontalScrollView)((HorizontalScrollView)view).setHorizontalScrollBarEnabled(false);
        if(view instanceof ViewGroup){
            ViewGroup g=(ViewGroup)view;
            for(int i=0;i<g.getChildCount();i++)walk(g.getChildAt(i),d);
        }
    }
}
