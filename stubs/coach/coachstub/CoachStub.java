// Stand-in for the coach service (https://<host>.example/api/coach-svc/..., and the update manifest at
// https://updates.example/downloads/...): an in-process HTTPS server on port 443 for tests and the start command.
package coachstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server. Paths are matched after the "/api/coach-svc" prefix, on any of the hosts in stubs/hosts.
 * Start it with {@link #start()} (idempotent). Tests reach it through testsupport.CoachService, which
 * loads it outside Robolectric's sandbox so that one server and one store serve the whole JVM.
 */
public final class CoachStub {
    /**
     * The registration list: each part's endpoints, one line each. A part adds a file
     * XEndpoints implements CoachStub.Endpoints and registers its paths with Routes (get/post/...,
     * or document/collection for plain stored data); Call.owner() gives the signed-in user (401
     * otherwise), Store keeps JSON per user, Reply.fail(status, detail) ends a request with an error.
     */
    static final Endpoints[] ENDPOINTS = {
        new AuthEndpoints(),
        new AccountEndpoints(),
        new GrowthEndpoints(),
        new CoachEndpoints(),
        new DailyEndpoints(),
        new RunEndpoints(),
        new ListEndpoints(),
        new DeviceBindingEndpoints(),
        new AgentEndpoints(),
        new SportsFileEndpoints(),
        new RouteLibraryEndpoints(),
    };

    /** A part's endpoints. */
    public interface Endpoints {
        void register(Routes routes);
    }

    static final String PREFIX = "/api/coach-svc";
    /** The trust store the build made for this JVM (sharing another JVM's stand-in replaces the setting). */
    static final String OWN_TRUST_STORE = System.getProperty("javax.net.ssl.trustStore");
    static final Routes routes = new Routes();
    /** Replies installed by test code, keyed by "METHOD path"; they take the request body and give the reply body. */
    static final Map<String, Function<String, String>> overrides = new java.util.concurrent.ConcurrentHashMap<>();
    private static HttpsServer server;
    /** The stand-in of another JVM of this machine that this JVM uses, when that one holds the port. */
    private static Shared shared;

    private CoachStub() { }

    /**
     * Starts the server once; later calls return at once. When another JVM's stand-in holds port
     * 443, this JVM shares it; while the port is held by something else, it waits.
     */
    public static synchronized void start() throws Exception {
        if (shared != null && !shared.alive()) {
            log("the shared stand-in of JVM " + shared.pid + " is gone; serving here");
            shared = null;
        }
        if (server != null || shared != null) return;
        if (routes.isEmpty()) for (Endpoints e : ENDPOINTS) e.register(routes);
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore())) { store.load(in, password); }
        keys.init(store, password);
        tls.init(keys.getKeyManagers(), null, null);
        int port = Integer.getInteger("coach.port", 443);
        HttpsServer s = null;
        long giveUp = System.currentTimeMillis() + 15 * 60_000L;
        while (s == null) {
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            } catch (BindException busy) {
                shared = Shared.join();
                if (shared != null) {
                    log("port " + port + " is served by the stand-in of JVM " + shared.pid + "; sharing it");
                    return;
                }
                if (System.currentTimeMillis() > giveUp) throw busy;
                log("port " + port + " is busy; waiting");
                Thread.sleep(2000);
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "coach-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", CoachStub::exchange);
        s.start();
        server = s;
        Shared.publish(keyStore());
        log("listening on 127.0.0.1:" + port);
        try {
            IntercomRelay.start(tls, port);
        } catch (Exception e) {
            log("intercom relay not started: " + e);
        }
    }

    /** The key store the build makes beside the trust store (target/coach-tls/server.p12), or -Dcoach.keystore. */
    static Path keyStore() {
        String own = System.getProperty("coach.keystore");
        if (own != null) return Paths.get(own);
        String trust = OWN_TRUST_STORE;
        return trust != null ? Paths.get(trust).resolveSibling("server.p12") : Paths.get("target/coach-tls/server.p12");
    }

    static void log(String line) {
        System.err.println("[coach stand-in] " + line);
    }

    /**
     * For test code only: answers METHOD path with the function's reply (null body removes it).
     * On a shared stand-in the reply is the function's answer to an empty body.
     */
    public static void override(String method, String path, Function<String, String> reply) throws Exception {
        start();
        Shared other = shared;
        if (other != null) {
            other.call("POST", "override", new JSONObject().put("method", method).put("path", path)
                    .put("reply", reply == null ? JSONObject.NULL : reply.apply("")));
            return;
        }
        if (reply == null) overrides.remove(method + " " + path);
        else overrides.put(method + " " + path, reply);
    }

    /** The SMS code the stand-in now expects for phone (it is also in the log), or null. */
    public static String smsCode(String phone) throws Exception {
        start();
        Shared other = shared;
        if (other != null) {
            JSONObject reply = new JSONObject(other.call("GET", "sms-code?phone=" + java.net.URLEncoder.encode(phone, StandardCharsets.UTF_8), null));
            return reply.isNull("code") ? null : reply.getString("code");
        }
        return AuthEndpoints.pendingCode(phone);
    }

    /** For the test starter: token becomes a signed-in session of account uid. */
    public static void seedAccount(long uid, String token, String phone) throws Exception {
        start();
        Shared other = shared;
        if (other != null) {
            other.call("POST", "seed", new JSONObject().put("uid", uid).put("token", token).put("phone", phone));
            return;
        }
        AuthEndpoints.seed(uid, token, phone);
    }

    /**
     * For test code only: the coach service sends account uid a care push about episode; gives
     * {push id, nonce}, which the push message that Firebase hands the app carries.
     */
    public static String[] queuePush(long uid, String episode) throws Exception {
        start();
        Shared other = shared;
        if (other != null) {
            JSONObject reply = new JSONObject(other.call("POST", "push", new JSONObject().put("uid", uid).put("episode", new JSONObject(episode))));
            return new String[] {reply.getString("push_id"), reply.getString("nonce")};
        }
        return DailyEndpoints.queuePush(uid, new JSONObject(episode));
    }

    private static void exchange(HttpExchange ex) {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(PREFIX)) path = path.substring(PREFIX.length());
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Call call = new Call(ex.getRequestMethod(), host, path, query, ex.getRequestHeaders(), body);
            Function<String, String> override = overrides.get(call.method + " " + path);
            reply = path.startsWith(Shared.CONTROL) ? Shared.control(call)
                    : override != null
                    ? Reply.json(200, new JSONObject(override.apply(new String(body, StandardCharsets.UTF_8))))
                    : routes.dispatch(call);
            log(call.method + " " + path + " -> " + reply.status);
        } catch (Reply.Failure f) {
            reply = f.reply;
        } catch (Throwable t) {
            log("error: " + t);
            reply = Reply.error(500, String.valueOf(t));
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            if (reply.body.length > 0) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        } catch (Exception e) {
            log("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Turns a handler's result into a reply: a Reply as is, JSON as 200, null as 204. */
    static Reply toReply(Object result) {
        if (result instanceof Reply r) return r;
        if (result == null) return Reply.json(204, null);
        if (result instanceof JSONObject || result instanceof JSONArray) return Reply.json(200, result);
        if (result instanceof List<?> l) return Reply.json(200, new JSONArray(l));
        return Reply.bytes(200, "text/plain; charset=utf-8", String.valueOf(result).getBytes(StandardCharsets.UTF_8));
    }
}
