/*
 * Routes a dialog button press to one of three fragments, chosen by mode, casting owner and
 * payload to the types that mode expects, so the constructor arguments must match the mode. Mode 0
 * hands a coach proposal to the chat fragment while its request is current, and mode 1 signs out
 * through the profile fragment with the stored string and id. Any other mode compares id with the
 * coach plan fragment's requestSeq to tell whether the plan shown in the dialog is still the one
 * loaded.
 */
package app.ui4;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import app.plan.CoachProposal;
import app.plan.PlanSession;
import app.plan.PlanSlot;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final long id;

    public final androidx.fragment.app.u_2 owner;

    public final Object payload;
    public DialogClickListener(androidx.fragment.app.u_2 owner, long id, Object payload, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.id = id;
        this.payload = payload;
    }

    /**
     * Fixes mode to 1, so objects built with this constructor always take the sign-out path.
     */
    public DialogClickListener(ProfileFragment owner, String payload, long id)
    {
        mode = 1;
        this.owner = owner;
        this.payload = payload;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface di, int i)
    {
        switch (mode)
        {
            default:
            {
                CoachPlanFragment owner = (CoachPlanFragment)this.owner;
                // Both checks must pass and the payload must match the current session in detail;
                // if any fails, control drops to the reload and banner below.
                if (owner.canUseCurrentPlan() && id == owner.requestSeq)
                {
                    PlanSession currentSession = owner.currentSession;
                    PlanSession payload =
                    (PlanSession)this.payload;
                    if (PlanSlot.sameDetail(payload, currentSession))
                    {
                        // Asks the view's parents to scroll so that its whole bounds, from (0,0)
                        // to its width and height, are visible.
                        View view = owner.rootView.findViewById(2131232260);
                        int width =  view.getWidth();
                        view.requestRectangleOnScreen(new Rect(0, 0, width, view.getHeight()), false);
                        // The pre-workout dialog opens only for a session whose status is planned
                        // and that has no adjustment recorded.
                        if ("planned".equals(payload.status) && owner.adjustmentFor(payload) == null)
                        {
                            owner.showPreWorkoutDialog();
                        }
                        return;
                    }
                }
                // the plan changed while the dialog was open
                owner.loadPlan();
                owner.setBannerMessage("\u8bfe\u7a0b\u5df2\u53d8\u5316\uff0c\u8bf7\u6309\u8054\u7f51\u66f4\u65b0\u7684\u5185\u5bb9\u91cd\u65b0\u590d\u6838", true);
                return;
            }

            case 0:
            {
                CoachChatFragment owner_ = (CoachChatFragment)this.owner;
                long id_ = id;
                if (owner_.isCurrentRequest(id_))
                {
                    owner_.handleAction((CoachProposal)this.payload, id_);
                    return;
                }
                // A stale request leaves the switch without doing anything.
                break;
            }

            case 1:
            {
                ProfileFragment host_ = (ProfileFragment)this.owner;
                host_.signOut(id, (String)this.payload);
                return;
            }
        }
    }

}
