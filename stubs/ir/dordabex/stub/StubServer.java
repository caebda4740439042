package ir.dordabex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the backends the app calls, on this machine: one HTTPS server on 127.0.0.1:443 for
 * api.licensing.example (licence, workspace, sync), updates.example, download.garage.example and the
 * AI providers' hosts (api.groq.com, api.openai.com, api.deepseek.com,
 * generativelanguage.googleapis.com, api.anthropic.com). The names reach it through the JVM hosts
 * file stubs/hosts (-Djdk.net.hosts.file) and its certificate through a trust store
 * (-Djavax.net.ssl.trustStore); both are set in surefire's argLine, and the key pair is made by
 * keytool at build time into target/stub/ (pom.xml, execution stub-certificate). State is kept in
 * memory, per run.
 *
 * Run alone:  mvn -B test-compile && java -cp target/test-classes ir.dordabex.stub.StubServer
 * In tests:   StubServer.start() (once per JVM; later calls do nothing).
 *
 * Adding endpoints: write a class of your own in this package implementing {@link Area}; in its
 * register(s) call s.route(host, pathPrefix, handler) for each endpoint family, and add one
 * `new YourArea()` line to {@link #AREAS} below. A handler gets a {@link Req} and returns a
 * {@link Res} (Res.json(200, Json.map(...)), Res.error(403, "CODE"), Res.bytes(...)). Longest path
 * prefix wins within a host; unknown paths answer 404 {"detail":"NOT_FOUND"}.
 */
public final class StubServer {

    /** One area per file; each registers its own routes. */
    static List<Area> AREAS() {
        List<Area> l = new ArrayList<>();
        l.add(new LicenseArea());
        l.add(new WorkspaceArea());
        l.add(new AiProvidersArea());
        l.add(new UpdateArea());
        l.add(new PurchaseArea());
        l.add(new DiagCentralArea());
        return l;
    }

    public static final String API = "api.licensing.example";

    public interface Area { void register(StubServer s); }

    public interface Handler { Res handle(Req r) throws Exception; }

    /** One request, read whole. */
    public static final class Req {
        public final String method, host, path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            query = parseQuery(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
                if (!e.getValue().isEmpty()) headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        }

        public String header(String name) { return headers.getOrDefault(name.toLowerCase(), ""); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public Map<String, Object> json() { return Json.obj(text()); }
        /** Path segments after the given prefix, e.g. rest("/sync/file/") of /sync/file/a/b = [a, b]. */
        public String[] rest(String prefix) {
            String r = path.substring(Math.min(prefix.length(), path.length()));
            return r.isEmpty() ? new String[0] : r.split("/");
        }
    }

    /** A response: status, content type and body. */
    public static final class Res {
        public final int status;
        public final String type;
        public final byte[] body;

        public Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Res json(int status, Object v) {
            return new Res(status, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }
        /** The backend's error shape: {"detail": {"code": CODE}}, read by ServerHttp.errorDetail. */
        public static Res error(int status, String code) { return json(status, Json.map("detail", Json.map("code", code))); }
        public static Res bytes(int status, String type, byte[] b) { return new Res(status, type, b); }
        public static Res empty(int status) { return new Res(status, "text/plain", new byte[0]); }
    }

    private static volatile StubServer running;

    private final Map<String, Map<String, Handler>> routes = new LinkedHashMap<>();

    public synchronized void route(String host, String prefix, Handler h) {
        routes.computeIfAbsent(host, k -> new LinkedHashMap<>()).put(prefix, h);
    }

    /**
     * Starts the stub once per JVM (the mark is a system property, shared by every class loader, so a
     * second Robolectric sandbox finds it serving). While another process holds 127.0.0.1:443 (another
     * test run on this machine), waits for it up to stub.wait.seconds (600), then fails.
     */
    public static synchronized boolean start() {
        if (running != null || System.getProperty("stub.serving") != null) return true;
        StubServer s = new StubServer();
        for (Area a : AREAS()) a.register(s);
        long until = System.currentTimeMillis() + 1000L * Long.getLong("stub.wait.seconds", 600L);
        while (true) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", s::serve);
                server.start();
                running = s;
                System.setProperty("stub.serving", "1");
                return true;
            } catch (BindException e) {
                if (System.currentTimeMillis() > until)
                    throw new IllegalStateException("127.0.0.1:443 is held by another process", e);
                try { Thread.sleep(2000); } catch (InterruptedException ie) { throw new IllegalStateException(ie); }
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub/stub.p12");
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            Handler h = find(req.host, req.path);
            res = h == null ? Res.json(404, Json.map("detail", "NOT_FOUND")) : h.handle(req);
        } catch (Exception e) {
            res = Res.json(500, Json.map("detail", Json.map("code", "STUB_ERROR", "message", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.body.length == 0) {
            ex.sendResponseHeaders(res.status, -1);
        } else {
            ex.sendResponseHeaders(res.status, res.body.length);
            ex.getResponseBody().write(res.body);
        }
        ex.close();
    }

    private synchronized Handler find(String host, String path) {
        Map<String, Handler> m = routes.get(host);
        if (m == null) return null;
        String best = null;
        for (String p : m.keySet())
            if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        return best == null ? null : m.get(best);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub serving https on 127.0.0.1:443");
        Thread.currentThread().join();
    }
}
