/*
 * Turns a date chosen in a DatePickerDialog into a plan action for the stored slot, submitted
 * through CoachPlanFragment.submitAction with action code 3 and false as the last flag.
 */
package app.ui4;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.plan.PlanSlot;

import java.time.LocalDate;

public final class DateSetHandler implements DatePickerDialog.OnDateSetListener
{
    public final CoachPlanFragment owner;
    public final PlanSlot slot;

    public DateSetHandler(CoachPlanFragment owner, PlanSlot slot)
    {
        this.owner = owner;
        this.slot = slot;
    }

    @Override public final void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        CoachPlanFragment planCtrl = this.owner;
        PlanSlot execItemApiCtrl = this.slot;
        // DatePicker months run 0–11 while LocalDate expects 1–12, so picker month 0 becomes
        // LocalDate month 1.
        LocalDate targetDate = LocalDate.of(year, month + 1, day);
        planCtrl.submitAction(execItemApiCtrl, 3, targetDate, false);
    }
}
