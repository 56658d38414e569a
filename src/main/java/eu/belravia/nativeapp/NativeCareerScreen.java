/*
 * Builds the native "my work" screen from a JSON object sent by the server, choosing by the "kind"
 * field between a job seeker's history view and an employer's candidate view. render creates the
 * root column and shows alerts, then hands the column to history or talent, which append cards
 * through the shared NativeWorkUi helper. Both views draw meeting cards with interview. The
 * status, interviewStatus and format helpers turn server codes into labels and show any unknown
 * code as it was sent.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCareerScreen {
    /**
     * Every view built here goes through this one NativeWorkUi, which holds the activity, palette
     * and host, so all cards share one style and one navigation path.
     */
    private final NativeWorkUi ui; NativeCareerScreen(Activity activity, ThemePalette colors, NativeJobsScreen.Host host) { ui=new NativeWorkUi(activity,colors,host); }

    View render(JSONObject data) {
        LinearLayout root=ui.column(); ui.alerts(root,data);
        // Any kind other than "talent" shows the history view, including a missing kind, which
        // optString returns as an empty string.
        if(data.optString("kind").equals("talent")) talent(root,data); else history(root,data);
        return root;
    }

    private void history(LinearLayout root, JSONObject data) {
        ui.heading(root,"Моя робота","Відгуки, запрошення та співбесіди");
        // The selected tab sets the empty-state text, the badge wording and the message label, and
        // on "interviews" it switches to meeting cards. A missing tab gives an empty string, which
        // picks the responses title but the non-responses hint.
        String selected=data.optString("tab");
        ui.tabs(root,data.optJSONArray("tabs"),selected);
        // The count line is drawn even when the list is absent, and then reads zero.
        JSONArray items=data.optJSONArray("items"); ui.muted(root,"Записів у списку: "+(items==null?0:items.length()));
        if(items==null||items.length()==0){
            ui.empty(root,"work",selected.equals("invitations")?"Запрошень поки немає":selected.equals("interviews")?"Співбесід поки немає":"Відгуків поки немає",selected.equals("responses")?"Знайдіть вакансію та надішліть відгук.":"Нові пропозиції роботодавців з\u2019являться тут.");
        } else for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null)continue;
            // Null entries are skipped above, but the count already shown includes them. On the
            // interviews tab each item gets the meeting card instead of the response card.
            if(selected.equals("interviews")) { ui.add(root,interview(item)); continue; }
            // Only the "new" status depends on the tab: it reads as a new invitation on the
            // invitations tab and as a new response on any other tab.
            LinearLayout box=ui.card(); ui.badge(box,status(item.optString("status"),selected.equals("invitations"))); ui.add(box,ui.text(item.optString("title"),20,true)); ui.muted(box,item.optString("party")); ui.meta(box,"location",NativeWorkUi.join(item.optString("city"),item.optString("countryLabel"))); ui.meta(box,"events",ChatDisplay.dateTime(item.optString("created")));
            // The message block is drawn only when a message is present. A server-supplied
            // "messageLabel" wins; without one, the label depends on whether the user sent the
            // message (responses tab) or received it.
            if(!item.optString("message").isEmpty()){ ui.add(box,ui.text(item.optString("messageLabel",selected.equals("responses")?"Ваш надісланий відгук":"Повідомлення роботодавця"),14,true)); ui.add(box,UiKit.expandableText(ui.activity,ui.colors,item.optString("message"),"Згорнути")); }
            ui.actions(box,"Вакансія",item.optString("jobRoute"),"Написати",item.optString("messageRoute")); ui.forms(box,item.optJSONArray("forms")); ui.add(root,box);
        }
        ui.link(root,"Знайти вакансії","/?p=home&native=jobs");
    }

    /**
     * The join and calendar buttons appear only when NativeWorkIntents returns an Intent for the
     * item, and each passes launch a message for when no app can open it. The join label offers
     * dialling for the raw format "phone" and an online link for any other format. The time-zone
     * line reads the item's "calendar" object and is drawn only together with the calendar button.
     */
    private View interview(JSONObject item){ LinearLayout box=ui.card(); ui.badge(box,interviewStatus(item.optString("status"))); ui.add(box,ui.text(item.optString("title"),20,true)); TextView date=ui.text(item.optString("dateLabel"),19,true); date.setTextColor(ui.colors.accent); ui.add(box,date); ui.muted(box,item.optString("party")); ui.meta(box,"events",format(item.optString("format"))); ui.meta(box,"location",item.optString("location")); Intent meeting=NativeWorkIntents.interview(item); if(meeting!=null) ui.add(box,ui.button(item.optString("format").equals("phone")?"Набрати номер співбесіди":"Відкрити онлайн-співбесіду",()->NativeWorkIntents.launch(ui.activity,ui.host,meeting,"На телефоні немає додатка для відкриття співбесіди."),false)); if(!item.optString("note").isEmpty()){ ui.add(box,ui.text("Примітка до зустрічі",14,true)); ui.add(box,UiKit.expandableText(ui.activity,ui.colors,item.optString("note"),"Згорнути")); } ui.actions(box,"Вакансія",item.optString("jobRoute"),"Написати",item.optString("messageRoute")); ui.forms(box,item.optJSONArray("forms")); Intent calendar=NativeWorkIntents.calendar(item); if(calendar!=null){ ui.muted(box,"Часовий пояс: "+item.optJSONObject("calendar").optString("timeZone")); ui.add(box,ui.button("Додати до календаря",()->NativeWorkIntents.launch(ui.activity,ui.host,calendar,"На телефоні немає додатка календаря."),false)); } return box; }

    private String status(String value,boolean invitation){ switch(value){case "new":return invitation?"Нове запрошення":"Новий відгук";case "reviewed":return "Переглянуто";case "invited":return "Запрошено";case "accepted":return "Прийнято";case "declined":return "Відмовлено";case "rejected":return "Відхилено";default:return value;}}

    private void talent(LinearLayout root, JSONObject data){
        ui.heading(root,"Мої кандидати","Приватний список і найближчі співбесіди");
        ui.actions(root,"Знайти людей","/?p=people","Мої вакансії","/?p=mine");

        // The meetings are split in one pass. An item without an "upcoming" flag counts as
        // upcoming because of the true default, and null entries go into neither list, so the
        // later optJSONObject calls never return null.
        JSONArray meetings=data.optJSONArray("interviews");
        JSONArray upcoming=new JSONArray();
        JSONArray missed=new JSONArray();
        if(meetings!=null) for(int i=0;i<meetings.length();i++) {
            JSONObject item=meetings.optJSONObject(i);
            if(item!=null) (item.optBoolean("upcoming",true)?upcoming:missed).put(item);
        }
        ui.add(root,ui.text("Найближчі співбесіди · "+upcoming.length(),20,true));
        if(upcoming.length()==0) {
            ui.empty(root,"events","Майбутніх співбесід поки немає","Призначте співбесіду на сторінці кандидатів до вакансії.");
        } else for(int i=0;i<upcoming.length();i++) ui.add(root,interview(upcoming.optJSONObject(i)));
        // Unlike the upcoming heading, which shows even at zero, the past-meetings section is left
        // out entirely when no meeting is missed.
        if(missed.length()>0) {
            ui.add(root,ui.text("Минулі незавершені зустрічі · "+missed.length(),20,true));
            ui.muted(root,"Час цих зустрічей минув. Перевірте результат або скасуйте їх.");
            for(int i=0;i<missed.length();i++) ui.add(root,interview(missed.optJSONObject(i)));
        }

        // Each non-null saved candidate becomes a card, and failed becomes true if any of its form
        // objects has validationFailed set. For example, forms [{validationFailed:false}, null,
        // {validationFailed:true}] give true, and that flag is passed to formPanel together with
        // the forms.
        JSONArray items=data.optJSONArray("items");
        ui.add(root,ui.text("Збережені кандидати · "+(items==null?0:items.length()),20,true));
        if(items==null||items.length()==0){
            ui.empty(root,"people","Ваш список порожній","Додайте кандидата та приватну нотатку зі сторінки відгуків.");
        } else for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null)continue; LinearLayout box=ui.card(); ui.add(box,ui.identity(item.optString("name"),item.optString("avatar"),item.optInt("workerId"),item.optString("occupation"),item.optString("profileRoute"))); ui.meta(box,"location",NativeWorkUi.join(item.optString("city"),item.optString("countryLabel"))); ui.meta(box,"work",item.optInt("experienceYears")+" р. досвіду"); ui.muted(box,item.optString("languages")); if(!item.optString("tags").isEmpty()) ui.badge(box,item.optString("tags")); if(!item.optString("note").isEmpty()){ ui.add(box,ui.text("Приватна нотатка",14,true)); ui.add(box,UiKit.expandableText(ui.activity,ui.colors,item.optString("note"),"Згорнути")); } ui.actions(box,"CV кандидата",item.optString("cvRoute"),"Написати",item.optString("messageRoute")); JSONArray candidateForms=item.optJSONArray("forms"); boolean failed=false; if(candidateForms!=null) for(int j=0;j<candidateForms.length();j++) { JSONObject form=candidateForms.optJSONObject(j); failed|=form!=null&&form.optBoolean("validationFailed"); } ui.formPanel(box,"Нотатка, теги й керування кандидатом",candidateForms,failed); ui.add(root,box); }
    }

    /**
     * An empty or unknown status code is returned unchanged, so the badge then shows the raw
     * value.
     */
    private String interviewStatus(String value){ switch(value){case "scheduled":return "Заплановано";case "accepted":return "Підтверджено";case "declined":return "Відмовлено";case "completed":return "Проведено";case "cancelled":return "Скасовано";default:return value;}}
    /**
     * This label feeds only the meta row. The join button checks the raw "phone" code, not this
     * text.
     */
    private String format(String value){ switch(value){case "online":return "Онлайн";case "onsite":return "Особиста зустріч";case "phone":return "Телефоном";default:return value;}}
}
