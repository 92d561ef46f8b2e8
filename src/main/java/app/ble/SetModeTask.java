/*
 * Stores a requested mode as the heart-rate manager's pendingValue after checking that it is one
 * of 2, 3, 4, 5 or 7.
 */
package app.ble;

import kotlin.collections.ArraysKt;
import app.core.UnitValue;
import app.listener.Action;

import java.util.Set;

public final class SetModeTask implements Action {

    public final HeartRateBleManager owner;

    public final int mode;

    public SetModeTask(int mode, HeartRateBleManager owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        UnitValue result = UnitValue.INSTANCE;
        Set<Integer> set = ArraysKt.toSet(new Integer[]{2, 3, 4, 5, 7});
        int requested = mode;
        // Any other mode throws IllegalArgumentException and leaves pendingValue unchanged.
        if (!set.contains(requested)) {

            throw new IllegalArgumentException("Failed requirement.");
        }
        this.owner.pendingValue = requested;

        return result;
    }
}
