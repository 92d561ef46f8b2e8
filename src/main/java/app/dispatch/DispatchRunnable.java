package app.dispatch;

import app.coach.GuidePlan;
import app.route.LocationCallback;

/**
 * Kind 24: a guide plan's location request got no fix in time; the waiting caller hears so. Kind 11:
 * the account changed under the journey film.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 11) {
            // The signed-in account changed under the journey film: its render is dropped and the screen closes.
            com.example.relay_apk.journey.JourneyFilmActivity film = (com.example.relay_apk.journey.JourneyFilmActivity) target;
            if (film.isAlive() && !film.shouldStayOpen()) {
                film.sessionToken++;
                film.finish();
            }
            return;
        }
        GuidePlan plan = (GuidePlan) target;
        // Read before stopping, which clears it.
        LocationCallback callback = (LocationCallback) plan.source;
        plan.stopLocationUpdates();
        if (callback != null) callback.onLocation(null, "定位超时，请到开阔处重试");
    }
}
