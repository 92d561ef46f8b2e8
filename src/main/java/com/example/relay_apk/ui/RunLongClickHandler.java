/*
 * Long-press handler for the run screen, whose behaviour is picked by the mode given at
 * construction. Mode 0 builds a dialog from the reply and result held in the activity's speech
 * session state, reading each field under that object's lock. It stores the dialog on the activity
 * so that a later press while it is still showing opens no duplicate. Any other mode hides the
 * loading overlay and consumes the press.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.view.View;

import app.ui.dialog.DialogBuilder;
import app.workout.SpeechSessionState;

public final class RunLongClickHandler implements View.OnLongClickListener {
    public final int mode;
    public final RunActivity activity;

    public RunLongClickHandler(RunActivity runActivity, int i) {
        this.mode = i;
        this.activity = runActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Mode 0 returns true whenever the result is non-null, even if an earlier dialog is still
        // showing and nothing new is opened. Every mode value other than 0 goes to the default
        // branch.
        switch (this.mode) {
            case 0:
                RunActivity runActivity = this.activity;
                // The press is consumed only when the session attaches and replyOutput is
                // (the coach answer) is
                // non-null. Otherwise false lets the view's default long-click handling run.
                if (runActivity.tryAttachSession(runActivity.pendingSession)) {
                    SpeechSessionState controller = runActivity.cacheManager;
                    String output;
                    synchronized (controller) {
                        // Only a null check uses this read. The message below re-reads both fields
                        // under the lock, so it shows the values current at the moment the dialog
                        // is built.
                        output = controller.result;
                    }
                    if (output != null) {
                        Dialog activeDialog = runActivity.permissionDialog;
                        if (activeDialog == null || !activeDialog.isShowing()) {
                            DialogBuilder builder = new DialogBuilder(runActivity);
                            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                            params.d = runActivity.getString(2131824981);
                            String messagePrefix = runActivity.getString(2131824982);
                            SpeechSessionState inputState = runActivity.cacheManager;
                            String input;
                            synchronized (inputState) {
                                input = inputState.reply;
                            }
                            SpeechSessionState outputState = runActivity.cacheManager;
                            String currentOutput;
                            synchronized (outputState) {
                                currentOutput = outputState.result;
                            }
                            // The message is prefix, reply, blank line, result, blank line,
                            // closing text. For example, prefix "Q: ", reply "hi" and result "ok"
                            // give "Q: hi\n\nok\n\n" followed by the closing string.
                            params.f = messagePrefix + input + "\n\n" + currentOutput + "\n\n" + runActivity.getString(2131824537);
                            builder.setPositiveButton(runActivity.getString(2131824983), null);
                            Dialog dialog = builder.buildDialog();
                            // Storing the dialog here is what the isShowing check above sees on
                            // the next long press. The dismiss listener is attached after this
                            // assignment and before show.
                            runActivity.permissionDialog = dialog;
                            dialog.setOnDismissListener(new RunDialogDismissListener(runActivity, 6));
                            runActivity.permissionDialog.show();
                        }
                        return true;
                    }
                }
                return false;
            default:
                boolean promptShown = RunActivity.authPromptShown;
                this.activity.hideLoadingOverlay();
                return true;
        }
    }
}
