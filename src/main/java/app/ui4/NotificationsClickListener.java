/*
 * Handles two buttons on the notifications page, chosen by mode: 0 loads the next page, and any
 * other value marks the current category as read. Both read the fragment's shared list state
 * (items, filter, generation). Both also pass on the same title, detail, status and layout views,
 * so the follow-up request works on the same screen.
 */
package app.ui4;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.Account;
import app.session.CoachApiClient;

public final class NotificationsClickListener implements View.OnClickListener {
    public final int mode;
    public final PageFragment fragment;
    public final CoachApiClient api;
    public final Account session;
    public final LinearLayout listLayout;
    public final LinearLayout actionLayout;
    public final TextView titleView;
    public final TextView detailView;
    public final TextView statusView;

    public NotificationsClickListener(int mode, LinearLayout listLayout, LinearLayout actionLayout, TextView titleView, TextView detailView, TextView statusView, CoachApiClient api, Account session, PageFragment fragment) {
        this.mode = mode;
        this.fragment = fragment;
        this.api = api;
        this.session = session;
        this.listLayout = listLayout;
        this.actionLayout = actionLayout;
        this.titleView = titleView;
        this.detailView = detailView;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // Paging runs only while loadingMore is set and at least one item is listed. The
                // next page starts at the last item's cursor.
                if (fragment.loadingMore && !fragment.items.isEmpty()) {
                    fragment.loadNotifications(api, session, fragment.filter, fragment.items.get(fragment.items.size() - 1).cursor, fragment.generation, listLayout, actionLayout, titleView, detailView, statusView);
                }
                break;
            default:
                // Read-all needs a non-empty list, and the request body names the current filter
                // as the category.
                if (!fragment.items.isEmpty()) {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("category", fragment.filter);
                        // The generation is captured before the request and handed to
                        // ScheduleLoadCallback with the views. If the body cannot be built,
                        // nothing is disabled or sent.
                        int generation = fragment.generation;
                        titleView.setEnabled(false);
                        api.postToSession("/me/notifications/read-all", body, session.ownerId, session.token, new ScheduleLoadCallback(generation, listLayout, actionLayout, titleView, detailView, statusView, api, session, fragment));
                    } catch (JSONException ignored) {
                    }
                }
                break;
        }
    }
}
