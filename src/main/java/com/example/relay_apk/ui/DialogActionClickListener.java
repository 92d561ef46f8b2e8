/*
 * Handles a dialog button press by running one of three flows picked by the action code. In each
 * flow payload, secondary and callback are cast to different types, and the activity is cast to
 * the subclass that flow needs. Code 0 records consent versions in shared preferences and then
 * either continues startup or closes the app. Code 1 starts deleting a local route in the
 * background. Any other code sends a companion feeling to the run recording service.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.achievements.AppSupport;
import app.coach.GuidePlan;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.support.RelayHelpers;
import app.session.SessionManager;
import com.example.relay_apk.run.RunRecordingService;

/** Listener comune per azioni contestuali dei dialog. */
public final class DialogActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    public final Object payload;
    public final Object secondary;
    public final Object callback;

    public DialogActionClickListener(AppCompatActivity activity,
                                     Object payload, Object secondary, Object callback, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
        this.secondary = secondary;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface ignored, int which) {
        switch (action) {
            case 0:
                SessionManager session = new SessionManager(activity);
                AsyncCallback pending = (AsyncCallback) payload;
                // The session is checked before writing and again after the commit, so a session
                // change at either point leads to the closing branch.
                if (pending.matches(session)) {
                    SharedPreferences.Editor saved = activity.getApplicationContext().getSharedPreferences("fpsr_consent", 0)
                            .edit()
                            .putInt("accepted_version", 7)
                            .putInt("terms_accepted_version", 5);
                    // When flag is set, per-owner keys are also written. A non-positive request id
                    // shows the secondary's message and closes all activities without committing
                    // the editor.
                    if (pending.flag) {
                        long ownerId = pending.requestId;
                        if (ownerId <= 0) {
                            Toast.makeText(activity, (String) ((GuidePlan) secondary).tag, Toast.LENGTH_LONG).show();
                            activity.finishAffinity();
                            break;
                        }
                        saved.putInt("accepted_owner_" + ownerId, 7)
                                .putInt("terms_accepted_owner_" + ownerId, 5);
                    }
                    // Startup tasks and the callback run only if the commit succeeded, consent is
                    // no longer needed and the session still matches. Any other outcome falls
                    // through to the message and finishAffinity below.
                    if (pending.matches(session) && saved.commit()
                            && !RunShareHelper.needsConsentAccepted(activity) && pending.matches(session)) {
                        RelayHelpers.runStartupTasks(activity);
                        ((Runnable) callback).run();
                        break;
                    }
                }
                Toast.makeText(activity, (String) ((GuidePlan) secondary).tag, Toast.LENGTH_LONG).show();
                activity.finishAffinity();
                break;
            case 1:
                RouteNavigationActivity navigation = (RouteNavigationActivity) activity;
                String navOwner = (String) payload;
                String navSessionId = (String) secondary;
                String routeUuid = (String) callback;
                // If commands can't be sent, or the owner, session and route no longer match the
                // screen, only the UI is refreshed.
                if (!navigation.canSendCommand()
                        || !navigation.isCommandTargetValid(navOwner, navSessionId, routeUuid)) {
                    navigation.refreshUi();
                    break;
                }
                // exportPending and the incremented exportRequestSeq are set before refreshUi so the UI
                // shows the pending deletion. seq goes with the task to identify this request.
                navigation.exportPending = true;
                long seq = ++navigation.exportRequestSeq;
                navigation.refreshUi();
                navigation.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在删除本机路线…"));
                navigation.ioExecutor.execute(new RouteActionTask(navigation, seq, navOwner, navSessionId, routeUuid, 1));
                break;
            default:
                RunActivity run = (RunActivity) activity;
                String ownerId = (String) payload;
                // The feedback is dropped unless ownerId is the current user and the recording
                // service reports the expected run id for that owner.
                if (!AppSupport.isCurrentUser(run.planCache, ownerId)) break;
                String runId = RunRecordingService.findRunId(ownerId);
                if (!((String) secondary).equals(runId)) break;
                // which is the clicked item's index and picks the feeling string from the callback
                // array.
                run.startService(new Intent(run, RunRecordingService.class)
                        .setAction("fpsr.run.COMPANION_FEEDBACK")
                        .putExtra("activity_owner", ownerId)
                        .putExtra("activity_session_id", runId)
                        .putExtra("companion_feeling", ((String[]) callback)[which]));
                break;
        }
    }
}
