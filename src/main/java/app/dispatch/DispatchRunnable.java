package app.dispatch;

import app.coach.GuidePlan;
import app.route.LocationCallback;

/**
 * Kind 24: a guide plan's location request got no fix in time; the waiting caller hears so. Kind 11:
 * the account changed under the journey film. Kind 26: a push opened from its notification can't be
 * shown; the push screen says so.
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
        if (kind == 26) {
            // The note is not set once the push screen is finishing.
            com.example.relay_apk.push.PushOpenActivity activity = (com.example.relay_apk.push.PushOpenActivity) target;
            if (!activity.isFinishing()) {
                activity.messageView.setText(app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app,
                        "这条关怀已变化、已过期或暂时无法联网核对，请返回本人教练页。"));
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
