/*
 * Dispatches a plan dialog's button press by the type given at construction. Type 0 submits action
 * code 2 for the stored slot with no date and false as the flag. Any other type asks the fragment
 * to verify today's plan for that slot. The pressed button's index is not used.
 */
package app.ui4;

import android.content.DialogInterface;

import app.plan.PlanSlot;

public final class PlanDialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;

    public final CoachPlanFragment owner;
    public final PlanSlot slot;

    public PlanDialogClickListener(CoachPlanFragment owner, PlanSlot slot, int dialogType)
    {
        this.kind = dialogType;
        this.owner = owner;
        this.slot = slot;
    }

    @Override public final void onClick(DialogInterface dialog, int s)
    {
        switch (this.kind)
        {
            case 0:
                CoachPlanFragment owner1 = this.owner;
                PlanSlot execItemCtrl = this.slot;

                owner1.submitAction(execItemCtrl, 2, null, false);

                break;
            default:
                CoachPlanFragment owner2 = this.owner;
                PlanSlot u = this.slot;

                owner2.verifyTodayPlan(u);
        }
    }
}
