package app.ui4;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** Kind 1: the leaderboard forgets its picker or confirm dialog once that dialog is dismissed. */
public final class DialogClearListener implements DialogInterface.OnDismissListener {
    public final LeaderboardFragment fragment;
    public final AlertDialog dialog;
    public final int kind;

    public DialogClearListener(LeaderboardFragment fragment, AlertDialog dialog, int kind) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Only this dialog is forgotten; a newer one that replaced it stays tracked.
        if (fragment.regionDialog == dialog) fragment.regionDialog = null;
    }
}
