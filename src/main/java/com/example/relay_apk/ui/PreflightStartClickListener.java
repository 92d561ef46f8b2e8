/*
 * Handles the start tap in a preflight route sheet, and runs only while that sheet is still the
 * activity's current dialog and no route save is pending. It sets the pending flag, shows a status
 * message, then either saves with no route at once on the calling thread or hands the chosen route
 * path to a background task. The token captured with the sheet lets the activity reject taps from
 * an older sheet.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import sheet.SheetDialog;

public final class PreflightStartClickListener implements View.OnClickListener {
    public final SportPreflightActivity activity;
    public final SheetDialog dialog;
    public final LinearLayout container;
    public final TextView statusView;
    public final long dialogToken;
    public final String routePath;

    @Override
    public final void onClick(View ignored) {
        String[] optionKeys = SportPreflightActivity.OPTION_KEYS;
        SheetDialog sheetDialog = dialog;
        SportPreflightActivity fileTransferServiceJob = activity;
        long token = dialogToken;
        // A tap is dropped when this sheet or token is no longer current, or when a save is
        // already pending, so repeated taps start at most one save.
        boolean linearLayout = fileTransferServiceJob.isCurrentDialog(sheetDialog, token);
        if (!linearLayout || fileTransferServiceJob
                .routePending) {
            return;
        }
        // The flag is set before any work starts; clearing it is left to the save paths.
        fileTransferServiceJob.routePending = true;
        TextView message = statusView;
        message.setText(fileTransferServiceJob.getString(2131821050));
        // A null route path means no route was chosen, so the selection is saved straight away
        // with a null route.
        if (routePath == null) {
            fileTransferServiceJob.saveRouteSelection(sheetDialog, message, token, null);
            return;
        }
        new File(fileTransferServiceJob.getNoBackupFilesDir(), "local_routes");
        // Work on a chosen route goes to the activity's background executor, which receives the
        // token and views needed to update the same sheet later.
        fileTransferServiceJob.backgroundExecutor.execute(new PreflightRunnable2(fileTransferServiceJob,
                routePath, sheetDialog, message, token, container));
    }

    public PreflightStartClickListener(SportPreflightActivity activity, String str,
                                       SheetDialog fileTransferService,
                                       TextView message, long view,
                                       LinearLayout linearLayout) {
        this.activity = activity;
        dialog = fileTransferService;
        container = linearLayout;
        statusView = message;
        dialogToken = view;
        routePath = str;
    }
}
