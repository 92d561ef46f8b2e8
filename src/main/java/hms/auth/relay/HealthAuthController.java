package hms.auth.relay;

import app.ble.ViewUpdateTask;
import callback.HostCallback;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Arrays;

import com.example.relay_apk.ui.ActivityCondition;
import com.example.relay_apk.ui.HuaweiHealthActivity;
import com.example.relay_apk.ui.HuaweiHealthStateRunnable;

/**
 * Tracks the authorization session of one activity and posts state updates
 * back to it.
 */
public final class HealthAuthController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public HostCallback activityRef;
    public ActivityCondition availability;
    public long sequence;
    public boolean cancelled;

    public HealthAuthController(HuaweiHealthActivity activity,
                                HostCallback activityRef,
                                ActivityCondition availability) {
        activity.getApplicationContext();
        this.activityRef = activityRef;
        this.availability = availability;
    }

    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("main_thread_required");
        }
    }

    /** The Health Kit checks run on the main thread only. */
    public static void checkAvailable() {
        checkThread();
    }

    /** Ready to ask for a grant: available and still tied to its activity. */
    public final boolean isReady() {
        return isAvailable() && activityRef != null;
    }

    /**
     * Asks HUAWEI ID for the Health Kit grant (the screen's authorize step, and retry after a
     * grant): level 2 adds the sport read scope to the basic profile scope. The activity then
     * awaits the result (its cancelled flag), which comes back through its launcher.
     */
    public final void request(int level, int subPage) {
        checkThread();
        HuaweiHealthActivity activity = (HuaweiHealthActivity) activityRef.target;
        Scope profile = new Scope("https://www.huawei.com/auth/account/base.profile");
        Scope sport = new Scope("https://www.huawei.com/healthkit/extend/sport.read");
        activity.cancelled = true;
        activity.authLauncher.launch(AccountAuthManager.getSignInIntent(
                level >= 2 ? Arrays.asList(profile, sport) : Arrays.asList(profile)));
    }

    /** Gives the grant up: results still in flight are dropped and the screen shows state 10. */
    public final void revoke() {
        checkThread();
        sequence++;
        finish(10, 0);
    }

    /**
     * False when cancelled, when there is no condition, or when the condition throws a
     * RuntimeException.
     */
    public final boolean isAvailable() {
        try {
            return !cancelled && availability != null
                && availability.getAsBoolean();
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * Always throws. Off the main thread the message is main_thread_required, on it
     * huawei_authorization_unavailable.
     */
    public final void failUnavailable() {
        checkThread();
        isAvailable();
        throw new IllegalStateException(
            "huawei_authorization_unavailable");
    }

    /**
     * A result tagged with an earlier sequence fails this check once advanceSession has run.
     */
    public final boolean isCurrentSession(long expected) {
        return sequence == expected && isAvailable();
    }

    public final void finish(int action, int subPage) {
        if (isAvailable() && activityRef != null) {
            // The activity's generation is read when posting, not when the controller was built.
            long generation = ((HuaweiHealthActivity) activityRef.target).generation;
            ((HuaweiHealthActivity) activityRef.target).mainHandler.post(new HuaweiHealthStateRunnable(
                activityRef, generation, action, subPage));
        }
    }

    /**
     * The increment comes first, so results still in flight from the previous session fail
     * isCurrentSession. The view update with 8 is posted even when unavailable. Only the progress
     * post checks availability.
     */
    public final void advanceSession() {
        sequence++;
        if (activityRef != null) {
            long generation = ((HuaweiHealthActivity) activityRef.target).generation;
            ((HuaweiHealthActivity) activityRef.target).mainHandler.post(new ViewUpdateTask(
                activityRef, generation, 8));
        }
        finish(10, 0);
    }
}
