/*
 * Carries out one coach plan builder action on CoachPlanBuilderActivity, chosen by the kind fixed
 * at construction; kinds 0 to 23 each have a case and any other value goes to handleResetRequest.
 * The task keeps no state of its own. Each case reads and writes the activity's public fields,
 * mainly step for the form page and stage for the screen, and then calls render or another
 * activity method. Kind 4 on the last page and kind 9 both request plan generation through the
 * same busy, session and paid access checks.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import androidx.appcompat.app.e_2;

import app.ble.DispatchTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.PlanReply;
import app.plan.TrainingPlanUtils;
import app.ui.dialog.DialogBuilder;

import org.json.JSONObject;

public final class CoachPlanActionTask implements Runnable {

    public final int kind;
    public final CoachPlanBuilderActivity activity;

    public CoachPlanActionTask(CoachPlanBuilderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Stays empty unless kind 23 finds a conflict flag in the draft, so the appended note adds
        // nothing in the usual case.
        String conflictNote = "";
        switch (kind) {
            case 0:
                this.activity.finish();
                return;
            // Kinds 1 and 3 do the same thing, calling confirmDeleteDraft with false.
            case 1: {
                this.activity.confirmDeleteDraft(false);
                return;
            }
            case 2: {
                CoachPlanBuilderActivity activity = this.activity;
                // Opens the main shell on its calendar tab through the OPEN_TAB extra, then closes
                // this builder.
                activity.startActivity(new Intent(activity, MainShellActivity.class).putExtra("com.example.relay_apk.extra.OPEN_TAB", "CALENDAR").addFlags(603979776));
                activity.finish();
                return;
            }
            case 3: {
                this.activity.confirmDeleteDraft(false);
                return;
            }
            case 4: {
                CoachPlanBuilderActivity activity = this.activity;
                // Form input is copied into the activity fields first, so the checks below see
                // what was typed.
                activity.syncInputsToFields();
                // Page 1 must pass validateCurrentStep and page 2 the rest day check; a failing
                // check leaves step unchanged.
                if (activity.step != 1 || activity.validateCurrentStep()) {
                    // Days left for training are 7 minus the rest days; with 3 rest days and 5
                    // sessions per week, 4 < 5, so the error is shown instead of advancing.
                    if (activity.step == 2 && 7 - activity.restDays.size() < activity.sessionsPerWeek) {
                        activity.showValidationError("\u53ef\u8bad\u7ec3\u65e5\u5c11\u4e8e\u9009\u62e9\u7684\u8bad\u7ec3\u6b21\u6570\uff0c\u8bf7\u8c03\u6574\u9891\u7387\u6216\u4f11\u606f\u65e5");
                    } else {
                        int step = activity.step;
                        // Pages 0 to 2 advance by one; on page 3 generation is requested instead,
                        // unless a busy stage or an invalid session stops it.
                        if (step < 3) {
                            activity.step = step + 1;
                            activity.render(false);
                        } else if (!activity.isBusyStage() && activity.checkSessionValid()) {
                            long requestSeq = activity.requestSeq;
                            String coachDomain = activity.coachDomain;
                            // The DispatchTask of kind 21 gets requestSeq and coachDomain as they
                            // are at this moment, and is handed to requirePaidAccess under the
                            // ai_training key.
                            RunShareHelper.requirePaidAccess(activity, "ai_training", new DispatchTask(activity, requestSeq, coachDomain, 21));
                        }
                    }
                }
                return;
            }
            case 5: {
                CoachPlanBuilderActivity activity = this.activity;
                // Clears every selected option and renders with true, the only case here that
                // passes true to render.
                activity.selectedOptions.clear();
                activity.render(true);
                return;
            }
            case 6: {
                CoachPlanBuilderActivity activity = this.activity;
                activity.syncInputsToFields();
                // Back: page 0 closes the builder and any later page goes back one; input is
                // synced first so the fields hold what was typed on the page being left.
                int step = activity.step;
                if (step == 0) {
                    activity.finish();
                } else {
                    activity.step = step - 1;
                    activity.render(false);
                }
                return;
            }
            case 7: {
                CoachPlanBuilderActivity activity5 = this.activity;
                activity5.submitFeedback(activity5.refineText);
                return;
            }
            case 8: {
                CoachPlanBuilderActivity activity6 = this.activity;
                activity6.loadDraft(activity6.loadingDraftId, false);
                return;
            }
            case 9: {
                CoachPlanBuilderActivity activity = this.activity;
                // Same generation request as the last page of kind 4, without the page checks.
                if (!activity.isBusyStage() && activity.checkSessionValid()) {
                    long requestSeq = activity.requestSeq;
                    String coachDomain = activity.coachDomain;
                    RunShareHelper.requirePaidAccess(activity, "ai_training", new DispatchTask(activity, requestSeq, coachDomain, 21));
                }
                return;
            }
            case 10: {
                CoachPlanBuilderActivity activity7 = this.activity;
                activity7.stage = 2;
                activity7.render(false);
                return;
            }
            case 11: {
                CoachPlanBuilderActivity activity8 = this.activity;
                // Kinds 11, 13 and 15 are identical: stage becomes 4 and the screen is rendered.
                activity8.stage = 4;
                activity8.render(false);
                return;
            }
            case 12: {
                CoachPlanBuilderActivity activity9 = this.activity;
                activity9.loadDraft(activity9.draftPlan.planId, true);
                return;
            }
            case 13: {
                CoachPlanBuilderActivity activity10 = this.activity;
                activity10.stage = 4;
                activity10.render(false);
                return;
            }
            case 14: {
                this.activity.adoptDraft();
                return;
            }
            case 15: {
                CoachPlanBuilderActivity activity11 = this.activity;
                activity11.stage = 4;
                activity11.render(false);
                return;
            }
            case 16: {
                CoachPlanBuilderActivity activity12 = this.activity;
                // The draft id and the restart choice come from fields set beforehand,
                // pendingDeleteId and deleteThenRestart.
                activity12.deleteDraft(activity12.pendingDeleteId, activity12.deleteThenRestart);
                return;
            }
            case 17: {
                CoachPlanBuilderActivity activity13 = this.activity;
                // Without a draft there is no stage to return to, so the builder closes; otherwise
                // it goes back to deleteReturnStage.
                if (activity13.draftPlan == null) { activity13.finish(); return; }
                activity13.stage = activity13.deleteReturnStage;
                activity13.render(false);
                return;
            }
            case 18: {
                // Kinds 18 and 19 each submit a fixed feedback text, where kind 7 submits
                // refineText.
                this.activity.submitFeedback("\u4f18\u5148\u4fdd\u7559\u5355\u6b21\u65f6\u957f");
                return;
            }
            case 19: {
                this.activity.submitFeedback("\u4f18\u5148\u4fdd\u7559\u8bad\u7ec3\u6b21\u6570");
                return;
            }
            case 20: {
                this.activity.scrollView.fullScroll(130);
                return;
            }
            case 21: {
                this.activity.retryGeneration();
                return;
            }
            case 22: {
                CoachPlanBuilderActivity activity15 = this.activity;
                // Restarts the form only for a valid session: page 0, stage 2 and an empty
                // feedbackNote.
                if (activity15.checkSessionValid()) {
                    activity15.step = 0;
                    activity15.stage = 2;
                    activity15.feedbackNote = "";
                    activity15.render(false);
                }
                return;
            }
            case 23: {
                CoachPlanBuilderActivity activity16 = this.activity;
                if (!activity16.isBusyStage()) {
                    DialogBuilder builder = new DialogBuilder(activity16);
                    String title = LanguageStrings.translate(LanguageText.current, "\u91c7\u7528\u8fd9\u6bb5\u8bad\u7ec3\u5468\u671f\uff1f");
                    ((e_2) builder.params).d = title;
                    StringBuilder message = new StringBuilder()
                            .append(LanguageStrings.translate(LanguageText.current, "\u8ba1\u5212\u65e5\u671f ")).append(activity16.weekRangeLabel()).append("\n");
                    PlanReply draftPlan = activity16.draftPlan;
                    // The dialog body is built in order: date range line, plan comparison,
                    // optional conflict note, then a fixed closing sentence.
                    StringBuilder details = new StringBuilder().append(TrainingPlanUtils.buildPlanComparison(draftPlan)).append("\n\n");
                    if (draftPlan != null) {
                        JSONObject meta = draftPlan.meta;
                        // meta may be absent, and optBoolean falls back to false for a missing
                        // key, so the note is added only when meta exists and its conflict key
                        // reads as true.
                        if (meta != null && meta.optBoolean("conflict")) {
                            conflictNote = "\u5f53\u524d\u5b89\u6392\u6ca1\u6709\u5b8c\u5168\u6ee1\u8db3\u4f60\u7684\u6b21\u6570\u6216\u65f6\u957f\u610f\u613f\u3002\u786e\u8ba4\u5373\u8868\u793a\u9009\u62e9\u5f53\u524d\u4fdd\u5b88\u5b89\u6392\uff1b\u4e5f\u53ef\u8fd4\u56de\u9009\u62e9\u4fdd\u7559\u5355\u6b21\u65f6\u957f\u6216\u4fee\u6539\u6761\u4ef6\u3002\n\n";
                        }
                    }
                    String text = message.append(details.append(conflictNote)
                            .append("\u786e\u8ba4\u540e\u4f1a\u66ff\u6362\u6240\u5c55\u793a\u65e5\u671f\u8303\u56f4\u5185\u7684\u6b63\u5f0f\u8bad\u7ec3\u65e5\u5386\uff0c\u4f11\u606f\u65e5\u4e5f\u4f1a\u7167\u6b64\u4fdd\u5b58\uff1b\u4e0d\u4f1a\u81ea\u52a8\u9884\u7ea6\u6216\u5f00\u59cb\u8fd0\u52a8\u3002")
                            .toString()).toString();
                    ((e_2) builder.params).f = text;
                    builder.setNegativeButton(LanguageStrings.translate(LanguageText.current, "\u518d\u770b\u770b"), null);
                    // The positive button adopts the same draft that kind 14 adopts without
                    // asking.
                    builder.setPositiveButton(LanguageStrings.translate(LanguageText.current, "\u786e\u8ba4\u91c7\u7528"), (dialog, which) -> activity16.adoptDraft());
                    builder.show();
                }
                return;
            }
            default:
                CoachPlanBuilderActivity.handleResetRequest(this.activity);
                return;
        }
    }
}
