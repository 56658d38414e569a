/*
 * Builds the native Android view tree for the housing section from a JSON payload, choosing the
 * layout by its "mode" string. render is the entry point: it adds alerts, then either hands off to
 * detail or builds a heading, link row, period tabs, a collapsible filter card, a result count,
 * listing cards or an empty-state section, and catalog pagination. Navigation, form widgets and
 * images are all obtained from the Host, and most click actions first check host.alive().
 * filterSummary turns the filter forms' field state into readable entries that drive both the
 * filter toggle label and the empty-state wording.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity, palette and host given at construction; every view is rebuilt from the
 * JSON on each render call, so no screen state survives between renders apart from what the
 * created views capture.
 */
final class NativeHousingScreen {
    /**
     * Extends the jobs host with a full-screen photo opener, which receives the tapped image
     * together with the whole photo array so the viewer can page through all of them.
     */
    interface Host extends NativeJobsScreen.Host {
        void photo(String image, JSONArray images);
    }

    final Activity activity;
    final ThemePalette colors;
    final Host host;

    NativeHousingScreen(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
    }
    /**
     * Fixed list of the six modes this screen lays out; render itself does not check it.
     */
    static boolean supports(String mode) { return Arrays.asList("catalog","detail","create","mine","manage","missing").contains(mode); }
    /**
     * Converts density-independent pixels to rounded physical pixels, e.g. 5 at density 2.75 gives
     * 13.75, rounded to 14.
     */
    int dp(int value) { return Math.round(value*activity.getResources().getDisplayMetrics().density); }
    LinearLayout column() { LinearLayout box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); return box; }
    /**
     * Every child added this way fills the width, wraps its height and gets 5dp above and below,
     * which gives the screen its uniform vertical spacing.
     */
    void add(LinearLayout box, View view) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(5)); box.addView(view,p); }
    TextView text(String value,int size,boolean bold){ return ThemeWidgets.text(activity,colors,value,size,bold); }
    /**
     * Empty strings are skipped so optional JSON fields leave no blank gap.
     */
    void muted(LinearLayout box,String value){ if(value.isEmpty()) return; TextView view=text(value,14,false); view.setTextColor(colors.muted); add(box,view); }
    LinearLayout card(){ return ThemeWidgets.card(activity,colors); }
    /**
     * The action is wrapped so it runs only while host.alive() reports true, so taps arriving
     * after the screen is gone do nothing.
     */
    Button button(String label,Runnable action){ return ThemeWidgets.button(activity,colors,label,()->{ if(host.alive()) action.run(); }); }
    // Makes a clickable photo area announce itself as a button to accessibility services.
    void photoControl(View view,String label){ view.setContentDescription(label); view.setFocusable(true); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); view.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host2,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host2,info);info.setClassName(Button.class.getName());}}); }
    /**
     * An empty route, which is what optString returns for a missing key, produces no button at
     * all.
     */
    void link(LinearLayout box,String label,String route){ if(!route.isEmpty()) add(box,button(label,()->host.navigate(route))); }
    /**
     * Non-object entries are skipped; a favourite form whose favoriteState is true gets an
     * "already in favourites" note placed above the form widget that the host builds.
     */
    void forms(LinearLayout box,JSONArray forms){ if(forms==null) return; for(int i=0;i<forms.length();i++){ JSONObject form=forms.optJSONObject(i); if(form!=null) { if ("housing_favorite".equals(form.optString("jobAction")) && form.optBoolean("favoriteState")) muted(box, "У вашому обраному"); add(box,host.form(form)); } } }
    /**
     * An empty body yields no card, so callers can pass optional text without checking it first.
     */
    void section(LinearLayout root,String title,String body){ if(body.isEmpty()) return; LinearLayout card=card(); add(card,text(title,21,true)); add(card, ContentFeedback.expandable(activity,colors,body,"Згорнути")); add(root,card); }

    View render(JSONObject data){
        // Alerts always come first, before any mode-specific content, including on the detail
        // page.
        LinearLayout root=column(); ContentFeedback.alerts(activity,colors,root,data.optJSONArray("alerts"));
        String mode=data.optString("mode");
        // Detail has its own layout and skips the heading, links, filters and counts below.
        if("detail".equals(mode)){ detail(root,data); return root; }
        // The heading is chosen in order mine, manage, create, then the favorites flag, then the
        // default catalog title.
        add(root,text(mode.equals("mine")?"Мої оголошення":mode.equals("manage")?"Модерація житла":mode.equals("create")?"Додати житло":data.optBoolean("favorites")?"Обране житло":"Житло у Європі",27,true));
        // Only the catalog gets the banner artwork, clipped to the frame outline at a 2.5 aspect
        // ratio.
        if(mode.equals("catalog")){ ImageView art=Artwork.image(activity,colors,"housing"); ContentStyle.RatioFrame frame=new ContentStyle.RatioFrame(activity,2.5f,100); frame.setClipToOutline(true); frame.addView(art,new FrameLayout.LayoutParams(-1,-1)); root.addView(frame,new LinearLayout.LayoutParams(-1,-2)); }
        JSONArray links=data.optJSONArray("links");
        // Each button reads its route at click time from the captured item. The row sits in a
        // horizontal scroller without a scrollbar, so many links stay on one line.
        if(links!=null){ LinearLayout row=new LinearLayout(activity); for(int i=0;i<links.length();i++){ JSONObject item=links.optJSONObject(i); if(item!=null) row.addView(button(item.optString("label"),()->host.navigate(item.optString("route")))); } HorizontalScrollView scroll=new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(row); add(root,scroll); }
        // Create mode ends after the hint and forms, with no counts or listings.
        if(mode.equals("create")){ muted(root,"Координати потрібні для пошуку поруч. Точну адресу й точку буде видно лише після вашого дозволу."); forms(root,data.optJSONArray("forms")); return root; }
        // Missing mode shows a fixed message and a back link whose route passes through
        // host.catalogRoute, defaulting to "/?p=housing".
        if(mode.equals("missing")){ section(root,"Оголошення недоступне","Його не знайдено або у вас немає доступу."); link(root,"← До результатів пошуку житла",host.catalogRoute(data.optString("catalogRoute","/?p=housing"))); return root; }
        JSONArray periods=data.optJSONArray("periodFilters");
        // Period tabs appear only in catalog mode with a non-empty array; each tab is styled by
        // its "selected" flag.
        if(mode.equals("catalog")&&periods!=null&&periods.length()>0){ muted(root,"Період оренди"); DatingTabStrip tabs=new DatingTabStrip(activity); for(int i=0;i<periods.length();i++){ JSONObject tab=periods.optJSONObject(i); if(tab!=null){ Button button=button(tab.optString("label"),()->host.navigate(tab.optString("route"))); ContentStyle.tab(button,colors,tab.optBoolean("selected")); tabs.addTab(button);}} add(root,tabs); }
        JSONArray filters=data.optJSONArray("filters");
        // The filter body starts hidden. The toggle is created with an empty action, and its click
        // listener is then replaced, so the alive check is repeated inside it. With three summary
        // entries the label reads "Пошук і фільтри · 3". State description is set only on API 30
        // and later. The reset link appears only when some filter is active, and it keeps the
        // favorites view.
        if(filters!=null&&filters.length()>0){ LinearLayout card=card(); LinearLayout body=column(); List<String> summary=filterSummary(filters); forms(body,filters); link(body,"Геолокація для пошуку поруч","/?p=nearby"); body.setVisibility(View.GONE); Button toggle=button("Пошук і фільтри"+(summary.isEmpty()?"":" · "+summary.size()),()->{}); toggle.setOnClickListener(v->{ if(!host.alive()) return; boolean opening=body.getVisibility()!=View.VISIBLE; body.setVisibility(opening?View.VISIBLE:View.GONE); toggle.setText(opening?"Сховати фільтри":"Пошук і фільтри"+(summary.isEmpty()?"":" · "+summary.size())); if(Build.VERSION.SDK_INT>=30) toggle.setStateDescription(opening?"Розгорнуто":"Згорнуто"); }); add(card,toggle); muted(card,summary.isEmpty()?"Усі типи житла · усі міста":String.join(" · ",summary)); add(card,body); if(!summary.isEmpty()) link(card,"Скинути фільтри",data.optBoolean("favorites")?"/?p=housing&favorites=1":"/?p=housing"); add(root,card); }
        // visible is the raw array length, so non-object entries are counted too. A total is
        // treated as known only when the key exists and is not JSON null.
        JSONArray items=data.optJSONArray("items"); int visible=items==null?0:items.length(); boolean known=data.has("total")&&!data.isNull("total");
        // E.g. total 42 with 10 items gives "Знайдено: 42 · Показано: 10"; a negative total is
        // shown as 0.
        muted(root,(known?"Знайдено: "+Math.max(0,data.optInt("total"))+" · ":"")+"Показано: "+visible); if(mode.equals("catalog")) muted(root,data.optString("sortLabel"));
        // Non-object entries are skipped when drawing but still count toward visible.
        if(visible==0) empty(root,data,mode,filters); else for(int i=0;i<visible;i++){ JSONObject item=items.optJSONObject(i); if(item!=null) add(root,listing(item)); }
        if(mode.equals("catalog")) pagination(root,data);
        return root;
    }
    /**
     * Mine and manage get fixed messages. Otherwise an active filter takes precedence over the
     * favorites flag when choosing the message and the follow-up link.
     */
    void empty(LinearLayout root,JSONObject data,String mode,JSONArray filters){ if(mode.equals("mine")){ section(root,"У вас ще немає оголошень","Додайте свою пропозицію житла."); link(root,"Додати житло","/?p=housing&new=1"); return; } if(mode.equals("manage")){ section(root,"Черга модерації порожня","Нових оголошень для перевірки немає."); return; } boolean filtered=!filterSummary(filters).isEmpty(); boolean favorites=data.optBoolean("favorites"); section(root,filtered?"За цими умовами житла немає":favorites?"Обраного житла поки немає":"Опублікованого житла поки немає",filtered?"Змініть пошук або скиньте фільтри.":favorites?"Збережіть оголошення з каталогу — воно з’явиться тут.":"Нові пропозиції з’являться після публікації."); if(filtered){ link(root,"Показати без фільтрів",favorites?"/?p=housing&favorites=1":"/?p=housing"); } else if(favorites) link(root,"Знайти житло","/?p=housing"); }
    /**
     * Pagination is omitted only when there is no previous link, no next link and the page is 1. A
     * page of 0 or less is shown as 1. The page total is appended only when "pages" is present and
     * not null, e.g. "Сторінка 2 з 5".
     */
    void pagination(LinearLayout root,JSONObject data){ String previous=data.optString("previous"), next=data.optString("next"); int current=Math.max(1,data.optInt("page",1)); boolean known=data.has("pages")&&!data.isNull("pages"); int pages=Math.max(1,data.optInt("pages",1)); if(previous.isEmpty()&&next.isEmpty()&&current==1) return; LinearLayout card=card(); TextView label=text("Сторінка "+current+(known?" з "+pages:""),14,true); label.setGravity(Gravity.CENTER); label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(card,label); AdaptiveActions actions=new AdaptiveActions(activity); if(!previous.isEmpty()) actions.action(button("← Попередня сторінка",()->host.navigate(previous))); if(!next.isEmpty()) actions.action(button("Наступна сторінка →",()->host.navigate(next))); add(card,actions); add(root,card); }
    /**
     * The first pass gathers all fields from all forms and records whether a checked "near" field
     * exists. This must finish before the second pass, because a radius field may come before the
     * near checkbox.
     */
    static List<String> filterSummary(JSONArray forms){ if(forms==null) return new ArrayList<>(); List<String> result=new ArrayList<>(); List<JSONObject> fields=new ArrayList<>(); boolean near=false; for(int i=0;i<forms.length();i++){ JSONObject form=forms.optJSONObject(i); JSONArray items=form==null?null:form.optJSONArray("fields"); if(items==null) continue; for(int j=0;j<items.length();j++){ JSONObject field=items.optJSONObject(j); if(field==null)continue; fields.add(field); if("near".equals(field.optString("name"))&&field.optBoolean("checked"))near=true; } }
        // Hidden fields are skipped, and radius is skipped unless near is checked. A checked
        // checkbox or radio adds only its label. Text values that are empty or "0" are skipped. A
        // select value is replaced by the label of the option with the matching value, e.g. value
        // "lviv" with option label "Львів" yields "label: Львів". Identical rows are added once.
        for(JSONObject field:fields){ String type=field.optString("type"), name=field.optString("name"), value=field.optString("value").trim(); if(type.equals("hidden")||(name.equals("radius")&&!near))continue; String label=ChatDisplay.actionLabel(field.optString("label",name)); if(type.equals("checkbox")||type.equals("radio")){ if(field.optBoolean("checked"))result.add(label); continue; } if(value.isEmpty()||value.equals("0"))continue; if(type.equals("select")){ JSONArray options=field.optJSONArray("options"); if(options!=null)for(int j=0;j<options.length();j++){ JSONObject option=options.optJSONObject(j); if(option!=null&&option.optString("value").equals(value)){value=option.optString("label"); break;}}} String row=label+": "+value; if(!result.contains(row))result.add(row); } return result; }
    /**
     * The media area shows the first photo, with a count badge when there are two or more, or a
     * placeholder icon and text. Its children are hidden from accessibility so only the media's
     * own description is read. It becomes a button only when the item has a route. Its height is
     * 180dp with a photo and 100dp without. Active status is omitted from the type line, so only
     * unusual states show.
     */
    View listing(JSONObject item){ LinearLayout card=card(); JSONArray photos=item.optJSONArray("photos"); FrameLayout media=new FrameLayout(activity); media.setBackground(UiKit.shape(activity,colors.field,14,0)); media.setClipToOutline(true); if(photos!=null&&photos.length()>0){ View image=host.image(photos.optString(0)); media.addView(image,new FrameLayout.LayoutParams(-1,-1)); if(photos.length()>1){ TextView count=ThemeWidgets.badge(activity,colors,photos.length()+" фото"); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.BOTTOM); p.setMargins(dp(10),dp(10),dp(10),dp(10)); media.addView(count,p);} } else { LinearLayout empty=column(); empty.setGravity(Gravity.CENTER); ImageView icon=new ImageView(activity); icon.setImageDrawable(NativeIcons.get(activity,"housing",colors.muted)); empty.addView(icon,new LinearLayout.LayoutParams(dp(32),dp(32))); TextView label=text("Фото ще не додано",13,false); label.setTextColor(colors.muted); label.setGravity(Gravity.CENTER); add(empty,label); media.addView(empty,new FrameLayout.LayoutParams(-1,-1)); } for(int i=0;i<media.getChildCount();i++)media.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); if(!item.optString("route").isEmpty()){ photoControl(media,"Переглянути житло: "+item.optString("title")); media.setOnClickListener(view->{if(host.alive())host.navigate(item.optString("route"));});} else media.setContentDescription("Фото житла: "+item.optString("title")); card.addView(media,new LinearLayout.LayoutParams(-1,dp(photos!=null&&photos.length()>0?180:100))); String type=NativeJobsScreen.join(item.optString("typeLabel"),item.optBoolean("promoted")?"Просувається":"",item.optString("status").equals("active")?"":status(item.optString("status"))); if(!type.isEmpty())muted(card,type); add(card,text(item.optString("title"),20,true)); TextView price=text(price(item),22,true); price.setTextColor(colors.accent); add(card,price); String place=NativeJobsScreen.join(item.optString("city"),item.optString("countryLabel")); if(!place.isEmpty())add(card,UiKit.meta(activity,colors,"location",place)); add(card,UiKit.meta(activity,colors,"housing",facts(item))); if(!item.optString("excerpt").isEmpty()){TextView body=text(item.optString("excerpt"),14,false);body.setTextColor(colors.muted);body.setMaxLines(2);body.setEllipsize(TextUtils.TruncateAt.END);add(card,body);} muted(card,item.optString("owner")+(item.optBoolean("verified")?" · Підтверджений профіль":"")); link(card,"Переглянути житло",item.optString("route")); forms(card,item.optJSONArray("forms")); link(card,"Просувати",item.optString("promotionRoute")); return card; }
    /**
     * Parts are joined with " · ", and a leading separator is cut when the people text is empty,
     * e.g. "" plus " · 45 м²" becomes "45 м²". Pets text appears only when the key exists, so
     * false shows "Без тварин". Distance appears only when it is present and not null.
     */
    String facts(JSONObject item){ String out=ContentPolicy.housingPeople(item.optInt("people")); if(item.optInt("area")>0)out+=" · "+item.optInt("area")+" м²"; if(item.has("pets"))out+=item.optBoolean("pets")?" · Можна з тваринами":" · Без тварин"; if(item.optBoolean("furnished"))out+=" · Мебльоване"; if(item.optBoolean("parking"))out+=" · Паркування"; if(!item.isNull("distance")&&item.has("distance"))out+=" · "+item.optString("distance")+" км від вас"; return out.startsWith(" · ")?out.substring(3):out; }
    /**
     * The trimmed period label is appended after the amount with one space, or left off when
     * blank.
     */
    String price(JSONObject item){ String amount=ContentPolicy.price(item.optString("price"),""); String period=item.optString("pricePeriodLabel").trim(); return period.isEmpty()?amount:amount+" "+period; }
    /**
     * index and redraw are one-element arrays so the lambdas can change them, and so the arrow
     * buttons, created before redraw exists, can call it later. Each redraw rebuilds the stage for
     * the current photo and updates the counter and button states, e.g. with 3 photos at index 0
     * it shows "1 / 3" with the back button disabled. The full-screen button reads the index at
     * click time.
     */
    void gallery(LinearLayout root,JSONArray photos){ if(photos==null||photos.length()==0){ section(root,"Фото","Власник ще не додав фото."); return; } LinearLayout card=card(); LinearLayout stage=column(); LinearLayout controls=new LinearLayout(activity); int[] index={0}; TextView counter=text("",15,true); Runnable[] redraw=new Runnable[1]; Button previous=button("←",()->{index[0]=ContentPolicy.clampPosition(index[0]-1,photos.length()); redraw[0].run();}); Button next=button("→",()->{index[0]=ContentPolicy.clampPosition(index[0]+1,photos.length()); redraw[0].run();}); previous.setContentDescription("Попереднє фото житла"); next.setContentDescription("Наступне фото житла"); counter.setGravity(Gravity.CENTER); counter.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); redraw[0]=()->{stage.removeAllViews(); String image=photos.optString(index[0]); View photo=host.image(image); photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); FrameLayout frame=new FrameLayout(activity); frame.addView(photo,new FrameLayout.LayoutParams(-1,-1)); photoControl(frame,"Відкрити фото житла · "+(index[0]+1)+" із "+photos.length()); frame.setOnClickListener(view->{if(host.alive())host.photo(image,photos);}); stage.addView(frame,new LinearLayout.LayoutParams(-1,dp(250))); counter.setText((index[0]+1)+" / "+photos.length()); previous.setEnabled(index[0]>0); next.setEnabled(index[0]+1<photos.length());}; controls.addView(previous); controls.addView(counter,new LinearLayout.LayoutParams(0,-2,1)); controls.addView(next); add(card,stage); add(card,controls); add(card,button("Відкрити фото на весь екран",()->host.photo(photos.optString(index[0]),photos))); redraw[0].run(); add(root,card); }
    /**
     * Without an "item" object the page keeps only the alerts. The info text adds lines only for a
     * non-empty availableFrom and a positive deposit or utilities. When location is null, a fixed
     * hidden-place notice replaces the address and the map button.
     */
    void detail(LinearLayout root,JSONObject data){ JSONObject item=data.optJSONObject("item"); if(item==null)return; link(root,"← До житла",host.catalogRoute(data.optString("catalogRoute","/?p=housing"))); add(root,text(item.optString("title"),27,true)); muted(root,item.optString("typeLabel")+" · "+status(item.optString("status"))); muted(root,item.optString("city")+" · "+item.optString("countryLabel")); gallery(root,item.optJSONArray("photos")); section(root,"Ціна",price(item)); String info=facts(item)+(item.optString("availableFrom").isEmpty()?"":"\nВільне від: "+CatalogDate.day(item.optString("availableFrom")))+(item.optInt("deposit")>0?"\nДепозит: "+item.optInt("deposit")+" "+item.optString("currency"):"")+(item.optInt("utilities")>0?"\nКомунальні: "+item.optInt("utilities")+" "+item.optString("currency"):""); section(root,"Основна інформація",info); section(root,"Опис",item.optString("description")); LinearLayout owner=card(); if(!item.optString("ownerAvatar").isEmpty())owner.addView(host.image(item.optString("ownerAvatar")),new LinearLayout.LayoutParams(dp(72),dp(72))); add(owner,text(item.optString("owner")+(item.optBoolean("verified")?" ✓":""),21,true)); muted(owner,item.optBoolean("online")?"Онлайн":"Не в мережі"); link(owner,"Написати",item.optString("messageRoute")); add(root,owner); JSONObject location=item.optJSONObject("location"); if(location==null)section(root,"Розташування","Точне місце приховане. Уточніть адресу у власника."); else { section(root,"Точне місце",location.optString("address")); add(root,button("Відкрити карту",()->map(location))); } forms(root,data.optJSONArray("forms")); link(root,"Просувати оголошення",item.optString("promotionRoute")); }
    // Opens a maps app; falls back to the OpenStreetMap web page when none is installed.
    void map(JSONObject location){ String coordinates=location.optDouble("latitude")+","+location.optDouble("longitude"); try { activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+coordinates+"?q="+Uri.encode(coordinates)))); } catch(ActivityNotFoundException missing){ host.navigate("https://www.openstreetmap.org/?mlat="+location.optDouble("latitude")+"&mlon="+location.optDouble("longitude")); } }
    /**
     * Unknown status codes are returned unchanged, so new server values still show as raw text.
     */
    String status(String value){ switch(value){case"active":return"Опубліковано";case"pending":return"На перевірці";case"rejected":return"Відхилено";case"closed":return"Закрито";default:return value;}}
}
