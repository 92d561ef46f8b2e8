/*
 * Writes a picked time into the schedule activity as minutes since midnight, into the start or end
 * field depending on isStart. It then clears the candidate plan and renders again. A pick is
 * ignored if the account's session is no longer valid.
 */
package com.example.relay_apk.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.session.Account;

public final class ScheduleTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final PreWorkoutScheduleActivity activity;
    public final Account slot;
    public final boolean isStart;
    public ScheduleTimeSetListener(PreWorkoutScheduleActivity activity, Account slot, boolean isStart) { this.activity = activity; this.slot = slot; this.isStart = isStart; }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        if (!this.activity.isSessionValid(this.slot)) return;
        // Example: 7:30 gives 7 * 60 + 30 = 450. A 24-hour picker yields values from 0 to 1439.
        final int minutes = hour * 60 + minute;
        if (isStart) this.activity.startMinutes = minutes;
        else this.activity.endMinutes = minutes;
        this.activity.candidatePlan = null;
        this.activity.render();
    }
}
