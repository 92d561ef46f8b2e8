/*
 * Receives a schedule reply for a PageFragment and moves the follow-up work onto the UI through
 * runOnUiIfAlive, passing the week account along. The callback itself only carries state: the
 * requestId, the CoachApiClient, the views and the title captured when the request was made. All
 * of these are handed unchanged to the task it posts.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback2;
import tasks.CallbackTask;

public final class ScheduleCallback implements JsonCallback2 {
    public final PageFragment host;
    public final Account week;
    public final int requestId;
    public final CoachApiClient planner;
    public final LinearLayout container;
    public final LinearLayout detailsContainer;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;
    public final String title;

    /**
     * Stores all ten values as given so the tasks posted later can reach them.
     */
    public ScheduleCallback(PageFragment host, Account week, int requestId, CoachApiClient planner, LinearLayout container, LinearLayout detailsContainer, TextView titleView, TextView subtitleView, TextView statusView, String title) {
        this.host = host;
        this.week = week;
        this.requestId = requestId;
        this.planner = planner;
        this.container = container;
        this.detailsContainer = detailsContainer;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
        this.title = title;
    }

    @Override
    public void onError(String s) {
        // Errors become a CallbackTask with tag 9 and this callback's requestId. The error text is
        // dropped.
        CallbackTask errorTask = new CallbackTask(this, this.requestId, 9);
        this.host.runOnUiIfAlive(this.week, errorTask);
    }

    @Override
    public void onSuccess(JSONObject data) {
        TextView statusView = this.statusView;
        String title = this.title;
        int requestId = this.requestId;
        CoachApiClient planner = this.planner;
        Account week = this.week;
        LinearLayout container = this.container;
        LinearLayout detailsContainer = this.detailsContainer;
        TextView titleView = this.titleView;
        TextView subtitleView = this.subtitleView;
        // The reply body is not passed to NotificationListTask, only the fields captured at
        // request time.
        NotificationListTask listTask = new NotificationListTask(this, requestId, planner, week, container, detailsContainer, titleView, subtitleView, statusView, title);
        this.host.runOnUiIfAlive(this.week, listTask);
    }
}
