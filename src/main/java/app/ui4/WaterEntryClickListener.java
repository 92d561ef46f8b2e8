/*
 * Handles a click by asking the owning CoachPlanFragment to show detail for the captured
 * PlanSession, but only while the fragment's requestSeq still equals the id captured at
 * construction. A click on a view built for an earlier request does nothing. Every kind value
 * takes the same path.
 */
package app.ui4;

import android.view.View;

import app.plan.PlanSession;

public final class WaterEntryClickListener implements View.OnClickListener {
   public final int kind;
   public final CoachPlanFragment owner;
   public final long expectedRequestId;
   public final PlanSession account;

   public WaterEntryClickListener(CoachPlanFragment owner, long expectedRequestId, PlanSession account, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.expectedRequestId = expectedRequestId;
      this.account = account;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0: {
         CoachPlanFragment fragment = this.owner;
         long currentSeq = fragment.requestSeq;
         if (this.expectedRequestId == currentSeq) {
            fragment.showSessionDetail(this.account);
         }
         return;
      }
      default: {
         CoachPlanFragment fragment = this.owner;
         long currentSeq = fragment.requestSeq;
         if (this.expectedRequestId == currentSeq) {
            fragment.showSessionDetail(this.account);
         }
         return;
      }
      }
   }
}
