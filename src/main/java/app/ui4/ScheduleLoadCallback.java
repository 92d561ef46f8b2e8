/*
 * Receives a schedule load reply for a PageFragment and posts the matching task through
 * runOnUiIfAlive with the stored account. Success posts a ScheduleRenderTask carrying the index,
 * client, account and captured views. An error posts a TaskRunnable with tag 11 that carries only
 * the index and titleView.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.plan.TaskRunnable;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback2;

public final class ScheduleLoadCallback implements JsonCallback2 {
    public final PageFragment planner;
    public final Account account;
    public final int index;
    public final CoachApiClient dayCell;
    public final LinearLayout container;
    public final LinearLayout detailsContainer;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;

    /**
     * Parameters arrive in a different order from the fields, with index first and the
     * PageFragment last, so callers must follow this order.
     */
    public ScheduleLoadCallback(int index, LinearLayout container, LinearLayout detailsContainer, TextView titleView, TextView subtitleView, TextView statusView, CoachApiClient dayCell, Account account, PageFragment planner) {
        this.planner = planner;
        this.account = account;
        this.index = index;
        this.dayCell = dayCell;
        this.container = container;
        this.detailsContainer = detailsContainer;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
    }

    @Override
    public final void onError(String message) {
        // The error message is not used. Only index and titleView go to the task.
        int index = this.index;
        TextView titleView = this.titleView;
        TaskRunnable taskRunnable = new TaskRunnable(index, 11, this, titleView);
        planner.runOnUiIfAlive(account, taskRunnable);
    }

    @Override
    public final void onSuccess(final JSONObject data) {
        LinearLayout container = this.container;
        LinearLayout detailsContainer = this.detailsContainer;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        TextView statusView = this.statusView;
        int index = this.index;
        CoachApiClient dayCell = this.dayCell;
        // Argument order matters: dayCell goes into the task's week field and account into its day
        // field. The reply data is not passed.
        ScheduleRenderTask scheduleRenderTask = new ScheduleRenderTask(this, index, dayCell, account, container, detailsContainer, titleView, subtitleView, statusView);
        planner.runOnUiIfAlive(account, scheduleRenderTask);
    }
}
