/*
 * Routes a click on a water-log view to the owning WaterLogFragment, picking the fragment call
 * from the action code fixed at construction.
 */
package app.ui4;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final WaterLogFragment owner;
    public final int action;

    public ClickHandler(WaterLogFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        switch (action) {
            // Every action other than 0, 1 or 2 falls here and retries the pending save.
            default:
                owner.retryPendingSave();
                return;

            case 0:
                WaterLogFragment self = owner;
                // While requestPending is set the tap does nothing, so a tap during an outstanding
                // request starts no second load of today.
                if (!self.requestPending) {
                  self.loadToday(null);
                }

                return;

            case 1:
                owner.showAmountDialog(false);
                return;

            case 2:
                owner.showAmountDialog(true);
                return;
        }


    }

}
