/*
 * Process-wide singleton that decides, while a resumed main activity is tracked, whether to show
 * the consent dialog, request location permission or start one location fetch. The fetch result
 * goes to a PendingLocationTask. State is tied to a key built from the account and device keys,
 * and a key change clears it. The sequence counter makes earlier fetch callbacks stale whenever
 * cancelPending runs or a new fetch starts. onActivityResumed records the activity, resets for the
 * current key and calls refresh. onActivityPaused deactivates the controller and cancels pending
 * work.
 */
package app.map;

import app.ble.ViewUpdateTask;
import app.journey.DismissListener;
import app.lock.UpdatePromptManager;
import androidx.core.app.ActivityCompat;
import app.route.LocationSession;
import app.route.SessionStateHolder;
import app.session.SessionManager;
import app.util.EventStoreAdapter;
import app.workout.CoachHelpers;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RunShareHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class LocationConsentController {
    /**
     * Created lazily by the synchronized getInstance. It keeps only the application context, and
     * activities are held through weak references so the singleton does not keep a finished
     * activity reachable.
     */
    public static LocationConsentController instance;

    public final Context appContext;
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public WeakReference<Activity> permissionActivityRef = new WeakReference<>(null);
    public androidx.appcompat.app.i dialog;
    public androidx.appcompat.app.i secondaryDialog;
    public String currentKey;
    public LocationSession session;
    /**
     * Raised by each cancelPending call and each new fetch. A PendingLocationTask holding an older
     * value ignores its result.
     */
    public long sequence;
    public boolean active;
    /**
     * Becomes true once refresh sees consent for the current key. If consent is later missing,
     * refresh will not prompt again until resetForKey clears this flag.
     */
    public boolean consented;
    /**
     * Limits the permission request to once per key. It is cleared only by resetForKey.
     */
    public boolean locationRequested;
    /**
     * While true, refresh returns early, so no other prompt or fetch starts while the system
     * permission request is outstanding.
     */
    public boolean locationPending;
    public boolean fetchedOnce;
    public String lastKey;
    /**
     * -1 means no generation has been recorded for the current key. The first refresh that finds
     * consent compares against it and records the stored generation.
     */
    public long lastGeneration = -1L;
    public long lastFetchTime;

    public LocationConsentController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized LocationConsentController getInstance(Context context) {
        if (instance == null) {
            instance = new LocationConsentController(context);
        }
        return instance;
    }

    /**
     * Does nothing when the key is unchanged, including null to null. Otherwise it dismisses both
     * dialogs, cancels any fetch and clears all per-key flags, so the new account or device starts
     * from scratch.
     */
    public final void resetForKey(String key) {
        if (Objects.equals(currentKey, key)) return;
        // The field is cleared before dismiss so it never points at a dialog that is being closed.
        AppCompatDialog oldDialog = dialog;
        dialog = null;
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        AppCompatDialog oldSecondaryDialog = secondaryDialog;
        secondaryDialog = null;
        if (oldSecondaryDialog != null) {
            oldSecondaryDialog.dismiss();
        }
        cancelPending(false);
        currentKey = key;
        consented = false;
        locationRequested = false;
        locationPending = false;
        fetchedOnce = false;
        lastKey = null;
        lastGeneration = -1L;
        permissionActivityRef.clear();
    }

    /**
     * Joins the two keys with a newline, so "a" and "d" give "a\nd". It returns null when there is
     * no account key, which makes canShow fail because currentKey is then null.
     */
    public final String buildKey() {
        String userKey = RecordSupport.getAccountKey(appContext);
        if (userKey == null) return null;
        return new StringBuilder(userKey).append("\n").append(RecordSupport.getDeviceKey(appContext)).toString();
    }

    /**
     * Every condition must hold: the controller is active, the activity is alive, the account and
     * device are the same as at the last reset, a prompt is needed, the user is logged in and
     * CoachHelpers.isServiceRunning is false.
     */
    public final boolean canShow(Activity activity) {
        return active && activity != null && !activity.isFinishing()
                && !activity.isDestroyed() && currentKey != null
                && currentKey.equals(buildKey())
                && RunShareHelper.needsConsentPrompt(appContext)
                && new SessionManager(appContext).isLoggedIn()
                && !CoachHelpers.isServiceRunning();
    }

    public final void refresh() {
        Activity activity = activityRef.get();
        // When prompting is not allowed, only the primary dialog is dismissed; secondaryDialog is
        // left as it is.
        if (!canShow(activity)) {
            AppCompatDialog oldDialog = dialog;
            dialog = null;
            if (oldDialog != null) {
                oldDialog.dismiss();
            }
            cancelPending(false);
            return;
        }

        // Allows only one prompt or permission request at a time.
        if (dialog != null || secondaryDialog != null || locationPending) {
            return;
        }

        UpdatePromptManager updatePrompt = UpdatePromptManager.instance;
        // Steps aside while the update prompt is showing on this same activity.
        if (updatePrompt != null && updatePrompt.activityRef.get() == activity && updatePrompt.dialog != null && updatePrompt.dialog.isShowing()) {
            return;
        }

        if (!RecordSupport.hasConsent(appContext)) {
            cancelPending(false);
            // consented is true here only when consent was seen earlier for this key and has since
            // been removed, so the user is not asked again.
            if (consented) {
                return;
            }
            String key = currentKey;
            androidx.appcompat.app.i consentDialog = RecordSupport.buildConsentDialog(activity, true);
            dialog = consentDialog;
            // The listener receives the key captured before showing, so it can compare it with the
            // controller's key when the dialog closes.
            consentDialog.setOnDismissListener(new DismissListener(this, consentDialog, key, activity, 1));
            try {
                consentDialog.show();
            } catch (WindowManager.BadTokenException badToken) {
                if (dialog == consentDialog) {
                    dialog = null;
                }
            }
            return;
        }

        consented = true;
        long consentedGeneration = RecordSupport.getConsentGeneration(appContext);
        // A new generation means consent was granted or withdrawn since the last check. It cancels
        // any fetch started under the old consent and allows an immediate new fetch.
        if (lastGeneration != consentedGeneration) {
            cancelPending(false);
            lastGeneration = consentedGeneration;
            fetchedOnce = false;
        }

        // A stored token means there is nothing to fetch.
        if (SessionStateHolder.hasToken(appContext)) {
            return;
        }
        // PermissionChecker returns 0 for granted, so this branch runs only when neither coarse
        // nor fine location is granted.
        if (app.ui.PermissionChecker.checkPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != 0
                && app.ui.PermissionChecker.checkPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            if (locationRequested) return;
            locationRequested = true;
            locationPending = true;
            lastKey = currentKey;
            permissionActivityRef = new WeakReference<>(activity);
            try {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 4154);
            } catch (IllegalArgumentException | SecurityException exception) {
                // If the request throws, the pending flag is cleared so later refreshes are not
                // blocked. locationRequested stays true, so no retry happens for this key.
                locationPending = false;
                permissionActivityRef.clear();
            }
            return;
        }

        // At most one location fetch per minute for the same consent generation.
        if (fetchedOnce && SystemClock.elapsedRealtime() - lastFetchTime < 60_000L) {
            return;
        }
        fetchedOnce = true;
        // elapsedRealtime is monotonic. For example, with a fetch at 100000 ms, a refresh at
        // 130000 ms returns early and one at 160000 ms fetches again.
        lastFetchTime = SystemClock.elapsedRealtime();
        // The new sequence number makes every earlier PendingLocationTask stale.
        sequence++;
        String accountKey = RecordSupport.getAccountKey(appContext);
        String deviceKey = RecordSupport.getDeviceKey(appContext);
        long consentGeneration = RecordSupport.getConsentGeneration(appContext);
        long expectedGeneration;
        // The token state version is read under the holder's lock. dispatch later stores a token
        // only if the version is still this value.
        synchronized (SessionStateHolder.class) {
            expectedGeneration = SessionStateHolder.stateFor(appContext).version;
        }
        PendingLocationTask pending = new PendingLocationTask(
                this,
                sequence,
                accountKey,
                deviceKey,
                consentGeneration,
                expectedGeneration);
        LocationSession requestedSession = new LocationSession(appContext);
        session = requestedSession;
        requestedSession.reset();
        Context sessionContext = requestedSession.appContext;
        // Without consent or permission, the task runs at once with null. That clears the session
        // reference but stores nothing.
        if (!RecordSupport.hasConsent(sessionContext)) {
            pending.dispatch(null);
        } else if (!LocationSession.hasLocationPermission(sessionContext)) {
            pending.dispatch(null);
        } else {
            requestedSession.accountKey = RecordSupport.getAccountKey(sessionContext);
            requestedSession.routeKey = RecordSupport.getDeviceKey(sessionContext);
            requestedSession.expectedVersion = RecordSupport.getConsentGeneration(sessionContext);
            requestedSession.pendingCallback = pending;
            for (SharedPreferences preferences : requestedSession.prefs) {
                preferences.registerOnSharedPreferenceChangeListener(requestedSession.prefsListener);
            }
            long requestId = requestedSession.generation;
            // The 15-second timeout and the result callback both carry requestId, which ties them
            // to this request generation of the session.
            ViewUpdateTask timeoutTask = requestedSession.pendingTimeout = new ViewUpdateTask(requestedSession, requestId, 23);
            requestedSession.mainHandler.postDelayed(timeoutTask, 15000L);
            try {
                requestedSession.routeStore.requestLocation(new EventStoreAdapter(requestedSession, requestId, 3));
            } catch (Exception exception) {
                // A synchronous failure is reported as a null result for the same request id, just
                // like a failed fetch.
                requestedSession.onResult(requestId, null);
            }
        }
    }

    public final void onActivityPaused(Activity activity) {
        // Pauses of activities other than the tracked one are ignored.
        if (activityRef.get() != activity) return;
        active = false;
        AppCompatDialog oldDialog = dialog;
        dialog = null;
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        // Passing true resets the fetch throttle when a fetch was in flight, so the next refresh
        // can fetch at once.
        cancelPending(true);
    }

    public final void onActivityResumed(MainShellActivity activity) {
        // A different activity replaces the tracked one, so dialogs attached to the old one are
        // dismissed and its fetch is cancelled.
        if (activityRef.get() != activity) {
            AppCompatDialog oldDialog = dialog;
            dialog = null;
            if (oldDialog != null) {
                oldDialog.dismiss();
            }
            AppCompatDialog oldSecondaryDialog = secondaryDialog;
            secondaryDialog = null;
            if (oldSecondaryDialog != null) {
                oldSecondaryDialog.dismiss();
            }
            cancelPending(true);
        }
        activityRef = new WeakReference<>(activity);
        active = true;
        resetForKey(buildKey());
        refresh();
    }

    public final void cancelPending(boolean resetLocationFetch) {
        // The sequence goes up even when no session exists, which invalidates any callback already
        // captured.
        sequence++;
        LocationSession oldSession = session;
        if (oldSession != null) {
            oldSession.reset();
            session = null;
            if (resetLocationFetch) {
                fetchedOnce = false;
            }
        }
    }
}
