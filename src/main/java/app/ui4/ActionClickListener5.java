/*
 * Handles a click in one of two modes, fixed by which constructor built the listener. Kind 0
 * reopens the notification filter through the owning PageFragment. Kind 1 acts on one
 * Notification2: a read notification opens its deep link, while an unread one has its id posted to
 * "/me/notifications/read". That reply goes to a ScheduleCallback that carries the same fragment,
 * account, generation, views and deep link. The shared target field holds the filter string in
 * kind 0 and the notification in kind 1, so onClick casts it according to kind.
 */
package app.ui4;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.Account;
import app.session.CoachApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionClickListener5 implements View.OnClickListener
{
    // 0: show the notification filter, otherwise: open or mark a notification as read
    public final int kind;
    public final PageFragment owner;
    public final CoachApiClient apiClient;
    public final Account account;
    /**
     * Each constructor sets kind and target together, so the casts in onClick always match what
     * was stored.
     */
    public final Object target;
    public final LinearLayout primaryLayout;
    public final LinearLayout secondaryLayout;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;

    public ActionClickListener5(PageFragment owner,
            CoachApiClient apiClient,
            Account account,
            String filter,
            LinearLayout primaryLayout,
            LinearLayout secondaryLayout,
            TextView firstText,
            TextView secondText,
            TextView thirdText)
    {
        this.kind = 0;
        this.owner = owner;
        this.apiClient = apiClient;
        this.account = account;
        this.target = filter;
        this.primaryLayout = primaryLayout;
        this.secondaryLayout = secondaryLayout;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    public ActionClickListener5(PageFragment owner,
            Account account,
            Notification2 notification,
            CoachApiClient apiClient,
            LinearLayout primaryLayout,
            LinearLayout secondaryLayout,
            TextView firstText,
            TextView secondText,
            TextView thirdText)
    {
        this.kind = 1;
        this.owner = owner;
        this.account = account;
        this.target = notification;
        this.apiClient = apiClient;
        this.primaryLayout = primaryLayout;
        this.secondaryLayout = secondaryLayout;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    @Override public final void onClick(View unused)
    {
        switch (this.kind)
        {
            case 0:
                this.owner.showNotificationFilter(this.apiClient, this.account, (String)this.target, this.primaryLayout, this.secondaryLayout, this.firstText, this.secondText, this.thirdText);

                return;
            default:
            {
                PageFragment controller = this.owner;
                Account session = this.account;

                // A click is ignored once the fragment no longer reports this account as its
                // current session, so an old row cannot open or mark anything for another session.
                if (!controller.isCurrentSession(session))
                {
                    return;
                }

                Notification2 n = (Notification2)this.target;
                if (n.isRead)
                {
                    controller.openDeepLink(n.deepLink);
                    return;
                }

                // The body is {"ids":[id]}, a one-element list, so each click marks only this
                // notification.
                JSONArray ids = new JSONArray();
                ids.put(n.id);
                JSONObject payload = new JSONObject();

                try
                {
                    payload.put("ids", ids);
                }
                catch (JSONException e)
                {
                    // If the body cannot be built, the click ends here and no request is sent.
                    return;
                }

                // The fragment's generation is captured at click time and passed to the callback
                // along with the views.
                int len = controller.generation;
                long ownerId = session.ownerId;
                TextView secondText = this.secondText;
                TextView thirdText = this.thirdText;
                CoachApiClient intercomController = this.apiClient;
                LinearLayout dialog1 = this.primaryLayout;
                LinearLayout response = this.secondaryLayout;
                TextView firstText = this.firstText;
                String id = n.deepLink;

                ScheduleCallback respCtrl = new ScheduleCallback(controller, session, len, intercomController, dialog1, response, firstText, secondText, thirdText, id);

                // The request carries the session's owner id and session key. For an unread item
                // the deep link is not opened here; it travels to the callback instead.
                intercomController.postToSession("/me/notifications/read", payload, ownerId, session.sessionKey, respCtrl);
                return;
            }
        }
    }
}
