package app.workout;

import android.content.Context;

import app.achievements.AppSupport;
import app.route.NavigationSnapshot;
import app.session.SessionManager;

import com.example.relay_apk.navigation.RouteNavigationService;

/** When the goal of the next outdoor session may be edited and a start prepared. */
public final class OutdoorGoalGate {
    private OutdoorGoalGate() {
    }

    /**
     * owner is the signed-in user or the guest, sport is set, no recording runs or is paused, and
     * no route navigation is active.
     */
    public static boolean canEdit(Context context, String owner, String sport) {
        if (owner == null || sport == null || sport.isEmpty()) return false;
        if (!AppSupport.isCurrentUser(new SessionManager(context.getApplicationContext()), owner)
                && !"guest:local".equals(owner)) return false;
        if (CoachHelpers.isServiceRunning() || CoachHelpers.isRecordingPaused() || CoachHelpers.isRunActive()) {
            return false;
        }
        NavigationSnapshot navigation = RouteNavigationService.currentState;
        return navigation == null || !navigation.isNavigating;
    }
}
