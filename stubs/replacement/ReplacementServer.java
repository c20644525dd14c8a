/*
 * Replaces the outside servers the app talks to (hosts it names that can't be had here): one small
 * HTTP server on 127.0.0.1 that mounts one handler class per outside service under its own path
 * prefix and sets the system properties that point the app's base URLs at it.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Tests call {@link #start()} before the app code reads its URL constants (they are read once, when
 * their class loads); it is idempotent and returns the base URL. The port is free unless the system
 * property {@code bizcard.replacement.port} names one. State lives in the handlers, for the life of
 * the JVM; {@link #reset()} clears it between tests.
 */
public final class ReplacementServer {

    public static final String PORT_PROPERTY = "bizcard.replacement.port";
    public static final String URL_PROPERTY = "bizcard.replacement.url";

    private static final CircleBackApi CIRCLE_BACK = new CircleBackApi();
    private static final SalesforceApi SALESFORCE = new SalesforceApi();
    private static final WebSyncApi WEB_SYNC = new WebSyncApi();
    private static final PortalApi PORTAL = new PortalApi(WEB_SYNC);
    private static final AppStoreApi APP_STORE = new AppStoreApi();
    private static final SyncServiceApi SYNC_SERVICE = new SyncServiceApi();
    private static final ContactsApi CONTACTS = new ContactsApi();
    private static final ContactsAppApi CONTACTS_APP = new ContactsAppApi();
    private static final SugarApi SUGAR = new SugarApi();
    private static final DriveApi DRIVE = new DriveApi();
    private static final VendorApi VENDOR = new VendorApi();
    private static final LangFilesApi LANG_FILES = new LangFilesApi();
    private static final GoogleAuthApi GOOGLE = new GoogleAuthApi(CIRCLE_BACK);
    private static final List<Service> SERVICES = Collections.<Service>unmodifiableList(Arrays.<Service>asList(CIRCLE_BACK, SALESFORCE, WEB_SYNC, PORTAL, APP_STORE, SYNC_SERVICE, CONTACTS, CONTACTS_APP, SUGAR, DRIVE, DRIVE.uploads, VENDOR, LANG_FILES, GOOGLE));

    private static String baseUrl;

    private ReplacementServer() {
    }

    public static synchronized String start() {
        if (baseUrl != null) {
            // Another Robolectric sandbox (its own copy of this class and server) may have pointed
            // the JVM-wide properties at its server since: point them back at this one.
            pointAt(baseUrl);
            return baseUrl;
        }
        try {
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            for (Service service : SERVICES) server.createContext(service.prefix, service);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so a
            // daemon starter lets the JVM exit when tests or the start command end.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            pointAt(url);
            baseUrl = url;
            return url;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    private static void pointAt(String url) {
        for (Service service : SERVICES) {
            for (Map.Entry<String, String> p : service.properties(url + service.prefix).entrySet()) {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
        System.setProperty(URL_PROPERTY, url);
    }

    public static CircleBackApi circleBack() {
        return CIRCLE_BACK;
    }

    public static SalesforceApi salesforce() {
        return SALESFORCE;
    }

    public static WebSyncApi webSync() {
        return WEB_SYNC;
    }

    public static PortalApi portal() {
        return PORTAL;
    }

    public static AppStoreApi appStore() {
        return APP_STORE;
    }

    public static SyncServiceApi syncService() {
        return SYNC_SERVICE;
    }

    public static ContactsApi contacts() {
        return CONTACTS;
    }

    public static ContactsAppApi contactsApp() {
        return CONTACTS_APP;
    }

    public static SugarApi sugar() {
        return SUGAR;
    }

    public static DriveApi drive() {
        return DRIVE;
    }

    public static VendorApi vendor() {
        return VENDOR;
    }

    public static LangFilesApi langFiles() {
        return LANG_FILES;
    }

    public static GoogleAuthApi google() {
        return GOOGLE;
    }

    /** Forgets everything every service was sent or given. */
    public static void reset() {
        for (Service service : SERVICES) service.reset();
    }

    /** Runs the server alone (e.g. to try it with curl) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        for (Service service : SERVICES) System.out.println(service.prefix + " " + service.getClass().getSimpleName());
        Thread.currentThread().join();
    }

    /**
     * One outside service, mounted at its prefix. Requests are served one at a time per service
     * (synchronized on the service), so the test-side methods of a service synchronize on it too.
     */
    public abstract static class Service implements HttpHandler {
        final String prefix;
        private final List<String> received = new ArrayList<>();

        protected Service(String prefix) {
            this.prefix = prefix;
        }

        /** The system properties that point the app at this service, given its URL. */
        protected abstract Map<String, String> properties(String url);

        protected abstract Reply serve(Request request) throws Exception;

        public abstract void reset();

        /** "METHOD path?query" of every request received since the last reset, oldest first. */
        public synchronized List<String> received() {
            return new ArrayList<>(received);
        }

        protected synchronized void clearReceived() {
            received.clear();
        }

        @Override
        public final void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                Request request = new Request(exchange, prefix);
                synchronized (this) {
                    received.add(request.method + " " + request.path + (request.rawQuery == null ? "" : "?" + request.rawQuery));
                    reply = serve(request);
                }
            } catch (Exception e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", String.valueOf(e));
                reply = Reply.json(500, error);
            }
            byte[] bytes = reply.body;
            if (bytes.length > 0) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** What one request brought: method, path below the service prefix, query, headers, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> query;
        public final String body;
        /** The body as sent (an uploaded image). */
        public final byte[] bodyBytes;
        private final HttpExchange exchange;

        Request(HttpExchange exchange, String prefix) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            String p = exchange.getRequestURI().getRawPath().substring(prefix.length());
            this.path = p.isEmpty() ? "/" : p;
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            this.query = form(rawQuery);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
                this.body = buffer.toString(StandardCharsets.UTF_8.name());
                this.bodyBytes = buffer.toByteArray();
            }
        }

        /** A header's value, or null; names are case-insensitive. */
        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The JSON object in the body: the whole body, or the first '{' to the last '}' when the
         * JSON travels inside another wrapping (a multipart part). An empty body is an empty object.
         */
        public JsonObject json() {
            int start = body.indexOf('{');
            int end = body.lastIndexOf('}');
            if (start < 0 || end < start) return new JsonObject();
            JsonElement e = JsonParser.parseString(body.substring(start, end + 1));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The body read as an application/x-www-form-urlencoded form. */
        public Map<String, String> form() {
            return form(body);
        }

        /**
         * The path segments matched by '*' in pattern (e.g. "/externalprincipals/*"), or null when
         * the method or the path doesn't match.
         */
        public String[] match(String method, String pattern) {
            if (!this.method.equalsIgnoreCase(method)) return null;
            String[] want = pattern.split("/", -1);
            String[] have = path.split("/", -1);
            if (want.length != have.length) return null;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) captured.add(decode(have[i]));
                else if (!want[i].equals(have[i])) return null;
            }
            return captured.toArray(new String[0]);
        }

        private static Map<String, String> form(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) return values;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) values.put(decode(pair), "");
                else values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            return values;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** A status and a body to send back. */
    public static final class Reply {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String body, String contentType) {
            this(status, body.getBytes(StandardCharsets.UTF_8), contentType);
        }

        private Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        /** Adds a response header (e.g. Location). */
        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** A body of bytes as given (an image, an XML document). */
        public static Reply bytes(int status, byte[] body, String contentType) {
            return new Reply(status, body, contentType);
        }

        /** A JSON body: a Gson tree, or any object Gson writes. */
        public static Reply json(int status, Object body) {
            String text = body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
            return new Reply(status, text, "application/json; charset=utf-8");
        }

        public static Reply empty(int status) {
            return new Reply(status, "", "text/plain");
        }

        /** A JSON error body {"error": message}. */
        public static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            return json(status, error);
        }
    }
}
