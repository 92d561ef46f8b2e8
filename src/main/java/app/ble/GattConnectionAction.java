/*
 * Handles a GATT connection-state change for the heart-rate manager. A successful connect
 * publishes progress and starts service discovery. An error status or a disconnect goes first to
 * the manager's authentication-failure check and then, if that returns false, to fail-and-retry.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import app.listener.Action;
import kotlin.Unit;

public final class GattConnectionAction implements Action {
    public final BluetoothDevice device;
    public final BluetoothGatt gatt;
    public final int status;
    public final int linkState;
    public final long time;
    public final HeartRateBleManager manager;

    public GattConnectionAction(int status, int linkState, HeartRateBleManager heartRateBleManager, BluetoothDevice bluetoothDevice, long time, BluetoothGatt bluetoothGatt) {
        this.status = status;
        this.linkState = linkState;
        this.manager = heartRateBleManager;
        this.device = bluetoothDevice;
        this.time = time;
        this.gatt = bluetoothGatt;
    }

    @Override
    public final Object invoke() {
        HeartRateBleManager heartRateBleManager = this.manager;
        int status = this.status;
        int linkState = this.linkState;
        // Status 0 with linkState 2 is a successful connect. Status 0 with any other non-zero
        // linkState is ignored, while a non-zero status or linkState 0 counts as a failure.
        if (status == 0 && linkState != 0) {
            if (linkState == 2) {
                heartRateBleManager.publishStatus(PairingState.GATT_CONNECTED, "蓝牙已连接 · 正在核对心率服务");
                // discoverServices returns false when the request cannot be started, and no
                // discovery callback follows, so the failure is raised here.
                if (!this.gatt.discoverServices()) {
                    heartRateBleManager.failAndRetry("无法发现心率服务", true, false);
                }
            }
        } else if (!heartRateBleManager.onAuthenticationFailure(this.device, this.time, status)) {
            heartRateBleManager.failAndRetry("心率设备已断开（stage=connection，gattStatus=" + status + "，linkState=" + linkState + "）", true, false);
        }
        return Unit.INSTANCE;
    }
}
