/*
 * StubServer: a stand-in for the FOBO Tire 2 app's backend server, for the tests and the start
 * command. It is not part of the app.
 *
 * It listens on 127.0.0.1 only and keeps, in its own memory, the accounts, sessions, vehicles
 * (in-car units), sensors, services, sharing, support cases, uploaded files, firmware, adverts and
 * the push messages that the real server would send. Every reply is built from what was stored.
 * The paths and the request and reply fields are the ones the app's callers use (app/document,
 * document, helpers, activities). Callers read "success" and "message"; a bad or expired token
 * answers 403, which the app maps to an expired session.
 *
 * Start: StubServer.start(port) (0 = any free port), url(), stop(); or main(port, default 8080).
 * Tests may also call the few helpers marked "Test helper" below.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    static final String VERSION = "2.0.0";
    static final long SESSION_SECONDS = 30L * 24 * 3600;
    static final int NORMAL_ALERT = 4;
    /** A 1x1 PNG, the made-up picture of the adverts. */
    static final byte[] AD_IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    static class Account {
        String email, password, name, avatar = "", country, appVersion, identity, notificationToken;
        boolean twoFactor, hubMigrated = true, toolsMigrated = true;
        int userId;
        JsonElement pressureUnit = new JsonPrimitive("Not Set"), temperatureUnit = new JsonPrimitive("Not Set");
        final List<JsonObject> legacy = new ArrayList<>();   // vehicles still on the older service
    }

    static class Session {
        final String email;
        long expires;
        Session(String email, long expires) { this.email = email; this.expires = expires; }
    }

    /** A request: its method, path, the merged query/body parameters, and uploaded files. */
    static class Req {
        String method, path, auth;
        final JsonObject p = new JsonObject();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
    }

    static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> incars = new LinkedHashMap<>();   // s_n -> in-car record
    private final Map<String, JsonObject> sensors = new LinkedHashMap<>();  // bda -> sensor record
    private final Map<String, String> sensorTypes = new HashMap<>();       // bda -> type of a made sensor
    private final Map<Integer, JsonObject> services = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> supports = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();            // "kind/name" -> bytes
    private final Map<String, JsonObject> firmware = new LinkedHashMap<>(); // search code -> entry
    private final Map<String, byte[]> firmwareZips = new HashMap<>();       // version -> zip
    private final List<JsonObject> adverts = new ArrayList<>();
    private final Map<String, String> twoFactorCodes = new HashMap<>();
    private final List<String[]> pushes = new ArrayList<>();                // {email, body}
    private final List<JsonObject> systemLogs = new ArrayList<>();
    private final List<String[]> transferRequests = new ArrayList<>();      // {from, to owner}
    private final Map<String, Fail> refusals = new HashMap<>();             // "POST /path" -> failure
    private int nextId = 1;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        addFirmware("FT", "FBMSSR_R01.03.05", "TI rear sensor firmware");
        addFirmware("FTM3", "MLXAPP_R01.03.05", "Melexis 900 front sensor firmware");
        addFirmware("FTM5", "MLXAPP_R05.03.05", "Melexis 1400 front sensor firmware");
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on " + server.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test helpers

    /** Test helper: creates an account that can sign in with this email and password. */
    public synchronized void createAccount(String email, String password, boolean twoFactor) {
        newAccount(email, password, email.split("@")[0]).twoFactor = twoFactor;
    }

    /** Test helper: the units (1 kPa/°C, 2 psi/°F, 3 bar, 4 ksc) and country the user chose before. */
    public synchronized void choosePreferences(String email, int pressureUnit, int temperatureUnit, String country) {
        Account a = account(email);
        a.pressureUnit = new JsonPrimitive(pressureUnit);
        a.temperatureUnit = new JsonPrimitive(temperatureUnit);
        a.country = country;
    }

    /** Test helper: a session token for the account, as a sign-in would give. */
    public synchronized String newSession(String email) { return session(account(email)); }

    /** Test helper: ends every session of the account, so its tokens answer 403. */
    public synchronized void expireSessions(String email) {
        sessions.values().removeIf(s -> s.email.equalsIgnoreCase(email));
    }

    /**
     * Test helper: adds an in-car unit owned by the account, with pressure limits 180/200/250 and
     * one installed sensor per BDA on tyre positions 1-4 (FR, RR, RL, FL), reading 220 kPa and
     * 30 °C. Returns the unit's key (its "secret").
     */
    public synchronized String addVehicle(String email, String airpair, String name, String... sensorBdas) {
        Account a = account(email);
        JsonObject p = new JsonObject();
        p.addProperty("airpair", airpair);
        p.addProperty("name", name);
        p.addProperty("bda", airpair);
        p.addProperty("incarType", "P2");
        JsonArray list = new JsonArray();
        for (int i = 0; i < sensorBdas.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("bda", sensorBdas[i]);
            s.addProperty("tirePosition", i % 4 + 1);
            s.addProperty("tireId", i + 1);
            s.addProperty("pressure", 220);
            s.addProperty("temperature", 30);
            s.addProperty("battery", 3000);
            s.addProperty("status", 1);
            s.addProperty("lastSeenTimestamp", now());
            s.addProperty("secretKey", "0000000000000000");
            list.add(s);
        }
        p.add("sensors", list);
        JsonObject limits = new JsonObject();   // what the vehicle setting screen saves for 250/180/200
        for (String[] l : new String[][]{{"max", "250"}, {"min", "180"}, {"rec", "200"}, {"minL2", "170"}, {"minL3", "150"},
                {"maxL2", "270"}, {"maxL3", "290"}}) limits.addProperty(l[0], Integer.parseInt(l[1]));
        JsonObject settings = new JsonObject();
        settings.add("FT", limits);
        settings.add("RT", limits.deepCopy());
        p.add("pressureSettings", settings);
        return s(createInCar(a, p), "secret");
    }

    /** Test helper: sets fields of the in-car unit's record from JSON, e.g. {"pressureSettings": {...}}. */
    public synchronized void updateVehicle(String airpair, String json) {
        JsonObject incar = incars.get(airpair);
        if (incar == null) throw new IllegalArgumentException("no in-car " + airpair);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) incar.add(e.getKey(), e.getValue());
    }

    /** Test helper: sets fields of the sensor's record from JSON, e.g. {"status": 1, "type": "P2"}. */
    public synchronized void updateSensor(String bda, String json) {
        JsonObject s = sensors.get(bda);
        if (s == null) throw new IllegalArgumentException("no sensor " + bda);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) s.add(e.getKey(), e.getValue());
    }

    /** Test helper: registers a made sensor's BDA with its type, which /v1/sensor-type answers. */
    public synchronized void registerSensorType(String bda, String type) {
        sensorTypes.put(bda, type);
    }

    /** Test helper: the sensor's record as the server stores it, or null. */
    public synchronized JsonObject sensor(String bda) {
        JsonObject s = sensors.get(bda);
        return s == null ? null : s.deepCopy();
    }

    /** Test helper: the service records of the in-car unit, as the server stores them. */
    public synchronized List<JsonObject> services(String airpair) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : services.values()) if (s(v, "serial_number").equals(airpair)) out.add(v.deepCopy());
        return out;
    }

    /** Test helper: adds the email as a sharee of the in-car unit. */
    public synchronized void shareVehicle(String airpair, String shareeEmail) {
        JsonObject incar = incars.get(airpair);
        if (incar == null) throw new IllegalArgumentException("no in-car " + airpair);
        addSharee(incar, shareeEmail, false);
    }

    /** Test helper: sets a text field of the in-car unit (name, incarType P2/FT/FT+/FT2...). */
    public synchronized void setVehicleField(String airpair, String field, String value) {
        incars.get(airpair).addProperty(field, value);
    }

    /** Test helper: the airpairs that the account's vehicle list holds, own and shared. */
    public synchronized List<String> listedVehicles(String email) {
        List<String> out = new ArrayList<>();
        for (JsonObject incar : incars.values()) {
            if (s(incar, "owner").equalsIgnoreCase(email) || isSharee(incar, email)) out.add(s(incar, "s_n"));
        }
        return out;
    }

    /**
     * Test helper: marks the account as not yet migrated from the older hub. Its vehicles (with
     * sensors, sharees and services) move there, where /migration-login offers them.
     */
    public synchronized void markNotMigrated(String email) {
        markNotMigrated(email, false);
    }

    /** Test helper: as markNotMigrated, with tools the account is on the older tools service alone (/getIncar). */
    public synchronized void markNotMigrated(String email, boolean tools) {
        Account a = account(email);
        for (JsonObject incar : new ArrayList<>(incars.values())) {
            if (!s(incar, "owner").equalsIgnoreCase(a.email)) continue;
            JsonObject copy = incar.deepCopy();
            JsonArray ss = new JsonArray(), sv = new JsonArray();
            for (JsonObject s : sensorsOf(incar)) ss.add(s.deepCopy());
            for (JsonObject v : servicesOf(incar)) sv.add(v.deepCopy());
            copy.add("sensor", ss);
            copy.add("services", sv);
            a.legacy.add(copy);
            removeInCar(incar);
        }
        a.hubMigrated = tools;
        a.toolsMigrated = !tools;
    }

    /** Test helper: the last two-factor code that the server issued for the email, or null. */
    public synchronized String lastTwoFactorCode(String email) { return twoFactorCodes.get(email.toLowerCase()); }

    /**
     * Test helper: takes (and removes) the push messages that the server would have sent to the
     * account's devices, oldest first. Each is the FCM data "body" that FoboFirebaseMessagingService
     * reads: "code,incarId:X,bda:Y" or "code,incarId:X,email:Y,owner:true|false".
     */
    public synchronized List<String> takePushMessages(String email) {
        List<String> out = new ArrayList<>();
        for (Iterator<String[]> it = pushes.iterator(); it.hasNext(); ) {
            String[] m = it.next();
            if (m[0].equalsIgnoreCase(email)) { out.add(m[1]); it.remove(); }
        }
        return out;
    }

    /**
     * Test helper: answers a request as another device of the account would send it (the
     * account's token plus the fields as name, value pairs), so that its pushes are made; returns
     * the reply body.
     */
    public synchronized String request(String method, String path, String email, String... fields) throws IOException {
        Req r = new Req();
        r.method = method;
        r.path = path;
        r.p.addProperty("token", newSession(email));
        for (int i = 0; i < fields.length; i += 2) r.p.addProperty(fields[i], fields[i + 1]);
        try {
            return new String(route(r).body, StandardCharsets.UTF_8);
        } catch (Fail f) {
            return f.getMessage();
        }
    }

    /** Test helper: the push token, app version and its identity that the account's device reported last. */
    public synchronized List<String> deviceReport(String email) {
        Account a = account(email);
        return Arrays.asList(a.notificationToken, a.appVersion, a.identity);
    }

    /** Test helper: publishes an advert (is_question 1 when question). Returns its id. */
    public synchronized String addAdvertisement(String title, String description, boolean question) {
        JsonObject ad = new JsonObject();
        String id = String.valueOf(nextId++);
        ad.addProperty("id", id);
        ad.addProperty("title", title);
        ad.addProperty("description", description);
        ad.addProperty("image", url() + "/uploads/ad/ad" + id + ".png");
        ad.addProperty("is_question", question ? 1 : 0);
        ad.add("answers", new JsonArray());
        uploads.put("ad/ad" + id + ".png", AD_IMAGE);
        adverts.add(ad);
        return id;
    }

    /** Test helper: the support desk answers the account's ticket of this title, as the newest message of its thread. */
    public synchronized void answerSupport(String email, String title, String content) {
        for (JsonObject c : supports.values()) {
            if (!s(c, "email").equalsIgnoreCase(email) || !s(c, "title").equals(title)) continue;
            JsonObject log = new JsonObject();
            log.addProperty("log_id", nextId++);
            log.addProperty("from", "FOBO Support");
            log.addProperty("created_at", now());
            log.addProperty("content", content);
            log.addProperty("admin", true);
            log.add("attachment", JsonNull.INSTANCE);
            log.add("filename", JsonNull.INSTANCE);
            c.getAsJsonArray("logs").add(log);
            return;
        }
        throw new IllegalArgumentException("no support case " + title);
    }

    /** Test helper: the in-car unit's record with its sensors, as /v1/tire/list gives it, or null. */
    public synchronized JsonObject vehicle(String airpair) {
        JsonObject incar = incars.get(airpair);
        return incar == null ? null : listEntry(incar);
    }

    /** Test helper: the ownership-transfer requests received, each {requester, owner}. */
    public synchronized List<String[]> transferRequests() { return new ArrayList<>(transferRequests); }

    /** Test helper: the next request to route (e.g. "POST /v1/tire") fails with 500 and the message. */
    public synchronized void refuseNext(String route, String message) { refuseNext(route, 500, message); }

    /** Test helper: the next request to route fails with this status and message. */
    public synchronized void refuseNext(String route, int status, String message) { refusals.put(route, new Fail(status, message)); }

    /** Test helper: the crash logs, feedback uploads and answers the server has received. */
    public synchronized List<JsonObject> systemLogs() { return new ArrayList<>(systemLogs); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) { reply = route(r); }
        } catch (Fail f) {
            JsonObject o = result(false, f.getMessage());
            if (f.status == 403 && f.getMessage().endsWith("token")) o.addProperty("token", "expired");
            reply = json(f.status, o);
        } catch (Exception e) {
            reply = json(500, result(false, "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.length == 0) return r;
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (type.contains("x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        } else {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) r.p.add(en.getKey(), en.getValue());
        }
        return r;
    }

    private static void parseForm(String raw, JsonObject p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            p.addProperty(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) { r.files.put(name.group(1), content); r.fileNames.put(name.group(1), file.group(1)); }
                else r.p.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();   // "success" first and "message" second: callers rely on it
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    static Reply ok(String message) { return json(200, result(true, message)); }

    static Reply ok(String message, Object... keyValues) {
        JsonObject o = result(true, message);
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], toJson(keyValues[i + 1]));
        return json(200, o);
    }

    static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static Fail fail(String message) { return new Fail(400, message); }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long n(JsonObject o, String k) {
        String v = s(o, k);
        try { return v.isEmpty() ? 0 : (long) Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
    }

    static boolean b(JsonObject o, String k) { return s(o, k).equals("true") || s(o, k).equals("1"); }

    static long now() { return System.currentTimeMillis() / 1000; }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Req r) throws IOException {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.startsWith("/getIncar/")) return getIncar(path.substring("/getIncar/".length()));
        if (path.startsWith("/uploads/")) {
            byte[] data = uploads.get(path.substring("/uploads/".length()));
            if (data == null) throw new Fail(404, "File not found");
            return new Reply(200, path.endsWith(".png") ? "image/png" : "application/octet-stream", data);
        }
        JsonObject p = r.p;
        Fail refused = refusals.remove(r.method + " " + path);
        if (refused != null) throw refused;
        switch (r.method + " " + path) {
            case "GET /v1": return ok("Server is running", "version", VERSION);
            case "GET /server-time": return ok("Server time", "time", now());
            case "POST /v1/register": return register(p);
            case "POST /v1/login": return login(p);
            case "POST /v1/two-factor-login": return twoFactorLogin(p);
            case "POST /v1/resend-two-factor": return resendTwoFactor(p);
            case "POST /mobile-platform-login": return platformLogin(p);
            case "POST /v1/forget-password": return forgetPassword(p);
            case "GET /login": case "POST /login": return webLogin(p);
            case "GET /v1/token-validity": auth(p); return ok("Token is valid");
            case "GET /v1/request-delete": return requestDelete(auth(p));
            case "GET /v1/user": return getUser(auth(p));
            case "POST /v1/user": return saveUser(auth(p), p);
            case "POST /v1/user/update-country": auth(p).country = s(p, "country"); return ok("Country updated");
            case "GET /v1/user/list-country": return ok("Country", "country", auth(p).country);
            case "POST /v1/app-version": return appVersion(auth(p), p);
            case "GET /get-notification-token": return notificationToken(auth(p));
            case "POST /send_token": auth(p).notificationToken = s(p, "notification_token"); return ok("Notification token saved");
            case "GET /v1/tire/list": return inCarList(auth(p));
            case "POST /v1/tire": return saveInCar(auth(p), p);
            case "POST /v1/tire/sensor": return saveSensor(auth(p), p);
            case "POST /v1/tire/replace": return replaceSensor(auth(p), p);
            case "POST /v1/tire/rotate": return rotateSensor(auth(p), p);
            case "POST /v1/tire/mileage": return mileage(auth(p), p);
            case "GET /v1/check-install": return checkInstall(auth(p), p);
            case "GET /v1/sensor-type": auth(p); return sensorType(p);
            case "POST /v1/fobo-share": return share(auth(p), p);
            case "POST /v1/ownership-transfer": return ownershipTransfer(auth(p), p);
            case "POST /v1/tire/image": return tireImage(auth(p), r);
            case "POST /v1/insert_service": return insertService(auth(p), p);
            case "POST /v1/update_service": return updateService(auth(p), p);
            case "POST /v1/delete_service": return deleteService(auth(p), p);
            case "GET /v1/incar_service_list": return serviceList(auth(p), p);
            case "GET /v1/support/list": return supportList(auth(p), p);
            case "POST /v1/support": return saveSupport(auth(p), p);
            case "POST /v1/support-attachment": return supportAttachment(auth(p), r);
            case "POST /system-log": return systemLog(r);
            case "POST /feedback": return feedback(r);
            case "GET /v1/firmware-search": return firmwareSearch(p);
            case "GET /v1/firmware-download": return firmwareDownload(p);
            case "GET /v1/advertisement": return advertisement();
            case "POST /v1/advertisement/auth": return advertisementAnswer(p);
            case "POST /migration-login": return migrationLogin(p);
            case "POST /migrated": return migrated(p);
            case "POST /migration-sharee": return migrationSharee(auth(p), p);
            case "POST /tireMigrated": return tireMigrated(p);
            default: throw new Fail(404, "Not found: " + r.method + " " + path);
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private Account newAccount(String email, String password, String name) {
        if (accounts.containsKey(email.toLowerCase())) throw fail("Email is already registered");
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.name = name;
        a.userId = nextId++;
        accounts.put(email.toLowerCase(), a);
        return a;
    }

    private Account account(String email) {
        Account a = accounts.get(String.valueOf(email).toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    private String session(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(a.email, now() + SESSION_SECONDS));
        return token;
    }

    /** The account of the request's token; 403 for a missing, unknown or expired token. */
    private Account auth(JsonObject p) {
        Session se = sessions.get(s(p, "token"));
        Account a = se == null || se.expires < now() ? null : accounts.get(se.email.toLowerCase());
        if (a == null) throw new Fail(403, "Invalid or expired token");
        return a;
    }

    private Account checkPassword(JsonObject p) {
        Account a = accounts.get(s(p, "email").toLowerCase());
        if (a == null || a.password == null || !a.password.equals(s(p, "password"))) throw fail("Invalid email or password");
        return a;
    }

    private String issueTwoFactor(Account a) {
        // Only stored for lastTwoFactorCode to read. The stub mails nothing, although the login
        // and resend replies say a code was sent to the inbox. A new code replaces the last one
        // for the email, so only the newest code passes twoFactorLogin, and that code is removed
        // once it is used.
        String code = String.format("%06d", random.nextInt(1000000));
        twoFactorCodes.put(a.email.toLowerCase(), code);
        return code;
    }

    private Reply register(JsonObject p) {
        String email = s(p, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("Please enter a valid email");
        if (s(p, "password").length() < 6) throw fail("Password must be at least 6 characters");
        newAccount(email, s(p, "password"), s(p, "name").isEmpty() ? email : s(p, "name"));
        return ok("Account created, please sign in", "email", email);
    }

    private Reply login(JsonObject p) {
        Account a = checkPassword(p);
        if (a.twoFactor) {
            issueTwoFactor(a);
            return ok("Two factor authentication code has been sent to your email");
        }
        return ok("Login successful", "token", session(a), "email", a.email);
    }

    private Reply twoFactorLogin(JsonObject p) {
        Account a = checkPassword(p);
        String code = twoFactorCodes.get(a.email.toLowerCase());
        if (code == null || !code.equals(s(p, "two_factor").trim())) throw fail("Invalid two factor code");
        twoFactorCodes.remove(a.email.toLowerCase());
        return ok("Login successful", "token", session(a), "email", a.email);
    }

    private Reply resendTwoFactor(JsonObject p) {
        Account a = accounts.get(s(p, "email").toLowerCase());
        if (a == null || !a.twoFactor) throw fail("Email not found");
        issueTwoFactor(a);
        return ok("A new two factor code has been sent to your email");
    }

    /** Google (platform 0, id_token) or Facebook (platform 1, access token, name, avatar). */
    private Reply platformLogin(JsonObject p) {
        String idToken = s(p, "id_token"), email = s(p, "email");
        if (idToken.isEmpty()) throw fail("Invalid sign-in token");
        // The token's signature, issuer and expiry are never checked in this stub, and neither is
        // a Facebook access token. Any non-empty id_token signs in: with three dot-separated parts
        // its payload's email wins; otherwise the posted email is used.
        String[] jwt = idToken.split("\\.");
        if (jwt.length == 3) {   // a Google id token carries the email in its payload
            try {
                // A payload that is not Base64url JSON lands in the ignored catch, so the posted
                // email is used as if the token had held none.
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!s(claims, "email").isEmpty()) email = s(claims, "email");
            } catch (RuntimeException ignored) { }
        }
        if (!email.contains("@")) throw fail("No email in the sign-in account");
        Account a = accounts.get(email.toLowerCase());
        if (a == null) a = newAccount(email, null, s(p, "name").isEmpty() ? email : s(p, "name"));
        if (!s(p, "avatar").isEmpty()) a.avatar = s(p, "avatar");
        return ok("Login successful", "email", a.email, "token", session(a));
    }

    private Reply forgetPassword(JsonObject p) {
        // Checks only that the account exists. No reset link is made or mailed, so the stored
        // password stays as it was.
        if (!accounts.containsKey(s(p, "email").toLowerCase())) throw fail("Email not found");
        return ok("A password reset link has been sent to " + s(p, "email"));
    }

    /**
     * The web sign-in that LoginActivity shows. Without credentials it answers the form; with them
     * it answers a page whose first {...} holds token, success and email, in that order, which the
     * HtmlViewer bridge reads.
     */
    private Reply webLogin(JsonObject p) {
        String message = "", codeField = "";
        if (!s(p, "email").isEmpty()) {
            try {
                Account a = checkPassword(p);
                String code = twoFactorCodes.get(a.email.toLowerCase());
                if (a.twoFactor && (code == null || !code.equals(s(p, "two_factor").trim()))) {
                    if (s(p, "two_factor").isEmpty()) issueTwoFactor(a);
                    message = "Enter the code sent to your inbox.";
                    codeField = "<input name=\"two_factor\" placeholder=\"Code\">";
                } else {
                    twoFactorCodes.remove(a.email.toLowerCase());
                    String page = "<html><head><title>FOBO Tire 2</title></head><body><pre>{\"token\":\"" + session(a)
                            + "\",\"success\":true,\"email\":\"" + a.email + "\"}</pre></body></html>";
                    return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Fail f) {
                message = f.getMessage();
            }
        }
        String page = "<html><head><title>FOBO Tire 2 sign in</title></head><body><form method=\"post\" action=\"/login\">"
                + "<input name=\"email\" type=\"email\" value=\"" + s(p, "email").replace("\"", "") + "\">"
                + "<input name=\"password\" type=\"password\">" + codeField
                + "<button type=\"submit\">Sign in</button></form><p>" + message + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Reply requestDelete(Account a) {
        for (JsonObject incar : new ArrayList<>(incars.values())) {
            if (s(incar, "owner").equalsIgnoreCase(a.email)) {
                for (JsonElement e : incar.getAsJsonArray("sharees")) pushTo(e.getAsString(), "a999,incarId:" + s(incar, "s_n"));
                removeInCar(incar);
            } else if (isSharee(incar, a.email)) {
                removeSharee(incar, a.email, false);
            }
        }
        supports.values().removeIf(c -> s(c, "email").equalsIgnoreCase(a.email));
        accounts.remove(a.email.toLowerCase());
        expireSessions(a.email);
        pushTo(a.email, "code:delete");
        return ok("Your account has been deleted");
    }

    private Reply getUser(Account a) {
        JsonObject pref = new JsonObject();
        pref.add("pressureUnit", a.pressureUnit);
        pref.add("temperatureUnit", a.temperatureUnit);
        return ok("User preference", "userPreference", pref, "email", a.email, "name", a.name);
    }

    private Reply saveUser(Account a, JsonObject p) {
        if (p.has("pressureUnit")) a.pressureUnit = new JsonPrimitive(n(p, "pressureUnit"));
        if (p.has("temperatureUnit")) a.temperatureUnit = new JsonPrimitive(n(p, "temperatureUnit"));
        pushTo(a.email, "up001");
        return ok("User preference updated");
    }

    private Reply appVersion(Account a, JsonObject p) {
        a.appVersion = s(p, "app_version");
        a.identity = s(p, "identity");
        return ok("App version saved");
    }

    private Reply notificationToken(Account a) {
        if (a.notificationToken == null || a.notificationToken.isEmpty()) return ok("No token", "found", false);
        return ok("Token found", "token", a.notificationToken);
    }

    // ---------------------------------------------------------------- vehicles and sensors

    private void push(JsonObject incar, String body) {
        pushTo(s(incar, "owner"), body);
        for (JsonElement e : incar.getAsJsonArray("sharees")) pushTo(e.getAsString(), body);
    }

    /**
     * Appends to the pushes list and delivers to no device. takePushMessages removes the entries
     * for an email when a test reads them, and an entry is kept whatever the email: one with no
     * account, or the deleted account's own "code:delete", stays until taken.
     */
    private void pushTo(String email, String body) { pushes.add(new String[]{email, body}); }

    private List<JsonObject> sensorsOf(JsonObject incar) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : sensors.values()) if (s(s, "incar").equals(s(incar, "s_n"))) out.add(s);
        return out;
    }

    private List<JsonObject> servicesOf(JsonObject incar) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : services.values()) if (s(v, "serial_number").equals(s(incar, "s_n"))) out.add(v);
        return out;
    }

    private static boolean isSharee(JsonObject incar, String email) {
        for (JsonElement e : incar.getAsJsonArray("sharees")) if (e.getAsString().equalsIgnoreCase(email)) return true;
        return false;
    }

    private JsonObject byKey(String key) {
        for (JsonObject incar : incars.values()) if (s(incar, "secret").equals(key)) return incar;
        throw fail("In-car no longer exists");
    }

    private static JsonObject owned(Account a, JsonObject incar) {
        if (!s(incar, "owner").equalsIgnoreCase(a.email)) throw fail("User cannot proceed this function");
        return incar;
    }

    private static JsonObject usable(Account a, JsonObject incar) {
        if (!s(incar, "owner").equalsIgnoreCase(a.email) && !isSharee(incar, a.email)) throw fail("User cannot proceed this function");
        return incar;
    }

    private void removeInCar(JsonObject incar) {
        incars.remove(s(incar, "s_n"));
        sensors.values().removeIf(s -> s(s, "incar").equals(s(incar, "s_n")));
        services.values().removeIf(v -> s(v, "serial_number").equals(s(incar, "s_n")));
    }

    static final String[] INCAR_FIELDS = {"name", "getZeroAlert", "battery", "bda", "currentMileage", "factoryMileage",
            "firmware", "hardware", "incarType", "lastScanned", "createdTimestamp", "lastSeenTimestamp", "secretKey",
            "sensitivity", "mode", "isPending", "mileageAlert", "showTotal", "details", "pressureSettings", "offRoadSettings"};
    static final String[] SENSOR_FIELDS = {"tireId", "tirePosition", "position", "type", "lastSeenTimestamp", "isRotating",
            "isSpare", "battery", "alertType", "secretKey", "status", "firmware", "hardware", "mode", "signalPlus", "name",
            "airpair", "createdTimestamp", "lastSeen>lastSeenTimestamp", "pressure>lastPressure", "temperature>lastTemperature"};

    private static void copy(JsonObject from, JsonObject to, String[] fields) {
        for (String f : fields) {
            String[] names = f.split(">");
            JsonElement v = from.get(names[0]);
            if (v != null) to.add(names[names.length - 1], v);
        }
    }

    private JsonObject createInCar(Account a, JsonObject p) {
        String airpair = s(p, "airpair");
        if (airpair.isEmpty()) throw fail("Airpair is required");
        JsonObject old = incars.get(airpair);
        if (old != null) throw fail(s(old, "owner").equalsIgnoreCase(a.email) ? "In-car already exists" : "This in-car unit belong to other user");
        JsonArray list = p.has("sensors") && p.get("sensors").isJsonArray() ? p.getAsJsonArray("sensors") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject s = sensors.get(s(e.getAsJsonObject(), "bda"));
            if (s != null && !s(incars.get(s(s, "incar")), "owner").equalsIgnoreCase(a.email)) throw fail("Sensor " + s(s, "bda") + " belong to other user");
        }
        JsonObject incar = new JsonObject();
        for (String f : new String[]{"name", "bda", "firmware", "hardware", "incarType", "secretKey", "last_sync"}) incar.addProperty(f, "");
        for (String f : new String[]{"lastScanned", "lastSeenTimestamp", "createdTimestamp", "currentMileage", "factoryMileage",
                "totalMileage", "mode", "sensitivity", "mileageAlert", "battery"}) incar.addProperty(f, 0);
        incar.addProperty("isPending", false);
        incar.addProperty("showTotal", false);
        incar.addProperty("getZeroAlert", true);
        incar.add("image", JsonNull.INSTANCE);
        incar.add("details", JsonNull.INSTANCE);
        incar.add("pressureSettings", JsonNull.INSTANCE);
        incar.add("offRoadSettings", JsonNull.INSTANCE);
        copy(p, incar, INCAR_FIELDS);
        incar.addProperty("s_n", airpair);
        incar.addProperty("_id", hex(12));
        incar.addProperty("secret", hex(16));
        incar.addProperty("owner", a.email);
        incar.addProperty("version", n(p, "version"));
        incar.addProperty("createdTimestamp", n(p, "createdTimestamp") == 0 ? now() : n(p, "createdTimestamp"));
        incar.addProperty("last_sync", String.valueOf(now()));
        incar.addProperty("invitation_key", url() + "/fobo-share?code=" + hex(6).toUpperCase());
        incar.add("sharees", new JsonArray());
        incars.put(airpair, incar);
        for (JsonElement e : list) putSensor(incar, e.getAsJsonObject(), s(e.getAsJsonObject(), "bda"));
        return incar;
    }

    /** Creates or overwrites the sensor record of bda in the in-car unit from posted fields. */
    private JsonObject putSensor(JsonObject incar, JsonObject p, String bda) {
        JsonObject s = sensors.get(bda);
        if (s == null || !s(s, "incar").equals(s(incar, "s_n"))) {
            s = new JsonObject();
            for (String f : new String[]{"tireId", "tirePosition", "createdTimestamp", "lastSeenTimestamp", "lastPressure",
                    "battery", "lastTemperature", "status", "isRotating", "mode"}) s.addProperty(f, 0);
            for (String f : new String[]{"type", "secretKey", "firmware", "hardware", "name", "airpair", "position"}) s.addProperty(f, "");
            s.addProperty("alertType", NORMAL_ALERT);
            s.addProperty("isSpare", false);
            s.addProperty("signalPlus", false);
            s.addProperty("_id", hex(12));
            s.addProperty("version", 1);
            s.addProperty("createdTimestamp", now());
        }
        copy(p, s, SENSOR_FIELDS);
        s.addProperty("bda", bda);
        s.addProperty("incar", s(incar, "s_n"));
        s.addProperty("last_sync", String.valueOf(now()));
        sensors.put(bda, s);
        return s;
    }

    private JsonObject listEntry(JsonObject incar) {
        JsonObject o = incar.deepCopy();
        JsonArray regular = new JsonArray(), spare = new JsonArray();
        for (JsonObject s : sensorsOf(incar)) {
            JsonObject c = s.deepCopy();
            c.addProperty("secret", s(incar, "secret"));
            c.addProperty("owner", s(incar, "owner"));
            (b(s, "isSpare") ? spare : regular).add(c);
        }
        o.add("sensor", regular);
        o.add("spareTires", spare);
        return o;
    }

    private Reply inCarList(Account a) {
        JsonArray personal = new JsonArray(), share = new JsonArray();
        for (JsonObject incar : incars.values()) {
            if (s(incar, "owner").equalsIgnoreCase(a.email)) personal.add(listEntry(incar));
            else if (isSharee(incar, a.email)) share.add(listEntry(incar));
        }
        JsonObject result = new JsonObject();
        result.add("personal", personal);
        result.add("share", share);
        return ok("In-car list", "result", result);
    }

    /** POST /v1/tire: create (no key), update (key, action 1, version) or release (key, action 2). */
    private Reply saveInCar(Account a, JsonObject p) {
        if (s(p, "key").isEmpty()) {
            JsonObject incar = createInCar(a, p);
            push(incar, "t001,incarId:" + s(incar, "s_n"));
            return ok("In-car saved", "secret", s(incar, "secret"), "_id", s(incar, "_id"), "version", n(incar, "version"));
        }
        JsonObject incar = owned(a, byKey(s(p, "key")));
        if (n(p, "action") == 2) {
            push(incar, "t002,incarId:" + s(incar, "s_n"));
            removeInCar(incar);
            return ok("In-car released");
        }
        if (n(p, "version") <= n(incar, "version")) throw fail("Server version is " + n(incar, "version"));
        copy(p, incar, INCAR_FIELDS);
        incar.addProperty("version", n(p, "version"));
        incar.addProperty("last_sync", String.valueOf(now()));
        push(incar, "t001,incarId:" + s(incar, "s_n"));
        return ok("In-car updated", "secret", s(incar, "secret"), "_id", s(incar, "_id"), "version", n(incar, "version"));
    }

    /** POST /v1/tire/sensor?key=: create (no _id), update (_id, version) or release (released). */
    private Reply saveSensor(Account a, JsonObject p) {
        JsonObject incar = usable(a, byKey(s(p, "key")));
        String carId = s(incar, "s_n");
        if (b(p, "released")) {
            owned(a, incar);
            for (JsonObject s : sensorsOf(incar)) {
                if (s(s, "_id").equals(s(p, "_id"))) {
                    sensors.remove(s(s, "bda"));
                    push(incar, "t999,incarId:" + carId + ",bda:" + s(s, "bda"));
                    return ok("Sensor released");
                }
            }
            throw fail("Sensor not found");
        }
        String bda = s(p, "sensorBda");
        if (bda.isEmpty()) throw fail("Sensor BDA is required");
        JsonObject old = sensors.get(bda);
        if (old != null && !s(old, "incar").equals(carId) && !s(incars.get(s(old, "incar")), "owner").equalsIgnoreCase(a.email)) {
            throw fail("Sensor belong to other user");
        }
        long oldAlert = old == null ? NORMAL_ALERT : n(old, "alertType");
        if (p.has("_id") && old != null && s(old, "incar").equals(carId)) {
            if (n(p, "version") < n(old, "version")) throw fail("Server version is " + n(old, "version"));
        } else if (p.has("_id") && old == null) {
            throw fail("Sensor not found");
        }
        JsonObject s = putSensor(incar, p, bda);
        s.addProperty("version", Math.max(n(s, "version"), n(p, "version")));
        long alert = n(s, "alertType");
        if (alert != oldAlert) {
            String code = alert == NORMAL_ALERT ? "t997" : alert == 0 ? "t100" : alert < NORMAL_ALERT ? "t101" : alert < 8 ? "t102" : "t103";
            push(incar, code + ",incarId:" + carId + ",bda:" + bda);
        }
        return ok("Sensor saved", "sensor_id", s(s, "_id"));
    }

    private JsonObject sensorIn(JsonObject incar, String bda) {
        JsonObject s = sensors.get(bda);
        if (s == null || !s(s, "incar").equals(s(incar, "s_n"))) throw fail("Sensor not found");
        return s;
    }

    private Reply replaceSensor(Account a, JsonObject p) {
        JsonObject incar = owned(a, byKey(s(p, "key")));
        JsonObject s = sensorIn(incar, s(p, "sensor"));
        String newBda = s(p, "replaceSensor");
        if (newBda.isEmpty() || sensors.containsKey(newBda)) throw fail("Sensor " + newBda + " is already registered");
        sensors.remove(s(s, "bda"));
        copy(p, s, new String[]{"battery", "alertType", "firmware", "hardware", "lastSeen>lastSeenTimestamp",
                "pressure>lastPressure", "temperature>lastTemperature"});
        s.addProperty("bda", newBda);
        s.addProperty("version", n(s, "version") + 1);
        sensors.put(newBda, s);
        push(incar, "t998,incarId:" + s(incar, "s_n") + ",bda:" + newBda);
        return ok("Sensor replaced");
    }

    private Reply rotateSensor(Account a, JsonObject p) {
        JsonObject incar = owned(a, byKey(s(p, "key")));
        JsonObject s = sensorIn(incar, s(p, "bda"));
        for (JsonObject o : sensorsOf(incar)) {   // a swap: the sensor at the new position takes the old one
            if (o != s && !b(o, "isSpare") && n(o, "tirePosition") == n(p, "tirePosition")) copy(p, o, new String[]{"oldTirePosition>tirePosition", "oldPosition>position"});
        }
        copy(p, s, new String[]{"tirePosition", "position"});
        push(incar, "t001,incarId:" + s(incar, "s_n"));
        return ok("Sensor rotated");
    }

    private Reply mileage(Account a, JsonObject p) {
        JsonObject incar = owned(a, byKey(s(p, "key")));
        if (n(p, "action") == 2) {
            incar.addProperty("currentMileage", 0);
        } else {
            incar.addProperty("currentMileage", n(p, "mileage"));
            incar.addProperty("totalMileage", n(p, "total"));
            incar.addProperty("factoryMileage", n(p, "factory"));
        }
        push(incar, "t001,incarId:" + s(incar, "s_n"));
        return ok("Mileage updated");
    }

    /** Whether a sensor or in-car unit with the BDA is installed; for a unit, also its owner. */
    private Reply checkInstall(Account a, JsonObject p) {
        String bda = s(p, "bda"), owner = "";
        boolean installed = sensors.containsKey(bda);
        for (JsonObject incar : incars.values()) {
            if (!bda.isEmpty() && s(incar, "bda").equalsIgnoreCase(bda)) owner = s(incar, "owner");
        }
        installed |= !owner.isEmpty();
        return ok(installed ? "Installed" : "Not installed", "installed", installed, "owner", owner);
    }

    /** The type of the sensor with the BDA as it was registered; 404 for an address it doesn't know. */
    private Reply sensorType(JsonObject p) {
        String type = sensorTypes.get(s(p, "bda"));
        if (type == null) throw new Fail(404, "Sensor not found");
        return ok("Sensor type", "type", type);
    }

    private JsonObject byInvitation(String key) {
        String code = key.contains("code=") ? key.substring(key.indexOf("code=") + 5) : key;
        for (JsonObject incar : incars.values()) {
            String link = s(incar, "invitation_key");
            if (link.substring(link.indexOf("code=") + 5).equals(code) || s(incar, "secret").equals(key)) return incar;
        }
        throw fail("Invalid invitation");
    }

    private void addSharee(JsonObject incar, String email, boolean byOwner) {
        if (s(incar, "owner").equalsIgnoreCase(email)) throw fail("You are the owner of this vehicle");
        if (!isSharee(incar, email)) incar.getAsJsonArray("sharees").add(email);
        push(incar, "f999,incarId:" + s(incar, "s_n") + ",email:" + email + ",owner:" + byOwner);
    }

    private void removeSharee(JsonObject incar, String email, boolean byOwner) {
        push(incar, "f998,incarId:" + s(incar, "s_n") + ",email:" + email + ",owner:" + byOwner);
        JsonArray left = new JsonArray();
        for (JsonElement e : incar.getAsJsonArray("sharees")) if (!e.getAsString().equalsIgnoreCase(email)) left.add(e);
        incar.add("sharees", left);
    }

    /** action 1: the caller joins through the invitation key; action 2: removes email. */
    private Reply share(Account a, JsonObject p) {
        JsonObject incar = byInvitation(s(p, "key"));
        boolean byOwner = s(incar, "owner").equalsIgnoreCase(a.email);
        if (n(p, "action") == 1) {
            addSharee(incar, a.email, false);
        } else {
            String email = s(p, "email");
            if (!byOwner && !email.equalsIgnoreCase(a.email)) throw fail("User cannot proceed this function");
            if (!isSharee(incar, email)) throw fail("Sharee not found");
            removeSharee(incar, email, byOwner);
        }
        return ok("Sharing updated", "name", s(incar, "name"), "airpair", s(incar, "s_n"));
    }

    /**
     * key is the in-car's secret: its owner hands it to email. key is the owner's email (the
     * install wizard, for a unit that another account owns): the caller (email) asks that owner
     * for it, and the server sends the owner the request.
     */
    private Reply ownershipTransfer(Account a, JsonObject p) {
        Account owner = accounts.get(s(p, "key").toLowerCase());
        if (owner != null && owner != a) {
            transferRequests.add(new String[]{s(p, "email"), owner.email});
            return ok("A transfer request has been sent to " + owner.email);
        }
        JsonObject incar = owned(a, byKey(s(p, "key")));
        Account to = accounts.get(s(p, "email").toLowerCase());
        if (to == null) throw fail("Email not found");
        if (to == a) throw fail("You are the owner of this vehicle");
        push(incar, "f000,incarId:" + s(incar, "s_n"));
        if (isSharee(incar, to.email)) removeSharee(incar, to.email, true);
        incar.addProperty("owner", to.email);
        incar.addProperty("version", n(incar, "version") + 1);
        push(incar, "f000,incarId:" + s(incar, "s_n"));
        return ok("Ownership of " + s(incar, "name") + " has been transferred to " + to.email);
    }

    private String store(String kind, byte[] data, String original) {
        String ext = original != null && original.toLowerCase().endsWith(".zip") ? ".zip" : ".png";
        String name = hex(10) + ext;
        uploads.put(kind + "/" + name, data);
        return url() + "/uploads/" + kind + "/" + name;   // split("/")[5] is the file name
    }

    private Reply tireImage(Account a, Req r) {
        JsonObject incar = usable(a, byKey(s(r.p, "key")));
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) throw fail("No image uploaded");
        String link = store("tire", image, r.fileNames.get("image"));
        incar.addProperty("image", link);
        push(incar, "t001,incarId:" + s(incar, "s_n"));
        return ok("Image uploaded", "link", link);
    }

    // ---------------------------------------------------------------- services

    private Reply insertService(Account a, JsonObject p) {
        JsonObject incar = incars.get(s(p, "incar"));
        if (incar == null) throw fail("In-car no longer exists");
        owned(a, incar);
        JsonObject v = new JsonObject();
        int id = nextId++;
        v.addProperty("record_id", id);
        v.addProperty("serial_number", s(incar, "s_n"));
        v.addProperty("bda", s(incar, "bda"));
        v.addProperty("user_id", a.userId);
        v.addProperty("project", n(p, "project"));
        services.put(id, fillService(v, p));
        push(incar, "sr01,incarId:" + s(incar, "s_n"));
        return ok("Service saved", "record_id", id);
    }

    private static JsonObject fillService(JsonObject v, JsonObject p) {
        v.addProperty("next_service", n(p, "next"));
        v.addProperty("last_service", n(p, "previous"));
        v.addProperty("item", s(p, "item"));
        v.addProperty("description", s(p, "description"));
        v.addProperty("alert_receive", b(p, "alert_receive"));
        v.add("alert_before", b(p, "alert_receive") ? new JsonPrimitive(n(p, "alert_before")) : JsonNull.INSTANCE);
        return v;
    }

    private JsonObject ownService(Account a, JsonObject p) {
        JsonObject v = services.get((int) n(p, "id"));
        if (v == null) throw fail("Service not found");
        JsonObject incar = incars.get(s(v, "serial_number"));
        if (incar == null) throw fail("In-car no longer exists");
        owned(a, incar);
        return v;
    }

    private Reply updateService(Account a, JsonObject p) {
        JsonObject v = fillService(ownService(a, p), p);
        push(incars.get(s(v, "serial_number")), "sr01,incarId:" + s(v, "serial_number"));
        return ok("Service updated");
    }

    private Reply deleteService(Account a, JsonObject p) {
        JsonObject v = ownService(a, p);
        services.remove((int) n(v, "record_id"));
        push(incars.get(s(v, "serial_number")), "sr01,incarId:" + s(v, "serial_number"));
        return ok("Service deleted");
    }

    private Reply serviceList(Account a, JsonObject p) {
        JsonObject incar = incars.get(s(p, "airpair"));
        if (incar == null) throw fail("In-car no longer exists");
        JsonArray result = new JsonArray();
        for (JsonObject v : servicesOf(usable(a, incar))) result.add(v);
        return ok("Service list", "result", result);
    }

    // ---------------------------------------------------------------- support and logs

    private JsonObject supportCase(Account a, JsonObject p, String key) {
        JsonObject c = supports.get((int) n(p, key));
        if (c == null || !s(c, "email").equalsIgnoreCase(a.email)) throw fail("Support case not found");
        return c;
    }

    private Reply supportList(Account a, JsonObject p) {
        JsonArray result = new JsonArray();
        if (!s(p, "id").isEmpty()) {
            result.add(supportCase(a, p, "id"));
        } else {
            for (JsonObject c : supports.values()) {
                if (!s(c, "email").equalsIgnoreCase(a.email)) continue;
                JsonObject o = c.deepCopy();
                o.remove("logs");
                result.add(o);
            }
        }
        return ok("Support list", "result", result);
    }

    private Reply saveSupport(Account a, JsonObject p) {
        JsonObject c;
        if (!s(p, "support_id").isEmpty()) {
            c = supportCase(a, p, "support_id");
        } else {
            if (s(p, "title").isEmpty()) throw fail("Title is required");
            c = new JsonObject();
            int id = nextId++;
            c.addProperty("support_id", id);
            c.addProperty("user_id", a.userId);
            c.addProperty("email", a.email);
            c.addProperty("name", a.name);
            c.addProperty("title", s(p, "title"));
            c.addProperty("content", s(p, "content"));
            c.addProperty("solved", 0);
            c.addProperty("solved_by", "");
            c.addProperty("remark", "");
            c.addProperty("created_at", now());
            c.add("logs", new JsonArray());
            supports.put(id, c);
        }
        JsonObject log = new JsonObject();
        int logId = nextId++;
        log.addProperty("log_id", logId);
        log.addProperty("from", a.name);
        log.addProperty("created_at", now());
        log.addProperty("content", s(p, "content"));
        log.addProperty("admin", false);
        log.add("attachment", JsonNull.INSTANCE);
        log.add("filename", JsonNull.INSTANCE);
        c.getAsJsonArray("logs").add(log);
        return ok("Support saved", "supportId", s(c, "support_id"), "logId", String.valueOf(logId));
    }

    private Reply supportAttachment(Account a, Req r) {
        JsonObject c = supportCase(a, r.p, "id");
        byte[] file = r.files.isEmpty() ? null : r.files.getOrDefault("file", r.files.values().iterator().next());
        if (file == null || file.length == 0) throw fail("No file uploaded");
        for (JsonElement e : c.getAsJsonArray("logs")) {
            JsonObject log = e.getAsJsonObject();
            if (s(log, "log_id").equals(s(r.p, "log"))) {
                String link = store("support", file, r.fileNames.get("file"));
                log.addProperty("attachment", link);
                log.addProperty("filename", r.fileNames.getOrDefault("file", link.substring(link.lastIndexOf('/') + 1)));
                return ok("Attachment uploaded", "link", link);
            }
        }
        throw fail("Support log not found");
    }

    /**
     * CrashReporter and the feedback upload send "Authorization: Bearer <hex>", the hex of the
     * GCM-encrypted decimal time: at least the time's length plus a 16-byte tag. The time sent in
     * the form must be within a day of the server clock.
     */
    private static boolean bearerOk(Req r, String time) {
        String auth = r.auth == null ? "" : r.auth;
        if (!auth.startsWith("Bearer ")) return false;
        String hex = auth.substring(7).trim();
        // Checks only the shape of the bearer value and never decrypts it. Any even-length hex
        // string passes if it holds at least the time's length plus 16 bytes: a 10-digit time
        // needs 26 bytes, that is 52 hex characters, and feedback, which passes an empty time,
        // needs 32. The time must be a decimal within a day of the server clock, which systemLog
        // also checks before calling this.
        if (!hex.matches("([0-9a-fA-F]{2})+") || hex.length() / 2 < time.length() + 16) return false;
        return !time.matches("\\d+") || Math.abs(Long.parseLong(time) - now()) < 86400;
    }

    private Reply systemLog(Req r) {
        if (!s(r.p, "time").matches("\\d+") || !bearerOk(r, s(r.p, "time"))) throw new Fail(403, "Unauthorized");
        JsonObject log = r.p.deepCopy();
        log.addProperty("kind", "system-log");
        systemLogs.add(log);
        return ok("Log saved");
    }

    private Reply feedback(Req r) {
        if (!bearerOk(r, "")) throw new Fail(403, "Unauthorized");
        if (r.files.isEmpty()) throw fail("No feedback file uploaded");
        JsonObject log = r.p.deepCopy();
        log.addProperty("kind", "feedback");
        String name = r.files.keySet().iterator().next();
        log.addProperty("file", store("feedback", r.files.get(name), r.fileNames.get(name)));
        systemLogs.add(log);
        return ok("Feedback received");
    }

    // ---------------------------------------------------------------- firmware and adverts

    /** A made-up firmware image: a header naming it, then a fixed byte pattern. */
    private void addFirmware(String code, String version, String description) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(("FOBO-TEST-FIRMWARE " + code + " " + version + "\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 4096; i++) image.write((i * 31 + code.length()) & 0xff);
        while (image.size() % 16 != 0) image.write(0xff);   // whole 16-byte OAD blocks
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(version + ".bin"));
            out.write(image.toByteArray());
            out.closeEntry();
        }
        JsonObject f = new JsonObject();
        f.addProperty("version", version);
        f.addProperty("description", description);
        f.addProperty("date", "2024-01-01");
        f.addProperty("code", version);
        firmware.put(code, f);
        firmwareZips.put(version, zip.toByteArray());
    }

    private Reply firmwareSearch(JsonObject p) {
        JsonObject f = firmware.get(s(p, "code"));
        if (f == null) throw fail("Firmware not found");
        JsonObject o = result(true, "Firmware found");
        for (Map.Entry<String, JsonElement> e : f.entrySet()) o.add(e.getKey(), e.getValue());
        return json(200, o);
    }

    private Reply firmwareDownload(JsonObject p) {
        String code = s(p, "code");
        byte[] zip = firmwareZips.get(firmware.containsKey(code) ? s(firmware.get(code), "version") : code);
        if (zip == null) throw fail("Firmware not found");
        return new Reply(200, "application/zip", zip);
    }

    private Reply advertisement() {
        if (adverts.isEmpty()) return ok("No advertisement", "data", null, "object", null);
        JsonObject ad = adverts.get(adverts.size() - 1).deepCopy();
        ad.remove("answers");
        return ok("Advertisement", "data", ad, "object", ad);
    }

    private Reply advertisementAnswer(JsonObject p) {
        for (JsonObject ad : adverts) {
            if (s(ad, "id").equals(s(p, "key"))) {
                JsonObject answer = new JsonObject();
                answer.addProperty("email", s(p, "email"));
                answer.addProperty("response", b(p, "response"));
                ad.getAsJsonArray("answers").add(answer);
                JsonObject log = answer.deepCopy();
                log.addProperty("kind", "advertisement");
                log.addProperty("id", s(ad, "id"));
                systemLogs.add(log);
                return ok("Answer saved");
            }
        }
        throw fail("Advertisement not found");
    }

    // ---------------------------------------------------------------- migration

    /** The hub's login for migration: a session, plus the vehicles not yet migrated there. */
    private Reply migrationLogin(JsonObject p) {
        Account a = accounts.get(s(p, "email").toLowerCase());
        if (a == null) throw fail("Email not found");
        JsonObject list = new JsonObject();
        if (!a.hubMigrated && !a.legacy.isEmpty()) {
            JsonArray details = new JsonArray();
            for (JsonObject old : a.legacy) details.add(hubGroup(old));
            list.addProperty("secret", s(a.legacy.get(0), "secretKey"));
            list.add("details", details);
        }
        return ok("Login successful", "token", session(a), "email", a.email, "vehicle_list", list);
    }

    private static JsonObject hubGroup(JsonObject old) {
        JsonObject g = old.deepCopy();
        g.addProperty("airpair", s(old, "s_n"));
        g.add("hasAlert", JsonNull.INSTANCE);
        JsonObject details = old.get("details").isJsonObject() ? old.getAsJsonObject("details").deepCopy() : new JsonObject();
        JsonArray tasks = new JsonArray();
        for (JsonElement e : old.getAsJsonArray("services")) {
            JsonObject v = e.getAsJsonObject(), t = new JsonObject();
            t.addProperty("description", s(v, "item"));
            t.addProperty("brand", s(v, "description"));
            t.addProperty("dueForMaintenance", n(v, "next_service"));
            t.addProperty("lastMaintained", n(v, "last_service"));
            t.addProperty("alert", v.get("alert_before").isJsonNull() ? -1 : n(v, "alert_before"));
            tasks.add(t);
        }
        details.add("details", tasks);
        g.add("details", details);
        JsonArray list = new JsonArray();
        for (JsonElement e : old.getAsJsonArray("sensor")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("pressure", n(s, "lastPressure"));
            s.addProperty("temperature", n(s, "lastTemperature"));
            s.addProperty("lastSeenTimestamp", String.valueOf(n(s, "lastSeenTimestamp")));
            s.addProperty("createdTimestamp", String.valueOf(n(s, "createdTimestamp")));
            s.addProperty("incarId", s(old, "s_n"));
            s.addProperty("owner", s(old, "owner"));
            s.addProperty("secret", s(s, "secretKey"));
            list.add(s);
        }
        g.add("sensor", list);
        return g;
    }

    private Reply migrated(JsonObject p) {
        Account a = accounts.get(s(p, "email").toLowerCase());
        if (a == null) throw fail("Email not found");
        if (a.hubMigrated) throw fail("This email is migrated");
        a.hubMigrated = true;
        if (a.toolsMigrated) a.legacy.clear();
        return ok("Migration recorded");
    }

    private Reply migrationSharee(Account a, JsonObject p) {
        JsonObject incar = owned(a, byKey(s(p, "secret")));
        JsonElement emails = p.get("email");
        for (JsonElement e : emails != null && emails.isJsonArray() ? emails.getAsJsonArray() : new JsonArray()) {
            if (!e.getAsString().equalsIgnoreCase(a.email)) addSharee(incar, e.getAsString(), true);
        }
        return ok("Sharees migrated");
    }

    /** The older service's list of an email's in-car units, in its own field names. */
    private Reply getIncar(String email) {
        Account a = accounts.get(email.toLowerCase());
        JsonObject o = new JsonObject();
        o.addProperty("isMigrated", a == null || a.toolsMigrated ? 1 : 0);
        if (a == null || a.toolsMigrated) return json(200, o);
        JsonObject tires = new JsonObject();
        for (JsonObject old : a.legacy) {
            JsonObject t = new JsonObject();
            t.addProperty("name", s(old, "name"));
            t.addProperty("macAddr", s(old, "bda"));
            t.addProperty("fwVersion", s(old, "firmware"));
            t.addProperty("hwVersion", s(old, "hardware"));
            t.addProperty("sensitivity", n(old, "sensitivity") * 10);
            t.addProperty("mode", n(old, "mode"));
            t.addProperty("createdOn", n(old, "createdTimestamp"));
            t.addProperty("connectedOn", n(old, "lastSeenTimestamp"));
            t.addProperty("btrReadLevel", n(old, "battery"));
            for (String axle : new String[]{"FT", "RT"}) {
                JsonObject ps = limits(old, axle);
                t.addProperty(axle.toLowerCase() + "Max", n(ps, "max"));
                t.addProperty(axle.toLowerCase() + "Min", n(ps, "min"));
                t.addProperty(axle.toLowerCase() + "Rec", n(ps, "rec"));
            }
            JsonArray regular = new JsonArray(), xtra = new JsonArray();
            for (JsonElement e : old.getAsJsonArray("sensor")) {
                JsonObject s = e.getAsJsonObject(), o2 = new JsonObject();
                o2.addProperty("macAddr", s(s, "bda"));
                o2.addProperty("tireAirpair", s(s, "airpair"));
                o2.addProperty("tireId", n(s, "tireId"));
                o2.addProperty("tirePos", n(s, "tirePosition"));
                o2.addProperty("fwVersion", s(s, "firmware"));
                o2.addProperty("hwVersion", s(s, "hardware"));
                o2.addProperty("pressure", n(s, "lastPressure"));
                o2.addProperty("temprature", n(s, "lastTemperature"));
                o2.addProperty("btrReadLevel", n(s, "battery"));
                o2.addProperty("mode", n(s, "mode"));
                o2.addProperty("status", n(s, "status"));
                o2.addProperty("createdOn", n(s, "createdTimestamp"));
                o2.addProperty("btrReadOn", n(s, "lastSeenTimestamp"));
                if (b(s, "isSpare")) {
                    JsonObject ps = limits(old, s(s, "bda"));
                    o2.addProperty("tireName", s(s, "name"));
                    o2.addProperty("tMax", n(ps, "max"));
                    o2.addProperty("tMin", n(ps, "min"));
                    o2.addProperty("tRec", n(ps, "rec"));
                }
                (b(s, "isSpare") ? xtra : regular).add(o2);
            }
            t.add("sensor", regular);
            t.add("xtra", xtra);
            tires.add(s(old, "s_n"), t);
        }
        o.addProperty("SecretKey", a.legacy.isEmpty() ? "" : s(a.legacy.get(0), "secretKey"));
        o.add("FoboTire", tires);
        return json(200, o);
    }

    /** The stored pressure limits of an axle or spare, or 250/180/200 when none were saved. */
    private static JsonObject limits(JsonObject incar, String key) {
        JsonElement ps = incar.get("pressureSettings");
        if (ps != null && ps.isJsonObject() && ps.getAsJsonObject().get(key) instanceof JsonObject) return ps.getAsJsonObject().getAsJsonObject(key);
        JsonObject d = new JsonObject();
        d.addProperty("max", 250);
        d.addProperty("min", 180);
        d.addProperty("rec", 200);
        return d;
    }

    private Reply tireMigrated(JsonObject p) {
        Account a = accounts.get(s(p, "from").toLowerCase());
        JsonObject o = new JsonObject();
        if (a == null) {
            o.addProperty("done", "");
            o.addProperty("err", "Email Not Found");
        } else {
            a.toolsMigrated = true;
            if (a.hubMigrated) a.legacy.clear();
            o.addProperty("done", "migration done");
        }
        return json(200, o);
    }
}
