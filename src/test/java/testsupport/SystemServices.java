package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app's own services in every Robolectric run (registered in
 * robolectric.properties): Robolectric only records startService, so a service intent that the app
 * starts is delivered to its service on the main looper, as the device would. One live instance per
 * service class: created once, onStartCommand with increasing start ids, destroyed on stopService or
 * stopSelf (of the latest start) once no one is bound; bindService creates it too and connects to
 * its binder. Services of other packages stay with Robolectric's recording. The test's end (the
 * application's onTerminate) destroys them.
 */
public final class SystemServices {
    private SystemServices() { }

    private static final class Running {
        Service service;
        int lastId;
        boolean started;
        final Set<ServiceConnection> bindings = new HashSet<>();
    }

    /** The application whose services run; another one (the next test) starts afresh. Only the main thread changes them. */
    private static volatile Application owner;
    private static final Map<Class<?>, Running> running = new ConcurrentHashMap<>();

    /** The live instance of the service class, or null when it does not run. */
    public static <T extends Service> T get(Class<T> type) {
        Running r = live().get(type);
        return r == null ? null : type.cast(r.service);
    }

    private static Map<Class<?>, Running> live() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            running.clear();
            // A service that stops itself is ended once the main looper has run.
            Looper.getMainLooper().getQueue().addIdleHandler(() -> {
                if (owner != app) return false;
                settle();
                return true;
            });
        }
        return running;
    }

    /** The app's own service class that the intent names, or null. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Service> own(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) return null;
        try {
            return (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Running create(Class<? extends Service> type, Intent intent) {
        Running r = live().get(type);
        if (r == null) {
            r = new Running();
            r.service = Robolectric.buildService(type, intent).get();
            live().put(type, r);
            r.service.onCreate();
        }
        return r;
    }

    private static void start(Intent intent) {
        Class<? extends Service> type = own(intent);
        if (type == null) return;
        Intent delivered = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            Running r = create(type, delivered);
            r.started = true;
            r.service.onStartCommand(delivered, 0, ++r.lastId);
            settle();
        });
    }

    private static boolean stop(Intent intent) {
        Class<? extends Service> type = own(intent);
        if (type == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            Running r = live().get(type);
            if (r != null) end(type, r);
        });
        return live().containsKey(type);
    }

    /** Not started any more: destroyed unless someone is bound. */
    private static void end(Class<?> type, Running r) {
        r.started = false;
        if (r.bindings.isEmpty() && running.remove(type) != null) r.service.onDestroy();
    }

    private static void bind(Intent intent, ServiceConnection connection) {
        Class<? extends Service> type = own(intent);
        if (type == null || Looper.myLooper() != Looper.getMainLooper()) return;
        Running r = create(type, intent);
        r.bindings.add(connection);
        shadowOf(owner).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(owner, type), r.service.onBind(intent));
    }

    private static void unbind(ServiceConnection connection) {
        for (Map.Entry<Class<?>, Running> e : new ArrayList<>(live().entrySet())) {
            Running r = e.getValue();
            if (r.bindings.remove(connection) && r.bindings.isEmpty() && !r.started) {
                running.remove(e.getKey());
                r.service.onDestroy();
            }
        }
    }

    /** Ends each started service that called stopSelf() or stopSelf(id) with its latest start id. */
    private static void settle() {
        for (Map.Entry<Class<?>, Running> e : new ArrayList<>(live().entrySet())) {
            Running r = e.getValue();
            ShadowService s = shadowOf(r.service);
            if (!s.isStoppedBySelf()) continue;
            boolean latest = (s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0)
                    || s.getStopSelfId() == r.lastId || s.getStopSelfResultId() == r.lastId;
            ReflectionHelpers.setField(s, "selfStopped", false);
            ReflectionHelpers.setField(s, "stopSelfId", 0);
            ReflectionHelpers.setField(s, "stopSelfResultId", 0);
            if (latest && r.started) end(e.getKey(), r);
        }
    }

    /** The test's end ends the process: its services go with it (so their threads and statics don't outlive it). */
    @Implements(Application.class)
    public static class Ends extends ShadowApplication {
        @Implementation
        protected void onTerminate() {
            for (Map.Entry<Class<?>, Running> e : new ArrayList<>(live().entrySet())) {
                running.remove(e.getKey());
                e.getValue().service.onDestroy();
            }
        }
    }

    /** The context's service calls: Robolectric records them, and the system's part follows. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Calls extends ShadowContextImpl {
        @Override
        @Implementation
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            start(service);
            return name;
        }

        @Override
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            ComponentName name = super.startForegroundService(service);
            start(service);
            return name;
        }

        @Override
        @Implementation
        protected boolean stopService(Intent service) {
            boolean recorded = super.stopService(service);
            return stop(service) || recorded;
        }

        @Override
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            bind(service, connection);
            return super.bindService(service, connection, flags);
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            unbind(connection);
        }
    }
}
