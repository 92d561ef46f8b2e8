/*
 * Tracks one pending location request and decides whether its result may still be delivered. A
 * result reaches the pending callback only if it carries the current generation and isCurrent
 * holds. isCurrent requires that a callback is waiting, location permission and consent remain,
 * the account and route keys match the recorded session identity, and the consent generation
 * equals expectedVersion. reset clears the callback and timeout, stops location in the route
 * store, and unregisters the preference listener from all three preference files. isFreshFix is a
 * standalone filter that rejects mocked, out-of-range, imprecise or stale fixes.
 */
package app.route;

import app.ble.ViewUpdateTask;

import app.coach.MediaExporter;

import app.intercom.PrefChangeListener;

import app.map.NamedThreadFactory;
import app.map.PendingLocationTask;
import app.map.RecordSupport;

import app.plan.AdaptationRequest;

import C.g_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocationSession {
    /**
     * Shared executor with at most one thread, which is dropped after 20 idle seconds. The
     * synchronous queue holds nothing, so a task submitted while that thread is busy is rejected
     * by AbortPolicy with RejectedExecutionException.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 20L, TimeUnit.SECONDS, new SynchronousQueue(), new NamedThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RouteStore routeStore;
    public final Context appContext;
    public final MediaExporter store;
    public String accountKey;
    public long expectedVersion;
    public long generation;
    public boolean scheduled;
    public String routeKey;
    public final SharedPreferences[] prefs;
    public final PrefChangeListener prefsListener;
    public ViewUpdateTask pendingTimeout;
    public PendingLocationTask pendingCallback;

    public LocationSession(Context context) {
        PrefChangeListener listener = new PrefChangeListener(3, this);
        prefsListener = listener;
        appContext = context.getApplicationContext();
        store = new MediaExporter(appContext, (byte) 0);
        routeStore = new RouteStore(appContext);
        prefs = new SharedPreferences[]{appContext.getSharedPreferences("fpsr_session", 0), appContext.getSharedPreferences("fpsr_tianditu_consent", 0), appContext.getSharedPreferences("fpsr_consent", 0)};
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location permission is enough.
        return g_2.a(context, "android.permission.ACCESS_FINE_LOCATION") == 0 || g_2.a(context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
    }

    // Accepts a non-mock fix with sane coordinates and accuracy that is at most two minutes old.
    public static boolean isFreshFix(Location location, long now) {
        if (location == null || !location.hasAccuracy()) {
            return false;
        }
        // Age is measured in elapsed-realtime nanoseconds, so now must come from that clock.
        // 120000000000 ns is the two-minute limit, and a fix stamped after now (negative age) is
        // rejected.
        long fixTime = location.getElapsedRealtimeNanos();
        long age = now - fixTime;
        // Mock detection uses isMock from API 31 and isFromMockProvider below it.
        return (Build.VERSION.SDK_INT >= 31 ? !location.isMock() : !location.isFromMockProvider()) && Double.isFinite(location.getLatitude()) && Double.isFinite(location.getLongitude()) && Math.abs(location.getLatitude()) <= 90.0d && Math.abs(location.getLongitude()) <= 180.0d && Float.isFinite(location.getAccuracy()) && location.getAccuracy() > 0.0f && location.getAccuracy() <= 3000.0f && fixTime > 0 && age >= 0 && age <= 120000000000L;
    }

    public boolean isCurrent() {
        return (this.pendingCallback == null || !hasLocationPermission(appContext) || !RecordSupport.hasConsent(appContext) || !RecordSupport.matchesSessionIdentity(appContext, this.accountKey, this.routeKey) || this.expectedVersion != RecordSupport.getConsentGeneration(appContext)) ? false : true;
    }

    public void onResult(long requestGeneration, final AdaptationRequest result) {
        // A different generation means reset ran after this request began, so the result is
        // dropped without touching the newer state.
        if (requestGeneration != generation) {
            return;
        }
        if (!isCurrent()) {
            // reset also runs when the result is discarded, so a session that is no longer current
            // stops location and drops its listener.
            reset();
            return;
        }
        // The callback is captured before reset clears it and is dispatched only afterwards, so it
        // runs against already-reset state.
        final PendingLocationTask callback = this.pendingCallback;
        reset();
        if (callback != null) {
            callback.dispatch(result);
        }
    }

    // Bumping the generation invalidates any result still in flight.
    public void reset() {
        generation++;
        pendingCallback = null;
        scheduled = false;
        ViewUpdateTask pendingTimeout = this.pendingTimeout;
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
        }
        this.pendingTimeout = null;
        routeStore.stopLocation();
        for (SharedPreferences preferences : prefs) {
            preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }
}
