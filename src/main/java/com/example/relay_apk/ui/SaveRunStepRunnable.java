/*
 * Runnable that carries out one of the save-run screen's steps, chosen by the step number fixed at
 * construction. Each step calls into SaveRunActivity or its agent task. Steps 10 and 16 start the
 * coach, and so does any step number not listed. Steps 11, 14 and 15 retry. In both cases this
 * happens only when agentTask is non-null. Steps 5, 6 and 9 show a resource string as a toast,
 * short for 5 and long for 6 and 9.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.Toast;

import app.plan.RunSession;
import app.session.Account;

public final class SaveRunStepRunnable implements Runnable {

    public final SaveRunActivity activity;

    /**
     * Selects the branch in run; values outside 0 to 16 fall to the default branch.
     */
    public final int step;

    public SaveRunStepRunnable(SaveRunActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public final void run() {
        SaveRunActivity activity = this.activity;
        switch (step) {
            case 0:
                {
                    activity.refreshStageTitles();
                    break;
                }
            case 1:
                {
                    activity.onAgentEvent(activity.viewModel.getSessionState());
                    com.example.relay_apk.ui.LevelUpDialogs.show2(activity, activity.viewModel);
                    break;
                }
            case 2:
                {
                    activity.showBadgesDialog();
                    break;
                }
            case 3:
                {
                    // Skips the report refresh once the post-run dialog is gone or the session is
                    // no longer active.
                    if (activity.postRunDialog == null || !activity.isSessionActive()) {
                        return;
                    }
                    activity.refreshReport();
                    break;
                }
            case 4:
                {
                    activity.maybeShowPostRunDialog();
                    break;
                }
            case 5:
                {
                    Toast.makeText(activity, activity.getString(2131824213), Toast.LENGTH_SHORT).show();
                    break;
                }
            case 6:
                {
                    Toast.makeText(activity, activity.getString(2131824065), Toast.LENGTH_LONG).show();
                    break;
                }
            case 7:
                {
                    // Entitlements are checked first, so coach state is reset with a message even
                    // when the screen then closes below.
                    Account entitlements = activity.coachEntitlements;
                    if (entitlements != null && !entitlements.allows(activity.session)) {
                        activity.resetCoachState(activity.getString(2131824323));
                    }
                    // An inactive session hides that view and finishes the activity.
                    if (!activity.isSessionActive()) {
                        activity.findViewById(2131231871).setVisibility(View.GONE);
                        activity.finish();
                        break;
                    }
                    break;
                }
            case 8:
                // The flag is set before the call so maybeShowPostRunDialog sees prompts enabled;
                // step 4 calls it without changing the flag.
                activity.postRunPromptsEnabled = true;
                activity.maybeShowPostRunDialog();
                break;
            case 9:
                {
                    Toast.makeText(activity, activity.getString(2131824229), Toast.LENGTH_LONG).show();
                    break;
                }
            case 10:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.startCoach();
                    break;
                }
            case 11:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.retry();
                    break;
                }
            case 12:
                {
                    RunShareHelper.showPaidRequiredDialog(activity);
                    break;
                }
            case 13:
                {
                    // Step 17 reaches the default branch, so the runnable handed to runIfAlive
                    // starts the coach.
                    AiSharingUtils.runIfAlive(activity, activity.session, activity.entitlements, new SaveRunStepRunnable(activity, 17));
                    break;
                }
            case 14:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.retry();
                    break;
                }
            case 15:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.retry();
                    break;
                }
            case 16:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.startCoach();
                    break;
                }
            default:
                {
                    RunSession agentTask = activity.agentTask;
                    if (agentTask == null) {
                        return;
                    }
                    agentTask.startCoach();
                    break;
                }
        }
    }
}
