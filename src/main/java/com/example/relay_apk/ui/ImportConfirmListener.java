/*
 * Handles the confirm button of an import dialog for one pending sports file. It checks that the
 * activity session is still valid, that the dialog still belongs to the current pending file and,
 * in elapsed-only mode, that the confirm box is ticked. Only then does it dismiss the dialog and
 * upload the file through the activity's API client.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.CheckBox;

import app.session.CoachApiClient;
import tianditu.TiandituTileSource;

public final class ImportConfirmListener implements View.OnClickListener {
    public final SportsPlatformsActivity activity;
    public final TiandituTileSource session;
    public final boolean elapsedOnly;
    public final CheckBox confirmBox;
    public final androidx.appcompat.app.i dialog;

    public ImportConfirmListener(
            TiandituTileSource session, CheckBox confirmBox, androidx.appcompat.app.i dialog,
            SportsPlatformsActivity activity, boolean elapsedOnly) {
        this.activity = activity;
        this.session = session;
        this.elapsedOnly = elapsedOnly;
        this.confirmBox = confirmBox;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        final SportsPlatformsActivity activityContext = this.activity;
        if (!activityContext.isSessionValid()) {
            return;
        }
        // Compared by identity: a dialog left over from an earlier pending file does nothing.
        if (activityContext.pendingFile != this.session) {
            return;
        }
        // In elapsed-only mode an unticked box leaves the dialog open and does nothing.
        if (this.elapsedOnly && !this.confirmBox.isChecked()) {
            return;
        }
        this.dialog.dismiss();
        // Selects the import mode sent with the upload.
        final String s = this.elapsedOnly ? "elapsed" : "reported";
        // These checks run again after the dismiss. A sync already in progress therefore closes
        // the dialog without uploading.
        if (activityContext.isSessionValid() && activityContext.pendingFile == this.session &&
                !activityContext.syncing) {
            activityContext.setStatus("\u6b63\u5728\u5bfc\u5165\u5df2\u786e\u8ba4\u7684\u8fd0\u52a8\u8bb0\u5f55\u2026", true);
            final CoachApiClient apiClient = activityContext.apiClient;
            // The file's bytes and three string fields are read from the session object and passed
            // to the upload in this order.
            final byte[] array = (byte[])this.session.client;
            final String s2 = (String)this.session.permission;
            final String s3 = (String)this.session.listener;
            final String s4 = (String)this.session.executor;
            final long userId = activityContext.userId;
            final String sessionKey = activityContext.sessionKey;
            // The upload result goes to a SportsDataCallback of kind 1, which is bound to the same
            // session object.
            final SportsDataCallback importCallback = new SportsDataCallback(activityContext, this.session, 1);
            apiClient.uploadSportsFile(false, array, s2, s3, s4, s, userId, sessionKey, importCallback);
        }
    }
}
