// Backend replacement for the attendance API (the real servers can't be had): a small HTTP server on
// a free localhost port that keeps its data in memory, loaded from stubs/seed.json. Every area of
// the API registers its routes from its own class (see AREAS); this class holds the routing, the
// tokens, the tables and the request/answer plumbing.
package com.galvinor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {
    /** The API areas; each has a static register(StubServer). */
    private static final String[] AREAS = {
            "com.galvinor.stub.AuthApi",
            "com.galvinor.stub.BackgroundApi",
            "com.galvinor.stub.DashboardApi",
            "com.galvinor.stub.HistoryApi",
            "com.galvinor.stub.ReportApi",
            "com.galvinor.stub.SettingsApi",
            "com.galvinor.stub.SwapApi",
            "com.galvinor.stub.PermitApi",
            "com.galvinor.stub.ConfirmApi",
    };

    public static final String API_PROPERTY = "employee.api";
    public static final String WEB_PROPERTY = "employee.web";
    public static final String ACRA_PROPERTY = "employee.acra";

    private static StubServer instance;

    /** Starts the server once per JVM and points the app at it. */
    public static synchronized StubServer get() {
        if (instance == null) {
            instance = new StubServer(0);
            System.setProperty(API_PROPERTY, instance.base + "/v321");
            System.setProperty(WEB_PROPERTY, instance.base + "/aktivitaspegawai");
            System.setProperty(ACRA_PROPERTY, instance.base + "/v321/etc/crashreport/employee");
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + server.base + "/v321 (seed " + seedFile() + ")");
        Thread.currentThread().join();
    }

    public interface Handler {
        /** Returns a JSONObject (sent as JSON), a Binary, or a String (sent as HTML). */
        Object handle(Call call) throws Exception;
    }

    public static final class Binary {
        public final String type;
        public final byte[] data;

        public Binary(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** One request, as the handlers see it. */
    public static final class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        /** JSON body, or the fields of a form / multipart body. */
        public JSONObject body = new JSONObject();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> responseHeaders = new HashMap<>();
        /** The signed-in employee's row (for routes that need a token). */
        public JSONObject pegawai;
        public String token;
        public int status = 200;

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        public int idPegawai() throws JSONException {
            return pegawai.getInt("id");
        }

        public int idPerusahaan() throws JSONException {
            return pegawai.getInt("idperusahaan");
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final boolean auth;

        Route(String method, String pattern, Handler handler, boolean auth) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
            this.auth = auth;
        }
    }

    private static final class Token {
        final int idPegawai;
        final long expires;

        Token(int idPegawai, long expires) {
            this.idPegawai = idPegawai;
            this.expires = expires;
        }
    }

    public final String base;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    /** Uploaded or generated files (photos, attachments, PDFs) by key. */
    public final Map<String, Binary> files = new HashMap<>();
    /** "METHOD /path" of every request, oldest first. */
    public final List<String> log = new ArrayList<>();
    /** Lifetime of an access token; a test may shorten it to reach the refresh path. */
    public long accessTokenMillis = 3600_000L;
    /** While set, every connection is closed unanswered, as a network that fails; a test may set it. */
    public volatile boolean down;

    private StubServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        for (String area : AREAS) {
            try {
                java.lang.reflect.Method register = Class.forName(area).getDeclaredMethod("register", StubServer.class);
                register.setAccessible(true);
                register.invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(area, e);
            }
        }
        open("GET", "/files/{name}", c -> files.get("files/" + c.param("name")));
        reset();
        http.createContext("/", this::serve);
        http.start();
    }

    // ------------------------------------------------------------------ data

    private static File seedFile() {
        return new File(System.getProperty("stub.seed", "stubs/seed.json"));
    }

    /** Forgets every change and loads the seed again. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8));
            tables.clear();
            for (String name : names(seed)) {
                List<JSONObject> rows = new ArrayList<>();
                JSONArray array = seed.getJSONArray(name);
                for (int i = 0; i < array.length(); i++) {
                    rows.add((JSONObject) resolveDates(array.getJSONObject(i)));
                }
                tables.put(name, rows);
            }
            Kehadiran.prepare(this);
        } catch (Exception e) {
            throw new IllegalStateException("seed " + seedFile(), e);
        }
        accessTokens.clear();
        refreshTokens.clear();
        files.clear();
        log.clear();
        accessTokenMillis = 3600_000L;
        down = false;
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("@(-?\\d+)( \\d\\d:\\d\\d:\\d\\d)?");

    /** "@N" in the seed (values, keys, list items) is today plus N days ("@-1 08:00:00": yesterday at eight). */
    private static Object resolveDates(Object value) throws JSONException {
        if (value instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) value);
            return m.matches() ? date(Integer.parseInt(m.group(1))) + (m.group(2) == null ? "" : m.group(2)) : value;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolveDates(array.get(i)));
            }
        } else if (value instanceof JSONObject) {
            JSONObject row = (JSONObject) value;
            for (String key : names(row)) {
                Object resolved = resolveDates(row.remove(key));
                row.put((String) resolveDates(key), resolved);
            }
        }
        return value;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    /** Today plus the given days, as yyyy-MM-dd. */
    public static String date(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first row whose field has the value (compared as text), or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        for (JSONObject row : table(table)) {
            if (String.valueOf(value).equals(row.opt(field) == null ? null : String.valueOf(row.opt(field)))) {
                return row;
            }
        }
        return null;
    }

    /** Every row whose field has the value (compared as text). */
    public synchronized List<JSONObject> select(String table, String field, Object value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (String.valueOf(value).equals(String.valueOf(row.opt(field)))) {
                result.add(row);
            }
        }
        return result;
    }

    /** Adds the row with the next free id and returns it. */
    public synchronized JSONObject insert(String table, JSONObject row) throws JSONException {
        int id = 0;
        for (JSONObject r : table(table)) {
            id = Math.max(id, r.optInt("id"));
        }
        row.put("id", id + 1);
        table(table).add(row);
        return row;
    }

    // ------------------------------------------------------------------ tokens

    /** New access and refresh tokens for the employee; the old refresh tokens stop working. */
    public synchronized JSONObject issueTokens(int idPegawai, JSONObject answer) throws JSONException {
        refreshTokens.values().removeIf(id -> id == idPegawai);
        String access = "a-" + UUID.randomUUID();
        String refresh = "r-" + UUID.randomUUID();
        accessTokens.put(access, new Token(idPegawai, System.currentTimeMillis() + accessTokenMillis));
        refreshTokens.put(refresh, idPegawai);
        return answer.put("accesstoken", access).put("refreshtoken", refresh);
    }

    /** The employee a refresh token belongs to, or -1; the token is used up. */
    public synchronized int useRefreshToken(String refresh) {
        Integer id = refreshTokens.remove(refresh);
        return id == null ? -1 : id;
    }

    /** Ends every token of the employee. */
    public synchronized void endTokens(int idPegawai) {
        accessTokens.values().removeIf(t -> t.idPegawai == idPegawai);
        refreshTokens.values().removeIf(id -> id == idPegawai);
    }

    /** Makes every access token given so far expired (the next call answers 410). */
    public synchronized void expireAccessTokens() {
        for (Map.Entry<String, Token> e : accessTokens.entrySet()) {
            e.setValue(new Token(e.getValue().idPegawai, 0));
        }
    }

    /** Keeps a made file (a report, a slip) and answers the address it is served at. */
    public synchronized String publish(String name, Binary file) {
        files.put("files/" + name, file);
        return base + "/files/" + name;
    }

    // ------------------------------------------------------------------ answers

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    /** A refusal as the app reads it: errormsg, and error where some screens read that. */
    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("errormsg", message).put("error", message);
    }

    /**
     * The refusal for an employee row marked "aktif": "t" (403, with the errorcode the list screens
     * read beside errormsg), or null for an active one.
     */
    public static JSONObject inactive(Call c) throws JSONException {
        if (!c.pegawai.optString("aktif").equals("t")) {
            return null;
        }
        c.status = 403;
        return error("Akun pegawai tidak aktif").put("errorcode", "403");
    }

    // ------------------------------------------------------------------ routing

    /** A route that needs a valid Bearer token. Pattern segments {name} are parameters. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, true));
    }

    /** A route without a token. */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, false));
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                parts.add(s);
            }
        }
        return parts.toArray(new String[0]);
    }

    private Route match(String method, String[] segments, Call call) {
        Route best = null;
        int bestLiterals = -1;
        for (Route route : routes) {
            if (!route.method.equals(method) || route.segments.length != segments.length) {
                continue;
            }
            int literals = 0;
            boolean matches = true;
            for (int i = 0; i < segments.length && matches; i++) {
                if (route.segments[i].startsWith("{")) {
                    continue;
                }
                matches = route.segments[i].equals(segments[i]);
                literals++;
            }
            if (matches && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        if (best != null) {
            for (int i = 0; i < segments.length; i++) {
                if (best.segments[i].startsWith("{")) {
                    call.params.put(best.segments[i].substring(1, best.segments[i].length() - 1), segments[i]);
                }
            }
        }
        return best;
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        Call call = new Call();
        Object answer;
        try {
            call.method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getRawPath();
            call.path = raw;
            synchronized (this) {
                log.add(call.method + " " + raw);
            }
            String[] segments = split(raw);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8");
            }
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                call.headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                parseForm(query, call.query);
            }
            readBody(exchange, call);
            Route route = match(call.method, segments, call);
            if (route == null) {
                call.status = 404;
                answer = error("Not found: " + call.method + " " + raw);
            } else if (route.auth && !authorize(call)) {
                answer = call.status == 410 ? error("Token expired") : error("Unauthorized");
            } else {
                synchronized (this) {
                    answer = route.handler.handle(call);
                }
                if (answer == null) {
                    call.status = 404;
                    answer = error("Not found: " + raw);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.status = 500;
            answer = new Binary("application/json; charset=utf-8",
                    "{\"status\":\"error\",\"errormsg\":\"server error\",\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] data;
        String type;
        if (answer instanceof Binary) {
            data = ((Binary) answer).data;
            type = ((Binary) answer).type;
        } else if (answer instanceof String) {
            data = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            data = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : call.responseHeaders.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(call.status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private synchronized boolean authorize(Call call) {
        String header = call.headers.get("authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Token t = accessTokens.get(token);
        if (t == null) {
            call.status = 401;
            return false;
        }
        if (t.expires < System.currentTimeMillis()) {
            call.status = 410;
            return false;
        }
        call.token = token;
        call.pegawai = find("pegawai", "id", t.idPegawai);
        return call.pegawai != null;
    }

    private static void readBody(HttpExchange exchange, Call call) throws IOException, JSONException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = call.headers.getOrDefault("content-type", "");
        if (body.length == 0) {
            return;
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> form = new HashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            for (Map.Entry<String, String> e : form.entrySet()) {
                call.body.put(e.getKey(), e.getValue());
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                call.body = new JSONObject(text);
            }
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) throws JSONException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    call.files.put(name.group(1), content);
                } else {
                    call.body.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ images

    /** A small PNG of one solid colour ("#RRGGBB"), for the photos the seed names by colour. */
    public static Binary png(String colour) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        int size = 32;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int p = y * (size * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return new Binary("image/png", out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
