/*
 * Sends a pre-run readiness check-in when the dialog is confirmed. It reads the five number
 * pickers, builds the payload with PreRunCheckin, and posts it to "/coach/readiness" with the
 * fragment's account id, passing a CallbackDispatcher for the reply. Before sending, it sets the
 * fragment's sessionLocked flag, disables the action buttons and shows a status, so another
 * confirm is refused until the lock is cleared. If any exception is thrown while building or
 * posting, it unlocks, re-enables the buttons and shows an error status.
 */
package app.ui4;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import app.intercom.CallbackDispatcher;
import app.plan.PlanSession;
import app.plan.PreRunCheckin;
import app.session.CoachApiClient;
import app.session.SessionManager;

import org.json.JSONObject;

public final class ReadinessDialogListener implements DialogInterface.OnClickListener
{
    public final CoachPlanFragment owner;
    public final PlanSession session;
    public final NumberPicker firstPicker;
    public final NumberPicker secondPicker;
    public final NumberPicker thirdPicker;
    public final NumberPicker fourthPicker;
    public final NumberPicker fifthPicker;

    public ReadinessDialogListener(CoachPlanFragment owner, PlanSession planSession, NumberPicker firstPicker, NumberPicker secondPicker, NumberPicker thirdPicker, NumberPicker fourthPicker, NumberPicker fifthPicker)
    {
        this.owner = owner;
        this.session = planSession;
        this.firstPicker = firstPicker;
        this.secondPicker = secondPicker;
        this.thirdPicker = thirdPicker;
        this.fourthPicker = fourthPicker;
        this.fifthPicker = fifthPicker;
    }

    @Override public final void onClick(DialogInterface dialog, int holder)
    {
        CoachPlanFragment activity = this.owner;

        int expectedG = this.firstPicker.getValue();
        int expectedGen = this.secondPicker.getValue();
        int plannedMin = this.thirdPicker.getValue();
        int lastSeq = this.fourthPicker.getValue();
        int currentPicker = this.fifthPicker.getValue();

        PlanSession s = this.session;

        // Nothing is sent without a plan session, while the fragment is not ready, or while a
        // submit or another check-in is already in progress.
        if (s == null || !activity.isReady() || activity.submitting || activity.sessionLocked)
        {
            return;
        }

        // Both values are read before locking and handed to the dispatcher and the request, which
        // ties the reply to this request sequence and account.
        long requestSeq = activity.requestSeq;
        long accountIdGuard = activity.accountId;

        activity.sessionLocked = true;
        activity.updateActionButtons(false);
        activity.setStatus("正在分析跑前状态…");

        try
        {
            String planStableId = s.planId;
            // Keeps at most the last 8 characters of the plan id; a shorter id such as "abc" is
            // used whole.
            int start = Math.max(0, planStableId.length() - 8);
            String stableSuffix = planStableId.substring(start);
            // The id joins that suffix with the revision and the current time, both written in
            // base 36; revision 35, for example, becomes "z".
            String checkinId = "pre-run-" + stableSuffix + "-r" + Long.toString(s.revision, 36) + "-" + Long.toString(System.currentTimeMillis(), 36);

            JSONObject payload = PreRunCheckin.buildPreRunCheckin(expectedG, expectedGen, plannedMin, lastSeq, currentPicker, System.currentTimeMillis(), s.revision, checkinId, planStableId);

            SessionManager sm = new SessionManager(activity.O());
            CoachApiClient apiClient = CoachApiClient.getInstance(sm);

            CallbackDispatcher handler = new CallbackDispatcher(activity, requestSeq, s, 18);

            apiClient.postWithOwner("/coach/readiness", payload, accountIdGuard, handler);
        }
        catch (Exception e)
        {
            activity.sessionLocked = false;
            activity.updateActionButtons(true);
            activity.setStatus("跑前状态格式异常，请重试");
        }
    }
}
