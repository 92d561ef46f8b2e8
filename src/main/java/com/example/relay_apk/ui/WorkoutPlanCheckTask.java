/*
 * Shows one of two start-failure messages on the workout picker through showIfCurrent, using the
 * start time and account captured when the check began.
 */
package com.example.relay_apk.ui;

import work.scheduler.TimedCallback;
import app.session.Account;

public final class WorkoutPlanCheckTask implements Runnable {
    public final TimedCallback holder;
    public final long startTime;
    public final Account account;
    public final int kind;

    public WorkoutPlanCheckTask(TimedCallback holder, long startTime, Account account, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.startTime = startTime;
        this.account = account;
    }

    @Override
    public final void run() {
        // Kind 0 reports a failed server plan check and any other kind a failed online
        // confirmation; both messages say the workout was not started.
        switch (kind) {
            case 0:
                WorkoutPickerActivity.showIfCurrent(
                        (WorkoutPickerActivity) holder.getOwner(), startTime, account, "服务器计划校验失败，未开始训练");
                break;
            default:
                WorkoutPickerActivity.showIfCurrent(
                        (WorkoutPickerActivity) holder.getOwner(), startTime, account, "联网确认失败，未开始训练，请重试");
                break;
        }
    }
}
