/*
 * Runs one of two actions for a workout slot on the pre-workout schedule screen. Kind 0 opens the
 * course review for the slot, and any other kind asks whether to cancel the slot's time booking.
 * The confirmation dialog is built with DialogBuilder and kept on the activity.
 */
package com.example.relay_apk.ui;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.WorkoutSlot;
import app.session.Account;

public final class ScheduleAction implements Runnable {
    public final int kind;
    public final PreWorkoutScheduleActivity activity;
    public final WorkoutSlot slot;

    public ScheduleAction(PreWorkoutScheduleActivity activity, WorkoutSlot slot, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                activity.openCourseReview(slot);
                break;
            }
            default: {
                PreWorkoutScheduleActivity activity = this.activity;
                WorkoutSlot slot = this.slot;
                // The account is captured now and passed to the confirm handler, not read again at
                // click time.
                Account account = activity.activeSession;
                DialogBuilder builder = new DialogBuilder(activity);
                ((androidx.appcompat.app.e_2) builder.target).d =
                        LanguageStrings.localize(LanguageText.app, "取消这次时间预约？");
                // The message body combines the slot's time label and name, joined by " · ", with
                // a note that only the booking is cancelled and the course is neither skipped nor
                // deleted.
                StringBuilder text = new StringBuilder().append(slot.timeLabel).append(" · ").append(slot.label);
                String details = TextJoiner.join(
                                LanguageText.app,
                                "\n仅取消预约，不跳过或删除课程。重新排时可生成新的候选安排。",
                                text);
                ((androidx.appcompat.app.e_2) builder.target).f = details;
                builder.setNegativeButton(
                        LanguageStrings.localize(LanguageText.app, "保留"), null);
                // Confirming hands the activity, the captured account and the slot to
                // DialogClickHandler2 with kind 4.
                builder.setPositiveButton(
                        LanguageStrings.localize(LanguageText.app, "取消预约"), new DialogClickHandler2(activity, account, slot, 4));
                (activity.dialog = builder.buildDialog()).show();
                break;
            }
        }
    }
}
