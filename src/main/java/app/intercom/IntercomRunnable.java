/*
 * Runs delayed intercom checks: kind 0 leaves the screen when the signed-in account has changed,
 * and any other kind stops a floor request that is still outstanding.
 */
package app.intercom;

import app.session.Account;

import com.example.relay_apk.intercom.IntercomActivity;

/** IntercomActivity 的延时任务：0 为账号变更检查，其余为话权请求超时。 */
public final class IntercomRunnable implements Runnable {
    public final int kind;
    public final IntercomActivity activity;

    public IntercomRunnable(IntercomActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Account acc = activity.getAccount();
                // A null account is left alone. Only an account that is no longer current clears
                // the room and finishes the activity.
                if (acc != null && !acc.isCurrent(activity.getSessionManager())) {
                    activity.resetSession();
                    activity.setRouteDraft(null);
                    activity.setRoomId(null);
                    activity.finish();
                }
                return;
            }
            default: {
                if (activity.getSession() != null) {
                    boolean waiting;
                    PendingRequest guard = activity.getSession().floorGuard;
                    // pendingText is read under the guard's lock, the same lock the touch handler
                    // holds when it sets the value. A non-null value means a floor request is
                    // still outstanding.
                    synchronized (guard) { waiting = guard.pendingText != null; }
                    if (waiting) activity.stopWithStatus("话权请求超时，请松开后重试");
                }
                return;
            }
        }
    }
}
