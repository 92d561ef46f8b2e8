package app.route;

import android.location.Location;
import android.location.LocationListener;
import android.os.SystemClock;

import app.coach.GuidePlan;
import app.util.EventStoreAdapter;

import com.example.relay_apk.navigation.RouteNavigationService;
import com.example.relay_apk.ui.TaskRunnable;

/**
 * One location listener for several owners, chosen by kind: 0 a route store's one-shot fix for a
 * LocationSession, 1 a guide plan's one-shot fix, 2 the fixes that drive route navigation.
 */
public final class LocationFixListener implements LocationListener {
    public final int kind;
    public final Object target;

    public LocationFixListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLocationChanged(Location location) {
        switch (kind) {
            case 0: {
                // Delivered like a fresh cached fix: a copy posted to the session's main handler.
                EventStoreAdapter callback = (EventStoreAdapter) target;
                LocationSession session = (LocationSession) callback.target;
                session.mainHandler.post(new TaskRunnable(session, callback.nextRequestMs, new Location(location), 18));
                return;
            }
            case 1: {
                GuidePlan plan = (GuidePlan) target;
                LocationCallback callback = (LocationCallback) plan.source;
                plan.stopLocationUpdates();
                if (callback != null) callback.onLocation(new Location(location), "");
                return;
            }
            default: {
                RouteNavigationService service = (RouteNavigationService) target;
                if (!service.active) return;
                service.setLastLocation(location);
                RunningRouteState navigator = service.navigator;
                if (navigator != null) {
                    navigator.onLocation(location.getLatitude(), location.getLongitude(),
                            location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                            location.getElapsedRealtimeNanos() / 1_000_000L, SystemClock.elapsedRealtime());
                }
                service.publishState();
                return;
            }
        }
    }
}
