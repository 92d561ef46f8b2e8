package app.ble

import java.util.IdentityHashMap

/**
 * Ring sessions still closing, by address, each with the elapsed time until which a new GATT
 * connection to that address must wait. Guarded by synchronizing on this object.
 */
internal object SessionIsolationRegistry {
    val sessionsByAddress = HashMap<String, IdentityHashMap<RingSession, Long>>()
}
