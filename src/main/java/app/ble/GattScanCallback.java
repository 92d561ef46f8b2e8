/*
 * Connects to the first scan result that has a device. Scanning stops, any earlier GATT client on
 * the manager is closed, and a direct, non-auto connection is opened with the manager's callback.
 * A failed scan only clears the scanning flag.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class GattScanCallback extends ScanCallback {
    public final BleConnectionManager manager;

    public GattScanCallback(BleConnectionManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null) return;
        var device = result.getDevice();
        if (device == null) return;

        device.getAddress();
        var mgr = manager;
        mgr.stopScan();
        if (mgr.gatt != null) mgr.gatt.close();
        mgr.gatt = device.connectGatt(mgr.service, false, mgr.gattCallback);
    }

    @Override
    public void onScanFailed(int errorCode) {
        manager.scanning = false;
    }
}
