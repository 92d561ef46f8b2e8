/*
 * Handles replies for a PageFragment list section and for an invite code, posting every view
 * change through runOnUiIfAlive with the stored account. onStatus parses the response as a JSON
 * array. An empty array, a parse failure and a filled array each lead to a different runnable:
 * mode 0 uses one set of TextViewUpdater codes and every other mode uses another. onError picks an
 * error code from the mode. onSuccess reads the invite code and invitee count and hands them to a
 * NavigationBackgroundTask.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.route.NavigationBackgroundTask;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.StatusListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseCallback implements StatusListener, JsonCallback2
{
    /**
     * The first constructor stores whatever mode it is given, and the second fixes it at 2.
     * onStatus only tells 0 from the rest, while onError tells 0, 1 and the rest apart.
     */
    public final int kind;

    public final PageFragment owner;
    public final Account account;
    public final LinearLayout container;
    public final TextView statusText;

    public ResponseCallback(PageFragment owner, Account account, TextView statusText, LinearLayout container, int mode)
    {
        this.kind = mode;
        this.owner = owner;
        this.account = account;
        this.statusText = statusText;
        this.container = container;
    }

    /**
     * Takes container before statusText, the reverse of the first constructor's order.
     */
    public ResponseCallback(PageFragment owner, Account account, LinearLayout container, TextView statusText)
    {
        this.kind = 2;
        this.owner = owner;
        this.account = account;
        this.container = container;
        this.statusText = statusText;
    }

    @Override public void onStatus(String response, boolean ok)
    {
        switch (this.kind)
        {
            case 0:
            {
                TextView loadRunsPageCtrl = this.statusText;
                Account learnUrl = this.account;
                PageFragment controller = this.owner;
                try
                {
                    // Any parse failure, including a body that is not an array, is caught below
                    // and leads to TextViewUpdater code 1, or code 5 in the other branch.
                    JSONArray array = new JSONArray(response);

                    if (array.length() == 0)
                    {
                        // Code 0 only makes the status text visible and keeps its current text.
                        Runnable runnable = new TextViewUpdater(loadRunsPageCtrl, 0);
                        controller.runOnUiIfAlive(learnUrl, runnable);
                    }
                    else
                    {
                        LinearLayout dailyResponseCtrl = this.container;
                        // The filled array goes, with this callback and the container, into a
                        // runnable tagged 19; the other branch uses tag 20.
                        controller.runOnUiIfAlive(learnUrl, new com.huawei.hihealth.i(this, dailyResponseCtrl, array, 19));
                    }
                }
                catch (Exception e)
                {
                    Runnable cache = new TextViewUpdater(loadRunsPageCtrl, 1);
                    controller.runOnUiIfAlive(learnUrl, cache);
                }

                return;
            }
            default:
            {
                TextView textView = this.statusText;
                Account app = this.account;
                PageFragment l = this.owner;
                try
                {
                    JSONArray sd = new JSONArray(response);

                    if (sd.length() == 0)
                    {
                        // Code 4 replaces the status text with the translated no-goal message
                        // before showing it.
                        Runnable format = new TextViewUpdater(textView, 4);
                        l.runOnUiIfAlive(app, format);
                    }
                    else
                    {
                        LinearLayout model = this.container;
                        l.runOnUiIfAlive(app, new com.huawei.hihealth.i(this, model, sd, 20));
                    }
                }
                catch (Exception obj)
                {
                    Runnable ctrl = new TextViewUpdater(textView, 5);
                    l.runOnUiIfAlive(app, ctrl);
                }

                return;
            }
        }
    }

    @Override public final void onError(String errorMessage)
    {
        switch (this.kind)
        {
            case 0:
                Runnable ui = new TextViewUpdater(this.statusText, 2);
                this.owner.runOnUiIfAlive(this.account, ui);

                break;
            case 1:
                Runnable ui2 = new TextViewUpdater(this.statusText, 3);
                this.owner.runOnUiIfAlive(this.account, ui2);

                break;
            default:
                // Mode 2, and any mode other than 0 and 1, uses code 6.
                Runnable ui3 = new TextViewUpdater(this.statusText, 6);
                this.owner.runOnUiIfAlive(this.account, ui3);
        }
    }

    @Override public void onSuccess(JSONObject responseCtrl)
    {
        // Missing fields fall back to "—" for the code and 0 for the invitee count, so a partial
        // reply still renders.
        String sessionId = responseCtrl.optString("code", "—");
        int inviteesCount = responseCtrl.optInt("invitees_count", 0);

        LinearLayout a = this.container;
        Account learnUrl = this.account;
        NavigationBackgroundTask runnable = new NavigationBackgroundTask(this, a, sessionId, inviteesCount, learnUrl);
        this.owner.runOnUiIfAlive(learnUrl, runnable);
    }
}
