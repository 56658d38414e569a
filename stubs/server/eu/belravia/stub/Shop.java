/*
 * Part of the replacement server: the shop (/?p=shop), seeded from stubs/data/shop.json. Catalog with
 * search, categories and favourites, product pages, the cart and checkout (which makes one order per
 * seller and marks the goods sold), the seller's listings and buyers' orders, and the buyer's orders
 * with review and dispute forms, all computed from the products, carts, favourites and orders kept here.
 */
package eu.belravia.stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Shop implements StubServer.Area {
    final JSONArray categories, products, orders, reviews;
    final JSONObject carts, favorites;
    private final CatalogKit.Replies replies = new CatalogKit.Replies();

    Shop() {
        JSONObject seed = CatalogKit.seed("shop");
        categories = seed.optJSONArray("categories");
        products = seed.optJSONArray("products");
        orders = seed.optJSONArray("orders");
        reviews = seed.optJSONArray("reviews");
        carts = seed.optJSONObject("carts");
        favorites = seed.optJSONObject("favorites");
    }

    static JSONArray ids(JSONObject byUser, int user) throws Exception {
        if (!byUser.has(String.valueOf(user))) byUser.put(String.valueOf(user), new JSONArray());
        return byUser.getJSONArray(String.valueOf(user));
    }

    static String money(int amount) {
        return String.format("%,d", amount).replace(',', ' ') + " Kč";
    }

    String category(String key) throws Exception {
        for (int i = 0; i < categories.length(); i++)
            if (categories.getJSONArray(i).getString(0).equals(key)) return categories.getJSONArray(i).getString(1);
        return "";
    }

    @Override public JSONObject screen(Call call) throws Exception {
        if (!call.page.equals("shop")) return null;
        boolean personal = !call.query("cart").isEmpty() || !call.query("seller").isEmpty() || !call.query("orders").isEmpty()
                || !call.query("favorites").isEmpty();
        if (call.session.user == null && (personal || call.post())) {
            if (call.post()) call.requireUser();
            return CatalogKit.screen("Маркет", "shop", new JSONObject().put("mode", "login"));
        }
        if (call.post()) return post(call, call.session.user.id);
        int me = call.session.user == null ? 0 : call.session.user.id;
        if (!call.query("id").isEmpty()) return detail(call, me);
        if (!call.query("cart").isEmpty()) return cart(call, me);
        if (!call.query("seller").isEmpty()) return seller(call, me);
        if (!call.query("orders").isEmpty()) return buyerOrders(call, me);
        return catalog(call, me);
    }

    JSONArray tabs(String selected, int me) throws Exception {
        JSONArray tabs = new JSONArray().put(CatalogKit.tab("Каталог", "/?p=shop", selected.equals("catalog")));
        if (me > 0) tabs.put(CatalogKit.tab("Обране", "/?p=shop&favorites=1", selected.equals("favorites")))
                .put(CatalogKit.tab("Кошик · " + ids(carts, me).length(), "/?p=shop&cart=1", selected.equals("cart")))
                .put(CatalogKit.tab("Продаж", "/?p=shop&seller=1", selected.equals("seller")))
                .put(CatalogKit.tab("Покупки", "/?p=shop&orders=1", selected.equals("orders")));
        return tabs;
    }

    JSONObject module(Call call, String mode, int me) throws Exception {
        return new JSONObject().put("mode", mode).put("alerts", CatalogKit.alerts(call)).put("tabs", tabs(mode, me));
    }

    JSONObject favoriteForm(Call call, int me, JSONObject product) throws Exception {
        boolean on = CatalogKit.contains(ids(favorites, me), product.getInt("id"));
        return CatalogKit.form(call, call.route, "shop_favorite", on ? "★ Прибрати з обраного" : "☆ В обране",
                CatalogKit.hidden("product_id", product.getInt("id")), CatalogKit.hidden("favorite", on ? "0" : "1")).put("shopAction", "shop_favorite");
    }

    JSONObject card(Call call, int me, JSONObject p, boolean inCart) throws Exception {
        JSONArray forms = new JSONArray();
        if (me > 0 && inCart) forms.put(CatalogKit.form(call, call.route, "shop_cart_remove", "Прибрати з кошика", CatalogKit.hidden("product_id", p.getInt("id"))));
        else if (me > 0 && p.getInt("seller") != me) forms.put(favoriteForm(call, me, p));
        boolean available = p.getString("status").equals("active");
        return new JSONObject().put("route", "/?p=shop&id=" + p.getInt("id")).put("image", p.getJSONArray("photos").optString(0))
                .put("title", p.getString("title")).put("price", money(p.getInt("price"))).put("condition", p.getString("condition"))
                .put("description", p.getString("description")).put("available", available)
                .put("message", available ? "" : "Товар уже продано.").put("location", p.getString("city"))
                .put("deliveryLabel", p.getString("delivery")).put("forms", forms);
    }

    JSONObject catalog(Call call, int me) throws Exception {
        boolean onlyFavorites = !call.query("favorites").isEmpty();
        String q = call.query("q").trim().toLowerCase(), category = call.query("category");
        JSONArray items = new JSONArray(), summary = new JSONArray(), links = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (!p.getString("status").equals("active") || !category.isEmpty() && !p.getString("category").equals(category)
                    || !q.isEmpty() && !(p.getString("title") + " " + p.getString("description")).toLowerCase().contains(q)
                    || onlyFavorites && !CatalogKit.contains(ids(favorites, me), p.getInt("id"))) continue;
            items.put(card(call, me, p, false));
        }
        if (!q.isEmpty()) summary.put("Пошук: " + call.query("q").trim());
        if (!category.isEmpty()) summary.put("Категорія: " + category(category));
        for (int i = 0; i < categories.length(); i++)
            links.put(CatalogKit.link(categories.getJSONArray(i).getString(1), "/?p=shop&category=" + categories.getJSONArray(i).getString(0)
                    + (onlyFavorites ? "&favorites=1" : "")));
        JSONObject search = CatalogKit.form(call, call.route, "shop_search", "Шукати", CatalogKit.field("q", "text", "Пошук товарів", call.query("q")),
                CatalogKit.hidden("category", category), CatalogKit.hidden("favorites", onlyFavorites ? "1" : ""));
        return CatalogKit.screen(onlyFavorites ? "Обрані товари" : "Маркет", "shop", module(call, onlyFavorites ? "favorites" : "catalog", me)
                .put("mode", "catalog").put("favorites", onlyFavorites).put("search", search).put("filterSummary", summary)
                .put("categories", links).put("items", items));
    }

    JSONObject detail(Call call, int me) throws Exception {
        JSONObject p = CatalogKit.find(products, CatalogKit.number(call.query("id")));
        if (p == null || !p.getString("status").equals("active") && p.getInt("seller") != me)
            return CatalogKit.screen("Маркет", "shop", new JSONObject().put("mode", "missing"));
        JSONArray forms = new JSONArray();
        boolean inCart = me > 0 && CatalogKit.contains(ids(carts, me), p.getInt("id"));
        if (me > 0 && p.getInt("seller") != me && p.getString("status").equals("active")) {
            if (!inCart) forms.put(CatalogKit.form(call, call.route, "shop_cart_add", "Додати в кошик", CatalogKit.hidden("product_id", p.getInt("id"))));
            forms.put(favoriteForm(call, me, p));
        }
        JSONArray links = new JSONArray();
        if (inCart) links.put(CatalogKit.link("Перейти до кошика", "/?p=shop&cart=1"));
        if (me > 0 && p.getInt("seller") != me) links.put(CatalogKit.link("Написати продавцю", "/?p=messages&with=" + p.getInt("seller")));
        if (me == 0) links.put(CatalogKit.link("Увійти, щоб купити", "/?p=login"));
        return CatalogKit.screen(p.getString("title"), "shop", module(call, "detail", me).put("title", p.getString("title"))
                .put("price", money(p.getInt("price"))).put("photos", p.getJSONArray("photos")).put("forms", forms).put("links", links)
                .put("message", p.getString("status").equals("active") ? inCart ? "Товар у вашому кошику." : "" : "Товар уже продано.")
                .put("delivery", nodes(p.getString("delivery"), p.getString("city")))
                .put("description", nodes(p.getString("condition"), p.getString("description"), "Категорія: " + category(p.getString("category"))))
                .put("seller", nodes(CatalogKit.name(p.getInt("seller")))));
    }

    static JSONArray nodes(String... lines) throws Exception {
        JSONArray nodes = new JSONArray();
        for (String line : lines) if (!line.isEmpty()) nodes.put(new JSONObject().put("type", "text").put("text", line));
        return nodes;
    }

    JSONObject cart(Call call, int me) throws Exception {
        JSONArray items = new JSONArray();
        int total = 0;
        boolean ready = true;
        for (int i = 0; i < ids(carts, me).length(); i++) {
            JSONObject p = CatalogKit.find(products, ids(carts, me).getInt(i));
            items.put(card(call, me, p, true));
            if (p.getString("status").equals("active")) total += p.getInt("price");
            else ready = false;
        }
        JSONObject checkout = CatalogKit.form(call, "/?p=shop&cart=1", "shop_cart_checkout", "Оформити замовлення",
                CatalogKit.field("phone", "tel", "Телефон одержувача", "").put("required", true),
                CatalogKit.field("address", "textarea", "Адреса доставки", "").put("required", true));
        return CatalogKit.screen("Кошик", "shop", module(call, "cart", me).put("items", items).put("total", money(total))
                .put("checkoutReady", ready).put("checkoutNotice", ready ? "" : "Деякі товари вже продано. Приберіть їх із кошика.")
                .put("message", "Оплата при отриманні.").put("forms", new JSONArray().put(checkout)));
    }

    JSONArray orderBody(JSONObject order, boolean seller) throws Exception {
        JSONArray body = nodes("Замовлення №" + order.getInt("id") + " · " + status(order.getString("status")),
                (seller ? "Покупець: " + CatalogKit.name(order.getInt("buyer")) : "Продавець: " + CatalogKit.name(order.getInt("seller"))),
                "Разом: " + money(order.getInt("total")), "Адреса: " + order.getString("address"), order.getString("created"));
        for (int i = 0; i < order.getJSONArray("items").length(); i++)
            body.put(new JSONObject().put("type", "link").put("text", order.getJSONArray("items").getJSONObject(i).getString("title"))
                    .put("route", "/?p=shop&id=" + order.getJSONArray("items").getJSONObject(i).getInt("product")));
        JSONObject review = review(order.getInt("id"));
        if (review != null) {
            body.put(new JSONObject().put("type", "text").put("text", "Відгук: " + review.getInt("rating") + "/5 · " + review.getString("text")));
            if (!review.optString("reply").isEmpty()) body.put(new JSONObject().put("type", "text").put("text", "Відповідь продавця: " + review.getString("reply")));
        }
        return body;
    }

    static String status(String status) {
        switch (status) {
            case "new": return "нове";
            case "shipped": return "відправлено";
            case "delivered": return "отримано";
            case "dispute": return "відкрито спір";
            default: return status;
        }
    }

    JSONObject review(int order) throws Exception {
        for (int i = 0; i < reviews.length(); i++) if (reviews.getJSONObject(i).getInt("order") == order) return reviews.getJSONObject(i);
        return null;
    }

    JSONObject seller(Call call, int me) throws Exception {
        JSONArray mine = new JSONArray(), sold = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getInt("seller") != me) continue;
            JSONObject card = card(call, me, p, false);
            card.put("body", nodes(p.getString("title") + " · " + money(p.getInt("price")), p.getString("status").equals("active") ? "Опубліковано" : "Продано або закрито"));
            if (p.getString("status").equals("active"))
                card.put("forms", new JSONArray().put(CatalogKit.form(call, call.route, "shop_product_close", "Зняти з продажу", CatalogKit.hidden("product_id", p.getInt("id")))));
            mine.put(card);
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getInt("seller") != me) continue;
            JSONArray forms = new JSONArray();
            if (order.getString("status").equals("new"))
                forms.put(CatalogKit.form(call, call.route, "shop_order_ship", "Позначити відправленим", CatalogKit.hidden("order_id", order.getInt("id"))));
            JSONObject review = review(order.getInt("id"));
            if (review != null && review.optString("reply").isEmpty())
                forms.put(CatalogKit.form(call, call.route, "shop_review_reply", "Відповісти", CatalogKit.hidden("review_id", review.getInt("id")),
                        CatalogKit.field("reply", "textarea", "Відповідь на відгук", "").put("required", true))
                        .put("shopAction", "shop_review_reply").put("draftScope", "review:" + review.getInt("id")));
            sold.put(new JSONObject().put("orderId", order.getInt("id")).put("recipientPhone", order.getString("phone"))
                    .put("body", orderBody(order, true)).put("forms", forms));
        }
        JSONArray options = new JSONArray();
        for (int i = 0; i < categories.length(); i++)
            options.put(new JSONObject().put("value", categories.getJSONArray(i).getString(0)).put("label", categories.getJSONArray(i).getString(1)));
        JSONObject add = CatalogKit.form(call, call.route, "shop_product_add", "Опублікувати",
                CatalogKit.field("title", "text", "Назва", "").put("required", true),
                CatalogKit.field("price", "number", "Ціна, Kč", "").put("required", true).put("min", "1"),
                CatalogKit.field("category", "select", "Категорія", categories.getJSONArray(0).getString(0)).put("options", options),
                CatalogKit.field("condition", "text", "Стан", ""), CatalogKit.field("city", "text", "Місто", ""),
                CatalogKit.field("description", "textarea", "Опис", ""), CatalogKit.field("photos", "textarea", "Посилання на фото", ""));
        return CatalogKit.screen("Мій продаж", "shop", module(call, "seller", me).put("forms", new JSONArray().put(add)).put("items", mine).put("orders", sold));
    }

    JSONObject buyerOrders(Call call, int me) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getInt("buyer") != me) continue;
            JSONArray forms = new JSONArray();
            String hidden = String.valueOf(order.getInt("id"));
            if (order.getString("status").equals("shipped"))
                forms.put(CatalogKit.form(call, call.route, "shop_order_received", "Я отримав замовлення", CatalogKit.hidden("order_id", hidden)));
            if (order.getString("status").equals("delivered") && review(order.getInt("id")) == null)
                forms.put(CatalogKit.form(call, call.route, "shop_review_add", "Надіслати відгук", CatalogKit.hidden("order_id", hidden),
                        CatalogKit.select("rating", "Оцінка", "5", "5", "5 — чудово", "4", "4", "3", "3", "2", "2", "1", "1 — погано"),
                        CatalogKit.field("text", "textarea", "Відгук", "").put("required", true))
                        .put("shopAction", "shop_review_add").put("draftScope", "order:" + hidden));
            if (!order.getString("status").equals("dispute"))
                forms.put(CatalogKit.form(call, call.route, "shop_dispute_open", "Відкрити спір", CatalogKit.hidden("order_id", hidden),
                        CatalogKit.field("reason", "textarea", "Що сталося", "").put("required", true)).put("shopAction", "shop_dispute_open"));
            list.put(new JSONObject().put("orderId", order.getInt("id")).put("body", orderBody(order, false)).put("forms", forms));
        }
        return CatalogKit.screen("Мої покупки", "shop", module(call, "orders", me).put("orders", list));
    }

    JSONObject order(Call call, int me, boolean seller) throws Exception {
        JSONObject order = CatalogKit.find(orders, CatalogKit.number(call.field("order_id")));
        if (order == null || order.getInt(seller ? "seller" : "buyer") != me) throw new StubServer.Failure(404, "Замовлення не знайдено.");
        return order;
    }

    JSONObject post(Call call, int me) throws Exception {
        call.requireCsrf();
        String nonce = call.field("native_nonce");
        JSONObject earlier = nonce.isEmpty() ? null : replies.earlier(me, nonce);
        if (earlier != null) return earlier;
        JSONObject reply = apply(call, me, call.field("action"));
        return nonce.isEmpty() ? reply : replies.keep(me, nonce, reply);
    }

    JSONObject apply(Call call, int me, String action) throws Exception {
        JSONObject product = CatalogKit.find(products, CatalogKit.number(call.field("product_id")));
        switch (action) {
            case "shop_search": {
                StringBuilder route = new StringBuilder("/?p=shop");
                if (!call.field("q").trim().isEmpty()) route.append("&q=").append(java.net.URLEncoder.encode(call.field("q").trim(), "UTF-8"));
                if (!category(call.field("category")).isEmpty()) route.append("&category=").append(call.field("category"));
                if (call.field("favorites").equals("1")) route.append("&favorites=1");
                return Call.redirect(route.toString());
            }
            case "shop_favorite": {
                if (product == null) throw new StubServer.Failure(404, "Товар не знайдено.");
                boolean on = call.field("favorite").equals("1");
                CatalogKit.remove(ids(favorites, me), product.getInt("id"));
                if (on) ids(favorites, me).put(product.getInt("id"));
                return Call.redirect(!call.query("id").isEmpty() ? call.route : call.query("favorites").isEmpty() ? "/?p=shop" : "/?p=shop&favorites=1")
                        .put("message", on ? "Додано в обране." : "Прибрано з обраного.");
            }
            case "shop_cart_add": {
                if (product == null || !product.getString("status").equals("active") || product.getInt("seller") == me)
                    throw new StubServer.Failure(409, "Цей товар не можна додати в кошик.");
                if (!CatalogKit.contains(ids(carts, me), product.getInt("id"))) ids(carts, me).put(product.getInt("id"));
                return Call.redirect("/?p=shop&cart=1").put("message", "Товар додано в кошик.");
            }
            case "shop_cart_remove":
                if (product != null) CatalogKit.remove(ids(carts, me), product.getInt("id"));
                return Call.redirect("/?p=shop&cart=1").put("message", "Товар прибрано з кошика.");
            case "shop_cart_checkout": return checkout(call, me);
            case "shop_product_add": return add(call, me);
            case "shop_product_close":
                if (product == null || product.getInt("seller") != me) throw new StubServer.Failure(404, "Товар не знайдено.");
                product.put("status", "closed");
                return Call.redirect("/?p=shop&seller=1").put("message", "Оголошення знято з продажу.");
            case "shop_order_ship": order(call, me, true).put("status", "shipped");
                return Call.redirect("/?p=shop&seller=1").put("message", "Замовлення позначено відправленим.");
            case "shop_order_received": order(call, me, false).put("status", "delivered");
                return Call.redirect("/?p=shop&orders=1").put("message", "Дякуємо! Тепер можна залишити відгук.");
            case "shop_dispute_open": {
                JSONObject order = order(call, me, false);
                if (call.field("reason").trim().length() < 5)
                    throw new StubServer.Failure(422, "Опишіть проблему.").with("fieldErrors", new JSONObject().put("reason", "Щонайменше 5 символів."));
                order.put("status", "dispute").put("dispute", call.field("reason").trim());
                return Call.redirect("/?p=shop&orders=1").put("message", "Спір відкрито. Продавець отримав повідомлення.");
            }
            case "shop_review_add": {
                JSONObject order = order(call, me, false);
                int rating = CatalogKit.number(call.field("rating"));
                if (!order.getString("status").equals("delivered") || review(order.getInt("id")) != null) throw new StubServer.Failure(409, "Відгук уже залишено.");
                if (rating < 1 || rating > 5 || call.field("text").trim().isEmpty())
                    throw new StubServer.Failure(422, "Перевірте відгук.").with("fieldErrors", new JSONObject().put("text", "Напишіть відгук."));
                reviews.put(new JSONObject().put("id", CatalogKit.nextId(reviews)).put("order", order.getInt("id")).put("rating", rating).put("text", call.field("text").trim()));
                return Call.redirect("/?p=shop&orders=1").put("message", "Відгук опубліковано.").put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", "order:" + order.getInt("id")));
            }
            case "shop_review_reply": {
                JSONObject review = CatalogKit.find(reviews, CatalogKit.number(call.field("review_id")));
                if (review == null || CatalogKit.find(orders, review.getInt("order")).getInt("seller") != me) throw new StubServer.Failure(404, "Відгук не знайдено.");
                if (call.field("reply").trim().isEmpty()) throw new StubServer.Failure(422, "Напишіть відповідь.").with("fieldErrors", new JSONObject().put("reply", "Напишіть відповідь."));
                review.put("reply", call.field("reply").trim());
                return Call.redirect("/?p=shop&seller=1").put("message", "Відповідь опубліковано.").put("nativeDraftConfirmed", true)
                        .put("nativeDraftReceipt", new JSONObject().put("account", me).put("action", action).put("scope", "review:" + review.getInt("id")));
            }
            default: throw new StubServer.Failure(400, "Невідома дія.");
        }
    }

    JSONObject checkout(Call call, int me) throws Exception {
        JSONArray cart = ids(carts, me);
        JSONObject errors = new JSONObject();
        if (!call.field("phone").replaceAll("[\\s()-]", "").matches("\\+?[0-9]{6,15}")) errors.put("phone", "Вкажіть номер телефону.");
        if (call.field("address").trim().length() < 5) errors.put("address", "Вкажіть адресу доставки.");
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте дані доставки.").with("fieldErrors", errors);
        if (cart.length() == 0) throw new StubServer.Failure(409, "Кошик порожній.");
        List<Integer> sellers = new ArrayList<>();
        for (int i = 0; i < cart.length(); i++) {
            JSONObject p = CatalogKit.find(products, cart.getInt(i));
            if (!p.getString("status").equals("active")) throw new StubServer.Failure(409, "Товар «" + p.getString("title") + "» уже продано.");
            if (!sellers.contains(p.getInt("seller"))) sellers.add(p.getInt("seller"));
        }
        for (int seller : sellers) {
            JSONArray items = new JSONArray();
            int total = 0;
            for (int i = 0; i < cart.length(); i++) {
                JSONObject p = CatalogKit.find(products, cart.getInt(i));
                if (p.getInt("seller") != seller) continue;
                p.put("status", "sold");
                total += p.getInt("price");
                items.put(new JSONObject().put("product", p.getInt("id")).put("title", p.getString("title")).put("price", p.getInt("price")));
            }
            orders.put(new JSONObject().put("id", CatalogKit.nextId(orders)).put("buyer", me).put("seller", seller).put("items", items)
                    .put("total", total).put("status", "new").put("phone", call.field("phone").trim())
                    .put("address", call.field("address").trim()).put("created", CatalogKit.now()));
        }
        carts.put(String.valueOf(me), new JSONArray());
        return Call.redirect("/?p=shop&orders=1").put("message", "Замовлення оформлено.");
    }

    JSONObject add(Call call, int me) throws Exception {
        JSONObject errors = new JSONObject();
        String title = call.field("title").trim();
        int price = CatalogKit.number(call.field("price").trim());
        if (title.length() < 3) errors.put("title", "Назва має містити щонайменше 3 символи.");
        if (price <= 0) errors.put("price", "Вкажіть ціну.");
        if (category(call.field("category")).isEmpty()) errors.put("category", "Оберіть категорію.");
        JSONArray photos = new JSONArray();
        for (String line : call.field("photos").split("\n")) {
            String url = line.trim();
            if (url.isEmpty()) continue;
            if (!url.startsWith("https://") && !url.startsWith("/uploads/") || photos.length() == 8) errors.put("photos", "До 8 посилань https, кожне з нового рядка.");
            else photos.put(url);
        }
        if (errors.length() > 0) throw new StubServer.Failure(422, "Перевірте оголошення.").with("fieldErrors", errors);
        int id = CatalogKit.nextId(products);
        products.put(new JSONObject().put("id", id).put("seller", me).put("title", title).put("price", price)
                .put("category", call.field("category")).put("condition", call.field("condition").trim())
                .put("description", call.field("description").trim()).put("city", call.field("city").trim())
                .put("delivery", "Домовленість із продавцем").put("photos", photos).put("status", "active"));
        return Call.redirect("/?p=shop&seller=1").put("message", "Оголошення опубліковано.");
    }
}
