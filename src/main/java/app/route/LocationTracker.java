/*
 * Decides whether the phone is near a route before a run starts. It gets one fresh, accurate,
 * non-mock location fix and measures its great-circle distance to the nearest route leg.
 * requestFix first tries a cached fix; otherwise it registers a FixListener on the gps and network
 * providers and posts a delayed timeout task, and the first delivery through deliverResult wins.
 * requestId is the shared guard: cancelRequest increments it and clears the listener, callback,
 * manager and timeout, so any later delivery that carries an older id is ignored. Listener updates
 * and the timeout both run on the main looper.
 */
package app.route;

import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.PermissionChecker;

import com.example.relay_apk.ui.TaskRunnable;

public final class LocationTracker {
    private static final long FIX_TIMEOUT_MS = 15_000;
    private static final long MAX_FIX_AGE_MS = 10_000;
    private static final float REQUIRED_ACCURACY_M = 60f;
    /**
     * The extra millionth of a meter lets a fix exactly 500 m away still pass the <= test.
     */
    private static final double REQUIRED_DISTANCE_M = 500.000001d;
    private static final long ELAPSED_NANOS_PER_MILLIS = 1_000_000L;
    /**
     * 10,000 ms × 1,000,000 gives 10,000,000,000 ns.
     */
    private static final long MAX_FIX_AGE_NANOS = MAX_FIX_AGE_MS *
        ELAPSED_NANOS_PER_MILLIS;
    public static final LastKnownLocationFinder lastKnownFinder =
        new LastKnownLocationFinder();

    /**
     * Stored as the application context, so a passed Activity is not retained.
     */
    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every cancelRequest; requestFix takes the value after its own cancel as the
     * id of the new request.
     */
    public long requestId;
    public LocationManager locationManager;
    public FixListener listener;
    public ResultCallback2 callback;
    public TaskRunnable timeoutTask;

    public LocationTracker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Rejects a null fix, a mock fix, and a fix whose elapsed-realtime stamp is unset, in the
     * future or older than 10 s. It then accepts only a usable evaluateFix outcome or status 2.
     * The final distance check gives status 2 for a fix beyond 500 m, so a fresh, accurate fix far
     * from the route still counts.
     */
    public static boolean isUsableFix(Route route, Location fix) {
        if (fix == null || fix.isFromMockProvider()) return false;
        long fixTimeNanos = fix.getElapsedRealtimeNanos();
        long currentTimeNanos = SystemClock.elapsedRealtimeNanos();
        if (fixTimeNanos <= 0 || fixTimeNanos > currentTimeNanos ||
            currentTimeNanos - fixTimeNanos > MAX_FIX_AGE_NANOS) return false;
        FixResult result = evaluateFix(route, fix);
        return result.usable || result.status == 2;
    }

    /**
     * Checks the inputs in order and passes a distinct code to RouteUtilsKt.emptyScore for each
     * failed check: 3 for a null route, 4 for bad coordinates, 5 for a missing time, 6 for a stale
     * or future fix, and 7 for missing or over-60 m accuracy. If all checks pass, it takes the
     * smallest distance to any leg between consecutive points that share a segmentIndex.
     */
    public static FixResult evaluateFix(Route route, Location location) {
        double latitude = location == null ? Double.NaN : location.getLatitude();
        double longitude = location == null ? Double.NaN : location.getLongitude();
        float accuracy = location == null || !location.hasAccuracy()
            ? Float.NaN : location.getAccuracy();
        long timestamp = location == null ? 0
            : location.getElapsedRealtimeNanos() / ELAPSED_NANOS_PER_MILLIS;
        // Uses the same elapsed-realtime clock as the fix stamp, which is converted to ms above.
        long checkedAt = SystemClock.elapsedRealtime();
        if (route == null) {
            return RouteUtilsKt.emptyScore(3);
        } else if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
            Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return RouteUtilsKt.emptyScore(4);
        } else if (timestamp <= 0) {
            return RouteUtilsKt.emptyScore(5);
        } else if (checkedAt < timestamp ||
            checkedAt - timestamp > MAX_FIX_AGE_MS) {
            return RouteUtilsKt.emptyScore(6);
        } else if (!Float.isFinite(accuracy) || accuracy <= 0 ||
            accuracy > REQUIRED_ACCURACY_M) {
            return RouteUtilsKt.emptyScore(7);
        }
        double[] fixVector = RouteUtilsKt.latLonToVector(latitude, longitude);
        double nearest = Double.POSITIVE_INFINITY;
        // A pair of points with different segmentIndex values is a gap, not a leg, and is skipped.
        for (int i = 1; i < route.points.size(); ++i) {
            RoutePoint first = route.points.get(i - 1);
            RoutePoint second = route.points.get(i);
            if (first.segmentIndex != second.segmentIndex) continue;
            // Starts from the nearer endpoint; the arc test below can only lower this value.
            double distance = min(Route.distanceMeters(latitude, longitude,
                    first.latitude, first.longitude),
                Route.distanceMeters(latitude, longitude,
                    second.latitude, second.longitude));
            double[] firstVector = RouteUtilsKt.latLonToVector(first.latitude, first.longitude);
            double[] secondVector = RouteUtilsKt.latLonToVector(second.latitude,
                second.longitude);
            // The cross product is the normal of the leg's great circle. A length under 1e-12
            // means the endpoints coincide or are antipodal, and then only the endpoint distances
            // are used.
            double[] normal = RouteUtilsKt.cross(firstVector, secondVector);
            double normalLength = sqrt(RouteUtilsKt.dot(normal, normal));
            if (normalLength >= 1e-12) {
                for (int axis = 0; axis < 3; ++axis) normal[axis] /= normalLength;
                double normalComponent = RouteUtilsKt.dot(fixVector, normal);
                // Removing the fix's component along the normal projects the fix onto the great
                // circle's plane, and once normalised this is the nearest point on that circle. A
                // near-zero length means the fix sits at the circle's pole, where every point is
                // equally far.
                double[] perpendicular = new double[]{
                    fixVector[0] - normalComponent * normal[0],
                    fixVector[1] - normalComponent * normal[1],
                    fixVector[2] - normalComponent * normal[2]
                };
                double perpendicularLength = sqrt(RouteUtilsKt.dot(perpendicular, perpendicular));
                if (perpendicularLength >= 1e-12) {
                    for (int axis = 0; axis < 3; ++axis) {
                        perpendicular[axis] /= perpendicularLength;
                    }
                    // Tries the projected point first and then its antipode, using the sign flip
                    // at the end of each pass. A point counts only if both cross-product tests
                    // place it between first and second in the leg's direction; -1e-14 absorbs
                    // rounding at the endpoints.
                    for (int candidate = 0; candidate < 2; ++candidate) {
                        if (RouteUtilsKt.dot(RouteUtilsKt.cross(firstVector, perpendicular), normal) >= -1e-14 &&
                            RouteUtilsKt.dot(RouteUtilsKt.cross(perpendicular, secondVector), normal) >= -1e-14) {
                            double[] segmentNormal = RouteUtilsKt.cross(fixVector, perpendicular);
                            // atan2 of |a×b| and a·b gives the angle between the fix and the foot
                            // point and stays stable for small angles; multiplying by a 6,371 km
                            // radius gives meters.
                            distance = min(distance, Math.atan2(
                                sqrt(RouteUtilsKt.dot(segmentNormal, segmentNormal)),
                                RouteUtilsKt.dot(fixVector, perpendicular)) * 6_371_000d);
                        }
                        for (int axis = 0; axis < 3; ++axis) {
                            perpendicular[axis] = -perpendicular[axis];
                        }
                    }
                }
            }
            nearest = min(nearest, distance);
        }
        // An infinite nearest means no leg was measured. For example, nearest 500.0 gives status
        // 1, and 620.4 gives status 2 with distance 620.4.
        return !Double.isFinite(nearest) ? RouteUtilsKt.emptyScore(3)
            : new FixResult(nearest <= REQUIRED_DISTANCE_M ? 1 : 2, nearest);
    }

    /**
     * Cancels any previous request first, so at most one request is active. The callback runs
     * synchronously for a null route, missing fine-location permission, location switched off, or
     * a usable cached fix. Otherwise it runs later from the listener or the timeout task, or right
     * away if no provider could be registered.
     */
    public void requestFix(Route route, ResultCallback2 onResult) {
        cancelRequest();
        long currentRequest = requestId;
        if (route == null) {
            onResult.onResult(evaluateFix(null, null), "");
            return;
        }
        Context context = appContext;
        if (PermissionChecker.checkSelfPermission(context,
            "android.permission.ACCESS_FINE_LOCATION") != 0) {
            onResult.onResult(evaluateFix(route, null), "请开启精确定位后再沿路线开始");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService("location");
        // Set here so that cancelRequest can remove updates from this manager once the listener is
        // registered; each later early return clears it again.
        locationManager = manager;
        if (manager == null || !manager.isLocationEnabled()) {
            locationManager = null;
            onResult.onResult(evaluateFix(route, null), "请打开手机定位后再沿路线开始");
            return;
        }
        Location cached = (Location) lastKnownFinder.apply(context,
            route);
        // isUsableFix also accepts a cached fix beyond 500 m, so a far-away result is answered
        // without waiting for a live fix.
        if (isUsableFix(route, cached)) {
            locationManager = null;
            onResult.onResult(evaluateFix(route, cached), "");
            return;
        }
        // callback must be set before deliverResult can act, including in the no-provider branch
        // below.
        callback = onResult;
        listener = new FixListener(this, currentRequest, route);
        boolean registered = false;
        for (String provider : new String[]{"gps", "network"}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    // Asks for updates at most every 1000 ms, with no minimum distance, delivered
                    // on the main looper.
                    manager.requestLocationUpdates(provider, 1000, 0, listener,
                        Looper.getMainLooper());
                    registered = true;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // With no provider registered, deliverResult reports the failure and clears the callback
        // and listener.
        if (!registered) {
            deliverResult(currentRequest, evaluateFix(route, null),
                "请打开手机定位后再沿路线开始");
            return;
        }
        // Posted on the main handler for FIX_TIMEOUT_MS (15 s) and removed by cancelRequest.
        timeoutTask = new TaskRunnable(this,
            currentRequest, route, 19);
        handler.postDelayed(timeoutTask, FIX_TIMEOUT_MS);
    }

    /**
     * Ignores stale ids and requests that have already finished. The callback is saved and the
     * request cancelled before the callback runs, so a requestFix started from inside the callback
     * is not torn down afterwards.
     */
    public void deliverResult(long currentRequest, FixResult result, String message) {
        if (currentRequest != requestId || callback == null) return;
        ResultCallback2 current = callback;
        cancelRequest();
        current.onResult(result, message);
    }

    public void cancelRequest() {
        // Bumping the id first turns pending FixListener and deliverResult calls that carry the
        // old id into no-ops, even if the removal below fails.
        requestId++;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        if (locationManager != null && listener != null) {
            // Removal errors are ignored, and the fields below are still cleared.
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        locationManager = null;
        listener = null;
        callback = null;
        timeoutTask = null;
    }
}
