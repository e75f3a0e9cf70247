/*
 * Stand-in for the app's server, which cannot be had. A small HTTP server on loopback (the JDK's
 * com.sun.net.httpserver, JSON through Gson) serving the endpoints that
 * com.draronex.common.Constants and clouds.HttpRequestUtils name, with the state they imply kept
 * in memory: accounts, sign-in codes and tokens, vehicles and adapter bindings, trips, feedback,
 * uploaded files, ranking records, statistics. Replies use the app's envelope
 * {code (0 = ok), msg, message, flag, data}; requests that need a user carry its token header.
 * The app reaches it through the setting read by Constants: -Ddraronex.server=<url()>.
 *
 * Its folder holds what it serves and receives (any part may be missing):
 *   app/<versionCode>_<versionName>[_force].apk   app versions (the newest wins), <same name>.txt = notes
 *   firmware/<version>[_force].bin               adapter firmware, version an integer
 *   packages/<packid>/<version>.zip              diagnosis packages
 *   grant/<folder>/<file>                        files granted to the diagnosis engine
 *   diagnose/dtc.txt    lines: folder TAB dtc_id TAB dtc_code TAB desc TAB help   (folder * = any)
 *   diagnose/match.txt  lines: modelId TAB VIN prefix TAB filename [TAB extra1 TAB extra2 TAB extra3]
 *   uploads/                                     posted files, kept as received
 * and GET /files/<path> serves any of them; md5 sums are computed from the files.
 *
 * Run: java -cp <gson.jar>:<classes> local.server.AppServer <port> <folder>
 * Tests: AppServer.start(0, folder), then url(); smsCode/emailCode give the codes it would send,
 * fault(..) makes the next request to a path fail (status, body, delay) to reach the app's error paths.
 */
package local.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AppServer {

    interface Route {
        JsonObject handle(Req q) throws Exception;
    }

    /** One request: path tail after a "/*" route, query, headers, JSON or form body, files, user. */
    static final class Req {
        String method, path, tail = "", base, token;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        JsonObject json = new JsonObject();

        String get(String k) {
            JsonElement e = json.get(k);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return form.containsKey(k) ? form.get(k) : query.get(k);
        }
    }

    static final class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    static final class Account {
        String userid, name, nickname, email, psw, phone, region, headImg, status = "0";
        int newAccount = 1;
    }

    static final class Code {
        final String value;
        final long until;

        Code(String value, long until) {
            this.value = value;
            this.until = until;
        }
    }

    static final class Fault {
        final int status;
        final String body;
        final long delayMs;

        Fault(int status, String body, long delayMs) {
            this.status = status;
            this.body = body;
            this.delayMs = delayMs;
        }
    }

    /** A request that needs a signed-in user came without a valid token. */
    static final class Denied extends Exception {
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long CODE_LIFE = 10 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String VIN_YEARS = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private final File folder;
    private final HttpServer http;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Fault> faults = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(1000);
    private final String ossSecret = UUID.randomUUID().toString();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Code> emailCodes = new HashMap<>(), smsCodes = new HashMap<>();
    private final Set<String> verified = Collections.newSetFromMap(new HashMap<>());
    private final Map<Long, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<Long, String> pendingBinds = new HashMap<>();
    private final List<JsonObject> trips = new ArrayList<>(), throttles = new ArrayList<>(),
            feedback = new ArrayList<>(), replies = new ArrayList<>(), uploads = new ArrayList<>(),
            events = new ArrayList<>(), fuelRecords = new ArrayList<>(), faultRecords = new ArrayList<>(),
            performances = new ArrayList<>();

    private AppServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        // accounts
        on("POST /user/ifexistEmail", this::ifExistEmail);
        on("POST /user/verifyEmail/*", this::verifyEmail);
        on("POST /user", this::register);
        on("POST /user/resetPsw", this::resetPassword);
        on("POST /user/loginByEmail", this::loginByEmail);
        on("POST /user/sendSmsCode/*", this::sendSmsCode);
        on("POST /user/login", this::login);
        on("POST /user/release", q -> {
            Account a = me(q);
            accounts.remove(a.userid);
            tokens.values().removeIf(x -> x == a);
            return ok(null);
        });
        on("GET /user/info", q -> ok(view(me(q), q.token)));
        on("POST /user/update", this::updateProfile);
        // vehicles and the adapter
        on("GET /vehicle/myCars", q -> ok(mine(vehicles.values(), me(q))));
        on("POST /vehicle/add", this::addVehicle);
        on("POST /vehicle/modify", this::modifyVehicle);
        on("POST /vehicle/preBind", this::preBind);
        on("POST /vehicle/bindOk", this::bindOk);
        on("POST /vehicle/unbind", this::unbind);
        on("GET /device/info", this::deviceInfo);
        on("POST /device/report", q -> {
            device(q.get("deviceId")).addProperty("version", q.get("version"));
            return ok(null);
        });
        on("GET /device/lastVersion", this::firmwareVersion);
        on("GET /car/scanVin/*", q -> {
            JsonObject car = decodeVin(q.tail);
            return car == null ? fail(1, "VIN not recognised") : ok(car);
        });
        on("POST /car", this::addVehicle);
        on("PUT /car/*", q -> {
            JsonObject done = updateCar(q, vehicle(q.tail, me(q)));
            return done.get("code").getAsInt() == 0 ? ok(q.tail) : done; // its reader takes data as text
        });
        on("PUT /car/updateCarStandard", q -> updateCar(q, vehicle(q, me(q))));
        on("GET /diagnose/divideByVin/v2", q -> {
            JsonObject car = decodeVin(q.get("vin"));
            return car == null ? fail(1, "VIN not recognised") : ok(car);
        });
        // trips and throttle resets
        on("POST /driveRecord/add", this::addTrip);
        on("GET /driveRecord/query", this::queryTrips);
        on("GET /driveRecord/analysis", this::tripAnalysis);
        on("GET /driveRecord/detail/*", q -> {
            Account a = me(q);
            for (JsonObject t : trips) {
                if (t.get("id").getAsString().equals(q.tail) && a.userid.equals(str(t, "userid"))) {
                    return ok(t);
                }
            }
            return fail(1, "trip not found");
        });
        on("POST /throttle/upload", q -> ok(stored(throttles, q.json, me(q))));
        on("GET /throttle/record/*", q -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : mine(throttles, me(q))) {
                if (q.tail.equals(str(t, "vehicleId"))) {
                    list.add(t);
                }
            }
            return ok(list);
        });
        // feedback and logs
        on("POST /feedback/add", q -> ok(stored(feedback, q.json, user(q))));
        on("POST /feedback/added", q -> {
            JsonObject f = stored(feedback, q.json, user(q));
            f.addProperty("status", 0);
            return ok(f);
        });
        on("POST /advancer/reply", this::reply);
        on("POST /advancer/resolve/*", q -> {
            JsonObject f = find(feedback, q.tail);
            if (f == null) {
                return fail(1, "feedback not found");
            }
            f.addProperty("status", 1);
            return ok(f);
        });
        on("POST /advancer/getreply/*", q -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : replies) {
                if (q.tail.equals(str(r, "pid"))) {
                    list.add(r);
                }
            }
            return find(feedback, q.tail) == null ? fail(1, "feedback not found") : ok(list);
        });
        on("POST /advancer/get/*", q -> ok(owned(feedback, q.tail)));
        on("GET /feedback/myFeedback", q -> ok(mine(feedback, me(q))));
        on("GET /feedback/options", q -> {
            JsonArray types = new JsonArray();
            for (String s : new String[]{"1:App", "2:Adapter", "3:Log", "4:Other"}) {
                JsonObject o = new JsonObject();
                o.addProperty("type", s.substring(0, 1));
                o.addProperty("name", s.substring(2));
                types.add(o);
            }
            return ok(types);
        });
        on("POST /feedback/upload", this::upload);
        on("POST /feedback/diagnostic", this::upload);
        on("GET /login/getOssDirectParam", this::ossParam);
        // rankings
        on("POST /consume", q -> ok(stored(fuelRecords, q.json, user(q))));
        on("GET /consume/getTop", q -> ok(best(fuelRecords, "consumption")));
        on("POST /performan", q -> ok(stored(performances, q.json, user(q))));
        on("GET /performance/getTop", q -> ok(best(performances, "speedt")));
        on("POST /fault", q -> ok(stored(faultRecords, q.json, user(q))));
        on("GET /fault/getTop", this::faultTop);
        // versions, diagnosis, statistics
        on("GET /terminal/lastVersion", this::appVersion);
        on("POST /terminal/event/collect", q -> ok(stored(events, q.json.size() > 0 ? q.json : toJson(q.form), user(q))));
        on("GET /diagnose/explore/v2", this::packages);
        on("GET /diagnose/explore", this::grantFiles);
        on("POST /diagnose/match", this::vinMatch);
        on("GET /diagnose/dtc", q -> ok(dtcTexts(q.get("folder"), q.get("dtc"))));
        on("POST /diagnose/proxy", q -> ok(dtcTexts(q.get("serviceName"), q.get("content"))));
        on("POST /diagnose/pin", this::pin);
        http.start();
    }

    /** Starts a server on loopback; port 0 picks a free one. */
    public static AppServer start(int port, File folder) throws IOException {
        return new AppServer(port, folder);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "."));
        System.out.println("server at " + s.url() + " (start the app with -Ddraronex.server=" + s.url() + ")");
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** The SMS code the server would have sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        Code c = smsCodes.get(phone);
        return c == null ? null : c.value;
    }

    /** The verification code the server would have mailed to this address, or null. */
    public synchronized String emailCode(String email) {
        Code c = emailCodes.get(email);
        return c == null ? null : c.value;
    }

    /** Copies of what was stored under one kind: trips, feedback, uploads, events, throttles, devices, vehicles. */
    public synchronized List<JsonObject> records(String kind) {
        Iterable<JsonObject> list = kind.equals("trips") ? trips : kind.equals("feedback") ? feedback
                : kind.equals("uploads") ? uploads : kind.equals("events") ? events : kind.equals("devices")
                ? devices.values() : kind.equals("vehicles") ? vehicles.values() : throttles;
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : list) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /**
     * The next request to path answers with status and body after delayMs; status 0: the normal
     * reply, status -1: the connection closes unanswered.
     */
    public void fault(String path, int status, String body, long delayMs) {
        faults.put(path, new Fault(status, body, delayMs));
    }

    /** Drops the fault set for path; false when a request has already met it. */
    public boolean cancelFault(String path) {
        return faults.remove(path) != null;
    }

    private void on(String key, Route r) {
        routes.put(key, r);
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req q = read(ex);
            Fault f = faults.remove(q.path);
            if (f != null) {
                Thread.sleep(f.delayMs);
                if (f.status < 0) {
                    ex.close();
                    return;
                }
                if (f.status > 0) {
                    send(ex, f.status, f.body.getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
            }
            if (q.method.equals("GET") && q.path.startsWith("/files/")) {
                File file = new File(folder, q.path.substring(7)).getCanonicalFile();
                boolean inside = file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
                if (inside && file.isFile()) {
                    send(ex, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
                } else {
                    send(ex, 404, new byte[0], "text/plain");
                }
                return;
            }
            String key = q.method + " " + q.path;
            Route r = routes.get(key);
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String prefix = e.getKey().substring(0, e.getKey().length() - 1);
                if (r == null && e.getKey().endsWith("/*") && key.startsWith(prefix)) {
                    r = e.getValue();
                    q.tail = key.substring(prefix.length());
                }
            }
            JsonObject reply;
            synchronized (this) {
                try {
                    reply = r == null ? fail(404, "no such endpoint") : r.handle(q);
                } catch (Denied d) {
                    reply = fail(401, "sign in first");
                }
            }
            send(ex, r == null ? 404 : 200, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            send(ex, 500, GSON.toJson(fail(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        q.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        q.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        q.token = ex.getRequestHeaders().getFirst("token");
        decodeForm(ex.getRequestURI().getRawQuery(), q.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.contains("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), q);
        } else if (type.contains("x-www-form-urlencoded")) {
            decodeForm(text, q.form);
        } else if (text.startsWith("{")) {
            q.json = JsonParser.parseString(text).getAsJsonObject();
        }
        return q;
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req q) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    q.files.put(name.group(1), new Upload(file.group(1), content));
                } else {
                    q.form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- replies and helpers ----------------------------------------------------------------

    private static JsonObject envelope(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("message", msg);
        o.addProperty("flag", code == 0);
        return o;
    }

    static JsonObject ok(Object data) {
        JsonObject o = envelope(0, "success");
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    static JsonObject fail(int code, String msg) {
        return envelope(code, msg);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double num(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static JsonObject toJson(Map<String, String> map) {
        return GSON.toJsonTree(map).getAsJsonObject();
    }

    private Account user(Req q) {
        return q.token == null ? null : tokens.get(q.token);
    }

    private Account me(Req q) throws Denied {
        Account a = user(q);
        if (a == null) {
            throw new Denied();
        }
        return a;
    }

    /** Stores a copy of the record with a new id, the time and the signed-in user (if any). */
    private JsonObject stored(List<JsonObject> list, JsonObject record, Account a) {
        JsonObject o = record.deepCopy();
        o.addProperty("id", "" + ids.incrementAndGet());
        o.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (a != null) {
            o.addProperty("userid", a.userid);
        }
        list.add(o);
        return o;
    }

    private static List<JsonObject> owned(Iterable<JsonObject> list, String userid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (userid.equals(str(o, "userid"))) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<JsonObject> mine(Iterable<JsonObject> list, Account a) {
        return owned(list, a.userid);
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (id.equals(str(o, "id"))) {
                return o;
            }
        }
        return null;
    }

    private static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String fileUrl(Req q, File f) throws IOException {
        return q.base + "/files/" + folder.getCanonicalFile().toPath().relativize(f.getCanonicalFile().toPath())
                .toString().replace(File.separatorChar, '/');
    }

    private File[] list(String dir) {
        File[] files = new File(folder, dir).listFiles();
        return files == null ? new File[0] : files;
    }

    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File f = new File(folder, name);
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
        return rows;
    }

    private Code newCode(Map<String, Code> codes, String key) {
        Code c = new Code(String.format("%06d", random.nextInt(1000000)), System.currentTimeMillis() + CODE_LIFE);
        codes.put(key, c);
        return c;
    }

    /** null when the code is right (and uses it up), else "1" wrong or "2" expired / never sent. */
    private static String check(Map<String, Code> codes, String key, String value) {
        Code c = codes.get(key);
        if (c == null || c.until < System.currentTimeMillis()) {
            return "2";
        }
        if (!c.value.equals(value)) {
            return "1";
        }
        codes.remove(key);
        return null;
    }

    // ---- accounts ---------------------------------------------------------------------------

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone != null && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private JsonObject signIn(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        JsonObject reply = ok(view(a, token));
        a.newAccount = 0;
        return reply;
    }

    private static JsonObject view(Account a, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", a.userid);
        o.addProperty("userid", a.userid);
        o.addProperty("name", a.name);
        o.addProperty("nickname", a.nickname);
        o.addProperty("email", a.email);
        o.addProperty("phone", a.phone);
        o.addProperty("region", a.region);
        o.addProperty("headImg", a.headImg);
        o.addProperty("status", a.status);
        o.addProperty("newAccount", a.newAccount);
        o.addProperty("token", token);
        return o;
    }

    /** Answers whether the address is free ("1" taken, "2" invalid) and mails a code to it. */
    private JsonObject ifExistEmail(Req q) {
        String email = q.get("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail(1, "2");
        }
        newCode(emailCodes, email);
        return byEmail(email) != null ? fail(1, "1") : ok(null);
    }

    private JsonObject verifyEmail(Req q) {
        String email = q.get("email");
        String wrong = check(emailCodes, email, q.tail);
        if (wrong != null) {
            return fail(1, wrong);
        }
        Account a = byEmail(email);
        if (a != null) {
            a.status = "1";
        }
        verified.add(email.toLowerCase());
        return ok(null);
    }

    private JsonObject register(Req q) {
        String email = q.get("email"), psw = q.get("psw");
        if (email == null || !EMAIL.matcher(email).matches() || psw == null || psw.isEmpty()) {
            return fail(1, "email and password needed");
        }
        if (byEmail(email) != null) {
            return fail(1, "email already registered");
        }
        Account a = new Account();
        a.userid = "" + ids.incrementAndGet();
        a.email = email;
        a.name = a.nickname = q.get("name");
        a.psw = psw;
        a.region = q.get("region");
        if (verified.remove(email.toLowerCase())) {
            a.status = "1";
        } else {
            newCode(emailCodes, email);
        }
        accounts.put(a.userid, a);
        return ok(null);
    }

    /** A new password for an address verified just before (verifyEmail). */
    private JsonObject resetPassword(Req q) {
        Account a = byEmail(q.get("email"));
        String psw = q.get("psw");
        if (a == null || psw == null || psw.isEmpty() || !verified.remove(a.email.toLowerCase())) {
            return fail(1, "verify the address first");
        }
        a.psw = psw;
        a.status = "1";
        tokens.values().removeIf(x -> x == a);
        return ok(null);
    }

    private JsonObject loginByEmail(Req q) {
        Account a = byEmail(q.get("email"));
        if (a == null) {
            return fail(1, "no account with this email");
        }
        if (!a.psw.equals(q.get("passwd"))) {
            return fail(1, "wrong password");
        }
        if (!"1".equals(a.status)) {
            return fail(1, "email not verified");
        }
        return signIn(a);
    }

    private JsonObject sendSmsCode(Req q) {
        if (!q.tail.matches("\\+?[0-9]{5,15}")) {
            return fail(1, "invalid phone number");
        }
        newCode(smsCodes, q.tail);
        return ok(null);
    }

    /** Phone sign-in with the SMS code (a new phone opens an account), or binding a phone to an email account. */
    private JsonObject login(Req q) {
        String phone = q.get("phone");
        if ("1".equals(q.get("bindEmail"))) {
            Account a = byEmail(q.get("email"));
            if (a == null || !a.psw.equals(q.get("psw"))) {
                return fail(1, a == null ? "no account with this email" : "wrong password");
            }
            Account other = byPhone(phone);
            if (other != null && other != a) {
                return fail(1, "phone bound to another account");
            }
            a.phone = phone;
            return signIn(a);
        }
        String wrong = check(smsCodes, phone, q.get("checkCode"));
        if (wrong != null) {
            return fail(1, wrong.equals("1") ? "wrong code" : "code expired");
        }
        Account a = byPhone(phone);
        if (a == null) {
            a = new Account();
            a.userid = "" + ids.incrementAndGet();
            a.phone = a.name = a.nickname = phone;
            a.psw = "";
            a.status = "1";
            accounts.put(a.userid, a);
        }
        return signIn(a);
    }

    /** Profile fields; a new psw needs the current one as oldPsw. */
    private JsonObject updateProfile(Req q) throws Denied {
        Account a = me(q);
        if (q.get("psw") != null) {
            if (!a.psw.equals(q.get("oldPsw"))) {
                return fail(1, "wrong password");
            }
            a.psw = q.get("psw");
        }
        a.nickname = q.get("nickname") != null ? q.get("nickname") : a.nickname;
        a.name = q.get("name") != null ? q.get("name") : a.name;
        a.region = q.get("region") != null ? q.get("region") : a.region;
        a.headImg = q.get("headImg") != null ? q.get("headImg") : a.headImg;
        return ok(view(a, q.token));
    }

    // ---- vehicles and the adapter -----------------------------------------------------------

    /** The user's vehicle named by the request's vehicleId, id or _id. */
    private JsonObject vehicle(Req q, Account a) {
        String id = q.get("vehicleId") != null ? q.get("vehicleId") : q.get("id") != null ? q.get("id") : q.get("_id");
        return vehicle(id, a);
    }

    private JsonObject vehicle(String id, Account a) {
        try {
            JsonObject v = vehicles.get(Long.parseLong(id));
            return v != null && a.userid.equals(str(v, "userid")) ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject device(String deviceId) {
        return devices.computeIfAbsent(deviceId, k -> {
            JsonObject d = new JsonObject();
            d.addProperty("deviceId", k);
            return d;
        });
    }

    /** A new vehicle of the user; id (a number, the adapter carries it) and _id name it. */
    private JsonObject addVehicle(Req q) throws Denied {
        JsonObject v = q.json.deepCopy();
        long id = ids.incrementAndGet();
        v.addProperty("id", id);
        v.addProperty("_id", "" + id);
        v.addProperty("userid", me(q).userid);
        vehicles.put(id, v);
        return ok(v);
    }

    private JsonObject modifyVehicle(Req q) throws Denied {
        return updateCar(q, vehicle(q, me(q)));
    }

    /** Binding step 1: the vehicle the adapter is to carry; answers its id for the adapter. */
    private JsonObject preBind(Req q) throws Denied {
        JsonObject v = vehicle(q, me(q));
        if (v == null || q.get("deviceId") == null) {
            return fail(1, "vehicle or adapter unknown");
        }
        long id = v.get("id").getAsLong();
        pendingBinds.put(id, q.get("deviceId"));
        return ok(id);
    }

    /** Binding step 2, after the adapter took the id. */
    private JsonObject bindOk(Req q) throws Denied {
        JsonObject v = vehicle(q, me(q));
        String deviceId = v == null ? null : pendingBinds.remove(v.get("id").getAsLong());
        if (deviceId == null) {
            return fail(1, "no binding pending");
        }
        for (JsonObject other : vehicles.values()) {
            if (deviceId.equals(str(other, "deviceId"))) {
                other.remove("deviceId");
            }
        }
        v.addProperty("deviceId", deviceId);
        device(deviceId).addProperty("vehicleId", v.get("id").getAsLong());
        return ok(v);
    }

    private JsonObject unbind(Req q) throws Denied {
        Account a = me(q);
        JsonObject v = vehicle(q, a);
        String deviceId = v != null ? str(v, "deviceId") : q.get("deviceId");
        for (JsonObject o : mine(vehicles.values(), a)) {
            if (v == null && deviceId != null && deviceId.equals(str(o, "deviceId"))) {
                v = o;
            }
        }
        if (v == null || deviceId == null || !deviceId.equals(str(v, "deviceId"))) {
            return fail(1, "not bound");
        }
        v.remove("deviceId");
        device(deviceId).remove("vehicleId");
        return ok(null);
    }

    /** status 1: the server holds no binding of this adapter to vehicle code, so the adapter's is stale. */
    private JsonObject deviceInfo(Req q) {
        String deviceId = q.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return fail(1, "deviceId needed");
        }
        JsonObject d = device(deviceId).deepCopy();
        d.addProperty("status", String.valueOf(q.get("code")).equals(str(d, "vehicleId")) ? 0 : 1);
        return ok(d.toString());
    }

    /** The request's fields onto the vehicle, all but its names, owner and adapter. */
    private static JsonObject updateCar(Req q, JsonObject car) {
        if (car == null) {
            return fail(1, "vehicle not found");
        }
        for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
            if (!Arrays.asList("id", "_id", "userid", "deviceId").contains(e.getKey())) {
                car.add(e.getKey(), e.getValue());
            }
        }
        return ok(car);
    }

    /** Maker from the first three characters, model year from the tenth. */
    private static JsonObject decodeVin(String vin) {
        if (vin == null || !vin.toUpperCase().matches("[A-HJ-NPR-Z0-9]{17}")) {
            return null;
        }
        vin = vin.toUpperCase();
        String[][] makers = {{"WVW", "Volkswagen"}, {"WBA", "BMW"}, {"WDB", "Mercedes-Benz"}, {"WDD", "Mercedes-Benz"},
                {"WAU", "Audi"}, {"VF1", "Renault"}, {"VF3", "Peugeot"}, {"ZFA", "Fiat"}, {"JHM", "Honda"}, {"JT", "Toyota"},
                {"JN", "Nissan"}, {"KMH", "Hyundai"}, {"KNA", "Kia"}, {"1G", "Chevrolet"}, {"1F", "Ford"}, {"2T", "Toyota"},
                {"3VW", "Volkswagen"}, {"LSV", "SAIC Volkswagen"}, {"LFV", "FAW-Volkswagen"}, {"LGB", "Dongfeng Nissan"},
                {"SAL", "Land Rover"}, {"YV1", "Volvo"}, {"TMB", "Skoda"}, {"VSS", "SEAT"}};
        String brand = null;
        for (String[] m : makers) {
            if (vin.startsWith(m[0])) {
                brand = m[1];
                break;
            }
        }
        int y = VIN_YEARS.indexOf(vin.charAt(9));
        if (brand == null || y < 0) {
            return null;
        }
        // the code repeats every 30 years: take the latest year not after next year
        int year = 1980 + y;
        int next = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) + 1;
        while (year + 30 <= next) {
            year += 30;
        }
        JsonObject car = new JsonObject();
        car.addProperty("vin", vin);
        car.addProperty("brand", brand);
        car.addProperty("brand_en", brand);
        car.addProperty("year", "" + year);
        car.addProperty("wmi", vin.substring(0, 3));
        return car;
    }

    // ---- trips ------------------------------------------------------------------------------

    private JsonObject addTrip(Req q) throws Denied {
        Account a = me(q);
        JsonObject record = q.json.getAsJsonObject("record");
        if (record == null) {
            return fail(1, "record needed");
        }
        String deviceId = q.get("deviceId"), unitId = str(record, "unitId"), start = str(record, "startTime");
        for (JsonObject t : trips) {
            if (a.userid.equals(str(t, "userid")) && String.valueOf(deviceId).equals(str(t, "deviceId"))
                    && String.valueOf(unitId).equals(str(t, "unitId")) && String.valueOf(start).equals(str(t, "startTime"))) {
                return ok(t);
            }
        }
        JsonObject t = record.deepCopy();
        t.addProperty("id", ids.incrementAndGet());
        t.addProperty("userid", a.userid);
        t.addProperty("deviceId", deviceId);
        t.addProperty("vehicleId", q.get("vehicleId"));
        if (str(t, "month") == null && !Double.isNaN(num(t, "endTime"))) {
            t.addProperty("month", new SimpleDateFormat("yyyy-MM").format(new Date((long) num(t, "endTime"))));
        }
        t.addProperty("upload", 1);
        trips.add(t);
        return ok(t);
    }

    private JsonObject queryTrips(Req q) throws Denied {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : mine(trips, me(q))) {
            if (q.get("month") == null || q.get("month").isEmpty() || q.get("month").equals(str(t, "month"))) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingDouble((JsonObject t) -> num(t, "startTime")).reversed());
        int limit = q.get("limit") == null ? 10 : Math.max(1, Integer.parseInt(q.get("limit")));
        int page = q.get("page") == null ? 1 : Math.max(1, Integer.parseInt(q.get("page")));
        JsonObject data = new JsonObject();
        data.add("records", GSON.toJsonTree(list.subList(Math.min(list.size(), (page - 1) * limit),
                Math.min(list.size(), page * limit))));
        data.addProperty("total", list.size());
        data.addProperty("size", limit);
        data.addProperty("current", page);
        data.addProperty("pages", (list.size() + limit - 1) / limit);
        return ok(data);
    }

    /** Per month: trip count, mileage, consumption and consumption per 100 km, newest month first. */
    private JsonObject tripAnalysis(Req q) throws Denied {
        Map<String, JsonObject> months = new HashMap<>();
        for (JsonObject t : mine(trips, me(q))) {
            JsonObject m = months.computeIfAbsent(String.valueOf(str(t, "month")), k -> {
                JsonObject o = new JsonObject();
                o.addProperty("month", k);
                o.addProperty("count", 0);
                o.addProperty("mileage", 0.0);
                o.addProperty("consumption", 0.0);
                return o;
            });
            m.addProperty("count", m.get("count").getAsInt() + 1);
            m.addProperty("mileage", m.get("mileage").getAsDouble() + (Double.isNaN(num(t, "mileage")) ? 0 : num(t, "mileage")));
            m.addProperty("consumption", m.get("consumption").getAsDouble()
                    + (Double.isNaN(num(t, "consumption")) ? 0 : num(t, "consumption")));
        }
        List<JsonObject> list = new ArrayList<>(months.values());
        for (JsonObject m : list) {
            double km = m.get("mileage").getAsDouble();
            m.addProperty("avgConsumption", km > 0 ? m.get("consumption").getAsDouble() * 100 / km : 0);
        }
        list.sort(Comparator.comparing((JsonObject m) -> m.get("month").getAsString()).reversed());
        return ok(list);
    }

    // ---- feedback and files -----------------------------------------------------------------

    private JsonObject reply(Req q) {
        String pid = q.get("pid") != null ? q.get("pid") : q.get("id");
        JsonObject f = pid == null ? null : find(feedback, pid);
        if (f == null) {
            return fail(1, "feedback not found");
        }
        JsonObject r = stored(replies, q.json, user(q));
        r.addProperty("pid", pid);
        f.addProperty("status", 0);
        return ok(r);
    }

    /** Keeps the form fields and the posted file (if any) as received under uploads/; answers its URL. */
    private JsonObject upload(Req q) throws Exception {
        JsonObject o = stored(uploads, toJson(q.form), user(q));
        o.addProperty("path", q.path);
        Upload u = q.files.get("file");
        if (u == null) {
            return ok(null);
        }
        File dir = new File(folder, "uploads");
        dir.mkdirs();
        File f = new File(dir, ids.incrementAndGet() + "_" + new File(u.name).getName());
        Files.write(f.toPath(), u.data);
        o.addProperty("file", f.getName());
        o.addProperty("size", u.data.length);
        o.addProperty("md5", md5(f));
        return ok(fileUrl(q, f));
    }

    /** Signed upload policy for direct uploads, valid for an hour. */
    private JsonObject ossParam(Req q) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dir = "uploads/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
        JsonObject policy = new JsonObject();
        policy.addProperty("expiration", iso.format(new Date(System.currentTimeMillis() + 3600_000)));
        policy.add("conditions", JsonParser.parseString("[[\"content-length-range\",0,10485760],[\"starts-with\",\"$key\",\""
                + dir + "\"]]"));
        String text = policy.toString();
        String encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ossSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        JsonObject p = new JsonObject();
        p.addProperty("accessId", "local");
        p.addProperty("policy", encoded);
        p.addProperty("signature", Base64.getEncoder().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8))));
        p.addProperty("host", q.base);
        p.addProperty("dir", dir);
        p.addProperty("policyText", text);
        return ok(p);
    }

    // ---- rankings ---------------------------------------------------------------------------

    /** Best (lowest positive) value of field per vehicle (vin, else user), ranked ascending. */
    private static List<JsonObject> best(List<JsonObject> records, String field) {
        Map<String, JsonObject> best = new HashMap<>();
        for (JsonObject r : records) {
            String key = str(r, "vin") != null ? str(r, "vin") : String.valueOf(str(r, "userid"));
            double v = num(r, field);
            if (v > 0 && (!best.containsKey(key) || v < num(best.get(key), field))) {
                best.put(key, r);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : best.values()) {
            list.add(r.deepCopy());
        }
        list.sort(Comparator.comparingDouble(r -> num(r, field)));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).addProperty("rank", "" + (i + 1));
        }
        return list;
    }

    /** Fault codes by how often they were reported, most frequent first. */
    private JsonObject faultTop(Req q) {
        Map<String, Integer> counts = new HashMap<>();
        for (JsonObject r : faultRecords) {
            if (str(r, "code") != null) {
                counts.merge(str(r, "code"), 1, Integer::sum);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("code", e.getKey());
            o.addProperty("count", e.getValue());
            list.add(o);
        }
        list.sort(Comparator.comparingInt((JsonObject o) -> o.get("count").getAsInt()).reversed()
                .thenComparing(o -> o.get("code").getAsString()));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).addProperty("rank", i + 1);
        }
        return ok(list);
    }

    // ---- versions and diagnosis -------------------------------------------------------------

    /** The newest file of a folder by the number its name starts with (an optional V before it). */
    private File newest(String dir, String ext) {
        File best = null;
        for (File f : list(dir)) {
            if (f.getName().endsWith(ext) && number(f) >= 0 && (best == null || number(f) > number(best))) {
                best = f;
            }
        }
        return best;
    }

    private static long number(File f) {
        Matcher m = Pattern.compile("^[Vv]?(\\d+)").matcher(f.getName());
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private JsonObject appVersion(Req q) throws Exception {
        File apk = newest("app", ".apk");
        if (apk == null) {
            return fail(1, "no version");
        }
        String[] parts = apk.getName().replace(".apk", "").split("_");
        File notes = new File(apk.getParentFile(), apk.getName().replace(".apk", ".txt"));
        JsonObject m = new JsonObject();
        m.addProperty("id", number(apk));
        m.addProperty("version", parts.length > 1 ? parts[1] : "" + number(apk));
        m.addProperty("mark", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "");
        m.addProperty("force", apk.getName().endsWith("_force.apk") ? 1 : 0);
        m.addProperty("download", fileUrl(q, apk));
        m.addProperty("md5", md5(apk));
        return ok(m);
    }

    private JsonObject firmwareVersion(Req q) throws Exception {
        File bin = newest("firmware", ".bin");
        if (bin == null) {
            return ok(null);
        }
        JsonObject m = new JsonObject();
        m.addProperty("version", "" + number(bin));
        m.addProperty("force", bin.getName().endsWith("_force.bin") ? 1 : 0);
        m.addProperty("download", fileUrl(q, bin));
        m.addProperty("md5", md5(bin));
        return ok(m);
    }

    /** The newest package of each id asked for (ids separated by commas). */
    private JsonObject packages(Req q) throws Exception {
        JsonArray list = new JsonArray();
        for (String id : String.valueOf(q.get("packId")).split(",")) {
            File best = null;
            for (File f : list("packages/" + id.trim())) {
                if (f.getName().endsWith(".zip") && (best == null || f.getName().compareTo(best.getName()) > 0)) {
                    best = f;
                }
            }
            if (best != null && !id.trim().isEmpty()) {
                JsonObject p = new JsonObject();
                p.addProperty("lang", q.get("lang"));
                p.addProperty("packid", id.trim());
                p.addProperty("version", best.getName().replace(".zip", ""));
                p.addProperty("filename", id.trim() + "_" + best.getName());
                p.addProperty("url", fileUrl(q, best));
                p.addProperty("size", best.length());
                p.addProperty("md5", md5(best));
                list.add(p);
            }
        }
        return ok(list);
    }

    /** The files of grant/<folder> named file, or file plus an extension; granted for a day. */
    private JsonObject grantFiles(Req q) throws Exception {
        String name = String.valueOf(q.get("file"));
        JsonArray list = new JsonArray();
        for (File f : list("grant/" + q.get("folder"))) {
            if (f.isFile() && (f.getName().equals(name) || f.getName().startsWith(name + "."))) {
                JsonObject g = new JsonObject();
                g.addProperty("filename", f.getName());
                g.addProperty("url", fileUrl(q, f));
                g.addProperty("md5", md5(f));
                g.addProperty("expire", System.currentTimeMillis() + 86_400_000L);
                list.add(g);
            }
        }
        return list.size() == 0 ? fail(1, "no such file") : ok(list);
    }

    /** The configuration file for a model and VIN: the row with the longest matching VIN prefix. */
    private JsonObject vinMatch(Req q) throws IOException {
        String vin = String.valueOf(q.get("vin")).toUpperCase();
        String[] best = null;
        for (String[] row : table("diagnose/match.txt")) {
            if (row.length >= 3 && row[0].equals(q.get("modelId")) && vin.startsWith(row[1].toUpperCase())
                    && (best == null || row[1].length() > best[1].length())) {
                best = row;
            }
        }
        if (best == null) {
            return fail(1, "no match");
        }
        JsonObject m = new JsonObject();
        m.addProperty("filename", best[2]);
        for (int i = 1; i <= 3; i++) {
            m.addProperty("extra" + i, best.length > 2 + i ? best[2 + i] : "");
        }
        return ok(m);
    }

    /** Texts of the codes or ids in dtc (separated by ; or ,) for a folder. */
    private List<JsonObject> dtcTexts(String folder, String dtc) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (String code : String.valueOf(dtc).split("[;,\\s]+")) {
            for (String[] row : table("diagnose/dtc.txt")) {
                if (!code.isEmpty() && row.length >= 4 && (row[0].equals("*") || row[0].equals(folder))
                        && (row[1].equalsIgnoreCase(code) || row[2].equalsIgnoreCase(code))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("dtc_id", row[1]);
                    o.addProperty("dtc_code", row[2]);
                    o.addProperty("desc", row[3]);
                    o.addProperty("dtc_help", row.length > 4 ? row[4] : "");
                    list.add(o);
                    break;
                }
            }
        }
        return list;
    }

    /** The key for a seed: each byte mixed with the algorithm, the random number and the VIN. */
    private JsonObject pin(Req q) {
        byte[] seed;
        int alg, rand;
        try {
            seed = Base64.getDecoder().decode(String.valueOf(q.get("seed")));
            alg = Integer.parseInt(q.get("algNo"));
            rand = Integer.parseInt(q.get("RandomCode"));
        } catch (RuntimeException e) {
            return fail(1, "bad seed");
        }
        String vin = String.valueOf(q.get("vin"));
        if (seed.length == 0 || alg < 0 || vin.isEmpty()) {
            return fail(1, "bad seed");
        }
        byte[] key = new byte[seed.length];
        for (int i = 0; i < seed.length; i++) {
            key[i] = (byte) (seed[i] ^ (alg * 31 + rand + vin.charAt(i % vin.length())));
        }
        return ok(Base64.getEncoder().encodeToString(key));
    }
}
