package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import app.listener.Action
import kotlin.jvm.internal.Ref

/**
 * Continues with the session bound to [gatt].
 *
 * If the session has already started, the status goes to [RingSession.setMode].
 * Otherwise a [PlanActionRequest] is enqueued on [queue].
 */
internal class ConnectionReadyTask(
    private val connRef: Ref.ObjectRef<Any?>,
    private val gattStatus: Int,
    private val queue: BleGattCallback,
    private val gatt: BluetoothGatt,
    private val manager: HeartRateBleManager,
    private val device: BluetoothDevice,
    private val timestamp: Long,
) : Action {

    override fun invoke() {
        // The task stops without a session or with one bound to another gatt, so callbacks from an
        // old connection have no effect.
        val session = connRef.element as RingSession? ?: return
        if (!session.matchesGatt(gatt)) return
        // An unstarted session does not receive the status. Instead a PlanActionRequest is queued.
        if (session.started) {
            session.onCharacteristicWrite(gattStatus)
        } else {
            queue.dispatchDeviceGattGate(gatt, SensorAction(manager, device, timestamp, gattStatus, session))
        }
    }
}
