/*
 * Handles a click on a jalvenor in the library screen. Mode 0 asks for confirmation before
 * deleting the record on the cloud, and other modes open the editor. The delete dialog is stored
 * on the activity, and the confirm button hands the jalvenor to a DialogActionListener with action
 * code 6.
 */
package com.example.relay_apk.ui;

import android.view.View;

import com.example.relay_apk.R;
import app.ui.dialog.DialogBuilder;
import app.journey.DialogActionListener;
import app.jalvenor.JalvenorSummary;

public final class JalvenorClickListener implements View.OnClickListener {
    public final int mode;
    public final JalvenorLibraryActivity activity;
    public final JalvenorSummary jalvenor;

    public JalvenorClickListener(JalvenorLibraryActivity activity, JalvenorSummary jalvenor, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.jalvenor = jalvenor;
    }

    @Override
    public final void onClick(View v) {
        JalvenorSummary jalvenor = this.jalvenor;
        JalvenorLibraryActivity activity = this.activity;
        // Any nonzero mode opens the jalvenor directly, skipping every check below.
        if (mode != 0) { activity.openEditor(jalvenor.id); return; }
        // Nothing happens while the activity is inactive, busy or already holding a dialog, so
        // repeated taps cannot stack confirmations.
        if (!activity.ensureActive() || activity.busy || activity.dialog != null) return;
        DialogBuilder b = new DialogBuilder(activity);
        b.setTitle(R.string.delete_on_cloud);
        boolean corrupted = jalvenor.corrupted;
        // A corrupted record is named by the first 8 characters of its id instead of its title,
        // e.g. "3f9a1c0b-77" shows as "3f9a1c0b". This requires an id of at least eight
        // characters.
        String message = activity.getString(corrupted ? R.string.cloud_delete_corrupt_fmt
                : R.string.delete_cloud_jalvenor_fmt, corrupted
                ? activity.getString(R.string.cloud_record_fmt, jalvenor.id.substring(0, 8))
                : jalvenor.title);
        ((androidx.appcompat.app.e_2) b.params).f = message;
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.delete, new DialogActionListener(activity, 6, jalvenor));
        activity.dialog = b.buildDialog();
        // The dismiss listener is set before show(), so it is in place however the dialog closes.
        activity.dialog.setOnDismissListener(new DismissClearListener(0, activity));
        activity.dialog.show();
    }
}
