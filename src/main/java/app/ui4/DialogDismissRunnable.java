/*
 * Finishes a region save started from the region dialog. Kind 0 clears the fragment's loading
 * flag, closes the dialog and refetches the public region and the ranking. Any other kind clears
 * the flag but keeps the dialog open, with its buttons re-enabled and a failure text shown.
 */
package app.ui4;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import androidx.appcompat.app.AlertDialog;

/**
 * Ends a region save: closes the dialog and reloads on success, or re-enables
 * the dialog and reports the failure.
 */
public final class DialogDismissRunnable implements Runnable {
    public final int kind;
    public final ActionCallback task;
    public final AlertDialog dialog;

    public DialogDismissRunnable(ActionCallback task, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Task's host must be a LeaderboardFragment; both branches cast it without
                // checking.
                LeaderboardFragment fragment = (LeaderboardFragment) this.task.host;
                fragment.loading = false;
                fragment.updatePublicButton(null);
                dialog.dismiss();
                fragment.fetchPublicRegion();
                fragment.reloadRanking();
                return;
            }
            default: {
                ActionCallback task = this.task;
                AlertDialog dialog = this.dialog;
                LeaderboardFragment fragment = (LeaderboardFragment) task.host;
                fragment.loading = false;
                fragment.updatePublicButton(null);
                // RegionSaveClickListener made the dialog non-cancelable and disabled both buttons
                // while saving. This undoes that so the user can retry or cancel.
                dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                ((LeaderboardFragment) task.host).ownRegionText.setText(LanguageStrings.localize(LanguageText.app, "参榜地区保存失败，尚未确认生效；请重试"));
                return;
            }
        }
    }
}
