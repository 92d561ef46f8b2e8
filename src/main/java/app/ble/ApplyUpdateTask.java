/*
 * Applies a mode, a revolution count and an event time to the heart-rate manager when run as an
 * Action. This happens only once a pending value exists, the mode is 2, 3 or 5, and both numbers
 * are in range. It then stores all three on the manager and forwards them to the active ring
 * session, if there is one.
 */
package app.ble;

import kotlin.collections.ArraysKt;
import app.core.UnitValue;
import app.listener.Action;

public final class ApplyUpdateTask implements Action {

    public final long eventTime;
    public final long revolutions;
    public final int mode;

    public final HeartRateBleManager owner;

    public ApplyUpdateTask(HeartRateBleManager owner, int mode, long revolutions, long eventTime) {
        this.owner = owner;
        this.mode = mode;
        this.revolutions = revolutions;
        this.eventTime = eventTime;
    }

    @Override
    public final Object invoke() {
        UnitValue result = UnitValue.INSTANCE;
        HeartRateBleManager owner = this.owner;
        // The manager's pendingValue must already be non-null, and any mode outside 2, 3 and 5
        // makes the call a no-op.
        if (owner.pendingValue != null && ArraysKt.toSet(new Integer[]{2, 3, 5}).contains(mode)) {
            long revs = this.revolutions;
            // Both values must fit in an unsigned 31-bit range
            if (0 <= revs && revs < 0x80000000L) {
                long time = this.eventTime;
                if (0 <= time && time < 0x80000000L) {
                    // The manager's fields change only when both range checks pass, so a rejected
                    // update leaves both the manager and the session as they were.
                    owner.sportState = mode;
                    owner.lastSeenTime = revs;
                    owner.lastStartTime = time;
                    RingSession ringSession = owner.activeSession;
                    if (ringSession != null) {
                        ringSession.updateSport(mode, revs, time);
                    }
                }
            }
        }
        return result;
    }
}
