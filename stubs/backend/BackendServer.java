// Stand-in for the app's backend HTTP API (not the real service): a small local server with in-memory state, for tests and local runs.
//
// Serves the calls of shared/api.md on one server bound to 127.0.0.1:
//   global base        http://127.0.0.1:PORT/api/            (v02/regions, v02/region-registrations, v02/regions-meta, v02/get-registered-regions)
//   regional api base  http://127.0.0.1:PORT/<abbr>/api/     (= the region's domains.api, ends with '/'), e.g. .../us/api/v02/check-user
//   regional web base  http://127.0.0.1:PORT/<abbr>/web      (= the region's domains.web; pages, uploaded photos, logos, card barcodes, SSO sign-in)
// Seeded regions: "us" (United States) and "eu" (Europe), each with organisations and card templates (see Catalogue).
// Codes that a real service would mail or text land in an outbox: lastCode(to) / lastLink(to) read them.
// Calls whose path is not in the app (api.md section 6), on the regional api base: v02/search-organizations (U1),
// v02/get-organization (U2), v02/organizations-by-email (U3), v02/card-invitations (U9), v02/verifier-key (U8, GET or POST; see verifierQr);
// phone login (U4) uses check-user/authenticate-user with identifier-type "phone".
// Errors: status "failure" with code/error-code and message/error-message; GE008/GE009/GE010 bad user/device token,
// GE011 unknown or expired auth token, E302/E303/E304 wrong/expired code/too many tries, E203 identifier not fit for the action,
// E208 e-mail linked to another account, GE042 "Maximum card limit was reached.", E500/E501 field errors in error-info.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import static backend.Catalogue.*;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final long CODE_TTL_MS = 10 * 60_000L;
    static final int MAX_ATTEMPTS = 5;
    /** Dial codes of the countries the regions serve: a profile's phone is given without its country's code, as the app keeps it. */
    static final Map<String, String> DIAL_CODES = Map.of("US", "+1", "CA", "+1", "GB", "+44", "IE", "+353", "DE", "+49", "FR", "+33",
            "ES", "+34", "IT", "+39", "NL", "+31", "BE", "+32");
    static final List<String> PROFILE_KEYS = List.of("first-name", "last-name", "gender", "dob", "country", "country-shortname",
            "phone-country-shortname", "street", "city", "state", "zip");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom rnd = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    final Map<String, Region> regions = new LinkedHashMap<>();
    private final Map<String, Photo> files = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();
    private int seq = 1000, maxCards = 10, ratingsEvery = 10;
    private String minAppVersion = "", latestAppVersion = "";
    private boolean nativeCard = true;
    private KeyPair verifierKeys, otherKeys;
    private final Set<String> forgedRequests = new HashSet<>();  // request ids whose token another key signs
    private final Map<String, List<String>> verifierRequests = new HashMap<>();  // request id -> requested attributes

    // ---------------------------------------------------------------- model

    static final class Region {
        final String abbr, name;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, Session> sessions = new HashMap<>();
        final Map<String, Org> orgs = new LinkedHashMap<>();
        final Map<String, ApiToken> apiTokens = new HashMap<>();
        final List<Invitation> invitations = new ArrayList<>();
        Region(String abbr, String name) { this.abbr = abbr; this.name = name; }
    }

    static final class User {
        String id, email, phone, userToken;
        boolean confirmed;  // a one-time code has proved one of its credentials (not so for an account made by SSO)
        Photo photo;
        long created, deletionRequested;  // deletionRequested: when the account's deletion was asked for on its web page (0: never)
        int version = 1;
        final Map<String, String> prof = new HashMap<>();
        final List<String> altEmails = new ArrayList<>(), migratedRegions = new ArrayList<>(), feedback = new ArrayList<>();  // feedback on the app
        final Map<String, Device> devices = new LinkedHashMap<>();  // by device-token
        final Map<String, Card> cards = new LinkedHashMap<>();
        final List<Note> notes = new ArrayList<>();
        List<String> emails() { List<String> l = new ArrayList<>(); if (email != null) l.add(email); l.addAll(altEmails); return l; }
        boolean owns(String ident) { return ident != null && (emails().contains(ident) || ident.equals(phone)); }
        String p(String k) { return prof.getOrDefault(k, ""); }
        String fullName() { return (p("first-name") + " " + p("last-name")).trim(); }
    }

    static final class Device { String id, token, type, model, make, notif = ""; long registered; int syncedVersion, syncs; }

    static final class Session {
        String token, action, ident, identType, target, code, code2;  // code2: the code sent to the new address (update-credential)
        long issued;
        int attempts;
        User user;          // null for register until verified
        JsonObject profile; // the authenticate-user body (names, auth-input) for register
        Photo photo;
    }

    static final class ApiToken { String token, userId, orgId, templateId; }
    static final class Photo { String id, type; byte[] data; }
    static final class Mail { String to, subject, body, code, link; long at; }

    static final class Card {
        String id, orgId, templateId, apiToken, installType = "search", status = "draft";  // draft until confirm-update, then active
        boolean verified, ssoActivated;
        long created, updated;
        Photo photo, draftPhoto;
        final Map<String, String> values = new LinkedHashMap<>(), draft = new LinkedHashMap<>();
        final List<String> feedback = new ArrayList<>();  // sent on the card's feedback page
    }

    static final class Note {
        String id, title, message, full, viewOption = "view_in_app", redirect = "", media = "", readAt = "";
        long sentAt;
        boolean read, archived;
    }

    static final class Invitation { String id, email, orgId, templateId, status = "new", link; long sentOn, expires; }

    @SuppressWarnings("serial")
    static final class ApiError extends RuntimeException {
        final String code;
        final Object info;  // error-info list for per-field errors
        ApiError(String code, String message, Object info) { super(message); this.code = code; this.info = info; }
    }

    static ApiError err(String code, String msg) { return new ApiError(code, msg, null); }

    // ---------------------------------------------------------------- life cycle and public API

    private BackendServer(int port) throws IOException {
        rnd.nextBytes(jwtKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        Catalogue.seed(this);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return root() + "api/"; }
    public String regionApiBase(String abbr) { return root() + abbr + "/api/"; }
    public String regionWebBase(String abbr) { return root() + abbr + "/web"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    private String root() { return "http://127.0.0.1:" + port() + "/"; }

    /** The newest verification code sent to this e-mail or phone, or null. */
    public synchronized String lastCode(String emailOrPhone) { Mail m = lastMail(emailOrPhone); return m == null ? null : m.code; }
    /** The deep link in the newest message to this e-mail or phone (id123://otp123?... or an invitation), or null. */
    public synchronized String lastLink(String emailOrPhone) { Mail m = lastMail(emailOrPhone); return m == null ? null : m.link; }

    private Mail lastMail(String to) {
        String k = norm(to);
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).to.equals(k)) return outbox.get(i);
        return null;
    }

    /** Adds a notification for the user with this e-mail/phone in the first region that has one; returns its id. */
    public synchronized String addNotification(String emailOrPhone, String title, String message) {
        for (Region r : regions.values()) if (findUser(r, norm(emailOrPhone)) != null) return addNotification(r.abbr, emailOrPhone, title, message);
        throw new IllegalArgumentException("no user " + emailOrPhone);
    }

    public synchronized String addNotification(String region, String emailOrPhone, String title, String message) {
        User u = findUser(region(region), norm(emailOrPhone));
        if (u == null) throw new IllegalArgumentException("no user " + emailOrPhone + " in " + region);
        return note(u, title, message, message).id;
    }

    /** A notification as an administrator sends one (first region that has the user): viewOption "view_in_app",
     *  "view_in_browser" or ""; redirect a URL, or null for the notification's own page on the region's web base
     *  (notes/<id>, with Open Graph title, description, image and, when media is set, video); media a URL or "". */
    public synchronized String addNotification(String emailOrPhone, String title, String fullMessage, String viewOption, String redirect, String media) {
        Note n = null;
        for (Region r : regions.values()) {
            User u = findUser(r, norm(emailOrPhone));
            if (u == null) continue;
            n = note(u, title, fullMessage.length() > 40 ? fullMessage.substring(0, 40) : fullMessage, fullMessage);
            n.viewOption = viewOption; n.media = media;
            n.redirect = redirect != null ? redirect : regionWebBase(r.abbr) + "/notes/" + n.id;
            return n.id;
        }
        throw new IllegalArgumentException("no user " + emailOrPhone);
    }

    /** An SSO token (JWT with claims iid, email, region) as the institution's sign-in page would hand out. */
    public synchronized String ssoToken(String region, String instituteId, String email) {
        return jwt(map("typ", "sso", "iid", instituteId, "email", norm(email), "region", region), 86400);
    }

    /** Sends a card invitation e-mail; returns its link id123://search123/institution/create-card?token=&iid=&ctid=. */
    public synchronized String addInvitation(String region, String email, String instituteId, String templateId) {
        return addInvitation(region, email, instituteId, templateId, 30);
    }

    /** As addInvitation, with a link valid for this many days less a minute (0 or less: a link that has already expired). */
    public synchronized String addInvitation(String region, String email, String instituteId, String templateId, int days) {
        Region r = region(region);
        Invitation inv = new Invitation();
        inv.id = "inv" + (++seq); inv.email = norm(email); inv.orgId = instituteId; inv.templateId = templateId;
        inv.sentOn = now(); inv.expires = inv.sentOn + days * 86400_000L - 60_000;
        String tok = jwt(map("typ", "invite", "inv", inv.id, "iid", instituteId, "ctid", templateId, "email", inv.email, "region", region), days * 86400L - 60);
        inv.link = "id123://search123/institution/create-card?token=" + tok + "&iid=" + instituteId + "&ctid=" + templateId;
        r.invitations.add(inv);
        mail(inv.email, "Card invitation", "You are invited to get a card: " + inv.link, null, inv.link);
        return inv.link;
    }

    /** Gives the user an issued, active card of this seeded template (Catalogue), as issue-card would leave it: the values of the
     *  organisation's first roster member that has the template's credential, else the user's names and e-mail; returns its card-id. */
    public synchronized String addCard(String region, String emailOrPhone, String templateId) {
        Region r = region(region);
        User u = findUser(r, norm(emailOrPhone));
        Org o = r.orgs.values().stream().filter(x -> x.templates.containsKey(templateId)).findFirst().orElse(null);
        if (u == null || o == null) throw new IllegalArgumentException("no user " + emailOrPhone + " or template " + templateId + " in " + region);
        Template t = o.templates.get(templateId);
        Card c = newCard(r, u, o, t, newApiToken(r, u, o, t));
        c.values.putAll(o.roster.stream().filter(m -> m.containsKey(t.credentialKey)).findFirst()
                .orElse(Map.of("first-name", u.p("first-name"), "last-name", u.p("last-name"), t.credentialKey, nz(u.email))));
        c.verified = true;
        c.status = "active";
        u.version++;
        return c.id;
    }

    /** Gives the user's issued card the photo that issue-card's `thumb` part would have uploaded; its thumb field then links it. */
    public synchronized void setCardPhoto(String region, String emailOrPhone, String cardId, byte[] image) {
        Part upload = new Part();
        upload.data = image;
        upload.filename = "photo.png";
        User u = findUser(region(region), norm(emailOrPhone));
        u.cards.get(cardId).photo = store(upload);
        u.version++;
    }

    /** Marks the user's account as moved from one region to another (copy with the same tokens), as G2 then reports. */
    public synchronized void migrateUser(String email, String from, String to) {
        User u = findUser(region(from), norm(email));
        if (u == null) throw new IllegalArgumentException("no user " + email);
        User c = new User();
        c.id = u.id; c.email = u.email; c.phone = u.phone; c.photo = u.photo; c.userToken = u.userToken; c.created = now(); c.confirmed = u.confirmed;
        c.prof.putAll(u.prof);
        c.altEmails.addAll(u.altEmails);
        u.devices.forEach((k, d) -> { Device x = new Device(); x.id = d.id; x.token = d.token; x.type = d.type; x.model = d.model;
            x.make = d.make; x.notif = d.notif; x.registered = d.registered; c.devices.put(k, x); });
        region(to).users.put(c.id, c);
        if (!u.migratedRegions.contains(to)) u.migratedRegions.add(to);
        u.version++;
    }

    /** Snapshot of one user's state: {"user":… with "deletion-requested" and "feedback","devices":[…],"cards":[… incl. drafts, with "state"
     *  and "feedback"],"notifications":[…]}, or null. */
    public synchronized JsonObject userState(String region, String emailOrPhone) {
        Region r = region(region);
        User u = findUser(r, norm(emailOrPhone));
        if (u == null) return null;
        List<Object> cards = new ArrayList<>();
        for (Card c : u.cards.values()) { Map<String, Object> m = cardJson(r, u, c); m.put("state", c.status); m.put("feedback", c.feedback); cards.add(m); }
        Map<String, Object> user = profile(r, u);
        user.put("phone", nz(u.phone));  // the whole number as the state holds it
        user.put("deletion-requested", u.deletionRequested == 0 ? "" : iso(u.deletionRequested));
        user.put("feedback", u.feedback);
        return GSON.toJsonTree(map("user", user, "devices", devices(u), "cards", cards,
                "notifications", u.notes.stream().map(this::noteJson).collect(Collectors.toList()))).getAsJsonObject();
    }

    /** A verifier's QR value asking for these attributes ("card.<field label>", "profile.<key>"): a URL answering an invitation token
     *  (RS256, verifier key) whose issuer URL answers the access token and PEM public key, as BarCodeScannerActivity reads them. */
    public synchronized String verifierQr(String region, String... requested) {
        region(region);
        String id = "vr" + (++seq);
        verifierRequests.put(id, List.of(requested));
        return regionApiBase(region) + "v02/verifier-key?request=" + id;
    }

    /** As verifierQr, but its invitation token is signed with a key other than the one its issuer URL serves: the key check fails. */
    public synchronized String forgedVerifierQr(String region, String... requested) {
        String qr = verifierQr(region, requested);
        forgedRequests.add(qr.substring(qr.lastIndexOf('=') + 1));
        return qr;
    }

    /** The sync (sync-user-data) asks the app for a rating every n-th sync of a device (default 10). */
    public synchronized void setRatingsEvery(int n) { ratingsEvery = n; }
    /** App versions below minimum get force-update; below latest get an update notification ("" = none). */
    public synchronized void setAppVersions(String minimum, String latest) { minAppVersion = minimum; latestAppVersion = latest; }
    /** The sync's app.native (default true); false: the app shows cards as the web card page (card-url). */
    public synchronized void setNativeCard(boolean on) { nativeCard = on; }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Part { String name, filename, type; byte[] data; }

    private void handle(HttpExchange ex) {
        inFlight.incrementAndGet();
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, fail("500", String.valueOf(e))); } catch (IOException ignored) { }
        } finally { ex.close(); lastAnswer = now(); inFlight.decrementAndGet(); }
    }

    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastAnswer;

    /** Whether no request is being answered and none has been for this long (the app has what it asked for). */
    public boolean quiet(long millis) { return inFlight.get() == 0 && now() - lastAnswer >= millis; }

    private void route(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String[] seg = path.replaceAll("^/+", "").split("/", 3);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (seg.length >= 2 && seg[1].equals("web") && regions.containsKey(seg[0])) {
            Map<String, Part> uploads = new HashMap<>();  // a page's form, sent to the page's own URL (a file form: its files apart)
            String type = nz(ex.getRequestHeaders().getFirst("Content-Type"));
            if (method.equals("POST") && type.toLowerCase().startsWith("multipart/form-data"))
                for (Part p : multipart(raw, type)) if (p.filename == null) query.put(p.name, new String(p.data, StandardCharsets.UTF_8)); else uploads.put(p.name, p);
            else if (method.equals("POST")) query.putAll(query(new String(raw, StandardCharsets.UTF_8)));
            web(ex, regions.get(seg[0]), seg.length == 3 ? seg[2] : "", query, uploads); return; }
        String call;
        Region r = null;
        if (seg[0].equals("api") && seg.length >= 2) call = path.substring("/api/".length());
        else if (seg.length == 3 && seg[1].equals("api") && regions.containsKey(seg[0])) { r = regions.get(seg[0]); call = seg[2]; }
        else { send(ex, 404, fail("404", "Not found")); return; }
        if (!method.equals("POST") && !(method.equals("GET") && call.equals("v02/verifier-key"))) { send(ex, 405, fail("405", "Method not allowed")); return; }
        final JsonObject body = new JsonObject();
        Map<String, Part> parts = new HashMap<>();
        String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        try {
            if (ct.toLowerCase().startsWith("multipart/form-data")) {
                for (Part p : multipart(raw, ct)) {
                    if (p.name.equals("json")) parseObject(new String(p.data, StandardCharsets.UTF_8)).entrySet().forEach(e -> body.add(e.getKey(), e.getValue()));
                    else if (p.filename == null) body.addProperty(p.name, new String(p.data, StandardCharsets.UTF_8));
                    else parts.put(p.name, p);
                }
            } else if (raw.length > 0) parseObject(new String(raw, StandardCharsets.UTF_8)).entrySet().forEach(e -> body.add(e.getKey(), e.getValue()));
        } catch (RuntimeException e) { send(ex, 400, fail("400", "Bad request: " + e.getMessage())); return; }
        for (Map.Entry<String, String> q : query.entrySet()) if (!body.has(q.getKey())) body.addProperty(q.getKey(), q.getValue());
        Object out;
        synchronized (this) {
            try {
                out = r == null ? global(call, body) : regional(r, call, body, parts);
                if (out == null) { send(ex, 404, fail("404", "Not found")); return; }
            } catch (ApiError e) {
                Map<String, Object> f = fail(e.code, e.getMessage());
                if (e.info != null) f.put("error-info", e.info);
                out = f;
            }
        }
        send(ex, 200, out);
    }

    private static JsonObject parseObject(String s) {
        JsonElement e = JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new JsonParseException("body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static void sendRaw(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static List<Part> multipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new IllegalArgumentException("multipart without boundary");
        byte[] data = new byte[body.length + 2];
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2;
            int next = indexOf(data, delim, start), hdrEnd = indexOf(data, crlf2, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            Part part = new Part();
            for (String h : new String(data, start, hdrEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-type:")) part.type = h.substring(13).trim();
                if (lower.startsWith("content-disposition:")) { part.name = headerParam(h, "name"); part.filename = headerParam(h, "filename"); }
            }
            part.data = Arrays.copyOfRange(data, hdrEnd + 4, next);
            if (part.name != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\w-])" + name + "=\"?([^\";]*)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("status", "success", "message", "", "code", "", "error-code", "", "error-message", "");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String code, String msg) {
        return map("status", "failure", "message", msg, "code", code, "error-code", code, "error-message", msg);
    }

    static String camel(String k) { return java.util.regex.Pattern.compile("-(\\w)").matcher(k).replaceAll(m -> m.group(1).toUpperCase()); }

    /** First non-empty string value under any of the keys (each tried kebab-case and camelCase). */
    static String s(JsonObject b, String... keys) {
        if (b == null) return null;
        for (String k : keys)
            for (String kk : new String[]{k, camel(k)}) {
                JsonElement e = b.get(kk);
                if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) return e.getAsString();
            }
        return null;
    }

    static int i(JsonObject b, int def, String... keys) {
        try { String v = s(b, keys); return v == null ? def : (int) Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    static JsonObject o(JsonObject b, String... keys) {
        if (b == null) return null;
        for (String k : keys)
            for (String kk : new String[]{k, camel(k)}) if (b.get(kk) != null && b.get(kk).isJsonObject()) return b.getAsJsonObject(kk);
        return null;
    }

    static List<String> strings(JsonObject b, String key) {
        List<String> l = new ArrayList<>();
        JsonElement e = b.has(key) ? b.get(key) : b.get(camel(key));
        if (e != null && e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) l.add(x.getAsString()); }
        else if (e != null && e.isJsonPrimitive()) l.addAll(Arrays.asList(e.getAsString().split(",")));
        return l;
    }

    static String norm(String ident) {
        if (ident == null) return null;
        ident = ident.trim().toLowerCase();
        return ident.contains("@") ? ident : ident.replaceAll("[\\s\\-()]", "");
    }

    static String nz(String v) { return v == null ? "" : v; }
    static long now() { return System.currentTimeMillis(); }
    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }
    /** UTC date-time with an RFC 822 offset (2027-01-02T13:45:49+0000), as the app parses invitation and card expiration dates. */
    static String rfc(long ms) { return Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")); }
    static String day(long ms) { return Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString(); }

    private String token(String prefix) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    // ---------------------------------------------------------------- JWT (HS256, server secret)

    private String jwt(Map<String, Object> claims, long ttlSeconds) { return jwt(claims, ttlSeconds, null); }

    /** Signed with the HS256 server secret, or RS256 with rsa when given. */
    private String jwt(Map<String, Object> claims, long ttlSeconds, PrivateKey rsa) {
        long t = now() / 1000;
        Map<String, Object> c = new LinkedHashMap<>(claims);
        c.put("iat", t);
        c.put("exp", t + ttlSeconds);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString(("{\"alg\":\"" + (rsa == null ? "HS" : "RS") + "256\",\"typ\":\"JWT\"}").getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(GSON.toJson(c).getBytes(StandardCharsets.UTF_8));
        if (rsa == null) return head + "." + body + "." + enc.encodeToString(hmac(head + "." + body));
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(rsa);
            sig.update((head + "." + body).getBytes(StandardCharsets.UTF_8));
            return head + "." + body + "." + enc.encodeToString(sig.sign());
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** The claims of a valid, unexpired token of this server, else null. */
    JsonObject claims(String token) {
        if (token == null) return null;
        String[] p = token.split("\\.");
        if (p.length != 3) return null;
        try {
            if (!MessageDigest.isEqual(hmac(p[0] + "." + p[1]), Base64.getUrlDecoder().decode(p[2]))) return null;
            JsonObject c = parseObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
            return c.get("exp").getAsLong() < now() / 1000 ? null : c;
        } catch (RuntimeException e) { return null; }
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- state helpers

    Region region(String abbr) { return Optional.ofNullable(regions.get(abbr)).orElseThrow(() -> new IllegalArgumentException("no region " + abbr)); }
    static User findUser(Region r, String ident) { return r.users.values().stream().filter(u -> u.owns(ident)).findFirst().orElse(null); }
    static User userByToken(Region r, String ut) { return r.users.values().stream().filter(u -> u.userToken.equals(ut)).findFirst().orElse(null); }

    /** The user whose user-token and device-token are in the body (GE010 otherwise). */
    static User auth(Region r, JsonObject b) {
        String ut = s(b, "user-token"), dt = s(b, "device-token");
        if (ut == null || dt == null) throw err("GE010", "Your session is not valid. Please log in again.");
        User u = userByToken(r, ut);
        if (u == null) throw err("GE008", "This account no longer exists. Please log in again.");
        if (!u.devices.containsKey(dt)) throw err("GE009", "This device is no longer linked to your account. Please log in again.");
        return u;
    }

    static Device device(User u, JsonObject b) { return u.devices.get(s(b, "device-token")); }

    private Device registerDevice(User u, JsonObject b) { return registerDevice(u, b, null); }

    /** A device as the request describes it, its model and make taken from the sign-in request (from) when the request has none. */
    private Device registerDevice(User u, JsonObject b, JsonObject from) {
        String id = s(b, "device-id", "device-uuid");
        id = id == null ? "device-" + (++seq) : id;  // kept whole, as the app sends and compares it (android id:package)
        final String did = id;
        u.devices.values().removeIf(x -> x.id.equals(did));
        Device d = new Device();
        d.id = id; d.token = token("D"); d.registered = now();
        d.type = Optional.ofNullable(s(b, "device-type")).orElse(Optional.ofNullable(s(from, "device-type")).orElse("android")).toLowerCase();
        d.model = nz(Optional.ofNullable(s(b, "device-model", "model")).orElse(s(from, "device-model", "model")));
        d.make = nz(Optional.ofNullable(s(b, "device-make", "brand", "manufacturer")).orElse(s(from, "device-make", "brand", "manufacturer")));
        u.devices.put(d.token, d);
        u.version++;
        return d;
    }

    private User newUser(Region r, String ident) {
        User u = new User();
        u.id = "u" + (++seq); u.userToken = token("U"); u.created = now();
        if (ident.contains("@")) u.email = ident; else u.phone = ident;
        r.users.put(u.id, u);
        note(u, "Welcome to " + r.name, "Your account is ready.", "Your account in region " + r.name + " is ready. Add your first card from the directory.");
        return u;
    }

    Note note(User u, String title, String message, String full) {
        Note n = new Note();
        n.id = "n" + (++seq); n.title = title; n.message = message; n.full = full; n.sentAt = now();
        u.notes.add(n);
        return n;
    }

    private void mail(String to, String subject, String body, String code, String link) {
        Mail m = new Mail();
        m.to = to; m.subject = subject; m.body = body; m.code = code; m.link = link; m.at = now();
        outbox.add(m);
    }

    private String sendCode(String to, String action, String extra) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        String type = to.contains("@") ? "email" : "phone";
        String link = "id123://otp123?action=" + action + "&identifiertype=" + type + "&otp=" + code + nz(extra);
        mail(to, "Your verification code", "Your verification code is " + code + ". Or open " + link, code, link);
        return code;
    }

    private Photo store(Part p) {
        if (p == null || p.data.length == 0) return null;
        Photo ph = new Photo();
        ph.id = "f" + (++seq); ph.data = p.data;
        ph.type = p.type == null || p.type.startsWith("multipart") ? guessType(p.filename) : p.type;
        files.put(ph.id, ph);
        return ph;
    }

    static String guessType(String name) {
        String n = nz(name).toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp" : "image/jpeg";
    }

    String photoUrl(Region r, Photo p) { return p == null ? "" : regionWebBase(r.abbr) + "/files/" + p.id; }

    /** Whether the request's app-version is below this version ("" = never). */
    static boolean older(JsonObject b, String version) {
        String[] x = nz(s(b, "app-version")).split("\\."), y = version.split("\\.");
        if (version.isEmpty() || x[0].isEmpty()) return false;
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    static int num(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; } }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> profile(Region r, User u) {
        Map<String, Object> m = map("alternate-emails", new ArrayList<>(u.altEmails), "email", nz(u.email), "full-name", u.fullName(),
                "migration-info", map("migrated-regions", new ArrayList<>(u.migratedRegions)), "phone", nationalPhone(u),
                "photo", photoUrl(r, u.photo), "region", r.abbr, "thumb", photoUrl(r, u.photo), "user-token", u.userToken);
        for (String k : PROFILE_KEYS) m.put(k, u.p(k));
        return m;
    }

    /** The phone without the dial code of the user's country (the app stores that code apart), or whole when it has none. */
    static String nationalPhone(User u) {
        String dial = DIAL_CODES.getOrDefault(u.p("country-shortname").toUpperCase(), "");
        return !dial.isEmpty() && nz(u.phone).startsWith(dial) ? u.phone.substring(dial.length()) : nz(u.phone);
    }

    static Map<String, Object> deviceJson(Device d) {
        return map("device-registered", iso(d.registered), "device-id", d.id, "device-notification-token", d.notif,
                "device-type", d.type, "device-model", d.model, "device-make", d.make);
    }

    static List<Object> devices(User u) { return u.devices.values().stream().map(BackendServer::deviceJson).collect(Collectors.toList()); }

    Map<String, Object> noteJson(Note n) {
        return map("id", n.id, "title", n.title, "message", n.message, "full-message", n.full, "view-url-option", n.viewOption,
                "redirect-url", n.redirect, "sent-at", iso(n.sentAt), "read", String.valueOf(n.read), "read-at", n.readAt,
                "media", n.media, "archived", String.valueOf(n.archived));
    }

    Map<String, Object> orgJson(Region r, Org o) {
        List<Object> cards = new ArrayList<>();
        for (Template t : o.templates.values()) {
            Object error = t.inviteOnly ? map("error-code", "E405", "error-message", "This card is by invitation only.") : null;
            cards.add(map("card-name", t.name, "card-template-id", t.id, "card-title", t.title,
                    "requires-validation", !t.authFields.isEmpty(), "support", support(o), "terms-conditions", termsUrl(r, t),
                    "fields", fieldsJson(r, t.fields, Map.of(), null), "authentication-fields", t.authFields.isEmpty() ? null : fieldsJson(r, t.authFields, Map.of(), null),
                    "issuance-type", t.issuance, "force-sso", String.valueOf(t.forceSso),
                    "card-media", map("files", List.of(), "is-upload-allowed", t.photo, "allowed-count", 3),
                    "installation", map("error", error, "invite-only", t.inviteOnly)));
        }
        return map("account-id", o.id, "name", o.name, "nicknames", o.nicknames, "type", o.type,
                "logo-url", regionWebBase(r.abbr) + "/logo/" + o.id + ".png", "zip", o.zip, "state", o.state, "city", o.city,
                "country", o.country, "website-url", "https://" + o.domain + "/", "support", support(o), "cards", cards,
                "tags", map("verification", map("icon", "", "label", "Verified", "label-color", "#2E7D32")),
                "institute-id", o.id, "institute-email-id", "cards@" + o.domain, "sso-url", o.sso ? ssoUrl(r, o) : "",
                "sso-login-required", String.valueOf(o.sso), "error", null);
    }

    static Map<String, Object> support(Org o) {
        return map("email", "help@" + o.domain, "message", "Contact " + o.name + " for help with your card.", "phone", o.phone);
    }

    /** The page of a card template's terms; the app adds its own query ("?app=…", or "&ut=…" after card-terms-url's). */
    String termsUrl(Region r, Template t) { return regionWebBase(r.abbr) + "/terms/" + t.id; }

    String ssoUrl(Region r, Org o) { return regionWebBase(r.abbr) + "/sso?iid=" + o.id; }

    List<Object> fieldsJson(Region r, List<FieldDef> defs, Map<String, String> values, Photo photo) {
        List<Object> l = new ArrayList<>();
        for (FieldDef f : defs) {
            String v = f.type.equals("thumb") ? photoUrl(r, photo) : nz(values.get(f.key)), shown = v;  // the text the card shows: dates as field-format
            if (f.format.equals("date") && v.matches("\\d{4}-\\d{2}-\\d{2}")) v += "T00:00:00+0000";  // the app shows ISO date-times in field-format
            l.add(map("field-display-info", map("display-type", f.format.equals("email") ? "email" : "text", "link-text", shown, "value", v),
                    "field-type", f.dataType(), "field-label", f.label, "field-tip", f.tip(), "field-key", f.type, "field-value", v,
                    "field-value-visible", true, "field-editable", f.editable, "field-max-length", f.max,
                    "field-moderation-required", false, "field-required", f.required, "field-visible", true,
                    "field-min-length", f.min, "field-source", f.institution ? "institution" : "user", "field-source-key", f.key,
                    "field-disable-deeplink", false, "field-format", f.format.equals("date") ? "yyyy-MM-dd" : f.format));
        }
        return l;
    }

    Map<String, Object> ssoSettings(Region r, Org o, Template t, Card c) {
        List<Object> act = t.forceSso && (c == null || !c.ssoActivated)
                ? List.of(map("url", ssoUrl(r, o), "button-text", "Activate", "message", "Sign in with " + o.name + " to activate this card."))
                : null;  // the app shows the first link of a list that is there
        return map("force-sso", t.forceSso, "card-activation-info", act, "sso-card-design", t.forceSso ? map("invalid-sso-template", design(o, false)) : null,
                "sso-url", o.sso ? ssoUrl(r, o) : "", "sso-enabled-email", o.sso ? o.domain : "", "activation-url", o.sso ? ssoUrl(r, o) : "",
                "configuration", map("options", map("reminderDisabled", false)));
    }

    static Map<String, Object> design(Org o, boolean active) {
        return map("banner-bg-color", active ? o.color : "#9E9E9E", "banner-label-color", "#FFFFFF", "banner-text", active ? "" : "Inactive",
                "card-bodyview-bg-color", "#FFFFFF", "card-bodyview-label-color", "#212121", "card-active", active, "card-animation", active,
                "card-bg-color", o.color, "card-label-color", "#FFFFFF", "card-tint", active ? 1.0 : 0.2, "signature", false, "under-moderation", false);
    }

    Map<String, Object> cardJson(Region r, User u, Card c) {
        Org o = r.orgs.get(c.orgId);
        Template t = o.templates.get(c.templateId);
        boolean active = c.status.equals("active") && (!t.forceSso || c.ssoActivated);
        Map<String, String> vals = new LinkedHashMap<>(c.values);
        if (!c.status.equals("active")) vals.putAll(c.draft);
        Photo photo = c.status.equals("active") ? c.photo : Optional.ofNullable(c.draftPhoto).orElse(c.photo);
        long expires = c.created + 365L * 86400_000;
        String credential = Optional.ofNullable(vals.get(t.credentialKey)).orElse(c.id);
        String web = regionWebBase(r.abbr);
        List<Object> completion = t.photo && photo == null
                ? List.of(map("url", web + "/upload-photo?cid=" + c.id, "button-text", "Upload photo", "message", "Add your photo to complete this card."))
                : null;
        Map<String, Object> design = design(o, active);
        design.putAll(map("banner-info-url", "", "card-action-info", map("card-activation-info", ssoSettings(r, o, t, c).get("card-activation-info"),
                        "card-completion-info", completion, "sso-card-design", map("invalid-sso-template", design(o, false))),
                "card-animation-color", "#FFD54F", "card-footer-image", "", "card-hologram", active, "card-logo-type", "rectangle",
                "card-logo-url", web + "/logo/" + o.id + ".png", "card-text", o.name,
                "card-status", map("apply-status", c.status, "status-bg-color", active ? "#2E7D32" : "#F9A825", "status-label-color", "#FFFFFF",
                        "status-text", active ? "Active" : c.status.equals("active") ? "Activation pending" : "Incomplete"),
                "offline-card-settings", map("card-activation-info", List.of(), "offline-card-design", map("offline-card-template", design(o, false))),
                "moderation-bg-color", "#F9A825", "moderation-label-color", "#212121", "moderation-text", "", "language", "en",
                "signature", t.signature));
        return map("card-name", t.name, "api-token", c.apiToken, "organization", o.name, "card-id", c.id, "type", t.kind,
                "card-title", t.title, "card-url", web + "/card?cid=" + c.id, "card-credential", credential, "credential", credential,
                "created-at", iso(c.created), "last-updated", iso(c.updated), "card-design", design,
                "card-media", map("files", photo == null ? List.of() : List.of(map("url", photoUrl(r, photo), "order", 1)),
                        "is-upload-allowed", t.photo, "allowed-count", 3),
                "card-feedback-url", web + "/feedback?cid=" + c.id, "barcode-image-url", web + "/barcode/" + c.id + ".png", "barcode-type", t.barcode,
                "card-terms-url", termsUrl(r, t) + "?cid=" + c.id, "card-tnc-url", termsUrl(r, t),
                "expired", String.valueOf(expires < now()), "expiration-date", rfc(expires), "expiration-user-tz", day(expires),
                "expiration-date-format", "yyyy-MM-dd", "expiration-date-text", "Valid until " + day(expires), "show-expiration", true,
                "custom-links", List.of(map("title", o.name + " website", "link", "https://" + o.domain + "/", "type", "web")),
                "card-type", t.kind, "fields", fieldsJson(r, t.fields, vals, photo), "sso-settings", ssoSettings(r, o, t, c),
                "card-editable", t.editable, "allow-photo-navigation", t.photo, "issuance-type", t.issuance,
                "authentication-fields", fieldsJson(r, t.authFields, vals, null), "terms-conditions", termsUrl(r, t),
                "institute-id", o.id, "institute-email-id", "cards@" + o.domain, "support", support(o),
                "permissible-offline-window", 7 * 86400L, "card-template-id", t.id, "installation", map("value", o.sso, "invite-only", t.inviteOnly),
                "institute-name", o.name, "card-label", t.title, "card-key", c.id);
    }

    List<Object> activeCards(Region r, User u) {
        return u.cards.values().stream().filter(c -> c.status.equals("active"))
                .sorted(Comparator.comparingLong((Card c) -> c.updated).reversed()).map(c -> cardJson(r, u, c)).collect(Collectors.toList());
    }

    Invitation invitationFor(Region r, User u, Template t) {
        for (Invitation i : r.invitations)
            if (i.templateId.equals(t.id) && u.owns(i.email) && (i.status.equals("new") || i.status.equals("viewed")) && i.expires > now()) return i;
        return null;
    }

    Map<String, Object> invitationCounts(List<Invitation> l) {
        Map<String, Integer> n = new HashMap<>();
        for (Invitation i : l) n.merge(i.expires < now() && !i.status.equals("archived") ? "expired" : i.status, 1, Integer::sum);
        return map("pending", n.getOrDefault("new", 0) + n.getOrDefault("viewed", 0), "new", n.getOrDefault("new", 0),
                "viewed", n.getOrDefault("viewed", 0), "archived", n.getOrDefault("archived", 0), "rejected", n.getOrDefault("rejected", 0));
    }

    // ---------------------------------------------------------------- global calls [G]

    private Object global(String call, JsonObject b) {
        switch (call) {
            case "v02/regions": {
                List<Object> l = new ArrayList<>();
                for (Region r : regions.values())
                    l.add(map("abbr", r.abbr, "name", r.name, "domains", map("web", regionWebBase(r.abbr), "api", regionApiBase(r.abbr))));
                return ok("total-found", l.size(), "regions", l);
            }
            case "v02/region-registrations": {
                globalAuth(b);  // a signed-in device asks, for every e-mail it lists (its accounts in other regions too)
                List<Object> regs = new ArrayList<>();
                for (Region r : regions.values()) {
                    List<Object> users = new ArrayList<>();
                    List<String> migrated = new ArrayList<>();
                    for (String e : strings(b, "identifiers")) {
                        User u = findUser(r, norm(e));
                        if (u == null) continue;
                        users.add(map("email", norm(e), "date", iso(u.created)));
                        for (String m : u.migratedRegions) if (!migrated.contains(m)) migrated.add(m);
                    }
                    if (!users.isEmpty()) regs.add(map("region", r.abbr, "region-name", r.name, "users", users,
                            "migration-info", map("migrated-regions", migrated)));
                }
                return ok("registrations", regs);
            }
            case "v02/regions-meta": {
                User me = globalAuth(b);
                List<String> ids = strings(b, "identifiers").stream().map(BackendServer::norm).collect(Collectors.toList());
                List<Invitation> l = new ArrayList<>();
                for (Region r : regions.values()) for (Invitation i : r.invitations)
                    if (me.owns(i.email) && (ids.isEmpty() || ids.contains(i.email))) l.add(i);
                return ok("card-invitations-meta", invitationCounts(l));
            }
            default: return null;
        }
    }

    private User globalAuth(JsonObject b) {
        String home = s(b, "sign-in-region", "region");
        List<Region> order = new ArrayList<>(regions.values());
        if (home != null && regions.containsKey(home)) { order.remove(regions.get(home)); order.add(0, regions.get(home)); }
        ApiError first = null;
        for (Region r : order) {
            try { return auth(r, b); } catch (ApiError e) { if (first == null) first = e; }
        }
        throw first;
    }

    // ---------------------------------------------------------------- regional calls [R]

    private Object regional(Region r, String call, JsonObject b, Map<String, Part> files) {
        switch (call) {
            case "v02/check-user": return checkUser(r, b);
            case "v02/authenticate-user": return authenticate(r, b, files.get("photo"));
            case "v02/verify-user": return verify(r, b);
            case "v02/auto-register": return autoRegister(r, b);
            case "v02/logout.php": {
                User u = auth(r, b);
                u.devices.remove(s(b, "device-token"));
                u.version++;
                return ok("message", "You have been logged out.");
            }
            case "v02/get-api-token": return apiToken(r, b);
            case "v02/update-user": return updateUser(r, b, files.get("photo"));
            case "v02/issue-card": return issueCard(r, b, files.get("thumb"));
            case "v02/get-card-info": return cardInfo(r, b);
            case "v02/activate-cards-with-token": return activateSso(r, b);
            case "v02/sync-user-data": return sync(r, b);
            case "v02/refresh-tokens": return refreshTokens(r, b);
            case "v02/register-user-device": {
                User u = auth(r, b);
                Device d = device(u, b);
                String t = s(b, "device-notification-token");
                if (t != null) d.notif = t;
                return ok("device", deviceJson(d), "data", map("token", d.notif));
            }
            case "v02/notifications": {
                User u = auth(r, b);
                int limit = Math.max(1, i(b, 10, "limit")), offset = Math.max(0, i(b, 0, "offset"));
                List<Object> l = u.notes.stream().filter(n -> !n.archived).sorted(Comparator.comparingLong((Note n) -> n.sentAt).thenComparing(u.notes::indexOf).reversed())
                        .skip(offset).limit(limit).map(this::noteJson).collect(Collectors.toList());
                return ok("timestamp", iso(now()), "limit", limit, "offset", offset, "notifications", l);
            }
            case "v03/notifications-meta": return notificationsMeta(r, b);
            case "v02/update-notification": {
                User u = auth(r, b);
                String id = s(b, "id"), action = nz(s(b, "action"));
                if (r.invitations.stream().anyMatch(i -> i.id.equals(id))) return invitations(r, b);  // the app logs an invitation's view/archive here too
                Note n = u.notes.stream().filter(x -> x.id.equals(id) && !x.archived).findFirst()
                        .orElseThrow(() -> err("E701", "Notification not found."));
                if (action.equals("read")) { n.read = true; n.readAt = iso(now()); }
                else if (action.equals("archive")) n.archived = true;
                else throw err("E702", "Unknown action '" + action + "'.");
                return ok("id", n.id, "action", action);
            }
            case "v02/search-organizations": return searchOrgs(r, b);
            case "v02/get-organization": return getOrg(r, b);
            case "v02/card-invitations": return invitations(r, b);
            case "v02/verifier-key": return verifierKey(r, b);
            default: return null;
        }
    }

    /** Identifier and its type from a request (identifier / email / phone / user-name). */
    static String[] identOf(JsonObject b) {
        String type = s(b, "identifier-type");
        String id = "phone".equals(type) ? s(b, "phone", "identifier", "email") : s(b, "identifier", "email", "phone");
        id = norm(id);
        if (id == null) return null;
        return new String[]{id, type != null ? type : id.contains("@") ? "email" : "phone"};
    }

    private Object checkUser(Region r, JsonObject b) {
        String[] id = identOf(b);
        if (id == null) throw err("E201", "Please enter your e-mail address or phone number.");
        if (id[1].equals("email") && !id[0].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err("E201", "Please enter a valid e-mail address.");
        if (id[1].equals("phone") && !id[0].matches("\\+?\\d{6,15}")) throw err("E201", "Please enter a valid phone number.");
        User u = findUser(r, id[0]);
        Session se = new Session();
        se.token = token("A"); se.ident = id[0]; se.identType = id[1]; se.issued = now();
        r.sessions.put(se.token, se);
        String creds = u == null ? "" : Stream.of(u.email != null ? "email" : null, u.phone != null ? "phone" : null)
                .filter(Objects::nonNull).collect(Collectors.joining(","));
        Map<String, Object> data = map("auth-token", se.token, "token", se.token, "registered", String.valueOf(u != null),
                "user-exists", u != null, "linked", String.valueOf(u != null), "credentials", creds,
                "cards", u == null ? "0" : String.valueOf(activeCards(r, u).size()), "photo", u == null ? "" : photoUrl(r, u.photo),
                "name", u == null ? "" : u.fullName(), "status", String.valueOf(u != null), "identifier", id[0], "identifier-type", id[1]);
        // "verified": the account signed in on the requesting device has proved a credential by a code, so a credential
        // it adds or removes is proved by a code too; an unproved account's change goes straight to verify-user.
        User me = r.users.values().stream().filter(x -> deviceById(x, b) != null).max(Comparator.comparingLong(x -> deviceById(x, b).registered)).orElse(null);
        return ok("data", data, "user", data, "verified", me != null && me.confirmed);
    }

    private Object authenticate(Region r, JsonObject b, Part photo) {
        String action = Optional.ofNullable(s(b, "action")).orElse("register");
        Session old = r.sessions.get(s(b, "token", "auth-token", "access-token"));
        Session se = new Session();
        se.action = action;
        se.issued = now();
        if (action.equals("register") || action.equals("restore")) {
            String[] id = old != null ? new String[]{old.ident, old.identType} : identOf(b);
            if (id == null) throw err("GE011", "Your sign-in request has expired. Please start again.");
            se.ident = id[0];
            se.identType = id[1];
            User u = findUser(r, se.ident);
            // An account made by its e-mail code alone has no name yet: registering again completes its profile.
            if (action.equals("register") && u != null && !u.fullName().isEmpty()) throw err("E203", "An account with " + se.ident + " already exists. Log in instead.");
            if (action.equals("restore") && u == null) throw err("E203", "No account was found for " + se.ident + ".");
            se.user = u;
            se.profile = b;
            se.photo = store(photo);
            se.code = sendCode(se.ident, action, null);
        } else {
            User u = auth(r, b);
            se.user = u;
            String target = norm(s(b, "identifier", "target", "card-id", "phone", "email"));
            se.target = target;
            se.ident = u.email != null ? u.email : u.phone;
            se.identType = se.ident.contains("@") ? "email" : "phone";
            switch (action) {
                case "unlink-card":  // card ids are not e-mails: as sent, not lower-cased
                    se.target = s(b, "identifier", "target", "card-id");
                    if (se.target == null || !u.cards.containsKey(se.target)) throw err("E203", "This card is not in your account.");
                    se.code = sendCode(se.ident, action, null);
                    break;
                case "unlink-device":
                    if (target == null || u.devices.values().stream().noneMatch(d -> d.id.equalsIgnoreCase(target)))
                        throw err("E203", "This device is not linked to your account.");
                    se.code = sendCode(se.ident, action, null);
                    break;
                case "add-credential":
                case "add-alternate-email":
                    if (target == null) throw err("E203", "Please enter the e-mail address or phone number to add.");
                    for (Region x : regions.values()) {
                        User other = findUser(x, target);
                        if (other != null && !other.id.equals(u.id))
                            throw target.contains("@") ? err("E208", "Email ID is already linked to another account.")
                                    : err("E203", "This phone number is already linked to another account.");
                    }
                    if (u.owns(target)) throw err("E203", target + " is already on your account.");
                    se.code = sendCode(target, action, null);
                    break;
                case "unlink-credential":
                    if (target == null || !u.owns(target) || target.equals(u.email)) throw err("E203", "This credential can't be removed.");
                    se.code = sendCode(se.ident, action, null);
                    break;
                case "update-credential":
                    if (target == null || !target.contains("@")) throw err("E203", "Please enter a valid new e-mail address.");
                    if (userAnywhere(target) != null) throw err("E208", "Email ID is already linked to another account.");
                    se.code = sendCode(u.email, action, "&old-email=" + u.email);
                    se.code2 = sendCode(target, action, "&new-email=" + target);
                    break;
                default: throw err("E205", "Unknown action '" + action + "'.");
            }
        }
        // The app verifies with the token it sent here (check-user's), so the new session keeps it.
        se.token = old != null ? old.token : token("A");
        r.sessions.put(se.token, se);
        String to = se.code2 != null ? se.ident + " and " + se.target : Set.of("add-credential", "add-alternate-email").contains(action) ? se.target : se.ident;
        return ok("message", "A verification code was sent to " + to + ".", "token", se.token, "auth-token", se.token, "action", action,
                "locale", Optional.ofNullable(s(b, "locale", "language")).orElse("en"));
    }

    User userAnywhere(String ident) {
        for (Region x : regions.values()) { User u = findUser(x, ident); if (u != null) return u; }
        return null;
    }

    private Object verify(Region r, JsonObject b) {
        Session se = r.sessions.get(s(b, "token", "auth-token", "access-token"));
        if (se != null && se.action == null && s(b, "action") != null) return verifyUnproved(r, se, b);
        if (se == null || se.code == null) throw err("GE011", "Your verification request has expired. Please request a new code.");
        if (se.issued + CODE_TTL_MS < now()) { r.sessions.remove(se.token); throw err("E303", "The verification code has expired. Please request a new one."); }
        String code = nz(s(b, "code")).trim(), oldCode = null;
        if (code.contains(":")) { oldCode = code.substring(0, code.indexOf(':')); code = code.substring(code.indexOf(':') + 1); }  // the change-email screen sends both codes as "old:new"
        boolean good = se.code2 == null ? code.equals(se.code) : code.equals(se.code2) && oldCode != null && oldCode.trim().equals(se.code);
        if (!good) {
            if (++se.attempts >= MAX_ATTEMPTS) { r.sessions.remove(se.token); throw err("E304", "Too many wrong codes. Please request a new code."); }
            throw err("E302", "The verification code is incorrect.");
        }
        r.sessions.remove(se.token);
        User u = se.user;
        Device d;
        switch (se.action) {
            case "register":
            case "restore":
                if (u == null || se.action.equals("register")) {
                    if (u == null && findUser(r, se.ident) != null) throw err("E203", "An account with " + se.ident + " already exists.");
                    if (u == null) u = newUser(r, se.ident);
                    applyProfile(u, se.profile);
                    if (se.photo != null) u.photo = se.photo;
                    // Still without a name, the registration stays open under its token for the profile step.
                    if (u.fullName().isEmpty()) { se.code = null; r.sessions.put(se.token, se); }
                }
                d = registerDevice(u, b, se.profile);
                break;
            default:
                d = u.devices.get(s(b, "device-token"));
                if (d == null) d = deviceById(u, b);
                switch (se.action) {
                    case "unlink-card": u.cards.remove(se.target); break;
                    case "unlink-device": u.devices.values().removeIf(x -> x.id.equalsIgnoreCase(se.target)); break;
                    case "add-credential": if (se.target.contains("@")) u.altEmails.add(se.target); else u.phone = se.target; break;
                    case "add-alternate-email": u.altEmails.add(se.target); break;
                    case "unlink-credential": if (se.target.equals(u.phone)) u.phone = null; else u.altEmails.remove(se.target); break;
                    case "update-credential": u.altEmails.remove(se.target); u.email = se.target; break;
                    default: break;
                }
                u.version++;
                if (d != null && !u.devices.containsKey(d.token)) d = null;
        }
        u.confirmed = true;
        return verified(r, u, d, se.action);
    }

    private Map<String, Object> verified(Region r, User u, Device d, String action) {
        return ok("message", "Verified.", "action", action, "user-token", u.userToken, "device-token", d == null ? "" : d.token,
                "email", nz(u.email), "phone", nz(u.phone), "user", profile(r, u));
    }

    static Device deviceById(User u, JsonObject b) {
        String id = nz(s(b, "device-id"));
        return u.devices.values().stream().filter(x -> x.id.equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    /** verify-user without a code, on check-user's token: an account that has proved no credential (check-user's "verified"
     *  false) adds or removes the identifier looked up as it is; a proved account must prove the change by a code. */
    private Object verifyUnproved(Region r, Session se, JsonObject b) {
        User u = auth(r, b);
        String action = s(b, "action");
        if (u.confirmed) throw err("E302", "Please enter the verification code.");
        r.sessions.remove(se.token);
        if (action.equals("add-credential")) {
            User other = userAnywhere(se.ident);
            if (other != null && !other.id.equals(u.id)) throw err("E203", "This phone number is already linked to another account.");
            if (se.ident.contains("@")) { if (!u.owns(se.ident)) u.altEmails.add(se.ident); } else u.phone = se.ident;
        } else if (action.equals("unlink-credential")) {
            if (!u.owns(se.ident) || se.ident.equals(u.email)) throw err("E203", "This credential can't be removed.");
            if (se.ident.equals(u.phone)) u.phone = null; else u.altEmails.remove(se.ident);
        } else throw err("E205", "Unknown action '" + action + "'.");
        u.version++;
        return verified(r, u, device(u, b), action);
    }

    static void applyProfile(User u, JsonObject b) {
        JsonObject in = o(b, "auth-input");
        if (in != null) for (String k : PROFILE_KEYS) if (s(in, k) != null) u.prof.put(k, s(in, k));
    }

    private Object autoRegister(Region r, JsonObject b) {
        JsonObject c = claims(s(b, "sso-token", "token"));
        if (c == null || !c.has("email")) throw err("E601", "The sign-in link is invalid or has expired.");
        String email = norm(c.get("email").getAsString());
        if (c.has("region") && !c.get("region").getAsString().equals(r.abbr))
            throw err("E602", "This sign-in belongs to region " + c.get("region").getAsString() + ".");
        User u = findUser(r, email);
        boolean created = u == null;
        if (created) u = newUser(r, email);
        if (c.has("inv")) for (Invitation i : r.invitations) if (i.id.equals(c.get("inv").getAsString()) && i.status.equals("new")) i.status = "viewed";
        Device d = registerDevice(u, b);
        return ok("message", created ? "Your account was created." : "Welcome back.", "action", created ? "register" : "login",
                "user-token", u.userToken, "device-token", d.token, "email", email, "region", r.abbr);
    }

    private Object apiToken(Region r, JsonObject b) {
        User u = auth(r, b);
        Org o = r.orgs.get(s(b, "institute-id", "account-id", "organization-id", "organisation-id"));
        if (o == null) throw err("E404", "Organisation not found.");
        Template t = o.templates.get(s(b, "card-template-id", "template-id"));
        if (t == null && o.templates.size() == 1) t = o.templates.values().iterator().next();
        if (t == null) throw err("E404", "Card template not found.");
        return ok("token", newApiToken(r, u, o, t).token, "institute-id", o.id, "card-template-id", t.id);
    }

    ApiToken newApiToken(Region r, User u, Org o, Template t) {
        ApiToken a = new ApiToken();
        a.token = token("K"); a.userId = u.id; a.orgId = o.id; a.templateId = t.id;
        r.apiTokens.put(a.token, a);
        return a;
    }

    private Object updateUser(Region r, JsonObject b, Part photo) {
        User u = auth(r, b);
        String action = Optional.ofNullable(s(b, "action")).orElse("update");
        switch (action) {
            case "update":
                if ("phone".equals(s(b, "request-key"))) {
                    String p = norm(s(b, "request-value"));
                    if (p != null && userAnywhere(p) != null && !u.owns(p)) throw err("E203", "This phone number is already linked to another account.");
                    u.phone = p;
                }
                break;
            case "unlink-photo": u.photo = null; break;
            case "add-alternate-email": {
                JsonObject req = o(b, "api-request", "request");
                String tok = Optional.ofNullable(s(req, "token", "value")).orElse(s(b, "request-value", "token", "sso-token"));
                JsonObject c = claims(tok);
                if (c == null || !c.has("email")) throw err("E601", "The sign-in link is invalid or has expired.");
                String email = norm(c.get("email").getAsString());
                User other = userAnywhere(email);
                if (other != null && !other.id.equals(u.id)) throw err("E208", "Email ID is already linked to another account.");
                if (!u.owns(email)) u.altEmails.add(email);
                        break;
            }
            case "update-migration-info": {
                // Sent to the region the account moved to (the details' region): the accounts it came from stop reporting it.
                if (!r.abbr.equals(s(o(o(b, "migration-info"), "details"), "region"))) throw err("E801", "Unknown migration region.");
                for (Region x : regions.values()) {
                    User src = x == r ? null : userByToken(x, u.userToken);
                    if (src != null && src.migratedRegions.remove(r.abbr)) src.version++;
                }
                break;
            }
            default: throw err("E205", "Unknown action '" + action + "'.");
        }
        Photo p = store(photo);
        if (p != null) u.photo = p;
        u.version++;
        return ok("message", "Your profile was updated.", "user", profile(r, u));
    }

    private Object sync(Region r, JsonObject b) {
        User u = auth(r, b);
        Device d = device(u, b);
        d.syncedVersion = u.version;
        d.syncs++;
        Object update = older(b, latestAppVersion) ? map("title", "Update available", "message", "Version " + latestAppVersion + " is available.") : null;
        return ok("user", profile(r, u), "app", map("native", nativeCard, "force-update", older(b, minAppVersion),
                "show-ratings", d.syncs % ratingsEvery == 0, "update-notification", update), "devices", devices(u), "cards", activeCards(r, u));
    }

    private Object notificationsMeta(Region r, JsonObject b) {
        User u = auth(r, b);
        Device d = device(u, b);
        long unread = u.notes.stream().filter(n -> !n.archived && !n.read).count();
        String last = u.notes.stream().filter(n -> !n.archived).mapToLong(n -> n.sentAt).max().stream().mapToObj(BackendServer::iso).findFirst().orElse("");
        List<Invitation> inv = r.invitations.stream().filter(i -> u.owns(i.email)).collect(Collectors.toList());
        Object update = older(b, latestAppVersion) ? "Version " + latestAppVersion + " is available." : null;
        boolean changed = u.version > d.syncedVersion;
        return ok("push-notifications", map("unread-count", String.valueOf(unread), "last-message-time", last),
                "version-notification", map("force-update", older(b, minAppVersion), "update-notification", update),
                "card-invitations", invitationCounts(inv), "card-migrated", changed, "dashboard-updated", changed);
    }

    private Object refreshTokens(Region r, JsonObject b) {
        User u = auth(r, b);
        List<Object> out = new ArrayList<>();
        for (String t : strings(b, "tokens")) {
            JsonObject c = claims(t);
            String email = c != null && c.has("email") ? c.get("email").getAsString() : "";
            String iid = c != null && c.has("iid") ? c.get("iid").getAsString() : "";
            if (c == null || !u.owns(email)) { out.add(map("email", email, "code", "INVALID", "token", t, "retry-interval", 0, "institution-id", iid)); continue; }
            Map<String, Object> cl = new LinkedHashMap<>();
            for (String k : c.keySet()) if (!k.equals("iat") && !k.equals("exp")) cl.put(k, c.get(k).getAsString());
            out.add(map("email", email, "code", "OK", "token", jwt(cl, 86400), "retry-interval", 60, "institution-id", iid));
        }
        return ok("data", out);
    }

    private Object activateSso(Region r, JsonObject b) {
        User u = auth(r, b);
        JsonObject c = claims(s(b, "token"));
        if (c == null || !c.has("email") || !c.has("iid")) throw err("E601", "The sign-in link is invalid or has expired.");
        String email = norm(c.get("email").getAsString());
        if (!u.owns(email)) throw err("E203", email + " is not linked to your account.");
        Org o = r.orgs.get(c.get("iid").getAsString());
        if (o == null || !o.sso) throw err("E404", "Organisation not found.");
        Map<String, String> member = o.roster.stream().filter(m -> email.equalsIgnoreCase(m.get("email"))).findFirst().orElse(Map.of("email", email));
        Template t = o.templates.values().stream().filter(x -> member.containsKey(x.credentialKey)).findFirst()
                .orElse(o.templates.values().stream().filter(x -> x.forceSso).findFirst().orElse(o.templates.values().iterator().next()));
        Card card = u.cards.values().stream().filter(x -> x.templateId.equals(t.id)).findFirst().orElse(null);
        String wanted = s(b, "card-id");
        if (wanted != null && u.cards.containsKey(wanted)) card = u.cards.get(wanted);
        if (card == null) {
            card = newCard(r, u, o, t, newApiToken(r, u, o, t));
            card.installType = "sso";
            card.values.putAll(member);
            card.verified = true;
            card.status = "active";
        }
        card.ssoActivated = true;
        card.updated = now();
        u.version++;
        Map<String, Object> claims = new LinkedHashMap<>();
        for (String k : c.keySet()) if (!k.equals("iat") && !k.equals("exp")) claims.put(k, c.get(k).getAsString());
        return ok("message", "Card activated", "token", jwt(claims, 86400), "email", email, "card-id", card.id);
    }

    private Card newCard(Region r, User u, Org o, Template t, ApiToken a) {
        Card c = new Card();
        c.id = "C" + (++seq); c.orgId = o.id; c.templateId = t.id; c.apiToken = a.token; c.created = c.updated = now();
        u.cards.put(c.id, c);
        return c;
    }

    private Object cardInfo(Region r, JsonObject b) {
        User u = auth(r, b);
        Card c = u.cards.get(nz(s(b, "card-id")));
        if (c == null) throw err("E404", "Card not found.");
        Map<String, Object> card = cardJson(r, u, c);
        return ok("card", card, "card-info", card);
    }

    // ---------------------------------------------------------------- R9 issue-card

    private Object issueCard(Region r, JsonObject b, Part thumb) {
        User u = auth(r, b);
        String step = nz(s(b, "step-action")), install = Optional.ofNullable(s(b, "installation-type")).orElse("search");
        String apiTok = s(b, "api-token");
        JsonObject signIn = install.equals("sso") ? claims(apiTok) : null;  // an SSO install may send the institution's sign-in token instead
        if (signIn != null && signIn.has("email") && u.owns(norm(signIn.get("email").getAsString()))) apiTok = null;
        ApiToken a = apiTok == null ? null : r.apiTokens.get(apiTok);
        if (apiTok != null && (a == null || !a.userId.equals(u.id))) throw err("E401", "The card token is not valid. Please start again.");
        String cid = s(b, "card-id");
        Card c = cid == null ? null : u.cards.get(cid);
        if (cid != null && c == null) throw err("E404", "Card not found.");
        Org o = r.orgs.get(Optional.ofNullable(s(b, "institute-id")).orElse(c != null ? c.orgId : a != null ? a.orgId
                : signIn != null && signIn.has("iid") ? signIn.get("iid").getAsString() : ""));
        if (o == null) throw err("E404", "Organisation not found.");
        String tid = Optional.ofNullable(s(b, "card-template-id")).orElse(c != null ? c.templateId : a != null ? a.templateId : "");
        Template t = o.templates.get(tid);
        if (t == null && o.templates.size() == 1) t = o.templates.values().iterator().next();
        if (t == null) throw err("E404", "Card template not found.");
        if (a != null && !a.orgId.equals(o.id)) throw err("E401", "The card token is not valid for this organisation.");
        if (a == null && !(install.equals("sso") && o.sso) && !step.equals("initialize")) throw err("E401", "A card token is required. Please start again.");
        if (a == null) a = newApiToken(r, u, o, t);
        if (c == null) { final Template tt = t; c = u.cards.values().stream().filter(x -> x.templateId.equals(tt.id)).findFirst().orElse(null); }
        if (c == null) {
            if (t.inviteOnly && invitationFor(r, u, t) == null) throw err("E405", "This card is by invitation only.");
            c = newCard(r, u, o, t, a);
            c.installType = install;
        }
        boolean active = c.status.equals("active");
        Map<String, String> given = new LinkedHashMap<>();
        JsonElement fe = b.get("fields");
        if (fe != null && fe.isJsonArray())
            for (JsonElement x : fe.getAsJsonArray())
                if (x.isJsonObject() && s(x.getAsJsonObject(), "field-key") != null)
                    given.put(s(x.getAsJsonObject(), "field-key"), nz(s(x.getAsJsonObject(), "field-value")));
        Photo ph = store(thumb);
        if (ph != null) c.draftPhoto = ph;
        String nextReq = s(b, "next-step"), next;
        List<FieldDef> showFields = t.fields;
        switch (step) {
            case "initialize":
                c.draft.clear();
                if (!active) c.draftPhoto = ph;
                if (!t.authFields.isEmpty() && !c.verified) { next = "check-card-exists"; showFields = t.authFields; }
                else if ("upload-photo".equals(nextReq) && t.photo) next = "upload-photo";
                else next = active ? (t.editable ? "update-card" : "confirm-update") : "create-card";
                break;
            case "check-card-exists": {
                if (!t.authFields.isEmpty()) {
                    JsonObject ai = o(b, "auth-identity");
                    String sso = "sso".equals(s(ai, "type")) ? s(ai, "value") : null;
                    JsonObject signedIn = claims(sso);  // the app sends the SSO token it stored for the institution
                    if (signedIn != null && signedIn.has("email")) sso = signedIn.get("email").getAsString();
                    Map<String, String> match = null;
                    for (Map<String, String> m : o.roster) {
                        boolean all = sso != null ? sso.equalsIgnoreCase(m.get(t.authFields.get(0).key)) || sso.equalsIgnoreCase(m.get("email"))
                                : t.authFields.stream().allMatch(f -> given.get(f.type) != null && given.get(f.type).trim().equalsIgnoreCase(nz(m.get(f.key))));
                        if (all) { match = m; break; }
                    }
                    if (match == null) {
                        List<Object> info = t.authFields.stream().map(f -> map("field-key", f.type, "error-code", "E501",
                                "error-message", "No " + o.name + " record matches these details.")).collect(Collectors.toList());
                        throw new ApiError("E501", "", info);
                    }
                    c.verified = true;
                    c.draft.putAll(match);
                }
                next = active ? "update-card" : "create-card";
                break;
            }
            case "create-card":
            case "update-card": {
                if (!t.authFields.isEmpty() && !c.verified) throw err("E503", "Please confirm your membership first.");
                List<Object> info = new ArrayList<>();
                Map<String, String> cand = new LinkedHashMap<>(c.draft);
                for (FieldDef f : t.fields) {
                    if (f.type.equals("thumb")) continue;
                    String v = given.get(f.type);
                    if (v != null && (f.editable || !active) && !f.institution) cand.put(f.key, v.trim());
                    String e = f.check(Optional.ofNullable(cand.get(f.key)).orElse(nz(c.values.get(f.key))));
                    if (e != null) info.add(map("field-key", f.type, "error-code", "E500", "error-message", e));
                }
                if (!info.isEmpty()) throw new ApiError("E500", "", info);
                c.draft.putAll(cand);
                boolean needPhoto = t.photo && c.photo == null && c.draftPhoto == null;
                next = needPhoto || "upload-photo".equals(nextReq) && t.photo ? "upload-photo" : "confirm-update";
                break;
            }
            case "upload-photo":
                if (ph == null && t.photo && c.photo == null && c.draftPhoto == null) throw err("E502", "Please choose a photo for your card.");
                next = "confirm-update";
                break;
            case "confirm-update": {
                if (!active && u.cards.values().stream().filter(x -> x.status.equals("active")).count() >= maxCards)
                    throw err("GE042", "Maximum card limit was reached.");
                if (!t.authFields.isEmpty() && !c.verified) throw err("E503", "Please confirm your membership first.");
                Map<String, String> merged = new LinkedHashMap<>(c.values);
                merged.putAll(c.draft);
                final Card card = c;
                if (t.fields.stream().anyMatch(f -> !f.type.equals("thumb") && f.check(nz(merged.get(f.key))) != null))
                    throw err("E504", "Some required details are missing. Please complete the form.");
                if (t.photo && c.photo == null && c.draftPhoto == null) throw err("E502", "Please add a photo for your card.");
                c.values.clear();
                c.values.putAll(merged);
                c.draft.clear();
                if (c.draftPhoto != null) c.photo = c.draftPhoto;
                c.draftPhoto = null;
                c.status = "active";
                c.updated = now();
                if (!active) c.created = c.updated;
                u.version++;
                note(u, active ? "Card updated" : "Card ready", "Your " + t.name + " from " + o.name + (active ? " was updated." : " is ready."),
                        "Your " + t.title + " is now in your wallet.");
                for (Invitation i : r.invitations)
                    if (i.templateId.equals(t.id) && u.owns(i.email)) i.status = "accepted";
                next = "";
                break;
            }
            default: throw err("E400", "Unknown step-action '" + step + "'.");
        }
        Map<String, String> vals = new LinkedHashMap<>(c.values);
        vals.putAll(c.draft);
        Photo submitted = Optional.ofNullable(c.draftPhoto).orElse(c.photo);
        Map<String, Object> card = cardJson(r, u, c);
        card.put("fields", fieldsJson(r, t.fields, vals, submitted));  // as submitted: an active card's changes too
        return ok("message", next.isEmpty() ? "Your card was saved." : "", "next-step-action", next, "action", next,
                "next-step-required", !next.isEmpty(), "account-id", o.id, "institute-id", o.id, "card-id", c.id,
                "card-template-id", t.id, "api-token", a.token, "card", card,
                "fields", fieldsJson(r, showFields, showFields == t.authFields ? Map.of() : vals, submitted),
                "sso-settings", ssoSettings(r, o, t, c), "error-info", List.of());
    }

    // ---------------------------------------------------------------- section 6 calls

    /**
     * The directory spans every region (an organisation's country names its region). Type "0" (what the app sends while its
     * type picker is hidden) or none means any type; the country is country-shortname (from the location) or else the one the
     * user picked; search-type "exact" matches the whole name, "relative" any word of it (or a word's start); lat/long keep
     * the organisations within radius (unit mi or km).
     */
    private Object searchOrgs(Region r, JsonObject b) {
        String type = s(b, "type"), name = nz(s(b, "search-name")).toLowerCase().trim(), zip = s(b, "zip");
        String country = Optional.ofNullable(s(b, "country-shortname")).orElse(s(b, "user-country-shortname"));
        boolean relative = "relative".equalsIgnoreCase(s(b, "search-type"));
        JsonObject adv = o(b, "advanced-filters");
        String domain = s(adv, "domain");
        boolean ssoOnly = "true".equalsIgnoreCase(s(adv, "sso-enabled"));
        double lat = dbl(s(b, "lat")), lng = dbl(s(b, "long")), radius = dbl(Optional.ofNullable(s(b, "radius")).orElse("10"));
        double km = radius * ("km".equalsIgnoreCase(s(b, "unit")) ? 1 : 1.609344);
        List<Org> hits = new ArrayList<>();
        for (Region x : regions.values())
            for (Org o : x.orgs.values()) {
                String text = (o.name + " " + o.nicknames).toLowerCase();
                boolean named = name.isEmpty() || (relative ? Arrays.stream(name.split("[^\\p{L}\\d]+")).anyMatch(w -> w.length() >= 3
                        && Arrays.stream(text.split("[^\\p{L}\\d]+")).anyMatch(t -> t.startsWith(w))) : text.contains(name));
                if (named && (type == null || type.equals("0") || o.type.equals(type)) && (country == null || o.country.equalsIgnoreCase(country))
                        && (zip == null || o.zip.startsWith(zip)) && (Double.isNaN(lat) || Double.isNaN(lng) || distanceKm(lat, lng, o.lat, o.lng) <= km)
                        && (domain == null || o.domain.equalsIgnoreCase(domain)) && (!ssoOnly || o.sso)) hits.add(o);
            }
        int limit = Math.max(1, i(b, 20, "limit")), offset = Math.max(0, i(b, 0, "offset"));
        List<Object> page = hits.stream().skip(offset).limit(limit).map(o -> orgJson(regionOf(o), o)).collect(Collectors.toList());
        return ok("total-found", hits.size(), "limit", limit, "offset", offset, "organizations", page);
    }

    Region regionOf(Org o) { return regions.values().stream().filter(x -> x.orgs.containsValue(o)).findFirst().orElseThrow(); }

    static double dbl(String v) { try { return v == null ? Double.NaN : Double.parseDouble(v); } catch (NumberFormatException e) { return Double.NaN; } }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object getOrg(Region r, JsonObject b) {
        String iid = s(b, "institute-id", "iid"), ctid = s(b, "template-id", "card-template-id", "ctid");
        JsonObject c = claims(s(b, "token"));
        if (c != null && iid == null && c.has("iid")) iid = c.get("iid").getAsString();
        if (c != null && ctid == null && c.has("ctid")) ctid = c.get("ctid").getAsString();
        if (s(b, "token") != null && c == null) throw err("E601", "The invitation link is invalid or has expired.");
        Org o = iid != null ? r.orgs.get(iid) : null;
        if (o == null && ctid != null) for (Org x : r.orgs.values()) if (x.templates.containsKey(ctid)) o = x;
        if (o == null) throw err("E404", "Organisation not found.");
        return ok("total-found", 1, "organization", orgJson(r, o), "card-template-id", nz(ctid));
    }

    private Object invitations(Region r, JsonObject b) {
        User u = auth(r, b);
        String id = s(b, "id"), action = s(b, "action");
        if (id != null) {
            Invitation inv = r.invitations.stream().filter(i -> i.id.equals(id) && u.owns(i.email)).findFirst()
                    .orElseThrow(() -> err("E404", "Invitation not found."));
            if (!Set.of("view", "archive").contains(nz(action))) throw err("E702", "Unknown action '" + action + "'.");
            inv.status = action.equals("view") ? "viewed" : "archived";
        }
        List<Object> l = new ArrayList<>();
        for (Invitation i : r.invitations) {
            if (!u.owns(i.email)) continue;
            Org o = r.orgs.get(i.orgId);
            l.add(map("id", i.id, "template-id", i.templateId, "institution-name", o == null ? "" : o.name, "institution-id", i.orgId,
                    "email", i.email, "link", i.link, "status", i.status, "sent-on", rfc(i.sentOn), "expiration-date", rfc(i.expires),
                    "region", r.abbr, "meta", o == null ? "" : o.templates.get(i.templateId).name));
        }
        return ok("invitations", l, "card-invitations-meta", invitationCounts(r.invitations.stream().filter(i -> u.owns(i.email)).collect(Collectors.toList())));
    }

    /** With request= (a verifierQr) the invitation token whose issuer is this call without it; without, the key data. */
    private Object verifierKey(Region r, JsonObject b) {
        try {
            if (verifierKeys == null) { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); verifierKeys = g.generateKeyPair(); otherKeys = g.generateKeyPair(); }
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        String rid = s(b, "request");
        if (rid != null && !verifierRequests.containsKey(rid)) throw err("E404", "Verification request not found.");
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(verifierKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        Map<String, Object> key = rid != null ? map("invitation", jwt(map("iss", regionApiBase(r.abbr) + "v02/verifier-key", "jti", rid,
                "requested", verifierRequests.get(rid)), 600, (forgedRequests.contains(rid) ? otherKeys : verifierKeys).getPrivate())) : map("invitation", null, "access-token", token("V"), "public-key", pem);
        return map("result", map("status", "success", "key-data", key));
    }

    // ---------------------------------------------------------------- web pages [web base]

    /** The user of the region who holds the card of this id, or null. */
    static User cardOwner(Region r, String cid) {
        return r.users.values().stream().filter(u -> u.cards.containsKey(nz(cid))).findFirst().orElse(null);
    }

    private void web(HttpExchange ex, Region r, String path, Map<String, String> q, Map<String, Part> uploads) throws IOException {
        String title, body;
        synchronized (this) {
            Photo file = path.startsWith("files/") ? files.get(path.substring(6)) : null;
            Org logo = path.startsWith("logo/") ? r.orgs.get(path.substring(5).replace(".png", "")) : null;
            if (file != null) { sendRaw(ex, 200, file.type, file.data); return; }
            for (User u : path.startsWith("barcode/") ? r.users.values() : List.<User>of()) {
                Card c = u.cards.get(path.substring(8).replace(".png", ""));
                if (c != null) { sendRaw(ex, 200, "image/png", barcodePng(r, c)); return; }
            }
            if (logo != null) { sendRaw(ex, 200, "image/png", png(96, 48, logo.color)); return; }  // a block in the organisation's colour
            Note note = path.startsWith("notes/") ? r.users.values().stream().flatMap(u -> u.notes.stream())
                    .filter(n -> path.substring(6).replace(".png", "").equals(n.id)).findFirst().orElse(null) : null;
            if (note != null && path.endsWith(".png")) { sendRaw(ex, 200, "image/png", png(96, 54, "#1565C0")); return; }
            if (note != null) {  // the page a notification links to, with the Open Graph tags a link preview reads
                String base = regionWebBase(r.abbr) + "/notes/" + note.id;
                String head = og("title", note.title) + og("description", note.message) + og("url", base) + og("image", base + ".png")
                        + (note.media.isEmpty() ? "" : og("video", note.media));
                page(ex, 200, note.title, "<p>" + esc(note.full) + "</p>", head);
                return;
            }
            if (path.startsWith("files/") || path.startsWith("logo/") || path.startsWith("notes/") || path.startsWith("barcode/")) { sendRaw(ex, 404, "text/plain", new byte[0]); return; }
            if (path.equals("sso")) {
                Org o = r.orgs.get(nz(q.get("iid")));
                if (o == null || !o.sso) { page(ex, 404, "Not found", "<p>Unknown institution.</p>"); return; }
                String email = norm(q.get("email"));
                if (email != null && email.endsWith("@" + o.domain)) {
                    ex.getResponseHeaders().set("Location", "id123://sso?token=" + ssoToken(r.abbr, o.id, email));
                    sendRaw(ex, 302, "text/plain", new byte[0]);
                    return;
                }
                title = o.name + " sign-in";
                body = (email != null ? "<p>Use your @" + esc(o.domain) + " address.</p>" : "") + "<form method='get'><input type='hidden' name='iid' value='"
                        + esc(o.id) + "'><input name='email' placeholder='you@" + esc(o.domain) + "'><button>Sign in</button></form>";
            } else if (path.equals("card") || path.equals("feedback")) {  // the card's page and its feedback form, for its owner's tokens
                User owner = cardOwner(r, q.get("cid"));
                Card c = owner == null ? null : owner.cards.get(q.get("cid"));
                if (c == null || !owner.userToken.equals(q.get("ut")) || !owner.devices.containsKey(nz(q.get("dt")))) {
                    page(ex, 403, "Card unavailable", "<p>This card can't be shown.</p>");
                    return;
                }
                Template t = r.orgs.get(c.orgId).templates.get(c.templateId);
                if (path.equals("feedback")) { feedbackPage(ex, t.title + " feedback", q, c.feedback); return; }  // kept with the card for its institution
                StringBuilder sb = new StringBuilder("<h2>" + esc(t.title) + "</h2><p>" + esc(r.orgs.get(c.orgId).name) + "</p><dl>");
                for (FieldDef f : t.fields) sb.append("<dt>").append(esc(f.label)).append("</dt><dd>").append(esc(c.values.get(f.key))).append("</dd>");
                title = t.name;
                body = sb.append("</dl>").toString();
            } else if (path.equals("upload-photo")) {  // the card's completion link: the photo sent here becomes the card's photo (a draft's until issued)
                User owner = cardOwner(r, q.get("cid"));
                Card c = owner == null ? null : owner.cards.get(q.get("cid"));
                if (c == null) { page(ex, 404, "Not found", "<p>Unknown card.</p>"); return; }
                Photo ph = store(uploads.get("photo"));
                if (ph != null && c.status.equals("active")) c.photo = ph;
                else if (ph != null) c.draftPhoto = ph;
                if (ph != null) owner.version++;
                title = "Upload photo";
                body = ph != null ? "<p>Your photo was added to your card.</p>"
                        : "<form method='post' enctype='multipart/form-data'><input type='file' name='photo' accept='image/*'><button>Upload</button></form>";
            } else if (path.startsWith("terms/")) {  // the terms stored for the card's template
                Template t = r.orgs.values().stream().map(o -> o.templates.get(path.substring(6))).filter(Objects::nonNull).findFirst().orElse(null);
                if (t == null) { page(ex, 404, "Not found", "<p>Unknown card.</p>"); return; }
                title = t.title + " terms";
                body = "<p>" + esc(t.terms) + "</p>";
            } else if (path.equals("user/account/delete/request") || path.equals("app/feedback")) {  // for the account of the tokens
                User u = userByToken(r, nz(q.get("ut")));
                if (u == null || !u.devices.containsKey(nz(q.get("dt")))) { page(ex, 403, "Not signed in", "<p>Please sign in to the app again.</p>"); return; }
                if (path.equals("app/feedback")) { feedbackPage(ex, "Feedback", q, u.feedback); return; }  // kept with the account
                if (q.containsKey("confirm") && u.deletionRequested == 0) u.deletionRequested = now();  // the form's button confirms
                title = "Delete your account";
                body = u.deletionRequested != 0 ? "<p>Your request to delete your account was received on " + day(u.deletionRequested) + ".</p>"
                        : "<form method='post'><p>Delete the account of " + esc(Optional.ofNullable(u.email).orElse(u.phone))
                        + " with its cards?</p><button name='confirm' value='yes'>Request deletion</button></form>";
            } else if (path.equals("learn-more")) {  // what the app is for, as the sign-up button offers it
                title = "Learn more";
                body = "<p>Keep the ID cards of your school, work and clubs in " + esc(r.name) + " on your phone.</p>";
            } else if (path.equals("ai") || path.equals("ci")) {  // the request to add an institution, or to claim one, filled from what the app knows
                String ui = q.containsKey("ui") ? new String(Base64.getUrlDecoder().decode(q.get("ui")), StandardCharsets.UTF_8) : "";
                Map<String, String> user = query(ui);
                title = path.equals("ai") ? "Request an institution" : "Claim your institution";
                body = "<form method='get'><input name='name' placeholder='Institution name'><input name='type' value='" + esc(q.get("type"))
                        + "'><input name='zip' value='" + esc(q.get("zip")) + "'><input name='country' value='" + esc(q.get("country"))
                        + "'><input name='from' value='" + esc((nz(user.get("fname")) + " " + nz(user.get("lname"))).trim() + " " + nz(user.get("email")))
                        + "'><button>Send request</button></form>";
            } else {
                page(ex, 404, "Not found", "<p>No such page.</p>");
                return;
            }
        }
        page(ex, 200, title, body);
    }

    /** The card's code as its issuer draws it: the barcode-id field's value in the template's barcode type, black on white. */
    private static byte[] barcodePng(Region r, Card c) throws IOException {
        Template t = r.orgs.get(c.orgId).templates.get(c.templateId);
        String value = t.fields.stream().filter(f -> f.type.equals("barcode-id")).map(f -> nz(c.values.get(f.key))).findFirst().orElse(c.id);
        com.google.zxing.BarcodeFormat format = Map.of("aztec", com.google.zxing.BarcodeFormat.AZTEC, "code128", com.google.zxing.BarcodeFormat.CODE_128,
                "code39", com.google.zxing.BarcodeFormat.CODE_39, "pdf417", com.google.zxing.BarcodeFormat.PDF_417).getOrDefault(t.barcode, com.google.zxing.BarcodeFormat.QR_CODE);
        com.google.zxing.common.BitMatrix m;
        try { m = new com.google.zxing.MultiFormatWriter().encode(value.isEmpty() ? c.id : value, format, 300, 150); }
        catch (com.google.zxing.WriterException | IllegalArgumentException e) { throw new IOException(e); }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        return png(img);
    }

    /** A feedback page: its form, or, when the form sent its message to the page, the thanks, the message kept in kept. */
    private static void feedbackPage(HttpExchange ex, String title, Map<String, String> q, List<String> kept) throws IOException {
        String message = nz(q.get("message")).trim();
        if (!message.isEmpty()) kept.add(message);
        page(ex, 200, title, message.isEmpty() ? "<form method='post'><textarea name='message'></textarea><button>Send</button></form>"
                : "<p>Thank you for your feedback.</p>");
    }

    private static void page(HttpExchange ex, int status, String title, String body) throws IOException { page(ex, status, title, body, ""); }

    private static void page(HttpExchange ex, int status, String title, String body, String head) throws IOException {
        String html = "<!doctype html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title>" + head + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        sendRaw(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String og(String property, String content) { return "<meta property='og:" + property + "' content='" + esc(content) + "'>"; }

    /** A solid block of this colour as PNG. */
    private static byte[] png(int width, int height, String color) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, Color.decode(color).getRGB());
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static String esc(String s) { return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;"); }
}
