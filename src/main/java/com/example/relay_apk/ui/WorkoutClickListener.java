/*
 * Handles a tap on a workout entry in the picker after checking that the tap belongs to the
 * current load and session. Action 1 asks the coach API for today's plan in the sport domain and
 * passes the reply to a TimedCallback. Action 3 tries to advance the plan, and any other action
 * opens the training tab of the main shell and closes the picker.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.PlanSession;
import app.session.Account;
import app.session.CoachApiClient;

import java.time.LocalDate;

import work.scheduler.TimedCallback;

public final class WorkoutClickListener implements View.OnClickListener {
    public final WorkoutPickerActivity activity;
    public final long workoutId;
    public final Account item;
    public final int action;
    public final PlanSession plan;

    public WorkoutClickListener(WorkoutPickerActivity activity, long workoutId, Account item, int action, PlanSession plan) {
        this.activity = activity;
        this.workoutId = workoutId;
        this.item = item;
        this.action = action;
        this.plan = plan;
    }

    @Override
    public final void onClick(View v) {
        WorkoutPickerActivity activity = this.activity;
        long workoutId = this.workoutId;
        Account item = this.item;
        int action = this.action;
        PlanSession plan = this.plan;
        // A tap from an older load generation or a changed session, or one made while
        // isVoiceAvailable is false, is ignored silently.
        if (!activity.isVoiceAvailable() || workoutId != activity.loadGeneration || !item.matches(activity.session)) return;
        // A pending request or a blocked item shows the pain warning instead of acting.
        if (activity.pendingRequest != null || activity.planRepository.isBlocked(item.id)) {
            activity.showPainWarning();
            return;
        }
        if (action == 1) {
            // The checks are repeated with a non-null plan required as well; without a plan the
            // tap does nothing.
            if (activity.isVoiceAvailable() && plan != null && workoutId == activity.loadGeneration && item.matches(activity.session)) {
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "正在确认今日训练安全状态…"), Toast.LENGTH_SHORT).show();
                LocalDate date = LocalDate.now();
                // Today's date, the load generation, the item and the plan go to the callback with
                // code 7.
                CoachApiClient.getInstance(activity.session).getWithOwnerId("/coach/plan?domain=" + activity.sportType,
                        item.id, new TimedCallback(activity, workoutId, item, date, plan, 7));
            }
            return;
        }
        if (action == 3) {
            // If advancePlan returns false, the toast is skipped and refreshIfExpired runs
            // instead.
            if (activity.advancePlan(plan, item)) Toast.makeText(activity, "请在 Qualerix 眼镜的今日训练中开始", Toast.LENGTH_LONG).show();
            else activity.refreshIfExpired();
            return;
        }
        // CLEAR_TOP with SINGLE_TOP reuses a main shell already in the task and clears the screens
        // above it; the extra asks it to open training.
        activity.startActivity(new Intent(activity, MainShellActivity.class)
                .putExtra("com.example.relay_apk.extra.OPEN_TRAINING", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.finish();
    }
}
