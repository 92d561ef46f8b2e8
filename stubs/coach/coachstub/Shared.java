// Stand-in for the coach service: lets the test JVMs of one machine share one running stand-in,
// since all of them need port 443. The JVM that serves writes an owner file; another JVM that finds
// the port taken trusts the owner's certificate and reaches its control paths (with the owner's
// secret) for the SMS code, seeding and overrides.
package coachstub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

final class Shared {
    /** Control paths (after the service prefix); each needs the owner's secret. */
    static final String CONTROL = "/__stand-in/";
    static final String SECRET_HEADER = "X-Stand-In-Secret";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** This JVM's secret while it serves. */
    static final String secret = UUID.randomUUID().toString();

    /** The owner this JVM uses when another JVM serves, else null. */
    final long pid;
    final String ownerSecret;
    final SSLContext tls;

    private Shared(long pid, String ownerSecret, SSLContext tls) {
        this.pid = pid;
        this.ownerSecret = ownerSecret;
        this.tls = tls;
    }

    boolean alive() {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    static Path ownerFile() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "coach-stand-in-owner.json");
    }

    /** Called by the serving JVM: publishes its pid, key store and secret; removed when it exits. */
    static void publish(Path keyStore) throws Exception {
        long pid = ProcessHandle.current().pid();
        Path file = ownerFile();
        Path tmp = Files.createTempFile(file.getParent(), "coach-stand-in", ".tmp");
        Files.writeString(tmp, new JSONObject().put("pid", pid).put("keystore", keyStore.toAbsolutePath().toString())
                .put("secret", secret).toString());
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (new JSONObject(Files.readString(file)).optLong("pid") == pid) Files.deleteIfExists(file);
            } catch (Exception ignored) { }
            // JVMs that share this stand-in keep it while their tests run (up to 25 s, within
            // Surefire's wait for a finished fork); no new JVM joins once the file is gone.
            long giveUp = System.currentTimeMillis() + 25_000L;
            while (System.currentTimeMillis() < giveUp && sharers.stream().anyMatch(p -> ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false))) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }));
    }

    /** The JVMs that joined this stand-in. */
    static final java.util.Set<Long> sharers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The stand-in of another live JVM, trusted from now on by this JVM's default TLS (so the app's
     * clients reach it), or null when none answers.
     */
    static Shared join() {
        try {
            Path file = ownerFile();
            if (!Files.exists(file)) return null;
            JSONObject owner = new JSONObject(Files.readString(file));
            long pid = owner.getLong("pid");
            if (pid == ProcessHandle.current().pid() || !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) return null;
            KeyStore server = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(owner.getString("keystore")))) { server.load(in, PASSWORD); }
            Certificate cert = server.getCertificate(server.aliases().nextElement());
            KeyStore trust = trustWith(cert, pid);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), new SecureRandom());
            Shared shared = new Shared(pid, owner.getString("secret"), tls);
            if (!new JSONObject(shared.call("POST", "join", new JSONObject().put("pid", ProcessHandle.current().pid()))).optBoolean("stand_in")) return null;
            return shared;
        } catch (Exception e) {
            CoachStub.log("no shared stand-in: " + e);
            return null;
        }
    }

    /** This JVM's trust store plus cert, written to a file that becomes the default trust store. */
    private static KeyStore trustWith(Certificate cert, long pid) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("javax.net.ssl.trustStore");
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (path != null && Files.exists(Paths.get(path))) {
            try (InputStream in = Files.newInputStream(Paths.get(path))) { trust.load(in, pass.toCharArray()); }
        } else {
            trust.load(null, null);
        }
        trust.setCertificateEntry("coach-shared-" + pid, cert);
        Path merged = Files.createTempFile("coach-trust-", ".p12");
        merged.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(merged)) { trust.store(out, pass.toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", merged.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        return trust;
    }

    /** One control request to the owner; gives the reply body. */
    String call(String method, String name, JSONObject body) throws Exception {
        URL url = new URL("https://coach-backend.example" + CoachStub.PREFIX + CONTROL + name);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setRequestMethod(method);
        c.setRequestProperty(SECRET_HEADER, ownerSecret);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new IllegalStateException("shared stand-in: " + name + " HTTP " + status + " " + text);
            return text;
        } finally {
            c.disconnect();
        }
    }

    /** The control paths of the serving JVM. */
    static Reply control(Call call) throws Exception {
        if (!secret.equals(call.header(SECRET_HEADER))) return Reply.error(403, "Forbidden");
        String name = call.path.substring(CONTROL.length());
        JSONObject body = call.json();
        switch (name) {
            case "join":
                sharers.add(body.getLong("pid"));
                // fall through: a joining JVM is answered as a ping is
            case "ping":
                return Reply.json(200, new JSONObject().put("stand_in", true).put("pid", ProcessHandle.current().pid()));
            case "sms-code":
                return Reply.json(200, new JSONObject().put("code", AuthEndpoints.pendingCode(call.query.get("phone"))));
            case "seed":
                AuthEndpoints.seed(body.getLong("uid"), body.getString("token"), body.getString("phone"));
                return Reply.json(200, new JSONObject().put("seeded", true));
            case "override": {
                String reply = body.isNull("reply") ? null : body.getString("reply");
                CoachStub.override(body.getString("method"), body.getString("path"), reply == null ? null : request -> reply);
                return Reply.json(200, new JSONObject().put("override", reply != null));
            }
            case "push": {
                String[] push = DailyEndpoints.queuePush(body.getLong("uid"), body.getJSONObject("episode"));
                return Reply.json(200, new JSONObject().put("push_id", push[0]).put("nonce", push[1]));
            }
            default:
                return Reply.error(404, "Not Found");
        }
    }

}
