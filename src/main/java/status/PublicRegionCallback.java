package status;

import app.plan.TaskRunnable;
import app.session.Account;
import app.session.JsonCallback2;
import app.ui4.LeaderboardFragment;

import org.json.JSONObject;

/**
 * Answer of the leaderboard's own-region check. Both outcomes go to the screen as TaskRunnable
 * kind 13; a failed request hands it an empty answer, which shows the status as unconfirmed.
 */
public final class PublicRegionCallback implements JsonCallback2 {
    public final Object owner;
    public final Account account;
    public final int requested;

    public PublicRegionCallback(LeaderboardFragment owner, Account account, int requested) {
        this.owner = owner;
        this.account = account;
        this.requested = requested;
    }

    @Override
    public void onSuccess(JSONObject data) {
        ((LeaderboardFragment) owner).runOnUiIfCurrent(account, requested,
                new TaskRunnable(requested, 13, this, data));
    }

    @Override
    public void onError(String error) {
        onSuccess(new JSONObject());
    }
}
