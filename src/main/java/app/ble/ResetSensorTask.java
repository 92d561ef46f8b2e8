/*
 * Restarts heart-rate device selection. If refreshSelection fails, it only publishes an idle
 * status. Otherwise it clears the current address and bond state, sets the scan flags, records
 * from reconnect whether the pick is manual, and starts a new scan.
 */
package app.ble;

import app.core.UnitValue;
import app.listener.Action;

public final class ResetSensorTask implements Action {

    public final HeartRateBleManager owner;

    public final boolean reconnect;

    public ResetSensorTask(HeartRateBleManager owner, boolean reconnect) {
        this.owner = owner;
        this.reconnect = reconnect;
    }

    @Override
    public final Object invoke() {

        UnitValue result = UnitValue.INSTANCE;
        HeartRateBleManager owner = this.owner;
        if (!owner.refreshSelection()) {
            owner.publishStatus(PairingState.IDLE, "心率设备已移除 " +
                    "·" + " 请主动重新搜索选择");
        } else {
            owner.deviceAddress = null;
            owner.persistOnConnect = true;
            owner.longScanMode = false;
            owner.broadcastMode = true;
            owner.manualPick = reconnect;
            owner.reconnectAttempts = 0;
            // Retry count, bond machine and pending address are reset before scanning, so nothing
            // from the previous pairing attempt carries into the new scan.
            owner.bondStateMachine.reset();
            owner.pendingAddress = null;
            owner.startScan2();
        }
        return result;
    }
}
