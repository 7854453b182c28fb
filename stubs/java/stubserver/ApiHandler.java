// Stand-in for the IPTV provider's API server (/json/<method>, epg_file.php, APK download, e-mail links), for tests and the start command.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiHandler {

    /** The reseller code that company_code accepts, and the company it stands for. */
    public static final String RESELLER_CODE = "2468";
    public static final int COMPANY_ID = 7;
    /** The channel that no package of the seeded accounts holds: its url is null. */
    public static final int UNSUBSCRIBED_CHANNEL = 6;
    /** The alert id of the user agreement shown during registration. */
    public static final int AGREEMENT_ALERT = 99;

    /** When above 0, mac_status and mac_register offer this app_version. */
    public volatile int latestAppVersion;
    /** Heartbeat period given at login, in minutes (0: every second). */
    public volatile int heartbeatMinutes = 1;
    /** EPG version; a heartbeat answers epg=1 when it differs from the one the session was given. */
    public volatile String epgVersion = "1";
    /** Popup message given at login, with its button; none when null. */
    public volatile String loginMessage, loginButtonText, loginButtonUrl;

    /** id, number, name, quality, rating, price, genre, programme titles. */
    private static final Object[][] CHANNELS = {
        { 1, 101, "News 24", "HD", 0, 0.0, "News", "Morning News|World Report|Business Today|Evening News" },
        { 2, 102, "Movie One", "HD", 0, 0.0, "Movie", "Action Classics|Comedy Night|Drama Hour|Sci-Fi Theatre" },
        { 3, 103, "Kids Club", "SD", 0, 0.0, "Kids", "Cartoon Time|Family Quiz|Animal Friends" },
        { 4, 104, "Music Hits", "HD", 0, 0.0, "Music", "Top Ten|Live Concert|Art of Jazz" },
        { 5, 105, "Late Night", "SD", 18, 0.0, "Drama", "Midnight Drama|Horror Stories" },
        { 6, 106, "Sports Premium", "HD", 0, 9.99, "Sport", "Match of the Day|Sport Highlights" },
    };
    /** pkg_id, name, description, price, channel ids. */
    private static final Object[][] PACKAGES = {
        { 1, "Basic", "News, movies, kids and music", 19.99, Arrays.asList(1, 2, 3, 4) },
        { 2, "Premium", "Late night and sports", 14.99, Arrays.asList(5, 6) },
    };
    /** id, parent id, type, name, description. */
    private static final Object[][] CATEGORIES = {
        { 10, 0, "category", "Movies", "Feature films" },
        { 101, 10, "sub_category", "Action", "Action films" },
        { 102, 10, "sub_category", "Comedy", "Comedy films" },
        { 20, 0, "category", "Documentaries", "Documentary films" },
        { 30, 0, "smart_category", "New releases", "" },
        { 31, 0, "smart_category", "Most popular", "" },
    };
    /** id, name, production year, minutes, rating, price, category ids, slideshow, banner. */
    private static final Object[][] VODS = {
        { 1, "The Long Road", "2019", 112, "PG", 3.99, Arrays.asList(10, 101, 30), true, false },
        { 2, "Laugh Out Loud", "2021", 95, "PG-13", 3.99, Arrays.asList(10, 102, 31), true, false },
        { 3, "Deep Blue", "2018", 88, "G", 2.99, Arrays.asList(20, 31), true, false },
        { 4, "Night Chase", "2022", 104, "14A", 4.99, Arrays.asList(10, 101, 30), false, true },
        { 5, "Mountains of Fire", "2017", 76, "G", 2.99, Arrays.asList(20), false, true },
        { 6, "Family Picnic", "2020", 90, "G", 1.99, Arrays.asList(10, 102), false, false },
    };

    public static final class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    public static final class Report {
        public final String mac, session;
        public final byte[] body;

        Report(String mac, String session, byte[] body) {
            this.mac = mac;
            this.session = session;
            this.body = body;
        }
    }

    private static final class Recording {
        final int id;
        int channel;
        long start, end;
        String type;

        Recording(int id, int channel, long start, long end, String type) {
            this.id = id;
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    private static final class User {
        final int id;
        final String username;
        String password, firstName, lastName, pin = "0000", features = "1111111";
        boolean verified = true, lapsed;
        final Set<Integer> packages = new TreeSet<>(), channels = new TreeSet<>(), favourites = new TreeSet<>();
        final Set<Integer> likedVods = new LinkedHashSet<>();
        final Map<Integer, Integer> paused = new LinkedHashMap<>();
        final List<Recording> recordings = new ArrayList<>();
        final Map<String, String> contact = new LinkedHashMap<>();
        Map<String, Object> card;

        User(int id, String username, String password, String firstName, String lastName) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        boolean subscribed(int channel) {
            for (Object[] p : PACKAGES)
                if (packages.contains((Integer) p[0]) && ((List<?>) p[4]).contains(channel))
                    return true;
            return channels.contains(channel);
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime() & 0xffffffffL);
        final User user;
        String epgVersion;
        int lastAlert;

        Session(User user) {
            this.user = user;
        }
    }

    private final StubServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Map<String, Integer> devices;
    private Map<String, User> users;
    private Map<String, Session> sessions;
    private Map<String, String> verifyTokens;
    private List<Mail> mails;
    private List<Report> reports;
    private List<String> alerts;
    private List<Map<String, Object>> orders;
    private int nextId;

    ApiHandler(StubServer server) {
        this.server = server;
        reset();
    }

    void register(HttpServer http) {
        http.createContext("/json/", this::handleJson);
        http.createContext("/epg_file.php", this::handleEpg);
        http.createContext("/download/", e -> StubServer.send(e, 200, "application/vnd.android.package-archive", apk()));
        http.createContext("/verify", this::handleVerify);
    }

    /** Back to the starting data: the seeded accounts, no devices, sessions, e-mails, reports, alerts or orders. */
    public synchronized void reset() {
        devices = new HashMap<>();
        users = new LinkedHashMap<>();
        sessions = new HashMap<>();
        verifyTokens = new HashMap<>();
        mails = new ArrayList<>();
        reports = new ArrayList<>();
        alerts = new ArrayList<>();
        orders = new ArrayList<>();
        nextId = 1000;

        User demo = addUser("demo@example.com", "demo1234", "Dana", "Demo");
        demo.packages.add(1);
        demo.channels.add(5);
        demo.favourites.addAll(Arrays.asList(1, 3));
        demo.likedVods.add(1);
        demo.paused.put(2, 300);
        demo.recordings.add(new Recording(++nextId, 1, dayStart(-1) + 20 * 3600, dayStart(-1) + 20 * 3600 + 1800, "nPVR"));
        demo.recordings.add(new Recording(++nextId, 2, dayStart(1) + 20 * 3600, dayStart(1) + 21 * 3600, "PVR"));
        demo.contact.putAll(contact("12 Main Street", "Springfield", "ON", "A1A 1A1", "Canada", "dana@example.com"));
        addUser("basic@example.com", "basic1234", "Bob", "Basic").features = "1000011";
        addUser("pending@example.com", "pending1234", "Pat", "Pending").verified = false;
        addUser("lapsed@example.com", "lapsed1234", "Lee", "Lapsed").lapsed = true;
    }

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Map<String, Object>> orders() {
        return new ArrayList<>(orders);
    }

    /** Queues a server alert; each session's next heartbeat announces it. Returns its id. */
    public synchronized int postAlert(String message) {
        alerts.add(message);
        return AGREEMENT_ALERT + alerts.size();
    }

    private User addUser(String username, String password, String firstName, String lastName) {
        User user = new User(++nextId, username, password, firstName, lastName);
        user.packages.add(1);
        users.put(username.toLowerCase(), user);
        return user;
    }

    private static Map<String, String> contact(String address, String city, String province, String postal, String country, String email) {
        Map<String, String> c = new LinkedHashMap<>();
        for (String key : new String[] { "home_phone", "cell_phone", "office_phone", "email_office", "sns_skype", "sns_wechat", "sns_line", "sns_fb", "sns_whatsapp" })
            c.put(key, "");
        c.put("address", address);
        c.put("city", city);
        c.put("province", province);
        c.put("postal", postal);
        c.put("country", country);
        c.put("email_home", email);
        return c;
    }

    private void handleJson(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestURI().getPath().substring("/json/".length());
            Object answer;
            if (method.equals("report_bug")) {
                synchronized (this) {
                    reports.add(new Report(p.get("mac"), p.get("session"), body));
                }
                answer = ok();
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                answer = answer(method, p);
            }
            if (answer == null)
                StubServer.send(exchange, 404, "text/plain", "unknown method".getBytes(StandardCharsets.UTF_8));
            else
                StubServer.send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            StubServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** epg_file.php?mac=&session=&os=android&day=N ("" for 21): two past days and N coming days of every channel. */
    private void handleEpg(HttpExchange exchange) throws IOException {
        Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            if (!sessions.containsKey(p.get("session"))) {
                StubServer.send(exchange, 403, "text/plain", "invalid session".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String day = p.getOrDefault("day", "");
        int days = day.isEmpty() ? 21 : Integer.parseInt(day);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] ch : CHANNELS)
            for (long t = dayStart(-2); t < dayStart(days); t += slot(ch))
                rows.add(programme(ch, t));
        StubServer.send(exchange, 200, "application/zip", EpgFile.zip(rows));
    }

    private void handleVerify(HttpExchange exchange) throws IOException {
        String token = form(exchange.getRequestURI().getRawQuery()).get("token");
        User user;
        synchronized (this) {
            user = users.get(verifyTokens.remove(token));
            if (user != null)
                user.verified = true;
        }
        if (user == null)
            StubServer.send(exchange, 404, "text/plain", "unknown link".getBytes(StandardCharsets.UTF_8));
        else
            StubServer.send(exchange, 200, "text/plain", ("Account " + user.username + " verified").getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Object answer(String method, Map<String, String> p) {
        String mac = p.get("mac");
        String username = p.getOrDefault("username", "").trim().toLowerCase();
        Session session = sessions.get(p.get("session"));
        User u = session == null ? null : session.user;
        switch (method) {
        case "mac_status": {
            if (mac == null || mac.isEmpty())
                return fail(0, "MAC address missing");
            Integer company = devices.get(mac);
            if (company == null)
                return ok("status", -1);
            Map<String, Object> r = ok("status", 0, "type", 1, "isp_logo", "logo/isp" + company + ".png");
            if (company > 0)
                r.put("company_id", company);
            return withAppVersion(r);
        }
        case "mac_register":
            if (mac == null || mac.isEmpty())
                return fail(0, "MAC address missing");
            if (devices.containsKey(mac))
                return fail(0, "This device is already registered");
            devices.put(mac, 0);
            return withAppVersion(ok());
        case "company_code":
            if (!RESELLER_CODE.equals(p.get("code")))
                return fail(0, "Unknown reseller code");
            if (mac != null)
                devices.put(mac, COMPANY_ID);
            return ok("isp_name", "Example TV", "isp_domain", "tv.example", "isp_logo", "logo/isp" + COMPANY_ID + ".png", "company_id", COMPANY_ID);
        case "alert": {
            int id = Integer.parseInt(p.getOrDefault("id", "0"));
            if (id == AGREEMENT_ALERT)
                return ok("message", "By registering you agree to the Example TV terms of service.", "btn_ok", "I agree", "btn_cancel", "Decline");
            if (id <= AGREEMENT_ALERT || id > AGREEMENT_ALERT + alerts.size())
                return fail(0, "Unknown alert");
            return ok("message", alerts.get(id - AGREEMENT_ALERT - 1), "btn_ok", "OK", "btn_cancel", "Close");
        }
        case "user_register": {
            String password = p.getOrDefault("password", "");
            if (!username.contains("@"))
                return fail(0, "Please enter a valid e-mail address");
            if (users.containsKey(username))
                return fail(0, "An account with this e-mail address already exists");
            if (password.length() < 4)
                return fail(0, "The password must have at least 4 characters");
            User user = addUser(username, password, p.getOrDefault("f_name", ""), p.getOrDefault("l_name", ""));
            user.verified = false;
            sendVerification(user);
            return ok();
        }
        case "re_verify": {
            User user = users.get(username);
            if (user == null || !user.password.equals(p.get("password")))
                return fail(0, "Wrong e-mail address or password");
            if (user.verified)
                return fail(0, "This account is already verified");
            sendVerification(user);
            return ok();
        }
        case "forgot_pwd":
        case "forgot_pin": {
            User user = users.get(username);
            if (user == null)
                return fail(0, "No account is registered under this e-mail address");
            boolean pin = method.equals("forgot_pin");
            mails.add(new Mail(user.username, pin ? "Your parental control PIN" : "Your password",
                    pin ? "Your parental control PIN is " + user.pin + "." : "Your password is " + user.password + "."));
            return ok();
        }
        case "login": {
            User user = users.get(username);
            if (user == null)
                return fail(-28, "No account is registered under this e-mail address. Please register.");
            if (!user.password.equals(p.get("password")))
                return fail(-1, "Wrong password");
            if (user.lapsed)
                return fail(-8, "This account has no active subscription. Please sign up on the web portal.");
            if (!user.verified)
                return fail(-2, "This account is not verified yet. Follow the link in the verification e-mail or resend it.");
            Session s = new Session(user);
            s.epgVersion = epgVersion;
            s.lastAlert = AGREEMENT_ALERT + alerts.size();
            sessions.put(s.id, s);
            Map<String, Object> features = new LinkedHashMap<>();
            String[] names = { "livetv", "pvr", "replay", "vod", "pip", "epg", "fav" };
            for (int i = 0; i < names.length; i++)
                features.put(names[i], String.valueOf(user.features.charAt(i)));
            Map<String, Object> r = ok("version", epgVersion, "session", s.id, "heartbeat", heartbeatMinutes, "uid", user.id,
                    "rating", 18, "about", m("about_logo", "logo/about.png", "about_isp", "Example TV", "about_note",
                            "Example TV brings live channels, replay, recordings and movies to your TV.", "about_img", "logo/about_img.png"),
                    "isp_domain", "tv.example", "isp_logo", "logo/isp" + COMPANY_ID + ".png", "isp_name", "Example TV",
                    "feature", Collections.singletonList(features), "alert", 0, "PIN", user.pin);
            if (loginMessage != null)
                r.putAll(m("message", loginMessage, "btn_txt", loginButtonText, "btn_url", loginButtonUrl));
            return r;
        }
        case "download_apk":
            return ok("download_url", server.baseUrl() + "/download/brametor.apk");
        default:
            break;
        }

        if (u == null)
            return fail(0, "Your session has expired. Please log in again.");
        String action = p.getOrDefault("action", "");
        switch (method) {
        case "logout":
            sessions.remove(session.id);
            return ok();
        case "heartbeat": {
            int epg = epgVersion.equals(session.epgVersion) ? 0 : 1;
            session.epgVersion = epgVersion;
            int alert = session.lastAlert < AGREEMENT_ALERT + alerts.size() ? ++session.lastAlert : 0;
            return ok("version", epgVersion, "epg", epg, "alert", alert);
        }
        case "user_info":
            return ok("f_name", u.firstName, "l_name", u.lastName, "company_url", "http://tv.example/portal", "pst", 7, "gst", 5);
        case "user_pin_update": {
            String pin = p.getOrDefault("pin", "");
            if (!pin.matches("\\d{4}"))
                return fail(0, "The PIN must have 4 digits");
            u.pin = pin;
            return ok();
        }
        case "user_pwd_update": {
            String password = p.getOrDefault("new_password", "");
            if (!u.password.equals(p.get("password")))
                return fail(0, "The current password is wrong");
            if (password.length() < 4)
                return fail(0, "The password must have at least 4 characters");
            u.password = password;
            return ok();
        }
        case "channel": {
            List<Object> list = new ArrayList<>();
            for (Object[] ch : CHANNELS) {
                int id = (Integer) ch[0];
                String url = u.subscribed(id) ? server.streams.channelUrl(id) : null;
                list.add(m("channel_id", id, "name", ch[2], "url", url, "url2", url, "description", ch[6] + " channel", "number", ch[1],
                        "quality", ch[3], "price", ch[5], "rating", ch[4], "private", 0, "b_image", "logo/" + id + ".png"));
            }
            return list;
        }
        case "isp_channel": {
            List<Object> list = new ArrayList<>();
            for (Object[] ch : CHANNELS)
                list.add(m("channel_id", ch[0], "number", ch[1], "name", ch[2], "description", ch[6] + " channel",
                        "b_image", "logo/" + ch[0] + ".png", "price", ch[5], "quality", ch[3]));
            return list;
        }
        case "like_live": {
            List<Object> list = new ArrayList<>();
            for (int id : u.favourites)
                list.add(m("channel_id", id));
            return list;
        }
        case "like_live_add":
        case "like_live_del": {
            int id = Integer.parseInt(p.getOrDefault("channel_id", "0"));
            if (channel(id) == null)
                return fail(0, "Unknown channel");
            if (method.endsWith("add"))
                u.favourites.add(id);
            else
                u.favourites.remove(id);
            return ok();
        }
        case "pvr":
            return pvr(u, action, p);
        case "vod":
            if (action.equals("pause")) {
                u.paused.remove(Integer.parseInt(p.get("vod_id")));
                u.paused.put(Integer.parseInt(p.get("vod_id")), Integer.parseInt(p.getOrDefault("pause_sec", "0")));
                return ok();
            }
            if (action.equals("continue")) {
                List<Object> list = new ArrayList<>();
                List<Integer> ids = new ArrayList<>(u.paused.keySet());
                Collections.reverse(ids);
                for (int id : ids) {
                    Map<String, Object> v = vod(vod(id));
                    v.put("pause_sec", u.paused.get(id));
                    v.put("playtime", (Integer) vod(id)[3] * 60);
                    list.add(v);
                }
                return list;
            }
            return vods(v -> action.equals("slideshow") && (Boolean) v[7]);
        case "vod_related": {
            Object[] of = vod(Integer.parseInt(p.getOrDefault("vod_id", "0")));
            if (of == null)
                return fail(0, "Unknown title");
            return vods(v -> v != of && !Collections.disjoint((List<?>) v[6], (List<?>) of[6]));
        }
        case "like_vod":
            return vods(v -> u.likedVods.contains((Integer) v[0]));
        case "like_vod_add":
        case "like_vod_del": {
            int id = Integer.parseInt(p.getOrDefault("vod_id", "0"));
            if (vod(id) == null)
                return fail(0, "Unknown title");
            if (method.endsWith("add"))
                u.likedVods.add(id);
            else
                u.likedVods.remove(id);
            return ok();
        }
        case "vod_ad": {
            List<Object> list = new ArrayList<>();
            for (Object[] v : VODS)
                if ((Boolean) v[8])
                    list.add(m("vod_id", v[0], "banner_img", "banner/" + v[0] + ".jpg"));
            return list;
        }
        case "vod_ad_select": {
            Object[] v = vod(Integer.parseInt(p.getOrDefault("vod_id", "0")));
            if (v == null)
                return fail(0, "Unknown title");
            return m("status", 0, "message", "\"" + v[1] + "\" is not part of your subscription. Order it on the web portal.",
                    "btn_txt", "Order", "btn_url", "http://tv.example/portal/vod/" + v[0]);
        }
        case "pkg_subpkg_vod": {
            List<Object> list = new ArrayList<>();
            for (Object[] c : CATEGORIES) {
                if (!c[2].equals("category"))
                    continue;
                List<Object> subs = new ArrayList<>();
                for (Object[] s : CATEGORIES)
                    if (s[1].equals(c[0]))
                        subs.add(m("subpkg_id", s[0], "name", s[3], "description", s[4]));
                list.add(m("pkg_id", c[0], "name", c[3], "description", c[4], "arr_subpkg", subs));
            }
            return list;
        }
        case "smtpkg_vod": {
            List<Object> list = new ArrayList<>();
            for (Object[] c : CATEGORIES)
                if (c[2].equals("smart_category"))
                    list.add(m("smtpkg_id", c[0], "name", c[3]));
            return list;
        }
        case "pkg_vod_channel":
        case "subpkg_vod_channel":
        case "smtpkg_vod_channel": {
            Integer category = Integer.valueOf(p.getOrDefault(method.substring(0, method.indexOf("_vod")) + "_id", "0"));
            return vods(v -> ((List<?>) v[6]).contains(category));
        }
        case "user_contact": {
            Map<String, Object> r = ok();
            r.putAll(u.contact);
            r.put("f_name", u.firstName);
            r.put("l_name", u.lastName);
            return r;
        }
        case "user_contact_update": {
            String email = p.getOrDefault("email_home", "");
            if (!email.isEmpty() && !email.contains("@"))
                return fail(0, "Please enter a valid e-mail address");
            for (String key : contact("", "", "", "", "", "").keySet())
                if (p.containsKey(key))
                    u.contact.put(key, p.get(key));
            u.firstName = p.getOrDefault("f_name", u.firstName);
            u.lastName = p.getOrDefault("L_name", u.lastName);
            return ok();
        }
        case "user_cc":
            if (u.card == null)
                return m("success", 0, "reason", "No credit card is on file", "response", "No credit card is on file for this account");
            return ok("cc", Collections.singletonList(u.card));
        case "user_cc_update":
            return updateCard(u, session, p);
        case "pkg_live": {
            List<Object> list = new ArrayList<>();
            for (int id : u.packages)
                list.add(m("pkg_id", id));
            return list;
        }
        case "isp_pkg_live": {
            List<Object> list = new ArrayList<>();
            for (Object[] pkg : PACKAGES)
                list.add(m("pkg_id", pkg[0], "name", pkg[1], "description", pkg[2], "price", pkg[3]));
            return list;
        }
        case "isp_pkg_live_channel":
        case "pkg_live_channel": {
            List<Object> list = new ArrayList<>();
            for (Object[] pkg : PACKAGES)
                if (pkg[0].toString().equals(p.get("pkg_id")))
                    for (Object id : (List<?>) pkg[4]) {
                        Object[] ch = channel((Integer) id);
                        list.add(method.startsWith("isp") ? m("channel_id", id) : m("name", ch[2], "b_image", "logo/" + id + ".png", "quality", ch[3]));
                    }
            return list;
        }
        case "order_review": {
            StringBuilder summary = new StringBuilder();
            double amount = 0;
            for (Object[] item : orderItems(p)) {
                summary.append(item[1]).append(String.format(": %.2f<br>", (Double) item[2]));
                amount += (Double) item[2];
            }
            return ok("summery", summary + String.format("Subtotal: %.2f<br>Tax (12%%): %.2f<br>Total: %.2f", amount, amount * 0.12, amount * 1.12));
        }
        case "order_add": {
            if (orderItems(p).isEmpty())
                return fail(0, "Nothing selected");
            orders.add(m("username", u.username, "ch", p.getOrDefault("ch", ""), "pkg_ch", p.getOrDefault("pkg_ch", ""),
                    "amount", p.get("amount"), "tax", p.get("tax"), "status", "unpaid"));
            return fail(0, "The order could not be paid: this account has no paid subscription. The order stays unpaid.");
        }
        case "order_del": {
            StringBuilder removed = new StringBuilder("Removed from your subscription:");
            for (Object[] item : orderItems(p)) {
                (item[0].equals("pkg") ? u.packages : u.channels).remove(item[3]);
                removed.append("<br>").append(item[1]);
            }
            return ok("alert", removed.toString());
        }
        case "email_myepg": {
            StringBuilder body = new StringBuilder("Your channels:\n");
            for (Object[] ch : CHANNELS)
                if (u.subscribed((Integer) ch[0]))
                    body.append(ch[1]).append(' ').append(ch[2]).append('\n');
            mails.add(new Mail(u.username, "My channels", body.toString()));
            return ok();
        }
        default:
            return null;
        }
    }

    private Object pvr(User u, String action, Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        switch (action) {
        case "":
            for (Recording r : u.recordings) {
                Object[] prog = programme(channel(r.channel), r.start);
                list.add(m("channel_id", r.channel, "start_time", r.start, "end_time", r.end, "recording_id", r.id, "recording_type", r.type,
                        "arr_epg", Collections.singletonList(m("name", prog[2], "description", prog[3], "duration", r.end - r.start))));
            }
            return list;
        case "channel":
            for (Object[] ch : CHANNELS) {
                String url = u.subscribed((Integer) ch[0]) ? server.streams.pvrUrl((Integer) ch[0]) : null;
                list.add(m("channel_id", ch[0], "pvr_url", url, "pvr_url2", url));
            }
            return list;
        case "add":
        case "edit": {
            int channel = Integer.parseInt(p.getOrDefault("channel_id", "0"));
            long start = Long.parseLong(p.getOrDefault("start_time", "0"));
            long end = Long.parseLong(p.getOrDefault("end_time", "0"));
            if (channel(channel) == null || !u.subscribed(channel))
                return fail(0, "This channel is not part of your subscription");
            if (end <= start)
                return fail(0, "Invalid recording time");
            if (action.equals("add")) {
                Recording r = new Recording(++nextId, channel, start, end, p.getOrDefault("recording_type", "nPVR"));
                u.recordings.add(r);
                return ok("recording_id", r.id);
            }
            Recording r = recording(u, p);
            if (r == null)
                return fail(0, "No such recording");
            r.channel = channel;
            r.start = start;
            r.end = end;
            r.type = p.getOrDefault("recording_type", r.type);
            return ok();
        }
        case "delete":
            return u.recordings.remove(recording(u, p)) ? ok() : fail(0, "No such recording");
        default:
            return fail(0, "Unknown action");
        }
    }

    private static Recording recording(User u, Map<String, String> p) {
        for (Recording r : u.recordings)
            if (String.valueOf(r.id).equals(p.get("recording_id")))
                return r;
        return null;
    }

    /** cc_num comes as BusinessGlobal.encrypt(first 32 characters of the session id, number): AES/ECB/PKCS5, Base64. */
    private static Object updateCard(User u, Session session, Map<String, String> p) {
        String number;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session.id.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"));
            number = new String(cipher.doFinal(Base64.getDecoder().decode(p.getOrDefault("cc_num", ""))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fail(0, "The card number could not be read");
        }
        String expiry = p.getOrDefault("cc_expiry", "");
        String method = p.getOrDefault("cc_method", "0");
        if (!number.matches("\\d{13,19}"))
            return fail(0, "Invalid card number");
        if (!expiry.matches("(0[1-9]|1[0-2])\\d{2}"))
            return fail(0, "Invalid expiry date");
        if (!method.matches("[123]"))
            return fail(0, "Unknown card type");
        u.card = m("cc_method", Integer.parseInt(method), "cc_num", number, "cc_name", p.getOrDefault("cc_name", ""), "cc_expiry", expiry);
        return ok();
    }

    /** The channels and packages named in ch and pkg_ch: {"ch" or "pkg", name, price, id}. */
    private static List<Object[]> orderItems(Map<String, String> p) {
        List<Object[]> items = new ArrayList<>();
        for (String id : p.getOrDefault("ch", "").split(","))
            for (Object[] ch : CHANNELS)
                if (ch[0].toString().equals(id.trim()))
                    items.add(new Object[] { "ch", ch[2], ch[5], ch[0] });
        for (String id : p.getOrDefault("pkg_ch", "").split(","))
            for (Object[] pkg : PACKAGES)
                if (pkg[0].toString().equals(id.trim()))
                    items.add(new Object[] { "pkg", pkg[1], pkg[3], pkg[0] });
        return items;
    }

    private void sendVerification(User user) {
        String token = UUID.randomUUID().toString();
        verifyTokens.put(token, user.username);
        mails.add(new Mail(user.username, "Verify your account",
                "Welcome " + user.firstName + ", open " + server.baseUrl() + "/verify?token=" + token + " to verify your account."));
    }

    private Map<String, Object> withAppVersion(Map<String, Object> r) {
        if (latestAppVersion > 0)
            r.put("app_version", latestAppVersion);
        return r;
    }

    private interface VodFilter {
        boolean accept(Object[] vod);
    }

    private List<Object> vods(VodFilter filter) {
        List<Object> list = new ArrayList<>();
        for (Object[] v : VODS)
            if (filter.accept(v))
                list.add(vod(v));
        return list;
    }

    private Map<String, Object> vod(Object[] v) {
        Object id = v[0];
        return m("vod_id", id, "name", v[1], "description", v[1] + ": a feature presentation.", "director", "Alex Director", "actors", "Sam Actor, Jo Actress",
                "production_year", v[2], "duration", v[3], "quality", "HD", "rating", v[4], "price", v[5], "expiry", "2099-12-31",
                "url", server.streams.vodUrl((Integer) id), "b_image", "vod/" + id + "_b.jpg", "s_image", "vod/" + id + "_s.jpg",
                "img_1080", images(id, "1080"), "img_720", images(id, "720"));
    }

    private static Map<String, Object> images(Object id, String size) {
        return m("poster", "vod/" + size + "/" + id + "_poster.jpg", "slideshow", "vod/" + size + "/" + id + "_slideshow.jpg",
                "playscreen", "vod/" + size + "/" + id + "_playscreen.jpg");
    }

    private static Object[] vod(int id) {
        for (Object[] v : VODS)
            if ((Integer) v[0] == id)
                return v;
        return null;
    }

    private static Object[] channel(int id) {
        for (Object[] ch : CHANNELS)
            if ((Integer) ch[0] == id)
                return ch;
        return null;
    }

    private static long slot(Object[] channel) {
        return (Integer) channel[0] % 2 == 1 ? 1800 : 3600;
    }

    /** The Programs row of the programme running on the channel at t (epoch seconds). */
    private static Object[] programme(Object[] ch, long t) {
        long slot = slot(ch);
        long start = t - Math.floorMod(t, slot);
        String[] titles = ch[7].toString().split("\\|");
        String name = titles[(int) ((start / slot) % titles.length)];
        int rating = (Integer) ch[4];
        return new Object[] { start / 60 * 100 + (Integer) ch[0], ch[0], name, name + ": a " + ch[6].toString().toLowerCase() + " programme on " + ch[2] + ".",
            start, start + slot, rating >= 18 ? "18+" : "G", rating, ch[6], 0, 0, null };
    }

    private static long dayStart(int days) {
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Builds a zip holding only a plain-text AndroidManifest.xml. A real Android package needs a
     * binary manifest, compiled code and a signature, so Android's installer would refuse this
     * file; only the download itself can be exercised with it.
     */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("upgrade package of the stand-in".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> r = m("success", 1, "reason", "");
        r.putAll(m(kv));
        return r;
    }

    private static Map<String, Object> fail(int code, String reason) {
        return m("success", code, "reason", reason);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }
}
