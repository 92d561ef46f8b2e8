package app.ble

import android.os.SystemClock

/**
 * Timed step of one heart-rate attempt, dropped once [sequence] is no longer current. Kind 0 retries
 * the search for the selected device, 1 watches for stale samples every second, 2 ends the scan
 * window, 3 ends a connection that did not reach subscribed samples in time.
 */
class WatchdogTask(val owner: HeartRateBleManager, val sequence: Long, val kind: Int) : Runnable {
    override fun run() {
        if (!owner.sessionClock.isCurrent(sequence)) return
        when (kind) {
            0 -> owner.startScan2()
            1 -> {
                if (!owner.acceptingSamples) return
                val age = SystemClock.elapsedRealtime() - owner.lastSampleElapsed
                // Samples 5 s old or older no longer count as live; the check repeats every second.
                if (owner.lastSampleElapsed != 0L && age >= 5_000L && owner.liveMode) {
                    owner.setLiveMode(false)
                    owner.publishStatus(PairingState.STALE, "心率数据已过期 · 等待设备恢复")
                }
                owner.mainHandler.postDelayed(WatchdogTask(owner, sequence, 1), 1_000L)
            }
            2 -> {
                owner.stopScan2()
                val address = owner.pendingAddress
                if (address == null && owner.scanResults.isNotEmpty()) {
                    owner.publishStatus(PairingState.SELECT_DEVICE, "请选择自己的心率设备；名称不能证明协议")
                } else {
                    owner.failAndRetry(if (address == null) "未发现心率设备；请唤醒设备后重试" else "未找到已选心率设备；请唤醒设备后重试", address != null)
                }
            }
            else -> if (!owner.acceptingSamples) owner.failAndRetry("心率连接/订阅超时", true)
        }
    }
}
