package broadcast

import callback.BleListener

/** Watches one system pairing attempt; [active] is cleared once the attempt is decided. */
class PairingWatch(val listener: BleListener) {
    var active = true
    var waitingStarted = false
}
