// Stand-in of the shop's server (api., www. and store.fashionstore.example), for development and tests only.
// A small HTTPS server that does the shop's work from store-data.json: every answer is computed from the request
// and that data. Customers, bags, wish lists, orders, gift card balances, support messages and devices are kept
// in memory while it runs. Started by store.sh: java Store <store-data.json> <server.p12>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    static JSONObject D;
    static String SITE, MEDIA;
    static final Map<String, JSONObject> P = new LinkedHashMap<>();    // products by id, as the app reads them
    static final Map<String, JSONObject> CUST = new LinkedHashMap<>(); // customers by lower-case email
    static final Map<String, Double> GIFT = new HashMap<>();           // gift card balances
    static final List<JSONObject> ORDERS = new ArrayList<>();
    static final List<String> MESSAGES = new ArrayList<>();
    static final Map<String, String> DEVICES = new HashMap<>();

    /** An answer the client must see as an error: an HTTP status, or 200 with {status:"error"} for controllers. */
    static class Err extends RuntimeException {
        final int code; final Collection<String> msgs;
        Err(int code, String msg) { this(code, List.of(msg)); }
        Err(int code, Collection<String> msgs) { super(String.join("\n", msgs)); this.code = code; this.msgs = msgs; }
    }

    public static void main(String[] a) throws Exception {
        D = new JSONObject(Files.readString(Path.of(a[0])));
        SITE = D.getString("site");
        MEDIA = SITE + "/media/";
        for (Object o : D.getJSONArray("products")) addProduct((JSONObject) o);
        for (Object o : D.getJSONArray("giftcards")) GIFT.put(((JSONObject) o).getString("num"), ((JSONObject) o).getDouble("bal"));
        for (Object o : D.getJSONArray("customers")) CUST.put(((JSONObject) o).getString("email").toLowerCase(), new JSONObject(o.toString()));
        for (Object o : D.getJSONArray("orders")) seedOrder((JSONObject) o);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[1])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Store::handle);
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.start();
        System.out.println("store listening on https://127.0.0.1:443 with " + P.size() + " products");
    }

    // ---- HTTP

    static void handle(HttpExchange x) {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = x.getRequestURI().getRawPath().replaceAll("/+$", ""), body;
        int code = 200;
        try {
            Map<String, List<String>> q = new HashMap<>();
            parse(x.getRequestURI().getRawQuery(), q);
            parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            synchronized (Store.class) { body = route(host, path, q).toString(); }
        } catch (Err e) {
            code = e.code;
            body = code == 200 ? new JSONObject().put("status", "error").put("info", e.msgs).toString() : e.getMessage();
        } catch (Exception e) {
            code = 500;
            body = "Store error: " + e;
            e.printStackTrace();
        }
        // The app's JSON handlers end only on a JSON failure body.
        if (code != 200 && host.startsWith("api.")) body = new JSONObject().put("error", body).toString();
        System.out.println(x.getRequestMethod() + " " + host + path + " -> " + code);
        String type = body.startsWith("{") || body.startsWith("[") ? "application/json" : body.startsWith("<?xml") ? "text/xml" : body.startsWith("<") ? "text/html" : "text/plain";
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        x.close();
    }

    /** Adds the pairs of a query or form body; "sex[0]", "colors[]" and "sex" are all kept under "sex" / "colors". */
    static void parse(String s, Map<String, List<String>> q) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)).replaceAll("\\[.*$", ""), v = i < 0 ? "" : dec(kv.substring(i + 1));
            q.computeIfAbsent(k, z -> new ArrayList<>()).add(v);
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String one(Map<String, List<String>> q, String k) { List<String> l = q.get(k); return l == null ? "" : l.get(0).trim(); }

    static Object route(String host, String path, Map<String, List<String>> q) {
        String h = host.split("\\.")[0];
        if (h.equals("www") && path.startsWith("/shop/mobile-page/getcontent/api_page_url/")) return page(path.substring(42));
        switch (h + ":" + path) {
            case "api:/s22-api/feed-category/get-list/format/json": return catalog(sex(one(q, "sex")));
            case "api:/s22-api/feed-slides/url-parse/format/json": return urlParse(one(q, "url"));
            case "api:/s22-api/feed-products/get-products-by-category/format/json":
            case "api:/s22-api/feed-products/get-products/format/json":
            case "api:/s22-api/product-search/query/format/json": return products(q);
            case "api:/s22-api/feed-products/filter/format/json":
            case "api:/s22-api/product-search/filter/format/json": return filter(q);
            case "api:/s22-api/feed/get-product": return product(one(q, "prod_id"));
            case "api:/s22-api/feed/get-home-page-tv": return home(sex(one(q, "sex")));
            case "api:/s22-api/feed/get-coupons": return coupons();
            case "api:/s22-api/shop/get-additional": return additional(q);
            case "www:/shop/index/serve-index": return index();
            case "www:/shop/index/app-support-message": return support(q);
            case "www:/apple-push/device/register/format/xml": return device(q);
            case "store:/customer/referal-email/send": return refer(q);
        }
        if (h.equals("api") && path.startsWith("/s22-api/")) {
            String cm = path.substring(9);
            JSONObject c = new JSONObject(q.containsKey("content") ? one(q, "content") : "{}");
            Object info = controller(cm, c);
            if (info != null) return new JSONObject().put("status", "success").put("info", info);
        }
        throw new Err(404, "No such page: https://" + host + path);
    }

    static Object controller(String cm, JSONObject c) {
        switch (cm) {
            case "customer/login": return login(c);
            case "customer/registration": return register(c);
            case "customer/forgot-password": return forgot(c);
            case "customer/manage-cart": return manage(c, "bag");
            case "customer/manage-wishlist": return manage(c, "wish");
            case "customer/get-orders": return orders(c);
            case "shop/create-order": return createOrder(c);
        }
        return null;
    }

    // ---- helpers

    static String slug(String s) { return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    static double r2(double d) { return Math.round(d * 100) / 100.0; }

    static String money(double d) { return String.format(Locale.US, "$%.2f", d); }

    static boolean isEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static String sex(String s) {
        if (!s.equals("M") && !s.equals("W")) throw new Err(400, "sex must be M or W, not '" + s + "'");
        return s;
    }

    static void checkHash(Object id, String hash, int salt, int code) {
        String want;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Integer.toString(salt + Integer.parseInt(String.valueOf(id))).getBytes());
            want = String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) { want = null; }
        if (!hash.equals(want)) throw new Err(code, "Request check failed: the hash does not match the id");
    }

    static List<JSONObject> list(JSONArray a) { List<JSONObject> l = new ArrayList<>(); for (Object o : a) l.add((JSONObject) o); return l; }

    static JSONObject idName(String id, String name) { return new JSONObject().put("id", id).put("name", name); }

    // ---- catalog and products

    static void addProduct(JSONObject d) {
        String id = d.getString("id"), brand = d.getString("b"), c = d.getString("c"), cat = slug(c);
        String sub = d.has("sc") ? slug(d.getString("sc") + " " + c) : "", img = MEDIA + "p/" + id;
        double sp = d.optDouble("sp", 0), now = sp > 0 ? sp : d.getDouble("r"), min = now;
        boolean out = d.optBoolean("out");
        JSONObject cp = d.optJSONObject("cp", new JSONObject());
        JSONArray cols = d.getJSONArray("col"), sizes = d.getJSONArray("sz"), vars = new JSONArray(), insets = new JSONArray();
        for (int i = 0; i < cols.length(); i++) {
            String cn = cols.getString(i);
            double pr = cp.optDouble(cn, now);
            min = Math.min(min, pr);
            insets.put(new JSONObject().put("title", cn).put("url", img + "-" + (i + 1) + ".jpg"));
            for (int j = 0; j < sizes.length(); j++)
                vars.put(new JSONObject().put("proc_id", id + "-" + (i + 1) + "-" + (j + 1)).put("color", cn)
                        .put("color_id", D.getJSONObject("colors").getString(cn)).put("size", sizes.getString(j))
                        .put("price", pr).put("available", !out));
        }
        JSONArray in = new JSONArray().put(slug(brand)).put(cat);
        if (!sub.isEmpty()) in.put(sub);
        if (d.has("cel")) in.put("celeb-" + slug(d.getString("cel")));
        if (sp > 0) in.put("acrobat").put("sale-" + cat);
        d.getJSONArray("t").forEach(in::put);
        JSONObject p = new JSONObject().put("id", id).put("name", d.getString("n"))
                .put("description", d.optString("d", d.getString("n") + " by " + brand + "."))
                .put("brand", slug(brand)).put("brand_name", brand).put("celebrity", d.optString("cel"))
                .put("sex", d.getString("s")).put("category", cat).put("category_name", c).put("subcategory", sub).put("subcategory_name", d.optString("sc"))
                .put("retailprice", d.getDouble("r")).put("saleprice", sp).put("minprice", min < now ? min : 0)
                .put("forsale", !out).put("soldout", out).put("vip_product", d.optBoolean("vip"))
                .put("image", img + ".jpg").put("insets", insets).put("variations", vars).put("categories", in);
        // Coupons that apply to it; the best one limited to a category gives the "after code" price.
        JSONArray cs = new JSONArray(); double best = 0;
        for (JSONObject k : activeCoupons())
            if (!k.has("cat") || in.toList().contains(k.getString("cat"))) {
                cs.put(couponJson(k));
                if (k.has("cat")) best = Math.max(best, k.optDouble("pct", 0));
            }
        P.put(id, p.put("coupons", cs).put("discount_price", best > 0 ? r2(now * (1 - best / 100)) : 0));
    }

    static double now(JSONObject p) { return p.getDouble("saleprice") > 0 ? p.getDouble("saleprice") : p.getDouble("retailprice"); }

    static boolean inSex(JSONObject p, Collection<String> sexes) { return sexes == null || sexes.isEmpty() || sexes.contains(p.getString("sex")); }

    static boolean in(JSONObject p, String catId) { return p.getJSONArray("categories").toList().contains(catId); }

    static List<JSONObject> ofSex(String sex) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : P.values()) if (inSex(p, List.of(sex, "U"))) l.add(p);
        return l;
    }

    static JSONArray catalog(String sex) {
        List<JSONObject> ps = ofSex(sex);
        Map<String, JSONArray> g = new HashMap<>();
        JSONArray designers = new JSONArray(), featured = new JSONArray(), celebs = new JSONArray(), cats = new JSONArray(),
                trends = new JSONArray(), sale = new JSONArray().put(idName("acrobat", "All Sale"));
        List<String> names = new ArrayList<>();
        for (Object o : D.getJSONArray("designers")) {
            String[] n = o.toString().split("\\|");
            if (n.length == 1 || n[1].equals(sex)) names.add(n[0]);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        List<Object> fd = D.getJSONArray("featured").toList();
        for (String n : names) {
            designers.put(idName(slug(n), n));
            if (fd.contains(n)) featured.put(idName(slug(n), n));
        }
        celebs(ps).forEach((n, id) -> celebs.put(idName(id, n)));
        for (Object o : D.getJSONObject("categories").getJSONArray(sex)) {
            JSONArray c = (JSONArray) o, subs = new JSONArray();
            String name = c.getString(0), id = slug(name);
            for (int i = 1; i < c.length(); i++) subs.put(idName(slug(c.getString(i) + " " + name), c.getString(i)));
            cats.put(idName(id, name).put("subcat", subs));
            if (ps.stream().anyMatch(p -> in(p, "sale-" + id))) sale.put(idName("sale-" + id, name));
        }
        for (Object o : D.getJSONArray("trends"))
            if (ps.stream().anyMatch(p -> in(p, slug(o.toString())))) trends.put(idName(slug(o.toString()), o.toString()));
        g.put("by_featureddesigners", featured); g.put("by_designer", designers); g.put("by_celebrity", celebs);
        g.put("by_category", cats); g.put("by_trend", trends); g.put("by_sale", sale);
        JSONArray r = new JSONArray();
        for (Object o : D.getJSONArray("groups")) {
            JSONArray gr = (JSONArray) o;
            r.put(idName(gr.getString(0), gr.getString(1)).put("data", g.get(gr.getString(0))));
        }
        for (Object o : D.getJSONArray("lists")) {
            JSONArray l = (JSONArray) o, subs = new JSONArray();
            for (int i = 2; i < l.length(); i++) {
                String id = slug(l.getString(i));
                if (ps.stream().anyMatch(p -> in(p, l.getString(0)) && in(p, id))) subs.put(idName(id, l.getString(i)));
            }
            r.put(idName(l.getString(0), l.getString(1)).put("data", subs));
        }
        return r;
    }

    /** The category entry with this id in either catalog, top level or one level down (sub-categories too). */
    static JSONObject findCategory(String id) {
        for (String sex : List.of("W", "M"))
            for (Object o : catalog(sex)) {
                JSONObject c = (JSONObject) o;
                if (c.getString("id").equals(id)) return c;
                for (Object o2 : c.getJSONArray("data")) {
                    JSONObject e = (JSONObject) o2;
                    if (e.getString("id").equals(id)) return e;
                    for (Object o3 : e.optJSONArray("subcat", new JSONArray()))
                        if (((JSONObject) o3).getString("id").equals(id)) return (JSONObject) o3;
                }
            }
        return null;
    }

    static JSONObject urlParse(String url) {
        String last = url.replaceAll("[?#].*$", "").replaceAll("^.*/", "").replaceAll("\\.html?$", "");
        JSONObject p = P.get(last), c = p == null ? findCategory(last) : null;
        if (p != null) return new JSONObject().put("type", "product").put("id", last).put("name", p.getString("name"));
        if (c != null) return new JSONObject().put("type", "category").put("id", last).put("name", c.getString("name"));
        return new JSONObject().put("type", "none").put("id", "").put("name", "").put("message", "No product or category in " + url);
    }

    /** Products that pass every given condition: all of arr-cats, any of each of cats, subcats, colors, sizes, price, sex. */
    static List<JSONObject> select(Map<String, List<String>> q, boolean allCats) {
        List<String> words = Arrays.asList(one(q, "q").toLowerCase().split("\\s+"));
        boolean sale = one(q, "prod_clearance").equals("1") || one(q, "saleprice").equals("1");
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : P.values()) {
            StringBuilder text = new StringBuilder(p.getString("name") + " " + p.getString("brand_name") + " " + p.getString("category_name") + " " + p.getString("description"));
            List<String> colors = new ArrayList<>(), sizes = new ArrayList<>();
            for (Object o : p.getJSONArray("variations")) {
                JSONObject v = (JSONObject) o;
                colors.add(v.getString("color").toLowerCase()); colors.add(v.getString("color_id"));
                sizes.add(v.getString("size").toLowerCase());
                text.append(' ').append(v.getString("color"));
            }
            String t = text.toString().toLowerCase();
            boolean ok = inSex(p, q.get("sex")) && words.stream().allMatch(t::contains) && (!sale || p.getDouble("saleprice") > 0);
            for (String c : q.getOrDefault("arr-cats", List.of())) ok &= in(p, c);
            for (String k : List.of("cats", "subcats")) {
                List<String> ids = q.getOrDefault(k, List.of());
                if (!ids.isEmpty()) ok &= allCats ? ids.stream().allMatch(c -> in(p, c)) : ids.stream().anyMatch(c -> in(p, c));
            }
            List<String> cs = q.getOrDefault("colors", List.of()), ss = q.getOrDefault("sizes", List.of()), pr = q.getOrDefault("price", List.of());
            if (!cs.isEmpty()) ok &= cs.stream().anyMatch(c -> colors.contains(c.toLowerCase()));
            if (!ss.isEmpty()) ok &= ss.stream().anyMatch(s -> sizes.contains(s.toLowerCase()));
            if (!pr.isEmpty()) ok &= pr.stream().anyMatch(range -> {
                String[] b = (range + " ").split("-");
                double n = now(p);
                return (b[0].isBlank() || n >= Double.parseDouble(b[0].trim())) && (b.length < 2 || b[1].isBlank() || n <= Double.parseDouble(b[1].trim()));
            });
            if (ok) r.add(p);
        }
        return r;
    }

    static JSONObject products(Map<String, List<String>> q) {
        List<JSONObject> all = select(q, false);
        int page = Math.max(1, Integer.parseInt(one(q, "page").isEmpty() ? "1" : one(q, "page")));
        int n = Math.max(1, Integer.parseInt(one(q, "results").isEmpty() ? "20" : one(q, "results")));
        int from = Math.min(all.size(), (page - 1) * n), to = Math.min(all.size(), from + n);
        return new JSONObject().put("results", all.size()).put("page", page).put("products", new JSONArray(all.subList(from, to)));
    }

    /** What the filter dialog offers for the products now listed (all given categories apply). */
    static JSONObject filter(Map<String, List<String>> q) {
        List<JSONObject> ps = select(q, true);
        Map<String, String> cats = new LinkedHashMap<>(), subs = new LinkedHashMap<>(), colors = new LinkedHashMap<>(), sizes = new LinkedHashMap<>();
        for (JSONObject p : ps) {
            cats.put(p.getString("brand"), p.getString("brand_name"));
            subs.put(p.getString("category"), p.getString("category_name"));
            if (!p.getString("subcategory").isEmpty()) subs.put(p.getString("subcategory"), p.getString("subcategory_name") + " " + p.getString("category_name"));
            for (Object o : p.getJSONArray("variations")) {
                JSONObject v = (JSONObject) o;
                colors.put(v.getString("color_id"), v.getString("color"));
                sizes.put(v.getString("size"), v.getString("size"));
            }
        }
        return new JSONObject().put("total", ps.size())
                .put("data", new JSONObject().put("cats", opts(cats)).put("subcats", opts(subs)).put("colors", opts(colors)).put("sizes", opts(sizes)));
    }

    static JSONArray opts(Map<String, String> m) {
        JSONArray a = new JSONArray();
        m.forEach((id, t) -> a.put(new JSONObject().put("id", id).put("title", t)));
        return a;
    }

    static JSONObject product(String id) {
        JSONObject p = P.get(id);
        if (p == null) throw new Err(404, "Product '" + id + "' is not in the store");
        return p;
    }

    static JSONObject home(String sex) {
        JSONObject h = D.getJSONObject("home").getJSONObject(sex), r = new JSONObject().put("sex", sex);
        for (String[] k : new String[][] {{"slides", "slide"}, {"bottom_banners", "banner"}}) {
            JSONArray a = new JSONArray();
            for (Object o : h.getJSONArray(k[0])) {
                String link = ((JSONArray) o).getString(0);
                a.put(new JSONObject().put(k[1] + "_link", link.startsWith("/") ? SITE + link : link)
                        .put(k[1] + "_image", MEDIA + "home/" + ((JSONArray) o).getString(1) + ".jpg"));
            }
            r.put(k[0], a);
        }
        JSONArray celebs = new JSONArray();
        celebs(ofSex(sex)).forEach((n, id) -> celebs.put(new JSONObject().put("celeb_link", SITE + "/" + id).put("celeb_image", MEDIA + "celeb/" + id + ".jpg")));
        return r.put("celebrities", celebs);
    }

    /** The celebrities wearing these products: name to category id. */
    static Map<String, String> celebs(List<JSONObject> ps) {
        Map<String, String> m = new TreeMap<>();
        for (JSONObject p : ps) if (!p.getString("celebrity").isEmpty()) m.put(p.getString("celebrity"), "celeb-" + slug(p.getString("celebrity")));
        return m;
    }

    static List<JSONObject> activeCoupons() {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject k : list(D.getJSONArray("coupons")))
            if (!k.has("until") || !LocalDate.parse(k.getString("until")).isBefore(LocalDate.now())) l.add(k);
        return l;
    }

    static JSONObject couponJson(JSONObject k) {
        return new JSONObject().put("code", k.getString("code")).put("title", k.getString("title")).put("percent", k.optDouble("pct", 0))
                .put("amount", k.optDouble("off", 0)).put("min_subtotal", k.optDouble("min", 0)).put("category", k.optString("cat"))
                .put("expires", k.optString("until"));
    }

    static JSONObject coupons() {
        JSONArray a = new JSONArray();
        for (JSONObject k : activeCoupons()) a.put(couponJson(k));
        return new JSONObject().put("total", a.length()).put("data", a);
    }

    static JSONObject shippingFor(String country, String method) {
        for (JSONObject s : list(D.getJSONArray("shipping")))
            if (s.getString("m").equals(method) && (s.getString("c").equals(country) || s.getString("c").equals("*") && !country.equals("US"))) return s;
        return null;
    }

    static JSONArray shippingMethods(String country, double merch) {
        JSONArray a = new JSONArray();
        for (JSONObject s : list(D.getJSONArray("shipping")))
            if (shippingFor(country, s.getString("m")) != null)
                a.put(new JSONObject().put("method", s.getString("m")).put("title", s.getString("t"))
                        .put("price", merch >= s.optDouble("free", Double.MAX_VALUE) ? 0 : s.getDouble("p")));
        return a;
    }

    static JSONObject page(String name) {
        if (!name.replaceAll("\\.json$", "").equals("shop-app-conf")) throw new Err(404, "No page named " + name);
        JSONArray free = new JSONArray(), methods = new JSONArray();
        for (JSONObject s : list(D.getJSONArray("shipping"))) {
            methods.put(new JSONObject().put("country_code", s.getString("c")).put("method", s.getString("m")).put("title", s.getString("t")).put("price", s.getDouble("p")));
            if (s.has("free"))
                free.put(new JSONObject().put("country_code", s.getString("c")).put("shipping_method", s.getString("m")).put("min_subtotal", s.getDouble("free"))
                        .put("text", "Free " + s.getString("m") + " shipping on orders of " + money(s.getDouble("free")) + " or more"));
        }
        return new JSONObject().put("freeshipping", free).put("shipping_methods", methods).put("card_types", D.getJSONArray("cards"))
                .put("giftwrap_price", D.getDouble("giftwrap")).put("support_email", D.getString("support"));
    }

    static JSONObject additional(Map<String, List<String>> q) {
        String country = one(q, "country_id");
        try {
            if (!D.getJSONObject("countries").has(country)) throw new Err(200, "Country '" + country + "' is not served");
            Set<String> e = new LinkedHashSet<>();
            double sub = 0;
            for (JSONObject i : list(new JSONArray(one(q, "items").isEmpty() ? "[]" : one(q, "items")))) {
                JSONObject l = line(i.optString("item_id"), i.optString("item_variationId"), i.optInt("item_qty"), true, e);
                if (l != null) sub += l.getDouble("subtotal");
            }
            if (!e.isEmpty()) throw new Err(200, e);
            JSONArray pm = new JSONArray();
            for (Object c : D.getJSONArray("cards")) pm.put(new JSONObject().put("code", c).put("title", c.toString().replace('_', ' ')));
            pm.put(new JSONObject().put("code", "giftcard").put("title", "Gift card"));
            return new JSONObject().put("status", "success").put("country_id", country).put("subtotal", r2(sub))
                    .put("shipping_methods", shippingMethods(country, sub)).put("payment_methods", pm);
        } catch (Err e) {
            return new JSONObject().put("status", "error").put("message", e.getMessage());
        }
    }

    static String index() {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Fashion store</title></head><body>\n");
        for (String sex : List.of("W", "M")) {
            b.append("<h2>").append(sex.equals("W") ? "Women" : "Men").append(": what's new</h2>\n<ul>\n");
            for (JSONObject p : ofSex(sex))
                if (in(p, "whatsnew"))
                    b.append("<li><a href=\"").append(SITE).append('/').append(p.getString("id")).append(".html\">").append(p.getString("brand_name"))
                            .append(" - ").append(p.getString("name")).append("</a> ").append(money(now(p))).append("</li>\n");
            b.append("</ul>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    // ---- messages and devices

    static String support(Map<String, List<String>> q) {
        checkHash(one(q, "id"), one(q, "hash"), 32566603, 403);
        String email = one(q, "custmsg_email");
        if (!isEmail(email)) throw new Err(400, "Email '" + email + "' is not valid");
        if (one(q, "custmsg_body").isEmpty()) throw new Err(400, "Message is empty");
        MESSAGES.add(email + ": " + one(q, "custmsg_subject") + ": " + one(q, "custmsg_body"));
        return "Thank you, your message #" + MESSAGES.size() + " was received. We answer at " + email + " within one business day.";
    }

    static String refer(Map<String, List<String>> q) {
        String name = one(q, "user_name"), email = one(q, "user_email"), max = one(q, "maxEmails");
        List<String> to = new ArrayList<>(), e = new ArrayList<>();
        for (String s : one(q, "referal_email").split("[,;\\s]+")) if (!s.isEmpty()) to.add(s);
        if (name.isEmpty()) e.add("Your name is missing.");
        if (!isEmail(email)) e.add("Your email '" + email + "' is not valid.");
        if (to.isEmpty()) e.add("Your friend's email is missing.");
        if (!max.isEmpty() && to.size() > Integer.parseInt(max)) e.add("At most " + max + " emails can be sent at once.");
        for (String t : to) {
            if (!isEmail(t)) e.add("Friend's email '" + t + "' is not valid.");
            else if (t.equalsIgnoreCase(email)) e.add("You cannot refer yourself.");
            else if (CUST.containsKey(t.toLowerCase())) e.add(t + " already has an account.");
        }
        if (!e.isEmpty()) return String.join(" ", e);
        JSONObject c = CUST.get(email.toLowerCase());
        return "<div class=\"referal\" data-customerId=\"" + (c == null ? "0" : c.getString("id")) + "\"><p>Thank you, " + name
                + "! Your invitation was sent to " + String.join(", ", to) + ".</p></div>";
    }

    static String device(Map<String, List<String>> q) {
        String uid = one(q, "deviceuid"), status;
        if (uid.isEmpty()) status = "<status>error</status><message>deviceuid is missing</message>";
        else status = "<status>" + (DEVICES.put(uid, one(q, "devicetoken")) == null ? "registered" : "updated") + "</status><deviceuid>" + uid + "</deviceuid>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + status + "<devices>" + DEVICES.size() + "</devices></response>\n";
    }

    // ---- customers

    static JSONObject customer(String email) {
        JSONObject c = CUST.get(email.trim().toLowerCase());
        if (c == null) throw new Err(200, "No account with this email address");
        return c;
    }

    /** The customer as S22Customer reads it. */
    static JSONObject customerJson(JSONObject c) {
        JSONObject r = new JSONObject().put("id", c.getString("id")).put("email", c.getString("email"))
                .put("firstname", c.optString("firstname")).put("lastname", c.optString("lastname")).put("gender_name", c.optString("gender", "Women"))
                .put("company", c.optString("company")).put("billingaddress", c.optString("address")).put("addlbillingaddress", c.optString("address2"))
                .put("city", c.optString("city")).put("state_code", c.optString("state")).put("zip", c.optString("zip"))
                .put("businessphone", c.optString("phone")).put("country_code", c.optString("country", "US"));
        JSONArray ship = new JSONArray(), bill = new JSONArray();
        if (!c.optString("address").isEmpty()) {
            JSONObject s = new JSONObject(), b = new JSONObject();
            String[][] f = {{"first_name", "firstname"}, {"last_name", "lastname"}, {"company", "company"}, {"addr1", "address"}, {"addr2", "address2"},
                    {"city", "city"}, {"state", "state"}, {"zip", "zip"}, {"phone", "phone"}, {"country", "country"}};
            for (String[] k : f) {
                s.put("addr_" + k[0].replace("first_name", "firstname"), c.optString(k[1]));
                b.put("cust_" + k[0], c.optString(k[1]));
            }
            ship.put(s.put("addr_county", ""));
            bill.put(b);
        }
        r.put("address_shipping", ship).put("address_billing", bill);
        JSONObject card = c.optJSONObject("card");
        if (card != null)
            r.put("credit_card", new JSONObject().put("card_type", card.getString("type")).put("card_number", card.getString("number"))
                    .put("card_expiration_month", card.getString("month")).put("card_expiration_year", card.getString("year")));
        return r;
    }

    static JSONObject login(JSONObject c) {
        checkHash(c.opt("id"), c.optString("hash"), 11223344, 200);
        JSONObject cu = customer(c.optString("email"));
        if (!cu.getString("password").equals(c.optString("password"))) throw new Err(200, "Wrong password");
        return customerJson(cu);
    }

    static JSONObject register(JSONObject c) {
        checkHash(c.opt("id"), c.optString("hash"), 11223344, 200);
        String email = c.optString("cust_email").trim(), pw = c.optString("cust_password");
        List<String> e = new ArrayList<>();
        if (!isEmail(email)) e.add("Email address is not valid");
        else if (CUST.containsKey(email.toLowerCase())) e.add("An account with this email address already exists");
        if (pw.length() < 6) e.add("Password must have at least 6 characters");
        else if (!pw.equals(c.optString("retype_password"))) e.add("Password and retyped password do not match");
        if (!e.isEmpty()) throw new Err(200, e);
        JSONObject cu = new JSONObject().put("id", String.valueOf(5001 + CUST.size())).put("email", email).put("password", pw)
                .put("gender", c.optString("cust_gendername").equals("2") ? "Men" : "Women").put("subscribe", c.optString("cust_subscribe_type"));
        CUST.put(email.toLowerCase(), cu);
        return customerJson(cu);
    }

    static JSONObject forgot(JSONObject c) {
        checkHash(c.opt("id"), c.optString("hash"), 11223344, 200);
        JSONObject cu = customer(c.optString("email"));
        return new JSONObject().put("email", cu.getString("email")).put("message", "Your password was sent to " + cu.getString("email"));
    }

    /** One bag line priced from the store's own data, in the shape of the app's ShoppingCartItem. */
    static JSONObject line(String pid, String option, int qty, boolean buy, Set<String> e) {
        JSONObject p = P.get(pid);
        if (p == null) { e.add("Product '" + pid + "' is not in the store"); return null; }
        for (JSONObject v : list(p.getJSONArray("variations")))
            if (v.getString("proc_id").equals(option)) {
                String what = p.getString("name") + " (" + v.getString("color") + ", " + v.getString("size") + ")";
                if (buy && !v.getBoolean("available")) e.add(what + " is sold out");
                if (qty < 1) e.add("Quantity of " + what + " must be at least 1");
                double pr = v.getDouble("price");
                return new JSONObject().put("product_id", pid).put("product_option", option).put("quantity", qty).put("price", pr)
                        .put("subtotal", r2(pr * qty)).put("grandtotal", r2(pr * qty)).put("tax", 0).put("discount", 0)
                        .put("sale_price", p.getDouble("saleprice")).put("retail_price", p.getDouble("retailprice"))
                        .put("product_title", p.getString("name")).put("brand_name", p.getString("brand_name")).put("brand_id", p.getString("brand"))
                        .put("color", v.getString("color")).put("size", v.getString("size")).put("sex", p.getString("sex")).put("image", p.getString("image"));
            }
        e.add(p.getString("name") + " has no option '" + option + "'");
        return null;
    }

    /** manage-cart / manage-wishlist: applies the changes in order (delete 1 removes the option, else sets it), answers the whole list. */
    static JSONArray manage(JSONObject c, String key) {
        JSONObject cu = customer(c.optString("cust_email"));
        JSONArray cur = cu.optJSONArray(key, new JSONArray()), next = new JSONArray(cur.toString());
        Set<String> e = new LinkedHashSet<>();
        for (JSONObject i : list(c.optJSONArray("items", new JSONArray()))) {
            String opt = i.optString("product_option");
            for (int k = next.length() - 1; k >= 0; k--) if (next.getJSONObject(k).getString("product_option").equals(opt)) next.remove(k);
            if (i.optInt("delete") != 1) {
                line(i.optString("product_id"), opt, i.optInt("quantity"), key.equals("bag"), e);
                String ts = i.optString("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                next.put(new JSONObject().put("product_id", i.optString("product_id")).put("product_option", opt).put("quantity", i.optInt("quantity"))
                        .put("added", added(cur, opt, ts)).put("modified", ts));
            }
        }
        if (!e.isEmpty()) throw new Err(200, e);
        cu.put(key, next);
        JSONArray r = new JSONArray();
        for (JSONObject i : list(next)) {
            JSONObject l = line(i.getString("product_id"), i.getString("product_option"), i.getInt("quantity"), false, new HashSet<>());
            if (key.equals("wish")) l.put("date_added_timestamp", i.getString("added")).put("date_modified_timestamp", i.getString("modified"));
            r.put(l);
        }
        return r;
    }

    static String added(JSONArray cur, String opt, String ts) {
        for (JSONObject i : list(cur)) if (i.getString("product_option").equals(opt)) return i.getString("added");
        return ts;
    }

    static JSONArray orders(JSONObject c) {
        String email = customer(c.optString("cust_email")).getString("email");
        List<Object> shops = c.optJSONArray("shops", new JSONArray().put("MOB")).toList();
        JSONArray r = new JSONArray();
        for (int i = ORDERS.size() - 1; i >= 0; i--)
            if (ORDERS.get(i).getString("email").equals(email) && shops.contains(ORDERS.get(i).getString("shop"))) r.put(ORDERS.get(i));
        return r;
    }

    // ---- orders

    static void missing(JSONObject a, String who, Set<String> e) {
        String[][] f = {{"first_name", "first name"}, {"last_name", "last name"}, {"address1", "address"}, {"city", "city"}, {"zip", "ZIP code"}, {"phone", "phone"}};
        for (String[] k : f) if (a.optString(k[0]).isBlank()) e.add(who + ": " + k[1] + " is missing");
        String country = a.optString("country_code");
        if (!D.getJSONObject("countries").has(country)) e.add(who + ": country '" + country + "' is not served");
        if (country.equals("US") && a.optString("state").isBlank()) e.add(who + ": state is missing");
        if (country.equals("US") && !a.optString("zip").isBlank() && !a.optString("zip").trim().matches("\\d{5}(-\\d{4})?"))
            e.add(who + ": ZIP code '" + a.optString("zip") + "' is not a US ZIP code");
    }

    static void checkCard(JSONObject k, String who, Set<String> e) {
        String type = k.optString("card_type"), num = k.optString("card_number").replaceAll("[\\s-]", "");
        if (!D.getJSONArray("cards").toList().contains(type)) e.add(who + ": card type '" + type + "' is not accepted");
        int sum = 0;
        for (int i = 0; i < num.length(); i++) {
            int d = num.charAt(num.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        String[] pat = {"Visa", "4\\d{12}(\\d{3})?", "MasterCard", "5[1-5]\\d{14}", "American_Express", "3[47]\\d{13}", "Discover", "6011\\d{12}"};
        if (!num.matches("\\d{13,19}") || sum % 10 != 0) e.add(who + ": card number is not valid");
        else for (int i = 0; i < pat.length; i += 2) if (pat[i].equals(type) && !num.matches(pat[i + 1])) e.add(who + ": card number does not match the card type " + type);
        try {
            int m = Integer.parseInt(k.optString("card_expiration_month").trim()), y = Integer.parseInt(k.optString("card_expiration_year").trim());
            if (YearMonth.of(y < 100 ? 2000 + y : y, m).isBefore(YearMonth.now())) e.add(who + ": card has expired");
        } catch (Exception x) {
            e.add(who + ": expiration date is not valid");
        }
        if (!k.optString("card_cvv2").trim().matches(type.equals("American_Express") ? "\\d{4}" : "\\d{3}")) e.add(who + ": CVV is not valid");
    }

    /** Prices an order from the store's data; with save "1" and no errors, stores it. See the report for the fields. */
    static JSONObject createOrder(JSONObject c) {
        Set<String> e = new LinkedHashSet<>();
        JSONObject sco = price(c, e);
        if (!e.isEmpty()) throw new Err(200, e);
        if (c.optString("save").equals("1")) {
            for (JSONObject k : list(sco.getJSONArray("codes")))
                if (k.getString("type").equals("giftcard")) GIFT.merge(k.getString("value"), -k.getDouble("amount"), Double::sum);
            record(sco, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "Processing", "");
        }
        return sco;
    }

    static void seedOrder(JSONObject o) {
        JSONObject cu = CUST.get(o.getString("email")), items = new JSONObject();
        JSONArray it = new JSONArray();
        for (Object x : o.getJSONArray("items")) {
            JSONArray a = (JSONArray) x;
            it.put(new JSONObject().put("product_id", a.get(0)).put("product_option", a.get(1)).put("quantity", a.get(2)));
        }
        JSONObject addr = new JSONObject().put("country_code", cu.getString("country")).put("shipping_method", o.getString("method")).put("state", cu.getString("state"))
                .put("first_name", cu.getString("firstname")).put("last_name", cu.getString("lastname")).put("address1", cu.getString("address"))
                .put("city", cu.getString("city")).put("zip", cu.getString("zip")).put("phone", cu.getString("phone"));
        items.put("items", it).put("params", new JSONObject().put("customer_id", cu.getString("id"))).put("view_order_without_shipping", "1")
                .put("services", new JSONObject().put("shipping", addr));
        Set<String> e = new LinkedHashSet<>();
        JSONObject sco = price(items, e);
        if (!e.isEmpty()) throw new IllegalStateException("seeded order: " + e);
        record(sco, o.getString("date"), o.getString("status"), o.getString("tracking"));
    }

    static void record(JSONObject sco, String date, String status, String tracking) {
        String id = "MOB" + (100001 + ORDERS.size());
        sco.put("sco_custom_id", id).put("sco_date_added", date).put("sco_status", status);
        ORDERS.add(new JSONObject(sco.toString()).put("order_id", id).put("date", date).put("status", status).put("shop", "MOB")
                .put("sub_total", String.format(Locale.US, "%.2f", sco.getDouble("sco_subtotal")))
                .put("grand_total", String.format(Locale.US, "%.2f", sco.getDouble("sco_ordertotal")))
                .put("tracking_id", tracking).put("email", sco.getString("sco_email")));
    }

    static JSONObject price(JSONObject c, Set<String> e) {
        boolean view = c.optString("view_order_without_shipping").equals("1"), save = c.optString("save").equals("1");
        String custId = c.optJSONObject("params", new JSONObject()).optString("customer_id", "0");
        JSONObject cust = null;
        for (JSONObject cu : CUST.values()) if (cu.getString("id").equals(custId)) cust = cu;
        if (cust == null && !custId.matches("0|null|")) e.add("Customer " + custId + " does not exist");
        JSONObject sv = c.optJSONObject("services", new JSONObject()), sh = sv.optJSONObject("shipping", new JSONObject());
        JSONObject pay = c.optJSONObject("payments", new JSONObject());
        // items
        JSONArray lines = new JSONArray();
        double sub = 0;
        JSONArray items = c.optJSONArray("items", new JSONArray());
        if (items.isEmpty()) e.add("Your bag is empty");
        for (JSONObject i : list(items)) {
            JSONObject l = line(i.optString("product_id"), i.optString("product_option"), i.optInt("quantity"), true, e);
            if (l != null) { lines.put(l); sub += l.getDouble("subtotal"); }
        }
        // codes: one coupon, any number of gift cards
        JSONArray codes = new JSONArray();
        JSONObject coupon = null;
        double discount = 0;
        List<JSONObject> gifts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JSONObject k : list(pay.optJSONArray("cart_codes", new JSONArray()))) {
            String v = k.optString("value").trim();
            if (v.isEmpty() || !seen.add(v.toLowerCase())) continue;
            if (v.matches("\\d{19}")) {
                if (!GIFT.containsKey(v)) e.add("Gift card " + v + " is not valid");
                else if (!gift(v).getString("pin").equals(k.optString("pin").trim())) e.add("Gift card " + v + ": the PIN does not match");
                else if (GIFT.get(v) <= 0) e.add("Gift card " + v + " has no balance left");
                else gifts.add(k);
                continue;
            }
            JSONObject cp = null;
            for (JSONObject x : list(D.getJSONArray("coupons"))) if (x.getString("code").equalsIgnoreCase(v)) cp = x;
            double eligible = 0;
            for (JSONObject l : list(lines)) if (cp != null && (!cp.has("cat") || in(P.get(l.getString("product_id")), cp.getString("cat")))) eligible += l.getDouble("subtotal");
            if (cp == null) e.add("Code " + v + " is not valid");
            else if (!activeCoupons().contains(cp)) e.add("Code " + v + " expired on " + cp.getString("until"));
            else if (coupon != null) e.add("Code " + v + " cannot be combined with code " + coupon.getString("code"));
            else if (eligible == 0) e.add("Code " + v + " does not apply to any item in your bag");
            else if (sub < cp.optDouble("min", 0)) e.add("Code " + v + " needs a subtotal of " + money(cp.getDouble("min")) + " or more");
            else {
                coupon = cp;
                discount = r2(cp.has("pct") ? eligible * cp.getDouble("pct") / 100 : Math.min(cp.getDouble("off"), eligible));
                for (JSONObject l : list(lines))
                    if (cp.has("pct") && (!cp.has("cat") || in(P.get(l.getString("product_id")), cp.getString("cat"))))
                        l.put("discount", r2(l.getDouble("subtotal") * cp.getDouble("pct") / 100)).put("grandtotal", r2(l.getDouble("subtotal") * (1 - cp.getDouble("pct") / 100)));
                codes.put(new JSONObject().put("value", cp.getString("code")).put("type", "coupon").put("title", cp.getString("title")).put("amount", discount));
            }
        }
        // shipping, gift wrap, totals
        double merch = r2(sub - discount), ship = 0;
        String country = sh.optString("country_code"), method = sh.optString("shipping_method");
        JSONObject sm = shippingFor(country, method);
        if (!D.getJSONObject("countries").has(country)) e.add("Shipping: country '" + country + "' is not served");
        else if (sm == null) e.add("Shipping method '" + method + "' is not offered for " + country);
        else ship = merch >= sm.optDouble("free", Double.MAX_VALUE) ? 0 : sm.getDouble("p");
        double wrap = sv.optJSONObject("gift_wrap", new JSONObject()).optInt("giftwrap_selected") == 1 ? D.getDouble("giftwrap") : 0;
        double total = r2(merch + ship + wrap), due = total;
        for (JSONObject k : gifts) {
            double use = r2(Math.min(due, GIFT.get(k.optString("value").trim())));
            due = r2(due - use);
            codes.put(new JSONObject().put("value", k.optString("value").trim()).put("type", "giftcard").put("title", "Gift card").put("amount", use)
                    .put("balance_left", r2(GIFT.get(k.optString("value").trim()) - use)));
        }
        // address, cards and email, unless only the prices are asked for
        JSONArray cards = pay.optJSONArray("credit_card");
        if (!view) {
            missing(sh, "Shipping", e);
            if (cards != null) {
                double paid = 0;
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject k = cards.getJSONObject(i);
                    String who = cards.length() == 1 ? "Card" : "Card " + (i + 1);
                    missing(k, "Billing", e);
                    checkCard(k, who, e);
                    if (cards.length() > 1) {
                        double amt = k.optDouble("amount", 0);
                        if (!(amt > 0)) e.add(who + ": amount '" + k.optString("amount") + "' is not valid");
                        paid += amt;
                    }
                }
                if (cards.length() > 1 && Math.abs(paid - due) > 0.005) e.add("Payment: the card amounts add up to " + money(paid) + " but " + money(due) + " is due");
            }
            if ((cards == null ? save : cards.isEmpty()) && due > 0) e.add("Payment: a credit card is needed for the remaining " + money(due));
        }
        String email = cust != null ? cust.getString("email") : sv.optJSONObject("order_copy", new JSONObject()).optString("copy_email").trim();
        if (save && !isEmail(email)) e.add("Email: a valid address for the order confirmation is needed");
        return new JSONObject().put("sco_custom_id", "").put("sco_date_added", "").put("sco_status", "Preview").put("sco_email", email)
                .put("sco_customer_id", cust == null ? "0" : cust.getString("id")).put("sco_shipping_method", method).put("sco_country", country)
                .put("sco_subtotal", r2(sub)).put("sco_discount", discount).put("sco_shipping", ship).put("sco_giftwrap", wrap)
                .put("sco_ordertotal", total).put("sco_giftcards", r2(total - due)).put("sco_grandtotal", due)
                .put("items", lines).put("codes", codes).put("shipping", sh);
    }

    static JSONObject gift(String num) {
        for (JSONObject g : list(D.getJSONArray("giftcards"))) if (g.getString("num").equals(num)) return g;
        return null;
    }
}
