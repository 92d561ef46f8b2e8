/*
 * Runs a single BLE heart-rate session: it scans, connects over GATT, subscribes to Heart Rate
 * Measurement notifications and passes valid beats to onHeartRate. Each scan or connect attempt
 * takes a new sequence from sessionClock, and its callbacks and delayed tasks are checked against
 * that sequence, so stale ones do nothing. Entry points are also gated by isSelectionActive, which
 * compares selectionState with the selection revision in shared preferences. Authentication
 * failures are routed through bondStateMachine, and its decisions go through applyBondDecision
 * into system pairing. disconnect is the common teardown, and it runs first in every connect or
 * scan path.
 */
package app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.compat.ScannerHandle
import broadcast.PairingWatch
import callback.BleListener
import storage.PreferenceStore
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.WeakHashMap

/** 只管 BLE 扫描、连接与心率订阅。 */
@SuppressLint("MissingPermission")
class HeartRateBleManager(context: Context) {

    /**
     * One scanned device as shown to callers. rssi is the signal strength reported by the scan.
     */
    data class Device(val name: String, val address: String, val rssi: Int)

    /**
     * Receives each accepted bpm value (30..240). It is invoked from recordSample on whatever
     * thread calls it.
     */
    var onHeartRate: ((Int) -> Unit)? = null
    /**
     * Called only when liveMode actually flips, from setLiveMode.
     */
    var onLiveChanged: ((Boolean) -> Unit)? = null

    internal val bluetoothContext = context.applicationContext
    internal val appContext = context.applicationContext
    internal val prefs = appContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE)
    /**
     * All watchdog, cooldown and pairing-timeout tasks go on this handler. disconnect clears it
     * with removeCallbacksAndMessages(null), so every pending task is dropped at once.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept separate from mainHandler so that blocks posted by runOnMainThread are not removed when
     * disconnect or applyBondDecision clear mainHandler.
     */
    @JvmField internal val mainPoster = Handler(Looper.getMainLooper())  // 给 runOnMainThread 用
    /**
     * Supplies the per-attempt sequence through advance() and checks it with isCurrent().
     * disconnect bumps its counter and marks it inactive.
     */
    @JvmField internal val sessionClock = PendingGuard()
    /**
     * Starts at revision -1, while the stored selection_revision defaults to 0. So
     * isSelectionActive is false, and every gated entry point returns early, until
     * refreshSelection copies the stored revision in.
     */
    @JvmField internal val selectionState = SequenceFlag().apply { revision = -1L }
    @JvmField internal val bondStateMachine = PairingStateMachine()

    internal var gatt: BluetoothGatt? = null
    /**
     * Scan results keyed by string, each paired with its candidate data. Entries are
     * insertion-ordered and cleared at the start of every startScan2.
     */
    @JvmField internal val scanResults = LinkedHashMap<String, Pair<BluetoothDevice, Candidate>>()

    @JvmField internal var deviceAddress: String? = null
    internal var deviceName: String = ""
    @JvmField internal var broadcastMode = false
    @JvmField internal var manualPick = false
    internal var scanCallback: ScanCallbackAdapter? = null
    internal var scannerHandle: ScannerHandle? = null
    @JvmField internal var longScanMode = false
    @JvmField internal var pendingAddress: String? = null
    var statusListener: ((PairingState, String) -> Unit)? = null
    @JvmField internal var persistOnConnect = true
    var bondHelper: StatusListener2? = null
    @JvmField internal var activeSession: RingSession? = null
    internal var bondReceiver: BondStateReceiver? = null
    internal var pairingTimeoutTask: ResultTask? = null
    internal var pairingGuard: PairingWatch? = null
    internal var connecting = false
    internal var liveMode = false
    internal var acceptingSamples = false
    internal var notifyCharacteristic: BluetoothGattCharacteristic? = null
    internal var notifyDescriptor: BluetoothGattDescriptor? = null
    internal var lastSampleElapsed = 0L
    internal var lastSampleTime = 0L
    /**
     * Counts retries made by failAndRetry, which stops once this reaches 3.
     */
    @JvmField internal var reconnectAttempts = 0
    @JvmField internal var sportState = 5
    @JvmField internal var pendingValue: Int? = null
    internal var legacyModeDefault = false

    internal val discoveredDevices = LinkedHashSet<RingSession>()
    @JvmField internal var lastStartTime = 0L
    @JvmField internal var lastSeenTime = 0L

    init {
        // Registers every instance in the companion's weak map. Managers that are no longer
        // referenced drop out of it without an explicit removal.
        synchronized(liveInstances) { liveInstances[this] = true }
    }

    // GATT 认证/加密失败（status 5、15）时决定是否转入系统配对；返回 true 表示已接管。
    fun onAuthenticationFailure(device: BluetoothDevice, sequence: Long, status: Int): Boolean {
        // Any status other than 5 or 15 is left to the caller, and false means nothing was
        // handled.
        if (!listOf(5, 15).contains(status)) return false
        val address = device.address
        val bondState = device.bondState
        val now = SystemClock.elapsedRealtime()
        val machine = bondStateMachine
        // A decision is made only when the machine is tracking this same sequence and address;
        // otherwise the failure is ignored. checkTimeout runs first, so an expired pairing
        // deadline wins over the bond state. A device that is still BOND_NONE gets exactly one
        // createBond request; a second auth failure after that, or any failure on an already
        // bonded device, ends in FAIL.
        val decision = if (machine.matches(sequence, address) && listOf(5, 15).contains(status)) {
            machine.checkTimeout(now) ?: when {
                bondState == BluetoothDevice.BOND_BONDING -> machine.armDeadline(now)
                bondState == BluetoothDevice.BOND_BONDED -> machine.fail("authentication_failed_on_bonded_device_status_$status")
                bondState == BluetoothDevice.BOND_NONE && !machine.bondRequested -> {
                    machine.bondRequested = true
                    val waiting = machine.armDeadline(now)
                    Decision(DecisionAction.REQUEST_BOND, waiting.reason, waiting.remainingMs)
                }
                else -> machine.fail("authentication_failed_after_pairing_attempt_status_$status")
            }
        } else Decision(DecisionAction.IGNORE)
        // The decision is applied even when it is IGNORE, and applyBondDecision treats IGNORE as a
        // no-op.
        applyBondDecision(decision, sequence)
        return decision.action != DecisionAction.IGNORE
    }

    // 解析 Heart Rate Measurement（0x2A37）通知并据皮肤接触标志处理。
    internal fun onHeartRateMeasurement(sequence: Long, value: ByteArray?) {
        // Samples are dropped until the GATT callback enables acceptingSamples; disconnect and the
        // pairing wait turn it off again.
        if (!acceptingSamples) return
        val measurement: HeartRateMeasurement? = run parse@{
            if (value == null || value.size < 2) return@parse null
            val flags = value[0].toInt()
            // Reserved flag bits 5 to 7 make the whole packet invalid. Bit 0 selects a 16-bit bpm,
            // bits 2 and 1 give sensor-contact support and status, bit 3 adds energy expended, and
            // bit 4 adds RR intervals.
            if ((flags and 0xE0) != 0) return@parse null
            val offset = Ref.IntRef()
            offset.element = 1
            val bpm: Int
            if ((flags and 1) != 0) {
                bpm = readUInt16(offset, value) ?: return@parse null
            } else {
                // An 8-bit bpm sits at byte 1, so the next field starts at offset 2; the 16-bit
                // path has already advanced offset from 1 to 3.
                offset.element = 2
                bpm = value[1].toInt() and 0xFF
            }
            // null means the sensor does not report contact, and that is treated as contact below.
            val skinContact: Boolean? = if ((flags and 4) != 0) (flags and 2) != 0 else null
            val energyExpended: Int? = if ((flags and 8) != 0) readUInt16(offset, value) ?: return@parse null else null
            val rrIntervals = ArrayList<Int>()
            if ((flags and 0x10) != 0) {
                val start = offset.element
                // The RR block must be non-empty and a whole number of 16-bit values. Example:
                // bytes 0x16,0x48,0x00,0x04 give flags 0x16 (contact supported and detected, RR
                // present), bpm 72, then 2 bytes left, which is one RR interval. Offset ends at 4,
                // the packet size, so it is accepted.
                if (start == value.size || (value.size - start) % 2 != 0) return@parse null
                while (offset.element < value.size) {
                    rrIntervals.add(readUInt16(offset, value) ?: return@parse null)
                }
            }
            // Any trailing bytes not consumed by the flagged fields reject the packet.
            if (offset.element == value.size) HeartRateMeasurement(bpm, skinContact, energyExpended, rrIntervals) else null
        }
        if (measurement != null) {
            val contact = measurement.contactDetected
            val bpm = measurement.bpm
            // An in-range bpm with contact true or unknown is recorded. An out-of-range bpm with
            // contact is dropped silently. An explicit no-contact leaves live mode and asks the
            // user to adjust the fit, whatever the bpm.
            if (bpm in 30..240 && contact != false) {
                recordSample(measurement.bpm, sequence, System.currentTimeMillis())
            } else if (contact == false) {
                setLiveMode(false)
                publishStatus(PairingState.STALE, "未检测到皮肤接触，请调整佩戴")
            }
        }
    }

    internal fun recordSample(heartRate: Int, callbackSequence: Long, mark: Long) {
        // The callback sequence must still be current, so notifications from a torn-down GATT are
        // discarded.
        if (!isSelectionActive() || !sessionClock.isCurrent(callbackSequence)) return
        if (!acceptingSamples || heartRate !in 30..240) return
        val sampleAgeMark = System.currentTimeMillis() - mark
        // mark is a wall-clock time that must lie in the past by less than 10 s. Example: a mark
        // 3000 ms old passes and backdates lastSampleElapsed by 3000 ms on the elapsed-realtime
        // clock.
        if (mark <= 0 || sampleAgeMark !in 0..<10_000) return
        // lastSampleTime is 0 only after construction or disconnect, so this flags the first
        // sample of a connection.
        val firstSample = lastSampleTime == 0L
        lastSampleElapsed = SystemClock.elapsedRealtime() - sampleAgeMark
        lastSampleTime = mark
        if (!liveMode) {
            setLiveMode(true)
            publishStatus(PairingState.LIVE, (if (activeSession == null) "实时心率 · " else "Smart Ring 实时心率 · ") + deviceName)
        }
        if (firstSample) {
            // The selection is saved only after a real sample arrives. persistPrimarySelection
            // also requires liveMode, which was just set above.
            if (persistOnConnect) persistPrimarySelection()
            // Posts a WatchdogTask with code 1 for this sequence, 1 s after the first sample.
            mainHandler.postDelayed(WatchdogTask(this, callbackSequence, 1), 1_000)
        }
        onHeartRate?.invoke(heartRate)
    }

    fun refreshSelection(): Boolean {
        val incomingState = selectionState
        val disabled = appContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).getBoolean("selection_disabled", false)
        val revision = appContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).getLong("selection_revision", 0L)
        // When disabled, selectionState is left as it was, so a released or stale state stays
        // inactive.
        if (disabled) return false
        // Adopts the stored revision and clears released, which makes isSelectionActive pass as
        // long as the stored values do not change again.
        incomingState.revision = revision; incomingState.released = false
        return true
    }

    fun disconnect(userRequested: Boolean = false) {
        // Advancing the counter and clearing mainHandler first means that callbacks and posted
        // tasks from the old attempt find their sequence no longer current before any resource is
        // closed.
        sessionClock.active = false; sessionClock.counter += 1L; connecting = false
        mainHandler.removeCallbacksAndMessages(null)
        releaseConnectionResources()
        bondStateMachine.active = false; bondStateMachine.targetId = null; bondStateMachine.token = -1L
        stopScan2()
        // Fields are snapshotted and nulled before teardown, so code that runs during close sees
        // no current GATT or session.
        val currentGatt = gatt; val currentSession = activeSession; val currentCharacteristic = notifyCharacteristic; val currentDescriptor = notifyDescriptor; val wasAccepting = acceptingSamples
        gatt = null; activeSession = null; notifyCharacteristic = null; notifyDescriptor = null
        // A user-requested disconnect of a ring session calls release; every other case calls
        // close. Plain GATT connections that were receiving samples first turn notifications off
        // locally and write DISABLE_NOTIFICATION_VALUE to the descriptor, using the API 33
        // overload when it is available.
        if (currentSession != null && userRequested) currentSession.release() else { currentSession?.close()
            if (currentSession == null && wasAccepting && currentGatt != null && currentCharacteristic != null && currentDescriptor != null) try {
                currentGatt.setCharacteristicNotification(currentCharacteristic, false)
                if (Build.VERSION.SDK_INT >= 33) currentGatt.writeDescriptor(currentDescriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                else { @Suppress("DEPRECATION") run { currentDescriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE; currentGatt.writeDescriptor(currentDescriptor) } }
            } catch (_: Exception) {}
            // Each teardown call is wrapped on its own, so a failing descriptor write or
            // disconnect still lets close run.
            if (currentGatt != null) try { currentGatt.disconnect() } catch (_: Exception) {}
            if (currentGatt != null) try { currentGatt.close() } catch (_: Exception) {}
        }
        acceptingSamples = false; lastSampleElapsed = 0L; lastSampleTime = 0L; setLiveMode(false)
    }

    @SuppressLint("MissingPermission")
    fun connectDevice(device: BluetoothDevice) {
        if (!isSelectionActive()) return
        disconnect(userRequested = true)
        // restorePrimary is true when reconnecting to the address already held in deviceAddress.
        // The disconnect above has already ended any earlier attempt before the new sequence is
        // taken.
        val address = try { device.address } catch (_: SecurityException) { failAndRetry("蓝牙权限已撤回，请重新授权"); return }; val restorePrimary = deviceAddress == address; connecting = true
        val sequence = sessionClock.advance(); val now = SystemClock.elapsedRealtime()
        // 同一地址上一段 GATT 尚未关闭完毕时，等到其最晚的关闭时刻再连接
        val remainingCooldown = synchronized(SessionIsolationRegistry) {
            require(now >= 0L)
            val latestClose = SessionIsolationRegistry.sessionsByAddress[address]?.values?.maxOrNull()
            // The cooldown comes from the latest recorded close time for this address. If that
            // time is in the future, the wait is the remainder (close at 1200, now 1000, so 200
            // ms). If it has passed, the wait is 50 ms. With no record, there is no wait.
            if (latestClose != null) (if (latestClose > now) latestClose - now else 50L) else 0L
        }
        // The connect is retried by a DispatchTask carrying the same sequence, so a later connect
        // or disconnect invalidates it.
        if (remainingCooldown > 0) { publishStatus(PairingState.CONNECTING, "正在结束上一段戒指连接 · 随后连接 $deviceName"); mainHandler.postDelayed(DispatchTask(this, sequence, device, 0), remainingCooldown); return }
        publishStatus(PairingState.CONNECTING, "正在连接 · $deviceName")
        // The bond receiver and pairing guard must exist before begin(), because a non-CONTINUE
        // decision is applied through pairingGuard.
        val initialDecision = try { registerBondReceiver(device, sequence); val checkedAt = SystemClock.elapsedRealtime(); bondStateMachine.begin(device.bondState, sequence, checkedAt, address)
        } catch (_: SecurityException) { failAndRetry("无法核验蓝牙配对状态（stage=system_pairing，reason=permission_revoked）", false, userRequested = false); return }
        if (initialDecision.action != DecisionAction.CONTINUE) { applyBondDecision(initialDecision, sequence); return }
        // These holders are shared with BleGattCallback, which fills in the service,
        // characteristic and descriptor it finds. The measurement UUID is set in advance to
        // 0x2A37.
        val serviceRef = Ref.ObjectRef<Any?>()
        val measurementUuidRef = Ref.ObjectRef<Any?>(); measurementUuidRef.element = HEART_RATE_MEASUREMENT
        val characteristicRef = Ref.ObjectRef<Any?>()
        val descriptorRef = Ref.ObjectRef<Any?>()
        val callback = BleGattCallback(this, sequence, device, restorePrimary, characteristicRef, descriptorRef, measurementUuidRef, serviceRef, address)
        try { gatt = device.connectGatt(bluetoothContext, false, callback, BluetoothDevice.TRANSPORT_LE) }
        catch (_: Exception) { failAndRetry("无法连接设备，请检查蓝牙权限", false, userRequested = false); return }
        // Posts a WatchdogTask with code 3, 10 s after connectGatt is issued.
        mainHandler.postDelayed(WatchdogTask(this, sequence, 3), 10_000)
    }

    fun failAndRetry(message: String, retryOnFailure: Boolean = false, userRequested: Boolean = false) {
        disconnect(userRequested)
        publishStatus(PairingState.ERROR, message)
        // Retry happens only when asked, when a pendingAddress exists and while fewer than 3
        // retries have been made. reconnectAttempts is not reset here or in disconnect.
        if (!isSelectionActive() || !retryOnFailure || pendingAddress == null || reconnectAttempts >= 3) return
        reconnectAttempts++; connecting = true; val sequence = sessionClock.advance()
        publishStatus(PairingState.CONNECTING, "$message · 正在重连 $reconnectAttempts/3")
        // The retry is a WatchdogTask with code 0 for a fresh sequence, 2 s later. Its progress
        // shows as e.g. "… 正在重连 1/3".
        mainHandler.postDelayed(WatchdogTask(this, sequence, 0), 2_000)
    }

    internal fun applyBondDecision(decision: Decision, calledSequence: Long) {
        // Decisions from an outdated sequence, or for a pairing guard already released or
        // deactivated, are dropped.
        if (!isSelectionActive() || !sessionClock.isCurrent(calledSequence)) return
        val guard = pairingGuard ?: return
        if (!guard.active) return
        val action = decision.action
        val listener = guard.listener
        val bondDevice = listener.device
        val owner = listener.owner
        when (action) {
            DecisionAction.REQUEST_BOND, DecisionAction.WAIT -> {
                // The first wait of a pairing attempt tears down scanning, the ring session and
                // live sampling once. Later WAIT decisions only refresh the status and the
                // timeout.
                if (!guard.waitingStarted) { guard.waitingStarted = true; owner.mainHandler.removeCallbacksAndMessages(null); owner.stopScan2(); owner.activeSession?.close(); owner.activeSession = null; owner.acceptingSamples = false; owner.lastSampleElapsed = 0L; owner.lastSampleTime = 0L; owner.setLiveMode(false) }
                owner.publishStatus(PairingState.PAIRING, "等待系统蓝牙配对确认（stage=system_pairing，最长30秒）；完成后重新核验心率")
                val oldResultTask = owner.pairingTimeoutTask; val handler = owner.mainHandler
                // Only one pairing ResultTask is pending at a time: the previous one is cancelled
                // before the new one is posted with the decision's remaining time.
                if (oldResultTask != null) handler.removeCallbacks(oldResultTask)
                val staleGatt = owner.gatt
                val resultTask = ResultTask(owner, listener.sequence, listener.address, staleGatt, listener.device)
                owner.pairingTimeoutTask = resultTask
                handler.postDelayed(resultTask, decision.remainingMs)
                if (action == DecisionAction.REQUEST_BOND) {
                    var started = false
                    try { started = bondDevice.createBond() } catch (_: Exception) {}
                    // A createBond that returns false or throws deactivates the guard and reports
                    // pairing_not_started.
                    if (!started) { guard.active = false; listener.onPairingFailed("pairing_not_started") }
                }
            }
            // After a successful bond, the whole connection is rebuilt through connectDevice,
            // which disconnects, registers a new receiver and starts a new sequence.
            DecisionAction.RECONNECT -> { guard.active = false; owner.publishStatus(PairingState.CONNECTING, "系统配对已完成 · 重新核验服务、订阅与有效心率"); owner.connectDevice(bondDevice) }
            DecisionAction.FAIL -> { guard.active = false; listener.onPairingFailed(decision.reason ?: "pairing_failed") }
            else -> Unit
        }
    }

    internal fun hasScanPermission(): Boolean {
        val ctx = bluetoothContext
        // From Android 12 (API 31), both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required; older
        // versions only check fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun runOnMainThread(block: () -> Any?) {
        // On the main thread the block runs immediately; from any other thread it is posted
        // through mainPoster.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.invoke()
        } else {
            mainPoster.post { block() }
        }
    }

    fun connectSavedDevice() {
        if (!isSelectionActive()) return
        // With no saved address, this falls back to a fresh scan.
        val address = deviceAddress ?: run { startScan2(); return }
        disconnect(userRequested = true)
        if (!hasScanPermission()) { publishStatus(PairingState.ERROR, "缺少蓝牙扫描/连接权限"); return }
        // A disabled adapter yields null, which is reported as Bluetooth being off.
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
        // reported as an invalid selection.
        val device = try { (bluetoothContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?.takeIf { it.isEnabled }?.getRemoteDevice(address)
        } catch (_: SecurityException) { publishStatus(PairingState.ERROR, "蓝牙权限已撤回，请重新授权"); return } catch (_: IllegalArgumentException) { publishStatus(PairingState.ERROR, "已选戒指身份无效，请在设备页重新接入"); return }
        if (device == null) { publishStatus(PairingState.ERROR, "请打开手机蓝牙"); return }
        connectDevice(device)
    }

    @SuppressLint("MissingPermission")
    internal fun registerBondReceiver(device: BluetoothDevice, sequence: Long) {
        // Any earlier receiver, timeout task and guard are released first, so at most one bond
        // receiver is registered at a time.
        releaseConnectionResources()
        val address = device.address
        val receiver = BondStateReceiver(this, sequence, address, device)
        pairingGuard = PairingWatch(BleListener(this, sequence, address, device))
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Registered as exported so that the system's bond-state broadcast can reach it.
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        bondReceiver = receiver
    }

    internal fun persistPrimarySelection(): Boolean {
        // Saving requires a candidate address, live samples and a current selection.
        val address = pendingAddress ?: return false; if (!liveMode || !isSelectionActive()) return false
        val name = deviceName; val protocol = if (activeSession != null) "smart_ring" else "ble"; val revision = selectionState.revision
        val saved = synchronized(SelectionStore.lock) {
            val p = appContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE)
            // The disabled flag and the revision are rechecked under the lock, so a selection that
            // changed since the revision was read is not overwritten. Resetting the cache revision
            // to -1 forces cached readers to reload.
            if (!p.getBoolean("selection_disabled", false) && p.getLong("selection_revision", 0L) == revision) {
                val cache = SelectionStore.primaryCache
                synchronized(cache) { cache.cachedRevision = -1L }
                // The protocol is smart_ring when a ring session is active, and ble otherwise.
                p.edit().putString("address", address).putString("name", name)
                    .putString("protocol", protocol).putLong("primary_revision", revision)
                    .putString("primary_kind", "ble").putBoolean("awaiting_primary", false)
                    .remove("garmin_candidate_revision").apply(); true
            } else false
        }
        if (!saved) return false
        // This second write is best-effort; a failure there does not change the result, because
        // the selection is already saved.
        try { PreferenceStore.open(appContext, "fpsr_newbie").edit().putBoolean("t_device", true).apply() }
        catch (_: Exception) {}
        return true
    }

    // ── 扫描 ─────────────────────────────────────────────────────

    fun startScan2() {
        if (!isSelectionActive()) return; disconnect(userRequested = true)
        scanResults.clear()
        if (!hasScanPermission()) { publishStatus(PairingState.ERROR, "缺少蓝牙扫描/连接权限"); return }
        val scanner = try { (bluetoothContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?.takeIf { it.isEnabled }?.bluetoothLeScanner?.let { ScannerHandle(it) }
        } catch (_: SecurityException) { null }
        if (scanner == null) { publishStatus(PairingState.ERROR, "请打开手机蓝牙"); return }
        connecting = true; val sequence = sessionClock.advance(); scannerHandle = scanner
        // Long scan mode lasts 8 s and every other mode 5 s, matching the durations shown in the
        // status texts.
        val durationMs = if (longScanMode) 8000L else 5000L
        publishStatus(PairingState.SCANNING, when { broadcastMode && manualPick -> "搜索附近蓝牙设备（5 秒）· 请手动选择，连接后核验标准心率服务"; broadcastMode -> "接收心率广播（5 秒）· 请在手表开启蓝牙心率广播，或佩戴并唤醒心率带"; longScanMode -> "识别戒指中（8 秒）· 请佩戴并唤醒戒指，退出原厂应用的连接"; else -> "扫描中（5 秒）…请唤醒并佩戴心率设备" })
        val cb = ScanCallbackAdapter(this, sequence, 0)
        scanCallback = cb
        val filters = try {
            // Targeted, manual and ring scans use no filter and see every advertiser. Broadcast
            // mode matches the heart-rate service UUID or service data under it. The default mode
            // matches either heart-rate service UUID.
            if (pendingAddress != null || manualPick || longScanMode) emptyList() else if (broadcastMode) listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build(), ScanFilter.Builder().setServiceData(ParcelUuid(HEART_RATE_SERVICE), ByteArray(0)).build()) else listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build(), ScanFilter.Builder().setServiceUuid(ParcelUuid(GARMIN_HEART_RATE_SERVICE)).build())
        } catch (_: Exception) { failAndRetry("无法开始扫描，请检查蓝牙和权限"); return }
        try { scanner.scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb) }
        catch (_: Exception) { failAndRetry("无法开始扫描，请检查蓝牙和权限"); return }
        // Posts a WatchdogTask with code 2 for this sequence once the scan duration has passed.
        mainHandler.postDelayed(WatchdogTask(this, sequence, 2), durationMs)
    }

    fun listen(listener: StatusListener2) {
        // Replaces any previous listener; only one status listener is kept.
        statusListener = { state, message -> listener.onStatusChanged(state, message) }
    }

    fun scanOnMain() {
        runOnMainThread { startScan2() }
    }

    fun requestScanStart() {
        // Despite its name, this goes through connectSavedDevice, which starts a scan only when no
        // address is saved.
        runOnMainThread { connectSavedDevice() }
    }

    fun requestScanStop() {
        runOnMainThread(ActionRunner(3, this))
    }

    fun publishStatus(state: PairingState, message: String) {
        val stage = Regex("stage=([A-Za-z0-9_]+)").find(message)?.groupValues?.get(1)
        val reason = Regex("reason=([A-Za-z0-9_]+)").find(message)?.groupValues?.get(1)
        val gattStatus = Regex("gattStatus=([A-Za-z0-9_]+)").find(message)?.groupValues?.get(1)
        // Only state and message reach the listener, and with no listener set the status is
        // dropped.
        statusListener?.invoke(state, message)
    }

    internal fun stopScan2() {
        scanCallback?.let { cb ->
            try { scannerHandle?.scanner?.stopScan(cb) } catch (_: Exception) {}
        }
        scanCallback = null
        scannerHandle = null
    }

    internal fun releaseConnectionResources() {
        val timeoutTask = pairingTimeoutTask
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask)
        pairingTimeoutTask = null
        val receiver = bondReceiver
        if (receiver != null) {
            // An IllegalArgumentException means the receiver was not registered, and it is
            // ignored.
            try { appContext.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
        bondReceiver = null
        // Deactivating the guard before dropping it makes any decision that still arrives through
        // a captured reference a no-op in applyBondDecision.
        pairingGuard?.active = false
        pairingGuard = null
    }

    @JvmName("updateLiveMode")
    internal fun setLiveMode(active: Boolean) { if (liveMode != active) { liveMode = active; onLiveChanged?.invoke(active) } }

    internal fun isSelectionActive(): Boolean {
        val disabled = appContext.applicationContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).getBoolean("selection_disabled", false)
        val revision = appContext.applicationContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).getLong("selection_revision", 0L)
        val state = selectionState
        // Once a device address is known, the stored selection must also still name that address
        // according to readSelectedAddress.
        return !state.released && !disabled && state.revision == revision && (deviceAddress == null || readSelectedAddress() == deviceAddress)
    }

    // 仅当已保存的主设备是本轮选择下通过 BLE 接入的智能戒指时返回其地址
    internal fun readSelectedAddress(): String? {
        val values = prefs.all; val revision = values["selection_revision"] as? Long ?: 0L; val disabled = values["selection_disabled"] == true; val pending = values["awaiting_primary"] == true
        val candidate = pendingAddress; val storedAddress = values["address"] as? String; val protocol = values["protocol"] as? String; val primaryKind = values["primary_kind"] as? String; val primaryRevision = values["primary_revision"] as? Long ?: -1L
        val currentRevision = selectionState.revision
        val selectionCurrent = !selectionState.released && !disabled && selectionState.revision == revision
        // An address is returned only when the selection is current and not awaiting a primary,
        // protocol is smart_ring, primary_kind is ble, both stored revisions match selectionState,
        // pendingAddress equals the stored address, and that address fits the MAC pattern; any
        // failed check gives null.
        return if (selectionCurrent && (!disabled && !pending) && !pending && protocol == "smart_ring" && primaryKind == "ble" && revision >= 0L && primaryRevision == revision && currentRevision == revision && storedAddress != null && candidate == storedAddress && BluetoothAddressPattern.macPattern.matches(storedAddress)) storedAddress else null
    }

    /**
     * Reads two bytes at the offset and advances it by 2. Example: offset 1 in a 2-byte array
     * gives 1+2 > 2, so it returns null and leaves the offset unchanged.
     */
    internal fun readUInt16(offset: Ref.IntRef, bytes: ByteArray): Int? =
        if (offset.element + 2 <= bytes.size) SensorUtil.readUint16(bytes, offset.element).also { offset.element += 2 } else null

    companion object {
        @JvmField val HEART_RATE_SERVICE: UUID = DeviceProfile.HEART_RATE_SERVICE
        /**
         * The standard Heart Rate Measurement characteristic, 0x2A37.
         */
        @JvmField val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902, which holds the
         * notification enable flag.
         */
        @JvmField val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        @JvmField val GARMIN_HEART_RATE_SERVICE: UUID = UUID.fromString("0000f618-0000-1000-8000-00805f9b34fb")
        /**
         * Weak keys mean this map does not keep managers alive. It is guarded by synchronizing on
         * the map itself.
         */
        internal val liveInstances = WeakHashMap<HeartRateBleManager, Boolean>()
    }
}
