package app.ui4;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.session.Account;

/**
 * Wires the positive button at show time, once getButton is non-null. The button's own listener
 * overrides the automatic dismiss, so PublicLeaderboardClickListener decides when to close.
 */
public final class ConfirmOnShowListener implements DialogInterface.OnShowListener {
    public final LeaderboardFragment host;
    public final AlertDialog dialog;
    public final Account session;
    public final int epoch;
    public final boolean publicMode;
    public final boolean forceRebind;

    public ConfirmOnShowListener(int epoch, AlertDialog dialog, Account session,
                                 LeaderboardFragment host, boolean publicMode, boolean forceRebind) {
        this.host = host;
        this.dialog = dialog;
        this.session = session;
        this.epoch = epoch;
        this.publicMode = publicMode;
        this.forceRebind = forceRebind;
    }

    @Override public final void onShow(DialogInterface d) {
        // 确定按钮的点击交给 PublicLeaderboardClickListener 处理
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new PublicLeaderboardClickListener(epoch, dialog, session, host, publicMode, forceRebind));
    }
}
