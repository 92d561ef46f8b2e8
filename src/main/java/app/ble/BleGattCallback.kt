/*
 * Receives Android GATT callbacks for one connection and moves each onto the manager's main-thread
 * runner as a task object. Each task is built from the event plus the generation, device, flags
 * and listener holders captured at construction. Connection-state, service-discovery and
 * descriptor-write events pass through dispatchDeviceGattGate, which wraps them in BleCallbackTask
 * with the manager, generation and gatt. Characteristic writes and notifications are posted
 * directly. The four ObjectRef listener holders are the same instances handed to each task, so the
 * tasks share whatever references they hold.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

class BleGattCallback(
    val manager: HeartRateBleManager,
    val generation: Long,
    val device: BluetoothDevice,
    val autoConnect: Boolean,
    val charListeners: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val descListeners: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val writeListeners: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val valueListeners: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val address: String,
) : BluetoothGattCallback() {
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // The descriptor-write result goes to CccdSubscribeTask with the char, desc and value
        // listener holders, and no work is done on the callback thread itself.
        dispatchDeviceGattGate(
            gatt,
            CccdSubscribeTask(
                descriptor,
                descListeners,
                charListeners,
                status,
                manager,
                device,
                generation,
                valueListeners,
            ),
        )
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        dispatchDeviceGattGate(
            gatt,
            GattConnectionAction(status, newState, manager, device, generation, gatt),
        )
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Unlike the other lifecycle events, a characteristic write skips dispatchDeviceGattGate
        // and its BleCallbackTask wrapper and posts ConnectionReadyTask straight to the
        // main-thread runner.
        manager.runOnMainThread(
            ConnectionReadyTask(valueListeners, status, this, gatt, manager, device, generation),
        )
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        dispatchDeviceGattGate(
            gatt,
            HeartRateSetup(
                manager,
                gatt,
                device,
                status,
                generation,
                autoConnect,
                charListeners,
                descListeners,
                writeListeners,
                valueListeners,
                address,
            ),
        )
    }

    /**
     * 新 API（API 33+）characteristic notification 回调。
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // The array is cloned before posting, so the queued task keeps its own copy whatever later
        // happens to the array that was passed in.
        val copy = value.clone()
        manager.runOnMainThread(
            CharacteristicNotifyAction(
                valueListeners,
                characteristic,
                charListeners,
                writeListeners,
                copy,
                this,
                gatt,
                manager,
                generation,
                0,
            ),
        )
    }

    /**
     * 旧 API callback：值从 characteristic 中读取并复制后分发。
     */
    @Deprecated("Use onCharacteristicChanged(gatt, characteristic, value)")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // This overload reads the value from the characteristic, which may be null, and clones it
        // for the same reason. The final argument 1 separates this path from the 0 used by the
        // newer overload.
        val copy = characteristic.value?.clone()
        manager.runOnMainThread(
            CharacteristicNotifyAction(
                valueListeners,
                characteristic,
                charListeners,
                writeListeners,
                copy,
                this,
                gatt,
                manager,
                generation,
                1,
            ),
        )
    }

    /**
     * 单一调度门卫：将单次 GATT 回调的工作包装为 [BleCallbackTask] 后交给 manager 执行。
     */
    fun dispatchDeviceGattGate(gatt: BluetoothGatt, block: () -> Any?) {
        manager.runOnMainThread(
            BleCallbackTask(manager, generation, gatt, block, 0),
        )
    }
}
