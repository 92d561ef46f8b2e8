/*
 * Runs after service discovery to check a sensor's GATT layout and start its first read, for one
 * of two managers chosen by kind. Kind 0 expects the Cycling Power service with measurement,
 * feature and sensor-location characteristics. Any other kind expects the CSC service with
 * measurement and feature characteristics. If the status is not 0, or a part is missing or lacks
 * the needed property or descriptor, the manager reports an error with false. Otherwise the
 * characteristics are stored, a fresh per-session object is created and the feature characteristic
 * is read, with an error reported with true if the read cannot start.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.power.CpsSessionDraft;
import app.core.UnitValue;
import app.listener.Action;

import java.util.UUID;

public final class ReadFeatureTask implements Action {

    public final BluetoothGatt gatt;
    public final int state;
    public final Object owner;
    public final int kind;

    public ReadFeatureTask(BluetoothGatt bluetoothGatt, int state, Object owner, int kind) {
        this.kind = kind;
        this.gatt = bluetoothGatt;
        this.state = state;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        UnitValue result;
        switch (this.kind) {
            case 0:
                BluetoothGattService service = this.gatt.getService(CyclingPowerConnector.SERVICE_UUID);
                result = UnitValue.INSTANCE;
                BluetoothGattCharacteristic locationChar = null;
                // Each lookup is guarded separately, so a missing service leaves all three
                // characteristics null and falls into the error branch below.
                BluetoothGattCharacteristic measurementChar = service != null ? service.getCharacteristic(CyclingPowerConnector.measurementUuid) : null;
                BluetoothGattCharacteristic featureChar = service != null ? service.getCharacteristic(CyclingPowerConnector.featureUuid) : null;
                if (service != null) {
                    locationChar = service.getCharacteristic(CyclingPowerConnector.sensorLocationUuid);
                }
                // Measurement must notify (0x10) and have a CCCD; feature and location must be readable (0x02)
                if (this.state != 0 || measurementChar == null || featureChar == null || locationChar == null || (measurementChar.getProperties() & 16) == 0 || (featureChar.getProperties() & 2) == 0 || (locationChar.getProperties() & 2) == 0 || measurementChar.getDescriptor(CyclingPowerConnector.cccdUuid) == null) {
                    CyclingPowerConnector connector = (CyclingPowerConnector) this.owner;
                    connector.reportError("设备没有完整标准 CPS 服务/通知/Feature/位置", false);
                    break;
                } else {
                    CyclingPowerConnector connector = (CyclingPowerConnector) this.owner;
                    // The feature characteristic itself is not stored on the connector; only its
                    // read is started here.
                    connector.measurementChar = measurementChar;
                    connector.locationChar = locationChar;
                    connector.session = new CpsSessionDraft();
                    // readCharacteristic only queues the read; the feature value comes back later
                    // through the GATT read callback.
                    if (!this.gatt.readCharacteristic(featureChar)) {
                        connector.reportError("无法读取 CPS Feature", true);
                        break;
                    }
                }
                break;
            default:
                UUID uuid = CscSensorManager.cscService;
                BluetoothGattService cscGattService = this.gatt.getService(uuid);
                Integer wheelMm = null;
                BluetoothGattCharacteristic cscMeasurementChar =
                        cscGattService != null ? cscGattService.getCharacteristic(CscSensorManager.cscMeasurementUuid) : null;
                BluetoothGattCharacteristic cscFeatureChar =
                        cscGattService != null ? cscGattService.getCharacteristic(CscSensorManager.cscFeatureUuid) : null;
                result = UnitValue.INSTANCE;
                // Same checks as the power branch without the location characteristic: notify plus
                // a CCCD on measurement, and read on feature.
                if (this.state != 0 || cscMeasurementChar == null || cscFeatureChar == null || (cscMeasurementChar.getProperties() & 16) == 0 || (cscFeatureChar.getProperties() & 2) == 0 || cscMeasurementChar.getDescriptor(CscSensorManager.cccdUuid) == null) {
                    CscSensorManager manager = (CscSensorManager) this.owner;
                    manager.handleError("设备没有完整标准 CSC 服务/通知/Feature", false);
                    break;
                } else {
                    CscSensorManager manager = (CscSensorManager) this.owner;
                    manager.measurementCharacteristic = cscMeasurementChar;
                    String address = manager.address;
                    if (address != null) {
                        // The wheel circumference is kept per device under the key wheel_mm_
                        // followed by the address, and 0 comes back when nothing is stored.
                        int storedMm = manager.prefs.getInt("wheel_mm_" + address, 0);
                        // Only accept a stored wheel circumference within a plausible range
                        if (500 <= storedMm && storedMm < 4001) {
                            wheelMm = storedMm;
                        }
                    }
                    // wheelMm stays null when there is no address or the stored value lies outside
                    // 500 to 4000, for example the default 0 or 4001.
                    manager.speedState = new SampleWindow(wheelMm);
                    if (!this.gatt.readCharacteristic(cscFeatureChar)) {
                        manager.handleError("无法读取 CSC Feature", true);
                        break;
                    }
                }
        }
        return result;
    }
}
