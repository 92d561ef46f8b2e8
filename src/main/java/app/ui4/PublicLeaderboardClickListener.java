/*
 * Confirm handler for changing whether the account appears on the public leaderboard. It acts only
 * if the captured account, revision and public status still match the fragment's and no operation
 * is running. It then marks the fragment busy, clears its known status, locks the dialog, and
 * posts the new flag to /me with a RankFetcher.
 */
package app.ui4;

import android.view.View;

import app.ranking.RankFetcher;
import app.session.Account;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits the public leaderboard setting when the dialog still matches the
 * fragment's session, revision and known public state.
 */
public final class PublicLeaderboardClickListener implements View.OnClickListener {
    public final LeaderboardFragment fragment;
    public final Account region;
    public final int epoch;
    /**
     * Public status the dialog was opened under; the click is refused if the fragment's status
     * differs.
     */
    public final boolean publicStatus;
    /**
     * The value to submit.
     */
    public final boolean public_;
    public final AlertDialog pendingDialog;

    public PublicLeaderboardClickListener(int epoch, AlertDialog pendingDialog, Account captured, LeaderboardFragment caller, boolean publicStatus, boolean public_) {
        this.fragment = caller;
        this.region = captured;
        this.epoch = epoch;
        this.publicStatus = publicStatus;
        this.public_ = public_;
        this.pendingDialog = pendingDialog;
    }

    @Override
    public final void onClick(View view) {
        boolean public_ = this.public_;
        LeaderboardFragment f = fragment;
        // The account is compared by identity, so a different Account object invalidates the
        // dialog even if its ids are the same. A null publicStatus means the state is unknown and
        // blocks submission.
        if (!f.isReady() || region != f.session || epoch != f.revision || f.publicStatus == null || f.publicStatus != publicStatus || f.busy || f.loading) {
            return;
        }
        JSONObject payload;
        try {
            payload = new JSONObject().put("is_public_leaderboard", public_);
        } catch (JSONException ignored) {
            return;
        }
        f.busy = true;
        // Clearing publicStatus and incrementing revision makes this listener, and any other built
        // with the old revision, refuse further clicks.
        f.publicStatus = null;
        int operation = ++f.revision;
        f.requestSeq++;
        f.updatePublicButton("正在提交公开参榜设置，随后核对实际状态…");
        AlertDialog dialog = pendingDialog;
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        CallbackWrapper helper = f.client;
        RankFetcher fetcher = new RankFetcher();
        fetcher.region = f;
        fetcher.owner = region;
        // The RankFetcher carries the fragment, the captured account, the new revision and the
        // locked dialog to the reply handler.
        fetcher.period = operation;
        fetcher.filter = dialog;
        ((LeaderboardFragment) helper.target).repository.post("/me", payload, region.accountId, region.accountKey, fetcher);
    }
}
