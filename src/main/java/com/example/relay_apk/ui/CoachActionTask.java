/*
 * Runs one action on a coach invitation, chosen by the mode fixed at construction, so one Runnable
 * class can serve several buttons and confirm dialogs. Most modes pass the invitation JSON
 * straight to the activity's act or showRescheduleDialog with a fixed action string. Modes 5 and 7
 * instead show a confirm dialog whose Runnable is a new CoachActionTask on the same invitation
 * with mode 9 or 8, so the real action runs only after the user confirms. Mode 0 builds an input
 * form and gives the input view to an ActionRunnable that the edit dialog runs.
 */
package com.example.relay_apk.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.TrainingPlanUtils;
import app.task.ActionRunnable;

import java.time.Instant;

import org.json.JSONObject;

public final class CoachActionTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 8 have their own cases; any other value, including
     * the 9 that mode 5's confirm uses, falls to default and sends complete.
     */
    public final int mode;
    public final CompanionCoachActivity activity;
    public final JSONObject invitation;

    public CoachActionTask(CompanionCoachActivity activity, JSONObject invitation, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.invitation = invitation;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                LinearLayout content = activity.form();
                activity.text(content,
                        LanguageStrings.localize(LanguageText.app,
                        "\u8fd9\u6b21\u8fd0\u52a8\u6574\u4f53\u6709\u591a\u8d39\u529b\uff1f0 \u5b8c\u5168\u4e0d\u8d39\u529b\uff0c10 \u6781\u9650\u3002\u53ea\u4fdd\u5b58\u672c\u4eba\u53cd\u9988\uff0c\u4e0d\u628a\u672a\u77e5\u503c\u5f53\u4f5c 0\u3002"),
                        13, -1, false);
                TextView rpeInput = activity.input(content, "\u672c\u6b21\u6574\u4f53\u7528\u529b\u611f 0\u201310");
                // The field is pre-filled only when session_rpe is present and not JSON null;
                // otherwise the input is left empty.
                if (!invitation.isNull("session_rpe")) {
                    rpeInput.setText(TrainingPlanUtils.formatPlainNumber("session_rpe", invitation));
                }
                // The dialog's action is an ActionRunnable with mode 12, built with the activity,
                // the input view and the invitation.
                activity.showEditDialog(content, new ActionRunnable(activity, rpeInput, invitation, 12),
                        "\u8fd0\u52a8\u540e\u7528\u529b\u611f");
                return;
            }
            case 1: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                activity.showRescheduleDialog("accept", invitation);
                return;
            }
            case 2: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                // Modes 2 and 6 both send decline, with no time argument.
                activity.act(invitation, "decline", null);
                return;
            }
            case 3: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                activity.showRescheduleDialog("reschedule", invitation);
                return;
            }
            case 4: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                activity.showRescheduleDialog("rest", invitation);
                return;
            }
            case 5: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                // The follow-up task uses mode 9, which has no case of its own, so it lands in
                // default and sends complete.
                activity.confirm("\u5b8c\u6210\u8fd9\u6b21\u966a\u4f34\u56de\u987e\uff1f",
                        "\u53ea\u5173\u95ed\u56de\u987e\u7ea6\u5b9a\uff0c\u4e0d\u8bb0\u5f55\u8fd0\u52a8\u5b8c\u6210\u3001\u4e0d\u8c03\u6574\u8bad\u7ec3\u8ba1\u5212\u3002",
                        new CoachActionTask(activity, invitation, 9));
                return;
            }
            case 6: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                activity.act(invitation, "decline", null);
                return;
            }
            case 7: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                // Confirming runs the same invitation with mode 8, which does the silencing.
                activity.confirm("\u6682\u505c\u5e94\u7528\u5185\u56de\u8bbf\uff1f",
                        "\u8dd1\u6b65\u548c\u9a91\u884c\u7684\u56de\u8bbf\u4e00\u8d77\u9759\u97f3 24 \u5c0f\u65f6\uff0c\u7ea6\u5b9a\u4ecd\u53ef\u8fc7\u671f\u3002",
                        new CoachActionTask(activity, invitation, 8));
                return;
            }
            case 8: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                // silenced for 24 hours
                Instant until = Instant.now().plusSeconds(86400L);
                // The limit is now plus 86400 seconds (24 × 3600). It is computed when the
                // confirmed task runs, not when the dialog was opened.
                activity.act(invitation, "silence", until);
                return;
            }
            default: {
                int count = CompanionCoachActivity.INITIAL_STATE;
                // Reached by mode 9 from the confirm in mode 5, and by any other unlisted mode.
                activity.act(invitation, "complete", null);
            }
        }
    }
}
