/*
 * Handles a dialog confirmation that leads to a transfer or a system document picker, chosen by
 * the action code. Code 0 gathers the checked backup categories. It then either starts a local
 * transfer or stores the categories and asks the system to create a zip file. Any other code
 * records a pending import on the platforms screen and opens the system file picker.
 */
package com.example.relay_apk.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import app.backup.BackupCategory;
import app.dispatch.ActionDispatcher;

import java.io.Serializable;
import java.util.LinkedHashSet;

/** Adapter unico per conferme Dialog che avviano picker documentali. */
public final class DocumentPickerClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    public final Serializable selection;

    public final Serializable extra;
    public final boolean flag;

    public DocumentPickerClickListener(AppCompatActivity activity,
                                       Serializable selection, Serializable extra, boolean flag, int action) {
        this.action = action;
        this.activity = activity;
        this.selection = selection;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface ignored, int unused) {
        switch (action) {
            case 0:
            // LinkedHashSet keeps the categories in selection-array order. selection and extra are
            // parallel arrays, so extra must be at least as long as selection.
            LinkedHashSet<BackupCategory> categories = new LinkedHashSet<>();
            for (int i = 0; i < ((BackupCategory[]) selection).length; i++)
                if (((boolean[]) extra)[i]) categories.add(((BackupCategory[]) selection)[i]);
            // An empty choice only reports an error. On the create-document path the set is stored
            // before launch under request code 4101, and the file name carries the current time in
            // milliseconds.
            if (categories.isEmpty())
                ((SettingsActivity) activity).showError(new IllegalArgumentException("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u4e2a\u8303\u56f4"));
            else if (flag)
                ((SettingsActivity) activity).runLocalTransfer(new ActionDispatcher((SettingsActivity) activity, 13, categories),
                        new ActivityCode((SettingsActivity) activity, 2));
            else {
                ((SettingsActivity) activity).selectedRanges = categories;
                ((SettingsActivity) activity).startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "sport-master-backup-" + System.currentTimeMillis() + ".zip"), 4101);
            }
            break;
            default:
            SportsPlatformsActivity platforms = (SportsPlatformsActivity) activity;
            // Nothing happens while the session is invalid or a sync is running.
            if (platforms.isSessionValid() && !platforms.syncing) {
                // The pending label, source and preview flag are set before the picker is
                // launched.
                platforms.pendingLabel = (String) selection;
                platforms.pendingSource = (String) extra;
                platforms.pendingPreview = flag;
                platforms.setStatus("\u7b49\u5f85\u9009\u62e9\u6587\u4ef6\u2026", true);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With flag set, the picker is limited to a clone of the import MIME type list;
                // otherwise any type is offered.
                if (flag) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, RunShareHelper.IMPORT_MIME_TYPES.clone());
                }
                try {
                    platforms.authLauncher.a(intent);
                } catch (ActivityNotFoundException e) {
                    // If no picker activity exists, the pending fields are cleared and a status is
                    // shown with false.
                    platforms.pendingSource = null;
                    platforms.pendingLabel = null;
                    platforms.pendingPreview = false;
                    platforms.setStatus("\u6b64\u8bbe\u5907\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668", false);
                }
            }
            break;
        }
    }
}
