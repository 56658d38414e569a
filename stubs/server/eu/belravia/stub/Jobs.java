/*
 * Part of the replacement server: jobs and work (/?p=home&native=jobs, job, applications, cv, saved,
 * recommended, people, mine, new, candidates, talent), seeded from stubs/data/jobs.json. The catalog
 * is filtered and paged from the vacancies kept here; saving a vacancy, applying, saving a CV and
 * search alerts, posting and closing a vacancy, changing an application's status and scheduling an
 * interview change that data and show up on the seeker's and the employer's screens.
 */
package eu.belravia.stub;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the jobs pages from JSON arrays and maps read once from the seed in the constructor and
 * then changed in place, so every page reads what earlier posts wrote. screen maps the home page
 * with native=jobs to the catalog and returns null for any page it does not handle. Signed-out
 * callers see only the catalog and single vacancies, and get a login-required module for anything
 * else. Each POST goes to post, which checks the CSRF token first and then switches on the action
 * field; vacancy creation is handled by create, and status changes and interview scheduling by
 * employer.
 */
public final class Jobs implements StubServer.Area {
    static final String[] TYPES = {"full", "Повна зайнятість", "part", "Часткова зайнятість", "temporary", "Тимчасова робота"};
    static final String[] STATUSES = {"new", "Новий", "reviewed", "Переглянуто", "invited", "Запрошено", "accepted", "Прийнято", "rejected", "Відхилено"};
    static final int PAGE = 10;
    final JSONArray jobs, applications, interviews, alerts, reports;
    final JSONObject saved, cvs;

    Jobs() {
        JSONObject seed = CatalogKit.seed("jobs");
        jobs = seed.optJSONArray("jobs");
        applications = seed.optJSONArray("applications");
        interviews = seed.optJSONArray("interviews");
        alerts = seed.optJSONArray("alerts");
        reports = new JSONArray();
        saved = seed.optJSONObject("saved");
        cvs = seed.optJSONObject("cvs");
    }

    static String label(String[] pairs, String key) {
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i].equals(key)) return pairs[i + 1];
        return key;
    }

    static JSONObject module(String kind) throws Exception {
        return new JSONObject().put("kind", kind);
    }

    JSONArray savedIds(int me) throws Exception {
        if (!saved.has(String.valueOf(me))) saved.put(String.valueOf(me), new JSONArray());
        return saved.getJSONArray(String.valueOf(me));
    }

    JSONObject application(int job, int user) throws Exception {
        for (int i = 0; i < applications.length(); i++) {
            JSONObject a = applications.getJSONObject(i);
            if (a.getInt("job") == job && a.getInt("user") == user) return a;
        }
        return null;
    }

    @Override public JSONObject screen(Call call) throws Exception {
        String page = call.page.equals("home") && call.query("native").equals("jobs") ? "jobs" : call.page;
        if (!java.util.Arrays.asList("jobs", "job", "applications", "cv", "saved", "recommended", "people", "mine", "new", "candidates", "talent").contains(page)) return null;
        if (call.session.user == null && (call.post() || !page.equals("jobs") && !page.equals("job"))) {
            if (call.post()) call.requireUser();
            return CatalogKit.screen("Робота", "jobs", module("loginRequired"));
        }
        int me = call.session.user == null ? 0 : call.session.user.id;
        if (call.post()) return post(call, me);
        switch (page) {
            case "jobs": return catalog(call, me);
            case "job": return detail(call, me);
            case "applications": return history(call, me);
            case "cv": return cv(call, me);
            case "saved": return savedPage(call, me);
            case "recommended": return recommended(call, me);
            case "people": return people(call, me);
            case "mine": return owned(call, me);
            case "new": return CatalogKit.screen("Нова вакансія", "jobs", module("editor").put("form", jobForm(call)));
            case "candidates": return candidates(call, me);
            default: return talent(call, me);
        }
    }

    JSONObject card(Call call, int me, JSONObject j) throws Exception {
        JSONObject card = new JSONObject();
        for (String key : new String[] {"title", "company", "category", "salary", "city", "countryLabel", "schedule", "housing", "transport", "remote", "excerpt"})
            card.put(key, j.get(key));
        card.put("id", j.getInt("id")).put("workTypeLabel", label(TYPES, j.getString("type"))).put("route", "/?p=job&id=" + j.getInt("id"))
                .put("status", j.getString("status")).put("promoted", j.optBoolean("promoted")).put("highlighted", j.optBoolean("promoted"));
        if (me > 0) {
            boolean on = CatalogKit.contains(savedIds(me), j.getInt("id"));
            card.put("forms", new JSONArray().put(CatalogKit.form(call, call.route, "save", on ? "★ Прибрати з обраних" : "☆ Зберегти вакансію",
                    CatalogKit.hidden("job_id", j.getInt("id")), CatalogKit.hidden("saved", on ? "0" : "1")).put("jobAction", "save")));
        }
        return card;
    }

    boolean matches(JSONObject j, JSONObject f) throws Exception {
        String q = f.optString("q").trim().toLowerCase();
        return j.getString("status").equals("published")
                && (q.isEmpty() || (j.getString("title") + " " + j.getString("company") + " " + j.getString("excerpt")).toLowerCase().contains(q))
                && (f.optString("city").isEmpty() || j.getString("city").equalsIgnoreCase(f.optString("city").trim()))
                && (f.optString("category").isEmpty() || j.getString("category").equals(f.optString("category")))
                && (f.optString("type").isEmpty() || j.getString("type").equals(f.optString("type")))
                && j.getInt("salaryMin") >= Math.max(0, f.optInt("min"))
                && (!f.optBoolean("housing") || j.getBoolean("housing")) && (!f.optBoolean("transport") || j.getBoolean("transport"))
                && (!f.optBoolean("remote") || j.getBoolean("remote"));
    }

    JSONObject catalog(Call call, int me) throws Exception {
        JSONObject f = new JSONObject();
        for (String key : new String[] {"q", "city", "region", "category", "country", "type", "salaryCurrency"}) f.put(key, call.query(key));
        f.put("min", Math.max(0, CatalogKit.number(call.query("min")))).put("sort", call.query("sort").equals("salary") ? "salary" : "new");
        for (String key : new String[] {"housing", "transport", "remote"}) f.put(key, call.query(key).equals("1"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = jobs.length() - 1; i >= 0; i--) if (matches(jobs.getJSONObject(i), f)) found.add(jobs.getJSONObject(i));
        if (f.getString("sort").equals("salary")) found.sort((a, b) -> Integer.compare(b.optInt("salaryMin"), a.optInt("salaryMin")));
        int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE), page = Math.max(1, Math.min(pages, CatalogKit.number(call.query("page"))));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) items.put(card(call, me, found.get(i)));
        String base = call.route.replaceAll("&page=[0-9]*", "") + "&page=";
        JSONObject options = new JSONObject()
                .put("country", new JSONArray().put(option("", "Усі країни")).put(option("cz", "Чехія")).put(option("pl", "Польща")))
                .put("type", new JSONArray().put(option("", "Будь-який формат")).put(option(TYPES[0], TYPES[1])).put(option(TYPES[2], TYPES[3])).put(option(TYPES[4], TYPES[5])))
                .put("salaryCurrency", new JSONArray().put(option("", "Будь-яка")).put(option("CZK", "CZK")).put(option("EUR", "EUR")))
                .put("sort", new JSONArray().put(option("new", "Спочатку нові")).put(option("salary", "Найвища оплата")));
        JSONArray links = new JSONArray();
        if (me > 0) links.put(CatalogKit.link("Мої відгуки", "/?p=applications&tab=responses")).put(CatalogKit.link("Обрані та пошуки", "/?p=saved"))
                .put(CatalogKit.link("Вакансії для мене", "/?p=recommended")).put(CatalogKit.link("Моє CV", "/?p=cv"))
                .put(CatalogKit.link("Мої вакансії", "/?p=mine")).put(CatalogKit.link("Люди", "/?p=people"));
        JSONObject module = module("catalog").put("hero", "/assets/work.svg").put("filters", f).put("options", options).put("total", found.size())
                .put("page", page).put("pages", pages).put("previous", page > 1 ? base + (page - 1) : "").put("next", page < pages ? base + (page + 1) : "")
                .put("links", links).put("items", items).put("alerts", CatalogKit.alerts(call));
        return CatalogKit.screen("Робота", "jobs", module).put("jobs", new JSONObject(module.toString()));
    }

    static JSONObject option(String value, String label) throws Exception {
        return new JSONObject().put("value", value).put("label", label);
    }

    JSONObject detail(Call call, int me) throws Exception {
        JSONObject j = CatalogKit.find(jobs, CatalogKit.number(call.query("id")));
        if (j == null || !j.getString("status").equals("published") && j.getInt("employer") != me)
            return CatalogKit.screen("Робота", "jobs", module("detail").put("alerts", new JSONArray().put(new JSONObject().put("kind", "error").put("text", "Вакансію не знайдено або закрито."))));
        JSONObject job = card(call, me, j);
        JSONArray forms = job.has("forms") ? (JSONArray) job.remove("forms") : new JSONArray();
        job.put("body", j.getString("body")).put("requirements", j.getString("requirements")).put("contact", j.getString("contact"))
                .put("created", j.getString("created")).put("facts", new JSONArray().put(new JSONObject().put("label", "Графік").put("value", j.getString("schedule"))));
        if (me > 0 && j.getInt("employer") != me) job.put("messageRoute", "/?p=messages&with=" + j.getInt("employer"));
        JSONObject a = application(j.getInt("id"), me);
        boolean canApply = me > 0 && a == null && j.getInt("employer") != me && j.getString("status").equals("published");
        if (canApply) forms.put(CatalogKit.form(call, call.route, "apply", "Надіслати відгук", CatalogKit.hidden("job_id", j.getInt("id")),
                CatalogKit.field("message", "textarea", "Повідомлення роботодавцю", "").put("required", true).put("minLength", 10))
                .put("jobAction", "apply").put("draftScope", "job:" + j.getInt("id")));
        if (me > 0 && j.getInt("employer") != me) forms.put(CatalogKit.reportForm(call, call.route, "report", CatalogKit.hidden("job_id", j.getInt("id"))));
        JSONObject module = module("detail").put("job", job).put("forms", forms).put("signedIn", me > 0).put("canApply", canApply)
                .put("applied", a != null).put("applyNotice", j.getInt("employer") == me ? "Це ваша вакансія." : "").put("alerts", CatalogKit.alerts(call));
        if (a != null) module.put("application", new JSONObject().put("status", a.getString("status")).put("createdAt", a.getString("created")))
                .put("applicationRoute", "/?p=applications&tab=responses");
        return CatalogKit.screen(j.getString("title"), "jobs", module);
    }

    JSONObject history(Call call, int me) throws Exception {
        String tab = call.query("tab").equals("invitations") || call.query("tab").equals("interviews") ? call.query("tab") : "responses";
        JSONArray responses = new JSONArray(), invitations = new JSONArray(), meetings = new JSONArray();
        for (int i = applications.length() - 1; i >= 0; i--) {
            JSONObject a = applications.getJSONObject(i), j = CatalogKit.find(jobs, a.getInt("job"));
            if (a.getInt("user") != me) continue;
            JSONObject item = new JSONObject().put("status", a.getString("status")).put("title", j.getString("title")).put("party", j.getString("company"))
                    .put("city", j.getString("city")).put("countryLabel", j.getString("countryLabel")).put("created", a.getString("created"))
                    .put("message", a.getString("message")).put("jobRoute", "/?p=job&id=" + j.getInt("id"))
                    .put("messageRoute", "/?p=messages&with=" + j.getInt("employer"));
            (a.getString("status").equals("invited") ? invitations : responses).put(item);
            JSONObject meeting = interview(a.getInt("id"));
            if (meeting != null) meetings.put(meetingItem(meeting, a, j, false));
        }
        JSONArray tabs = new JSONArray().put(workTab("Відгуки", "responses", responses.length(), "/?p=applications&tab=responses"))
                .put(workTab("Запрошення", "invitations", invitations.length(), "/?p=applications&tab=invitations"))
                .put(workTab("Співбесіди", "interviews", meetings.length(), "/?p=applications&tab=interviews"));
        return CatalogKit.screen("Моя робота", "jobs", module("history").put("tab", tab).put("tabs", tabs)
                .put("items", tab.equals("responses") ? responses : tab.equals("invitations") ? invitations : meetings));
    }

    static JSONObject workTab(String label, String value, int count, String route) throws Exception {
        return new JSONObject().put("label", label).put("value", value).put("count", count).put("route", route);
    }

    JSONObject interview(int application) throws Exception {
        for (int i = 0; i < interviews.length(); i++) if (interviews.getJSONObject(i).getInt("application") == application) return interviews.getJSONObject(i);
        return null;
    }

    JSONObject meetingItem(JSONObject m, JSONObject a, JSONObject j, boolean employer) throws Exception {
        java.time.LocalDateTime start = java.time.LocalDateTime.parse(m.getString("date").replace(' ', 'T'));
        int other = employer ? a.getInt("user") : j.getInt("employer");
        return new JSONObject().put("status", "scheduled").put("title", j.getString("title")).put("dateLabel", m.getString("date"))
                .put("party", employer ? CatalogKit.name(a.getInt("user")) : j.getString("company")).put("format", m.getString("format"))
                .put("location", m.getString("location")).put("note", m.getString("note")).put("jobRoute", "/?p=job&id=" + j.getInt("id"))
                .put("messageRoute", "/?p=messages&with=" + other).put("upcoming", start.isAfter(java.time.LocalDateTime.now()))
                .put("calendar", new JSONObject().put("start", m.getString("date")).put("end", start.plusHours(1).toString().replace('T', ' '))
                        .put("timeZone", "Europe/Prague"));
    }

    JSONObject cvProfile(int user) throws Exception {
        JSONObject cv = cvs.optJSONObject(String.valueOf(user));
        if (cv == null) return null;
        return new JSONObject().put("id", user).put("name", CatalogKit.name(user)).put("avatar", CatalogKit.avatar(user))
                .put("occupation", cv.getString("occupation")).put("city", cv.getString("city")).put("countryLabel", "Чехія")
                .put("experienceYears", cv.getInt("experienceYears")).put("phone", cv.getString("phone")).put("email", cv.getString("email"))
                .put("sections", new JSONArray().put(new JSONObject().put("label", "Про себе").put("text", cv.getString("about")))
                        .put(new JSONObject().put("label", "Навички").put("text", cv.getString("skills")))
                        .put(new JSONObject().put("label", "Можу почати з").put("text", cv.getString("start"))));
    }

    JSONObject cv(Call call, int me) throws Exception {
        int user = call.query("id").isEmpty() ? me : CatalogKit.number(call.query("id"));
        JSONObject profile = cvProfile(user), module = module("cv");
        if (user == me) {
            JSONObject cv = cvs.optJSONObject(String.valueOf(me));
            if (cv == null) cv = new JSONObject();
            if (profile == null) profile = new JSONObject().put("id", me).put("name", CatalogKit.name(me)).put("avatar", CatalogKit.avatar(me)).put("sections", new JSONArray());
            module.put("forms", new JSONArray().put(CatalogKit.form(call, "/?p=cv", "cv_save", "Зберегти CV",
                    CatalogKit.field("occupation", "text", "Професія", cv.optString("occupation")).put("required", true),
                    CatalogKit.field("city", "text", "Місто", cv.optString("city")),
                    CatalogKit.field("experience_years", "number", "Досвід, років", cv.optInt("experienceYears")).put("min", "0").put("max", "60"),
                    CatalogKit.field("phone", "tel", "Телефон", cv.optString("phone")), CatalogKit.field("email", "email", "Пошта", cv.optString("email")),
                    CatalogKit.field("about", "textarea", "Про себе", cv.optString("about")), CatalogKit.field("skills", "textarea", "Навички", cv.optString("skills")),
                    CatalogKit.field("start", "date", "Можу почати з", cv.optString("start")).put("min", "").put("max", ""))
                    .put("jobAction", "cv_save").put("draftScope", "cv:" + me)));
        } else if (profile != null) module.put("messageRoute", "/?p=messages&with=" + user);
        if (profile != null) module.put("profile", profile);
        return CatalogKit.screen("Резюме", "jobs", module.put("alerts", CatalogKit.alerts(call)));
    }

    JSONObject savedPage(Call call, int me) throws Exception {
        JSONArray items = new JSONArray(), list = new JSONArray();
        for (int i = 0; i < savedIds(me).length(); i++) {
            JSONObject j = CatalogKit.find(jobs, savedIds(me).getInt(i));
            if (j != null && j.getString("status").equals("published")) items.put(card(call, me, j));
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            if (a.getInt("user") != me) continue;
            list.put(new JSONObject().put("query_text", a.getString("q")).put("city", a.getString("city")).put("salary_min", a.getInt("min"))
                    .put("housing", a.getInt("housing")).put("searchRoute", "/?p=home&native=jobs&q=" + URLEncoder.encode(a.getString("q"), "UTF-8")
                            + "&city=" + URLEncoder.encode(a.getString("city"), "UTF-8") + (a.getInt("min") > 0 ? "&min=" + a.getInt("min") : "") + (a.getInt("housing") > 0 ? "&housing=1" : ""))
                    .put("forms", new JSONArray().put(CatalogKit.form(call, "/?p=saved", "alert_delete", "Видалити пошук", CatalogKit.hidden("alert_id", a.getInt("id"))))));
        }
        JSONObject create = CatalogKit.form(call, "/?p=saved", "alert_save", "Зберегти пошук", CatalogKit.field("q", "text", "Що шукаю", ""),
                CatalogKit.field("city", "text", "Місто", ""), CatalogKit.field("min", "number", "Оплата від", ""), CatalogKit.checkbox("housing", "З житлом", false));
        return CatalogKit.screen("Обрані та пошуки", "jobs", module("saved").put("forms", new JSONArray().put(create)).put("alertsList", list)
                .put("items", items).put("alerts", CatalogKit.alerts(call)));
    }

    JSONObject recommended(Call call, int me) throws Exception {
        JSONObject cv = cvs.optJSONObject(String.valueOf(me)), criteria = new JSONObject();
        JSONArray items = new JSONArray();
        if (cv != null) {
            criteria.put("occupation", cv.getString("occupation")).put("city", cv.getString("city")).put("countryLabel", "Чехія");
            List<JSONObject> scored = new ArrayList<>();
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject j = jobs.getJSONObject(i);
                if (!j.getString("status").equals("published")) continue;
                int score = (j.getString("city").equalsIgnoreCase(cv.getString("city")) ? 40 : 0)
                        + ((j.getString("title") + " " + j.getString("category")).toLowerCase().contains(cv.getString("occupation").toLowerCase()) ? 50 : 0) + (j.getBoolean("housing") ? 9 : 0);
                if (score > 0) {
                    JSONObject card = card(call, me, j).put("score", Math.min(99, score)).put("verified", j.getInt("employer") < 3)
                            .put("why", new JSONArray().put(score >= 50 ? "Збігається з професією" : "Поруч із вами"));
                    scored.add(card);
                }
            }
            scored.sort((a, b) -> Integer.compare(b.optInt("score"), a.optInt("score")));
            for (JSONObject card : scored) items.put(card);
        }
        return CatalogKit.screen("Вакансії для вас", "jobs", module("recommended").put("criteria", cv == null ? null : criteria)
                .put("settingsRoute", "/?p=cv").put("items", items));
    }

    JSONObject people(Call call, int me) throws Exception {
        JSONArray items = new JSONArray();
        String city = call.query("city").trim();
        for (Accounts.User user : StubServer.accounts().users.values()) {
            JSONObject cv = cvs.optJSONObject(String.valueOf(user.id));
            if (user.id == me || !city.isEmpty() && (cv == null || !cv.getString("city").equalsIgnoreCase(city))) continue;
            items.put(new JSONObject().put("id", user.id).put("name", user.name).put("avatar", CatalogKit.avatar(user.id))
                    .put("city", cv == null ? "" : cv.getString("city")).put("countryLabel", "Чехія").put("profileRoute", "/?p=user&id=" + user.id)
                    .put("messageRoute", "/?p=messages&with=" + user.id));
        }
        JSONObject filter = CatalogKit.form(call, "/?p=people", "people_filter", "Шукати", CatalogKit.field("city", "text", "Місто", city));
        return CatalogKit.screen("Люди", "jobs", module("people").put("total", items.length()).put("page", 1).put("pages", 1)
                .put("rangeStart", items.length() > 0 ? 1 : 0).put("rangeEnd", items.length()).put("firstRoute", "/?p=people")
                .put("forms", new JSONArray().put(filter)).put("items", items));
    }

    JSONObject owned(Call call, int me) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = jobs.length() - 1; i >= 0; i--) {
            JSONObject j = jobs.getJSONObject(i);
            if (j.getInt("employer") != me) continue;
            int applicants = 0, invited = 0;
            for (int k = 0; k < applications.length(); k++) if (applications.getJSONObject(k).getInt("job") == j.getInt("id")) {
                applicants++;
                if (applications.getJSONObject(k).getString("status").equals("invited")) invited++;
            }
            JSONArray forms = new JSONArray();
            if (!j.getString("status").equals("closed")) forms.put(CatalogKit.form(call, "/?p=mine", "job_close", "Закрити вакансію", CatalogKit.hidden("job_id", j.getInt("id"))));
            items.put(card(call, me, j).put("applicantCount", applicants).put("inviteCount", invited).put("forms", forms)
                    .put("candidatesRoute", "/?p=candidates&job=" + j.getInt("id")));
        }
        return CatalogKit.screen("Мої вакансії", "jobs", module("owned").put("items", items).put("alerts", CatalogKit.alerts(call)));
    }

    JSONObject jobForm(Call call) throws Exception {
        return CatalogKit.form(call, "/?p=new", "job", "Надіслати на перевірку",
                CatalogKit.field("title", "text", "Посада", "").put("required", true), CatalogKit.field("company", "text", "Компанія", "").put("required", true),
                CatalogKit.field("category", "text", "Категорія", ""), CatalogKit.field("city", "text", "Місто", "").put("required", true),
                CatalogKit.select("type", "Формат", TYPES[0], TYPES[0], TYPES[1], TYPES[2], TYPES[3], TYPES[4], TYPES[5]),
                CatalogKit.field("salary_min", "number", "Оплата від, Kč за годину", "").put("min", "0"),
                CatalogKit.field("schedule", "text", "Графік", ""), CatalogKit.checkbox("housing", "Житло", false),
                CatalogKit.checkbox("transport", "Довіз", false), CatalogKit.checkbox("remote", "Віддалено", false),
                CatalogKit.field("body", "textarea", "Опис", "").put("required", true), CatalogKit.field("requirements", "textarea", "Вимоги", ""),
                CatalogKit.field("contact", "text", "Контакт", "")).put("jobAction", "job").put("draftScope", "new");
    }

    JSONObject candidates(Call call, int me) throws Exception {
        JSONObject j = CatalogKit.find(jobs, CatalogKit.number(call.query("job")));
        if (j == null || j.getInt("employer") != me)
            return CatalogKit.screen("Кандидати", "jobs", module("owned").put("items", new JSONArray())
                    .put("alerts", new JSONArray().put(new JSONObject().put("kind", "error").put("text", "Вакансію не знайдено."))));
        String selected = call.query("status");
        JSONArray items = new JSONArray(), filters = new JSONArray();
        int all = 0;
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (int i = 0; i < applications.length(); i++) {
            JSONObject a = applications.getJSONObject(i);
            if (a.getInt("job") != j.getInt("id")) continue;
            all++;
            counts.merge(a.getString("status"), 1, Integer::sum);
            if (!selected.isEmpty() && !a.getString("status").equals(selected)) continue;
            String route = "/?p=candidates&job=" + j.getInt("id");
            JSONArray forms = new JSONArray().put(CatalogKit.form(call, route, "application_status", "Зберегти статус", CatalogKit.hidden("application_id", a.getInt("id")),
                    CatalogKit.select("status", "Статус", a.getString("status"), STATUSES)).put("jobAction", "application_status"));
            if (interview(a.getInt("id")) == null)
                forms.put(CatalogKit.form(call, route, "interview_schedule", "Запросити на співбесіду", CatalogKit.hidden("application_id", a.getInt("id")),
                        CatalogKit.field("date", "datetime-local", "Дата й час", "").put("required", true).put("min", "").put("max", ""),
                        CatalogKit.select("format", "Формат", "online", "online", "Онлайн", "onsite", "На місці", "phone", "Телефоном"),
                        CatalogKit.field("location", "text", "Посилання, адреса або номер", "").put("required", true),
                        CatalogKit.field("note", "textarea", "Примітка", "")).put("jobAction", "interview_schedule"));
            items.put(candidate(a.getInt("user")).put("status", a.getString("status")).put("created", a.getString("created"))
                    .put("message", a.getString("message")).put("forms", forms));
        }
        filters.put(workTab("Усі", "", all, "/?p=candidates&job=" + j.getInt("id")));
        for (int i = 0; i < STATUSES.length; i += 2)
            filters.put(workTab(STATUSES[i + 1], STATUSES[i], counts.getOrDefault(STATUSES[i], 0), "/?p=candidates&job=" + j.getInt("id") + "&status=" + STATUSES[i]));
        return CatalogKit.screen("Кандидати", "jobs", module("candidates").put("title", j.getString("title")).put("views", j.optInt("views"))
                .put("filters", filters).put("selected", selected).put("items", items).put("alerts", CatalogKit.alerts(call)));
    }

    /** A person as the employer's lists show them, with what their CV says. */
    JSONObject candidate(int user) throws Exception {
        JSONObject cv = cvs.optJSONObject(String.valueOf(user));
        return new JSONObject().put("name", CatalogKit.name(user)).put("avatar", CatalogKit.avatar(user))
                .put("workerId", user).put("occupation", cv == null ? "" : cv.getString("occupation"))
                .put("profileRoute", "/?p=user&id=" + user).put("city", cv == null ? "" : cv.getString("city"))
                .put("experienceYears", cv == null ? 0 : cv.getInt("experienceYears")).put("cvRoute", cv == null ? "" : "/?p=cv&id=" + user)
                .put("messageRoute", "/?p=messages&with=" + user);
    }

    JSONObject talent(Call call, int me) throws Exception {
        JSONArray meetings = new JSONArray(), people = new JSONArray();
        for (int i = 0; i < applications.length(); i++) {
            JSONObject a = applications.getJSONObject(i), j = CatalogKit.find(jobs, a.getInt("job"));
            if (j.getInt("employer") != me) continue;
            JSONObject m = interview(a.getInt("id"));
            if (m != null) meetings.put(meetingItem(m, a, j, true));
            if (a.getString("status").equals("invited") || a.getString("status").equals("accepted"))
                people.put(candidate(a.getInt("user")).put("note", "Вакансія: " + j.getString("title")));
        }
        return CatalogKit.screen("Мої кандидати", "jobs", module("talent").put("interviews", meetings).put("items", people));
    }

    JSONObject post(Call call, int me) throws Exception {
        call.requireCsrf();
        String action = call.field("action");
        JSONObject j = CatalogKit.find(jobs, CatalogKit.number(call.field("job_id")));
        JSONObject errors = new JSONObject();
        switch (action) {
            case "save":
                if (j == null) throw new StubServer.Failure(404, "Вакансію не знайдено.");
                CatalogKit.remove(savedIds(me), j.getInt("id"));
                if (call.field("saved").equals("1")) savedIds(me).put(j.getInt("id"));
                return Call.redirect(call.route).put("message", call.field("saved").equals("1") ? "Вакансію збережено." : "Вакансію прибрано з обраних.");
            case "apply": {
                if (j == null || !j.getString("status").equals("published") || j.getInt("employer") == me) throw new StubServer.Failure(404, "Вакансія недоступна.");
                if (application(j.getInt("id"), me) != null) throw new StubServer.Failure(409, "Ви вже відгукнулися на цю вакансію.");
                if (call.field("message").trim().length() < 10)
                    throw new StubServer.Failure(422, "Напишіть кілька слів роботодавцю.").with("fieldErrors", new JSONObject().put("message", "Щонайменше 10 символів."));
                applications.put(new JSONObject().put("id", CatalogKit.nextId(applications)).put("job", j.getInt("id")).put("user", me)
                        .put("message", call.field("message").trim()).put("status", "new").put("created", CatalogKit.now()));
                return Call.redirect("/?p=job&id=" + j.getInt("id")).put("message", "Відгук надіслано.").put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", "apply").put("scope", "job:" + j.getInt("id")));
            }
            case "report":
                if (j == null) throw new StubServer.Failure(404, "Вакансію не знайдено.");
                return CatalogKit.report(call, reports, new JSONObject().put("job", j.getInt("id")).put("user", me), call.route);
            case "cv_save": {
                int years = CatalogKit.number(call.field("experience_years").trim());
                if (call.field("occupation").trim().isEmpty()) errors.put("occupation", "Вкажіть професію.");
                if (years < 0 || years > 60) errors.put("experience_years", "Вкажіть досвід від 0 до 60 років.");
                if (!call.field("email").isEmpty() && !call.field("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "Вкажіть правильну пошту.");
                if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте CV.").with("fieldErrors", errors);
                cvs.put(String.valueOf(me), new JSONObject().put("occupation", call.field("occupation").trim()).put("city", call.field("city").trim())
                        .put("experienceYears", years).put("phone", call.field("phone").trim()).put("email", call.field("email").trim())
                        .put("about", call.field("about").trim()).put("skills", call.field("skills").trim()).put("start", call.field("start").trim()));
                return Call.redirect("/?p=cv").put("message", "CV збережено.").put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", "cv_save").put("scope", "cv:" + me));
            }
            case "alert_save":
                alerts.put(new JSONObject().put("id", CatalogKit.nextId(alerts)).put("user", me).put("q", call.field("q").trim()).put("city", call.field("city").trim())
                        .put("min", Math.max(0, CatalogKit.number(call.field("min").trim()))).put("housing", call.field("housing").equals("1") ? 1 : 0));
                return Call.redirect("/?p=saved").put("message", "Пошук збережено.");
            case "alert_delete":
                for (int i = 0; i < alerts.length(); i++)
                    if (alerts.getJSONObject(i).getInt("id") == CatalogKit.number(call.field("alert_id")) && alerts.getJSONObject(i).getInt("user") == me) alerts.remove(i);
                return Call.redirect("/?p=saved").put("message", "Пошук видалено.");
            case "people_filter":
                return Call.redirect(call.field("city").trim().isEmpty() ? "/?p=people" : "/?p=people&city=" + URLEncoder.encode(call.field("city").trim(), "UTF-8"));
            case "job": return create(call, me);
            case "job_close":
                if (j == null || j.getInt("employer") != me) throw new StubServer.Failure(404, "Вакансію не знайдено.");
                j.put("status", "closed");
                return Call.redirect("/?p=mine").put("message", "Вакансію закрито.");
            case "application_status": case "interview_schedule": return employer(call, me, action);
            default: throw new StubServer.Failure(400, "Невідома дія.");
        }
    }

    JSONObject create(Call call, int me) throws Exception {
        JSONObject errors = new JSONObject();
        if (call.field("title").trim().length() < 3) errors.put("title", "Вкажіть посаду.");
        if (call.field("company").trim().isEmpty()) errors.put("company", "Вкажіть компанію.");
        if (call.field("city").trim().isEmpty()) errors.put("city", "Вкажіть місто.");
        if (call.field("body").trim().length() < 20) errors.put("body", "Опишіть роботу (щонайменше 20 символів).");
        if (label(TYPES, call.field("type")).equals(call.field("type"))) errors.put("type", "Оберіть формат.");
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте вакансію.").with("fieldErrors", errors);
        int min = Math.max(0, CatalogKit.number(call.field("salary_min").trim()));
        jobs.put(new JSONObject().put("id", CatalogKit.nextId(jobs)).put("employer", me).put("title", call.field("title").trim())
                .put("company", call.field("company").trim()).put("category", call.field("category").trim()).put("salaryMin", min)
                .put("salary", min > 0 ? "від " + min + " Kč / год" : "").put("city", call.field("city").trim()).put("countryLabel", "Чехія")
                .put("type", call.field("type")).put("schedule", call.field("schedule").trim()).put("housing", call.field("housing").equals("1"))
                .put("transport", call.field("transport").equals("1")).put("remote", call.field("remote").equals("1"))
                .put("excerpt", call.field("body").trim().length() > 100 ? call.field("body").trim().substring(0, 100) + "…" : call.field("body").trim())
                .put("body", call.field("body").trim()).put("requirements", call.field("requirements").trim()).put("contact", call.field("contact").trim())
                .put("created", CatalogKit.now()).put("status", "pending"));
        return Call.redirect("/?p=mine").put("message", "Вакансію надіслано на перевірку.").put("nativeDraftConfirmed", true)
                .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", "job").put("scope", "new"));
    }

    JSONObject employer(Call call, int me, String action) throws Exception {
        JSONObject a = CatalogKit.find(applications, CatalogKit.number(call.field("application_id")));
        JSONObject j = a == null ? null : CatalogKit.find(jobs, a.getInt("job"));
        if (j == null || j.getInt("employer") != me) throw new StubServer.Failure(404, "Відгук не знайдено.");
        String route = "/?p=candidates&job=" + j.getInt("id");
        if (action.equals("application_status")) {
            if (label(STATUSES, call.field("status")).equals(call.field("status"))) throw new StubServer.Failure(422, "Оберіть статус.");
            a.put("status", call.field("status"));
            return Call.redirect(route).put("message", "Статус змінено.");
        }
        java.time.LocalDateTime date;
        try {
            date = java.time.LocalDateTime.parse(call.field("date").replace(' ', 'T'));
        } catch (Exception e) {
            throw new StubServer.Failure(422, "Вкажіть дату й час.").with("fieldErrors", new JSONObject().put("date", "Вкажіть дату й час."));
        }
        if (!java.util.Arrays.asList("online", "onsite", "phone").contains(call.field("format")) || call.field("location").trim().isEmpty())
            throw new StubServer.Failure(422, "Перевірте співбесіду.").with("fieldErrors", new JSONObject().put("location", "Вкажіть місце, посилання або номер."));
        interviews.put(new JSONObject().put("id", CatalogKit.nextId(interviews)).put("application", a.getInt("id"))
                .put("date", date.toString().replace('T', ' ')).put("format", call.field("format")).put("location", call.field("location").trim())
                .put("note", call.field("note").trim()));
        a.put("status", "invited");
        return Call.redirect("/?p=talent").put("message", "Співбесіду заплановано.");
    }
}
