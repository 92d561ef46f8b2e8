package app.dispatch;

import app.coach.GuidePlan;
import app.route.LocationCallback;

/** Kind 24: a guide plan's location request got no fix in time; the waiting caller hears so. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        GuidePlan plan = (GuidePlan) target;
        // Read before stopping, which clears it.
        LocationCallback callback = (LocationCallback) plan.source;
        plan.stopLocationUpdates();
        if (callback != null) callback.onLocation(null, "定位超时，请到开阔处重试");
    }
}
