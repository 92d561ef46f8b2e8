/*
 * Holds one of two deferred jobs, selected by kind. Kind 0 is a BLE connect-slot timeout that
 * evicts a device which has sent no usable data. Kind 1 resumes the binding flow in
 * AiuiBindingActivity, either reporting an error or requesting an installation credential.
 */
package app.ble

import app.listener.Action
import app.session.BindingAuthCallback
import com.example.relay_apk.ui.AiuiBindingActivity
import com.example.relay_apk.ui.AiuiBindingCallback2
import com.example.relay_apk.ui.DeviceListCallback

class PendingRunnable private constructor(
    val kind: Int,
    val owner: Any,
    val timestamp: Long,
    val value: Long,
    val key: String?,
    val flag: Boolean,
    val callback: Any?,
) : Runnable {
    constructor(owner: BleScanManager, timestamp: Long, key: String, flag: Boolean, value: Long, callback: () -> Any?) : this(
        kind = 0,
        owner = owner,
        timestamp = timestamp,
        value = value,
        key = key,
        flag = flag,
        callback = callback,
    )

    constructor(owner: DeviceListCallback, timestamp: Long, value: Long, key: String?, callback: List<String>, flag: Boolean) : this(
        kind = 1,
        owner = owner,
        timestamp = timestamp,
        value = value,
        key = key,
        flag = flag,
        callback = callback,
    )

    override fun run() {
        when (kind) {
            0 -> {
                val scanner = owner as BleScanManager
                val sessionId = timestamp
                val address = key!!
                // Stops if a newer scan generation has started, or if the address is already
                // skipped or live, so a timer from an earlier attempt cannot evict anything.
                if (scanner.scanGeneration != sessionId || scanner.skippedKeys.contains(address) || scanner.liveKeys.contains(address)) return
                if (flag) {
                    val activeTimestamp = scanner.accumulatedMs[address]
                    // With flag set, the address's accumulated value must still equal the value
                    // captured when scheduled, and the address must be in heartRateAttempted. Any
                    // other state aborts.
                    if (activeTimestamp == null || activeTimestamp != value || address !in scanner.heartRateAttempted) return
                }
                val attemptSession = scanner.attemptSession ?: return
                // The job proceeds only if the session has pending entries and this address was
                // actually removed from it.
                if (attemptSession.pendingCount() <= 0 || !attemptSession.remove(address)) return
                // The address is added to skippedKeys first, so the check above rejects any later
                // timer for it before the callback runs and the slots are refilled.
                scanner.skippedKeys.add(address)
                scanner.updateStatus(sessionId, address, "ERROR", "已订阅但 20 秒无有效数据；释放槽位，自动尝试下一台")
                (callback as () -> Any?).invoke()
                scanner.fillConnectSlots(sessionId)
            }
            else -> {
                val activity = (owner as DeviceListCallback).activity as AiuiBindingActivity
                // Stale results for a session that no longer matches this timestamp and value are
                // ignored.
                if (!AiuiBindingActivity.isSessionValid(activity, timestamp, value)) return
                // 8 is View.GONE. The spinner is hidden on both the error path and the credential
                // path.
                activity.progressBar.visibility = 8
                val reason = key
                // A non-null key is an error message, shown both through showAuthUnavailable and
                // in the status text.
                if (reason != null) {
                    AiuiBindingActivity.showAuthUnavailable(activity, reason)
                    activity.statusText.text = reason
                } else {
                    val service = activity.bindingService
                    val listener = AiuiBindingCallback2(activity, timestamp, value, callback as List<String>, flag)
                    val owner = service.currentOwner()
                    // Without a current owner, the listener gets the error directly and no
                    // credential request is made.
                    if (owner == null) {
                        listener.onError("authenticated owner unavailable")
                    } else {
                        service.ensureInstallationCredential(owner, BindingAuthCallback(service, owner, listener, 3))
                    }
                }
            }
        }
    }
}
