/*
 * Reports a growth failure. run() casts the owner callback's context to GrowthActivity and passes
 * it, with the stored time and Account, to GrowthActivity.showGrowthFailure. The kind-0 branch and
 * the path after the switch make the same call.
 */
package com.example.relay_apk.ui;

import app.plan.DispatchingCallback;
import app.session.Account;

public final class GrowthRunnable2 implements Runnable {
    public final int kind;

    public final DispatchingCallback owner;

    public final long time;

    public final Account date;

    public GrowthRunnable2(DispatchingCallback owner, long time, Account date, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.time = time;
        this.date = date;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                long time = this.time;
                Account date = this.date;
                // The cast needs owner.context to be a GrowthActivity; any other context throws
                // ClassCastException.
                GrowthActivity.showGrowthFailure((GrowthActivity) owner.context, time, date);
                return;
        }

        long time2 = this.time;
        Account date2 = this.date;
        GrowthActivity.showGrowthFailure((GrowthActivity) owner.context, time2, date2);
    }
}
