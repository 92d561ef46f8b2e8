package testsupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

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
    }

    /** The SMS code the stand-in expects for phone, or null when none was requested. */
    public static String smsCode(String phone) {
        return (String) call("smsCode", new Class<?>[] {String.class}, phone);
    }

    /** Answers METHOD path (e.g. "GET", "/me/ai-entitlements") with reply(request body); null removes it. */
    public static void override(String method, String path, Function<String, String> reply) {
        call("override", new Class<?>[] {String.class, String.class, Function.class}, method, path, reply);
    }
}
