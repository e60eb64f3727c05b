// Local stand-in for the three servers kPlayer calls: the sign-in service (POST /oauth), the
// AppData service (POST /appdata) and the update feed (GET /<name>.json). It is NOT the real
// servers: it keeps accounts, PINs, sessions and stored values in memory only, "mails" PINs by
// writing <email>.txt into an outbox folder (last line = the PIN), and serves update JSON files
// from a folder. JDK only; binds to 127.0.0.1.
//   Run:  java stubs/server/standin/StandInServer.java <port> <outboxDir> <updatesDir>   (port 0 = any)
//   The first stdout line is the base URL, e.g. http://127.0.0.1:8080
//   In a JVM test: try (StandInServer s = StandInServer.start(0, outbox, updates)) { s.baseUrl() }
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class StandInServer implements AutoCloseable {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern FEED = Pattern.compile("/[A-Za-z0-9._-]+\\.json");
    private static final int MAX_BODY = 1 << 20;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path outbox, updates;
    private final SecureRandom random = new SecureRandom();
    // All state below is guarded by "this".
    private final Map<String, String> pins = new HashMap<>();        // email -> last PIN sent
    private final Map<String, String> passwords = new HashMap<>();   // email -> password
    private final Map<String, String> sessions = new HashMap<>();    // token -> signed-in email
    private final Map<String, Object> appData = new HashMap<>();     // email \n appId \n key -> value

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java StandInServer.java <port> <outboxDir> <updatesDir>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println(s.baseUrl());
        System.out.flush();
    }

    public static StandInServer start(int port, Path outbox, Path updates) throws IOException {
        return new StandInServer(port, outbox, updates);
    }

    private StandInServer(int port, Path outbox, Path updates) throws IOException {
        this.outbox = outbox;
        this.updates = updates.toAbsolutePath().normalize();
        Files.createDirectories(outbox);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    @Override public void close() { stop(); }

    /** An HTTP status with a JSON body. */
    private static final class Reply {
        final int status; final Object body;
        Reply(int status, Object body) { this.status = status; this.body = body; }
    }
    private static Reply ok(Object... kv) { return new Reply(200, obj(kv)); }
    private static Reply fail(String error) { return new Reply(200, obj("success", false, "error", error)); }
    private static Reply status(int status, String error) { return new Reply(status, obj("success", false, "error", error)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/oauth") || path.equals("/appdata")) {
                if (!method.equals("POST")) reply = status(405, "POST only");
                else {
                    Map<String, Object> body = readBody(ex);
                    if (body == null) reply = status(400, "malformed JSON");
                    else synchronized (this) { reply = path.equals("/oauth") ? oauth(body) : appData(body); }
                }
            } else if (FEED.matcher(path).matches()) {
                if (!method.equals("GET")) reply = status(405, "GET only");
                else {
                    byte[] file = feed(path.substring(1));
                    if (file != null) { send(ex, 200, file); return; }
                    reply = status(404, "no such file");
                }
            } else reply = status(404, "no such path");
        } catch (IOException | RuntimeException e) {
            reply = status(500, String.valueOf(e));
        }
        send(ex, reply.status, write(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply oauth(Map<String, Object> b) throws IOException {
        String email = email(b), token = str(b, "token"), action = str(b, "action");
        if (email == null) return fail("invalid email");
        if (token == null || token.isBlank()) return fail("missing token");
        boolean signedIn = email.equals(sessions.get(token));
        if (action == null) {
            String pin = str(b, "pin");
            if (pin == null) {
                if (b.containsKey("password")) return fail("password needs action passwordLogin");
                return sendPin(email, str(b, "deviceName"));
            }
            if (!pin.equals(pins.get(email))) return fail("wrong or expired PIN");
            pins.remove(email);
            sessions.put(token, email);
            return ok("success", true);
        }
        String password = str(b, "password");
        switch (action) {
            case "passwordLogin":
                if (password == null || !password.equals(passwords.get(email))) return fail("wrong email or password");
                sessions.put(token, email);
                return ok("success", true);
            case "checkSession":
                return signedIn ? ok("email", email, "hasPassword", passwords.containsKey(email)) : fail("not signed in");
            case "createPassword":
            case "changePassword":
                if (!signedIn) return fail("not signed in");
                if (password == null || password.length() < 4 || password.length() > 1024) return fail("password must be 4 to 1024 characters");
                if (action.equals("createPassword")) {
                    if (passwords.containsKey(email)) return fail("password already set");
                } else if (!passwords.containsKey(email) || !passwords.get(email).equals(str(b, "oldPassword"))) {
                    return fail("current password is wrong");
                }
                passwords.put(email, password);
                return ok("success", true);
            default:
                return fail("unknown action");
        }
    }

    private Reply sendPin(String email, String device) throws IOException {
        String pin = String.format("%06d", random.nextInt(1_000_000));
        String mail = "To: " + email + "\nSubject: Your kPlayer sign-in PIN\nDevice: " + device
                + "\n\nEnter this PIN to sign in:\n" + pin + "\n";
        Path tmp = Files.createTempFile(outbox, "mail", ".tmp");
        Files.writeString(tmp, mail);
        Files.move(tmp, outbox.resolve(email + ".txt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        pins.put(email, pin);
        return ok("success", true);
    }

    private Reply appData(Map<String, Object> b) {
        String email = email(b), token = str(b, "token"), action = str(b, "action");
        String appId = str(b, "appId"), key = str(b, "keyName");
        if (token == null || !sessions.containsKey(token)) return status(401, "not signed in");
        if (email == null || !email.equals(sessions.get(token))) return status(403, "token belongs to another account");
        if (appId == null || appId.isEmpty() || key == null || key.isEmpty()) return status(400, "missing appId or keyName");
        String slot = email + "\n" + appId + "\n" + key;
        if ("read".equals(action)) {
            Object value = appData.get(slot);
            return value == null ? status(404, "no such key") : ok("value", value);
        }
        if ("save".equals(action)) {
            if (!(b.get("value") instanceof Map)) return status(400, "value must be a JSON object");
            appData.put(slot, b.get("value"));
            return ok("success", true);
        }
        return status(400, "unknown action");
    }

    /** The bytes of updatesDir/name, or null when there is no such file. Read on every request. */
    private byte[] feed(String name) throws IOException {
        Path file = updates.resolve(name).normalize();
        if (!updates.equals(file.getParent()) || !Files.isRegularFile(file)) return null;
        try { return Files.readAllBytes(file); } catch (NoSuchFileException gone) { return null; }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The request body as a JSON object, or null when it is not one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) { bytes = in.readNBytes(MAX_BODY + 1); }
        if (bytes.length > MAX_BODY) return null;
        try {
            Object v = new Parser(new String(bytes, StandardCharsets.UTF_8)).parse();
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String str(Map<String, Object> b, String key) {
        return b.get(key) instanceof String ? (String) b.get(key) : null;
    }

    /** The trimmed, lower-cased email, or null when it does not look like one. */
    private static String email(Map<String, Object> b) {
        String e = str(b, "email");
        if (e == null) return null;
        e = e.trim().toLowerCase(java.util.Locale.ROOT);
        return EMAIL.matcher(e).matches() ? e : null;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers keep their text. ----

    private static final class Num {
        final String text;
        Num(String text) { this.text = text; }
    }

    private static final class Parser {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String s;
        private int i;
        Parser(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void skip() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private char next() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i++);
        }

        private void expect(char c) { if (next() != c) throw new IllegalArgumentException("expected " + c); }

        private Object value() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                skip();
                if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    expect('"');
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                    if (next() == '}') return m;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("expected , or }");
                }
            }
            if (c == '[') {
                i++;
                List<Object> a = new ArrayList<>();
                skip();
                if (i < s.length() && s.charAt(i) == ']') { i++; return a; }
                while (true) {
                    a.add(value());
                    skip();
                    if (next() == ']') return a;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("expected , or ]");
                }
            }
            if (c == '"') { i++; return string(); }
            for (Object[] lit : new Object[][] {{"true", true}, {"false", false}, {"null", NULL}}) {
                if (s.startsWith((String) lit[0], i)) { i += ((String) lit[0]).length(); return lit[1]; }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!NUMBER.matcher(n).matches()) throw new IllegalArgumentException("bad value");
            return new Num(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("bad escape");
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                        catch (NumberFormatException x) { throw new IllegalArgumentException("bad escape"); }
                        i += 4;
                        break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            }
        }
    }

    private static final Object NULL = new Object();

    private static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v == null || v == NULL) b.append("null");
        else if (v instanceof Num) b.append(((Num) v).text);
        else if (v instanceof Boolean || v instanceof Number) b.append(v);
        else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep); sep = ",";
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { b.append(sep); sep = ","; write(o, b); }
            b.append(']');
        } else quote(String.valueOf(v), b);
    }

    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
