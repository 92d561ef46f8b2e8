/*
 * Decides on the UI thread how a finished run record reaches the fragment's postUpdate, after
 * checking that the view and the record are still current. The last argument to postUpdate is
 * TRUE, FALSE or null depending on the branch taken. One branch asks the server for the latest run
 * through WatchSessionTracker instead of calling postUpdate itself.
 */
package app.ui4;

import android.view.View;

import com.example.relay_apk.run.RunRecordingService;

import app.achievements.AppSupport;
import app.device.WatchSessionTracker;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.CoachHelpers;

public final class StartRunTask implements Runnable {
    public final SportHomeFragment fragment;
    public final View anchorView;
    public final long startedAt;
    public final long endedAt;
    public final String note;
    public final String title;
    public final Integer heartRate;
    public final boolean isAuto;
    public final boolean checkAuth;
    public final Account session;

    public StartRunTask(SportHomeFragment fragment, View anchorView, long startedAt, long endedAt, String note, String title, Integer heartRate, boolean isAuto, boolean checkAuth, Account session) {
        this.fragment = fragment;
        this.anchorView = anchorView;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.note = note;
        this.title = title;
        this.heartRate = heartRate;
        this.isAuto = isAuto;
        this.checkAuth = checkAuth;
        this.session = session;
    }

    @Override
    public final void run() {
        // Stops if the fragment's root view was replaced after this task was made, or if the
        // fragment is no longer active.
        if (anchorView != fragment.rootView || !fragment.isActive()) return;
        long currentBodyBatteryGen = fragment.bodyBatteryGen;
        long viewGen = fragment.viewGen;
        String userKey = AppSupport.currentUserKey(new SessionManager(fragment.O()));
        String mode = CoachHelpers.getCurrentSportMode(fragment.O());
        // isSameRecord compares the record's times, note and title with the fragment's current
        // generations, user key and sport mode; on a mismatch the task ends without any call.
        if (!RunDataUtils.isSameRecord(startedAt, currentBodyBatteryGen, endedAt, viewGen, note, userKey, title, mode)) return;
        // The special path applies only to a non-null heartRate of zero or less on a non-auto run,
        // while no recording is running or paused. Every other case reaches postUpdate with FALSE.
        if (heartRate != null && heartRate.intValue() <= 0 && !isAuto) {
            RunRecordingService service = RunRecordingService.instance;
            if (!CoachHelpers.isServiceRunning() && !CoachHelpers.isRecordingPaused()) {
                // Without checkAuth, postUpdate gets TRUE; with checkAuth but no session, it gets
                // null. With both, the server is queried.
                if (!checkAuth) {
                    fragment.postUpdate(startedAt, endedAt, note, title, anchorView, heartRate, isAuto, Boolean.TRUE);
                    return;
                }
                if (session == null) {
                    fragment.postUpdate(startedAt, endedAt, note, title, anchorView, heartRate, isAuto, null);
                    return;
                }
                CoachApiClient api = fragment.api;
                WatchSessionTracker callback = new WatchSessionTracker(fragment, startedAt, endedAt, note, title, anchorView, heartRate, isAuto);
                // limit=1 asks for just the most recent single run page entry.
                api.getWithOwnerResult("/runs/page?limit=1", session.ownerId, session.token, callback);
                return;
            }
        }
        fragment.postUpdate(startedAt, endedAt, note, title, anchorView, heartRate, isAuto, Boolean.FALSE);
    }
}
