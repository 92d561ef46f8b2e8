/*
 * Keeps one BLE GATT connection to a fitness trainer and runs its reads, notification
 * subscriptions and control-point writes through opQueue, with at most one operation in flight in
 * currentOp. Each operation that starts gets an 8 s GattTask timeout, which checks operationId,
 * currentOp and opSequence; finishOperation and disconnect change those values, so the timeout
 * only acts on an operation still stuck. operationId serves as the connection generation:
 * disconnect increments it and resets all per-connection state, and isCurrent lets GATT callbacks
 * reject an old generation or a replaced BluetoothGatt. publishState replaces snapshot and posts
 * it to the RowerController behind host. Construction posts startTask, and close runs ControlTask
 * 2 on the main thread.
 */
package app.ble2

import app.ble.PowerCalculator
import app.ble.ScanCallbackAdapter
import app.compat.GattCompat
import app.intercom.CallbackDispatcher
import app.task.DeferredTask
import app.workout.RowerController
import com.example.relay_apk.ui.DispatchRunnable
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.UUID

class TrainerGattClient(
    ctx: Context,
    val host: CallbackDispatcher?,
    @JvmField val machineKind: Int,
) : AutoCloseable {

    /**
     * Application context, so the client does not keep a caller's Activity alive.
     */
    val context: Context = ctx.applicationContext
    var bluetoothGatt: BluetoothGatt? = null
    @JvmField var scanCallback: ScanCallbackAdapter? = null
    @JvmField var servicesReady = false
    @JvmField var subscribed = false
    /**
     * The operation now in flight; processQueue does nothing while it is set.
     */
    @JvmField var currentOp: GattOperation? = null
    /**
     * Incremented when an operation starts, when it finishes and on disconnect, so a timeout can
     * tell whether its operation instance is still the one running.
     */
    var opSequence = 0L
    @JvmField var controlPointReady = false
    @JvmField var subscriptionReady = false
    @JvmField val generationState = ControlSession().apply {
        generation = 0
        state = null
        controlGranted = false
        unknownOutcome = false
    }

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val opQueue = ArrayDeque<GattOperation>()
    val cccdByUuid = LinkedHashMap<UUID, Boolean>()
    /** Trainers found by the current scan, by address (at most 40). */
    @JvmField val operationMap = LinkedHashMap<String, ScannedDevice>()
    /**
     * Built with 2 for machineKind 2 and 1 otherwise; disconnect resets it.
     */
    val randomSource = FragmentedRecordDecoder(machineKind, if (machineKind != 2) 1 else 2)

    /**
     * State names set in this class are DISCONNECTED, SUBSCRIBED and whatever disconnect is given,
     * such as ERROR.
     */
    @JvmField var state = "DISCONNECTED"
    @JvmField var deviceAddress = ""
    @JvmField var deviceName = ""
    @JvmField var lastError: String? = ""
    @JvmField var lastStatus = ""
    @JvmField var scanGeneration = 0L
    @JvmField var machineInfo: PowerCalculator? = null
    @JvmField var sensorSource: MetricsSample? = null
    /**
     * Connection generation, incremented only by disconnect in this class and compared by timeouts
     * and isCurrent.
     */
    @JvmField var operationId = 0L

    @JvmField var targetPower: Double? = null
    @JvmField var targetCadence: Double? = null
    @JvmField var targetResistance: Double? = null
    @JvmField var pendingStepA: ResistanceRange? = null
    @JvmField var pendingStepB: ResistanceRange? = null
    @JvmField val startTask = DeferredTask(7, this)
    /**
     * Volatile so any thread reading snapshot sees the latest instance assigned by publishState.
     */
    @Volatile
    @JvmField var snapshot = DeviceSnapshot(this)

    init {
        mainHandler.post(startTask)
    }

    fun getBluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * On API 31 and higher, BLUETOOTH_CONNECT is always needed and BLUETOOTH_SCAN only when
     * scanning. Below API 31, only scanning needs ACCESS_FINE_LOCATION, and a request without scan
     * returns true.
     */
    fun hasPermissions(requireScan: Boolean): Boolean =
        if (Build.VERSION.SDK_INT >= 31) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED &&
                (!requireScan || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED)
        } else {
            !requireScan || context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        }

    fun setError(message: String?) {
        lastError = message
        publishState()
    }

    /**
     * A new snapshot is built on every call. When host is set, its target must be a
     * RowerController, and the snapshot is posted to that controller's handler with mode 2.
     */
    fun publishState() {
        snapshot = DeviceSnapshot(this)
        val dispatcher = host
        if (dispatcher != null) {
            val value = snapshot
            val controller = dispatcher.target as RowerController
            controller.mainHandler.post(
                DispatchRunnable(controller, value, dispatcher.payload as String?, dispatcher.timestamp, 2),
            )
        }
    }

    /** Queues work on the client's main thread. */
    fun post(action: () -> Unit) {
        mainHandler.post(action)
    }

    /** Searches for trainers (ControlTask's scan); results fill operationMap. */
    fun scan() {
        ControlTask(this, 6).run()
    }

    /**
     * Runs the runnable inline when already on the main looper; otherwise it is posted.
     */
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == mainHandler.looper) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * Returns without work when there is no connection, an operation is in flight, or the client
     * is closed. An empty queue marks the state SUBSCRIBED only when subscriptions are done and no
     * sensor sample has arrived yet.
     */
    fun processQueue() {
        if (bluetoothGatt == null || currentOp != null || closed) {
            return
        }

        val operation = opQueue.poll()
        currentOp = operation
        if (operation == null) {
            if (subscribed && sensorSource == null) state = "SUBSCRIBED"
            publishState()
            return
        }

        val characteristic = operation.characteristic
        val kind = operation.type
        // The generation and the new opSequence are captured for the timeout posted below.
        val currentGeneration = operationId
        opSequence += 1
        val currentOpSequence = opSequence

        // Type 0 reads, type 1 enables notifications by writing the descriptor, and any other type
        // writes the characteristic. sent is true only when the platform accepted the request.
        val sent = run requestTimeout@{
            try {
                if (kind == 0) {
                    return@requestTimeout bluetoothGatt!!.readCharacteristic(characteristic)
                }

                val value = operation.value
                if (kind == 1) {
                    val descriptor = operation.descriptor
                    // A subscription fails here if it has no descriptor or local notification
                    // cannot be enabled. A required subscription queued without a descriptor by
                    // enableNotifications therefore ends in disconnect.
                    val notified = descriptor != null &&
                        bluetoothGatt!!.setCharacteristicNotification(characteristic, true)
                    if (!notified) return@requestTimeout false
                    // API 33 and higher takes the value as an argument and returns a status code.
                    // Older APIs store the value on the object and return a boolean.
                    return@requestTimeout if (Build.VERSION.SDK_INT >= 33) {
                        bluetoothGatt!!.writeDescriptor(descriptor!!, value!!) ==
                            BluetoothStatusCodes.SUCCESS
                    } else {
                        descriptor!!.value = value
                        bluetoothGatt!!.writeDescriptor(descriptor)
                    }
                }

                if (Build.VERSION.SDK_INT >= 33) {
                    GattCompat.writeCharacteristic(bluetoothGatt!!, characteristic, value) ==
                        BluetoothStatusCodes.SUCCESS
                } else {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    characteristic.value = value
                    bluetoothGatt!!.writeCharacteristic(characteristic)
                }
            } catch (exception: RuntimeException) {
                false
            }
        }

        if (!sent) {
            // Control writes (type 2) and required operations tear the connection down. Optional
            // ones record an error and let the queue continue.
            if (operation.required || kind == 2) {
                disconnect(
                    "ERROR",
                    if (kind == 2) "control_write_not_started" else "required_subscription_not_started",
                )
            } else {
                lastError = "optional_gatt_operation_not_started_${characteristic.uuid}"
                finishOperation(operation)
            }
            return
        }

        // Drops the connection if the stack never reports this operation as finished.
        mainHandler.postDelayed(
            GattTask(this, currentGeneration, operation, currentOpSequence),
            8000L,
        )
    }

    /**
     * A late or duplicate completion for an operation that is no longer current is ignored.
     * Incrementing opSequence invalidates the pending timeout before the next operation starts.
     */
    fun finishOperation(operation: GattOperation) {
        if (currentOp !== operation) return
        currentOp = null
        opSequence += 1
        publishState()
        processQueue()
    }

    fun getServiceUuid(): UUID =
        if (machineKind == 2) FitnessMachineParser.serviceUuidD else FitnessMachineParser.serviceUuidC

    override fun close() {
        runOnMainThread(ControlTask(this, 2))
    }

    @JvmField var closed = false

    /**
     * operationId is incremented first, so callbacks and timeouts from the old connection become
     * stale. Queue, subscription, control and target state are all cleared before the new state is
     * published.
     */
    fun disconnect(newState: String, reason: String) {
        operationId += 1
        val gatt = bluetoothGatt
        bluetoothGatt = null
        opQueue.clear()
        currentOp = null
        opSequence += 1
        randomSource.reset()
        // The control session adopts the new generation and drops any granted control or unknown
        // outcome.
        generationState.generation = operationId
        generationState.state = null
        generationState.controlGranted = false
        generationState.unknownOutcome = false
        servicesReady = false
        subscribed = false
        controlPointReady = false
        subscriptionReady = false
        machineInfo = null
        pendingStepA = null
        pendingStepB = null
        sensorSource = null
        lastStatus = ""
        targetPower = null
        targetCadence = null
        targetResistance = null
        state = newState
        lastError = reason
        gatt?.let { value ->
            // Teardown is best effort; the stack may already have dropped the link.
            try {
                value.disconnect()
            } catch (exception: RuntimeException) {
            }
            try {
                value.close()
            } catch (exception: RuntimeException) {
            }
        }
        publishState()
    }

    /**
     * scanGeneration is incremented on every call, even when no scan callback is active.
     */
    fun stopScan3() {
        val callback = scanCallback
        scanCallback = null
        scanGeneration += 1
        if (callback == null) return

        try {
            val adapter = getBluetoothAdapter()
            if (adapter != null && adapter.bluetoothLeScanner != null) {
                adapter.bluetoothLeScanner.stopScan(callback)
            }
        } catch (exception: RuntimeException) {
        }
    }

    /**
     * Reads are queued as optional, so a read that fails to start only records lastError.
     */
    fun enqueueRead(characteristic: BluetoothGattCharacteristic) {
        opQueue.add(GattOperation(0, characteristic, null, null, false))
    }

    /**
     * Looks for the descriptor with serviceUuidI. If it is missing, a required subscription is
     * still queued with a null descriptor so that processQueue disconnects; an optional one is
     * skipped.
     */
    fun enableNotifications(
        characteristic: BluetoothGattCharacteristic,
        indicate: Boolean,
        required: Boolean,
    ) {
        val descriptor = characteristic.getDescriptor(FitnessMachineParser.serviceUuidI)
        if (descriptor == null) {
            if (required) {
                opQueue.add(GattOperation(1, characteristic, null, null, true))
            }
            return
        }

        // Indications and notifications use different standard CCCD values.
        val value = if (indicate) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        opQueue.add(GattOperation(1, characteristic, descriptor, value, required))
    }

    fun writeControlPoint(size: Int, bytes: ByteArray) {
        if (closed) return
        // The first byte is read unsigned; on machineKind 2, opcode 17 is refused.
        if (machineKind == 2 && bytes.isNotEmpty() && (bytes[0].toInt() and 255) == 17) {
            setError("rower_bike_simulation_forbidden")
            return
        }
        if (!servicesReady || !controlPointReady || !subscriptionReady || machineInfo == null) {
            setError("trainer_control_unavailable")
            return
        }
        // A nonzero size must have bit `size` set in machineInfo.lastEventTime. For example, size
        // 3 needs mask 8, so 0b0110 is rejected and 0b1000 passes.
        if (size != 0 && (machineInfo!!.lastEventTime and (1L shl size)) == 0L) {
            setError("target_not_supported")
            return
        }
        // Control writes never wait behind other queued operations; they are refused unless the
        // queue is idle.
        if (currentOp != null || opQueue.isNotEmpty()) {
            setError("gatt_operation_in_progress")
            return
        }

        val characteristic = bluetoothGatt?.getService(FitnessMachineParser.serviceUuidA)
            ?.getCharacteristic(FitnessMachineParser.serviceUuidG)
        if (characteristic == null) {
            setError("control_point_missing")
            return
        }

        try {
            // sendCommand may reject the command with an IllegalStateException, whose message
            // becomes lastError.
            generationState.sendCommand(operationId, SystemClock.elapsedRealtime(), bytes)
        } catch (exception: IllegalStateException) {
            setError(exception.message)
            return
        }

        // The bytes are cloned so later changes by the caller cannot alter the queued write.
        lastError = ""
        opQueue.add(
            GattOperation(
                2,
                characteristic,
                null,
                bytes.clone(),
                true,
            ),
        )
        publishState()
        processQueue()
    }

    companion object {
        /**
         * True only for a non-null characteristic whose properties bitmask includes the given
         * flag.
         */
        @JvmStatic
        fun hasProperty(characteristic: BluetoothGattCharacteristic?, property: Int): Boolean =
            characteristic != null && characteristic.properties and property != 0

        /**
         * A callback is current only while the client is open, the generation matches and the same
         * BluetoothGatt instance is still held.
         */
        @JvmStatic
        fun isCurrent(
            client: TrainerGattClient,
            gatt: BluetoothGatt,
            sequence: Long,
        ): Boolean =
            !client.closed && sequence == client.operationId && client.bluetoothGatt === gatt
    }
}
