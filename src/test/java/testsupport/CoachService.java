package testsupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Starts the coach service stand-in (stubs/coach) once per JVM, for any test that talks to the
 * coach service. The stand-in is loaded by the JVM's own class loader, outside Robolectric's
 * sandboxes, so every test class of the run shares one server and one store.
 */
public final class CoachService {
    private CoachService() { }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Class<?> stub = Class.forName("coachstub.CoachStub", true, ClassLoader.getSystemClassLoader());
            Method m = stub.getMethod(name, types);
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("coach stand-in: " + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("coach stand-in: " + name, e);
        }
    }

    /** Starts the stand-in on 127.0.0.1:443 unless it already runs in this JVM. */
    public static void start() {
        call("start", new Class<?>[0]);
        forgetStaleClient();
    }

    /**
     * The app keeps one coach client per process, bound to the session of its application; a client
     * left from an earlier test's application is dropped, so this test's application makes its own.
     */
    private static void forgetStaleClient() {
        try {
            Class<?> type = Class.forName("app.session.CoachApiClient");
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            Object client = field.get(null);
            if (client == null) return;
            Object store = type.getField("authStore").get(client);
            Object session = store.getClass().getField("session").get(store);
            Object context = session.getClass().getField("context").get(session);
            if (context != androidx.test.core.app.ApplicationProvider.getApplicationContext()) field.set(null, null);
        } catch (ClassNotFoundException | IllegalStateException e) {
            // No coach client in this build, or no Android application (outside Robolectric).
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("coach client", e);
        }
    }

    /** The SMS code the stand-in expects for phone, or null when none was requested. */
    public static String smsCode(String phone) {
        return (String) call("smsCode", new Class<?>[] {String.class}, phone);
    }

    /** Makes token a session of account uid on the stand-in, as a finished sign-in would. */
    public static void seedAccount(long uid, String token, String phone) {
        start();
        call("seedAccount", new Class<?>[] {long.class, String.class, String.class}, uid, token, phone);
    }

    /** Answers METHOD path (e.g. "GET", "/me/ai-entitlements") with reply(request body); null removes it. */
    public static void override(String method, String path, Function<String, String> reply) {
        call("override", new Class<?>[] {String.class, String.class, Function.class}, method, path, reply);
    }

    /** The coach service sends account uid a care push about episode: gives {push id, nonce} for the push message. */
    public static String[] queuePush(long uid, JSONObject episode) {
        return (String[]) call("queuePush", new Class<?>[] {long.class, String.class}, uid, episode.toString());
    }

    /**
     * Signs phone in on the stand-in the way the app does (a code is asked for, then verified) and
     * gives the reply: {"token", "user_id", "is_new"}. Tests that start signed in pass these to
     * Launcher.signIn, so the stand-in knows the token they send.
     */
    public static JSONObject signIn(String phone) {
        start();
        String base = "https://coach-backend.example/api/coach-svc";
        MediaType json = MediaType.get("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        try {
            try (Response r = client.newCall(new Request.Builder().url(base + "/auth/sms-send")
                    .post(RequestBody.create(new JSONObject().put("phone", phone).toString(), json)).build()).execute()) {
                if (r.code() != 200 && r.code() != 429) throw new IllegalStateException("sms-send: HTTP " + r.code());
            }
            String body = new JSONObject().put("phone", phone).put("code", smsCode(phone)).toString();
            try (Response r = client.newCall(new Request.Builder().url(base + "/auth/sms-verify")
                    .post(RequestBody.create(body, json)).build()).execute()) {
                if (r.code() != 200) throw new IllegalStateException("sms-verify: HTTP " + r.code());
                return new JSONObject(r.body().string());
            }
        } catch (Exception e) {
            throw new IllegalStateException("coach stand-in sign-in of " + phone, e);
        }
    }
}
