package app.devices

import app.ble2.TrainerGattClient

/** Ends a trainer connection attempt that is still connecting after its time is up (kind 0). */
class ConnectionTimeout(val client: TrainerGattClient, val connectionId: Long, val kind: Int) : Runnable {
    override fun run() {
        if (client.operationId == connectionId && client.state == "CONNECTING") {
            client.disconnect("ERROR", "connection_timeout")
        }
    }
}
