/*
 * Switches between two views on the sport home screen once it is still valid to touch them. It
 * gives up if the fragment's root view has been replaced or the fragment is not active. Otherwise
 * it compares the captured generations, user key and sport mode with the current ones through
 * RunDataUtils.isSameRecord. When they match, exactly one of the two views is made visible, chosen
 * by the count, the enabled flag, whether the recording service runs, and whether recording is
 * suppressed or paused.
 */
package app.ui4;

import android.view.View;

import app.achievements.AppSupport;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import com.example.relay_apk.run.RunRecordingService;

public final class RecordingButtonsUpdater implements Runnable
{
    public final SportHomeFragment owner;
    public final View root;
    public final long expectedBodyBatteryGen;
    public final long expectedViewGen;
    public final String userKey;
    public final String sportMode;
    public final Integer count;
    public final Boolean enabled;
    public final boolean suppressed;

    public RecordingButtonsUpdater(SportHomeFragment owner,
            View root,
            long expectedBodyBatteryGen,
            long expectedViewGen,
            String userKey,
            String sportMode,
            Integer count,
            Boolean enabled,
            boolean suppressed)
    {
        this.owner = owner;
        this.root = root;
        this.expectedBodyBatteryGen = expectedBodyBatteryGen;
        this.expectedViewGen = expectedViewGen;
        this.userKey = userKey;
        this.sportMode = sportMode;
        this.count = count;
        this.enabled = enabled;
        this.suppressed = suppressed;
    }

    @Override public final void run()
    {
        SportHomeFragment f = this.owner;
        View b = this.root;

        // This is an identity comparison: a different root view means the update belongs to an
        // earlier layout.
        if (b != f.rootView)
        {
            return;
        }
        if (!f.isActive())
        {
            return;
        }

        long r = f.bodyBatteryGen;
        long l = f.viewGen;
        SessionManager intercomApiClient = new SessionManager(f.O());
        String sm = AppSupport.currentUserKey(intercomApiClient);
        String mode = CoachHelpers.getCurrentSportMode(f.O());

        String format = this.userKey;
        String url = this.sportMode;

        if (RunDataUtils.isSameRecord(this.expectedBodyBatteryGen, r, this.expectedViewGen, l, format, sm, url, mode))
        {
            RunRecordingService ctrl = RunRecordingService.instance;
            boolean inst = CoachHelpers.isServiceRunning();

            boolean is = this.suppressed;
            boolean readiness = is || CoachHelpers.isRecordingPaused();

            Integer dynamic = this.count;
            Boolean compute = this.enabled;

            // The first view shows only when count is exactly 0, enabled is TRUE, no service is
            // running, and recording is neither suppressed nor paused. A null count or a null
            // enabled flag both count as false.
            boolean maxb = dynamic != null && dynamic.intValue() == 0 && Boolean.TRUE.equals(compute) && !inst && !readiness;

            // 0 and 8 are View.VISIBLE and View.GONE, so the two views always end up in opposite
            // states.
            b.findViewById(2131231116).setVisibility(maxb ? 0 : 8);
            b.findViewById(2131231133).setVisibility(maxb ? 8 : 0);
        }
    }
}
