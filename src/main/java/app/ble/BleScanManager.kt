/*
 * Runs a BLE sensor connection session: fillConnectSlots reserves at most 6 concurrent attempts
 * and starts them 350 ms apart, while releaseAttempt and onSlotFreed free slots and refill them.
 * updateStatus records each candidate's status, skips other heart-rate candidates once one goes
 * LIVE, picks one primary key per non-CSC sensor type, and pushes device rows to the listener.
 * Every entry point compares the generation it is given against scanGeneration, and reset
 * increments scanGeneration, so callbacks from an earlier session do nothing. reset also cancels
 * timeoutHandler work, notifies the task lists, and clears all cached state and the session.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.ui.dialog.DialogBuilder

/**
 * BLE 设备发现、选择与生命周期管理。
 *
 * 使用方调用 [reset] 停止所有工作、取消回调并清空缓存状态。
 */
class BleScanManager(
    context: Context,
    @JvmField internal val listener: DialogBuilder,
) {
    internal val appContext = context.applicationContext
    /**
     * Both handlers post to the main looper, but reset removes callbacks only from timeoutHandler;
     * work posted through mainHandler still runs and relies on the generation check.
     */
    internal val timeoutHandler = Handler(Looper.getMainLooper())
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val discoveredByKey = mutableMapOf<String, BluetoothDevice>()
    internal var scanner: BluetoothLeScanner? = null
    internal var scanCallback: ScanCallbackAdapter? = null
    internal var discovery: DeviceProfile? = null
    /**
     * Null when no session is running; every slot and release method returns early in that case.
     */
    internal var attemptSession: PairingQueue? = null

    internal val stoppableTasks = mutableListOf<HeartRateBleManager>()
    internal val releasableTasks = mutableListOf<CscSensorManager>()
    internal val cleanupTasks = mutableListOf<CyclingPowerConnector>()
    /**
     * An action is removed and invoked when its candidate is skipped as a redundant heart-rate
     * device; reset clears these without invoking them.
     */
    internal val pendingActions = mutableMapOf<String, () -> Any?>()
    /**
     * Only updateStatus writes this map, and only for non-CSC types, because the CSC branch
     * returns before primary selection.
     */
    internal val primaryKeyByType = mutableMapOf<SensorType, String>()
    /**
     * A candidate becomes primary only if it has a gate here and the gate returns true at
     * selection time.
     */
    internal val connectGates = mutableMapOf<String, () -> Boolean>()
    internal val deviceNames = mutableMapOf<String, String>()
    internal val typeByKey = mutableMapOf<String, SensorType>()
    internal val statusByKey = mutableMapOf<String, Pair<String, String>>()
    /**
     * Once a key is here, updateStatus ignores every later status except ERROR, REMOVED and
     * SKIPPED.
     */
    internal val skippedKeys = mutableSetOf<String>()
    internal val liveKeys = mutableSetOf<String>()
    internal val accumulatedMs = mutableMapOf<String, Long>()
    /**
     * A heart-rate key added here on its first release makes any later release of that key stop
     * after freeing its device claim.
     */
    internal val heartRateAttempted = mutableSetOf<String>()

    /**
     * Incremented only by reset; callers capture it and pass it back so that stale callbacks can
     * be detected.
     */
    @JvmField internal var scanGeneration = 0L
    internal var selection = SensorSelection(null, null)
    /**
     * wheelSpeedKey and cadenceKey are used only to add role labels to CSC rows.
     */
    internal var wheelSpeedKey: String? = null
    internal var cadenceKey: String? = null

    // 各传感器类型优先选用的设备地址
    internal var preferredHeartRateAddress: String? = null
    internal var preferredCscAddress: String? = null
    internal var preferredPowerAddress: String? = null

    /** 该地址是否为此传感器类型优先选用的设备。 */
    fun isPreferred(address: String, type: SensorType): Boolean = when (type.ordinal) {
        0 -> address == preferredHeartRateAddress
        1 -> address == preferredCscAddress
        2 -> address == preferredPowerAddress
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Runs the action inline on the main thread and otherwise posts it, so the action always runs
     * on the main looper.
     */
    fun runOnMain(action: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }

    fun onSlotFreed(currentGeneration: Long, attemptKey: String) {
        if (scanGeneration != currentGeneration) return
        val session = attemptSession ?: return
        // A refill happens only when session.remove reports that it removed the key.
        if (session.remove(attemptKey)) fillConnectSlots(currentGeneration)
    }

    /** 释放该尝试对目标设备的占用并补位，20 秒后投递延迟任务。 */
    fun releaseAttempt(
        attemptKey: String,
        currentGeneration: Long,
        removeAccumulatedActive: () -> Any?,
    ) {
        if (scanGeneration != currentGeneration) return
        val session = attemptSession ?: return
        val active = session.pendingByKey[attemptKey] ?: return
        // The device claim is dropped only if it still points to this attempt, so a newer attempt
        // on the same device keeps its claim. The attempt stays in pendingByKey.
        if (session.pendingByTarget[active.candidate.id] == attemptKey) {
            session.pendingByTarget.remove(active.candidate.id)
        }
        val heartRate = typeByKey[attemptKey] == SensorType.HEART_RATE
        if (heartRate && !heartRateAttempted.add(attemptKey)) return
        // For example, the first heart-rate release passes 0; non-heart-rate attempts always pass
        // 0.
        val accumulated = if (heartRate) accumulatedMs.getOrPut(attemptKey) { 0L } else 0L
        fillConnectSlots(currentGeneration)
        // Posting on timeoutHandler lets reset cancel this 20-second follow-up.
        timeoutHandler.postDelayed(
            PendingRunnable(this, currentGeneration, attemptKey, heartRate, accumulated, removeAccumulatedActive),
            20_000L,
        )
    }

    /** 记录某个候选的连接状态，维护每种传感器的主数据源并通知界面。 */
    fun updateStatus(currentGeneration: Long, key: String, status: String, detail: String) {
        if (scanGeneration != currentGeneration) return
        // This filter also lets through the recursive SKIPPED call made below.
        if (key in skippedKeys && status !in listOf("ERROR", "REMOVED", "SKIPPED")) return
        val type = typeByKey[key] ?: return
        if (status == "FIRST_PACKET" || status == "LIVE") {
            liveKeys.add(key)
        }
        // Only a LIVE heart-rate key that is pending in an unfinished session triggers this.
        // Setting started blocks further heart-rate reservations in fillConnectSlots, and only
        // other heart-rate keys for which session.complete returns true count as redundant.
        if (type == SensorType.HEART_RATE && status == "LIVE") {
            val session = attemptSession
            if (session != null) {
                // 已有一台心率设备出数据后，其余心率候选不再连接
                val redundant: List<String> = if (!session.finished) {
                    if (session.pendingByKey[key]?.profile == SensorType.HEART_RATE) {
                        session.started = true
                        session.attempts
                            .filter { it.profile == SensorType.HEART_RATE && SensorUtil.attemptKey(it) != key }
                            .map { SensorUtil.attemptKey(it) }
                            .filter { session.complete(it) }
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
                // Each redundant key is marked as skipped, its pending action is run, and it is
                // reported as SKIPPED through this same method.
                for (other in redundant) {
                    skippedKeys.add(other)
                    pendingActions.remove(other)?.invoke()
                    updateStatus(currentGeneration, other, "SKIPPED", "已选一枚有效心率设备；此候选不连接")
                }
            }
        }
        // The status is stored before primary selection so that this key counts among the live
        // candidates.
        statusByKey[key] = status to detail
        // Every CSC row is published again with its roles. For example, a key that is both
        // wheelSpeedKey and cadenceKey gets "轮速源 + 踏频源" appended after " · " and is flagged true.
        if (type == SensorType.CSC) {
            for ((cscKey, value) in statusByKey.filterKeys { typeByKey[it] == type }) {
                val roles = listOfNotNull(
                    if (cscKey == wheelSpeedKey) "轮速源" else null,
                    if (cscKey == cadenceKey) "踏频源" else null,
                ).joinToString(" + ")
                val name = deviceNames[cscKey] ?: "未命名 BLE 设备"
                val suffix = if (roles.isEmpty()) "" else " · $roles"
                listener.updateDevice(cscKey, name, type, value.first, value.second + suffix, roles.isNotEmpty())
            }
            return
        }
        val previous = primaryKeyByType[type]
        // A primary whose stored status is no longer LIVE or FIRST_PACKET is dropped first.
        if (previous != null && !isLiveStatus(statusByKey[previous]?.first)) {
            primaryKeyByType.remove(type)
        }
        // A new primary is chosen when none exists, or when this key has just gone live at the
        // preferred address and is not yet primary. The address is the text before the first "|":
        // "AA:BB|x" gives "AA:BB", and a key without "|" is used whole.
        if (primaryKeyByType[type] == null ||
            isLiveStatus(status) && isPreferred(key.substringBefore("|"), type) && primaryKeyByType[type] != key
        ) {
            val liveCandidates = statusByKey.keys.filter { candidate ->
                typeByKey[candidate] == type && isLiveStatus(statusByKey[candidate]?.first)
            }
            // A preferred live candidate wins; otherwise the first live key in statusByKey
            // insertion order is taken.
            val chosen = liveCandidates.firstOrNull { isPreferred(it.substringBefore("|"), type) }
                ?: liveCandidates.firstOrNull()
            // If the gate is missing or returns false, the previous primary, possibly none, stays
            // in place.
            if (chosen != null && primaryKeyByType[type] != chosen) {
                val gate = connectGates[chosen]
                if (gate != null && gate()) {
                    primaryKeyByType[type] = chosen
                }
            }
        }
        listener.updateDevice(
            key,
            deviceNames[key] ?: "未命名 BLE 设备",
            type,
            status,
            detail,
            primaryKeyByType[type] == key,
        )
        // When the primary changed, the old primary is republished unflagged and a new primary
        // other than this key is republished flagged.
        val current = primaryKeyByType[type]
        if (previous != null && previous != key && previous != current) {
            val state = statusByKey[previous]
            if (state != null) {
                listener.updateDevice(
                    previous,
                    deviceNames[previous] ?: "未命名 BLE 设备",
                    type,
                    state.first,
                    state.second,
                    false,
                )
            }
        }
        if (current != null && current != key && current != previous) {
            val state = statusByKey[current] ?: return
            listener.updateDevice(
                current,
                deviceNames[current] ?: "未命名 BLE 设备",
                type,
                state.first,
                state.second,
                true,
            )
        }
    }

    /** 在并发上限 6 以内为待尝试的候选预留连接槽位，并错开发起连接。 */
    fun fillConnectSlots(currentGeneration: Long) {
        if (scanGeneration != currentGeneration) return
        val session = attemptSession ?: return
        val reserved: List<ConnectAttempt> = if (!session.finished) {
            val list = ArrayList<ConnectAttempt>()
            outer@ for (attempt in session.attempts) {
                // Attempts are walked in list order, and the loop stops as soon as 6 are pending.
                if (session.pendingByKey.size >= 6) break
                val key = SensorUtil.attemptKey(attempt)
                // Reserved keys are added to completedKeys, so each attempt is reserved at most
                // once per session.
                if (key in session.completedKeys) continue
                if (key in session.ignoredIds) continue
                // At most one heart-rate attempt is pending at a time, and none is reserved after
                // a heart-rate device has gone live.
                if (attempt.profile == SensorType.HEART_RATE) {
                    if (session.started) continue
                    for (pending in session.pendingByKey.values) {
                        if (pending.profile == SensorType.HEART_RATE) continue@outer
                    }
                }
                val targetId = attempt.candidate.id
                // Only one attempt per device may hold a claim.
                if (session.pendingByTarget.containsKey(targetId)) continue
                // This counts unreserved attempts queued behind devices that are already claimed.
                // For example, 3 pending plus 2 queued gives 5, which is below 6, so the attempt
                // is reserved; 4 pending plus 2 gives 6, and the loop breaks.
                val waiting = session.attempts.count { other ->
                    !session.completedKeys.contains(SensorUtil.attemptKey(other)) &&
                        !session.ignoredIds.contains(SensorUtil.attemptKey(other)) &&
                        session.pendingByTarget.containsKey(other.candidate.id) &&
                        (other.profile != SensorType.HEART_RATE || !session.started)
                }
                if (session.pendingByKey.size + waiting < 6) {
                    session.completedKeys.add(key)
                    session.pendingByKey[key] = attempt
                    session.pendingByTarget[targetId] = key
                    list.add(attempt)
                    continue
                }
                break
            }
            list
        } else {
            emptyList()
        }
        // The status line is shown even for a finished session, where nothing is reserved.
        val current = attemptSession
        if (current != null) {
            val pending = current.pendingByKey
            val suffix = if (pending.size >= 6 && current.pendingCount() > 0) {
                "；本次并发上限已满，失败/断连或 20 秒无有效包后自动补位"
            } else {
                ""
            }
            val candidates = discovery?.featuresByUuid?.size ?: 0
            val services = current.attempts.size
            val occupied = pending.size
            val waiting = current.pendingCount()
            listener.showStatus(
                "发现 $candidates 台候选设备、传感器服务 $services 项；并发槽位已占用 $occupied/6，等待未尝试 $waiting 项$suffix"
            )
        }
        // RESERVED goes through updateStatus, so it shows only for keys in typeByKey. Starts are
        // delayed 0, 350, 700 ms and so on, on timeoutHandler so that reset cancels them.
        reserved.forEachIndexed { index, attempt ->
            val key = SensorUtil.attemptKey(attempt)
            updateStatus(currentGeneration, key, "RESERVED", "已占用连接槽位，等待发起 GATT 连接")
            timeoutHandler.postDelayed(AttemptTask(this, currentGeneration, session, key, attempt, 0), index * 350L)
        }
    }

    fun refresh() {
        runOnMain(ScanStartTask(this, 1))
    }

    fun reset() {
        // The generation is bumped first so that any callback already queued sees a mismatch.
        scanGeneration += 1
        timeoutHandler.removeCallbacksAndMessages(null)
        stopScan()
        // Each task gets its hook called before the lists are cleared.
        stoppableTasks.forEach { it.requestScanStop() }
        releasableTasks.forEach { it.postPendingState() }
        cleanupTasks.forEach { it.resetOnMain() }
        stoppableTasks.clear()
        releasableTasks.clear()
        cleanupTasks.clear()
        pendingActions.clear()
        discoveredByKey.clear()
        discovery = null
        primaryKeyByType.clear()
        connectGates.clear()
        deviceNames.clear()
        typeByKey.clear()
        statusByKey.clear()
        skippedKeys.clear()
        liveKeys.clear()
        accumulatedMs.clear()
        heartRateAttempted.clear()
        attemptSession?.let { session ->
            session.finished = true
            session.pendingByKey.clear()
            session.pendingByTarget.clear()
        }
        attemptSession = null
        wheelSpeedKey = null
        cadenceKey = null
        selection = SensorSelection(null, null)
    }

    fun stopScan() {
        // Any exception from stopScan is ignored, and the references are cleared either way; a
        // second call only reassigns nulls.
        scanCallback?.let { callback ->
            try { scanner?.stopScan(callback) } catch (error: Exception) {}
        }
        scanCallback = null
        scanner = null
    }

    companion object {
        /** 状态是否表示已收到有效数据。 */
        fun isLiveStatus(status: String?): Boolean = status == "LIVE" || status == "FIRST_PACKET"
    }
}
