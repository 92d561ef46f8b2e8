/*
 * Runs one Bluetooth LE cycling speed and cadence sensor from scan to live data and turns its
 * notifications into speed in km/h and cadence in rpm. A session starts with startScan or connect.
 * connect hands a GATT callback to the system, verifyFeatureAndSubscribe checks the feature flags
 * and enables notifications, and handlePacket turns each notification into a sample. Each attempt
 * takes a generation from staleGuard.advance() and gives it to its callbacks and delayed watchdog
 * tasks; disconnect bumps the guard and clears all per-connection state. handleError always tears
 * down first and may schedule up to two reconnects. Status text goes to listener and samples go to
 * dataListener.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.listener.Action
import androidx.core.content.ContextCompat
import app.workout.RunPhaseListener as CscRecordingBinding
import com.example.relay_apk.run.RunRecordingService
import java.util.UUID

class CscSensorManager(context: Context) {
    @JvmField var listener: StatusListener3? = null
    @JvmField var dataListener: SampleListener? = null
    var serviceBinding: CscRecordingBinding? = null

    val context: Context = context.applicationContext
    /**
     * Holds "address" and "name" of the last sensor that sent data, the per-role "wheel_*" and
     * "cadence_*" entries, and the "wheel_mm_<address>" values read by loadWheelCircumference.
     */
    @JvmField val prefs = this.context.getSharedPreferences("sport_master_csc", Context.MODE_PRIVATE)
    @JvmField val timeoutHandler = Handler(Looper.getMainLooper())
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val staleGuard = PendingGuard()
    /**
     * Insertion-ordered, so devices keep the order they were found in; emptied at the start of
     * every scan.
     */
    @JvmField val scanResults = linkedMapOf<String, Pair<BluetoothDevice, Candidate>>()

    var gatt: BluetoothGatt? = null
    @JvmField var measurementCharacteristic: BluetoothGattCharacteristic? = null
    @JvmField var scanner: BluetoothLeScanner? = null
    @JvmField var scanCallback: ScanCallbackAdapter? = null
    @JvmField var speedState: SampleWindow? = null
    @JvmField var address: String? = null
    var deviceName = ""
    /**
     * Reset to 0 only by the first accepted packet of a connection; handleError stops retrying
     * once it reaches 2.
     */
    @JvmField var retryCount = 0
    var persistDevice = true
    /**
     * While false, handlePacket drops every packet; disconnect clears it.
     */
    @JvmField var receiving = false
    /**
     * 0 means no packet has been accepted on this connection; otherwise it is the elapsedRealtime
     * of the latest accepted packet, and saveLastDevices requires it to be nonzero.
     */
    @JvmField var firstPacketTime = 0L
    var lastPacket: ByteArray? = null
    var lastPacketTime = 0L
    /**
     * Mirrors the last value given to setRecording, so repeated calls with the same value do
     * nothing.
     */
    var sensorLinked = false
    /**
     * Set by accepted packets that carried wheel data or crank data; saveLastDevices saves a role
     * only if the sensor really sent it.
     */
    var hasWheel = false
    var hasCadence = false

    /**
     * Checks are applied in order: not receiving, duplicate, no state, feature not yet read,
     * unparsable packet, data not declared in the flags, clock earlier than the last sample. A
     * packet that passes gets wheel and crank rates against the previous packet's anchors. Only
     * accepted packets update the device flags, persistence, status and listener.
     */
    fun handlePacket(packet: ByteArray?) {
        if (!receiving) return
        val now = SystemClock.elapsedRealtime()
        // An identical packet repeated within 100 ms is a duplicate notification
        if (packet != null && packet.contentEquals(lastPacket) && now - lastPacketTime in 0 until 101) return
        // The copy keeps a later change to the caller's array from breaking the duplicate check;
        // the duplicate record is kept even when speedState is null.
        lastPacket = packet?.clone(); lastPacketTime = now
        val state = speedState ?: return
        require(now >= 0L)
        val feature = state.feature
        val result = if (feature == null) {
            CscSampleResult(false, CscRejectReason.FEATURE_NOT_READ, state.snapshot(now))
        } else {
            val parsed = SensorUtil.parseMeasurement(packet).measurement
            if (parsed == null) {
                CscSampleResult(false, CscRejectReason.MALFORMED, state.snapshot(now))
            } else {
                val flags = feature.flags
                val wheelRevolutions = parsed.wheelRevolutions
                val crankRevolutions = parsed.crankRevolutions
                // Data the sensor did not declare in its feature flags is rejected
                if ((wheelRevolutions != null && flags and 1 == 0) || (crankRevolutions != null && flags and 2 == 0)) {
                    CscSampleResult(false, CscRejectReason.FEATURE_MISMATCH, state.snapshot(now))
                } else {
                    val previous = state.lastSampleAt
                    // elapsedRealtime should only move forward; a sample earlier than the last one
                    // is treated as malformed, not computed.
                    if (previous != null && now < previous) {
                        CscSampleResult(false, CscRejectReason.MALFORMED, state.snapshot(now))
                    } else {
                        val calculator = state.calculator
                        require(now >= 0L)
                        // Event times tick at 1/1024 s and wrap at 16 bits
                        val wheelEventTime = parsed.wheelEventTime
                        val wheelRate = if (wheelRevolutions != null && wheelEventTime != null) {
                            // The anchor moves to the current packet whenever the clock has not
                            // gone back, so each rate spans only the interval since the previous
                            // packet.
                            val anchor = calculator.wheelAnchor
                            if (anchor == null || now >= anchor.receivedAt) {
                                calculator.wheelAnchor = WheelAnchor(wheelEventTime, wheelRevolutions, now)
                            }
                            if (anchor == null) {
                                CscRate(null, CscRateStatus.BASELINE)
                            } else if (now >= anchor.receivedAt && now - anchor.receivedAt < 64000L &&
                                wheelRevolutions >= anchor.revolutions) {
                                val revolutions = wheelRevolutions - anchor.revolutions
                                // Example: anchor time 65000 and new time 1000 give (1000-65000)
                                // and 0xffff = 1536 ticks = 1.5 s; 3 revolutions with a
                                // circumference of 2.1 give 2.1*3*1024*3.6/1536 = 15.12.
                                val ticks = (wheelEventTime - anchor.eventTime) and 0xffff
                                // No new revolutions and no new event time means the wheel is
                                // stopped; only one of them changing is inconsistent, so it just
                                // reanchors.
                                if (revolutions == 0L && ticks == 0) {
                                    CscRate(0.0, CscRateStatus.VALID)
                                } else if (revolutions != 0L && ticks != 0) {
                                    val circumference = calculator.circumference
                                    if (circumference == null) {
                                        CscRate(null, CscRateStatus.MISSING_CIRCUMFERENCE)
                                    } else {
                                        // Circumference per revolution over elapsed seconds, converted to km/h
                                        CscRate(circumference * revolutions * 1024.0 * 3.6 / ticks, CscRateStatus.VALID)
                                    }
                                } else {
                                    CscRate(null, CscRateStatus.REANCHORED)
                                }
                            } else {
                                CscRate(null, CscRateStatus.REANCHORED)
                            }
                        } else {
                            CscRate(null, CscRateStatus.ABSENT)
                        }
                        val crankEventTime = parsed.crankEventTime
                        val crankRate = if (crankRevolutions != null && crankEventTime != null) {
                            val anchor = calculator.crankAnchor
                            if (anchor == null || now >= anchor.receivedAt) {
                                calculator.crankAnchor = CrankAnchor(crankRevolutions, crankEventTime, now)
                            }
                            if (anchor == null) {
                                CscRate(null, CscRateStatus.BASELINE)
                            } else if (now >= anchor.receivedAt && now - anchor.receivedAt < 64000L) {
                                // Crank revolutions wrap at 16 bits. Example: anchor 65530 and new
                                // 4 give 10 revolutions; over 10240 ticks (10 s) that is
                                // 10*60*1024/10240 = 60 rpm.
                                val revolutions = (crankRevolutions - anchor.revolutions) and 0xffff
                                val ticks = (crankEventTime - anchor.eventTime) and 0xffff
                                if (revolutions == 0 && ticks == 0) {
                                    CscRate(0.0, CscRateStatus.VALID)
                                } else if (revolutions != 0 && ticks != 0) {
                                    CscRate(revolutions * 60.0 * 1024.0 / ticks, CscRateStatus.VALID)
                                } else {
                                    CscRate(null, CscRateStatus.REANCHORED)
                                }
                            } else {
                                CscRate(null, CscRateStatus.REANCHORED)
                            }
                        } else {
                            CscRate(null, CscRateStatus.ABSENT)
                        }
                        // Recorded even when no rate was valid, so the backward-clock check always
                        // compares with the latest accepted packet.
                        state.lastSampleAt = now
                        // Values outside the range are discarded and the previous speed stays; the
                        // packet itself is still accepted.
                        wheelRate.value?.takeIf { it.isFinite() && it in 0.0..150.0 }?.let {
                            state.speedKmh = it
                            state.speedUpdatedAt = now
                        }
                        crankRate.value?.takeIf { it.isFinite() && it in 0.0..250.0 }?.let {
                            state.cadenceRpm = it
                            state.cadenceUpdatedAt = now
                        }
                        CscSampleResult(true, null, state.snapshot(now))
                    }
                }
            }
        }
        if (result.accepted) {
            // The packet is parsed again only to record which kinds of data the sensor really
            // sends.
            val measurement = SensorUtil.parseMeasurement(packet).measurement
            if (measurement != null) {
                if (measurement.wheelRevolutions != null) hasWheel = true
                if (measurement.crankRevolutions != null) hasCadence = true
            }
            // first is true only for the first accepted packet after disconnect cleared the time
            // to 0.
            val first = firstPacketTime == 0L; firstPacketTime = now
            if (first) {
                retryCount = 0
                if (persistDevice && address != null && now != 0L) {
                    prefs.edit().putString("address", address).putString("name", deviceName).apply()
                }
                postStatus(CscConnectionState.FIRST_PACKET, "已收到 CSC 转数包 · 正在建立速度/踏频基线")
            }
            // The first packet only sets the anchors (BASELINE), so recording and LIVE status
            // begin with the first packet that yields a stored speed or cadence.
            if (result.snapshot.speedKmh != null || result.snapshot.cadenceRpm != null) {
                setRecording(true)
                postStatus(CscConnectionState.LIVE, "实时 CSC · $deviceName")
            }
            dataListener?.onSample(result.snapshot)
        }
    }

    /**
     * Handles the result of reading the feature characteristic. It validates the 2-byte flags,
     * resets all derived state, and checks that the characteristics the flags require exist. Then
     * it enables measurement notifications locally and writes the CCCD. Only failures to start the
     * subscription are retried.
     */
    fun verifyFeatureAndSubscribe(gatt: BluetoothGatt, packet: ByteArray?, status: Int) {
        // Feature flags: bit 0 wheel, bit 1 crank, bit 2 multiple sensor locations; higher bits must be clear
        val feature = if (packet != null && packet.size == 2) {
            // The value is little-endian; bytes 03 00 give flags 3 (wheel and crank) and pass,
            // while 08 00 has neither bit 0 nor bit 1 set and is rejected.
            val flags = (packet[0].toInt() and 0xff) or ((packet[1].toInt() and 0xff) shl 8)
            if (flags and 3 == 0 || flags and 0xfff8 != 0) null else CscFeature(flags)
        } else {
            null
        }
        val state = speedState
        if (status != BluetoothGatt.GATT_SUCCESS || feature == null || state == null) return handleError("CSC Feature 无效或不支持轮速/踏频", false)
        // Anchors and values from an earlier feature read must not mix with the new sensor's
        // counters.
        state.feature = feature
        state.calculator.wheelAnchor = null
        state.calculator.crankAnchor = null
        state.speedKmh = null
        state.cadenceRpm = null
        state.speedUpdatedAt = null
        state.cadenceUpdatedAt = null
        state.lastSampleAt = null

        val service = gatt.getService(cscService) ?: return handleError("CSC 服务丢失", false)
        if (feature.flags and 4 != 0) {
            val sensor = service.getCharacteristic(SENSOR_LOCATION)
            if (sensor == null || sensor.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
                return handleError("CSC 多位置能力缺少 Sensor Location", false)
            }
        }
        // Wheel data or multiple locations require a writable, indicating control point that has
        // its own CCCD.
        if (feature.flags and 1 != 0 || feature.flags and 4 != 0) {
            val control = service.getCharacteristic(CONTROL_POINT)
            if (control == null || control.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0 ||
                control.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE == 0 ||
                control.getDescriptor(cccdUuid) == null) {
                return handleError("CSC 轮速/多位置能力缺少标准 Control Point", false)
            }
        }
        postStatus(CscConnectionState.FEATURE_READ, "CSC Feature 已验证 · 正在订阅通知")
        val characteristic = measurementCharacteristic ?: return handleError("CSC Measurement 丢失", false)
        val descriptor = characteristic.getDescriptor(cccdUuid) ?: return handleError("CSC CCCD 丢失", false)
        // This only turns on local delivery; the sensor starts sending after the CCCD write below.
        if (!gatt.setCharacteristicNotification(characteristic, true)) return handleError("无法启用 CSC 通知", true)
        // From API 33 writeDescriptor takes the value and returns a status code; older versions
        // need the value set on the descriptor and return a Boolean.
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
        } else {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }
        // Only the start of the write is checked here, not its completion.
        if (!written) handleError("无法订阅 CSC 数据", true)
    }

    fun disconnect() {
        // Invalidate callbacks and delayed tasks of the previous attempt
        staleGuard.active = false
        staleGuard.counter += 1
        // Removes every pending watchdog and retry task on this handler, not just those of the
        // current generation.
        timeoutHandler.removeCallbacksAndMessages(null)
        val callback = scanCallback
        if (callback != null) {
            try {
                scanner?.stopScan(callback)
            } catch (e: Exception) {
            }
        }
        scanCallback = null
        scanner = null
        val localGatt = gatt
        val characteristic = measurementCharacteristic
        // Fields are cleared before the GATT teardown calls, so a packet arriving meanwhile finds
        // receiving false and speedState null.
        gatt = null; measurementCharacteristic = null; speedState = null
        receiving = false; firstPacketTime = 0L; lastPacket = null; lastPacketTime = 0L
        hasWheel = false; hasCadence = false
        setRecording(false)
        // Each teardown step has its own try so that a failure in one does not skip close, which
        // frees the GATT client.
        if (localGatt != null && characteristic != null) {
            try {
                localGatt.setCharacteristicNotification(characteristic, false)
            } catch (e: Exception) {
            }
        }
        if (localGatt != null) {
            try {
                localGatt.disconnect()
            } catch (e: Exception) {
            }
        }
        if (localGatt != null) {
            try {
                localGatt.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Starts from a clean state and binds both the GATT callback and the 15-second watchdog to a
     * new generation.
     */
    fun connect(device: BluetoothDevice) {
        disconnect()
        val generation = staleGuard.advance()
        postStatus(CscConnectionState.CONNECTING, "连接 $deviceName · 核验 CSC 服务")
        val cscGattCallback = GattCallbackAdapter(this, generation)
        gatt = try {
            // autoConnect is false, so this is a direct connection attempt over the LE transport.
            device.connectGatt(context, false, cscGattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            return handleError("无法连接骑行传感器", false)
        }
        timeoutHandler.postDelayed(WatchdogTask2(this, generation, 1), 15_000L)
    }

    /**
     * Tears down, reports the error and, if retry is requested and an address is known, schedules
     * a reconnect task. The first retry waits 1000 ms and the second 3000 ms; a third failure only
     * reports. disconnect runs before postDelayed, so its handler cleanup does not remove the new
     * task.
     */
    fun handleError(message: String, retry: Boolean) {
        disconnect()
        postStatus(CscConnectionState.ERROR, message)
        val target = address
        if (retry && target != null && retryCount < 2) {
            retryCount += 1
            val generation = staleGuard.advance()
            postStatus(CscConnectionState.CONNECTING, "$message · 重连 $retryCount/2")
            timeoutHandler.postDelayed(WatchdogTask2(this, generation, 3), if (retryCount == 1) 1000L else 3000L)
        }
    }

    /**
     * Acts only on a change of state. On unlinking it resets the recorder only if that recorder is
     * still service.ftmsSampler and binding.key is still in cueHistory. The reset depends on the
     * ordinal of binding.cue.role: 0 resetAll, 1 resetPower, 2 resetCadence; any other ordinal
     * throws.
     */
    fun setRecording(linked: Boolean) {
        if (sensorLinked == linked) return
        sensorLinked = linked
        val binding = serviceBinding ?: return
        if (linked) {
            RunRecordingService.instance
        } else {
            val service = binding.service
            val recorder = binding.session
            // Only the recorder still attached to this source is told it was lost
            if (recorder === service.ftmsSampler && binding.key in service.cueHistory) {
                when (binding.cue.role.ordinal) {
                    0 -> recorder.resetAll()
                    1 -> recorder.resetPower()
                    2 -> recorder.resetCadence()
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    /**
     * Runs the action at once on the main thread; from any other thread it is posted to the main
     * looper and runs later.
     */
    fun runOnMainThread(action: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(DispatchRunnable(2, Action { action() }))
    }

    /**
     * Saves the current address under a role only if that role was asked for and accepted packets
     * carried its data. Example: both roles requested from a sensor that sent only crank data
     * writes just the cadence keys. Returns whether anything was written.
     */
    fun saveLastDevices(hasSpeed: Boolean, hasCadence: Boolean): Boolean {
        val target = address ?: return false
        if (firstPacketTime == 0L) return false
        val saveWheel = hasSpeed && hasWheel
        val saveCadence = hasCadence && this.hasCadence
        if (!saveWheel && !saveCadence) return false
        val editor = prefs.edit()
        if (saveWheel) editor.putString("wheel_address", target).putString("wheel_name", deviceName)
        if (saveCadence) editor.putString("cadence_address", target).putString("cadence_name", deviceName)
        editor.apply(); return true
    }

    fun startScan() {
        disconnect(); scanResults.clear()
        // From Android 12 scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
        // earlier versions need fine location.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        else ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) return postStatus(CscConnectionState.ERROR, "缺少蓝牙扫描/连接权限")
        // A missing manager, a disabled adapter or a SecurityException all end in the same "turn
        // on Bluetooth" error.
        val leScanner = try {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        } catch (e: SecurityException) {
            null
        } ?: return postStatus(CscConnectionState.ERROR, "请打开手机蓝牙")
        // The scanner is stored so that disconnect can stop this scan with the same callback.
        val generation = staleGuard.advance(); scanner = leScanner
        postStatus(CscConnectionState.SCANNING, "扫描附近 BLE 设备（8 秒）")
        val callback = ScanCallbackAdapter(this, generation, 2)
        scanCallback = callback
        try {
            // An empty filter list reports every nearby advertiser; low-latency mode trades
            // battery for faster discovery.
            leScanner.startScan(emptyList(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        } catch (e: Exception) {
            return handleError("无法开始蓝牙扫描，请检查权限", false)
        }
        // The 8-second watchdog matches the duration shown in the scanning status.
        timeoutHandler.postDelayed(WatchdogTask2(this, generation, 2), 8000L)
    }

    fun postStatus(status: CscConnectionState, message: String) {
        // Delivered on the caller's thread; nothing happens if no listener is set.
        listener?.onStatusChanged(status, message)
    }

    fun postPendingState() {
        // Ensures the teardown runs on the main thread, where the watchdog handler also runs.
        runOnMainThread { disconnect() }
    }

    companion object {
        @JvmField
        val cscService: UUID = DeviceProfile.CSC_SERVICE

        @JvmField
        val cscMeasurementUuid: UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb")

        @JvmField
        val cscFeatureUuid: UUID = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb")

        @JvmField
        val SENSOR_LOCATION: UUID = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb")

        @JvmField
        val CONTROL_POINT: UUID = UUID.fromString("00002a55-0000-1000-8000-00805f9b34fb")

        @JvmField
        val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Picks the saved wheel sensor address, or else the last connected sensor when no cadence
         * sensor is saved, then reads "wheel_mm_<address>". A stored 2105 is returned as is; a
         * missing entry reads as 0 and, like any value outside 500..4000, gives null.
         */
        fun loadWheelCircumference(context: Context): Int? {
            val prefs = context.getSharedPreferences("sport_master_csc", Context.MODE_PRIVATE)
            // The last connected sensor counts only when no separate cadence sensor is saved
            val target = SensorUtil.getWheelAddress(context) ?: run {
                val saved = prefs.getString("address", null)
                if (SensorUtil.getCadenceAddress(context) != null) null else saved
            } ?: return null
            val size = prefs.getInt("wheel_mm_$target", 0)
            return size.takeIf { it in 500..4000 }
        }
    }
}
