/*
 * Shows a self-contained preview of the app's screens, filled from hard-coded sample JSON, so
 * themes and navigation styles can be tried without signing in or changing an account. onCreate
 * reads the saved theme from the "design-preview" preferences and applies it before any view
 * exists. build() then rebuilds the whole view tree each time the page or navigation style
 * changes: drawer, top bar, pickers, page tabs, the page body from screen(), the bottom bar and
 * the drawer menu. The page field is the only state kept across rebuilds and recreation, and the
 * stub host answers navigation requests with a toast instead of moving anywhere.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single preview screen whose pickers write to its own preferences file, so choices made here stay
 * separate from the rest of the app's settings.
 */
public final class DesignPreviewActivity extends Activity {
    /**
     * Resolved once in onCreate; a theme change goes through recreate() so that setTheme and every
     * widget colour use the new palette together.
     */
    private ThemePalette colors;
    /**
     * Replaced by build() on every rebuild; onBackPressed reads it, so it is null only before the
     * first build.
     */
    private NativeDrawer drawer;
    /**
     * Scrolling column that screen() appends the page body to; it is reassigned on each build, so
     * screen() must run after the scroller is created.
     */
    private LinearLayout content;
    /**
     * Selects the body that screen() renders. "home" matches no branch there, so it falls through
     * to the welcome screen, as does any other unknown id.
     */
    private String page = "home";
    /**
     * Parallel to names: spinner position i stores keys[i] as the theme, so both arrays must keep
     * the same order and length.
     */
    private final String[] keys = {"light","dark","love","night","powder","aurora","emerald","sakura"};
    private final String[] names = {"Світла","Темна","Ніжна","Українська ніч","Пудровий світанок","Aurora","Смарагдовий портал","Скляна сакура"};
    /**
     * Stub host shared by the sample screens. Nothing here leaves the preview: navigation only
     * shows a toast and images come from bundled artwork.
     */
    private final NativeGroupsScreen.Host host = new NativeGroupsScreen.Host() {
        public void navigate(String route) { Toast.makeText(DesignPreviewActivity.this, "Приклад переходу — зміни не виконуються", Toast.LENGTH_SHORT).show(); }
        public void anchor(String anchor, View view) {}
        // Picks artwork by substring, checked in this order: "housing", then "group", then "work",
        // else "home". For example, the path "groups" contains "group" and gets the groups
        // artwork.
        public View image(String path) { String k = path.contains("housing") ? "housing" : path.contains("group") ? "groups" : path.contains("work") ? "work" : "home"; return Artwork.image(DesignPreviewActivity.this, colors, k); }
        public View form(JSONObject page) { return sampleForm(); }
        // Row with a 56dp neutral avatar and a name that takes the remaining width through weight
        // 1. The route and id are ignored.
        public View person(String name, String route, int id) { LinearLayout r=new LinearLayout(DesignPreviewActivity.this); r.setGravity(Gravity.CENTER_VERTICAL); ImageView av=new ImageView(DesignPreviewActivity.this); av.setImageResource(R.drawable.avatar_neutral); UiKit.image(av,colors); r.addView(av,new LinearLayout.LayoutParams(dp(56),dp(56))); TextView t=text(name,18,true); t.setPadding(dp(12),0,0,0); r.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); return r; }
        // Ignores the given nodes and always shows one sample comment line.
        public View nodes(JSONArray nodes) { LinearLayout c=UiKit.column(DesignPreviewActivity.this); add(c,text("Приклад коментаря до публікації",16,false)); return c; }
        // Opens the artwork for src, scaled to fit inside a themed dialog with a close button; the
        // photos list is not used.
        public void photo(String src, JSONArray photos) { ImageView img=(ImageView)image(src); img.setScaleType(ImageView.ScaleType.FIT_CENTER); ThemeDialogs.builder(DesignPreviewActivity.this,colors).setView(img).setPositiveButton("Закрити",null).show(); }
        public void likers(int id) { navigate(""); }
    };

    /**
     * setTheme has to run before super.onCreate, so the palette is resolved first from the stored
     * key, defaulting to "emerald". A saved page is restored before build() so the same screen
     * reappears after rotation or recreate().
     */
    @Override public void onCreate(Bundle s) {
        SharedPreferences themePrefs=getSharedPreferences("design-preview",MODE_PRIVATE);
        colors=ThemePalette.resolve(themePrefs.getString("theme","emerald"),"light",false);
        setTheme(UiKit.theme(colors.key)); super.onCreate(s); if(s!=null)page=s.getString("page","home"); build();
    }
    /**
     * Only the page id is saved; everything else is rebuilt from preferences in build().
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("page",page);}
    /**
     * Thin wrappers that bind this activity and the current palette to the shared widget helpers.
     */
    private void add(LinearLayout p,View c){UiKit.add(p,c);} private Button button(String s,Runnable r){return ThemeWidgets.button(this,colors,s,r);} private int dp(float v){return UiKit.dp(this,v);} private TextView text(String s,int sp,boolean b){return ThemeWidgets.text(this,colors,s,sp,b);}

    /**
     * Builds the complete screen from scratch and calls setContentView, so each call drops the
     * previous hierarchy, including scroll position and any typed text.
     */
    private void build() {
        // Before API 30 the drawer relies on fitsSystemWindows for system bar padding; from API 30
        // the insets listener at the end of this method pads it instead.
        drawer=new NativeDrawer(this); drawer.setFitsSystemWindows(Build.VERSION.SDK_INT<30); drawer.setBackground(new ThemeBackground(this,colors));
        LinearLayout root=UiKit.column(this); drawer.addView(root,new FrameLayout.LayoutParams(-1,-1)); setContentView(drawer);
        // Light palettes get dark status and navigation bar icons; dark palettes clear both flags.
        getWindow().setStatusBarColor(colors.surface); getWindow().setNavigationBarColor(colors.surface); getWindow().getDecorView().setSystemUiVisibility(colors.dark?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout top=new LinearLayout(this); top.setPadding(dp(14),dp(12),dp(14),dp(12)); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(colors.surface);
        ImageView menu=new ImageView(this); menu.setImageDrawable(NativeIcons.get(this,"menu",colors.text)); menu.setPadding(dp(12),dp(12),dp(12),dp(12)); menu.setOnClickListener(v->drawer.show()); menu.setContentDescription("Відкрити меню перегляду"); top.addView(menu,new LinearLayout.LayoutParams(dp(50),dp(50)));
        TextView title=text("Перегляд дизайну",20,true); title.setPadding(dp(12),0,dp(8),0); top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        ImageView x=new ImageView(this); x.setImageDrawable(NativeIcons.get(this,"close",colors.text)); x.setPadding(dp(12),dp(12),dp(12),dp(12)); x.setOnClickListener(v->finish()); x.setContentDescription("Закрити перегляд"); top.addView(x,new LinearLayout.LayoutParams(dp(50),dp(50))); root.addView(top);
        ScrollView scroller=new ScrollView(this); scroller.setVerticalScrollBarEnabled(false); content=UiKit.column(this); content.setPadding(dp(18),dp(16),dp(18),dp(26)); scroller.addView(content); root.addView(scroller,new LinearLayout.LayoutParams(-1,0,1));
        TextView note=text("Приклади екранів · без входу та без змін акаунта",13,false); note.setTextColor(colors.muted); add(content,note);
        // A Spinner reports its initial selection once laid out, so the listener recreates only
        // when the chosen key differs from the active one; otherwise it would recreate endlessly.
        // If no key matches, the selection stays at index 0.
        LinearLayout controls=ThemeWidgets.card(this,colors); add(controls,text("Тема",14,true)); Spinner select=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names); select.setAdapter(adapter); int current=0; for(int i=0;i<keys.length;i++)if(keys[i].equals(colors.key))current=i; select.setSelection(current); ThemeWidgets.spinner(select,colors); add(controls,select); select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(!keys[i].equals(colors.key)){getSharedPreferences("design-preview",MODE_PRIVATE).edit().putString("theme",keys[i]).apply();recreate();}}public void onNothingSelected(AdapterView<?> p){}});
        // Same guard as the theme picker, against the style read here. A change only calls
        // build(), which reads the new style from preferences, because the theme itself is
        // unchanged.
        add(controls,text("Панель навігації",14,true)); Spinner nav=new Spinner(this); nav.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,NavigationStyle.NAMES)); SharedPreferences nprefs=getSharedPreferences("design-preview",MODE_PRIVATE); String currentNav=nprefs.getString("navigation","social"); for(int i=0;i<NavigationStyle.IDS.length;i++) if(NavigationStyle.IDS[i].equals(currentNav)) nav.setSelection(i); ThemeWidgets.spinner(nav,colors); add(controls,nav); nav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(!NavigationStyle.IDS[i].equals(currentNav)){getSharedPreferences("design-preview",MODE_PRIVATE).edit().putString("navigation",NavigationStyle.IDS[i]).apply();build();}}public void onNothingSelected(AdapterView<?> p){}}); controls.setVisibility(View.GONE);
        // The theme and navigation card starts hidden; this button toggles it between VISIBLE and
        // GONE.
        add(content,button("Тема · Панель",()->controls.setVisibility(controls.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE))); add(content,controls);
        // labels and pageIds are parallel. pageIds entries are the page ids screen() dispatches on
        // and also the drawer row icon names. target is copied per iteration because the lambda
        // cannot capture i.
        LinearLayout tabs=new LinearLayout(this); String[] labels={"Головна","Профіль","Робота","Житло","Групи","Пошта","Форма","Порожній стан"}; String[] pageIds={"home","profile","work","housing","groups","messages","form","empty"}; for(int i=0;i<pageIds.length;i++){String target=pageIds[i]; tabs.addView(button(labels[i],()->{page=target;build();}));} HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(tabs); add(content,hs);
        // A malformed sample model throws JSONException; the page then shows a fallback title
        // instead of crashing.
        try{screen();}catch(JSONException e){add(content,text("Приклад недоступний",18,true));}
        // Bottom bar slots come from the chosen navigation style: "menu" opens the drawer, and any
        // other item id becomes the page id. The drawer lists the same pages as the tabs and
        // closes before rebuilding. From API 30 the listener pads the drawer by the system bars,
        // using the larger of the bar and keyboard bottoms (nav bar 48px, keyboard 800px gives
        // 800px). It hides the bar while the keyboard shows and consumes the insets so children do
        // not pad again.
        LinearLayout bar=new LinearLayout(this); bar.setPadding(dp(10),dp(10),dp(10),dp(10)); bar.setBackgroundColor(colors.surface); for(String item:NavigationStyle.items(nprefs.getString("navigation","social"))){LinearLayout slot=UiKit.column(this); slot.setGravity(Gravity.CENTER); ImageView i=new ImageView(this); i.setImageDrawable(NativeIcons.get(this,item,colors.accent)); slot.addView(i,new LinearLayout.LayoutParams(dp(25),dp(25))); TextView t=text(NavigationStyle.label(item),12,false); t.setGravity(Gravity.CENTER); slot.addView(t,new LinearLayout.LayoutParams(-1,-2)); slot.setMinimumHeight(dp(56)); slot.setOnClickListener(v->{if(item.equals("menu"))drawer.show(); else{page=item;build();}});bar.addView(slot,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));} root.addView(bar); LinearLayout panel=UiKit.column(this); panel.setPadding(dp(16),dp(12),dp(16),dp(12)); panel.setBackgroundColor(colors.surface); add(panel,button("× Закрити меню",drawer::close)); add(panel,text("Меню розділів",14,false)); ScrollView ps=new ScrollView(this); LinearLayout rows=UiKit.column(this); for(int i=0;i<pageIds.length;i++){String target=pageIds[i]; LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(58)); row.setPadding(dp(12),dp(10),dp(12),dp(10)); row.setBackground(UiKit.shape(this,colors.ownBubble,16,colors.border)); ImageView icon=new ImageView(this); icon.setImageDrawable(NativeIcons.get(this,pageIds[i],colors.accent)); row.addView(icon,new LinearLayout.LayoutParams(dp(24),dp(24))); TextView rt=text(labels[i],17,true); rt.setPadding(dp(12),0,0,0); row.addView(rt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.setOnClickListener(v->{drawer.close();page=target;build();}); add(rows,row);} ps.addView(rows); panel.addView(ps,new LinearLayout.LayoutParams(-1,0,1)); drawer.setPanel(panel); if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(false);drawer.setOnApplyWindowInsetsListener((v,insets)->{Insets bars=insets.getInsets(WindowInsets.Type.systemBars());Insets ime=insets.getInsets(WindowInsets.Type.ime());v.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,ime.bottom));bar.setVisibility(insets.isVisible(WindowInsets.Type.ime())?View.GONE:View.VISIBLE);return WindowInsets.CONSUMED;});drawer.requestApplyInsets();}
    }

    /**
     * org.json parses these literals leniently, which lets the samples below use unquoted keys and
     * single-quoted strings.
     */
    private JSONArray arr(String s)throws JSONException{return new JSONArray(s);} private JSONObject obj(String s)throws JSONException{return new JSONObject(s);}
    /**
     * Each matching branch adds its body and returns, so exactly one body is shown; anything
     * unmatched falls through to the welcome screen at the end. In messages, only bubble 1 is
     * "own": it is aligned to the end and uses the own-bubble colours. The profile host forwards
     * navigation to the preview host and returns no cover. It draws avatars round through the
     * 100-radius shape with outline clipping, renders each child object's text with a fallback
     * label, and skips non-object children.
     */
    private void screen()throws JSONException{ if(page.equals("work")){ JSONObject model=obj("{version:1,kind:'catalog',title:'Робота',hero:'work',total:1,page:1,pages:1,filters:{},options:{},items:[{id:1,title:'Працівник складу',company:'Приклад роботодавця',salary:'190 Kč / год',city:'Прага',countryLabel:'Чехія',category:'Логістика',excerpt:'Зручний графік та зрозумілі умови роботи.',housing:true,route:'/?p=job&id=1'}]}"); add(content,new NativeJobsScreen(this,colors,host).render(model)); return;} if(page.equals("housing")){ JSONObject model=obj("{version:1,mode:'catalog',title:'Житло',items:[{id:1,title:'Світла квартира біля метро',photos:['housing'],price:'21 000 CZK',city:'Прага',countryLabel:'Чехія',typeLabel:'Квартира',status:'active',people:3,area:58,furnished:true,pets:true,excerpt:'Приклад картки оголошення',route:'/?p=housing&id=1'}]}"); add(content,new NativeHousingScreen(this,colors,host).render(model)); return;} if(page.equals("groups")){ JSONObject model=obj("{version:1,mode:'detail',title:'Українці у Празі',signedIn:true,canSeePosts:true,item:{id:1,name:'Українці у Празі',image:'groups',category:'Міста і країни',privacy:'open',members:128,posts:24,membership:'active',description:'Зустрічі, підтримка та спілкування. Приклад оформлення спільноти.',country:'Чехія',city:'Прага',owner:'Власник спільноти'},posts:[{id:1,userId:1,name:'Приклад користувача',body:'Вітаємо у спільноті! Ділімося корисними місцями та допомагаймо одне одному.',image:'groups',likes:12,commentCount:2,time:'Приклад допису'}],members:[{id:1,name:'Приклад користувача',role:'member',status:'active'}]}"); add(content,new NativeGroupsScreen(this,colors,host).render(model)); return;} if(page.equals("form")){add(content,text("Форми й кнопки",28,true)); add(content,sampleForm()); return;} if(page.equals("empty")){LinearLayout e=ThemeWidgets.card(this,colors);ImageView icon=new ImageView(this);icon.setImageDrawable(NativeIcons.get(this,"search",colors.accent));e.addView(icon,new LinearLayout.LayoutParams(dp(48),dp(48)));add(e,text("Нічого не знайдено",25,true));TextView m=text("Змініть місто чи фільтри та спробуйте ще раз.",16,false);m.setTextColor(colors.muted);add(e,m);Button b=button("Скинути фільтри",()->host.navigate(""));ThemeWidgets.styleButton(b,colors,true);add(e,b);add(content,e);return;} if(page.equals("messages")){add(content,text("Повідомлення",28,true)); add(content,host.person("Приклад співрозмовника","",1)); for(int i=0;i<3;i++){LinearLayout line=new LinearLayout(this);LinearLayout m=ThemeWidgets.card(this,colors);boolean own=i==1;m.setBackground(UiKit.shape(this,own?colors.ownBubble:colors.surface,20,colors.border));TextView body=text(i==0?"Привіт! Як тобі новий вигляд додатка?":i==1?"Фото, теми й меню вже мають єдиний стиль.":"Можна перевірити всі вісім тем.",17,false);body.setTextColor(own?colors.ownText:colors.text);add(m,body);TextView info=text("Приклад · прочитано",12,false);info.setTextColor(colors.muted);add(m,info);line.setGravity(own?Gravity.END:Gravity.START);line.addView(m,new LinearLayout.LayoutParams(dp(270),-2));add(content,line);} EditText input=new EditText(this);input.setHint("Ваше повідомлення…");ThemeWidgets.input(input,colors);add(content,input);return;} if(page.equals("profile")){ NativeProfileContent nativeProfile=new NativeProfileContent(this,colors,new NativeProfileContent.Host(){public void navigate(String route){host.navigate(route);} public void photo(String path,JSONObject item){host.navigate(path);} public Drawable cover(JSONObject model){return null;} public View image(String src,boolean avatar,JSONObject model){if(!avatar)return Artwork.image(DesignPreviewActivity.this,colors,"home");ImageView a=new ImageView(DesignPreviewActivity.this);a.setImageResource(R.drawable.avatar_neutral);a.setBackground(UiKit.shape(DesignPreviewActivity.this,colors.field,100,0));a.setClipToOutline(true);return a;} public View nodes(JSONArray children){LinearLayout c=UiKit.column(DesignPreviewActivity.this);for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i);if(child!=null)add(c,text(child.optString("text","Приклад дії"),15,false));}return c;} public void name(TextView view,JSONObject model){}}); JSONObject model=obj("{cover:'home',avatar:'',editRoute:'/?p=profile&section=profile',profileChildren:[{type:'heading',level:1,text:'Приклад профілю'},{type:'text',text:'Прага · Українська спільнота'}],actions:[{type:'link',text:'Переглянути профіль',route:'/?p=user&id=1'},{type:'link',text:'Редагувати',route:'/?p=profile&section=profile'}]}"); add(content,nativeProfile.header(model,true)); add(content,nativeProfile.stats(obj("{items:[{value:'12',label:'Друзі'},{value:'4',label:'Спільноти'},{value:'8',label:'Публікації'}]}"))); add(content,nativeProfile.completion(obj("{progress:73,progressText:'Приклад заповнення анкети',route:'/?p=profile&section=profile'}"))); LinearLayout about=ContentStyle.panel(this,colors); add(about,text("Про себе",19,true)); add(about,nativeProfile.facts(obj("{items:[{label:'Місто',value:'Прага'},{label:'Мова',value:'Українська'},{label:'Про мене',value:'Це приклад компонування, не дані реального акаунта.'}]}"))); add(content,about); return; } add(content,new NativeWelcome(this,colors,host).render("Андрій")); }


    /**
     * Sample form shared by the form page and the host's form(): title, city, multi-line
     * description, checkbox, a save button that only shows a toast, and a permanently disabled
     * button for comparing styles.
     */
    private View sampleForm(){ LinearLayout c=ThemeWidgets.card(this,colors); add(c,text("Приклад форми",23,true)); add(c,text("Назва",14,true)); EditText title=new EditText(this); title.setHint("Введіть назву"); ThemeWidgets.input(title,colors); add(c,title); add(c,text("Місто",14,true)); Spinner city=new Spinner(this); city.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Прага","Брно","Берлін"}));ThemeWidgets.spinner(city,colors); add(c,city); add(c,text("Опис",14,true)); EditText body=new EditText(this); body.setHint("Розкажіть детальніше…");body.setMinLines(3);body.setGravity(Gravity.TOP);body.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);ThemeWidgets.input(body,colors);add(c,body); CheckBox check=new CheckBox(this); check.setText("Показувати точну адресу"); check.setTextColor(colors.text);check.setMinHeight(dp(48));add(c,check);ThemeWidgets.normalize(check,colors); Button save=button("Зберегти",()->Toast.makeText(this,"Це перегляд — нічого не збережено",Toast.LENGTH_SHORT).show()); ThemeWidgets.styleButton(save,colors,true);add(c,save);Button disabled=button("Недоступна дія",()->{});disabled.setEnabled(false);add(c,disabled);return c;}
    /**
     * Back closes an open drawer first; only a closed drawer lets the activity finish.
     */
    @Override public void onBackPressed(){if(drawer!=null&&drawer.isOpen())drawer.close();else super.onBackPressed();}
}
