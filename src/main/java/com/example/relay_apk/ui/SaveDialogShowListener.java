package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ble.ResultTask;
import app.session.Account;
import assistant.CompanionCallback;

/**
 * Gives the companion coach's edit dialog its save button once shown: the save runs (ResultTask 9)
 * only while the account that opened the dialog and the screen's load it was opened on are still
 * current; a form that fails its checks (IllegalArgumentException) keeps the dialog open and says
 * why.
 */
public final class SaveDialogShowListener implements DialogInterface.OnShowListener, CompanionCallback {
    public final CompanionCoachActivity activity;
    public final AlertDialog dialog;
    public final Account owner;
    public final Runnable onSave;
    public final int kind;
    public final long token;

    public SaveDialogShowListener(CompanionCoachActivity activity, AlertDialog dialog, Account owner, Runnable onSave, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.owner = owner;
        this.onSave = onSave;
        this.kind = kind;
        this.token = activity.requestSeq;
    }

    @Override
    public Activity getActivity() {
        return activity;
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
                new ResultTask(this, owner, token, onSave, "确认保存").run();
                dialog.dismiss();
            } catch (IllegalArgumentException invalid) {
                Toast.makeText(activity, invalid.getMessage() == null ? "请检查填写内容" : invalid.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
