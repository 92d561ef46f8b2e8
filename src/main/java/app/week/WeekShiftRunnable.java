/*
 * Shifts the coach plan fragment's calendar by offset weeks from the week it shows, using the
 * current week when none is set, or returns to the current week when offset is 0. It then clears
 * the chosen session and reloads the plan.
 */
package app.week;

import app.ui4.CoachPlanFragment;

import java.time.LocalDate;

/** Moves the coach plan calendar by offset weeks (0 goes back to the current week) and reloads it. */
public final class WeekShiftRunnable implements Runnable {
    public final CoachPlanFragment fragment;
    public final int offset;
    public final int kind;

    public WeekShiftRunnable(CoachPlanFragment fragment, int offset, int kind) {
        this.fragment = fragment;
        this.offset = offset;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!fragment.isReady() || fragment.submitting) return;
        if (offset == 0) {
            fragment.weekStart = null;
        } else {
            // For example, offset -1 with no week set gives the current week's start minus one
            // week.
            LocalDate shown = fragment.weekStart == null ? CoachPlanFragment.currentWeekStart() : fragment.weekStart;
            fragment.weekStart = shown.plusWeeks(offset);
        }
        fragment.sessionId = null;
        fragment.loadPlan();
    }
}
