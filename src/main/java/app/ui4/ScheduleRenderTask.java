/*
 * Runs after a schedule load succeeds. If its position still matches the fragment's generation, it
 * calls showNotificationFilter with the captured client, account and views.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.Account;
import app.session.CoachApiClient;

public final class ScheduleRenderTask implements Runnable {
    public final ScheduleLoadCallback callback;
    public final int position;
    public final CoachApiClient week;
    public final Account day;
    public final LinearLayout container;
    public final LinearLayout details;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;

    /**
     * The CoachApiClient is stored as week and the Account as day, matching the order
     * ScheduleLoadCallback passes them.
     */
    public ScheduleRenderTask(ScheduleLoadCallback callback, int pos, CoachApiClient w, Account d,
                                       LinearLayout cont, LinearLayout det, TextView tv, TextView sv, TextView st) {
        this.callback = callback; this.position = pos; this.week = w; this.day = d;
        container = cont; details = det; titleView = tv; subtitleView = sv; statusView = st;
    }

    @Override public void run() {
        PageFragment planner = callback.planner;
        // Ignore results that belong to an outdated request.
        if (position != planner.generation) return;
        // planner.filter is read when the task runs, not when it was created, so a filter changed
        // in between is the one used.
        planner.showNotificationFilter(week, day, planner.filter,
                container, details, titleView, subtitleView, statusView);
    }
}
