package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric the way the system does: the launcher intent of the manifest, then
 * each activity that the one on screen starts, until none is started any more. Robolectric only
 * records startActivity, so this class plays the system's part of launching the recorded intent.
 * The app's services run as the main looper runs (SystemServices), and so does the work that it
 * gives WorkManager (installed by launch()).
 */
public final class Launcher {
    private Launcher() { }

    /** Controllers of the activities launched by the last launch(), oldest first. */
    public static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private static final List<Activity> stopped = new ArrayList<>();

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Stores what a finished sign-in leaves: the session of userId with token, privacy consent
     * accepted and onboarding done (the values that LoginActivity, the consent dialog and the
     * onboarding screens write).
     */
    public static void signIn(long userId, String token) {
        CoachService.seedAccount(userId, token, "13800000000");
        Context ctx = app();
        ctx.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putLong("user_id", userId)
                .putString("phone", "13800000000")
                .putString("client_epoch", UUID.randomUUID().toString())
                .commit();
        ctx.getSharedPreferences("fpsr_consent", Context.MODE_PRIVATE).edit()
                .putInt("accepted_version", 7).putInt("terms_accepted_version", 5)
                .putInt("accepted_owner_" + userId, 7).putInt("terms_accepted_owner_" + userId, 5)
                .commit();
        try {
            ctx.getSharedPreferences("sport_master_onboarding_drafts_v1", Context.MODE_PRIVATE).edit()
                    .putString("user:" + userId, new JSONObject().put("complete", true).put("step", 4).toString())
                    .commit();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity, runs the main looper past the splash and returns the activity on screen. */
    public static Activity launch() {
        Application app = app();
        CoachService.start();
        installWorkManager(app);
        forgetViewModelFactory();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        launched.clear();
        stopped.clear();
        Activity current = null;
        // Each pass starts the recorded intent and lets the main looper run for a second.
        for (int i = 0; intent != null && i < 20; i++) {
            // What the app asked for before the activity (a service start) comes first, as on a device.
            shadowOf(Looper.getMainLooper()).idle();
            current = start(intent, current);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            intent = nextStarted();
        }
        return onScreen();
    }

    /**
     * Plays the system's part for what the screen on top started since: starts each recorded
     * intent in turn, as launch() does, and returns the activity on screen.
     */
    public static Activity follow() {
        Activity current = onScreen();
        Intent intent = nextStarted();
        for (int i = 0; intent != null && i < 20; i++) {
            // What the app asked for before the activity (a service start) comes first, as on a device.
            shadowOf(Looper.getMainLooper()).idle();
            current = start(intent, current);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            intent = nextStarted();
        }
        return onScreen();
    }

    /**
     * Runs the main looper until the work that WorkManager started has ended and its end was
     * handled there: a test that ends earlier would leave that handling to the next test's looper,
     * after its WorkManager database is gone.
     */
    public static void finishWork() {
        androidx.work.impl.Processor processor = androidx.work.impl.WorkManagerImpl.getInstance(app()).getProcessor();
        long until = System.currentTimeMillis() + 30_000;
        while (processor.hasWork()) {
            if (System.currentTimeMillis() > until) throw new IllegalStateException("work still running");
            shadowOf(Looper.getMainLooper()).idle();
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
        }
    }

    /** The live instance of the app's service class that the system runs (SystemServices), or null. */
    public static <T extends Service> T service(Class<T> type) {
        return SystemServices.get(type);
    }

    /**
     * A new process has no AndroidViewModel factory yet; the one that lifecycle keeps for the
     * process holds an earlier test's application, and would hand that to this test's view models.
     */
    private static void forgetViewModelFactory() {
        try {
            java.lang.reflect.Field field = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("lifecycle's view model factory", e);
        }
    }

    private static Application workFor;

    /**
     * The system creates WorkManager from its content provider before the app runs; Robolectric
     * creates no providers, so its part is played here, once for each application. Work runs as on
     * a connected device: its constraints count as met, and it starts when its delay, backoff or
     * period is over on the main looper's clock (the scheduler's timers are posted to the main
     * looper), on WorkManager's own worker threads.
     */
    private static void installWorkManager(Application app) {
        if (workFor == app) return;
        workFor = app;
        long wall = System.currentTimeMillis() - SystemClock.uptimeMillis();
        Set<String> met = ConcurrentHashMap.newKeySet();
        ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
        boolean[] ready = {false};
        // After each of WorkManager's own tasks (enqueue, reschedule), the enqueued work's constraints are met.
        Executor tasks = task -> {
            task.run();
            if (!ready[0] || busy.get()) return;
            busy.set(true);
            try {
                TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
                for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                    String key = work.getId() + "/" + work.getGeneration() + "/" + work.getRunAttemptCount() + "/" + work.getNextScheduleTimeMillis();
                    if (!Constraints.NONE.equals(work.getConstraints()) && met.add(key)) driver.setAllConstraintsMet(work.getId());
                }
            } catch (IllegalArgumentException | InterruptedException | ExecutionException e) {
                // The work went away meanwhile.
            } finally {
                busy.set(false);
            }
        };
        Configuration config = new Configuration.Builder().setTaskExecutor(tasks)
                .setClock(() -> wall + SystemClock.uptimeMillis()).build();
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config, WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING);
        ready[0] = true;
    }

    /**
     * The next intent that the app started for one of its own activities. Screens of other
     * packages (the system's permission dialog) are not played; tests answer them through shadows.
     */
    private static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getPackage() != null
                && !intent.getPackage().equals(app().getPackageName()));
        return intent;
    }

    /** The newest launched activity that is not finishing, or null. */
    public static Activity onScreen() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            Activity a = launched.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    private static Application localesFor;
    private static String deviceQualifiers;
    /** The locale qualifier applied over the device's configuration, "" for none. */
    private static String applied;

    /**
     * On a device (API 33+) the platform runs the app in the language chosen for it (LocaleManager's
     * application locales), or in the device's when none is; each screen it starts takes that
     * language, whichever activity class the screen is built on.
     */
    private static void applyAppLocales() {
        if (localesFor != app()) {
            localesFor = app();
            deviceQualifiers = RuntimeEnvironment.getQualifiers();
            applied = "";
        }
        android.os.LocaleList chosen = app().getSystemService(LocaleManager.class).getApplicationLocales();
        String wanted = chosen.isEmpty() ? "" : chosen.get(0).getLanguage() + (chosen.get(0).getCountry().isEmpty() ? "" : "-r" + chosen.get(0).getCountry());
        if (wanted.equals(applied)) return;
        RuntimeEnvironment.setQualifiers(deviceQualifiers);
        if (!wanted.isEmpty()) RuntimeEnvironment.setQualifiers("+" + wanted);
        applied = wanted;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, Activity previous) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalStateException("no activity for " + intent);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The activity below goes to the background, or away when it finished itself.
        for (ActivityController<? extends Activity> c : launched) {
            Activity a = c.get();
            if (a.isDestroyed() || (a != previous && !a.isFinishing())) continue;
            if (!stopped.contains(a)) {
                c.pause().stop();
                stopped.add(a);
            }
            if (a.isFinishing()) c.destroy();
        }
        applyAppLocales();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        launched.add(controller);
        // An activity that finished in onCreate is neither started nor resumed, as on a device.
        if (controller.get().isFinishing()) {
            stopped.add(controller.get());
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }
}
