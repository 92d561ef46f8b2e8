/*
 * Captures everything needed to rebuild a notification filter view. When run, it calls
 * showNotificationFilter on the controller reached through the stored NotificationCallback. The
 * mode chosen at construction selects a branch, but both branches pass the same api client,
 * account, filter string, two layouts and three text views in the same order. Every mode therefore
 * ends in the same call, made later with the values captured when the runnable was created.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.Account;
import app.session.CoachApiClient;

public final class DeferredCallRunnable implements Runnable
{
    /**
     * Mode from the constructor; 0 and every other value reach the same call.
     */
    public final int kind;
    public final NotificationCallback callback;
    public final CoachApiClient apiClient;
    public final Account account;
    public final String filter;
    public final LinearLayout primaryLayout;
    public final LinearLayout secondaryLayout;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;

    public DeferredCallRunnable(NotificationCallback callback,
            CoachApiClient apiClient,
            Account account,
            String filter,
            LinearLayout primaryLayout,
            LinearLayout secondaryLayout,
            TextView firstText,
            TextView secondText,
            TextView thirdText,
            int mode)
    {
        this.kind = mode;
        this.callback = callback;
        this.apiClient = apiClient;
        this.account = account;
        this.filter = filter;
        this.primaryLayout = primaryLayout;
        this.secondaryLayout = secondaryLayout;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    @Override public final void run()
    {
        switch (this.kind)
        {
            case 0:
                NotificationCallback resp = this.callback;
                CoachApiClient intercomApiClient = this.apiClient;

                Account newResponseCtrl = this.account;
                String dailyCtrl = this.filter;

                LinearLayout appIconView = this.primaryLayout;
                LinearLayout v = this.secondaryLayout;
                TextView appIconView2 = this.firstText;

                TextView labelBubbleView = this.secondText;
                TextView labelBubbleView2 = this.thirdText;
                // The controller is read from the callback when the task runs, not at
                // construction.
                resp.controller.showNotificationFilter(intercomApiClient, newResponseCtrl, dailyCtrl, appIconView, v, appIconView2, labelBubbleView, labelBubbleView2);

                break;
            default:
                NotificationCallback ctrl = this.callback;
                CoachApiClient ctrl2 = this.apiClient;

                Account scheduleCtrl = this.account;
                String s = this.filter;

                LinearLayout runRow = this.primaryLayout;
                LinearLayout runFooter = this.secondaryLayout;
                TextView runTitle = this.firstText;

                TextView runCount = this.secondText;
                TextView runAction = this.thirdText;
                // Same call and same argument order as case 0.
                ctrl.controller.showNotificationFilter(ctrl2, scheduleCtrl, s, runRow, runFooter, runTitle, runCount, runAction);
        }
    }
}
