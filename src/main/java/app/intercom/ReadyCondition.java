/*
 * Supplies a yes-or-no check whose meaning depends on kind: kind 0 tests whether a pending
 * intercom request may still go ahead, and any other kind combines two other boolean checks.
 */
package app.intercom;

import android.os.SystemClock;

import com.example.relay_apk.intercom.IntercomActivity;

import app.map.PermissionStillValid;
import app.session.Account;
import app.ui4.ConditionCheck;

import java.util.function.BooleanSupplier;

public final class ReadyCondition implements BooleanSupplier {
    public final int kind;
    public final Object first;
    public final Object second;

    public ReadyCondition(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                IntercomCallback clickListener = (IntercomCallback) first;
                IntercomSession session = (IntercomSession) second;
                IntercomActivity activity = clickListener.activity;
                // Every condition must hold: activity resumed and connected, a current account,
                // the session still being the activity's own (compared by identity), a ready
                // pending request and a passing network check.
                if (activity.getResumed() && activity.getConnected()) {
                    Account account = activity.getAccount();
                    if (account != null
                            && account.isCurrent(activity.getSessionManager())
                            && session == clickListener.activity.getSession()) {
                        // elapsedRealtime is monotonic, so the deadline comparison is unaffected
                        // by wall-clock changes.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        PendingRequest request = session.floorGuard;
                        if (request.isReadyAt(elapsedRealtime) && session.networkCheck.getAsBoolean()) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                // True only when the first check fails and the second passes.
                return !((ConditionCheck) first).getAsBoolean() && ((PermissionStillValid) second).getAsBoolean();
        }
    }
}
