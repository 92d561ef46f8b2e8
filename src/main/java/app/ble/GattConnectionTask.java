/*
 * Handles a GATT connection-state change for one of two sensor managers, chosen by kind: kind 0
 * casts owner to CyclingPowerConnector, and any other kind casts it to CscSensorManager. Both
 * branches follow the same path. A failed status or a disconnected state reports an error. A
 * connected state publishes GATT_CONNECTED and starts service discovery, reporting an error if
 * discovery cannot be started. Any other state leaves the manager untouched.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

import app.core.UnitValue;
import app.listener.Action;

import java.util.UUID;

public final class GattConnectionTask implements Action {

    public final BluetoothGatt gatt;
    public final int newState;
    public final int status;
    public final Object owner;
    public final int kind;

    public GattConnectionTask(int status, int newState, Object owner, BluetoothGatt gatt, int kind) {
        this.kind = kind;
        this.status = status;
        this.newState = newState;
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public final Object invoke() {
        UnitValue result;
        UnitValue unit = UnitValue.INSTANCE;
        BluetoothGatt bluetoothGatt = this.gatt;
        int state = this.newState;
        Object obj = this.owner;
        int gattStatus = this.status;
        switch (this.kind) {
            case 0:
                CyclingPowerConnector cyclingPowerConnector =
                        (CyclingPowerConnector) obj;
                // Status 0 is BluetoothGatt.GATT_SUCCESS and state 0 is STATE_DISCONNECTED, so any
                // failure code wins even when the new state reads connected.
                if (gattStatus != 0 || state == 0) {
                    UUID uuid = CyclingPowerConnector.SERVICE_UUID;
                    cyclingPowerConnector.reportError(
                            "功率计已断开", true);
                } else if (state == 2) {
                    ConnectionState connectedState =
                            ConnectionState.GATT_CONNECTED;
                    UUID uuid = CyclingPowerConnector.SERVICE_UUID;
                    cyclingPowerConnector.emitState(connectedState,
                            "GATT 已连接 " + "·" + " 正在发现 CPS 服务");
                    // discoverServices only queues the request; false means it could not be
                    // started, and the discovered services arrive later through the GATT callback.
                    if (!bluetoothGatt.discoverServices()) {
                        cyclingPowerConnector.reportError("无法发现 CPS 服务", true);
                    }
                }
                result = unit;
                break;
            default:
                CscSensorManager cscSensorManager =
                        (CscSensorManager) obj;
                // Same handling as the power branch, using CscSensorManager's error and status
                // methods instead.
                if (gattStatus != 0 || state == 0) {
                    UUID uuid = CscSensorManager.cscService;
                    cscSensorManager.handleError("骑行传感器已断开", true);
                } else if (state == 2) {
                    CscConnectionState cscConnectedState =
                            CscConnectionState.GATT_CONNECTED;
                    UUID uuid = CscSensorManager.cscService;
                    cscSensorManager.postStatus(cscConnectedState,
                            "GATT 已连接 " + "·" + " 正在发现 CSC 服务");
                    if (!bluetoothGatt.discoverServices()) {
                        cscSensorManager.handleError("无法发现 CSC 服务", true);
                    }
                }
                result = unit;
                break;
        }
        return result;
    }
}
