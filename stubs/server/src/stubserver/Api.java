// Stand-in for the app's API server, written for tests (not the real server): every endpoint of
// shared/API.md, answered from data.json and the request; what users change is kept in memory.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Api {
    /** A device (regId) and, as a subclass, a user: both keep a last location, language and favourites. */
    static class Device {
        double lat, lng;
        boolean hasLoc;
        int idoras;
        String lang = "";
        final Set<String> favs = new LinkedHashSet<>();
    }

    static final class User extends Device {
        String idp, email, password, name, phone, address, isCompany, confirmed;
        final List<String> history = new ArrayList<>(), owned = new ArrayList<>();
    }

    static final class Item {
        int id, buc, packs;
        String name, details, toppings = "";
        double unit;
    }

    static final class Order {
        int id, status = 1;
        String idcmp, phone = "", address = "", mentiuni = "", maxPending = "0", estimated = "0", reason = "";
        User user;
        long created, changed, sent;
        final List<Item> items = new ArrayList<>();
    }

    /** One request: its params and the caller they name. */
    static final class Req {
        final Map<String, String> p;
        User user;
        Device dev;

        Req(Map<String, String> p) { this.p = p; }

        String s(String k) { String v = p.get(k); return v == null ? "" : v; }

        String t(String k) { return s(k).trim(); }

        boolean on(String k) { return t(k).equals("1"); }

        int i(String k, int def) {
            try { return (int) Double.parseDouble(t(k)); } catch (NumberFormatException e) { return def; }
        }
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final long DAY = 24L * 3600 * 1000;
    private static final String[][] STATUS = {{}, {"Open", "#2196F3"}, {"Awaiting confirmation", "#FF9800"},
            {"Confirmed", "#4CAF50"}, {"Rejected", "#F44336"}, {"Delivered", "#607D8B"}};

    private final Path dataFile;
    private List<Map<String, Object>> countries, companies, categories;
    private List<Object> timeintervals;
    private final Map<String, Map<String, Object>> cities = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Map<String, Object>> pushes = new ArrayList<>();
    private final Map<String, int[]> next = new HashMap<>();
    private int nextRegId, nextOrderId, nextItemId, nextIdp, pageCap;
    private String fbUser;

    Api(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    synchronized void reset() throws IOException {
        Map<String, Object> d = (Map<String, Object>) Json.parse(Files.readString(dataFile));
        countries = maps(d.get("countries"));
        companies = maps(d.get("companies"));
        categories = maps(d.get("categories"));
        timeintervals = list(d.get("timeintervals"));
        fbUser = str(d.get("facebook_user"));
        cities.clear(); users.clear(); tokens.clear(); devices.clear(); orders.clear(); pushes.clear(); next.clear();
        for (Map<String, Object> co : countries)
            for (Map<String, Object> ci : maps(co.get("cities"))) {
                ci.put("idcountry", co.get("idcountry"));
                cities.put(str(ci.get("idoras")), ci);
            }
        nextIdp = 3001;
        for (Map<String, Object> m : maps(d.get("users"))) {
            User u = new User();
            u.idp = str(m.get("idp")); u.email = str(m.get("email")); u.password = str(m.get("password"));
            u.name = str(m.get("name")); u.phone = str(m.get("phone")); u.address = str(m.get("address"));
            u.isCompany = str(m.get("is_company")); u.confirmed = str(m.get("confirmed")); u.lang = str(m.get("lang"));
            for (Object o : list(m.get("favorites"))) u.favs.add(str(o));
            for (Object o : list(m.get("address_history"))) u.history.add(str(o));
            for (Object o : list(m.get("owned"))) u.owned.add(str(o));
            users.put(u.email.toLowerCase(Locale.ROOT), u);
            nextIdp = Math.max(nextIdp, (int) num(u.idp) + 1);
        }
        nextRegId = 100; nextOrderId = 1; nextItemId = 9001; pageCap = 0;
        for (Map<String, Object> m : maps(d.get("orders"))) {
            Order o = new Order();
            o.id = (int) num(m.get("id")); o.idcmp = str(m.get("idcmp")); o.status = (int) num(m.get("status"));
            o.user = users.get(str(m.get("user")).toLowerCase(Locale.ROOT));
            o.phone = str(m.get("phone")); o.address = str(m.get("address")); o.mentiuni = str(m.get("mentiuni"));
            o.maxPending = or(str(m.get("max_pending")), "0"); o.estimated = or(str(m.get("estimated")), "0");
            o.reason = str(m.get("reject_reason"));
            o.created = o.changed = o.sent = LocalDateTime.parse(str(m.get("date")), DATE)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            for (Map<String, Object> im : maps(m.get("items"))) {
                Item it = new Item();
                it.id = nextItemId++; it.name = str(im.get("name")); it.details = str(im.get("details"));
                it.unit = num(im.get("price")); it.buc = (int) num(im.get("buc")); it.packs = (int) num(im.get("ambalaj"));
                o.items.add(it);
            }
            orders.add(o);
            nextOrderId = Math.max(nextOrderId, o.id + 1);
        }
    }

    synchronized boolean hasImage(String file) {
        for (Map<String, Object> c : companies) if (list(c.get("gallery")).contains(file)) return true;
        return false;
    }

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static String s(Map<String, Object> m, String k) { return str(m.get(k)); }

    static String or(String a, String b) { return a.isEmpty() ? b : a; }

    static String flag(boolean b) { return b ? "1" : "0"; }

    static String money(double v) {
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "success");
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> err(String msg) { return obj("result", "error", "message", msg, "errMsg", msg); }

    private Map<String, Object> cmp(String id) {
        for (Map<String, Object> c : companies) if (s(c, "idcmp").equals(id.trim())) return c;
        return null;
    }

    private Map<String, Object> cityOf(Map<String, Object> c) { return cities.get(s(c, "idoras")); }

    private Map<String, Object> country(Object id) {
        for (Map<String, Object> co : countries) if (num(co.get("idcountry")) == num(id)) return co;
        return countries.get(0);
    }

    private String cur(Map<String, Object> c) { return s(country(cityOf(c).get("idcountry")), "currency"); }

    private String money(double v, Map<String, Object> c) { return money(v) + " " + cur(c); }

    private String label(String key) {
        for (Object o : timeintervals) if (map(o).containsKey(key)) return s(map(o), key);
        return "";
    }

    // ---------------------------------------------------------------- caller, location, city

    private Device device(Req r) {
        String id = r.t("regId");
        return id.isEmpty() ? null : devices.computeIfAbsent(id, k -> new Device());
    }

    private List<Device> callers(Req r) {
        List<Device> l = new ArrayList<>();
        if (r.user != null) l.add(r.user);
        if (r.dev != null) l.add(r.dev);
        return l;
    }

    private Set<String> favs(Req r) {
        return r.user != null ? r.user.favs : r.dev != null ? r.dev.favs : new HashSet<>();
    }

    private static double[] reqLoc(Req r) {
        try {
            double la = Double.parseDouble(r.t("lat")), ln = Double.parseDouble(r.t("lng"));
            return (la == 0 && ln == 0) || Double.isNaN(la) || Double.isNaN(ln) ? null : new double[]{la, ln};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The request's lat/lng, else the caller's last one (user, then device), else null. */
    private double[] loc(Req r) {
        double[] q = reqLoc(r);
        if (q != null) return q;
        for (Device d : callers(r)) if (d.hasLoc) return new double[]{d.lat, d.lng};
        return null;
    }

    private void remember(Req r) {
        double[] q = reqLoc(r);
        if (q == null) return;
        int city = (int) num(nearestCity(q).get("idoras"));
        for (Device d : callers(r)) { d.lat = q[0]; d.lng = q[1]; d.hasLoc = true; d.idoras = city; }
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(dLa / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double km(double[] q, Map<String, Object> m) {
        return km(q[0], q[1], num(m.get("lat")), num(m.get("lng")));
    }

    private static String dist(double[] q, Map<String, Object> c) {
        return q == null ? "" : String.format(Locale.ROOT, "%.1f", km(q, c));
    }

    private Map<String, Object> nearestCity(double[] q) {
        return cities.values().stream().min(Comparator.comparingDouble(ci -> km(q, ci))).orElseThrow();
    }

    private Map<String, Object> firstCity(int idcountry) {
        for (Map<String, Object> ci : cities.values()) if (num(ci.get("idcountry")) == idcountry) return ci;
        return cities.values().iterator().next();
    }

    /** The city lists are limited to: nearest to the known location, else the last one set, else the country's first. */
    private Map<String, Object> city(Req r) {
        double[] q = loc(r);
        if (q != null) return nearestCity(q);
        for (Device d : callers(r)) if (cities.containsKey(String.valueOf(d.idoras))) return cities.get(String.valueOf(d.idoras));
        return firstCity(r.i("idcountry", 1));
    }

    private List<Map<String, Object>> inCity(Map<String, Object> city) {
        return companies.stream().filter(c -> s(c, "idoras").equals(s(city, "idoras"))).collect(Collectors.toList());
    }

    private Comparator<Map<String, Object>> byDistance(double[] q) {
        return Comparator.<Map<String, Object>>comparingDouble(c -> q == null ? 0 : km(q, c))
                .thenComparingDouble(c -> num(c.get("idcmp")));
    }

    // ---------------------------------------------------------------- filters and shapes

    private static boolean ordering(Map<String, Object> c, String which) {
        Map<String, Object> m = map(c.get(which));
        return s(m, "show_order_button").equals("1") && s(m, "order_enabled").equals("1");
    }

    /** badge, the three open states, maxdistance (only with a known location) and onlyfavorites. */
    private boolean common(Req r, Map<String, Object> c, double[] q) {
        String badge = r.t("badge");
        if (!badge.isEmpty() && !badge.equals("0") && !list(c.get("badges")).contains(badge)) return false;
        for (String k : new String[]{"main_open_status", "catering_open_status", "mz_open_status"})
            if (r.on(k) && !s(c, k).equals("1")) return false;
        int maxd = r.i("maxdistance", 0);
        if (maxd > 0 && q != null && km(q, c) > maxd / 1000.0) return false;
        return !r.on("onlyfavorites") || favs(r).contains(s(c, "idcmp"));
    }

    private static boolean has(String kw, String... texts) {
        if (kw.isEmpty()) return true;
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).contains(kw)) return true;
        return false;
    }

    private static List<Object> slice(Req r, List<?> all, int per) {
        int page = Math.max(1, r.i("page", 1));
        int from = (int) Math.min((long) (page - 1) * per, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + per, all.size())));
    }

    /** The page size asked for, capped by /test/pagesize (lists longer than the data has). */
    private int perPage(Req r) {
        int per = r.i("perPage", 15);
        return per > 0 ? (pageCap > 0 ? Math.min(per, pageCap) : per) : 15;
    }

    /** Keys shared by home cards, places and product cards. */
    private Map<String, Object> base(Req r, Map<String, Object> c, double[] q) {
        Map<String, Object> m = obj("name", s(c, "name"), "idcmp", s(c, "idcmp"), "tel", list(c.get("tel")),
                "distance", dist(q, c), "lat", s(c, "lat"), "lng", s(c, "lng"),
                "is_favorite", flag(favs(r).contains(s(c, "idcmp"))), "has_gallery", flag(!list(c.get("gallery")).isEmpty()),
                "has_mz_activity", flag(!list(c.get("daily_menu")).isEmpty()), "badges", list(c.get("badges")));
        for (String k : new String[]{"onlydelivery", "main_open_status", "delivery", "catering_open_status", "mz_open_status"})
            m.put(k, s(c, k));
        m.put("transport", list(c.get("transport")));
        return m;
    }

    private static Map<String, Object> cheapestMenu(Map<String, Object> c) {
        return maps(c.get("daily_menu")).stream().min(Comparator.comparingDouble(m -> num(m.get("price")))).orElse(null);
    }

    private static List<Object> dishes(Map<String, Object> menu) {
        List<Object> l = new ArrayList<>();
        for (Object g : list(menu.get("groups"))) l.addAll(list(g));
        return l;
    }

    private List<Object> weights(Map<String, Object> c, Map<String, Object> p) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> w : maps(p.get("weights")))
            l.add(obj("title", s(w, "title"), "price_value", money(num(w.get("price"))), "price_currency", cur(c),
                    "ambalaj_value", money(num(w.get("ambalaj")))));
        return l;
    }

    private static double minPrice(Map<String, Object> p) {
        return maps(p.get("weights")).stream().mapToDouble(w -> num(w.get("price"))).min().orElse(0);
    }

    private List<Object> toppings(Map<String, Object> c) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> t : maps(c.get("toppings")))
            l.add(obj("idmeniu", s(t, "idmeniu"), "value",
                    obj("name", s(t, "name"), "price", money(num(t.get("price"))), "currency", cur(c))));
        return l;
    }

    private static Map<String, Object> orderSettings(Map<String, Object> c, String which) {
        Map<String, Object> m = map(c.get(which));
        return obj("show_order_button", or(s(m, "show_order_button"), "0"), "order_enabled", or(s(m, "order_enabled"), "0"),
                "order_toast", s(m, "order_toast"));
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = obj("idp", u.idp, "name", u.name, "email", u.email, "phone", u.phone, "address", u.address,
                "is_company", u.isCompany, "confirmed", u.confirmed, "lang", u.lang);
        if (u.isCompany.equals("1")) {
            List<Object> places = new ArrayList<>();
            for (String id : u.owned) {
                Map<String, Object> c = cmp(id);
                if (c == null) continue;
                long n = orders.stream().filter(o -> o.idcmp.equals(id) && o.status == 2).count();
                places.add(obj("idcmp", id, "name", s(c, "name"), "orders_enabled", or(s(c, "orders_enabled"), "0"),
                        "orders_text", n == 0 ? "No new orders" : n + (n == 1 ? " new order" : " new orders")));
            }
            m.put("biz", obj("restaurants", places));
        }
        return m;
    }

    // ---------------------------------------------------------------- dispatch

    /** How the next call to a path answers, as /test/next set it: {wait in ms, HTTP status}. */
    synchronized int[] next(String path) {
        int[] n = next.remove(path);
        return n == null ? new int[]{0, 200} : n;
    }

    synchronized Object call(String path, Map<String, String> params) throws IOException {
        Req r = new Req(params);
        r.user = tokens.get(r.t("auth"));
        r.dev = device(r);
        switch (path) {
            case "/index/getregid": return getRegId();
            case "/index/changeregid": return changeRegId(r);
            case "/index/getlocation": return getLocation(r);
            case "/index/setlocation": remember(r); return reqLoc(r) == null ? err("No location sent") : ok();
            case "/index/setlang": for (Device d : callers(r)) d.lang = r.t("lang"); return ok();
            case "/index/mzlist": return mzList(r);
            case "/index/addtofavorites": return favourite(r, true);
            case "/index/removefromfavorites": return favourite(r, false);
            case "/index/getcompany": return getCompany(r);
            case "/index/categories": return categories(r);
            case "/index/productlist": return productList(r);
            case "/index/productdetails": return productDetails(r);
            case "/index/cmplist": return cmpList(r);
            case "/index/initsearch": return initSearch(r);
            case "/index/all-locations": return allLocations(r);
            case "/auth/login": return login(r);
            case "/auth/fblogin": return fbLogin(r);
            case "/auth/signup": return signUp(r);
            case "/auth/logout": tokens.remove(r.t("auth")); return ok();
            case "/auth/resetpass": return resetPass(r);
            case "/test/reset": reset(); return ok();
            case "/test/pushes": return ok("pushes", new ArrayList<>(pushes));
            case "/test/pagesize": pageCap = r.i("n", 0); return ok();
            case "/test/next": next.put(r.t("path"), new int[]{r.i("ms", 0), r.i("status", 200)}); return ok();
            default: break;
        }
        if (!path.startsWith("/account/") && !path.startsWith("/order/") && !path.startsWith("/company-order/"))
            return err("Unknown endpoint " + path);
        if (r.user == null) return err("Not signed in");
        User u = r.user;
        switch (path) {
            case "/account/getprofile": return ok("profile", profile(u));
            case "/account/resendconfirm":
                return u.confirmed.equals("1") ? err("Your e-mail address is already confirmed")
                        : ok("message", "We sent a confirmation e-mail to " + u.email);
            case "/account/saveprofile": return saveProfile(r, u);
            case "/account/changepassword": return changePassword(r, u);
            case "/account/companylanding":
                return u.isCompany.equals("1") ? ok("profile", profile(u)) : err("Not a business account");
            case "/order/additem": return addItem(r, u);
            case "/order/orderdetails": {
                Order o = myOrder(u, r.i("id", 0));
                return o == null ? err("Order not found") : orderDetails(o, u);
            }
            case "/order/changeitemsnr": return changeItems(r, u);
            case "/order/deleteorder": return deleteOrder(r, u);
            case "/order/sendorder": return sendOrder(r, u);
            case "/order/myorders": return myOrders(r, u);
            case "/company-order/myorders": return bizOrders(r, u);
            case "/company-order/orderdetails": return bizOrderDetails(r, u);
            case "/company-order/confirmorder": return bizChange(r, u, 2, 3, "Order confirmed");
            case "/company-order/rejectorder": return bizChange(r, u, 2, 4, "Order rejected");
            case "/company-order/deliver": return bizChange(r, u, 3, 5, "Order delivered");
            default: return err("Unknown endpoint " + path);
        }
    }

    // ---------------------------------------------------------------- start and configuration

    private Object getRegId() {
        int id = nextRegId++;
        devices.put(String.valueOf(id), new Device());
        return ok("regId", (long) id);
    }

    private Object changeRegId(Req r) {
        String id = r.t("newRegId");
        if (id.isEmpty()) return err("No new regId");
        devices.put(id, r.dev != null ? r.dev : new Device());
        return ok();
    }

    private Object getLocation(Req r) {
        if (!r.t("auth").isEmpty() && r.user == null) return err("Not signed in");
        double[] q = reqLoc(r);
        Map<String, Object> city = q != null ? nearestCity(q) : firstCity(r.i("idcountry", 1));
        remember(r);
        if (q == null) for (Device d : callers(r)) d.hasLoc = false;
        for (Device d : callers(r)) d.idoras = (int) num(city.get("idoras"));
        Map<String, Object> co = country(city.get("idcountry"));
        Map<String, Object> res = ok();
        if (r.user != null) res.put("profile", profile(r.user));
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> c : countries) {
            List<Object> cl = new ArrayList<>();
            for (Map<String, Object> ci : maps(c.get("cities")))
                cl.add(obj("idoras", s(ci, "idoras"), "name", s(ci, "name"), "lat", s(ci, "lat"), "lng", s(ci, "lng")));
            all.add(obj("idcountry", (long) num(c.get("idcountry")), "name", s(c, "name"), "cities", cl));
        }
        res.putAll(obj("idcountry", (long) num(co.get("idcountry")), "idoras", (long) num(city.get("idoras")),
                "city", s(city, "name"), "deflang", s(co, "deflang"), "languages", list(co.get("languages")),
                "meniu_complet", 1L, "available_cities_countries", all,
                "mz_system_msg_title", "", "mz_system_msg", "", "mz_system_stop", "0"));
        return res;
    }

    // ---------------------------------------------------------------- home, favourites, company

    private Object mzList(Req r) {
        remember(r);
        double[] q = loc(r);
        Map<String, Object> city = city(r);
        String kw = r.t("keywords").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = inCity(city).stream()
                .filter(c -> !list(c.get("daily_menu")).isEmpty() && common(r, c, q))
                .filter(c -> !r.on("with_online_orders") || ordering(c, "mz_order"))
                .filter(c -> has(kw, s(c, "name")) || maps(c.get("daily_menu")).stream()
                        .anyMatch(m -> dishes(m).stream().anyMatch(d -> has(kw, str(d)))))
                .sorted(byDistance(q)).collect(Collectors.toList());
        int total = hits.size();
        boolean favOnly = r.on("onlyfavorites");
        List<Object> results = new ArrayList<>();
        for (Object o : slice(r, hits, perPage(r))) {
            Map<String, Object> c = map(o), menu = cheapestMenu(c);
            Map<String, Object> m = base(r, c, q);
            m.put("price_value", money(num(menu.get("price"))));
            m.put("price_currency", cur(c));
            m.put("meniuri", dishes(menu));
            for (String k : new String[]{"more_text", "extra_info", "apa_paine"}) m.put(k, s(c, k));
            m.putAll(orderSettings(c, "mz_order"));
            results.add(m);
        }
        return ok("few_results_warning", total > 0 && total < 3 && !favOnly && kw.isEmpty()
                        ? obj("title", "Few daily menus here", "content", "See the complete menu") : obj(),
                "no_results_msg", total > 0 ? "" : favOnly ? "No favourite places with a daily menu today"
                        : "No daily menus today in " + s(city, "name"),
                "redir_to_complete", flag(total == 0 && !favOnly && kw.isEmpty()),
                "results", results, "total", (long) total);
    }

    private Object favourite(Req r, boolean add) {
        Map<String, Object> c = cmp(r.t("idcmp"));
        if (c == null) return err("Unknown place");
        if (r.user == null && r.dev == null) return err("Unknown device");
        if (add) favs(r).add(s(c, "idcmp")); else favs(r).remove(s(c, "idcmp"));
        return ok("message", add ? "Added to favourites" : "Removed from favourites");
    }

    private Object getCompany(Req r) {
        Map<String, Object> c = cmp(r.t("idcmp"));
        if (c == null) return err("Unknown place");
        Map<String, Object> company = obj("name", s(c, "name"), "address", s(c, "address"),
                "lat", num(c.get("lat")), "lng", num(c.get("lng")), "cmp_url", s(c, "cmp_url"),
                "mz_order_settings", orderSettings(c, "mz_order"), "alacarte_order_settings", orderSettings(c, "alacarte_order"),
                "fixMenu", or(s(c, "fixMenu"), "0"), "toppings", toppings(c),
                "is_favorite", flag(favs(r).contains(s(c, "idcmp"))), "idcmp", s(c, "idcmp"));
        List<Object> daily = new ArrayList<>();
        for (Map<String, Object> m : maps(c.get("daily_menu"))) {
            boolean first = true;
            for (Object g : list(m.get("groups"))) {
                daily.add(first ? obj("title", s(m, "title"), "price", money(num(m.get("price")), c), "items", list(g))
                        : obj("title", "", "price", "", "items", list(g)));
                first = false;
            }
        }
        List<Object> alacarte = new ArrayList<>();
        List<Map<String, Object>> prods = new ArrayList<>(maps(c.get("products")));
        prods.sort(Comparator.comparingDouble(p -> num(p.get("idfcat"))));
        for (Map<String, Object> p : prods)
            alacarte.add(obj("idmeniu", s(p, "idmeniu"), "title", s(p, "title"), "ingredients", s(p, "ingredients"),
                    "price", (maps(p.get("weights")).size() > 1 ? "from " : "") + money(minPrice(p), c),
                    "weight", weights(c, p), "wtopping", or(s(p, "wtopping"), "0"), "idfcat", s(p, "idfcat")));
        Map<String, Object> about = obj();
        if (c.containsKey("about")) {
            Map<String, Object> a = map(c.get("about"));
            about = obj("address", s(c, "address"), "tel", list(c.get("tel")), "email", s(a, "email"),
                    "website", s(a, "website"), "orar", list(a.get("orar")), "description", list(a.get("description")));
        }
        Map<String, Object> ordersTab = obj();
        if (!s(c, "delivery").equals("0")) {
            double fee = num(c.get("delivery_fee")), min = num(c.get("min_order"));
            List<Object> desc = new ArrayList<>(List.of(fee > 0 ? "Delivery " + money(fee, c) : "Free delivery"));
            if (min > 0) desc.add("Minimum order " + money(min, c));
            ordersTab = obj("catering_short_orar", list(c.get("catering_orar")), "description", desc);
        }
        return ok("details", obj("company", company, "tabs", obj("daily_menu", daily, "a_la_carte_menu", alacarte,
                "about", about, "orders", ordersTab, "gallery", list(c.get("gallery")))));
    }

    private Object categories(Req r) {
        remember(r);
        Map<Long, Integer> count = new TreeMap<>();
        for (Map<String, Object> c : inCity(city(r)))
            for (Map<String, Object> p : maps(c.get("products"))) count.merge((long) num(p.get("idfcat")), 1, Integer::sum);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> cat : categories) {
            Integer n = count.get((long) num(cat.get("idfcat")));
            if (n != null) items.add(obj("idfcat", (long) num(cat.get("idfcat")), "name", s(cat, "name"), "nr", String.valueOf(n)));
        }
        return ok("items", items);
    }

    private Object productList(Req r) {
        remember(r);
        double[] q = loc(r);
        int idfcat = r.i("idfcat", 0), maxpret = r.i("maxpret", 0);
        String kw = r.t("keywords").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> c : inCity(city(r))) {
            if (!common(r, c, q) || (r.on("with_online_orders") && !ordering(c, "alacarte_order"))) continue;
            for (Map<String, Object> p : maps(c.get("products"))) {
                if (idfcat > 0 && num(p.get("idfcat")) != idfcat) continue;
                if (maxpret > 0 && minPrice(p) > maxpret) continue;
                if (!has(kw, s(p, "title"), s(p, "ingredients"), s(c, "name"))) continue;
                hits.add(obj("c", c, "p", p));
            }
        }
        hits.sort(Comparator.<Map<String, Object>>comparingDouble(h -> q == null ? 0 : km(q, map(h.get("c"))))
                .thenComparingDouble(h -> minPrice(map(h.get("p")))).thenComparingDouble(h -> num(map(h.get("p")).get("idmeniu"))));
        List<Object> results = new ArrayList<>();
        for (Object o : slice(r, hits, perPage(r))) {
            Map<String, Object> c = map(map(o).get("c")), p = map(map(o).get("p"));
            Map<String, Object> m = base(r, c, q);
            m.putAll(obj("idmeniu", s(p, "idmeniu"), "idfcat", s(p, "idfcat"), "title", s(p, "title"),
                    "ingredients", s(p, "ingredients"), "weight", weights(c, p), "price_value", money(minPrice(p)),
                    "price_currency", cur(c), "cu_de_la", flag(maps(p.get("weights")).size() > 1),
                    "wtopping", or(s(p, "wtopping"), "0")));
            m.putAll(orderSettings(c, "alacarte_order"));
            results.add(m);
        }
        return ok("results", results, "total", (long) hits.size(), "no_results_msg", hits.isEmpty() ? "No dishes found here" : "");
    }

    private Object productDetails(Req r) {
        Map<String, Object> c = cmp(r.t("idcmp"));
        if (c != null)
            for (Map<String, Object> p : maps(c.get("products")))
                if (s(p, "idmeniu").equals(r.t("idmeniu"))) {
                    Map<String, Object> d = obj("idmeniu", s(p, "idmeniu"), "idcmp", s(c, "idcmp"), "title", s(p, "title"),
                            "cmp_name", s(c, "name"), "ingredients", s(p, "ingredients"));
                    d.putAll(orderSettings(c, "alacarte_order"));
                    d.put("weight", weights(c, p));
                    d.put("toppings", s(p, "wtopping").equals("1") ? toppings(c) : new ArrayList<>());
                    return ok("details", d);
                }
        return err("Unknown dish");
    }

    // ---------------------------------------------------------------- places, search, map

    private Object cmpList(Req r) {
        double[] q = loc(r);
        String kw = r.t("keywords").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = inCity(city(r)).stream()
                .filter(c -> common(r, c, q) && has(kw, s(c, "name")))
                .filter(c -> !r.on("with_online_orders") || ordering(c, "mz_order") || ordering(c, "alacarte_order"))
                .sorted(byDistance(q)).collect(Collectors.toList());
        List<Object> results = new ArrayList<>();
        for (Object o : slice(r, hits, perPage(r))) results.add(base(r, map(o), q));
        return ok("total", (long) hits.size(), "results", results);
    }

    private List<Map<String, Object>> inCountry(int idcountry) {
        return companies.stream().filter(c -> num(cityOf(c).get("idcountry")) == idcountry).collect(Collectors.toList());
    }

    private Object initSearch(Req r) {
        List<Map<String, Object>> cs = inCountry(r.i("idcountry", 1));
        cs.sort(Comparator.comparing(c -> s(c, "name")));
        Set<Long> used = new HashSet<>();
        List<Object> companiesOut = new ArrayList<>(), cats = new ArrayList<>();
        for (Map<String, Object> c : cs) {
            companiesOut.add(obj("idcmp", s(c, "idcmp"), "name", s(c, "name")));
            for (Map<String, Object> p : maps(c.get("products"))) used.add((long) num(p.get("idfcat")));
        }
        for (Map<String, Object> cat : categories)
            if (used.contains((long) num(cat.get("idfcat")))) cats.add(obj("idfcat", s(cat, "idfcat"), "name", s(cat, "name")));
        return ok("companies", companiesOut, "fcategories", cats);
    }

    private Object allLocations(Req r) {
        double[] q = loc(r);
        String here = s(city(r), "idoras");
        List<Map<String, Object>> cs = inCountry(r.i("idcountry", 1));
        cs.sort(Comparator.<Map<String, Object>, Boolean>comparing(c -> !s(c, "idoras").equals(here)).thenComparing(byDistance(q)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : cs)
            out.add(obj("idcmp", s(c, "idcmp"), "name", s(c, "name"), "distance", q == null ? "" : dist(q, c) + " km",
                    "idoras", s(c, "idoras"), "idcountry", s(cityOf(c), "idcountry"), "lat", s(c, "lat"), "lng", s(c, "lng"),
                    "badges", list(c.get("badges")), "main_open_status", s(c, "main_open_status")));
        return out;
    }

    // ---------------------------------------------------------------- auth and account

    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private Object signedIn(User u) {
        String tok = "tok-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        tokens.put(tok, u);
        return ok("auth", tok, "profile", profile(u));
    }

    private Object login(Req r) {
        User u = users.get(r.t("email").toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(r.t("password"))) return err("Wrong e-mail or password");
        return signedIn(u);
    }

    private Object fbLogin(Req r) {
        User u = users.get(fbUser.toLowerCase(Locale.ROOT));
        if (r.t("tkn").isEmpty() || u == null) return err("Facebook sign-in failed");
        return signedIn(u);
    }

    private Object signUp(Req r) {
        String email = r.t("email");
        if (email.isEmpty()) return err("Enter your e-mail address");
        if (!validEmail(email)) return err("Enter a valid e-mail address");
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) return err("An account with this e-mail already exists");
        if (r.t("password").isEmpty()) return err("Choose a password");
        User u = new User();
        u.idp = String.valueOf(nextIdp++); u.email = email; u.password = r.t("password"); u.name = r.t("name");
        u.phone = r.t("phone"); u.address = r.t("address"); u.isCompany = "0"; u.confirmed = "0";
        u.lang = r.dev != null ? r.dev.lang : "";
        users.put(email.toLowerCase(Locale.ROOT), u);
        Map<String, Object> res = map(signedIn(u));
        res.put("message", "Account created. Check your e-mail to confirm it.");
        return res;
    }

    private Object resetPass(Req r) {
        String email = r.t("email");
        if (email.isEmpty() && r.user != null) email = r.user.email;
        if (email.isEmpty()) return err("Enter your e-mail address");
        if (!users.containsKey(email.toLowerCase(Locale.ROOT))) return err("No account with this e-mail address");
        return ok("message", "Check your e-mail: we sent you a link to reset your password");
    }

    private Object saveProfile(Req r, User u) {
        String email = r.t("email");
        if (r.t("name").isEmpty()) return err("Enter your name");
        if (!validEmail(email)) return err("Enter a valid e-mail address");
        User other = users.get(email.toLowerCase(Locale.ROOT));
        if (other != null && other != u) return err("An account with this e-mail already exists");
        users.remove(u.email.toLowerCase(Locale.ROOT));
        u.email = email; u.name = r.t("name"); u.phone = r.t("phone"); u.address = r.t("address");
        users.put(email.toLowerCase(Locale.ROOT), u);
        return ok("message", "Profile saved");
    }

    private Object changePassword(Req r, User u) {
        if (!u.password.equals(r.s("password"))) return err("The current password is wrong");
        if (r.s("new_password").trim().length() < 4) return err("The new password must have at least 4 characters");
        u.password = r.s("new_password");
        return ok("message", "Password changed");
    }

    // ---------------------------------------------------------------- customer orders

    private Order myOrder(User u, int id) {
        for (Order o : orders) if (o.id == id && o.user == u) return o;
        return null;
    }

    private Map<String, Object> sums(Order o) {
        Map<String, Object> c = cmp(o.idcmp);
        int n = 0, packs = 0;
        double items = 0, pct = 0;
        for (Item it : o.items) { n += it.buc; items += it.unit * it.buc; packs += it.packs * it.buc; }
        for (Map<String, Object> d : maps(c.get("discounts")))
            if (items >= num(d.get("min"))) pct = Math.max(pct, num(d.get("percent")));
        double disc = Math.round(items * pct) / 100.0, pack = packs * num(c.get("packaging_price"));
        boolean deliv = !s(c, "delivery").equals("0");
        double fee = deliv ? num(c.get("delivery_fee")) : 0, min = num(c.get("min_order"));
        boolean below = items < min;
        return obj("sumar_meniuri", n + (n == 1 ? " item" : " items"), "sumar_meniuri_price", money(items, c),
                "sumar_discount", (disc > 0 ? "-" : "") + money(disc, c),
                "sumar_ambalaj", "Packaging (" + packs + ")", "sumar_ambalaj_price", money(pack, c),
                "sumar_transport", deliv ? "Delivery" : "", "sumar_transport_price", deliv ? (fee > 0 ? money(fee, c) : "Free") : "",
                "sumar_total_price", money(items - disc + pack + fee, c),
                "below_minorder", flag(below), "below_minorder_msg", below ? "Minimum order is " + money(min, c) : "");
    }

    private Map<String, Object> orderJson(Order o) {
        Map<String, Object> c = cmp(o.idcmp), sums = sums(o);
        List<Object> items = new ArrayList<>(), discounts = new ArrayList<>();
        for (Item it : o.items)
            items.add(obj("id", String.valueOf(it.id), "name", it.name, "details", it.details, "buc", String.valueOf(it.buc),
                    "price", money(it.unit, c)));
        for (Map<String, Object> d : maps(c.get("discounts"))) discounts.add(s(d, "name") + " - " + money(num(d.get("percent"))) + "%");
        String est = label(o.estimated);
        Map<String, Object> m = obj("id", String.valueOf(o.id), "idcmp", o.idcmp, "name", s(c, "name"),
                "status_id", String.valueOf(o.status), "status_color", STATUS[o.status][1], "status_message", STATUS[o.status][0],
                "data", DATE.format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.sent > 0 ? o.sent : o.created),
                        ZoneId.systemDefault())),
                "price", sums.get("sumar_total_price"), "items", items, "discounts", discounts,
                "share_link", "https://api.service.example/o/" + o.id);
        m.putAll(sums);
        m.putAll(obj("mentiuni", o.mentiuni, "phone", o.phone, "address", o.address,
                "max_pending", o.status >= 2 ? "Max. wait <b>" + or(label(o.maxPending), "not set") + "</b>" : "",
                "estimated_time", (o.status == 3 || o.status == 5) && !est.isEmpty() ? "Estimated time <b>" + est + "</b>" : "",
                "reject_reason", o.status != 4 ? "" : o.reason.isEmpty() ? "Rejected by the restaurant"
                        : "Reason: <b>" + esc(o.reason) + "</b>"));
        return m;
    }

    private List<Object> history(User u) {
        List<Object> l = new ArrayList<>(u.history);
        if (!u.address.isEmpty() && !l.contains(u.address)) l.add(u.address);
        return l;
    }

    private Object orderDetails(Order o, User u) {
        return ok("details", obj("order", orderJson(o), "timeintervals", timeintervals,
                "profile", obj("name", u.name, "phone", u.phone, "address", u.address, "address_history", history(u))));
    }

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+(?:[.,]\\d+)?)");

    private Object addItem(Req r, User u) {
        Map<String, Object> c = cmp(r.t("idcmp"));
        if (c == null) return err("Unknown place");
        boolean daily = r.t("order_type").equals("1");
        String which = daily ? "mz_order" : "alacarte_order";
        if (!ordering(c, which)) return err(or(s(map(c.get(which)), "order_toast"), "Online ordering is not available here"));
        String[] parts = r.s("details").split("\\|");
        Matcher pm = LEADING_NUMBER.matcher(r.s("price"));
        if (r.t("details").isEmpty() || !pm.find()) return err("Nothing to add");
        Item it = new Item();
        it.unit = Double.parseDouble(pm.group(1).replace(',', '.'));
        List<String> det = new ArrayList<>();
        for (int k = daily ? 0 : 1; k < parts.length; k++) if (!parts[k].trim().isEmpty()) det.add(parts[k].trim());
        List<String> tops = new ArrayList<>();
        for (String t : r.t("toppings").split(","))
            for (Map<String, Object> tm : maps(c.get("toppings")))
                if (s(tm, "idmeniu").equals(t.trim())) { tops.add(t.trim()); det.add(s(tm, "name")); it.unit += num(tm.get("price")); }
        Collections.sort(tops);
        it.name = daily ? "Daily menu" : parts[0].trim();
        it.details = String.join(", ", det);
        it.toppings = String.join(",", tops);
        it.packs = Math.max(0, r.i("ambalaj", 0));
        Order o = orders.stream().filter(x -> x.user == u && x.status == 1 && x.idcmp.equals(s(c, "idcmp"))).findFirst().orElse(null);
        if (o == null) {
            o = new Order();
            o.id = nextOrderId++; o.idcmp = s(c, "idcmp"); o.user = u; o.created = System.currentTimeMillis();
            orders.add(o);
        }
        o.changed = System.currentTimeMillis();
        for (Item x : o.items)
            if (x.name.equals(it.name) && x.details.equals(it.details) && x.unit == it.unit && x.toppings.equals(it.toppings)
                    && x.packs == it.packs) {
                x.buc++;
                return orderDetails(o, u);
            }
        it.id = nextItemId++;
        it.buc = 1;
        o.items.add(it);
        return orderDetails(o, u);
    }

    private Object changeItems(Req r, User u) {
        int id = r.i("id", -1), nr = r.i("nr", -1);
        for (Order o : orders)
            if (o.user == u)
                for (Item it : o.items)
                    if (it.id == id) {
                        if (o.status != 1) return err("The order was already sent");
                        if (nr < 0) return err("Invalid number");
                        if (nr == 0) o.items.remove(it); else it.buc = nr;
                        o.changed = System.currentTimeMillis();
                        return ok("sumar", sums(o));
                    }
        return err("Item not found");
    }

    private Object deleteOrder(Req r, User u) {
        Order o = myOrder(u, r.i("id", 0));
        if (o == null) return err("Order not found");
        if (o.status != 1) return err("Only open orders can be deleted");
        orders.remove(o);
        return ok("message", "Order deleted");
    }

    private Object sendOrder(Req r, User u) {
        Order o = myOrder(u, r.i("id", 0));
        if (o == null) return err("Order not found");
        if (o.status != 1) return err("The order was already sent");
        if (o.items.isEmpty()) return err("The order is empty");
        Map<String, Object> sums = sums(o);
        if (s(sums, "below_minorder").equals("1")) return err(s(sums, "below_minorder_msg"));
        if (r.t("phone").isEmpty()) return err("Enter your phone number");
        if (r.t("address").isEmpty()) return err("Enter the delivery address");
        o.phone = r.t("phone"); o.address = r.t("address"); o.mentiuni = r.t("mentiuni");
        o.maxPending = label(r.t("max_pending")).isEmpty() ? "0" : r.t("max_pending");
        o.status = 2;
        o.sent = o.changed = System.currentTimeMillis();
        u.history.remove(o.address);
        u.history.add(0, o.address);
        for (User b : users.values())
            if (b.owned.contains(o.idcmp)) push(b, "incoming-order", o, "New order", "Order " + o.id + " from " + u.name);
        return ok("message", "Order sent");
    }

    private void push(User to, String type, Order o, String title, String text) {
        Map<String, Object> m = obj("idp", to.idp, "msgType", type, "idcmp", o.idcmp, "id", String.valueOf(o.id),
                "contentTitle", title, "contentText", text);
        pushes.add(m);
        System.out.println("push " + Json.write(m));
    }

    private static boolean recent(long t) { return System.currentTimeMillis() - t < DAY; }

    private Object myOrders(Req r, User u) {
        boolean fresh = r.i("type", 1) != 2;
        List<Object> out = orders.stream().filter(o -> o.user == u && (o.status <= 3 || recent(o.changed)) == fresh)
                .sorted(Comparator.comparingLong((Order o) -> -o.created).thenComparingInt(o -> -o.id))
                .map(this::orderJson).collect(Collectors.toList());
        return ok("orders", out, "timeintervals", timeintervals,
                "profile", obj("name", u.name, "phone", u.phone, "address", u.address, "address_history", history(u)));
    }

    // ---------------------------------------------------------------- business orders

    private Order bizOrder(Req r, User u) {
        String idcmp = r.t("idcmp");
        if (!u.isCompany.equals("1") || !u.owned.contains(idcmp)) return null;
        for (Order o : orders) if (o.id == r.i("id", 0) && o.idcmp.equals(idcmp) && o.status >= 2) return o;
        return null;
    }

    private Object bizOrders(Req r, User u) {
        String idcmp = r.t("idcmp");
        if (!u.isCompany.equals("1") || !u.owned.contains(idcmp)) return err("Not your place");
        boolean fresh = r.i("type", 1) != 2;
        int[] statusOf = {0, 2, 3, 5, 4};
        int ordstat = r.i("ordstat", 0);
        int want = ordstat > 0 && ordstat < statusOf.length ? statusOf[ordstat] : 0;
        List<Order> hits = orders.stream()
                .filter(o -> o.idcmp.equals(idcmp) && o.status >= 2 && (want == 0 || o.status == want))
                .filter(o -> (recent(o.changed) || o.status == 2 || o.status == 3) == fresh)
                .sorted(Comparator.comparingLong((Order o) -> -o.sent).thenComparingInt(o -> -o.id))
                .collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Object x : slice(r, hits, 20)) {
            Order o = (Order) x;
            out.add(obj("id", String.valueOf(o.id), "name", o.user == null ? "" : o.user.name, "phone", o.phone,
                    "status_color", STATUS[o.status][1], "status_message", STATUS[o.status][0],
                    "price", sums(o).get("sumar_total_price"), "data", orderJson(o).get("data")));
        }
        return ok("orders", out);
    }

    private Object bizOrderDetails(Req r, User u) {
        Order o = bizOrder(r, u);
        if (o == null) return err("Order not found");
        return ok("details", obj("order", orderJson(o), "timeintervals", timeintervals,
                "profile", obj("name", o.user == null ? "" : o.user.name, "phone", o.phone, "address", o.address)));
    }

    private Object bizChange(Req r, User u, int from, int to, String done) {
        Order o = bizOrder(r, u);
        if (o == null) return err("Order not found");
        if (o.status != from) return err("This order is " + STATUS[o.status][0].toLowerCase(Locale.ROOT));
        if (to == 3) {
            if (label(r.t("estimated")).isEmpty()) return err("Choose a time");
            o.estimated = r.t("estimated");
        }
        if (to == 4) o.reason = r.t("reject_reason");
        o.status = to;
        o.changed = System.currentTimeMillis();
        if (o.user != null && to != 5)
            push(o.user, "confirmed-order", o, s(cmp(o.idcmp), "name"), to == 3 ? "Your order was confirmed" : "Your order was rejected");
        return ok("message", done);
    }
}
