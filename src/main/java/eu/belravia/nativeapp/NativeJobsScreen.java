/*
 * Builds Android view trees for the job screens from JSON payloads, picking the layout by the
 * payload's "kind" field. render hands the profile, saved, recommended and people kinds to
 * NativeWorkProfileScreen, and the history and talent kinds to NativeCareerScreen. For every other
 * kind it adds alerts and then builds a catalog, job detail, owned-jobs, editor, candidates or
 * login-prompt column itself. The Host supplies images, server-driven form views, navigation by
 * route string and a liveness check that button actions consult before running. In the catalog, a
 * filters dialog reads the current filter object, collects text, spinner and checkbox values, and
 * turns them back into a catalog route through route.
 */
package eu.belravia.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeJobsScreen {
    /**
     * Callbacks the screens depend on: images, server-driven forms and navigation are required,
     * while the defaults keep the rest optional (catalogRoute echoes its fallback, avatar reuses
     * image, name does nothing, alive reports true, dialog ignores the dialog).
     */
    interface Host {
        View image(String url);

        View form(JSONObject form);

        void navigate(String route);

        /**
         * Lets the host replace the catalog route used by the detail screen's back button; by
         * default the route passed in is used unchanged.
         */
        default String catalogRoute(String fallback) {
            return fallback;
        }

        default View avatar(String url, int workerId) {
            return image(url);
        }

        default void name(TextView view, int userId) {
        }

        /**
         * Checked before each wrapped button action, before moving focus between filter fields,
         * and before showing or submitting the filters dialog, so nothing navigates once the host
         * reports it is gone.
         */
        default boolean alive() {
            return true;
        }

        /**
         * Receives each filters dialog after it is created and before it is shown.
         */
        default void dialog(Dialog dialog) {
        }
    }

    private final Activity activity;
    private final ThemePalette colors;
    private final Host host;

    /**
     * Kinds this class can render, either itself or by delegation; "loginRequired" has no branch
     * of its own in render and ends up in its fallback login prompt.
     */
    static boolean supports(String kind) {
        return Arrays.asList(
                "catalog", "detail", "loginRequired", "owned", "editor",
                "candidates", "history", "talent", "cv", "saved",
                "recommended", "people"
        ).contains(kind);
    }

    NativeJobsScreen(Activity activity, ThemePalette colors, Host host) {
        this.activity = activity;
        this.colors = colors;
        this.host = host;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating; for
     * example 18dp at density 2.625 gives 47.25 + 0.5 = 47.75, which becomes 47.
     */
    private int dp(float dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView text(String value, int sp, boolean strong) {
        return ThemeWidgets.text(activity, colors, value, sp, strong);
    }

    /**
     * Adds the child at full parent width (-1 is MATCH_PARENT) and content height (-2 is
     * WRAP_CONTENT), with 5dp above and below; most rows in these screens go through here.
     */
    private void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(5));
        parent.addView(child, params);
    }

    private GradientDrawable shape(int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(18));
        return shape;
    }

    private LinearLayout card() {
        return ThemeWidgets.card(activity, colors);
    }

    /**
     * The action is wrapped so that a click runs it only if host.alive() is still true at click
     * time, not just when the button was built.
     */
    private Button button(String label, Runnable action) {
        return ThemeWidgets.button(activity, colors, label, () -> {
            if (host.alive()) {
                action.run();
            }
        });
    }

    /**
     * Empty strings add nothing, so optional JSON fields (category, schedule, benefits, search
     * status) can be passed straight in without leaving blank rows.
     */
    private void muted(LinearLayout parent, String raw) {
        if (raw.isEmpty()) {
            return;
        }
        TextView view = text(raw, 14, false);
        view.setTextColor(colors.muted);
        add(parent, view);
    }

    View render(JSONObject data) {
        LinearLayout root = column();
        String kind = data.optString("kind");
        // These kinds are rendered entirely by another screen class; the root column created above
        // is discarded.
        if (kind.equals("cv") || kind.equals("saved")
                || kind.equals("recommended") || kind.equals("people")) {
            return new NativeWorkProfileScreen(activity, colors, host)
                    .render(data);
        }
        if (kind.equals("history") || kind.equals("talent")) {
            return new NativeCareerScreen(activity, colors, host).render(data);
        }
        // Alerts go at the top of the column, before the content for the kind.
        new NativeWorkUi(activity, colors, host).alerts(root, data);
        if (kind.equals("owned")) {
            owned(root, data);
        } else if (kind.equals("editor")) {
            editor(root, data);
        } else if (kind.equals("candidates")) {
            candidates(root, data);
        } else if (kind.equals("catalog")) {
            catalog(root, data);
        } else if (kind.equals("detail")) {
            detail(root, data);
        } else {
            add(root, text("Робота", 28, true));
            muted(root, "Увійдіть, щоб шукати вакансії та зберігати відгуки.");
            add(root, button("Увійти", () -> host.navigate("/?p=login")));
            add(root, button("Створити акаунт", () -> host.navigate("/?p=register")));
        }
        return root;
    }

    private void catalog(LinearLayout root, JSONObject data) {
        String hero = data.optString("hero");
        if (!hero.isEmpty()) {
            View image = host.image(hero);
            image.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(150)));
            root.addView(image);
        }
        add(root, text("Знайди свою роботу", 27, true));
        muted(root, "Вакансії та роботодавці у Європі");
        JSONObject saved = data.optJSONObject("filters");
        // A missing "filters" object is treated as empty, so the summary, the dialog and narrowed
        // all see "no filters" rather than null.
        JSONObject filters = saved == null ? new JSONObject() : saved;
        LinearLayout filterBox = card();
        add(filterBox, button("Пошук і фільтри", () -> filters(data, filters)));
        // Collects human-readable chips for each active filter; text filters get a prefix, while
        // country, type and sort are turned into labels through optionLabel.
        List<String> active = new ArrayList<>();
        for (String key : new String[]{"q", "city", "region", "category"}) {
            if (!filters.optString(key).isEmpty()) {
                active.add((key.equals("q") ? "Пошук: "
                        : key.equals("city") ? "Місто: "
                                : key.equals("category") ? "Категорія: " : "Регіон: ")
                        + filters.optString(key));
            }
        }
        if (!filters.optString("country").isEmpty()) {
            active.add(optionLabel(data, "country", filters.optString("country")));
        }
        if (!filters.optString("type").isEmpty()) {
            active.add(optionLabel(data, "type", filters.optString("type")));
        }
        if (!filters.optString("salaryCurrency").isEmpty()) {
            active.add("Валюта: " + filters.optString("salaryCurrency"));
        }
        // A minimum salary is shown with its currency, or with a note that currencies are not
        // converted; e.g. min 1500 with no currency shows "Оплата від 1500 · без перерахунку
        // валют".
        if (filters.optInt("min") > 0) {
            active.add("Оплата від " + filters.optInt("min")
                    + (filters.optString("salaryCurrency").isEmpty()
                            ? " · без перерахунку валют"
                            : " " + filters.optString("salaryCurrency")));
        }
        for (String key : new String[]{"housing", "transport", "remote"}) {
            if (filters.optBoolean(key)) {
                active.add(key.equals("housing") ? "З житлом"
                        : key.equals("transport") ? "Довіз" : "Віддалено");
            }
        }
        // The default sort "new" is not shown as a chip, but any other sort is, so a non-default
        // sort alone is enough to show the reset button.
        if (!filters.optString("sort", "new").equals("new")) {
            active.add(optionLabel(data, "sort", filters.optString("sort")));
        }
        if (active.isEmpty()) {
            muted(filterBox, "Усі країни · будь-який формат роботи");
        } else {
            muted(filterBox, String.join(" · ", active));
            add(filterBox, button("Скинути фільтри", () -> host.navigate("/?p=home&native=jobs")));
        }
        add(root, filterBox);
        // Total is clamped to at least 0; the current sort label is always shown, with a missing
        // sort defaulting to "new".
        muted(root, "Знайдено: " + Math.max(0, data.optInt("total")) + " · "
                + optionLabel(data, "sort", filters.optString("sort", "new")));
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            // narrowed ignores sort, so an empty result with only a custom sort gets the "no
            // published jobs" message and no show-all button.
            boolean filtered = narrowed(filters);
            add(root, ThemeWidgets.state(
                    activity,
                    colors,
                    "search",
                    filtered
                            ? "За цими умовами вакансій немає"
                            : "Опублікованих вакансій поки немає",
                    filtered
                            ? "Спробуйте інші критерії або скиньте фільтри."
                            : "Нові пропозиції з\u2019являться після публікації.",
                    false
            ));
            if (filtered) {
                add(root, button("Показати всі вакансії",
                        () -> host.navigate("/?p=home&native=jobs")));
            }
        } else {
            for (int index = 0; index < items.length(); index++) {
                JSONObject job = items.optJSONObject(index);
                // Null entries in the items array are skipped instead of aborting the list.
                if (job != null) {
                    add(root, jobCard(job));
                }
            }
        }
        LinearLayout pagination = column();
        String previous = data.optString("previous");
        String next = data.optString("next");
        // Page and page count are each clamped to at least 1, so a payload without them shows "1 /
        // 1".
        TextView page = text(Math.max(1, data.optInt("page", 1))
                + " / " + Math.max(1, data.optInt("pages", 1)), 14, true);
        page.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce the new page indicator.
        page.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(pagination, page);
        AdaptiveActions pageActions = new AdaptiveActions(activity);
        if (!previous.isEmpty()) {
            pageActions.action(button("← Назад", () -> host.navigate(previous)));
        }
        if (!next.isEmpty()) {
            pageActions.action(button("Далі →", () -> host.navigate(next)));
        }
        // The navigation row is added only when at least one of the previous or next routes is
        // present.
        if (pageActions.getChildCount() > 0) {
            add(pagination, pageActions);
        }
        add(root, pagination);
        JSONArray links = data.optJSONArray("links");
        // The heading is added whenever the links array exists, even if it is empty or holds only
        // null entries.
        if (links != null) {
            add(root, text("Можливості", 20, true));
            for (int index = 0; index < links.length(); index++) {
                JSONObject item = links.optJSONObject(index);
                if (item != null) {
                    add(root, button(item.optString("label"),
                            () -> host.navigate(item.optString("route"))));
                }
            }
        }
    }

    /**
     * Builds one job summary card; it is package-visible and also used by the catalog list here.
     */
    View jobCard(JSONObject job) {
        LinearLayout card = card();
        // Highlighted jobs swap the default card background for a surface shape outlined in the
        // accent color.
        if (job.optBoolean("highlighted")) {
            card.setBackground(UiKit.shape(activity, colors.surface, 18, colors.accent));
        }
        List<String> badges = new ArrayList<>();
        if (!job.optString("category").isEmpty()) {
            badges.add(job.optString("category"));
        }
        if (job.optBoolean("promoted")) {
            badges.add("Піднята вакансія");
        }
        // Category and the promoted marker share one badge; WRAP_CONTENT keeps the badge from
        // stretching across the card.
        if (!badges.isEmpty()) {
            TextView badge = ThemeWidgets.badge(activity, colors, String.join(" · ", badges));
            card.addView(badge, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }
        add(card, text(job.optString("title"), 20, true));
        muted(card, job.optString("company"));
        String salary = job.optString("salary");
        if (!salary.isEmpty()) {
            TextView amount = text(salary, 21, true);
            amount.setTextColor(colors.accent);
            add(card, amount);
        }
        // join drops blank parts, so a job with only a city shows just the city and no stray
        // separator.
        String place = join(job.optString("city"), job.optString("countryLabel"));
        if (!place.isEmpty()) {
            add(card, UiKit.meta(activity, colors, "location", place));
        }
        String workType = join(job.optString("workTypeLabel"), job.optString("schedule"));
        if (!workType.isEmpty()) {
            add(card, UiKit.meta(activity, colors, "work", workType));
        }
        String benefits = benefits(job);
        if (!benefits.isEmpty()) {
            add(card, UiKit.meta(activity, colors, "plans", benefits));
        }
        if (!job.optString("excerpt").isEmpty()) {
            TextView excerpt = text(job.optString("excerpt"), 14, false);
            excerpt.setTextColor(colors.muted);
            excerpt.setMaxLines(3);
            excerpt.setEllipsize(TextUtils.TruncateAt.END);
            add(card, excerpt);
        }
        // The match block appears only when the job has a "score" key; it shows the score out of
        // 99, a verified-employer line, and collapsible reasons when "why" is non-empty.
        if (job.has("score")) {
            muted(card, "Рейтинг підбору: " + job.optInt("score") + " / 99");
            if (job.optBoolean("verified")) {
                muted(card, "Перевірений роботодавець");
            }
            JSONArray reasons = job.optJSONArray("why");
            if (reasons != null && reasons.length() > 0) {
                NativeWorkUi work = new NativeWorkUi(activity, colors, host);
                LinearLayout content = column();
                for (int index = 0; index < reasons.length(); index++) {
                    muted(content, "✓ " + reasons.optString(index));
                }
                work.disclosure(card, "Чому ця вакансія", content, false);
            }
        }
        add(card, button("Переглянути вакансію",
                () -> host.navigate(job.optString("route"))));
        // Only forms whose jobAction is "save" are shown on the card; other form actions are left
        // to the detail screen.
        JSONArray forms = job.optJSONArray("forms");
        if (forms != null) {
            for (int index = 0; index < forms.length(); index++) {
                JSONObject form = forms.optJSONObject(index);
                if (form != null && form.optString("jobAction").equals("save")) {
                    add(card, host.form(form));
                }
            }
        }
        return card;
    }

    /**
     * Trims each value, skips nulls and blank strings, and joins the rest with " · "; e.g. join("
     * Kyiv ", "", null, "PL") returns "Kyiv · PL".
     */
    static String join(String... values) {
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                parts.add(value.trim());
            }
        }
        return String.join(" · ", parts);
    }

    /**
     * Builds the benefits line in a fixed order: housing, transport, remote; it returns "" when
     * none are set, which muted and the card builder then skip.
     */
    private String benefits(JSONObject job) {
        List<String> items = new ArrayList<>();
        if (job.optBoolean("housing")) {
            items.add("Житло від роботодавця");
        }
        if (job.optBoolean("transport")) {
            items.add("Довіз");
        }
        if (job.optBoolean("remote")) {
            items.add("Віддалено");
        }
        return String.join(" · ", items);
    }

    /**
     * Skips the whole card when the body is empty; otherwise the body goes into an expandable text
     * with a collapse label.
     */
    private void section(LinearLayout root, String title, String body) {
        if (body.isEmpty()) {
            return;
        }
        LinearLayout card = card();
        add(card, text(title, 20, true));
        add(card, ContentFeedback.expandable(
                activity, colors, body, "Згорнути"));
        add(root, card);
    }

    private void detail(LinearLayout root, JSONObject data) {
        JSONObject job = data.optJSONObject("job");
        // Without a "job" object the detail screen shows only the alerts render has already added.
        if (job == null) {
            return;
        }
        add(root, button("← Усі вакансії",
                () -> host.navigate(host.catalogRoute("/?p=home&native=jobs"))));
        LinearLayout header = card();
        muted(header, job.optString("category"));
        add(header, text(job.optString("title"), 27, true));
        if (!job.optString("company").isEmpty()) {
            // The company name becomes a navigation button when an author route is present,
            // otherwise it is plain muted text.
            if (job.optString("authorRoute").isEmpty()) {
                muted(header, job.optString("company"));
            } else {
                add(header, button(job.optString("company"),
                        () -> host.navigate(job.optString("authorRoute"))));
            }
        }
        // Unlike join, this always inserts the separator, so a missing city or country still
        // leaves " · " in the line.
        muted(header, job.optString("city") + " · " + job.optString("countryLabel"));
        // When there is no salary, the work type label takes the accent-colored line instead.
        String salary = job.optString("salary").isEmpty()
                ? job.optString("workTypeLabel") : job.optString("salary");
        TextView salaryView = text(salary, 22, true);
        salaryView.setTextColor(colors.accent);
        add(header, salaryView);
        muted(header, job.optString("workTypeLabel"));
        muted(header, job.optString("schedule"));
        String shift = job.optString("shift");
        if (!shift.isEmpty()) {
            muted(header, shiftLabel(shift));
        }
        muted(header, benefits(job));
        add(root, header);

        // "save" forms are rendered right after the header; every other form action is handled in
        // the loop further down.
        JSONArray forms = data.optJSONArray("forms");
        if (forms != null) {
            for (int index = 0; index < forms.length(); index++) {
                JSONObject form = forms.optJSONObject(index);
                if (form != null && form.optString("jobAction").equals("save")) {
                    add(root, host.form(form));
                }
            }
        }
        String facts = "";
        JSONArray rows = job.optJSONArray("facts");
        // Builds one "label: value" line per fact row, with newlines only between rows, then
        // appends the requirements text after a blank line; e.g. two rows give "A: 1\nB: 2".
        StringBuilder factsText = new StringBuilder();
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null) {
                    if (factsText.length() > 0) {
                        factsText.append('\n');
                    }
                    factsText.append(row.optString("label")).append(": ")
                            .append(row.optString("value"));
                }
            }
        }
        if (!job.optString("requirements").isEmpty()) {
            factsText.append("\n\n").append(job.optString("requirements"));
        }
        facts = factsText.toString();
        section(root, "Вимоги", facts);
        JSONObject housing = job.optJSONObject("housingDetails");
        if (housing != null) {
            LinearLayout card = card();
            add(card, text(housing.optString("title"), 21, true));
            if (!housing.optString("photo").isEmpty()) {
                View image = host.image(housing.optString("photo"));
                image.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(200)));
                card.addView(image);
            }
            muted(card, housing.optString("city")
                    + (housing.optString("address").isEmpty()
                    ? "" : ", " + housing.optString("address")));
            muted(card, housing.optString("price"));
            if (housing.optInt("places") > 0) {
                muted(card, housing.optInt("places") + " місць");
            }
            // The distance is shown only when the key exists and is not JSON null.
            if (!housing.isNull("distance") && housing.has("distance")) {
                muted(card, housing.optString("distance") + " км до роботи");
            }
            if (!housing.optString("conditions").isEmpty()) {
                add(card, text(housing.optString("conditions"), 16, false));
            }
            add(root, card);
        }
        section(root, "Опис вакансії", job.optString("body"));
        section(root, "Контакт", job.optString("contact"));
        if (!job.optString("created").isEmpty()) {
            muted(root, "Опубліковано: " + CatalogDate.time(job.optString("created")));
        }
        // Application state is shown in priority order: an application object, otherwise the
        // applied flag, otherwise an apply notice when canApply is explicitly false for a
        // signed-in user.
        JSONObject application = data.optJSONObject("application");
        if (application != null) {
            LinearLayout card = card();
            add(card, text("Ваш відгук", 20, true));
            // The server's statusLabel wins; without it the raw status is translated through
            // applicationStatus.
            TextView status = ThemeWidgets.badge(activity, colors, application.optString(
                    "statusLabel", applicationStatus(application.optString("status"))));
            card.addView(status);
            String created = application.optString("createdAt");
            if (!created.isEmpty()) {
                muted(card, "Надіслано: " + ChatDisplay.dateTime(created));
            }
            add(card, button("Мої відгуки", () ->
                    host.navigate(data.optString(
                            "applicationRoute", "/?p=applications&tab=responses"))));
            add(root, card);
        } else if (data.optBoolean("applied")) {
            section(root, "Відгук надіслано",
                    "Ви вже відгукнулися на цю вакансію.");
            add(root, button("Переглянути статус",
                    () -> host.navigate("/?p=applications&tab=responses")));
        } else if (data.has("canApply") && !data.optBoolean("canApply")
                && data.optBoolean("signedIn")
                && !data.optString("applyNotice").isEmpty()) {
            muted(root, data.optString("applyNotice"));
        }
        // The login button depends only on signedIn, so it is independent of the application
        // branches above.
        if (!data.optBoolean("signedIn")) {
            add(root, button("Увійти, щоб відгукнутися",
                    () -> host.navigate("/?p=login")));
        }
        if (forms != null) {
            for (int index = 0; index < forms.length(); index++) {
                JSONObject form = forms.optJSONObject(index);
                // Second pass over the forms: "save" forms were already rendered above the facts.
                if (form == null || form.optString("jobAction").equals("save")) {
                    continue;
                }
                String action = form.optString("jobAction");
                // Apply forms are hidden only when canApply is present and false; if the key is
                // absent they are shown.
                if ((action.equals("apply") || action.equals("quick_apply"))
                        && data.has("canApply") && !data.optBoolean("canApply")) {
                    continue;
                }
                LinearLayout card = card();
                // The report form starts hidden, and its button toggles it between GONE and
                // VISIBLE.
                if (action.equals("report")) {
                    View view = host.form(form);
                    view.setVisibility(View.GONE);
                    add(card, button("Поскаржитися на вакансію", () ->
                            view.setVisibility(view.getVisibility() == View.VISIBLE
                                    ? View.GONE : View.VISIBLE)));
                    add(card, view);
                } else {
                    // Every action other than "report" and "quick_apply" is titled as a message to
                    // the employer.
                    add(card, text(action.equals("quick_apply")
                            ? "Швидкий відгук" : "Повідомлення роботодавцю", 20, true));
                    add(card, host.form(form));
                }
                add(root, card);
            }
        }
        if (!job.optString("messageRoute").isEmpty()) {
            add(root, button("Написати роботодавцю",
                    () -> host.navigate(job.optString("messageRoute"))));
        }
    }

    /**
     * Maps job status codes to labels; unknown codes are returned unchanged.
     */
    private String jobStatus(String status) {
        switch (status) {
            case "pending":
                return "На перевірці";
            case "published":
                return "Опубліковано";
            case "closed":
                return "Закрито";
            case "rejected":
                return "Відхилено";
            default:
                return status;
        }
    }

    /**
     * Maps application status codes to labels; unknown codes, including "", are returned
     * unchanged.
     */
    private String applicationStatus(String status) {
        switch (status) {
            case "new":
                return "Новий";
            case "reviewed":
                return "Переглянуто";
            case "invited":
                return "Запрошено";
            case "accepted":
                return "Прийнято";
            case "rejected":
                return "Відхилено";
            default:
                return status;
        }
    }

    private void owned(LinearLayout root, JSONObject data) {
        NativeWorkUi ui = new NativeWorkUi(activity, colors, host);
        ui.heading(root, "Мої вакансії", "Оголошення, відгуки та запрошення кандидатів");
        ui.actions(root, "＋ Вакансія", "/?p=new", "Кандидати", "/?p=talent");
        JSONArray items = data.optJSONArray("items");
        // With no jobs, an empty state is shown and the method returns before any cards are built.
        if (items == null || items.length() == 0) {
            ui.empty(root, "work", "Ще немає вакансій",
                    "Створіть першу вакансію та надішліть на перевірку.");
            return;
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            LinearLayout card = card();
            ui.badge(card, jobStatus(item.optString("status")));
            add(card, text(item.optString("title"), 20, true));
            ui.meta(card, "location", join(item.optString("city"), item.optString("countryLabel")));
            if (!item.optString("salary").isEmpty()) {
                TextView salary = text(item.optString("salary"), 20, true);
                salary.setTextColor(colors.accent);
                add(card, salary);
            }
            // Counts missing from the item read as 0 through optInt.
            muted(card, "Відгуків: " + item.optInt("applicantCount")
                    + " · Запрошень: " + item.optInt("inviteCount"));
            ui.actions(card, "Кандидати", item.optString("candidatesRoute"),
                    "Вакансія", item.optString("route"));
            ui.formPanel(
                    card,
                    "Керування вакансією",
                    item.optJSONArray("forms"),
                    false
            );
            add(root, card);
        }
    }

    private void editor(LinearLayout root, JSONObject data) {
        NativeWorkUi ui = new NativeWorkUi(activity, colors, host);
        ui.link(root, "← Мої вакансії", "/?p=mine");
        ui.heading(root, "Нова вакансія",
                "Умови роботи, вимоги й контакт для кандидатів");
        ui.meta(root, "work",
                "Після надсилання вакансія проходить перевірку.");
        JSONObject form = data.optJSONObject("form");
        // The editor shows only its intro unless the payload carries a "form" object, which is
        // wrapped in a card.
        if (form != null) {
            LinearLayout card = card();
            add(card, host.form(form));
            add(root, card);
        }
    }

    private void candidates(LinearLayout root, JSONObject data) {
        NativeWorkUi ui = new NativeWorkUi(activity, colors, host);
        ui.link(root, "← Мої вакансії", "/?p=mine");
        ui.heading(root, data.optString("title"),
                "Переглядів вакансії: " + data.optInt("views"));
        ui.tabs(root, data.optJSONArray("filters"),
                data.optString("selected"));
        JSONArray alerts = data.optJSONArray("alerts");
        if (alerts != null) {
            for (int index = 0; index < alerts.length(); index++) {
                JSONObject alert = alerts.optJSONObject(index);
                if (alert != null && alert.optString("kind").equals("error")) {
                }
            }
        }
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            ui.empty(root, "people", "Кандидатів поки немає",
                    "Спробуйте інший статус або дочекайтеся нових відгуків.");
        } else {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                LinearLayout card = card();
                ui.add(card, ui.identity(
                        item.optString("name"), item.optString("avatar"),
                        item.optInt("workerId"), item.optString("occupation"),
                        item.optString("profileRoute")));
                // The badge joins the translated status with the shortlist marker; join drops the
                // marker when it is the empty string.
                ui.badge(card, join(applicationStatus(item.optString("status")),
                        item.optBoolean("shortlisted") ? "У моєму списку" : ""));
                ui.meta(card, "location", item.optString("city"));
                ui.meta(card, "work", item.optInt("experienceYears") + " р. досвіду");
                ui.meta(card, "events", ChatDisplay.dateTime(item.optString("created")));
                String search = item.optString("searchStatus");
                // Maps searchStatus to a label; an unknown or missing status gives "", which muted
                // then skips.
                String searchLabel = search.equals("active") ? "Активно шукає роботу"
                        : search.equals("passive") ? "Відкритий до пропозицій"
                        : search.equals("unavailable") ? "Зараз не шукає роботу" : "";
                muted(card, searchLabel);
                if (!item.optString("message").isEmpty()) {
                    add(card, text("Відгук кандидата", 14, true));
                    add(card, ContentFeedback.expandable(
                            activity, colors, item.optString("message"), "Згорнути"));
                }
                muted(card, item.optString("languages"));
                ui.meta(card, "finance", item.optString("salary"));
                ui.actions(card, "CV кандидата", item.optString("cvRoute"),
                        "Написати", item.optString("messageRoute"));
                ui.link(card, "PDF-резюме", item.optString("resume"));
                JSONArray forms = item.optJSONArray("forms");
                if (forms != null) {
                    for (int formIndex = 0; formIndex < forms.length(); formIndex++) {
                        JSONObject form = forms.optJSONObject(formIndex);
                        if (form == null) {
                            continue;
                        }
                        String action = form.optString("jobAction");
                        // Picks the disclosure title from the form's jobAction; any action other
                        // than status change or interview scheduling gets the shortlist and
                        // private-note title.
                        String label = action.equals("application_status")
                                ? "Змінити статус"
                                : action.equals("interview_schedule")
                                ? "Запланувати співбесіду" : "Мій список / приватна нотатка";
                        // The form's validationFailed flag is passed to the disclosure along with
                        // the host-built form view.
                        ui.disclosure(card, label, host.form(form),
                                form.optBoolean("validationFailed"));
                    }
                }
                add(root, card);
            }
        }
        ui.link(root, "Мої кандидати та співбесіди", "/?p=talent");
    }

    /**
     * Maps shift codes to labels; unknown codes are shown as they are.
     */
    private String shiftLabel(String value) {
        switch (value) {
            case "day":
                return "Денні";
            case "night":
                return "Нічні";
            case "two":
                return "2 зміни";
            case "three":
                return "3 зміни";
            case "flex":
                return "Гнучкий";
            default:
                return value;
        }
    }

    /**
     * Looks up the label for a value in data.options[key], an array of {value, label} rows; the
     * raw value is returned when there are no options or no match, e.g. sort "salary" without
     * options shows "salary".
     */
    private String optionLabel(JSONObject data, String key, String value) {
        JSONObject options = data.optJSONObject("options");
        JSONArray rows = options == null ? null : options.optJSONArray(key);
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && row.optString("value").equals(value)) {
                    return row.optString("label");
                }
            }
        }
        return value;
    }

    /**
     * True when any text or choice filter has non-blank content, min is positive, or any benefit
     * box is checked; sort is deliberately not counted, and whitespace-only text counts as empty.
     */
    static boolean narrowed(JSONObject filters) {
        for (String key : new String[]{
                "q", "city", "region", "country", "type", "category", "salaryCurrency"
        }) {
            if (!filters.optString(key).trim().isEmpty()) {
                return true;
            }
        }
        return filters.optInt("min") > 0
                || filters.optBoolean("housing")
                || filters.optBoolean("transport")
                || filters.optBoolean("remote");
    }

    /**
     * Builds a labelled single-line field; the generated id lets setLabelFor tie the label to the
     * field for accessibility, and the LengthFilter caps input at limit characters.
     */
    private EditText input(LinearLayout root, String label,
            String value, int limit) {
        TextView labelView = text(label, 14, true);
        add(root, labelView);
        EditText field = new EditText(activity);
        field.setTextColor(colors.text);
        field.setHintTextColor(colors.muted);
        field.setText(value);
        field.setId(View.generateViewId());
        labelView.setLabelFor(field.getId());
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        ThemeWidgets.input(field, colors);
        add(root, field);
        return field;
    }

    /**
     * Builds a spinner from data.options[name], keeping labels and values in two parallel lists
     * that both skip null rows, so positions line up.
     */
    private Spinner choice(LinearLayout root, String name,
            JSONObject options, JSONObject filters) {
        JSONObject all = options.optJSONObject("options");
        JSONArray rows = all == null ? null : all.optJSONArray(name);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        int selected = 0;
        if (rows != null) {
            for (int index = 0; index < rows.length(); index++) {
                JSONObject item = rows.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                // The preselected row is the one matching the current filter (or "new" for sort);
                // with no match, the first row (index 0) stays selected.
                if (item.optString("value").equals(filters.optString(
                        name, name.equals("sort") ? "new" : ""))) {
                    selected = labels.size();
                }
                labels.add(item.optString("label"));
                values.add(item.optString("value"));
            }
        }
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getDropDownView(int position, View convertView,
                    ViewGroup parent) {
                // Drop-down rows are recolored to the theme and given a 48dp minimum height so
                // each row is large enough to tap.
                TextView view = (TextView) super.getDropDownView(
                        position, convertView, parent);
                view.setTextColor(colors.text);
                view.setBackgroundColor(colors.surface);
                view.setMinHeight(dp(48));
                return view;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                TextView view = (TextView) super.getView(
                        position, convertView, parent);
                view.setTextColor(colors.text);
                return view;
            }
        };
        arrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(selected);
        // Option values, parallel to the displayed labels, read back by selected(Spinner)
        spinner.setTag(values);
        spinner.setContentDescription(name.equals("country") ? "Країна"
                : name.equals("type") ? "Формат роботи"
                : name.equals("salaryCurrency") ? "Валюта оплати" : "Сортування");
        spinner.setPopupBackgroundDrawable(new ColorDrawable(colors.surface));
        ThemeWidgets.spinner(spinner, colors);
        add(root, spinner);
        return spinner;
    }

    /**
     * Reads the value list stored in the tag by choice; a position of -1 (no selection) or one
     * outside the list returns "".
     */
    private String selected(Spinner spinner) {
        @SuppressWarnings("unchecked")
        List<String> values = (List<String>) spinner.getTag();
        int position = spinner.getSelectedItemPosition();
        return position >= 0 && position < values.size() ? values.get(position) : "";
    }

    private void filters(JSONObject data, JSONObject filters) {
        LinearLayout form = column();
        form.setPadding(dp(18), dp(12), dp(18), dp(16));
        form.setBackgroundColor(colors.surface);
        // Insertion order matters: it sets both the order of the focus chain and the order in
        // which values are copied on submit.
        Map<String, EditText> texts = new LinkedHashMap<>();
        texts.put("q", input(form, "Посада або ключове слово",
                filters.optString("q"), 100));
        texts.put("city", input(form, "Місто", filters.optString("city"), 80));
        texts.put("region", input(form, "Регіон / край", filters.optString("region"), 120));
        // A category field is shown when a category is set; when the key exists but is empty, a
        // button adds the field on demand, once only, appended at the end of the form; when the
        // key is absent there is no category control.
        if (!filters.optString("category").isEmpty()) {
            texts.put("category", input(form, "Категорія",
                    filters.optString("category"), 80));
        } else if (filters.has("category")) {
            add(form, button("Додати фільтр категорії", () -> {
                if (!texts.containsKey("category")) {
                    EditText category = input(form, "Категорія", "", 80);
                    texts.put("category", category);
                    category.requestFocus();
                }
            }));
        }
        // Zero or a missing minimum shows an empty field; the 7-character filter and numeric input
        // type limit what can be typed.
        EditText minimum = input(form, "Мінімальна оплата",
                filters.optInt("min") > 0 ? String.valueOf(filters.optInt("min")) : "", 7);
        minimum.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        Map<String, Spinner> spinners = new LinkedHashMap<>();
        for (String key : new String[]{
                "country", "type", "salaryCurrency", "sort"
        }) {
            // The currency spinner is skipped when there are no currency options, so
            // salaryCurrency is then never written on submit.
            if (key.equals("salaryCurrency")) {
                JSONObject choices = data.optJSONObject("options");
                JSONArray currencies = choices == null ? null : choices.optJSONArray(key);
                if (currencies == null || currencies.length() == 0) {
                    continue;
                }
            }
            add(form, text(key.equals("country") ? "Країна"
                    : key.equals("type") ? "Формат роботи"
                            : key.equals("salaryCurrency") ? "Валюта оплати"
                                    : "Сортування", 14, true));
            spinners.put(key, choice(form, key, data, filters));
        }
        Map<String, CheckBox> checks = new LinkedHashMap<>();
        for (String key : new String[]{"housing", "transport", "remote"}) {
            CheckBox box = new CheckBox(activity);
            box.setText(key.equals("housing") ? "З житлом"
                    : key.equals("transport") ? "Довіз" : "Віддалено");
            box.setTextColor(colors.text);
            box.setButtonTintList(ColorStateList.valueOf(colors.accent));
            box.setChecked(filters.optBoolean(key));
            checks.put(key, box);
            ThemeWidgets.normalize(box, colors);
            add(form, box);
        }
        List<EditText> inputs = new ArrayList<>(texts.values());
        inputs.add(minimum);
        // Links each text field to the next one, with the minimum salary last; the IME Next action
        // moves focus forward, but only while the host is alive.
        for (int index = 0; index + 1 < inputs.size(); index++) {
            EditText current = inputs.get(index);
            EditText next = inputs.get(index + 1);
            current.setNextFocusForwardId(next.getId());
            current.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                if (host.alive()) {
                    next.requestFocus();
                }
                return true;
            });
        }
        // This replaces the Next action set by input, so the last field's IME action submits the
        // search instead.
        minimum.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        AlertDialog dialog = ThemeDialogs.builder(activity, colors)
                .setTitle("Пошук роботи")
                .setView(scrollView)
                .setPositiveButton("Знайти", null)
                .setNeutralButton("Скинути", (ignored, which) -> {
                    if (host.alive()) {
                        host.navigate("/?p=home&native=jobs");
                    }
                })
                .setNegativeButton("Скасувати", null)
                .create();
        // One-element array so the lambdas can change it; it stops a second navigation if both the
        // IME search action and the button fire.
        boolean[] submitted = {false};
        host.dialog(dialog);
        Runnable submit = () -> {
            if (submitted[0]) {
                return;
            }
            // If the host is gone, the dialog is closed without navigating.
            if (!host.alive()) {
                dialog.dismiss();
                return;
            }
            try {
                String raw = minimum.getText().toString().trim();
                // Empty means 0; text that is not a number throws and is caught below. The check
                // allows 0 to 1,000,000, since the 7-character field still permits values up to
                // 9,999,999, e.g. 2500000 is rejected.
                int limit = raw.isEmpty() ? 0 : Integer.parseInt(raw);
                if (limit < 0 || limit > 1_000_000) {
                    minimum.setError("Від 0 до 1 000 000");
                    minimum.requestFocus();
                    return;
                }
                // Category is seeded from the original filters so it survives when no category
                // field exists; the texts loop overwrites it when the field is present.
                JSONObject values = new JSONObject()
                        .put("min", limit)
                        .put("category", filters.optString("category"));
                for (Map.Entry<String, EditText> entry : texts.entrySet()) {
                    values.put(entry.getKey(), entry.getValue().getText().toString().trim());
                }
                for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
                    values.put(entry.getKey(), selected(entry.getValue()));
                }
                for (Map.Entry<String, CheckBox> entry : checks.entrySet()) {
                    values.put(entry.getKey(), entry.getValue().isChecked());
                }
                // The flag is set before dismissing and navigating, so any later submit call
                // returns at once.
                submitted[0] = true;
                dialog.dismiss();
                host.navigate(route(values));
            } catch (Exception error) {
                minimum.setError("Перевірте мінімальну оплату");
                minimum.requestFocus();
            }
        };
        minimum.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            submit.run();
            return true;
        });
        // Dialog buttons exist only once the dialog is shown, so the positive button's handler is
        // attached in the show listener.
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> submit.run()));
        if (host.alive()) {
            dialog.show();
        }
    }

    /**
     * Builds the catalog route with p=home and native=jobs, followed by filters in a fixed order.
     * Empty values and "0" are dropped, which hides min 0; salaryCurrency becomes salary_currency;
     * checked booleans become "1". For example {q:"driver", min:0, remote:true} gives
     * "/?p=home&native=jobs&q=driver&remote=1".
     */
    static String route(JSONObject filters) {
        Uri.Builder uri = new Uri.Builder().path("/").appendQueryParameter("p", "home")
                .appendQueryParameter("native", "jobs");
        for (String key : new String[]{
                "q", "city", "region", "country", "type",
                "sort", "min", "category", "salaryCurrency"
        }) {
            String value = filters.optString(key);
            if (!value.isEmpty() && !value.equals("0")) {
                uri.appendQueryParameter(
                        key.equals("salaryCurrency") ? "salary_currency" : key, value);
            }
        }
        for (String key : new String[]{"housing", "transport", "remote"}) {
            if (filters.optBoolean(key)) {
                uri.appendQueryParameter(key, "1");
            }
        }
        return uri.build().toString();
    }
}
