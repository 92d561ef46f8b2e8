package app.ble

/** Waits for the first ring sample: since when the sensor is active, and whether data arrived. */
class ActivityWatchdog(val firstSampleTimeoutMs: Long) {
    var hasReceivedData = false
    var lastActivityMs: Long? = null
}
