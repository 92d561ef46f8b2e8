package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.journey.JourneySaveTask;
import app.ui4.BindingResult;
import leaderboard.LeaderboardEntry;
import app.ui4.LeaderboardFragment;

import org.json.JSONObject;

/**
 * Attaches button handlers once a dialog is shown, since buttons exist only then. The meaning of
 * dialog, target and extra depends on kind.
 */
public final class DialogShowListener4 implements DialogInterface.OnShowListener {

    public final int kind;
    public final Object dialog;
    public final Object target;
    public final Object extra;

    /**
     * This constructor always uses kind 2.
     */
    public DialogShowListener4(AlertDialog dialog, EditText target, JourneySaveTask extra) {
        this.kind = 2;
        this.dialog = dialog;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Argument order is target, dialog, extra, unlike the three-argument constructor.
     */
    public DialogShowListener4(Object target, Object dialog, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.dialog = dialog;
        this.extra = extra;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Object extra = this.extra;
        Object dialog = this.dialog;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AiuiBindingActivity activity = (AiuiBindingActivity) target;
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Kind 0 takes over the neutral button, not the positive one.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new DialogButtonClickListener(activity, alertDialog, (BindingResult) extra, 0));
                return;
            }
            case 1: {
                BikesActivity activity = (BikesActivity) target;
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogButtonClickListener(activity, alertDialog, (JSONObject) extra, 1));
                return;
            }
            case 2: {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogButtonClickListener((EditText) target, alertDialog, (JourneySaveTask) extra, 4));
                return;
            }
            default: {
                // In the default kind the `dialog` field holds a LeaderboardEntry. The dialog
                // itself is read from fragment.reportDialog.
                LeaderboardFragment fragment = (LeaderboardFragment) target;
                fragment.reportDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogButtonClickListener(fragment, (LeaderboardEntry) dialog, (String) extra, 12));
                return;
            }
        }
    }
}
