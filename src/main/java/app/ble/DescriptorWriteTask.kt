/*
 * Handles descriptor-write results and a live heart-rate status update behind one Action, with
 * kind choosing the case. Kinds 0 and 1 confirm notification subscription for
 * CyclingPowerConnector and CscSensorManager. A non-zero status becomes an error that includes the
 * status. Status 0 sets the receiving flag, posts a SUBSCRIBED state and schedules a timeout task
 * on timeoutHandler one second later, carrying the connection timestamp. Any other kind shows a
 * bpm reading through BleScanManager.updateStatus.
 */
package app.ble

import app.listener.Action

/**
 * Target and device are typed Any because their real type depends on kind. Value is a GATT status
 * for kinds 0 and 1 but a bpm value for other kinds.
 */
internal class DescriptorWriteTask(
    private val target:Any,
    private val value:Int,
    private val device:Any,
    private val timestamp:Long,
    private val kind:Int
) : Action {
    /**
     * Builds the heart-rate variant with kind 2, reordering the arguments into the primary
     * constructor's order.
     */
    constructor(target:BleScanManager,timestamp:Long,device:String,value:Int) : this(target,value,device,timestamp,2)

    override fun invoke(): Unit {
        when (this.kind) {
            0 -> {
                val descriptor = this.target as android.bluetooth.BluetoothGattDescriptor
                // Writes to any other descriptor, or to a CCCD on another characteristic, are
                // ignored.
                if (descriptor.uuid != CyclingPowerConnector.cccdUuid || descriptor.characteristic.uuid != CyclingPowerConnector.measurementUuid) {
                    return
                }
                val connector = this.device as CyclingPowerConnector
                if (this.value != 0) {
                    connector.reportError("CPS 订阅失败（${this.value}）", true)
                    return
                }
                connector.listening = true
                connector.emitState(
                    ConnectionState.SUBSCRIBED,
                    "已订阅 CPS · 等待真实功率包"
                )
                connector.timeoutHandler.postDelayed(
                    CpsTimeoutTask(connector, this.timestamp, 0),
                    1000L
                )
                return
            }

            1 -> {
                val descriptor = this.target as android.bluetooth.BluetoothGattDescriptor
                if (descriptor.uuid != CscSensorManager.cccdUuid || descriptor.characteristic.uuid != CscSensorManager.cscMeasurementUuid) {
                    return
                }
                val sensor = this.device as CscSensorManager
                if (this.value != 0) {
                    sensor.handleError("CSC 通知订阅失败（${this.value}）", true)
                    return
                }
                sensor.receiving = true
                sensor.postStatus(
                    CscConnectionState.SUBSCRIBED,
                    "已订阅 CSC · 等待有效转数包"
                )
                sensor.timeoutHandler
                    .postDelayed(WatchdogTask2(sensor, this.timestamp, 0), 1000L)
                return
            }

            else -> {
                val target = this.target as BleScanManager
                val value = this.value
                val s = "实时心率 $value bpm"
                target.updateStatus(this.timestamp, this.device as String, "LIVE", s)
                return
            }
        }
    }
}
