package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.SystemClock
import app.listener.Action
import kotlin.jvm.internal.Ref

/**
 * Handles the CCCD write result for the pending heart-rate subscription.
 *
 * Only the pending descriptor is handled (descriptor == [connRef], uuid == CCCD,
 * characteristic == [charRef]); any other callback is ignored. For that descriptor:
 * - Failed write that [HeartRateBleManager.handleBondState] takes: stop.
 * - Failed write otherwise: [HeartRateBleManager.failAndRetry] (stage=CCCD), stop.
 * - Success: publish [PairingState.SUBSCRIBED], start commands + poll.
 */
internal class CccdSubscribeTask(
    private val descriptor: BluetoothGattDescriptor,
    private val connRef: Ref.ObjectRef<Any?>,
    private val charRef: Ref.ObjectRef<Any?>,
    private val status: Int,
    private val manager: HeartRateBleManager,
    private val device: BluetoothDevice,
    private val timestamp: Long,
    private val stateRef: Ref.ObjectRef<Any?>,
) : Action {
    override fun invoke() {
        // Identity checks: a callback for an earlier descriptor or characteristic instance fails
        // to match even with the same UUID.
        val contextMatchesPendingCccd =
            descriptor === connRef.element &&
                descriptor.uuid == HeartRateBleManager.CLIENT_CHARACTERISTIC_CONFIG &&
                descriptor.characteristic === charRef.element
        // Stale callback / wrong descriptor context — ignore.
        if (!contextMatchesPendingCccd) return
        val gattStatus = status
        when {
            // 1) A failed write is first offered to the bond handling.
            gattStatus != BluetoothGatt.GATT_SUCCESS &&
                manager.onAuthenticationFailure(device, timestamp, gattStatus) -> Unit
            // 2) Not taken by the bond handling — abort with CCCD stage diagnostics.
            gattStatus != BluetoothGatt.GATT_SUCCESS -> manager.failAndRetry(
                "心率订阅失败（stage=CCCD，gattStatus=$gattStatus）",
                retryOnFailure = true,
                userRequested = false,
            )
            // 3) Success for the currently pending subscription — mark ready and kick off queues.
            else -> {
                // Samples are accepted from here on. The flag is set before the status is
                // published.
                manager.acceptingSamples = true
                // The message depends on whether a ring session exists. Without one, the wait is
                // only for valid heart rate.
                manager.publishStatus(
                    PairingState.SUBSCRIBED,
                    if (stateRef.element != null) {
                        "已订阅 · 正在验证戒指、同步时间并完成应用初始化"
                    } else {
                        "已订阅 · 等待有效心率，请确认佩戴"
                    },
                )
                (stateRef.element as RingSession?)?.let { session ->
                    val now = SystemClock.elapsedRealtime()
                    val queued =
                        run {
                            val sm = session.sessionState
                            // A probe frame is built only when the session ended or failed and
                            // checkElapsed(now) allows it. In all other cases queued is null.
                            if (sm.state == ConnectionPhase.ENDED ||
                                sm.state == ConnectionPhase.FAILED
                            ) {
                                // Pending state is cleared even when the elapsed check then
                                // refuses the probe.
                                sm.clearAll()
                                if (sm.acceptElapsedTime(now)) {
                                    sm.state = ConnectionPhase.PROBING
                                    val seq = sm.nextSequence()
                                    // The frame has an empty payload and the next sequence number.
                                    // It is stored together with now.
                                    Frame(
                                        ByteArray(0),
                                        sm.deviceId,
                                        seq,
                                        3,
                                        2,
                                    ).also { sm.trackPending(it, now) }
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        }
                    // This runs even with null, i.e. when no probe was built.
                    session.sendCommands(queued)
                    // Sport state is pushed again only when the session already has a sport type.
                    session.sportType?.let {
                        session.updateSport(
                            session.owner.sportState,
                            session.owner.lastSeenTime,
                            session.owner.lastStartTime,
                        )
                    }
                    // The first poll runs 250 ms after the subscription succeeds.
                    session.owner.mainPoster.postDelayed(PollRunnable(session, 0), 250L)
                }
            }
        }
    }
}
