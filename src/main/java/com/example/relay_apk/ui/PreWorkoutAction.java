/*
 * Click and callback actions for the pre-workout schedule screen, with one Runnable class choosing
 * the action by mode. Some modes open coach screens or time pickers, and others re-check the
 * screen's session and redraw. Modes 6 and 7 start paid-access-gated planning requests from state
 * read off the activity when the action runs. Every mode reads and writes the activity's fields
 * directly, so each action reflects the screen as it is when run, not when the task was created.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import app.plan.CalendarItemStyle;
import app.plan.RequestCallback;
import app.session.Account;
import app.session.SessionManager;
import app.workout.WorkoutAppointments;

public final class PreWorkoutAction implements Runnable {
    public final int mode;
    public final PreWorkoutScheduleActivity activity;

    public PreWorkoutAction(PreWorkoutScheduleActivity preWorkoutScheduleActivity, int i) {
        this.mode = i;
        this.activity = preWorkoutScheduleActivity;
    }

    @Override
    public final void run() {
        boolean z = false;
        PreWorkoutScheduleActivity preWorkoutScheduleActivity = this.activity;
        switch (this.mode) {
            case 0:
                preWorkoutScheduleActivity.finish();
                return;
            case 1:
                int i = PreWorkoutScheduleActivity.zeroValue;
                // Modes 1 and 2 open a coach screen only if ensureTrainingFocus returns true. Both
                // pass coachDomain, but under different extra keys: domain and coach_domain.
                if (preWorkoutScheduleActivity.ensureTrainingFocus()) {
                    preWorkoutScheduleActivity.startActivity(new Intent(preWorkoutScheduleActivity, CompanionCoachActivity.class).putExtra("domain", preWorkoutScheduleActivity.coachDomain));
                    return;
                }
                return;
            case 2:
                int i2 = PreWorkoutScheduleActivity.zeroValue;
                if (preWorkoutScheduleActivity.ensureTrainingFocus()) {
                    preWorkoutScheduleActivity.startActivity(new Intent(preWorkoutScheduleActivity, CoachPlanBuilderActivity.class).putExtra("coach_domain", preWorkoutScheduleActivity.coachDomain));
                    return;
                }
                return;
            case 3:
                int i3 = PreWorkoutScheduleActivity.zeroValue;
                // Modes 3 and 5 open the same time picker, with true and false respectively.
                preWorkoutScheduleActivity.showTimePicker(true);
                return;
            case 4:
                int i4 = PreWorkoutScheduleActivity.zeroValue;
                // Session checks are skipped on a finishing or destroyed screen. With no active
                // session nothing happens. A session that no longer matches sessionContext is
                // reset and the screen redrawn.
                if (!preWorkoutScheduleActivity.isFinishing()) {
                    if (preWorkoutScheduleActivity.isDestroyed()) {
                        return;
                    }
                    Account session = preWorkoutScheduleActivity.activeSession;
                    if (session != null) {
                        boolean valid = session.matches(preWorkoutScheduleActivity.sessionContext);
                        if (!valid) {
                            preWorkoutScheduleActivity.resetSession();
                            preWorkoutScheduleActivity.render();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 5:
                int i5 = PreWorkoutScheduleActivity.zeroValue;
                preWorkoutScheduleActivity.showTimePicker(false);
                return;
            case 6:
                boolean valid2 = preWorkoutScheduleActivity.isSessionValid(preWorkoutScheduleActivity.activeSession);
                if (valid2) {
                    CalendarItemStyle weeklySchedule = preWorkoutScheduleActivity.plan;
                    // A request starts only when a plan exists, no request is running and no
                    // pendingBody is waiting, so taps while busy do nothing.
                    if (weeklySchedule != null && !preWorkoutScheduleActivity.requesting && preWorkoutScheduleActivity.pendingBody == null) {
                        // candidatesSeq is read at click time, before paid access is granted.
                        long j = preWorkoutScheduleActivity.candidatesSeq;
                        // The schedule and the sequence number are bound into a DispatchTask with
                        // code 27, which is handed to requirePaidAccess under ai_training.
                        RunShareHelper.requirePaidAccess(preWorkoutScheduleActivity, "ai_training", new app.ble.DispatchTask(preWorkoutScheduleActivity, weeklySchedule, j, 27));
                        return;
                    }
                    return;
                }
                return;
            case 7:
                boolean valid3 = preWorkoutScheduleActivity.isSessionValid(preWorkoutScheduleActivity.activeSession);
                if (valid3) {
                    RequestCallback candidatePlan = preWorkoutScheduleActivity.candidatePlan;
                    // Same gate as mode 6, but for candidatePlan, and the DispatchTask gets code
                    // 28.
                    if (candidatePlan != null && !preWorkoutScheduleActivity.requesting && preWorkoutScheduleActivity.pendingBody == null) {
                        long j2 = preWorkoutScheduleActivity.candidatesSeq;
                        RunShareHelper.requirePaidAccess(preWorkoutScheduleActivity, "ai_training", new app.ble.DispatchTask(preWorkoutScheduleActivity, candidatePlan, j2, 28));
                        return;
                    }
                    return;
                }
                return;
            case 8:
                int i6 = PreWorkoutScheduleActivity.zeroValue;
                SessionManager sessionStore = new SessionManager(preWorkoutScheduleActivity);
                Account session2 = Account.fromStore(sessionStore);
                boolean z2 = false;
                // z is true only with a stored account whose appointment settings are enabled, and
                // the reminder is then set to the opposite. With no account or with reminders off,
                // it is set to true; with them on, it is set to false.
                if (session2 != null && WorkoutAppointments.getInstance(preWorkoutScheduleActivity).forUser(session2.id).enabled) {
                    z = true;
                }
                if (!z) {
                    z2 = true;
                }
                preWorkoutScheduleActivity.setReminderEnabled(z2);
                return;
            case 9:
                int i7 = PreWorkoutScheduleActivity.zeroValue;
                preWorkoutScheduleActivity.openCourseReview(null);
                return;
            case 10:
                // Both the focused week and the candidate plan are cleared before render, so the
                // redraw shows neither.
                preWorkoutScheduleActivity.focusWeek = null;
                preWorkoutScheduleActivity.candidatePlan = null;
                preWorkoutScheduleActivity.render();
                return;
            case 11:
                int i8 = PreWorkoutScheduleActivity.zeroValue;
                preWorkoutScheduleActivity.reloadSchedule();
                return;
            default:
                int i9 = PreWorkoutScheduleActivity.zeroValue;
                // Every mode above 11, and any negative mode, falls through to confirmPending.
                preWorkoutScheduleActivity.confirmPending();
                return;
        }
    }
}
