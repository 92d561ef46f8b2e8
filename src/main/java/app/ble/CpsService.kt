/*
 * Manages one BLE cycling power sensor: it scans, connects, reads the feature and sensor-location
 * characteristics, subscribes to measurement notifications and turns packets into power snapshots.
 * Setup is a chain: after connect, handleCharacteristicRead turns a feature read into a location
 * read and a location read into a notification subscription. After that, handleMeasurement parses
 * each packet against the stored feature bits. Every scan, connect and retry advances a
 * PendingGuard and passes its value to the callback and timeout objects. disconnect bumps the
 * guard and clears all per-connection fields.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.power.CpsSessionDraft
import app.workout.RunSampleListener as CpsRecordingBinding
import com.example.relay_apk.run.RunRecordingService
import java.util.UUID

class CyclingPowerConnector(context: Context) {

    companion object {
        @JvmField val SERVICE_UUID: UUID = DeviceProfile.CYCLING_POWER_SERVICE
        @JvmField val measurementUuid: UUID = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb")
        @JvmField val featureUuid: UUID = UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb")
        @JvmField val sensorLocationUuid: UUID = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb")
        @JvmField val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    var listener: StatusListener? = null
    @JvmField var dataListener: CpsListener? = null
    internal var recordingBinding: CpsRecordingBinding? = null

    val appContext: Context = context.applicationContext
    val prefs = appContext.getSharedPreferences("sport_master_cps", Context.MODE_PRIVATE)

    /**
     * Holds the scan, connect and retry timeout tasks; disconnect removes everything posted here,
     * while mainHandler is left untouched.
     */
    @JvmField val timeoutHandler = Handler(Looper.getMainLooper())
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * startScan, connect and reportError each call advance(); disconnect sets active to false and
     * increments counter.
     */
    @JvmField val connectionToken = PendingGuard()
    @JvmField val discoveredDevices = LinkedHashMap<String, Pair<BluetoothDevice, Candidate>>()
    @JvmField var scanner: BluetoothLeScanner? = null
    @JvmField var scanCallback: ScanCallbackAdapter? = null
    var gatt: BluetoothGatt? = null
    @JvmField var measurementChar: BluetoothGattCharacteristic? = null
    @JvmField var locationChar: BluetoothGattCharacteristic? = null
    @JvmField var session: CpsSessionDraft? = null
    @JvmField var address: String? = null
    var deviceName = ""
    var saveOnLive = true
    var retryCount = 0
    @JvmField var listening = false
    @JvmField var lastDataTime = 0L
    /**
     * lastPayload and lastPayloadAt back the duplicate-packet filter in handleMeasurement, and
     * disconnect resets both.
     */
    var lastPayload: ByteArray? = null
    var lastPayloadAt = 0L
    var liveRecordingActive = false

    /**
     * A packet is ignored until listening is set, and also whenever session is null. A session
     * without draftFeature yields FEATURE_MISMATCH and emits nothing. Only a parsed measurement
     * updates lastDataTime, marks recording active, sends a LIVE status chosen by scope and passes
     * the snapshot to dataListener.
     */
    fun handleMeasurement(packet: ByteArray?) {
        if (!listening) return
        val now = SystemClock.elapsedRealtime()
        // Drop an identical packet repeated within 100 ms.
        if (packet != null && lastPayload?.contentEquals(packet) == true && now - lastPayloadAt in 0..100) return
        // The payload is cloned so that a later change to the caller's buffer cannot make the next
        // comparison falsely match. A negative time difference never counts as a repeat.
        lastPayload = packet?.clone()
        lastPayloadAt = now
        val active = session
        if (active != null) {
            require(now >= 0L)
            val feature = active.draftFeature
            val result: CpsParseResult
            if (feature == null) {
                result = CpsParseResult(null, CpsParseIssue.FEATURE_MISMATCH, packet?.size ?: 0)
            } else {
                result = parseMeasurement(packet, feature)
                val parsed = result.measurement
                if (parsed != null) {
                    val stagedAt = active.stagedAt
                    // The staged measurement is only replaced by a sample at least as recent as
                    // the one already staged.
                    if (stagedAt == null || now >= stagedAt) {
                        active.stagedMeasurement = parsed
                        active.stagedAt = now
                    }
                }
            }
            if (result.measurement != null) {
                lastDataTime = now
                val current = session
                if (current != null) {
                    val windowSnapshot = current.snapshot(now)
                    // Recording is marked active before saveSelection, because saveSelection
                    // refuses to write while liveRecordingActive is false.
                    setRecordingActive(true)
                    val status = when (windowSnapshot.scope) {
                        PowerScope.TOTAL -> "实时功率 · $deviceName"
                        PowerScope.PARTIAL_DISTRIBUTED -> "实时单侧功率 · 待合并另一侧"
                        else -> "实时功率 · 总功率范围待确认"
                    }
                    emitState(ConnectionState.LIVE, status)
                    if (saveOnLive) {
                        saveSelection()
                    }
                    dataListener?.onMeasurement(windowSnapshot)
                }
            }
        }
    }

    /**
     * Checks run in this order: empty packet, packet shorter than the 4-byte flags-plus-power
     * header, a flag whose required feature bit is absent, the offset-compensation check, and then
     * the optional-field walk. Example: flag bit 2 needs feature bit 1 according to the table, so
     * with feature bits 0 the result is FEATURE_MISMATCH.
     */
    private fun parseMeasurement(packet: ByteArray?, feature: CpsFeature): CpsParseResult {
        if (packet == null || packet.isEmpty()) {
            return CpsParseResult(null, CpsParseIssue.EMPTY, packet?.size ?: 0)
        }
        if (packet.size < 4) {
            return CpsParseResult(null, CpsParseIssue.TRUNCATED, packet.size)
        }
        // Flags are little-endian: bytes 0x05, 0x00 give 0x0005, which means flag bits 0 and 2 are
        // set.
        val flags = (packet[0].toInt() and 0xFF) or ((packet[1].toInt() and 0xFF) shl 8)
        // Feature bit that each of the 13 measurement flags depends on.
        val requiredFeatureBits = intArrayOf(0, 0, 1, 1, 2, 3, 4, 4, 5, 6, 6, 7, 8)
        val bits = feature.bits
        for (index in 0 until 13) {
            if ((flags and (1 shl index)) != 0 && (bits and (1L shl requiredFeatureBits[index])) == 0L) {
                return CpsParseResult(null, CpsParseIssue.FEATURE_MISMATCH, packet.size)
            }
        }
        // Flags 0x40 / 0x80 must agree with feature bit 16.
        val offsetCompensation = (bits and 0x10000L) != 0L
        if (((flags and 0x40) != 0 && offsetCompensation) || ((flags and 0x80) != 0 && !offsetCompensation)) {
            return CpsParseResult(null, CpsParseIssue.FEATURE_MISMATCH, packet.size)
        }
        var offset = 4
        var partial = false
        // Field sizes come from SensorUtil.LENGTHS, and a size of zero adds nothing. If the packet
        // ends exactly where the next sized field would start, the rest are treated as omitted and
        // the result is PARTIAL_OPTIONAL. If it ends inside a field, the result is TRUNCATED.
        for (index in 0 until 13) {
            if ((flags and (1 shl index)) != 0) {
                val size = SensorUtil.LENGTHS[index]
                if (size != 0) {
                    if (packet.size == offset) {
                        partial = true
                        break
                    }
                    offset += size
                    if (packet.size < offset) {
                        return CpsParseResult(null, CpsParseIssue.TRUNCATED, packet.size)
                    }
                }
            }
        }
        // Power is a signed 16-bit little-endian value: bytes 0xC8, 0x00 give 200, and bytes 0xFF,
        // 0xFF give -1.
        val power = ((packet[2].toInt() and 0xFF) or ((packet[3].toInt() and 0xFF) shl 8)).toShort()
        // Feature bits 20-21 pick the scope: 1 gives TOTAL, 2 gives partial, and 0 falls through
        // to UNKNOWN_LEGACY. handleCharacteristicRead never stores a feature whose value here is
        // 3.
        val mode = when (((bits shr 20) and 3L).toInt()) {
            1 -> PowerScope.TOTAL
            2 -> PowerScope.PARTIAL_DISTRIBUTED
            else -> PowerScope.UNKNOWN_LEGACY
        }
        return CpsParseResult(
            CpsMeasurement(flags, power.toInt(), mode, packet.size),
            if (partial) CpsParseIssue.PARTIAL_OPTIONAL else null,
            packet.size,
        )
    }

    /**
     * An invalid value or a missing characteristic reports an error without retry. A GATT request
     * call that returns failure reports an error with retry.
     */
    fun handleCharacteristicRead(gatt: BluetoothGatt, uuid: UUID, value: ByteArray?, status: Int) {
        if (uuid == featureUuid) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val active = session
                if (active != null) {
                    val feature = if (value != null && value.size >= 4) {
                        // Feature bytes are little-endian: 0x00, 0x00, 0x10, 0x00 give 0x100000,
                        // so bits 20-21 equal 1 and the feature is kept; a value of 0x300000 is
                        // discarded.
                        val bits = (0..3).fold(0L) { acc, index -> acc or ((value[index].toLong() and 0xFFL) shl (index * 8)) }
                        CpsFeature(bits).takeIf { ((bits shr 20) and 0x3L) != 0x3L }
                    } else null
                    if (feature != null) {
                        active.draftFeature = feature
                        // A new feature clears any measurement staged under the previous one.
                        active.stagedMeasurement = null
                        active.stagedAt = null
                        emitState(ConnectionState.FEATURE_READ, "CPS Feature 已验证 · 正在读取传感器位置")
                        val location = locationChar
                        if (location == null) {
                            reportError("功率计位置特征丢失", false)
                            return
                        }
                        if (!gatt.readCharacteristic(location)) reportError("无法读取功率计位置", true)
                        return
                    }
                }
            }
            // This is reached on a failed read, when there is no session, or when the feature
            // value is short or discarded.
            reportError("CPS Feature 无效", false)
        } else if (uuid == sensorLocationUuid) {
            // The location value must be exactly one byte long; its content is not inspected.
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.size == 1) {
                emitState(ConnectionState.LOCATION_READ, "功率计位置已读 · 正在订阅通知")
                val measurement = measurementChar
                if (measurement == null) {
                    reportError("功率特征丢失", false)
                } else {
                    val notifyConfig = measurement.getDescriptor(cccdUuid)
                    if (notifyConfig == null) reportError("功率 CCCD 丢失", false)
                    else if (!gatt.setCharacteristicNotification(measurement, true)) reportError("无法启用功率通知", true)
                    else {
                        // From API 33, writeDescriptor takes the value and returns a status code.
                        // Earlier versions set the descriptor value first and return a boolean.
                        val wrote = if (Build.VERSION.SDK_INT >= 33) {
                            gatt.writeDescriptor(notifyConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            notifyConfig.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            @Suppress("DEPRECATION")
                            gatt.writeDescriptor(notifyConfig)
                        }
                        if (!wrote) reportError("无法订阅功率数据", true)
                    }
                }
            } else {
                reportError("功率计位置数据无效", false)
            }
        }
    }

    /**
     * The token is invalidated and timeouts and the scan are stopped first. gatt and the
     * characteristic are copied to locals before their fields are nulled, and only then are
     * notifications disabled, the link dropped and the GATT closed. Each teardown call sits in
     * runCatching, so one failure does not skip the rest.
     */
    fun disconnect() {
        connectionToken.active = false
        connectionToken.counter += 1L
        timeoutHandler.removeCallbacksAndMessages(null)
        scanCallback?.let { runCatching { scanner?.stopScan(it) } }
        scanCallback = null
        scanner = null
        val activeGatt = gatt
        val activeChar = measurementChar
        gatt = null
        measurementChar = null
        locationChar = null
        session = null
        listening = false
        lastDataTime = 0L
        lastPayload = null
        lastPayloadAt = 0L
        setRecordingActive(false)
        activeChar?.let { runCatching { activeGatt?.setCharacteristicNotification(it, false) } }
        activeGatt?.let { runCatching { it.disconnect() } }
        activeGatt?.let { runCatching { it.close() } }
    }

    /**
     * connectGatt is called with autoConnect false over the LE transport. An exception here
     * reports an error without retry; otherwise a 15-second timeout task for this attempt is
     * posted.
     */
    fun connect(device: BluetoothDevice) {
        disconnect()
        val attempt = connectionToken.advance()
        emitState(ConnectionState.CONNECTING, "连接 $deviceName · 核验 CPS 服务")
        gatt = try {
            device.connectGatt(appContext, false, GattCallback2(this, attempt), BluetoothDevice.TRANSPORT_LE)
        } catch (exception: Exception) {
            reportError("无法连接功率计", false)
            return
        }
        timeoutHandler.postDelayed(CpsTimeoutTask(this, attempt, 2), 15_000)
    }

    /**
     * Always disconnects and emits ERROR. Only a retryable error with a known address schedules
     * another attempt: retryCount 0 becomes 1 with a 1000 ms delay, 1 becomes 2 with 3000 ms, and
     * at 2 nothing more is scheduled.
     */
    fun reportError(message: String, retry: Boolean) {
        disconnect()
        emitState(ConnectionState.ERROR, message)
        if (retry && address != null) {
            val count = retryCount
            if (count < 2) {
                val next = count + 1
                retryCount = next
                val attempt = connectionToken.advance()
                emitState(ConnectionState.CONNECTING, "$message · 重连 $next/2")
                timeoutHandler.postDelayed(CpsTimeoutTask(this, attempt, 3), if (next == 1) 1000L else 3000L)
            }
        }
    }

    /**
     * On deactivation, resetMeasurement runs only when the bound session is the service's
     * ftmsSampler, the generation equals cpsListener and the context's cpsId equals activityLabel.
     */
    fun setRecordingActive(active: Boolean) {
        if (liveRecordingActive == active) return
        liveRecordingActive = active
        recordingBinding?.let { binding ->
            if (active) {
                // Reads the running service instance; the value is not used.
                RunRecordingService.instance
            } else {
                val service = binding.service
                if (binding.session === service.ftmsSampler &&
                    service.cpsListener == binding.generation &&
                    service.activityLabel == binding.context.cpsId
                ) {
                    binding.session.resetMeasurement()
                }
            }
        }
    }

    fun runOnMain(action: () -> Any?) {
        // On the main thread the action runs inline; from any other thread it is posted to
        // mainHandler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
    }

    /**
     * Returns false without writing when no address is known or recording is not live; apply
     * writes asynchronously.
     */
    fun saveSelection(): Boolean {
        val target = address ?: return false
        if (!liveRecordingActive) return false
        prefs.edit().putString("address", target).putString("name", deviceName).apply()
        return true
    }

    fun startScan() {
        disconnect()
        discoveredDevices.clear()
        val context = appContext
        // API 31 and above needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, lower levels need fine
        // location; a result of 0 means PERMISSION_GRANTED.
        val granted = if (Build.VERSION.SDK_INT >= 31) {
            ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == 0 &&
                ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0
        } else {
            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0
        }
        if (!granted) {
            emitState(ConnectionState.ERROR, "缺少蓝牙扫描/连接权限")
            return
        }
        // A missing manager, a disabled adapter and a SecurityException all leave leScanner null
        // and end in the same ERROR status.
        val leScanner = try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter: BluetoothAdapter? = manager?.adapter
            adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        } catch (exception: SecurityException) {
            null
        }
        if (leScanner == null) {
            emitState(ConnectionState.ERROR, "请打开手机蓝牙")
            return
        }
        val attempt = connectionToken.advance()
        scanner = leScanner
        emitState(ConnectionState.SCANNING, "扫描附近 BLE 设备（8 秒）")
        val callback = ScanCallbackAdapter(this, attempt, 1)
        scanCallback = callback
        try {
            // An empty filter list reports every advertising device, and low-latency mode suits
            // the short 8-second window.
            leScanner.startScan(
                emptyList(),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
        } catch (exception: Exception) {
            reportError("无法开始功率计扫描", false)
            return
        }
        // This is posted only after startScan succeeds; a start failure has already returned
        // through reportError.
        timeoutHandler.postDelayed(CpsTimeoutTask(this, attempt, 1), 8_000)
    }

    fun emitState(state: ConnectionState, message: String) = listener?.onStatus(state, message)

    fun resetOnMain() {
        // TrainingTask kind 0 is routed through runOnMain so that it executes on the main thread.
        runOnMain(TrainingTask(this, 0))
    }
}
