/*
 * Action that resets part of a CSC sensor manager's state, with the part chosen by kind.
 */
package app.ble;

import app.listener.Action;
import kotlin.Unit;

public final class ResetAction implements Action {
    public final int kind;
    public final CscSensorManager owner;

    public ResetAction(CscSensorManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Kind 0 disconnects, zeroes the retry count, clears scan results and posts IDLE. Kind 1
        // drops both the status and data listeners, and any other kind drops only the status
        // listener. Every kind other than 0 then calls postPendingState.
        switch (this.kind) {
            case 0:
                CscSensorManager cscSensorManager = this.owner;
                cscSensorManager.disconnect();
                cscSensorManager.retryCount = 0;
                cscSensorManager.scanResults.clear();
                cscSensorManager.postStatus(CscConnectionState.IDLE, "未连接 · 训练时连接已选 CSC 设备");
                return Unit.INSTANCE;
            case 1:
                CscSensorManager cscSensorManager2 = this.owner;
                cscSensorManager2.listener = null;
                cscSensorManager2.dataListener = null;
                cscSensorManager2.postPendingState();
                return Unit.INSTANCE;
            default:
                CscSensorManager cscSensorManager3 = this.owner;
                cscSensorManager3.listener = null;
                cscSensorManager3.postPendingState();
                return Unit.INSTANCE;
        }
    }
}
