/*
 * Builds Android views for four profile-related screens from one JSON payload, chosen by its
 * "kind" field: a CV page, a people directory, saved jobs with search alerts, and recommended
 * jobs. render creates a root column, records whether ui.alerts reported an error, and then calls
 * one builder. A kind that matches no case yields a root holding only the alerts. All builders
 * share one NativeWorkUi and the hasError flag. Job cards are delegated to NativeJobsScreen, while
 * calls, mail and printing go through NativeWorkIntents, CvPrint and the host.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkProfileScreen {
    private final NativeWorkUi ui;
    /**
     * Reassigned on every render call before any builder runs, then passed to each form panel of
     * that render.
     */
    private boolean hasError;

    NativeWorkProfileScreen(Activity activity, ThemePalette colors, NativeJobsScreen.Host host) {
        ui = new NativeWorkUi(activity, colors, host);
    }

    View render(JSONObject data) {
        LinearLayout root = ui.column();
        // Must run before the switch, because the builders read hasError.
        hasError = ui.alerts(root, data);
        // optString yields "" for a missing kind, which matches no case.
        switch (data.optString("kind")) {
            case "cv": cv(root, data); break;
            case "people": people(root, data); break;
            case "saved": saved(root, data); break;
            case "recommended": recommended(root, data); break;
        }
        return root;
    }

    private void section(LinearLayout root, String label, String body) {
        // Blank or whitespace-only bodies produce no card, so sections whose text is missing
        // disappear entirely.
        if (body.trim().isEmpty()) return;
        LinearLayout box = ui.card();
        ui.add(box, ui.text(label, 18, true));
        ui.add(box, ui.copy(body, label));
        ui.add(root, box);
    }

    private void cv(LinearLayout root, JSONObject data) {
        JSONObject p = data.optJSONObject("profile");
        // Without a profile object only the empty state is shown, with no header, form panel or
        // sections.
        if (p == null) {
            ui.empty(root, "profile", "CV недоступне", "Поверніться до профілю та спробуйте відкрити CV знову.");
            return;
        }
        ui.heading(root, "Резюме", "Професійний досвід і контакти");
        LinearLayout header = ui.card();
        ui.add(header, ui.identity(p.optString("name"), p.optString("avatar"), p.optInt("id"), p.optString("occupation"), ""));
        ui.meta(header, "location", NativeWorkUi.join(p.optString("city"), p.optString("countryLabel")));
        // optInt defaults to 0, so a missing value still shows as zero years.
        ui.meta(header, "work", p.optInt("experienceYears") + " р. досвіду");
        ui.meta(header, "profile", p.optString("phone"));
        ui.meta(header, "messages", p.optString("email"));
        List<Button> actions = new ArrayList<>();
        // The print action is always added first and is the only button passed true.
        actions.add(ui.button("Друк / PDF", () -> CvPrint.print(ui.activity, p), true));
        // Each helper may return null, and the matching button is added only when an intent
        // exists.
        Intent phone = NativeWorkIntents.phone(p), email = NativeWorkIntents.email(p);
        if (phone != null) actions.add(ui.button("Зателефонувати", () -> NativeWorkIntents.launch(ui.activity, ui.host, phone, "На телефоні немає додатка для набору номера."), false));
        if (email != null) actions.add(ui.button("Електронна пошта", () -> NativeWorkIntents.launch(ui.activity, ui.host, email, "На телефоні немає поштового додатка."), false));
        String message = data.optString("messageRoute");
        // An empty messageRoute means no message button.
        if (!message.isEmpty()) actions.add(ui.button("Написати", () -> ui.host.navigate(message), false));
        ui.actions(header, actions);
        ui.add(root, header);
        // The edit forms sit between the header card and the CV sections.
        ui.formPanel(root, "Редагувати моє CV", data.optJSONArray("forms"), hasError);
        JSONArray sections = p.optJSONArray("sections");
        if (sections != null) for (int i = 0; i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            // Only the section labelled "Можу почати з" has its text passed through
            // CatalogDate.day; every other section shows its text unchanged.
            if (s != null) section(root, s.optString("label"), s.optString("label").equals("Можу почати з") ? CatalogDate.day(s.optString("text")) : s.optString("text"));
        }
    }

    private View person(JSONObject p, boolean sponsored) {
        LinearLayout box = ui.card();
        // Age is used only when the key exists and is not JSON null, so age 31 gives "Name, 31",
        // while a missing or null age leaves the name alone.
        String age = p.has("age") && !p.isNull("age") ? String.valueOf(p.optInt("age")) : "";
        // The country falls back from countryLabel to the raw country value.
        String place = NativeWorkUi.join(p.optString("city"), p.optString("countryLabel", p.optString("country")));
        // A closed profile blanks the route, so both the identity and the profile action receive
        // an empty route.
        String profile = p.optBoolean("closed") ? "" : p.optString("profileRoute");
        ui.add(box, ui.identity(p.optString("name") + (!age.isEmpty() ? ", " + age : ""), p.optString("avatar"), p.optInt("id"), place, profile));
        List<String> badges = new ArrayList<>();
        if (sponsored) badges.add("Платне просування");
        if (p.optBoolean("admin")) badges.add("Адміністратор");
        // Pinned takes precedence, so a pinned and bumped person gets only the pinned badge.
        if (p.optBoolean("pinned")) badges.add("Закріплено");
        else if (p.optBoolean("bumped")) badges.add("Піднято");
        // Badges are joined with " · ", for example sponsored plus admin gives two labels, and an
        // empty list passes "".
        ui.badge(box, String.join(" · ", badges));
        if (p.optBoolean("online")) ui.meta(box, "online", "Онлайн");
        if (p.optBoolean("closed")) ui.muted(box, "Закритий профіль");
        ui.actions(box, "Профіль", profile, "Написати", p.optString("messageRoute"));
        ui.link(box, "Редагувати користувача", p.optString("adminRoute"));
        return box;
    }

    private void people(LinearLayout root, JSONObject data) {
        ui.heading(root, "Люди", "Знайдено: " + data.optInt("total"));
        LinearLayout filters = ui.card();
        JSONArray forms = data.optJSONArray("forms");
        // The summary is computed from the same forms array that the panel renders.
        List<String> selected = NativeHousingScreen.filterSummary(forms);
        ui.formPanel(filters, "Пошук і фільтри", forms, hasError);
        ui.muted(filters, selected.isEmpty() ? "Усі користувачі · без фільтрів" : String.join(" · ", selected));
        // The reset link appears only while at least one filter is active.
        if (!selected.isEmpty()) ui.link(filters, "Скинути фільтри", "/?p=people");
        ui.add(root, filters);
        JSONArray promoted = data.optJSONArray("promoted");
        // Promoted people get their own heading, and the results heading is added only in this
        // case, so it appears only when a promoted block precedes it.
        if (promoted != null && promoted.length() > 0) {
            ui.add(root, ui.text("Просуваються", 19, true));
            for (int i = 0; i < promoted.length(); i++) {
                JSONObject p = promoted.optJSONObject(i);
                if (p != null) ui.add(root, person(p, true));
            }
            ui.add(root, ui.text("Результати пошуку", 19, true));
        }
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            // An empty page with matches elsewhere counts as stale. For example, total 40 on page
            // 3 with no items shows the stale message and a link to firstRoute. Page defaults to
            // 1, so a missing page is never stale.
            boolean stalePage = data.optInt("total") > 0 && data.optInt("page", 1) > 1;
            ui.empty(root, "people", stalePage ? "Ця сторінка вже порожня" : "Нікого не знайдено",
                    stalePage ? "Результати змінилися. Поверніться на першу сторінку цього пошуку." : "Спробуйте інше ім\u2019я, місто або змініть фільтри.");
            if (stalePage) ui.link(root, "Перша сторінка цього пошуку", data.optString("firstRoute"));
        }
        else for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i);
            if (p != null) ui.add(root, person(p, false));
        }
        // The range line appears only when rangeStart is positive, and a negative total is shown
        // as 0. For example, 21, 40 and 57 read "21–40 із 57".
        if (data.optInt("rangeStart") > 0) ui.muted(root, "Показано: " + data.optInt("rangeStart") + "–" + data.optInt("rangeEnd") + " із " + Math.max(0, data.optInt("total")));
        // The page count is appended only if "pages" is present, and it is raised to at least 1.
        ui.muted(root, "Сторінка " + data.optInt("page", 1) + (data.has("pages") ? " з " + Math.max(1, data.optInt("pages")) : ""));
        ui.actions(root, "← Назад", data.optString("previous"), "Далі →", data.optString("next"));
    }

    private void jobs(LinearLayout root, JSONArray items) {
        // A new NativeJobsScreen is built per call from the shared activity, colors and host, and
        // is used only for jobCard.
        NativeJobsScreen renderer = new NativeJobsScreen(ui.activity, ui.colors, ui.host);
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.optJSONObject(i);
            if (j != null) ui.add(root, renderer.jobCard(j));
        }
    }

    /**
     * Perks are integer flags, where any value above 0 includes the label. The three labels are
     * combined through NativeWorkUi.join.
     */
    private String perks(JSONObject item) {
        return NativeWorkUi.join(item.optInt("housing") > 0 ? "Житло" : "",
            item.optInt("transport") > 0 ? "Довіз" : "",
            item.optInt("remote") > 0 ? "Віддалено" : "");
    }

    private void saved(LinearLayout root, JSONObject data) {
        ui.heading(root, "Обрані та пошуки", "Збережені вакансії та сповіщення про нові пропозиції");
        ui.formPanel(root, "Створити пошук", data.optJSONArray("forms"), hasError);
        ui.link(root, "Вакансії для мене", "/?p=recommended");
        JSONArray alerts = data.optJSONArray("alertsList");
        // The count is the raw array length, so null entries skipped by the loop are still
        // counted.
        ui.add(root, ui.text("Мої сповіщення · " + (alerts == null ? 0 : alerts.length()), 20, true));
        if (alerts == null || alerts.length() == 0) ui.empty(root, "bell", "Пошуків поки немає", "Збережіть критерії роботи, яка вас цікавить.");
        else for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            if (a == null) continue;
            LinearLayout box = ui.card();
            String q = a.optString("query_text"), category = a.optString("category");
            // The title uses the query, else the category, else the all-jobs label. The category
            // is repeated underneath only when the query supplied the title.
            ui.add(box, ui.text(q.isEmpty() ? (category.isEmpty() ? "Усі вакансії" : category) : q, 19, true));
            if (!q.isEmpty()) ui.muted(box, category);
            ui.meta(box, "location", NativeWorkUi.join(a.optString("city"), a.optString("countryLabel", a.optString("country"))));
            ui.meta(box, "work", a.optString("workTypeLabel"));
            // The minimum salary line is shown only for positive values.
            if (a.optInt("salary_min") > 0) ui.meta(box, "finance", "Оплата від " + a.optInt("salary_min"));
            ui.meta(box, "plans", perks(a));
            ui.link(box, "Запустити цей пошук", a.optString("searchRoute"));
            ui.forms(box, a.optJSONArray("forms"));
            ui.add(root, box);
        }
        JSONArray items = data.optJSONArray("items");
        // The count is the raw array length, including any null entries that jobs skips.
        ui.add(root, ui.text("Збережені вакансії · " + (items == null ? 0 : items.length()), 20, true));
        if (items == null || items.length() == 0) ui.empty(root, "work", "Обраних вакансій немає", "Відкрийте вакансію та збережіть її — вона з\u2019явиться тут.");
        else jobs(root, items);
        ui.link(root, "Знайти вакансії", "/?p=home&native=jobs");
    }

    private void recommended(LinearLayout root, JSONObject data) {
        ui.heading(root, "Вакансії для вас", "Підбір за професією, містом і вашими побажаннями");
        JSONObject c = data.optJSONObject("criteria");
        LinearLayout criteria = ui.card();
        ui.add(criteria, ui.text("Ваші критерії", 18, true));
        String summary = "";
        // Unlike perks, housing and transport here are read as booleans, and the minimum pay joins
        // only when positive.
        if (c != null) summary = NativeWorkUi.join(c.optString("occupation"), c.optString("city"),
            c.optString("countryLabel", c.optString("country")),
            c.optInt("min") > 0 ? "Оплата від " + c.optInt("min") : "",
            c.optBoolean("housing") ? "Житло" : "", c.optBoolean("transport") ? "Довіз" : "");
        // An empty joined summary, including a missing criteria object, shows the prompt to fill
        // in the profile instead.
        ui.muted(criteria, summary.isEmpty() ? "Додайте професію та побажання у профілі." : summary);
        if (c != null) {
            ui.muted(criteria, c.optString("workPreferences"));
            // Work type and remote lines are shown only when their keys are present, so an absent
            // acceptsRemote prints nothing rather than the negative wording.
            if (c.has("preferredWorkTypeLabel")) ui.muted(criteria, "Формат: " + c.optString("preferredWorkTypeLabel"));
            if (c.has("acceptsRemote")) ui.muted(criteria, "Віддалено: " + (c.optBoolean("acceptsRemote") ? "підходить" : "не підходить"));
        }
        JSONObject scale = data.optJSONObject("scoreScale");
        // Without a scoreScale object, a built-in explanation of the 1–99 rating is shown.
        ui.muted(criteria, scale == null ? "Рейтинг 1–99 — бали пріоритету, а не відсоток відповідності." : scale.optString("meaning"));
        // settingsRoute falls back to the work section of the profile page.
        ui.link(criteria, "Налаштувати підбір", data.optString("settingsRoute", "/?p=profile&section=work"));
        ui.add(root, criteria);
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) ui.empty(root, "work", "Вакансій поки немає", "Для вашої країни ще немає опублікованих пропозицій.");
        else jobs(root, items);
        ui.link(root, "Усі вакансії", "/?p=home&native=jobs");
    }
}
