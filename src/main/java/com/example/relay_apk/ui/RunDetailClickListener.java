/*
 * Handles clicks on the run detail screen's buttons, one behaviour per kind. Most kinds forward to
 * a single RunDetailActivity method, and kinds 4, 5 and 7 all open sharing the same way. Kind 0
 * starts a GPX download, and kind 8 either confirms a cloud delete or calls fetchCloudRun after a
 * delete was acknowledged. Kind 9 edits the device names or resolves a note conflict, and every
 * other kind opens the leaderboard. The guarded kinds read the activity's state flags at click
 * time, so a click during a running operation is ignored.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.intercom.CallbackDispatcher;
import app.journey.DialogActionListener;
import app.session.Account;
import app.session.CoachApiClient;
import app.text.StringFormat;
import app.ui.dialog.DialogBuilder;
import app.ui4.RunDataUtils;
import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;

public final class RunDetailClickListener implements View.OnClickListener {
    public final int kind;
    public final RunDetailActivity activity;

    public RunDetailClickListener(RunDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View shareBtn) {
        // Stays null and is sent as ranking_sport when the run's sport is not a known one.
        String noSport = null;
        final RunDetailActivity runDetailActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // Export is refused unless the session is alive, the screen is ready and
                // exportable, no export or GPX request is pending, and no cloud delete is running
                // or acknowledged.
                if (runDetailActivity.isSessionAlive() && runDetailActivity.isReady && runDetailActivity.canExport
                        && !runDetailActivity.isExportBusy && !runDetailActivity.isGpxPending
                        && !runDetailActivity.isCloudDeleting && !runDetailActivity.cloudDeleteAcked) {
                    Account session = runDetailActivity.session;
                    // The counter is bumped and its new value is handed to the callback, so each
                    // request carries its own number and a later request gets a higher one.
                    long seq = runDetailActivity.gpxRequestSeq += 1L;
                    // isGpxPending is set and the buttons are redrawn before the request, so a
                    // second tap fails the guard above.
                    runDetailActivity.isGpxPending = true;
                    runDetailActivity.refreshButtons();
                    CoachApiClient apiClient = runDetailActivity.runApi;
                    // Example: serverRunId 123 gives the path /v2/activities/123.gpx.
                    String path = StringFormat.concat(new StringBuilder("/v2/activities/"), runDetailActivity.serverRunId, ".gpx");
                    long userId = session.userId;
                    CallbackDispatcher callback = new CallbackDispatcher(runDetailActivity, seq, session, 9);
                    apiClient.download(path, userId, session.token, callback);
                }
                return;
            }
            case 1: {
                runDetailActivity.loadRanking();
                return;
            }
            case 2: {
                runDetailActivity.finish();
                return;
            }
            case 3: {
                runDetailActivity.syncLocalRecord(true);
                return;
            }
            case 4: {
                runDetailActivity.openShare(null);
                return;
            }
            case 5: {
                runDetailActivity.openShare(null);
                return;
            }
            case 6: {
                runDetailActivity.loadRun();
                return;
            }
            case 7: {
                runDetailActivity.openShare(null);
                return;
            }
            case 8: {
                if (!runDetailActivity.isSessionAlive()) {
                    // A dead session closes the screen instead of acting on a stale run.
                    runDetailActivity.finish(); return;
                }
                // Ignored while a cloud delete or export runs; a screen that is not ready still
                // passes when the delete was already acknowledged.
                if (runDetailActivity.isCloudDeleting || runDetailActivity.isExporting || (!runDetailActivity.isReady && !runDetailActivity.cloudDeleteAcked)) return;
                // After an acknowledged delete, this button calls fetchCloudRun instead of
                // offering another delete.
                if (runDetailActivity.cloudDeleteAcked) {
                    runDetailActivity.fetchCloudRun();
                } else {
                    DialogBuilder dialogBuilder = new DialogBuilder(runDetailActivity);
                    String confirmDeleteTitle = runDetailActivity.getString(R.string.run_detail_confirm_delete_title);
                    androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) dialogBuilder.target;
                    params.d = confirmDeleteTitle;
                    params.f = runDetailActivity.getString(R.string.run_detail_confirm_delete_body);
                    dialogBuilder.setNegativeButton(runDetailActivity.getString(R.string.run_detail_confirm_negative), null);
                    // Only the confirm button gets a handler, DialogClickHandler3 kind 0; the
                    // negative button just closes.
                    dialogBuilder.setPositiveButton(runDetailActivity.getString(R.string.run_detail_confirm_delete), new DialogClickHandler3(runDetailActivity, 0));
                    dialogBuilder.show();
                }
                return;
            }
            case 9: {
                if (!runDetailActivity.isSessionAlive() || !runDetailActivity.isReady || runDetailActivity.isDeleting || runDetailActivity.isExporting || runDetailActivity.isCloudDeleting || runDetailActivity.cloudDeleteAcked) {
                    return;
                }
                RunEntity run = runDetailActivity.localRun;
                // With no local run, or with no note_conflict sync error, the device-name editor
                // opens; otherwise the note conflict dialog is shown.
                if (run == null || !"note_conflict".equals(run.getNoteSyncError())) {
                    EditText editText = new EditText(runDetailActivity);
                    editText.setInputType(131073);
                    // The field holds at most 500 characters and shows three to six lines. It is
                    // prefilled with the current device names, with the cursor at the end.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
                    editText.setMinLines(3);
                    editText.setMaxLines(6);
                    editText.setHint(runDetailActivity.getString(R.string.run_device_name_hint));
                    editText.setText(runDetailActivity.deviceNames);
                    editText.setSelection(editText.length());
                    int padding = runDetailActivity.dpToPx(20.0F);
                    // Padding is 20 dp left and right and 12 dp top and bottom, converted to
                    // pixels by dpToPx.
                    editText.setPadding(padding, runDetailActivity.dpToPx(12.0F), padding, runDetailActivity.dpToPx(12.0F));
                    DialogBuilder dialogBuilder3 = new DialogBuilder(runDetailActivity);
                    String editDeviceTitle = runDetailActivity.getString(R.string.run_edit_device_title);
                    androidx.appcompat.app.e_2 params3 = (androidx.appcompat.app.e_2) dialogBuilder3.target;
                    params3.d = editDeviceTitle;
                    params3.t = editText;
                    dialogBuilder3.setNegativeButton(runDetailActivity.getString(R.string.run_detail_confirm_negative), null);
                    dialogBuilder3.setPositiveButton(runDetailActivity.getString(R.string.run_edit_save), new DialogActionListener(runDetailActivity, 9, editText));
                    dialogBuilder3.show();
                } else if (run != null && runDetailActivity.isSessionAlive() && runDetailActivity.isReady) {
                    // Both sides fall back to the run_note_empty text: the local note when it is
                    // null, and the server payload when it is empty.
                    String string2 = run.getNote() == null ? runDetailActivity.getString(R.string.run_note_empty) : run.getNote();
                    String str5 = runDetailActivity.syncPayload.isEmpty() ? runDetailActivity.getString(R.string.run_note_empty) : runDetailActivity.syncPayload;
                    DialogBuilder dialogBuilder5 = new DialogBuilder(runDetailActivity);
                    String noteConflictTitle = runDetailActivity.getString(R.string.run_note_conflict_title);
                    androidx.appcompat.app.e_2 params4 = (androidx.appcompat.app.e_2) dialogBuilder5.target;
                    params4.d = noteConflictTitle;
                    params4.f = runDetailActivity.getString(R.string.run_note_conflict_local_label) + string2 + runDetailActivity.getString(R.string.run_note_conflict_server_label) + str5;
                    dialogBuilder5.setNegativeButton(runDetailActivity.getString(R.string.run_detail_confirm_negative), null);
                    // Neutral keeps the server note (handler kind 1) and positive keeps the local
                    // note (handler kind 2).
                    dialogBuilder5.setNeutralButton(runDetailActivity.getString(R.string.run_note_conflict_keep_server), new DialogClickHandler3(runDetailActivity, 1));
                    dialogBuilder5.setPositiveButton(runDetailActivity.getString(R.string.run_note_conflict_keep_local), new DialogClickHandler3(runDetailActivity, 2));
                    dialogBuilder5.show();
                }
                return;
            }
            default: {
                // The leaderboard needs a server id above 0; a run without one only shows a short
                // toast.
                if (runDetailActivity.isSessionAlive() && runDetailActivity.isReady && runDetailActivity.serverRunId > 0L) {
                    runDetailActivity.startActivity(new Intent(runDetailActivity, SubScreenActivity.class).putExtra("screen", "leaderboard").putExtra("ranking_run_id", runDetailActivity.serverRunId).putExtra("ranking_sport", RunDataUtils.isKnownSport(runDetailActivity.agentAction) ? runDetailActivity.agentAction : noSport));
                } else {
                    Toast.makeText(runDetailActivity, runDetailActivity.getString(R.string.run_rank_leaderboard_unknown), 0).show();
                }
                return;
            }
        }
    }
}
