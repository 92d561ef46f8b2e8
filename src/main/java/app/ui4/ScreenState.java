package app.ui4;

import android.os.Handler;
import android.os.Looper;

import app.plan.PlanSession;
import app.plan.PlanSlot;

/**
 * One plan action the coach plan screen submits: the screen, the slot and session it was made
 * for, the action (1 accepts the plan) and whether the user confirmed it to start at once. Its
 * result or failure is posted to the main thread through host.
 */
public final class ScreenState {
    public final CoachPlanFragment fragment;
    public final PlanSlot slot;
    public final PlanSession session;
    public final int attempt;
    public final boolean userInitiated;
    public final Handler host = new Handler(Looper.getMainLooper());

    public ScreenState(CoachPlanFragment fragment, PlanSlot slot, PlanSession session, int action, boolean confirmed) {
        this.fragment = fragment;
        this.slot = slot;
        this.session = session;
        this.attempt = action;
        this.userInitiated = confirmed;
    }
}
