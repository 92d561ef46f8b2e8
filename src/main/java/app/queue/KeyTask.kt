package app.queue

import app.ble.BleScanManager
import app.ble.HeartRateBleManager
import app.listener.Action

/**
 * A step keyed by a device. Kind 2 (target: HeartRateBleManager, key: the picked address) connects
 * the picked heart-rate candidate; kind 3 (target: BleScanManager, key: "address|TYPE") drops that
 * attempt from the running search and frees its connection slot.
 */
class KeyTask(val target: Any, val kind: Int, val key: String) : Action {
    override fun invoke(): Any {
        when (kind) {
            2 -> {
                val manager = target as HeartRateBleManager
                val picked = manager.scanResults[key] ?: return Unit
                manager.pendingAddress = key
                manager.deviceName = picked.second.name
                manager.connectDevice(picked.first)
            }
            else -> {
                val manager = target as BleScanManager
                val generation = manager.scanGeneration
                manager.skippedKeys.add(key)
                manager.pendingActions.remove(key)?.invoke()
                manager.attemptSession?.complete(key)
                manager.updateStatus(generation, key, "REMOVED", "已移除 · 本次搜索不再连接")
                manager.fillConnectSlots(generation)
            }
        }
        return Unit
    }
}
