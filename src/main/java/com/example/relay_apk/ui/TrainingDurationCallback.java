/*
 * A shared callback for three screens, with kind fixed by the constructor used. For InviteActivity
 * (0) and HistoryFragment (1), onResult hands the ResultSink and the stored id, Account and extra
 * values to a task run on the UI thread. For CoachPlanFragment (2), onSelected takes the chosen
 * minutes and ignores stale selections. It then either checks today's plan, asks before a session
 * whose length differs from the plan, or starts the session at once when no plan length is known.
 */
package com.example.relay_apk.ui;

import java.io.Serializable;
import java.util.ArrayList;

import androidx.appcompat.app.e_2;
import androidx.appcompat.app.l_2;

import app.ble2.GattCallbackTask;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.IntercomDialogClickListener;
import app.journey.TextJoiner;
import app.plan.PlanSlot;
import app.session.Account;
import app.session.SessionManager;
import app.ui4.CoachPlanFragment;
import app.ui4.HistoryFragment;
import app.ui4.PlanDialogClickListener;
import app.jaldaren.session.TaskRunnable;

public final class TrainingDurationCallback implements ResultCallback2, SelectionListener {
    // Selects which of the constructors built this callback.
    public final int kind;

    /**
     * The screen that receives the result: InviteActivity, HistoryFragment or CoachPlanFragment,
     * depending on kind.
     */
    public final Object target;

    public final long id;

    public final Account date;

    /**
     * Its type depends on kind. It is a boolean[] for kind 0, the l_2 whose runOnUiThread runs the
     * task for kind 1, and the SessionManager checked against the Account for kind 2.
     */
    public final Object extra;

    /**
     * An ArrayList for kind 0, a String for kind 1, and the planned session length in seconds as
     * an Integer for kind 2, which may be null.
     */
    public final Serializable payload;

    /**
     * A UiTaskRunnable, a String key or a PlanSlot, depending on kind.
     */
    public final Object callback;

    public TrainingDurationCallback(InviteActivity target, long id, Account date, boolean[] extra, ArrayList payload, UiTaskRunnable callback) {
        kind = 0;
        this.target = target;
        this.id = id;
        this.date = date;
        this.extra = extra;
        this.payload = payload;
        this.callback = callback;
    }

    public TrainingDurationCallback(HistoryFragment target, l_2 extra, long id, String payload, String callback, Account date) {
        kind = 1;
        this.target = target;
        this.extra = extra;
        this.id = id;
        this.payload = payload;
        this.callback = callback;
        this.date = date;
    }

    public TrainingDurationCallback(CoachPlanFragment target, Account date, SessionManager extra, long id, Integer payload, PlanSlot callback) {
        kind = 2;
        this.target = target;
        this.date = date;
        this.extra = extra;
        this.id = id;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultSink result) {
        Object extra = this.extra;
        Serializable payload = this.payload;
        Object callback = this.callback;
        Object target = this.target;
        switch (kind) {
            case 0:
                int none = InviteActivity.NONE;
                InviteActivity activity = (InviteActivity) target;
                activity.getClass();
                boolean[] zs = (boolean[]) extra;
                ArrayList list = (ArrayList) payload;
                UiTaskRunnable task = (UiTaskRunnable) callback;
                long b = this.id;
                Account account = this.date;
                // The result is not handled here. It is wrapped with the activity, id, Account,
                // flags, list and task in ActionRunnable2, which runs on the UI thread.
                activity.runOnUiThread(new ActionRunnable2(activity, b, account, zs, result, list, task));
                return;
        }

        HistoryFragment fragment = (HistoryFragment) target;
        fragment.getClass();
        String callbackKey = (String) callback;
        Account account = this.date;
        long b = this.id;
        String payloadText = (String) payload;
        // TaskRunnable variant 12 carries the fragment, id, payload text, callback key, Account
        // and result. It runs on the UI thread of the l_2 held in extra.
        TaskRunnable taskRunnable = new TaskRunnable(fragment, b, payloadText, callbackKey, account, result, 12);
        ((l_2) extra).runOnUiThread(taskRunnable);
    }

    @Override
    public void onSelected(int minutes) {
        CoachPlanFragment fragment = (CoachPlanFragment) target;

        Account date = this.date;

        SessionManager extra = (SessionManager) this.extra;

        long id = this.id;

        Integer plannedSeconds = (Integer) payload;

        PlanSlot callback = (PlanSlot) this.callback;
        fragment.getClass();
        // A selection is dropped in three cases: there is no Account, the Account no longer
        // matches the stored SessionManager, or the fragment has moved on to a newer request id.
        if (date == null || !date.matchesSession(extra) || !fragment.isCurrentRequest(id)) {
            return;
        }
        // Built first so that it can either run at once or be attached to the dialog's positive
        // button.
        GattCallbackTask callbackTask = new GattCallbackTask(fragment, date, extra, id, minutes);
        // Example: choosing 30 minutes against a planned 1800 seconds matches (30 * 60 = 1800) and
        // checks today's plan. 25 minutes against 1800 opens the dialog. With no planned length,
        // the session starts directly.
        boolean usesPlannedDuration = plannedSeconds != null && minutes * 60 == plannedSeconds.intValue();
        if (usesPlannedDuration) {
            fragment.verifyTodayPlan(callback);
        } else if (plannedSeconds != null) {
            // Ask before starting a session whose length differs from today's plan.
            DialogBuilder dialog = new DialogBuilder(fragment.O());
            ((e_2) dialog.target).d = LanguageStrings.localize(LanguageText.app, "临时调整本次训练？");
            StringBuilder builder = new StringBuilder()
                    .append(LanguageStrings.localize(LanguageText.app, "今日计划为 "))
                    .append(plannedSeconds.intValue() / 60)
                    .append(LanguageStrings.localize(LanguageText.app, " 分钟，本次选择 "))
                    .append(minutes);
            String message = TextJoiner.appendLocalized(LanguageText.app, " 分钟。临时训练会单独保存，不自动标记原计划完成；若要改写周计划，请在下周安排中调整并采用。", builder);
            ((e_2) dialog.target).f = message;
            // The negative button keeps today's plan through PlanDialogClickListener variant 1
            // with the plan slot. The positive button runs callbackTask through
            // IntercomDialogClickListener.
            dialog.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留今日计划"), new PlanDialogClickListener(fragment, callback, 1));
            dialog.setPositiveButton(LanguageStrings.localize(LanguageText.app, "开始本次独立训练"), new IntercomDialogClickListener(2, callbackTask));
            dialog.show();
        } else {
            callbackTask.run();
        }
    }
}
