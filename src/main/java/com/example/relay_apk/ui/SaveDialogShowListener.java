package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.session.Account;

/**
 * Gives the companion coach's edit dialog its save button once shown: the save runs only while
 * the account that opened the dialog is still the screen's; a form that fails its checks
 * (IllegalArgumentException) keeps the dialog open and says why.
 */
public final class SaveDialogShowListener implements DialogInterface.OnShowListener {
    public final CompanionCoachActivity activity;
    public final AlertDialog dialog;
    public final Account owner;
    public final Runnable onSave;
    public final int kind;

    public SaveDialogShowListener(CompanionCoachActivity activity, AlertDialog dialog, Account owner, Runnable onSave, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.owner = owner;
        this.onSave = onSave;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface shown) {
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (save == null) return;
        save.setOnClickListener(v -> {
            if (!activity.session(owner)) {
                dialog.dismiss();
                return;
            }
            try {
                onSave.run();
                dialog.dismiss();
            } catch (IllegalArgumentException invalid) {
                Toast.makeText(activity, invalid.getMessage() == null ? "请检查填写内容" : invalid.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
