/*
 * For kinds 0 to 3, each single result becomes a BleCallbackTask and each failure becomes a
 * ScanErrorTask. The remaining kind hands the raw result or error code, together with this
 * adapter, to DispatchTask or StatusUpdateTask. Batches are split into per-result posts only for
 * kinds 0, 3 and 4; other kinds leave batches to the base ScanCallback.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.ble2.StatusUpdateTask;
import app.ble2.TrainerGattClient;

import java.util.List;

/**
 * One scan callback shared by five owners, chosen by kind: 0 HeartRateBleManager, 1 CyclingPowerConnector, 2
 * CscSensorManager, 3 BleScanManager, any other TrainerGattClient. Results are re-posted to the owner's
 * main thread with the scan token, so results from an old scan can be told apart there.
 */
public final class ScanCallbackAdapter extends ScanCallback {
    public final int kind;
    public final Object target;
    public final long scanToken;

    /**
     * The token is fixed for each adapter, so a new scan needs a new adapter to carry a new token.
     */
    public ScanCallbackAdapter(Object target, long scanToken, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.scanToken = scanToken;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Kinds 0 to 3 drop null results and results without a device before posting, passing task
        // codes 1, 3, 5 and 6 respectively.
        switch (kind) {
            case 0:
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        ((HeartRateBleManager) target).runOnMainThread(new BleCallbackTask((HeartRateBleManager) target, scanToken, device, result, 1));
                    }
                }
                break;
            case 1:
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        ((CyclingPowerConnector) target).runOnMain(new BleCallbackTask((CyclingPowerConnector) target, scanToken, device, result, 3));
                    }
                }
                break;
            case 2:
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        ((CscSensorManager) target).runOnMainThread(new BleCallbackTask((CscSensorManager) target, scanToken, device, result, 5));
                    }
                }
                break;
            case 3:
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        ((BleScanManager) target).runOnMain(new BleCallbackTask((BleScanManager) target, scanToken, device, result, 6));
                    }
                }
                break;
            default:
                // The result is passed on without a null check, together with this adapter.
                TrainerGattClient client = (TrainerGattClient) target;
                client.runOnMainThread(new DispatchTask(this, scanToken, result, 1));
                break;
        }
    }

    @Override
    public void onBatchScanResults(List results) {
        // Each batch entry is posted exactly as a single result would be, so owners see no
        // difference between batched and single delivery.
        switch (kind) {
            case 0:
                if (results != null) {
                    // Null entries and entries without a device are skipped rather than ending the
                    // loop.
                    for (ScanResult item : (List<ScanResult>) results) {
                        if (item != null) {
                            BluetoothDevice device = item.getDevice();
                            if (device == null) continue;
                            ((HeartRateBleManager) target).runOnMainThread(new BleCallbackTask((HeartRateBleManager) target, scanToken, device, item, 1));
                        }
                    }
                    break;
                }
                break;
            case 3:
                if (results != null) {
                    for (ScanResult item : (List<ScanResult>) results) {
                        if (item != null) {
                            BluetoothDevice device = item.getDevice();
                            if (device == null) continue;
                            ((BleScanManager) target).runOnMain(new BleCallbackTask((BleScanManager) target, scanToken, device, item, 6));
                        }
                    }
                    break;
                }
                break;
            case 4:
                // Kind 4 reuses onScanResult with callback type 0, so each entry reaches that
                // method's default branch; the list itself is not null-checked.
                for (ScanResult item : (List<ScanResult>) results) {
                    onScanResult(0, item);
                }
                break;
            // Kinds 1 and 2, and any kind above 4, leave batches to the base ScanCallback.
            default:
                super.onBatchScanResults(results);
                break;
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // ScanErrorTask kinds 0 to 3 mirror this adapter's kinds; ScanErrorTask handles 3 in its
        // default branch.
        switch (kind) {
            case 0:
                ((HeartRateBleManager) target).runOnMainThread(new ScanErrorTask((HeartRateBleManager) target, scanToken, errorCode, 0));
                break;
            case 1:
                ((CyclingPowerConnector) target).runOnMain(new ScanErrorTask((CyclingPowerConnector) target, scanToken, errorCode, 1));
                break;
            case 2:
                ((CscSensorManager) target).runOnMainThread(new ScanErrorTask((CscSensorManager) target, scanToken, errorCode, 2));
                break;
            case 3:
                ((BleScanManager) target).runOnMain(new ScanErrorTask((BleScanManager) target, scanToken, errorCode, 3));
                break;
            // The remaining kind reports the failure through StatusUpdateTask with this adapter
            // instead of its owner.
            default:
                ((TrainerGattClient) target).runOnMainThread(new StatusUpdateTask(this, scanToken, errorCode, 0));
                break;
        }
    }
}
