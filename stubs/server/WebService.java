/*
 * Stand-in for the loyalty scheme's REST web service: the one server that the app's Volley calls,
 * page downloads and image downloads talk to (members, companies and their links, QR codes,
 * purchases, scratch-card prizes and orders, prize draws, What's Hot news, terms/privacy/prize-draw
 * pages and images). The real service cannot be had here.
 *
 * A plain JDK HTTP server on 127.0.0.1 that keeps its state in memory, seeded at start from
 * seed.json beside this file. It serves the paths that coredata/Constants defines (read from that
 * class relative to Constants.webServiceURL; see PATHS) plus the literal ones in the app's code
 * ("Authentication?emailAddress=&password=" and
 * "/Communication/SendEmail/EML_VCH_RDMP/member/{id}/using/RewardVoucherEmail"). Repeated '/' in a
 * path are taken as one. JSON keys are the app's own Constants values. Answers are status 200 (404
 * only for an unknown path or record), JSON in ASCII (other characters as \\uXXXX), because the
 * app re-decodes strings. Mails that the service "sends" (new password, vouchers, postal orders)
 * are kept in memory and printed on standard output. A purchase's scratch card, and a new member's
 * welcome card, are listed CARD_DELAY_MS after the purchase or registration.
 *
 * Start by itself:  java ... server.WebService 8080
 * Start in-process: WebService ws = WebService.start(0); ws.baseURL is "http://127.0.0.1:<port>/api/".
 * start() sets the system property "rehau.webServiceURL" to its base URL when it is not set yet,
 * before it reads Constants (which reads that property once).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavivia.mobile.rehau.coredata.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebService {

    // Member status codes (values.memberStatus) as the app sends them.
    static final int STATUS_PENDING = 4407;
    static final int STATUS_ACTIVE = 3297;
    // Scratch-card status codes the app reads.
    static final int CARD_UNREVEALED = 4465;
    /**
     * A scratch card comes this long after its purchase or registration, as the app expects: it
     * counts the awaited card itself (MainLayout.checkPrizes) and fetches again for it later.
     */
    static final long CARD_DELAY_MS = 3000;

    /**
     * The path of the base URL. It is not "/" because the app puts a '/' after the base URL in
     * two places (AddCompanyFragment, PrizeDetail), and the JDK server turns away every request
     * whose path starts with "//"; under a base path the doubled '/' is taken as one.
     */
    static final String BASE_PATH = "/api/";

    public final int port;
    /** "http://127.0.0.1:port/api/": the value for the app's rehau.webServiceURL. */
    public final String baseURL;

    private final HttpServer http;

    // ---------------------------------------------------------------------------- state
    static class Member {
        int id, emailId, mobileId, status, points;
        String firstName = "", lastName = "", email = "", mobile = "", password = "", card = "";
        String birthday = "", licence = "", rainNumber = "", electricityLicence = "", commsOptIn = "1";
        String created = "";
        boolean placeholder; // made by an invite or by a plumber naming the owner; not yet registered
    }

    static class Company {
        int id, status;
        String name = "", abn = "";
        int drawEntries;
    }

    static class Link {
        int id, memberId, companyId;
        String type = "plumber", status = "pending";
    }

    static class QrCode {
        String code, product;
        int points;
        boolean used;
        int usedBy;
    }

    static class Card {
        int id, scratchCardId, orderId, purchaseId, memberId, companyId, status;
        JSONObject template;
        long issuedAt;
        String qrCode = "", product = "", registered = "", expires = "", redeemBy = "", redemptionCode = "";
        String redeemedTo = "";
    }

    private final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
    private final Map<Integer, Company> companies = new LinkedHashMap<Integer, Company>();
    private final Map<Integer, Link> links = new LinkedHashMap<Integer, Link>();
    private final Map<String, QrCode> qrCodes = new LinkedHashMap<String, QrCode>();
    private final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
    private final List<JSONObject> prizeCatalogue = new ArrayList<JSONObject>();
    private final List<JSONObject> news = new ArrayList<JSONObject>();
    private final Map<String, String> pages = new HashMap<String, String>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<Integer, String[]> memberStatuses = new HashMap<Integer, String[]>();
    private JSONArray tiers = new JSONArray();
    /** Every email and postal order the service "sent", newest last (subject, to, body). */
    private final List<String[]> outbox = new ArrayList<String[]>();

    private int nextMemberId = 1001, nextCompanyId = 501, nextLinkId = 9001, nextContactId = 3001;
    private int nextCardId = 8001, nextPurchaseId = 6001, nextOrderId = 7001;
    private final Random random = new Random(42);

    // ------------------------------------------------------------------- start and stop

    private WebService(HttpServer http) throws IOException {
        this.http = http;
        this.port = http.getAddress().getPort();
        this.baseURL = "http://127.0.0.1:" + port + BASE_PATH;
    }

    public static WebService start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WebService service = new WebService(http);
        if (System.getProperty("rehau.webServiceURL") == null) {
            System.setProperty("rehau.webServiceURL", service.baseURL);
        }
        try {
            service.seed();
        } catch (JSONException e) {
            throw new IOException("bad seed.json: " + e, e);
        }
        http.createContext("/", exchange -> service.handle(exchange));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-service");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return service;
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the seed data alone, as at start. */
    public synchronized void reset() throws IOException {
        for (Map<?, ?> map : Arrays.asList(members, companies, links, qrCodes, cards, pages, images, memberStatuses)) {
            map.clear();
        }
        prizeCatalogue.clear();
        news.clear();
        outbox.clear();
        nextMemberId = 1001; nextCompanyId = 501; nextLinkId = 9001; nextContactId = 3001;
        nextCardId = 8001; nextPurchaseId = 6001; nextOrderId = 7001;
        try {
            seed();
        } catch (JSONException e) {
            throw new IOException("bad seed.json: " + e, e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebService service = start(port);
        System.out.println("web service stand-in at " + service.baseURL
                + " (the app's base URL is the system property rehau.webServiceURL)");
    }

    // --------------------------------------------------------------------------- seed

    private void seed() throws IOException, JSONException {
        InputStream in = WebService.class.getResourceAsStream("seed.json");
        if (in == null) {
            java.io.File f = new java.io.File("stubs/server/seed.json");
            if (!f.exists()) throw new IOException("seed.json not found beside server.WebService");
            in = new java.io.FileInputStream(f);
        }
        JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));

        JSONArray statuses = seed.getJSONArray("memberStatuses");
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject s = statuses.getJSONObject(i);
            memberStatuses.put(s.getInt("id"), new String[] {s.getString("shortCode"), s.getString("value")});
        }
        tiers = seed.getJSONArray("tiers");

        JSONArray imageList = seed.getJSONArray("images");
        for (int i = 0; i < imageList.length(); i++) {
            JSONObject img = imageList.getJSONObject(i);
            images.put(img.getString("name"), png(img.getInt("width"), img.getInt("height"),
                    Integer.parseInt(img.getString("color").substring(1), 16)));
        }
        JSONObject pageList = seed.getJSONObject("pages");
        for (Iterator<String> it = pageList.keys(); it.hasNext();) {
            String name = it.next();
            pages.put(name, pageList.getString(name));
        }
        JSONArray codes = seed.getJSONArray("qrCodes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            QrCode q = new QrCode();
            q.code = c.getString("code");
            q.product = c.getString("product");
            q.points = c.optInt("points", 100);
            q.used = c.optBoolean("used", false);
            qrCodes.put(q.code.toUpperCase(Locale.US), q);
        }
        JSONArray prizes = seed.getJSONArray("prizes");
        for (int i = 0; i < prizes.length(); i++) prizeCatalogue.add(prizes.getJSONObject(i));

        JSONArray items = seed.getJSONArray("whatsHot");
        String today = day(0);
        for (int i = 0; i < items.length(); i++) {
            news.add(newsItem(items.getJSONObject(i), 2001 + i));
        }
        if (today.isEmpty()) throw new IOException("no date");

        JSONArray seedCompanies = seed.getJSONArray("companies");
        for (int i = 0; i < seedCompanies.length(); i++) {
            JSONObject c = seedCompanies.getJSONObject(i);
            Company company = newCompany(c.getString("name"), c.optString("abn", ""), c.optInt("status", STATUS_ACTIVE));
            company.drawEntries = c.optInt("drawEntries", 0);
        }
        JSONArray seedMembers = seed.getJSONArray("members");
        for (int i = 0; i < seedMembers.length(); i++) {
            JSONObject m = seedMembers.getJSONObject(i);
            Member member = newMember(m.getString("firstName"), m.getString("lastName"), m.optString("email", ""),
                    m.optString("mobile", ""), m.getString("password"), m.optInt("status", STATUS_ACTIVE));
            member.points = m.optInt("points", 0);
            member.licence = m.optString("plumbingLicenseNumber", "");
            JSONArray memberLinks = m.optJSONArray("links");
            for (int j = 0; memberLinks != null && j < memberLinks.length(); j++) {
                JSONObject l = memberLinks.getJSONObject(j);
                Company company = companyByName(l.getString("company"));
                if (company != null) newLink(member.id, company.id, l.getString("type"), l.getString("status"));
            }
        }
    }

    // --------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            path = path.replaceAll("/{2,}", "/");
            // the base path is optional: a base URL of "http://127.0.0.1:port/" works too, but
            // then the JDK server turns away the two calls with a doubled '/'
            if (path.regionMatches(true, 0, BASE_PATH, 0, BASE_PATH.length())) path = path.substring(BASE_PATH.length());
            else if (path.startsWith("/")) path = path.substring(1);
            Map<String, String> params = parseQuery(query);
            Object answer;
            synchronized (this) {
                answer = route(method, path, params, body);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            } else if (answer instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) answer);
            } else if (answer instanceof Page) {
                send(ex, 200, "text/html; charset=utf-8", ascii(((Page) answer).html).getBytes(StandardCharsets.US_ASCII));
            } else {
                send(ex, 200, "application/json; charset=utf-8", ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static class Page {
        final String html;
        Page(String html) { this.html = html; }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * The URLs that Constants defines, as paths under its base URL (no base, no leading '/', single
     * '/'), by Constants field name. They are read from the app's Constants class. On a plain JVM
     * that class cannot be initialised (it asks android.os.Environment for a storage path), so
     * the server started by itself uses this copy of the same paths.
     */
    private static final String[][] PATHS = {
        {"webServiceRoot", ""},
        {"webServiceUserURL", "Loyalty/Member/"},
        {"getLoginURL", "Authentication/Check"},
        {"getChangePasswordURL", "Authentication/ChangePassword/#"},
        {"getGeneratedPasswordURL", "Authentication/GeneratePassword/"},
        {"registrationURL", "Registration"},
        {"getMemberDetail", "entityInstance/member/"},
        {"getCompanyDetail", "entityInstance/company/"},
        {"getScratchcardURL", "entityInstance/scratchcard/"},
        {"getValidateEmailURL", "Validate/Email"},
        {"getValidateMobileURL", "Validate/Mobile"},
        {"getValidateABN", "Validate/ABN"},
        {"getMemberCompanies", "Member/Companies/"},
        {"getCompanyMembers", "Company/Members/"},
        {"getPrizes", "Member/Prizes/"},
        {"getPrizeCommonURL", "Order/"},
        {"getValidateQRCodeURL", "QRCode/Validate"},
        {"getPurchaseURL", "Purchase/Member/"},
        {"getInvitesURL", "Invites/To/"},
        {"getInvitesFromURL", "Invites/From/"},
        {"luckyDrawURL", "LuckyDraw/Company/"},
        {"getNextLuckyDrawDate", "LuckyDraw/NextDate"},
        {"getNewsFeed", "NewsFeed"},
        {"getPrizeContent", "content/prize_draw.html"},
        {"downloadURLForTerms", "content/terms.html"},
        {"downloadURLForPrivacy", "content/privacy.html"},
    };

    private static Map<String, String> paths;

    private static synchronized String path(String constant) {
        if (paths == null) {
            Map<String, String> map = new HashMap<String, String>();
            try {
                Class<?> c = Class.forName("com.quavivia.mobile.rehau.coredata.Constants");
                String base = (String) c.getField("webServiceURL").get(null);
                for (String[] p : PATHS) {
                    String url = (String) c.getField(p[0]).get(null);
                    map.put(p[0], rel(url.startsWith(base) ? url.substring(base.length()) : url));
                }
            } catch (Throwable e) {
                map.clear();
                for (String[] p : PATHS) map.put(p[0], p[1]);
            }
            paths = map;
        }
        return paths.get(constant);
    }

    /** A path as the routes compare it: no query, no leading '/', single '/'. */
    private static String rel(String p) {
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        p = p.replaceAll("/{2,}", "/");
        return p.startsWith("/") ? p.substring(1) : p;
    }

    /** The rest of the path after the prefix (case-insensitive), or null. */
    private static String after(String path, String prefix) {
        if (path.length() >= prefix.length() && path.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return path.substring(prefix.length());
        }
        return null;
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private Object route(String method, String path, Map<String, String> q, String body) throws JSONException {
        String rest;
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        boolean put = method.equals("PUT");

        // sign in and passwords
        if (get && (path.equalsIgnoreCase(path("getLoginURL")) || path.equalsIgnoreCase("Authentication"))) {
            return authenticate(q.get("emailAddress"), q.get("password"));
        }
        String change = path("getChangePasswordURL");
        if (post && (rest = after(path, change.substring(0, change.indexOf('#')))) != null) {
            return changePassword(id(rest), new JSONObject(body.isEmpty() ? "{}" : body));
        }
        if (post && (rest = after(path, path("webServiceRoot") + "changePassword.cfm/")) != null) {
            JSONObject r = changePassword(id(rest), new JSONObject(body.isEmpty() ? "{}" : body));
            r.put("passwordUpdated", r.getBoolean("status"));
            return r;
        }
        if (post && (rest = after(path, path("getGeneratedPasswordURL"))) != null) {
            return generatePassword(decode(rest));
        }
        if (post && path.equalsIgnoreCase(path("registrationURL"))) {
            return register(new JSONArray(body));
        }
        if (get && (rest = after(path, path("webServiceUserURL"))) != null) {
            Member m = members.get(id(rest));
            return m == null ? null : memberRecord(m);
        }

        // members
        if ((rest = after(path, path("getMemberDetail"))) != null) {
            if (post && rest.isEmpty()) return createMember(new JSONObject(body));
            String[] parts = rest.split("/");
            Member m = members.get(id(parts[0]));
            if (parts.length == 1) {
                if (get) return m == null ? null : memberRecord(m);
                if (put) return updateMember(m, id(parts[0]), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } else if (m != null && parts.length == 2) {
                boolean email = parts[1].equalsIgnoreCase("Email");
                if (!email && !parts[1].equalsIgnoreCase("Mobile")) return null;
                if (get) return contactRecord(m, email);
                if (put) return updateContact(m, email, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
            return null;
        }

        // companies
        if ((rest = after(path, path("getCompanyDetail"))) != null) {
            if (rest.isEmpty()) {
                if (post) return createCompany(new JSONObject(body));
                if (get && q.containsKey(Constants.abnParameters.replaceAll("[?&=]", ""))) {
                    return companiesByAbn(q.get(Constants.abnParameters.replaceAll("[?&=]", "")));
                }
                return null;
            }
            Company c = companies.get(id(rest));
            if (c == null) return null;
            if (get) return companyRecord(c);
            if (put) return updateCompany(c, new JSONObject(body));
            return null;
        }
        if (put && (rest = after(path, path("getScratchcardURL"))) != null) {
            return updateCard(id(rest), new JSONObject(body));
        }

        // lookups
        if (get && path.equalsIgnoreCase(path("getValidateEmailURL"))) {
            return lookupEmail(q.get(Constants.emailParameters.replaceAll("[?&=]", "")));
        }
        if (get && path.equalsIgnoreCase(path("getValidateMobileURL"))) {
            return lookupMobile(q.get(Constants.mobileParameters.replaceAll("[?&=]", "")));
        }
        if (get && path.equalsIgnoreCase(path("getValidateABN"))) {
            return companiesByAbn(q.get(Constants.abnParameters.replaceAll("[?&=]", "")));
        }
        if (get && (rest = after(path, path("getMemberCompanies"))) != null) {
            return memberCompanies(memberByMobile(decode(rest)));
        }
        if (get && (rest = after(path, path("getCompanyMembers"))) != null) {
            return companyPlumbers(memberByMobile(decode(rest)));
        }

        // prizes
        if (get && (rest = after(path, path("getPrizes"))) != null) {
            return memberPrizes(memberByMobile(decode(rest)));
        }
        if (post && (rest = after(path, path("getPrizeCommonURL"))) != null) {
            String email = rel(Constants.getPrizeByEmail), postal = rel(Constants.getPrizebyPostalAddress);
            if (rest.toLowerCase(Locale.US).endsWith("/" + email.toLowerCase(Locale.US))) {
                return redeemByEmail(id(rest.substring(0, rest.length() - email.length() - 1)), new JSONObject(body));
            }
            if (rest.toLowerCase(Locale.US).endsWith("/" + postal.toLowerCase(Locale.US))) {
                return postalOrder(id(rest.substring(0, rest.length() - postal.length() - 1)), new JSONObject(body));
            }
            return null;
        }
        if (post && (rest = after(path, "Communication/SendEmail/EML_VCH_RDMP/member/")) != null
                && rest.toLowerCase(Locale.US).endsWith("/using/rewardvoucheremail")) {
            return voucherEmail(id(rest.substring(0, rest.indexOf('/'))), new JSONObject(body));
        }
        if (get && path.equalsIgnoreCase(path("getValidateQRCodeURL"))) {
            return validateQr(q.get(Constants.qrValidateParameters.replaceAll("[?&=]", "")));
        }
        if (post && (rest = after(path, path("getPurchaseURL"))) != null) {
            String tail = rel(Constants.getPurchaseRegistration);
            if (!rest.toLowerCase(Locale.US).endsWith("/" + tail.toLowerCase(Locale.US))) return null;
            return purchase(id(rest.substring(0, rest.length() - tail.length() - 1)), new JSONObject(body));
        }

        // invites, prize draw, news
        if (get && (rest = after(path, path("getInvitesURL"))) != null) return invites(id(rest), true);
        if (get && (rest = after(path, path("getInvitesFromURL"))) != null) return invites(id(rest), false);
        if (get && path.equalsIgnoreCase(path("getNextLuckyDrawDate"))) return nextDrawDates();
        if (get && (rest = after(path, path("luckyDrawURL"))) != null) return drawEntries(id(rest));
        if (get && path.equalsIgnoreCase(path("getNewsFeed"))) {
            return newsPage(id(q.containsKey("page") ? q.get("page") : "1"), id(q.containsKey("rp") ? q.get("rp") : "20"));
        }

        // pages and images
        if (get && (rest = after(path, "images/")) != null) return images.get(rest);
        if (get) {
            for (String page : new String[] {"getPrizeContent", "downloadURLForTerms", "downloadURLForPrivacy"}) {
                String url = path(page);
                if (path.equalsIgnoreCase(url)) {
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    String html = pages.get(name);
                    return html == null ? null : new Page(html.replace("{base}", baseURL));
                }
            }
            // a page's own files beside it, e.g. content/css/prize_draw.css
            if ((rest = after(path, "content/")) != null && pages.containsKey(rest)) return new Page(pages.get(rest));
        }
        return null;
    }

    // ------------------------------------------------------------------ members: helpers

    private Member newMember(String first, String last, String email, String mobile, String password, int status) {
        Member m = new Member();
        m.id = nextMemberId++;
        m.emailId = nextContactId++;
        m.mobileId = nextContactId++;
        m.firstName = first;
        m.lastName = last;
        m.email = email == null ? "" : email.trim();
        m.mobile = digits(mobile);
        m.password = password == null ? "" : password;
        m.status = status;
        m.card = String.format(Locale.US, "70%08d", m.id);
        m.created = day(0);
        members.put(m.id, m);
        return m;
    }

    private Company newCompany(String name, String abn, int status) {
        Company c = new Company();
        c.id = nextCompanyId++;
        c.name = name == null ? "" : name;
        c.abn = abn == null ? "" : abn;
        c.status = status;
        companies.put(c.id, c);
        return c;
    }

    private Link newLink(int memberId, int companyId, String type, String status) {
        Link l = new Link();
        l.id = nextLinkId++;
        l.memberId = memberId;
        l.companyId = companyId;
        l.type = type.toLowerCase(Locale.US);
        l.status = status.toLowerCase(Locale.US);
        links.put(l.id, l);
        return l;
    }

    private Member memberByMobile(String mobile) {
        String d = digits(mobile);
        if (d.isEmpty()) return null;
        for (Member m : members.values()) if (m.mobile.equals(d)) return m;
        return null;
    }

    private Member memberByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        for (Member m : members.values()) if (m.email.equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    private Company companyByName(String name) {
        for (Company c : companies.values()) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    private Company companyByAbn(String abn) {
        String d = digits(abn);
        if (d.isEmpty()) return null;
        for (Company c : companies.values()) if (digits(c.abn).equals(d)) return c;
        return null;
    }

    private List<Link> linksOf(Member m) {
        List<Link> list = new ArrayList<Link>();
        if (m != null) for (Link l : links.values()) if (l.memberId == m.id) list.add(l);
        return list;
    }

    private Link link(int memberId, int companyId) {
        for (Link l : links.values()) if (l.memberId == memberId && l.companyId == companyId) return l;
        return null;
    }

    /** The company that a member runs: the first principal link that is active, else pending. */
    private Company principalCompany(Member m) {
        for (String status : new String[] {"active", "pending"}) {
            for (Link l : linksOf(m)) {
                if (l.type.equals("principal") && l.status.equals(status)) return companies.get(l.companyId);
            }
        }
        return null;
    }

    private Member principalOf(Company c) {
        Member pending = null;
        for (Link l : links.values()) {
            if (l.companyId == c.id && l.type.equals("principal")) {
                if (l.status.equals("active")) return members.get(l.memberId);
                if (l.status.equals("pending") && pending == null) pending = members.get(l.memberId);
            }
        }
        return pending;
    }

    private String[] status(int code) {
        String[] s = memberStatuses.get(code);
        return s != null ? s : new String[] {"P", "Pending"};
    }

    // ----------------------------------------------------------------- sign-in, passwords

    private Member byIdentifier(String id) {
        if (id == null) return null;
        String s = id.replace(" ", "");
        Member m = memberByEmail(s);
        if (m == null && !s.isEmpty()) {
            for (Member x : members.values()) if (x.card.equals(s)) m = x;
        }
        if (m == null && s.matches("[0-9+()\\-]+")) m = memberByMobile(s);
        return m;
    }

    private JSONObject authenticate(String identifier, String password) throws JSONException {
        Member m = byIdentifier(identifier);
        JSONObject r = new JSONObject();
        if (m == null || m.placeholder || password == null || !m.password.equals(password)) {
            r.put("status", "Failure");
            r.put("message", "The email address or password is incorrect");
            return r;
        }
        r.put("status", "Success");
        JSONObject member = new JSONObject();
        member.put(Constants.dataJSONUserID, m.id);
        member.put(Constants.dataJSONemailAddress, m.email);
        member.put(Constants.dataJSONEmails, new JSONArray().put(new JSONObject().put("id", m.emailId).put(Constants.dataJSONEmailsValue, m.email)));
        if (!m.mobile.isEmpty()) {
            member.put(Constants.dataJSONMemberMobile, new JSONArray().put(new JSONObject().put("id", m.mobileId).put(Constants.dataJSONEmailsValue, m.mobile)));
        }
        member.put(Constants.dataJSONMemberCard, m.card);
        member.put(Constants.dataJSONcultureID, 1);
        member.put(Constants.dataJSONcultureCode, "en-AU");
        member.put(Constants.dataJSONfirstName, m.firstName);
        member.put(Constants.dataJSONlastName, m.lastName);
        member.put(Constants.dataJSONbirthday, m.birthday);
        member.put(Constants.dataJSONcommsOptIn, "1".equals(m.commsOptIn));
        r.put("member", member);
        r.put("memberStatus", new JSONObject().put("memberStatusValue", status(m.status)[1]).put("memberStatusShortCode", status(m.status)[0]));
        Company c = principalCompany(m);
        JSONObject company = new JSONObject();
        company.put("id", c == null ? 0 : c.id);
        company.put("name", c == null ? "" : c.name);
        company.put("australianBusinessNumber", c == null ? "" : c.abn);
        company.put("prizeDate", nextDrawDate());
        company.put("prizeDraws", c == null ? 0 : c.drawEntries);
        r.put("company", company);
        r.put("balance", balance(m));
        r.put("tier", tier(m));
        return r;
    }

    private JSONObject changePassword(int memberId, JSONObject body) throws JSONException {
        Member m = members.get(memberId);
        String password = ci(body, "newPassword") == null ? "" : String.valueOf(ci(body, "newPassword")).trim();
        boolean ok = m != null && !password.isEmpty();
        if (ok) m.password = password;
        return new JSONObject().put("status", ok);
    }

    private JSONObject generatePassword(String email) throws JSONException {
        Member m = memberByEmail(email);
        boolean ok = m != null && !m.placeholder;
        if (ok) {
            StringBuilder p = new StringBuilder();
            String chars = "abcdefghjkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 8; i++) p.append(chars.charAt(random.nextInt(chars.length())));
            m.password = p.toString();
            mail("Your new password", m.email, "Your new password is " + m.password);
        }
        return new JSONObject().put("status", ok);
    }

    private void mail(String subject, String to, String text) {
        outbox.add(new String[] {subject, to, text});
        System.out.println("[web service] mail to " + to + ": " + subject + " / " + text);
    }

    // ------------------------------------------------------------------- balance and tier

    private JSONObject balance(Member m) throws JSONException {
        return new JSONObject().put(Constants.dataJSONbalanceAward, m.points).put(Constants.dataJSONbalanceStatus, m.points);
    }

    private JSONObject tier(Member m) throws JSONException {
        int index = 0;
        for (int i = 0; i < tiers.length(); i++) {
            if (m.points >= tiers.getJSONObject(i).getInt("min")) index = i;
        }
        JSONObject t = tiers.getJSONObject(index);
        JSONObject next = tiers.getJSONObject(Math.min(index + 1, tiers.length() - 1));
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        return new JSONObject()
                .put(Constants.dataJSONtierID, t.getInt("id"))
                .put(Constants.dataJSONtierName, t.getString("name"))
                .put(Constants.dataJSONnextTierID, next.getInt("id"))
                .put(Constants.dataJSONnextTierName, next.getString("name"))
                .put(Constants.dataJSONtierStart, year + "-01-01T00:00:00")
                .put(Constants.dataJSONtierEnd, year + "-12-31T00:00:00")
                .put(Constants.dataJSONminThreshold, t.getInt("min"))
                .put(Constants.dataJSONmaxThreshold, t.getInt("max"));
    }

    // ----------------------------------------------------------------------- registration

    /** Errors found while reading one registration; nothing is stored when there are any. */
    private JSONArray register(JSONArray request) throws JSONException {
        JSONObject companyObject = request.getJSONObject(0);
        JSONObject companyValues = ciObj(companyObject, Constants.regKeyValues);
        String companyName = str(companyValues, Constants.regKeyCompanyName);
        String abn = str(companyValues, Constants.regKeyCompanyABN);
        JSONArray related = ciArr(companyObject, Constants.regKeyRelated);

        // the registering member (first), and in plumber mode the owner named by the plumber
        JSONObject self = related.getJSONObject(0);
        JSONObject owner = related.length() > 1 ? related.getJSONObject(1) : null;
        boolean principalMode = Constants.regKeyPrincipal.equalsIgnoreCase(relationshipType(self));

        List<String> companyErrors = new ArrayList<String>();
        List<String> selfErrors = new ArrayList<String>();
        List<String> ownerErrors = new ArrayList<String>();

        JSONObject sv = ciObj(self, Constants.regKeyValues);
        String first = str(sv, Constants.regKeyMemberFirstName), last = str(sv, Constants.regKeyMemberLastName);
        String password = str(sv, Constants.regKeyMemberPassword);
        String email = contact(self, Constants.regKeyEmail), mobile = digits(contact(self, Constants.regKeyMobile));
        if (first.isEmpty() || last.isEmpty()) selfErrors.add("Please enter your first and last name");
        if (password.isEmpty()) selfErrors.add("Please enter a password");
        if (mobile.isEmpty()) selfErrors.add("Please enter your mobile number");

        // an invited or owner-named member who has not registered yet is taken over
        Member existing = memberByMobile(mobile);
        Member takeover = null;
        if (existing != null) {
            if (claimable(existing)) takeover = existing;
            else selfErrors.add("The mobile number " + existing.mobile + " is already registered");
        }
        Member byEmail = memberByEmail(email);
        if (byEmail != null && byEmail != takeover) selfErrors.add("The email address " + email + " is already registered");

        Company ownerCompany = null; // plumber mode: the company of a known owner
        String ownerFirst = "", ownerLast = "", ownerMobile = "";
        if (principalMode) {
            if (companyName.isEmpty()) companyErrors.add("Please enter the company name");
            if (digits(abn).length() != 11) companyErrors.add("Please enter an ABN of 11 digits");
            else if (companyByAbn(abn) != null) companyErrors.add("The ABN " + digits(abn) + " is already registered");
        } else if (owner != null) {
            JSONObject ov = ciObj(owner, Constants.regKeyValues);
            ownerFirst = str(ov, Constants.regKeyMemberFirstName);
            ownerLast = str(ov, Constants.regKeyMemberLastName);
            ownerMobile = digits(contact(owner, Constants.regKeyMobile));
            Member known = memberByMobile(ownerMobile);
            if (ownerMobile.isEmpty()) ownerErrors.add("Please enter the mobile number of the company owner");
            else if (ownerMobile.equals(mobile)) ownerErrors.add("The owner's mobile number must differ from yours");
            else if (known != null) {
                ownerCompany = principalCompany(known);
                if (ownerCompany == null) ownerErrors.add("The mobile number " + ownerMobile + " does not belong to a company owner");
            } else if (companyName.isEmpty()) companyErrors.add("Please enter the company name");
        }

        boolean ok = companyErrors.isEmpty() && selfErrors.isEmpty() && ownerErrors.isEmpty();
        Company company = null;
        Member member = null, ownerMember = null;
        if (ok) {
            int selfStatus = num(ci(sv, Constants.regKeyMemberStatus), STATUS_PENDING);
            if (takeover != null) {
                member = takeover;
                member.firstName = first;
                member.lastName = last;
                member.password = password;
                member.email = email;
                member.status = selfStatus;
                member.placeholder = false;
            } else {
                member = newMember(first, last, email, mobile, password, selfStatus);
            }
            String linkStatus = relationshipStatus(self);
            if (principalMode) {
                // a placeholder owner keeps the company the plumber named, now with its ABN
                Company named = principalCompany(member);
                if (named != null && named.abn.isEmpty()) {
                    company = named;
                    company.name = companyName;
                    company.abn = abn;
                    company.status = num(ci(companyValues, Constants.regKeyCompanyStatus), company.status);
                } else {
                    company = newCompany(companyName, abn, num(ci(companyValues, Constants.regKeyCompanyStatus), STATUS_ACTIVE));
                }
                Link l = link(member.id, company.id);
                if (l == null) l = newLink(member.id, company.id, "principal", "active");
                l.type = "principal";
                l.status = "active";
            } else {
                if (ownerCompany != null) {
                    company = ownerCompany;
                } else {
                    company = newCompany(companyName, "", num(ci(companyValues, Constants.regKeyCompanyStatus), STATUS_PENDING));
                    if (owner != null) {
                        JSONObject ov = ciObj(owner, Constants.regKeyValues);
                        ownerMember = newMember(ownerFirst, ownerLast, contact(owner, Constants.regKeyEmail), ownerMobile,
                                str(ov, Constants.regKeyMemberPassword), num(ci(ov, Constants.regKeyMemberStatus), STATUS_PENDING));
                        ownerMember.placeholder = true;
                        String ownerStatus = relationshipStatus(owner);
                        newLink(ownerMember.id, company.id, "principal", ownerStatus.isEmpty() ? "pending" : ownerStatus);
                    }
                }
                Link l = link(member.id, company.id);
                if (l == null) l = newLink(member.id, company.id, "plumber", "pending");
                l.status = linkStatus.isEmpty() ? "pending" : linkStatus;
            }
            // the catalogue's welcome prize, which the app counts on registration
            for (JSONObject prize : prizeCatalogue) {
                if (prize.optBoolean("welcome")) issueCard(member, company, prize);
            }
        }

        JSONArray results = new JSONArray();
        results.put(result("company", company == null ? 0 : company.id, companyErrors));
        results.put(result("member", member == null ? 0 : member.id, selfErrors));
        if (owner != null) {
            results.put(result("member", ownerMember != null ? ownerMember.id
                    : ownerCompany != null && principalOf(ownerCompany) != null ? principalOf(ownerCompany).id : 0, ownerErrors));
        }
        return new JSONArray().put(new JSONObject().put("ValidationResults", results));
    }

    private static JSONObject result(String entity, int id, List<String> errors) throws JSONException {
        JSONArray list = new JSONArray();
        for (String e : errors) list.put(new JSONObject().put("Message", e).put("TreatAsWarning", false));
        return new JSONObject()
                .put("Status", errors.isEmpty() ? "OK" : "Error")
                .put("EntityDefinitionName", entity)
                .put("InstanceId", id)
                .put("ValidationError", new JSONObject().put("IsValid", errors.isEmpty()).put("HasWarnings", false).put("Errors", list));
    }

    private boolean claimable(Member m) {
        if (!"P".equalsIgnoreCase(status(m.status)[0]) || !m.placeholder) return false;
        for (Link l : linksOf(m)) {
            if (l.type.equals("principal") || l.status.equalsIgnoreCase(Constants.relationshipInvited)) return true;
        }
        return false;
    }

    private static String relationshipType(JSONObject memberObject) throws JSONException {
        JSONArray r = ciArr(memberObject, Constants.regKeyRelationships);
        return r == null || r.length() == 0 ? "" : str(r.getJSONObject(0), Constants.regKeyType);
    }

    private static String relationshipStatus(JSONObject memberObject) throws JSONException {
        JSONArray r = ciArr(memberObject, Constants.regKeyRelationships);
        return r == null || r.length() == 0 ? "" : str(r.getJSONObject(0), Constants.regKeyCompanyStatus).toLowerCase(Locale.US);
    }

    /** The value of the related instance (email or mobile) whose definition is the given name. */
    private static String contact(JSONObject memberObject, String definition) throws JSONException {
        JSONArray related = ciArr(memberObject, Constants.regKeyRelated);
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject o = related.getJSONObject(i);
            if (definition.equalsIgnoreCase(str(o, Constants.regKeyDefinition))) {
                return str(ciObj(o, Constants.regKeyValues), Constants.regKeyValue);
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- member records

    private JSONObject memberRecord(Member m) throws JSONException {
        String base = path("getMemberDetail") + m.id;
        JSONObject values = new JSONObject();
        values.put(Constants.dataJSONUserID, m.id);
        values.put(Constants.dataJSONMemberCard, m.card);
        values.put(Constants.dataJSONfirstName, m.firstName);
        values.put(Constants.dataJSONlastName, m.lastName);
        values.put(Constants.dataJSONbirthday, m.birthday);
        values.put(Constants.dataJSONRehauCommunicationOptOut, m.commsOptIn);
        values.put(Constants.regKeyMemberStatus, m.status);
        values.put(Constants.dataJSONMemberStatus, m.status);
        values.put("memberStatusValue", status(m.status)[1]);
        values.put("memberStatusShortCode", status(m.status)[0]);
        values.put(Constants.dataJSONMemberStatusValue, status(m.status)[1]);
        values.put(Constants.dataJSONMemberStatusShort, status(m.status)[0]);
        values.put(Constants.dataJSONPlumbingLicenseNumber, m.licence);
        values.put(Constants.dataJSONRainMemberNumber, m.rainNumber);
        values.put(Constants.dataJSONElectricityLicenceNumber, m.electricityLicence);
        values.put("registrationDate", m.created);

        JSONArray relationships = new JSONArray();
        relationships.put(contactRelationship("Email", base + "/Email"));
        relationships.put(contactRelationship("Mobile", base + "/Mobile"));
        for (Link l : linksOf(m)) {
            relationships.put(new JSONObject()
                    .put("id", l.id)
                    .put("name", "Company")
                    .put("type", l.type)
                    .put("status", l.status)
                    .put("entityInstanceId", l.companyId)
                    .put("links", new JSONArray()
                            .put(new JSONObject().put("rel", "self").put("uri", base))
                            .put(new JSONObject().put("rel", "instance").put("uri", path("getCompanyDetail") + l.companyId))));
        }
        return new JSONObject()
                .put("id", m.id)
                .put("entityDefinitionName", "member")
                .put(Constants.regKeyValues, values)
                .put("relationships", relationships)
                .put("balance", balance(m))
                .put("tier", tier(m));
    }

    private static JSONObject contactRelationship(String name, String uri) throws JSONException {
        return new JSONObject().put("name", name).put("links", new JSONArray()
                .put(new JSONObject().put("rel", "self").put("uri", uri))
                .put(new JSONObject().put("rel", "instance").put("uri", uri)));
    }

    private JSONObject contactRecord(Member m, boolean email) throws JSONException {
        int id = email ? m.emailId : m.mobileId;
        JSONObject values = new JSONObject()
                .put("id", id)
                .put(Constants.regKeyValue, email ? m.email : m.mobile)
                .put(Constants.regKeyType, email ? Constants.regKeyEmailTypeValue : Constants.regKeyMobileTypeValue)
                .put(Constants.regKeyValidFlag, 1)
                .put(Constants.regKeyPrimary, 1)
                .put(Constants.regKeyAllow, 1);
        JSONObject item = new JSONObject()
                .put("id", id)
                .put("entityDefinitionName", email ? "email" : "mobile")
                .put("values", values);
        return new JSONObject().put("items", new JSONArray().put(item)).put(Constants.regKeyTotalCount, 1);
    }

    private JSONObject updateContact(Member m, boolean email, JSONObject body) throws JSONException {
        JSONObject values = ciObj(body, Constants.regKeyValues);
        Object v = values == null ? null
                : ci(values, email ? Constants.dataJSONEmailsValue : Constants.dataJSONMemberMobileProfile);
        if (v == null && values != null) v = ci(values, Constants.regKeyValue);
        String value = v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        List<String> errors = new ArrayList<String>();
        if (email) {
            Member other = memberByEmail(value);
            if (value.isEmpty()) errors.add("Please enter an email address");
            else if (other != null && other != m) errors.add("The email address " + value + " is already registered");
            else m.email = value;
        } else {
            Member other = memberByMobile(value);
            if (digits(value).isEmpty()) errors.add("Please enter a mobile number");
            else if (other != null && other != m) errors.add("The mobile number " + digits(value) + " is already registered");
            else m.mobile = digits(value);
        }
        return ok(errors);
    }

    /** The usual answer to a change: status and validationError (isValid, hasWarnings, errors). */
    private static JSONObject ok(List<String> errors) throws JSONException {
        JSONArray list = new JSONArray();
        for (String e : errors) list.put(new JSONObject().put("message", e).put("treatAsWarning", true));
        JSONObject r = new JSONObject().put("status", errors.isEmpty() ? "OK" : "Error");
        if (!"status".equals(Constants.dataJSONMemberCompanyStatus)) {
            r.put(Constants.dataJSONMemberCompanyStatus, errors.isEmpty() ? Constants.dataJSONMemberCompanyOk : "Error");
        }
        return r.put("validationError", new JSONObject()
                .put("isValid", errors.isEmpty()).put("hasWarnings", !errors.isEmpty()).put("errors", list));
    }

    /** Member PUT: the values it carries and the company links in its relationships. */
    private JSONObject updateMember(Member byPath, int pathId, JSONObject body) throws JSONException {
        // the path names the member, as for every other record
        Member m = byPath;
        List<String> errors = new ArrayList<String>();
        if (m == null) {
            errors.add("Unknown member");
            return ok(errors);
        }
        JSONObject values = ciObj(body, Constants.dataJSONValues);
        if (values != null) {
            Object status = ci(values, Constants.dataJSONMemberStatus);
            if (status != null && num(status, 0) > 0) m.status = num(status, m.status);
            Object v;
            if ((v = ci(values, Constants.dataJSONRehauCommunicationOptOut)) != null) m.commsOptIn = String.valueOf(v);
            if ((v = ci(values, Constants.dataJSONPlumbingLicenseNumber)) != null) m.licence = String.valueOf(v);
            if ((v = ci(values, Constants.dataJSONRainMemberNumber)) != null) m.rainNumber = String.valueOf(v);
            if ((v = ci(values, Constants.dataJSONElectricityLicenceNumber)) != null) m.electricityLicence = String.valueOf(v);
        }
        JSONArray relationships = ciArr(body, Constants.regKeyRelationships);
        for (int i = 0; relationships != null && i < relationships.length(); i++) {
            JSONObject r = relationships.getJSONObject(i);
            int companyId = num(ci(r, Constants.userInstanceID), 0);
            Link l = links.get(num(ci(r, Constants.regKeyId), 0));
            if (l == null || l.memberId != m.id) l = link(m.id, companyId);
            if (l == null) {
                if (!companies.containsKey(companyId)) {
                    errors.add("Unknown company " + companyId);
                    continue;
                }
                l = newLink(m.id, companyId, str(r, Constants.regKeyType).isEmpty() ? "plumber" : str(r, Constants.regKeyType), "pending");
            }
            String type = str(r, Constants.regKeyType);
            if (!type.isEmpty()) l.type = type.toLowerCase(Locale.US);
            String status = str(r, Constants.regKeyCompanyStatus);
            if (!status.isEmpty()) l.status = status.toLowerCase(Locale.US);
        }
        return ok(errors);
    }

    /** Member POST: a new member (an invited plumber) with its mobile and email. */
    private JSONObject createMember(JSONObject body) throws JSONException {
        JSONObject values = ciObj(body, "values");
        String email = "", mobile = "";
        JSONArray related = ciArr(body, "relatedInstances");
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject o = related.getJSONObject(i);
            String def = str(o, "entityDefinitionName");
            if (def.equalsIgnoreCase("email")) email = str(ciObj(o, "values"), "value");
            if (def.equalsIgnoreCase("mobile")) mobile = str(ciObj(o, "values"), "value");
        }
        List<String> errors = new ArrayList<String>();
        if (memberByMobile(mobile) != null) errors.add("The mobile number " + digits(mobile) + " is already registered");
        if (memberByEmail(email) != null) errors.add("The email address " + email + " is already registered");
        if (!errors.isEmpty()) return ok(errors);
        Member m = newMember(str(values, "firstName"), str(values, "lastName"), email, mobile,
                str(values, "password"), num(ci(values, "memberStatus"), STATUS_PENDING));
        m.placeholder = true;
        return ok(errors).put("instanceId", m.id).put("entityDefinitionName", "member");
    }

    // ------------------------------------------------------------------------ companies

    private JSONObject companyRecord(Company c) throws JSONException {
        JSONArray relationships = new JSONArray();
        for (Link l : links.values()) {
            if (l.companyId != c.id) continue;
            relationships.put(new JSONObject()
                    .put("id", l.id)
                    .put("name", "member")
                    .put("type", l.type)
                    .put("status", l.status)
                    .put("entityInstanceId", l.memberId)
                    .put("links", new JSONArray()
                            .put(new JSONObject().put("rel", "self").put("uri", path("getCompanyDetail") + c.id))
                            .put(new JSONObject().put("rel", "instance").put("uri", path("getMemberDetail") + l.memberId))));
        }
        return new JSONObject()
                .put("id", c.id)
                .put("entityDefinitionName", "company")
                .put("values", new JSONObject()
                        .put("id", c.id)
                        .put("name", c.name)
                        .put("australianBusinessNumber", c.abn)
                        .put("status", c.status))
                .put("relationships", relationships);
    }

    private JSONArray companiesByAbn(String abn) throws JSONException {
        JSONArray list = new JSONArray();
        Company c = companyByAbn(abn);
        if (c != null) list.put(companyRecord(c));
        return list;
    }

    /** Company POST: a new company, alone or with a new principal (a pending member). */
    private JSONObject createCompany(JSONObject body) throws JSONException {
        JSONObject values = ciObj(body, "values");
        String name = str(values, "name"), abn = str(values, "australianBusinessNumber");
        List<String> errors = new ArrayList<String>();
        if (name.isEmpty()) errors.add("Please enter the company name");
        if (!abn.isEmpty() && companyByAbn(abn) != null) errors.add("The ABN " + digits(abn) + " is already registered");
        JSONArray related = ciArr(body, "relatedInstances");
        List<Object[]> principals = new ArrayList<Object[]>();
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject o = related.getJSONObject(i);
            if (!str(o, "entityDefinitionName").equalsIgnoreCase("member")) continue;
            String mobile = "", email = "";
            JSONArray inner = ciArr(o, "relatedInstances");
            for (int j = 0; inner != null && j < inner.length(); j++) {
                JSONObject x = inner.getJSONObject(j);
                if (str(x, "entityDefinitionName").equalsIgnoreCase("mobile")) mobile = str(ciObj(x, "values"), "value");
                if (str(x, "entityDefinitionName").equalsIgnoreCase("email")) email = str(ciObj(x, "values"), "value");
            }
            if (memberByMobile(mobile) != null) errors.add("The mobile number " + digits(mobile) + " is already registered");
            JSONArray rel = ciArr(o, "relationships");
            JSONObject r = rel == null || rel.length() == 0 ? new JSONObject() : rel.getJSONObject(0);
            principals.add(new Object[] {ciObj(o, "values"), mobile, email, str(r, "type"), str(r, "status")});
        }
        if (!errors.isEmpty()) return ok(errors);
        Company c = newCompany(name, abn, num(ci(values, "status"), STATUS_PENDING));
        for (Object[] p : principals) {
            JSONObject mv = (JSONObject) p[0];
            Member m = newMember(str(mv, "firstName"), str(mv, "lastName"), (String) p[2], (String) p[1],
                    str(mv, "password"), num(ci(mv, "memberStatus"), STATUS_PENDING));
            m.placeholder = true;
            String type = ((String) p[3]).isEmpty() ? "principal" : (String) p[3];
            newLink(m.id, c.id, type, ((String) p[4]).isEmpty() ? "pending" : (String) p[4]);
        }
        return ok(errors).put("instanceId", c.id).put("entityDefinitionName", "company");
    }

    /** Company PUT: its values and the member links in its relationships. */
    private JSONObject updateCompany(Company c, JSONObject body) throws JSONException {
        List<String> errors = new ArrayList<String>();
        JSONObject values = ciObj(body, "values");
        if (values != null) {
            if (!str(values, "name").isEmpty()) c.name = str(values, "name");
            if (ci(values, "status") != null) c.status = num(ci(values, "status"), c.status);
            String abn = str(values, "australianBusinessNumber");
            if (!abn.isEmpty() && !digits(abn).equals(digits(c.abn))) {
                if (companyByAbn(abn) != null) errors.add("The ABN " + digits(abn) + " is already registered");
                else c.abn = abn;
            }
        }
        JSONArray relationships = ciArr(body, Constants.regKeyRelationships);
        for (int i = 0; relationships != null && i < relationships.length(); i++) {
            JSONObject r = relationships.getJSONObject(i);
            int memberId = num(ci(r, Constants.userInstanceID), 0);
            Link l = links.get(num(ci(r, "id"), 0));
            if (l == null || l.companyId != c.id) l = link(memberId, c.id);
            if (l == null) {
                if (!members.containsKey(memberId)) {
                    errors.add("Unknown member " + memberId);
                    continue;
                }
                l = newLink(memberId, c.id, str(r, "type").isEmpty() ? "plumber" : str(r, "type"), "pending");
            }
            if (!str(r, "type").isEmpty()) l.type = str(r, "type").toLowerCase(Locale.US);
            if (!str(r, "status").isEmpty()) l.status = str(r, "status").toLowerCase(Locale.US);
        }
        return ok(errors);
    }

    /** One link as a list item: the member's and the company's fields together. */
    private JSONObject linkItem(Link l) throws JSONException {
        Member m = members.get(l.memberId);
        Company c = companies.get(l.companyId);
        Member p = c == null ? null : principalOf(c);
        JSONObject o = new JSONObject();
        o.put("id", l.id);
        o.put(Constants.dataJSONMemberId, m.id);
        o.put("memberId", m.id);
        o.put("firstName", m.firstName);
        o.put("lastName", m.lastName);
        o.put("mobile", m.mobile);
        o.put("email", m.email);
        o.put(Constants.dataJSONMemberStatusId, m.status);
        o.put("memberStatusShortValue", status(m.status)[0]);
        o.put("memberStatusValue", status(m.status)[1]);
        o.put(Constants.dataJSONCompanyID, l.companyId);
        o.put(Constants.dataJSONName, c == null ? "" : c.name);
        o.put("name", c == null ? "" : c.name);
        o.put("australianBusinessNumber", c == null ? "" : c.abn);
        o.put(Constants.dataJSONAssociationStatus, l.status);
        o.put(Constants.dataJSONAssociationType, l.type);
        o.put("associationStatus", l.status);
        o.put("associationType", l.type);
        o.put(Constants.dataJSONPrincipalFirstName, p == null ? "" : p.firstName);
        o.put(Constants.dataJSONPrincipalLastName, p == null ? "" : p.lastName);
        o.put(Constants.dataJSONPrincipalMobile, p == null ? "" : p.mobile);
        return o;
    }

    private JSONObject itemList(List<JSONObject> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject o : items) list.put(o);
        JSONObject r = new JSONObject().put(Constants.dataJSONUserItems, list).put(Constants.regKeyTotalCount, items.size());
        if (!r.has("items")) r.put("items", list);
        return r;
    }

    /** The companies of the member with this mobile (every link, whatever its status). */
    private JSONObject memberCompanies(Member m) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Link l : linksOf(m)) items.add(linkItem(l));
        return itemList(items);
    }

    /** The plumbers of the companies that the member with this mobile runs. */
    private JSONObject companyPlumbers(Member m) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Link own : linksOf(m)) {
            if (!own.type.equals("principal") || own.status.equals("rejected") || own.status.equals("disassociated")) continue;
            for (Link l : links.values()) {
                if (l.companyId == own.companyId && l.type.equals("plumber")) items.add(linkItem(l));
            }
        }
        return itemList(items);
    }

    /**
     * Invites come from links waiting for an answer: a plumber's "pending" request goes from the
     * plumber to the company's principal, a principal's "invited" link goes from the principal to
     * the plumber. toMember: invites that the member receives, else the ones the member sent.
     */
    private JSONObject invites(int memberId, boolean toMember) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Link l : links.values()) {
            if (!l.type.equals("plumber")) continue;
            Company c = companies.get(l.companyId);
            Member plumber = members.get(l.memberId);
            Member principal = c == null ? null : principalOf(c);
            if (principal == null || plumber == null) continue;
            Member from, to;
            if (l.status.equalsIgnoreCase(Constants.relationshipPending)) {
                from = plumber;
                to = principal;
            } else if (l.status.equalsIgnoreCase(Constants.relationshipInvited)) {
                from = principal;
                to = plumber;
            } else {
                continue;
            }
            if ((toMember ? to : from).id != memberId) continue;
            boolean fromPlumber = from == plumber;
            JSONObject o = new JSONObject();
            o.put("id", l.id);
            o.put(Constants.dataJSONInviteFromMemberID, from.id);
            o.put(Constants.dataJSONInviteFromFirstName, from.firstName);
            o.put(Constants.dataJSONInviteFromLastName, from.lastName);
            o.put(Constants.dataJSONInviteFromEmail, from.email);
            o.put(Constants.dataJSONInviteFromMobile, from.mobile);
            o.put(Constants.dataJSONInviteFromCompanyId, c.id);
            o.put(Constants.dataJSONInviteFromCompanyName, c.name);
            o.put(Constants.dataJSONInviteFromAssociationStatus, l.status);
            o.put(Constants.dataJSONInviteFromAssociationType, fromPlumber ? "plumber" : "principal");
            o.put(Constants.dataJSONInviteFromMemberStatusId, from.status);
            o.put(Constants.dataJSONInviteFromMemberStatusShortCode, status(from.status)[0]);
            o.put(Constants.dataJSONInviteFromMemberStatusValue, status(from.status)[1]);
            o.put(Constants.dataJSONInviteToMemberId, to.id);
            o.put(Constants.dataJSONInviteToFirstName, to.firstName);
            o.put(Constants.dataJSONInviteToLastName, to.lastName);
            o.put(Constants.dataJSONInviteToMobile, to.mobile);
            o.put(Constants.dataJSONInviteToCompanyId, c.id);
            o.put(Constants.dataJSONInviteToCompanyName, c.name);
            o.put(Constants.dataJSONInviteToAssociationStatus, l.status);
            o.put(Constants.dataJSONInviteToAssociationType, fromPlumber ? "principal" : "plumber");
            o.put(Constants.dataJSONInviteToMemberStatusId, to.status);
            o.put(Constants.dataJSONInviteToMemberStatusShortCode, status(to.status)[0]);
            o.put(Constants.dataJSONInviteToMemberStatusValue, status(to.status)[1]);
            items.add(o);
        }
        return itemList(items);
    }

    // ------------------------------------------------------------------- lookups

    private JSONArray lookupEmail(String email) throws JSONException {
        JSONArray list = new JSONArray();
        Member m = memberByEmail(email);
        if (m != null && !m.placeholder) list.put(contactRecord(m, true).getJSONArray("items").get(0));
        return list;
    }

    private JSONArray lookupMobile(String mobile) throws JSONException {
        JSONArray list = new JSONArray();
        Member m = memberByMobile(mobile);
        if (m != null) list.put(contactRecord(m, false).getJSONArray("items").get(0));
        return list;
    }

    // -------------------------------------------------------------- QR codes and prizes

    private JSONArray validateQr(String code) throws JSONException {
        JSONArray list = new JSONArray();
        QrCode q = code == null ? null : qrCodes.get(code.trim().toUpperCase(Locale.US));
        if (q != null) {
            list.put(new JSONObject()
                    .put("entityDefinitionName", "qrcode")
                    .put("values", new JSONObject().put("code", q.code).put("product", q.product).put("used", q.used ? 1 : 0)));
        }
        return list;
    }

    private static JSONObject warning(String message) throws JSONException {
        return new JSONObject().put("status", "Error").put("ValidationError", new JSONObject()
                .put("IsValid", false)
                .put("HasWarnings", true)
                .put("Errors", new JSONArray().put(new JSONObject().put("treatAsWarning", true).put("message", message))));
    }

    /** Purchase registration: marks the code used, gives a scratch card, adds a draw entry. */
    private JSONObject purchase(int memberId, JSONObject body) throws JSONException {
        Member m = members.get(memberId);
        JSONObject values = ciObj(body, Constants.regKeyValues);
        String code = values == null ? "" : str(values, Constants.dataJSONQRCode).trim();
        QrCode q = qrCodes.get(code.toUpperCase(Locale.US));
        if (m == null) return warning("Please sign in again before registering a purchase.");
        if (q == null) return warning("The QR code " + code + " is not a valid product code.");
        if (q.used) return warning("This QR code has already been registered.");
        int companyId = 0;
        JSONArray relationships = ciArr(body, Constants.regKeyRelationships);
        if (relationships != null && relationships.length() > 0) {
            companyId = num(ci(relationships.getJSONObject(0), Constants.regKeyInstanceID), 0);
        }
        Company company = companies.get(companyId);

        q.used = true;
        q.usedBy = m.id;
        m.points += q.points;
        if (company != null) company.drawEntries++;

        Card card = issueCard(m, company, prizeCatalogue.get(cards.size() % prizeCatalogue.size()));
        card.qrCode = q.code;
        card.product = q.product;
        return ok(new ArrayList<String>()).put("instanceId", card.purchaseId);
    }

    /** A new unrevealed card of the prize for the member, listed from CARD_DELAY_MS on. */
    private Card issueCard(Member m, Company company, JSONObject template) {
        Card card = new Card();
        card.id = nextCardId;
        card.scratchCardId = nextCardId++;
        card.orderId = nextOrderId++;
        card.purchaseId = nextPurchaseId++;
        card.memberId = m.id;
        card.companyId = company == null ? 0 : company.id;
        card.status = CARD_UNREVEALED;
        card.template = template;
        card.issuedAt = System.currentTimeMillis() + CARD_DELAY_MS;
        card.registered = day(0);
        card.expires = day(card.template.optInt("validDays", 90));
        card.redeemBy = card.expires;
        card.redemptionCode = String.format(Locale.US, "RC%06d", 100000 + random.nextInt(900000));
        cards.put(card.scratchCardId, card);
        return card;
    }

    private JSONObject memberPrizes(Member m) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Card c : cards.values()) {
            if (m == null || c.memberId != m.id || c.issuedAt > System.currentTimeMillis()) continue;
            JSONObject t = c.template;
            Company company = companies.get(c.companyId);
            JSONObject o = new JSONObject();
            o.put(Constants.dataJSONPrizesId, c.id);
            o.put(Constants.dataJSONPrizesCompanyID, String.valueOf(c.companyId));
            o.put(Constants.dataJSONPrizesCompanyName, company == null ? "" : company.name);
            o.put(Constants.dataJSONPrizesClaimInstructions, t.optString("claimInstructions"));
            o.put(Constants.dataJSONPrizesLatitude, t.optDouble("latitude", 0));
            o.put(Constants.dataJSONPrizesLongitude, t.optDouble("longitude", 0));
            o.put(Constants.dataJSONPrizesPartnerLinkURL, t.optString("partnerLinkURL"));
            o.put(Constants.dataJSONPrizesRedemptionCode, c.redemptionCode);
            o.put(Constants.dataJSONPrizesTermsAndConditions, t.optString("terms"));
            o.put(Constants.dataJSONPrizesImageUrl, baseURL + "images/" + t.getString("image"));
            o.put(Constants.dataJSONPrizesMobileImageUrl, baseURL + "images/" + t.getString("mobileImage"));
            o.put(Constants.dataJSONPrizesItemDefinitionType, t.optString("type", "voucher"));
            o.put(Constants.dataJSONPrizesMemberId, m.id);
            o.put(Constants.dataJSONPrizesMobileValue, m.mobile);
            o.put(Constants.dataJSONPrizesPrizeDescription, t.optString("description"));
            o.put(Constants.dataJSONPrizesPrizeExpiryDate, c.expires);
            o.put(Constants.dataJSONPrizesPrizeName, t.getString("name"));
            o.put(Constants.dataJSONPrizesPurchaseRegistrationDate, c.registered);
            o.put(Constants.dataJSONPrizesPurchaseDescription, c.product);
            o.put(Constants.dataJSONPrizesPurchaseRegistrationId, String.valueOf(c.purchaseId));
            o.put(Constants.dataJSONPrizesPurchaseRegistrationStatus, "Registered");
            o.put(Constants.dataJSONPrizesQrCode, c.qrCode);
            o.put(Constants.dataJSONPrizesScratchCardExpiryDate, c.expires);
            o.put(Constants.dataJSONPrizesScratchCardId, c.scratchCardId);
            o.put(Constants.dataJSONPrizesScratchCardStatus, c.status);
            o.put(Constants.dataJSONPrizesShippingChannel, t.getString("shippingChannel"));
            o.put(Constants.dataJSONPrizesRedeemByDate, c.redeemBy);
            o.put(Constants.dataJSONPrizesOrderId, c.orderId);
            items.add(o);
        }
        return itemList(items);
    }

    /** Scratch-card PUT: the new status (revealed, used) from values. */
    private JSONObject updateCard(int scratchCardId, JSONObject body) throws JSONException {
        Card c = cards.get(scratchCardId);
        JSONObject values = ciObj(body, Constants.regKeyValues);
        int status = values == null ? 0 : num(ci(values, Constants.dataJSONStatus), 0);
        List<String> errors = new ArrayList<String>();
        if (c == null) errors.add("Unknown scratch card " + scratchCardId);
        else if (status <= 0) errors.add("No status");
        else c.status = status;
        return ok(errors);
    }

    private Card cardByOrder(int orderId) {
        for (Card c : cards.values()) if (c.orderId == orderId) return c;
        return null;
    }

    private JSONObject redeemByEmail(int orderId, JSONObject body) throws JSONException {
        Card c = cardByOrder(orderId);
        JSONObject values = ciObj(body, Constants.regKeyValues);
        String email = values == null ? "" : str(values, Constants.regKeyValue).trim();
        List<String> errors = new ArrayList<String>();
        if (c == null) errors.add("Unknown order " + orderId);
        else if (email.isEmpty()) errors.add("Please enter an email address");
        else {
            c.redeemedTo = email;
            mail("Your prize: " + c.template.optString("name"), email, "Redemption code " + c.redemptionCode);
        }
        return ok(errors);
    }

    private JSONObject postalOrder(int orderId, JSONObject body) throws JSONException {
        Card c = cardByOrder(orderId);
        JSONObject v = ciObj(body, Constants.regKeyValues);
        List<String> errors = new ArrayList<String>();
        if (c == null) errors.add("Unknown order " + orderId);
        else if (v == null) errors.add("Please enter the postal address");
        else {
            if (str(v, Constants.regKeyAddressLine2).trim().isEmpty()) errors.add("Please enter the street");
            if (str(v, Constants.regKeyAddressCity).trim().isEmpty()) errors.add("Please enter the town or city");
            if (!str(v, Constants.regKeyAddressPostCode).trim().matches("[0-9]{4}")) errors.add("Please enter a postcode of 4 digits");
        }
        if (errors.isEmpty()) {
            c.redeemedTo = str(v, Constants.regKeyAddressLine1) + " " + str(v, Constants.regKeyAddressLine2) + " "
                    + str(v, Constants.regKeyAddressCity) + " " + str(v, Constants.regKeyAddressState) + " "
                    + str(v, Constants.regKeyAddressPostCode);
            mail("Postal order " + orderId + ": " + c.template.optString("name"),
                    str(v, Constants.regKeyMemberFirstName) + " " + str(v, Constants.regKeyMemberLastName), c.redeemedTo);
        }
        return ok(errors);
    }

    private JSONObject voucherEmail(int memberId, JSONObject body) throws JSONException {
        JSONObject context = ciObj(body, Constants.dataJSONContext);
        JSONObject values = context == null ? null : ciObj(context, Constants.regKeyValues);
        List<String> errors = new ArrayList<String>();
        String email = values == null ? "" : str(values, Constants.dataJSONPrizesEmailAddress);
        if (!members.containsKey(memberId)) errors.add("Unknown member " + memberId);
        else if (email.isEmpty()) errors.add("Please enter an email address");
        else mail("Reward voucher: " + str(values, Constants.dataJSONPrizesPrizeName), email,
                "Redemption code " + str(values, Constants.dataJSONPrizesRedemptionCode));
        return ok(errors);
    }

    // ------------------------------------------------------------- prize draw and news

    private JSONObject drawEntries(int companyId) throws JSONException {
        Company c = companies.get(companyId);
        return new JSONObject()
                .put(Constants.regKeyCompanyStatus, Constants.dataJSONMemberCompanyOk)
                .put(Constants.regKeyValue, String.valueOf(c == null ? 0 : c.drawEntries));
    }

    /** Draws are held at 18:00 on the last day of each month: last month's and the next three. */
    private JSONArray nextDrawDates() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = -1; i <= 2; i++) {
            list.put(new JSONObject()
                    .put("entityDefinitionName", "nextluckydraw")
                    .put("values", new JSONObject().put("drawDate", drawDate(i))));
        }
        return list;
    }

    private static String drawDate(int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthOffset);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()) + "T18:00:00";
    }

    private static String nextDrawDate() {
        return drawDate(0);
    }

    /** A news item of the feed from its seed form (title, description, category, images, ...). */
    private JSONObject newsItem(JSONObject n, int id) throws JSONException {
        JSONObject item = new JSONObject();
        item.put(Constants.dataJSONUserID, id);
        item.put(Constants.dataJSONNewsId, id);
        item.put(Constants.dataJSONNewsTitle, n.getString("title"));
        item.put(Constants.dataJSONNewsDescription, n.getString("description"));
        item.put(Constants.dataJSONNewsSmallImageUrl, baseURL + "images/" + n.getString("smallImage"));
        item.put(Constants.dataJSONNewsLargeImageUrl, baseURL + "images/" + n.getString("largeImage"));
        item.put(Constants.dataJSONNewsPublishedDate, day(-n.optInt("daysAgo", 0)));
        item.put(Constants.dataJSONNewsEffectiveDate, day(-n.optInt("daysAgo", 0)));
        item.put(Constants.dataJSONNewsCategoryId, n.getInt("categoryId"));
        item.put(Constants.dataJSONNewsCategoryValue, n.getString("category"));
        boolean mobile = "mobile".equalsIgnoreCase(n.optString("channel"));
        boolean web = "web".equalsIgnoreCase(n.optString("channel")); // a channel the app does not show
        item.put(Constants.dataJSONNewsChannelId, web ? 3 : mobile ? Constants.channelIdMobile : Constants.channelIdAll);
        item.put(Constants.dataJSONNewsChannelValue, web ? "Web" : mobile ? "Mobile" : "All");
        item.put(Constants.dataJSONNewsWeighting, n.optInt("weighting", 1));
        item.put(Constants.dataJSONNewsTargetId, 1);
        item.put(Constants.dataJSONNewsTargetValue, "All members");
        item.put(Constants.dataJSONNewsTermsAndConditions, n.optString("terms", ""));
        return item;
    }

    /** Publishes a news item (seed form) as the service's editors do: newest first in the feed. */
    public synchronized void publishNews(JSONObject n) throws JSONException {
        news.add(0, newsItem(n, 2001 + news.size()));
    }

    private JSONObject newsPage(int page, int perPage) throws JSONException {
        if (page < 1) page = 1;
        if (perPage < 1) perPage = 20;
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = (page - 1) * perPage; i < news.size() && i < page * perPage; i++) items.add(news.get(i));
        JSONObject r = itemList(items);
        r.put(Constants.regKeyTotalCount, news.size());
        return r.put("page", page);
    }

    // ----------------------------------------------------------------------- helpers

    /** The value of a key matched case-insensitively, or null. */
    static Object ci(JSONObject o, String key) {
        if (o == null || key == null) return null;
        if (o.has(key)) return o.opt(key);
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return o.opt(k);
        }
        return null;
    }

    static JSONObject ciObj(JSONObject o, String key) {
        Object v = ci(o, key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    static JSONArray ciArr(JSONObject o, String key) {
        Object v = ci(o, key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    static String str(JSONObject o, String key) {
        Object v = ci(o, key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static int num(Object v, int otherwise) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            try {
                return Integer.parseInt(String.valueOf(v).trim());
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return otherwise;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** A date this many days from today, as the service sends dates. */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()) + "T00:00:00";
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(pair, "");
            else {
                try {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    /** Every character outside printable ASCII as \\uXXXX (the text is JSON or HTML). */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) b.append(c);
            else b.append(String.format(Locale.US, "\\u%04x", (int) c));
        }
        return b.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
